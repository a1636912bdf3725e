/*
 * Holds the chosen date range and the selected group and vehicle ids. The whole object is
 * persisted as Gson JSON under key "Filtros" in the private preferences file of the same name.
 * SaveToShared writes that JSON, and GetActualFilters reads it back through MapFromJson.
 */
package com.solrilia.mantelematics.Models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.ArrayList;

public class Filters {
    public String Start;
    public String End;
    public ArrayList<String> GroupsList;
    public ArrayList<String> VehiclesList;

    public void setStart(String start) {
        Start = start;
    }

    public String getStart() {
        return Start;
    }

    public void setEnd(String end) {
        End = end;
    }

    public String getEnd() {
        return End;
    }

    public void setGroupsList(ArrayList<String> groupsList) {
        GroupsList = groupsList;
    }

    public ArrayList<String> getGroupsList() {
        return GroupsList;
    }

    public void setVehiclesList(ArrayList<String> vehiclesList) {
        VehiclesList = vehiclesList;
    }

    public ArrayList<String> getVehiclesList() {
        return VehiclesList;
    }

    //region Store filters in shared preferences
    public void SaveToShared(Context context){
        SharedPreferences prefs = context.getSharedPreferences("Filtros", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("Filtros", new Gson().toJson(this));
        // commit writes synchronously on the calling thread, so the saved filters can be read back
        // as soon as this returns.
        editor.commit();
    }
    //endregion

    //region Query saved filters in shared preferences
    public static Filters GetActualFilters(Context context) {
        SharedPreferences pref = context.getSharedPreferences("Filtros", Context.MODE_PRIVATE);
        String Json = pref.getString("Filtros","");
        // This returns null when nothing has been saved yet. Fields that were null at save time
        // are left out by Gson and come back null.
        if (Json.length()>0)
            return MapFromJson(Json);
        else
            return null;
    }

    public static Filters MapFromJson(String Json)
    {
        return new Gson().fromJson(Json, Filters.class);
    }
}
