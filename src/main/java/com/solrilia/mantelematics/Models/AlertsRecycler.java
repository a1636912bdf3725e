/*
 * Holds one alert entry for display. It stores string ids, the vehicle name, the alert type and
 * text, and two date strings kept as text, along with int values for its icon and text colour. The
 * setters do no checking or conversion, and every field stays null, or 0 for the ints, until it is
 * set.
 */
package com.solrilia.mantelematics.Models;

public class AlertsRecycler {
    private String Id;
    private String VehicleId;
    private String Vehicle;
    private String TipoAlerta;
    private String Alerta;
    private String FechaRegistro;
    private String FechaTableroHistorial;
    /**
     * These are plain ints supplied by callers; nothing here gives them meaning or checks their
     * range.
     */
    private int Icon;
    private int TextColor;

    public String getId() {
        return Id;
    }

    public void setId(String id) {
        Id = id;
    }

    public String getVehicleId() {
        return VehicleId;
    }

    public void setVehicleId(String vehicleId) {
        VehicleId = vehicleId;
    }

    public String getVehicle() {
        return Vehicle;
    }

    public void setVehicle(String vehicle) {
        Vehicle = vehicle;
    }

    public String getTipoAlerta() {
        return TipoAlerta;
    }

    public void setTipoAlerta(String tipoAlerta) {
        TipoAlerta = tipoAlerta;
    }

    public String getAlerta() {
        return Alerta;
    }

    public void setAlerta(String alerta) {
        Alerta = alerta;
    }

    public String getFechaRegistro() {
        return FechaRegistro;
    }

    public void setFechaRegistro(String fechaRegistro) {
        FechaRegistro = fechaRegistro;
    }

    public String getFechaTableroHistorial() {
        return FechaTableroHistorial;
    }

    public void setFechaTableroHistorial(String fechaTableroHistorial) {
        FechaTableroHistorial = fechaTableroHistorial;
    }

    public int getIcon() {
        return Icon;
    }

    public void setIcon(int icon) {
        Icon = icon;
    }

    public int getTextColor() {
        return TextColor;
    }

    public void setTextColor(int textColor) {
        TextColor = textColor;
    }
}
