/*
 * A value/text pair for one device. MapFromJson fills it with Gson, which matches the JSON keys
 * "Value" and "Text" to the field names exactly.
 */
package com.solrilia.mantelematics.Models;

import com.google.gson.Gson;

public class Device {
    private String Value;
    private String Text;

    public void setValue(String value) {
        Value = value;
    }

    public String getValue() {
        return Value;
    }

    public void setText(String text) {
        Text = text;
    }

    public String getText() {
        return Text;
    }

    public static Device MapFromJson(String Json)
    {
        // Keys missing from the JSON leave their fields null, and keys the class does not know are
        // ignored.
        return new Gson().fromJson(Json, Device.class);
    }
}
