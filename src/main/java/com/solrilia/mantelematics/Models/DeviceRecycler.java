/*
 * Holds one device entry: its name, VIN, id, last connection, data and status as strings, plus its
 * position. There is no validation, and every field is null until it is set.
 */
package com.solrilia.mantelematics.Models;

public class DeviceRecycler {
    private String DeviceName;
    private String Vin;
    private String LastConnection;
    private String Datos;
    private String DeviceId;
    /**
     * The coordinates are boxed Doubles, so a device with no known position can keep them null
     * instead of 0.0.
     */
    private Double Longitude;
    private Double Latitude;
    private String Estatus;

    public String getDeviceId() {
        return DeviceId;
    }

    public void setDeviceId(String deviceId) {
        DeviceId = deviceId;
    }

    public String getDeviceName() {
        return DeviceName;
    }

    public void setDeviceName(String deviceName) {
        DeviceName = deviceName;
    }

    public String getVin() {
        return Vin;
    }

    public void setVin(String vin) {
        Vin = vin;
    }

    public String getLastConnection() {
        return LastConnection;
    }

    public void setLastConnection(String lastConnection) {
        LastConnection = lastConnection;
    }

    public String getEstatus() {
        return Estatus;
    }

    public void setEstatus(String estatus) {
        Estatus = estatus;
    }

    public Double getLatitude() {
        return Latitude;
    }

    public void setLatitude(Double latitude) {
        Latitude = latitude;
    }

    public Double getLongitude() {
        return Longitude;
    }

    public void setLongitude(Double longitude) {
        Longitude = longitude;
    }

    public String getDatos() {
        return Datos;
    }

    public void setDatos(String datos) {
        Datos = datos;
    }
}
