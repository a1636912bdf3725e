/*
 * The listener that GetArray needs; onJsonArrayComplete receives the parsed response array.
 */
package com.solrilia.mantelematics.Loader;

import org.json.JSONArray;

public interface JsonArrayListener extends JsonBaseListener{
    void onJsonArrayComplete(JSONArray Resultado);
}
