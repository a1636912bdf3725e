/*
 * The listener that GetJsonObject needs; onJsonComplete receives the whole response object.
 */
package com.solrilia.mantelematics.Loader;

import org.json.JSONObject;

public interface JsonObjectListener extends JsonBaseListener{
    void onJsonComplete(JSONObject Resultado);
}
