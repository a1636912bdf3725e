/*
 * Holds the signed-in user's name, group, token and error text. SaveToShared stores the object as
 * Gson JSON under key "User" in the private "Preferencias" file, token included. GetActualUser
 * reads that JSON back and returns null when no user has been saved. MapFromJson also turns a
 * server reply into a User using the same field-name keys.
 */
package com.solrilia.mantelematics.Models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

import java.util.List;

public class User {
    private String UserName;
    private String Grupo;
    private String Token;
    private String Error;

    public void setUserName(String userName) {
        UserName = userName;
    }

    public String getGrupo() {
        return Grupo;
    }

    public void setGrupo(String grupo) {
        Grupo = grupo;
    }

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        Token = token;
    }

    public String getError() {
        return Error;
    }

    public void setError(String error) {
        Error = error;
    }

    public String getUserName() {
        return UserName;
    }

    //region Store User information in shared preferences
    public void SaveToShared(Context context){
        SharedPreferences prefs = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("User", new Gson().toJson(this));
        // commit writes synchronously, so a following GetActualUser call sees the new user.
        editor.commit();
    }
    //endregion

    //region Query actual user in shared preferences
    public static User GetActualUser(Context context) {
        SharedPreferences pref = context.getSharedPreferences("Preferencias", Context.MODE_PRIVATE);
        String Json = pref.getString("User","");
        // An empty stored string counts the same as no saved user.
        if (Json.length()>0)
            return MapFromJson(Json);
        else
            return null;
    }

    public static User MapFromJson(String Json)
    {
        return new Gson().fromJson(Json, User.class);
    }

    public static List<User> ObtenerUsuarios(String s)
    {
        return null;
    }
}
