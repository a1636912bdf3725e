/*
 * Sends GET requests and routes the parsed reply to a listener. Callers add query parameters with
 * AgregarParametro, set a listener and then call GetString, GetArray or GetJsonObject. Each of
 * these passes a type code to GetJson, which builds the URL from UrlBase, the section and the
 * stored parameters. GetJson then queues the request on the shared Volley queue. The listener must
 * implement the sub-interface matching the call, and it must be set before the reply arrives.
 */
package com.solrilia.mantelematics.Loader;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonLoader {

    Context context;
    // The setting mantelematics.server points the app at another server (see README).
    String UrlBase = System.getProperty("mantelematics.server", "https://service.example/");
    /**
     * The timeout is in milliseconds and is the initial timeout of each request's retry policy;
     * the retry count and backoff are Volley's defaults.
     */
    int TimeOut = 30000;
    private static final int JSON = 1;
    private static final int ARRAY = 0;
    private static final int STRING = 2;
    /**
     * Names and values are parallel lists matched by index. They are never cleared, so reusing one
     * loader resends the earlier parameters as well.
     */
    ArrayList<Object> Valores = new ArrayList<Object>();
    ArrayList<String> Nombres = new ArrayList<String>();
    JsonBaseListener listener;
    // One request queue for the whole app, so its dispatcher threads are started only once.
    static RequestQueue Queue;

    public JsonLoader(Context context,JsonBaseListener listener){
        this.context=context;
        this.listener=listener;
    }

    public JsonLoader(Context context){
        this.context=context;
    }

    public void AgregarParametro(String name,Object value){
        Nombres.add(name);
        Valores.add(value);
    }

    public void SetListener(JsonBaseListener listener){
        this.listener=listener;
    }

    //Obtiene el json con la ruta especificada y con los paramentros si los hay
    private void GetJson(String Seccion, final int Tipo){
        // For example, section "Devices" with parameter token=abc gives UrlBase followed by
        // "Devices?token=abc".
        Uri.Builder uri =  Uri.parse(UrlBase+Seccion).buildUpon();

        // Each value is sent through toString() and encoded by the builder, so a null value throws
        // here.
        for (int i=0;i<Nombres.size();i++){ uri.appendQueryParameter(Nombres.get(i), Valores.get(i).toString()); }

        String URL = uri.toString();
        // The queue is created on first use with the application context, so it does not hold the
        // calling Activity.
        if (Queue == null) Queue = Volley.newRequestQueue(context.getApplicationContext());
        if (Tipo==ARRAY)
        {
            JsonArrayRequest request = new JsonArrayRequest(URL, new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    // The listener must be a JsonArrayListener. Any exception from the cast or the
                    // callback is caught here, and no failure callback follows.
                    try
                    {
                        ((JsonArrayListener)listener).onJsonArrayComplete(response);
                    }
                    catch (Exception ex){}
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    listener.onJsonFailure(error.getMessage());
                }
            });
            request.setRetryPolicy(new DefaultRetryPolicy(TimeOut, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Queue.add(request);
        }
        else
        {
            JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, URL, null,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject Response) {
                            try
                            {
                                if (Tipo==JSON) {
                                    ((JsonObjectListener)listener).onJsonComplete(Response);
                                }
                                else if (Tipo==STRING){
                                    // A reply of {"Error":"","Valor":"42"} gives
                                    // onJsonStringComplete("42"). A reply of {"Error":"Bad token"}
                                    // gives onJsonFailure("Bad token").
                                    if (Response.getString("Error").length()==0)
                                    {
                                        ((JsonStringListener)listener).onJsonStringComplete(Response.getString("Valor"));
                                    }
                                    else {
                                        if (Response.has("Error")) {
                                            listener.onJsonFailure(Response.getString("Error"));
                                        }
                                        else
                                            listener.onJsonFailure("Error en la conexión");
                                    }
                                }
                            }
                            catch (Exception ex) {
                                // This also catches a reply with no "Error" key, because getString
                                // throws JSONException, and a listener of the wrong type.
                                listener.onJsonFailure(ex.getMessage());
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            listener.onJsonFailure(error.getMessage());
                        }
                    }
            );
            request.setRetryPolicy(new DefaultRetryPolicy(TimeOut, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            Queue.add(request);
        }
    }

    public void GetString(String Url) { GetJson(Url, STRING); }

    public void GetArray(String Url) { GetJson(Url, ARRAY); }

    public void GetJsonObject(String Url){ GetJson(Url, JSON); }
}
