/*
 * Shows a filtered, newest-first list of alerts read from a Base64-encoded JSON array stored in
 * the default shared preferences under "result_list". onCreate maps the intent's "alertType" extra
 * to an action bar title and, for specific alert kinds, to a numeric type code. It then passes the
 * stored string and that code to getAlerts. getAlerts decodes and parses the array, turns each
 * object into an AlertsRecycler with localized text, keeps only the matching items, sorts them and
 * binds them to the RecyclerView through AlertFilteredAdapter. Leaving the screen sets RESULT_OK
 * and plays the reverse slide transition.
 */
package com.solrilia.mantelematics;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrilia.mantelematics.Adapters.AlertFilteredAdapter;
import com.solrilia.mantelematics.Models.AlertsRecycler;
import com.github.ybq.android.spinkit.SpinKitView;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlertDetailActivity extends AppCompatActivity{

    private RecyclerView recyclerView;
    AlertFilteredAdapter adapter;
    SpinKitView loader;
    /**
     * Resources that getAlerts uses to localize status and type labels; it must be assigned before
     * getAlerts runs, which onCreate does.
     */
    Resources res;
    /**
     * Items kept by the filter in getAlerts; entries are appended to this list, and the same list
     * is handed to the adapter.
     */
    ArrayList<AlertsRecycler> alertsList = new ArrayList<>();
    /**
     * Decoded JSON text of the stored alerts, kept after getAlerts returns.
     */
    String decoded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so the entering slide is set first.
        overridePendingTransitionEnter();

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alerts);

        recyclerView = findViewById(R.id.recyclerView_alerts);
        loader = findViewById(R.id.spin_kit);

        // Must be present, because switching on a null string throws NullPointerException; the
        // expected values are the labels in the switch below.
        String alertType = getIntent().getStringExtra("alertType");

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Base64-encoded JSON array of alerts
        String encodedString = preferences.getString("result_list", "");

        // The summary labels "active" and "total" pass through unchanged, while each alert kind is
        // replaced by its TipoAlerta code; "oil" becomes "2", so getAlerts later keeps only items
        // whose iconId is 2. An unlisted label leaves the title unset and is passed on as it is.
        switch (alertType) {
            case "active":
                getSupportActionBar().setTitle(R.string.active_alerts);
                break;
            case "total":
                getSupportActionBar().setTitle(R.string.total_alerts);
                break;
            case "temperature":
                alertType = "1";
                getSupportActionBar().setTitle(R.string.title_temperature);
                break;
            case "oil":
                alertType = "2";
                getSupportActionBar().setTitle(R.string.oil_pressure);
                break;
            case "antifreeze":
                alertType = "3";
                getSupportActionBar().setTitle(R.string.antifreeze);
                break;
            case "ralenti":
                alertType = "4";
                getSupportActionBar().setTitle(R.string.ralent);
                break;
            case "reset":
                alertType = "5";
                getSupportActionBar().setTitle(R.string.alarm_reset);
                break;
            case "protection":
                alertType = "6";
                getSupportActionBar().setTitle(R.string.protection);
                break;
            case "a2r":
                alertType = "7";
                getSupportActionBar().setTitle(R.string.a2r);
            default:
                break;
        }

        // Assigned before getAlerts, which reads labels from it for every item.
        res = getResources();


        getAlerts(encodedString, alertType);

    }

    /**
     * The type argument is "active" (items whose raw Alerta is "1"), "total" (every item), or
     * otherwise a value that must parse as an integer to compare with each item's iconId; a
     * non-numeric value makes Integer.parseInt throw NumberFormatException, which is not caught
     * here.
     */
    public void getAlerts(String encodedString, String type){
        try {

            // Base64 text to UTF-8 JSON; a JSONException from malformed input skips the list
            // setup, and only the loader is then hidden.
            byte[] data = Base64.decode(encodedString, Base64.DEFAULT);
            decoded = new String(data, "UTF-8");

            JSONArray result = new JSONArray(decoded);

            for(int j = 0; j<result.length(); j++) {
                JSONObject objeto = result.getJSONObject(j);

                String id = objeto.getString("Id");
                String vehicleId = objeto.getString("VehiculoId");
                String vehicle = objeto.getString("Vehiculo");
                String typeAlert = objeto.getString("TipoAlerta");
                String alerta = objeto.getString("Alerta");
                String registrationDate = objeto.getString("FechaRegistroStr");
                String dateSort = objeto.getString("FechaTableroHistorial");
                // Raw status copy, kept because alertaStr is replaced by a localized label while
                // the "active" filter needs the original "1".
                String auxAlerta = alerta;

                int iconId = 0;
                String alertaStr = alerta;
                // textColor ends as 1 for status "1" and 0 for "0" or any other value, so the item
                // carries a numeric on/off flag.
                int textColor = 0;
                // "1" = alert on, "0" = alert off; other values are shown as received
                switch (alerta) {
                    case "1" :
                        textColor = Integer.valueOf(alerta);
                        alertaStr = res.getString(R.string.alert_status_on);
                        break;
                    case "0" :
                        textColor = Integer.valueOf(alerta);
                        alertaStr = res.getString(R.string.alert_status_off);
                        break;
                }

                // Codes "1" to "7" become localized labels and set iconId to the same number; any
                // other code keeps its raw text with iconId 0, which no numeric filter from
                // onCreate matches.
                switch(typeAlert) {
                    case "1":
                        typeAlert = res.getString(R.string.alert_1);
                        iconId = 1;
                        break;
                    case "2":
                        typeAlert = res.getString(R.string.alert_2);
                        iconId = 2;
                        break;
                    case "3":
                        typeAlert = res.getString(R.string.alert_3);
                        iconId = 3;
                        break;
                    case "4":
                        typeAlert = res.getString(R.string.alert_4);
                        iconId = 4;
                        break;
                    case "5":
                        typeAlert = res.getString(R.string.alert_5);
                        iconId = 5;
                        break;
                    case "6":
                        typeAlert = res.getString(R.string.alert_6);
                        iconId = 6;
                        break;
                    case "7":
                        typeAlert = res.getString(R.string.alert_7);
                        iconId = 7;
                        break;
                }

                AlertsRecycler item = new AlertsRecycler();
                item.setId(id);
                item.setVehicleId(vehicleId);
                item.setVehicle(vehicle);
                item.setTipoAlerta(typeAlert);
                item.setAlerta(alertaStr);
                item.setFechaRegistro(registrationDate);
                item.setTextColor(textColor);
                item.setIcon(iconId);
                item.setFechaTableroHistorial(dateSort);

                switch(type){
                    case "active" :
                        if(auxAlerta.equals("1")){
                            alertsList.add(item);
                        }
                        break;
                    case "total" :
                        alertsList.add(item);
                        break;
                    default:
                        // Example: type "3" keeps an item whose TipoAlerta was "3", since iconId
                        // was set to 3 above.
                        if(iconId == Integer.parseInt(type)){
                            alertsList.add(item);
                        }
                        break;
                }

            }

            // Newest first
            Collections.sort(alertsList, new Comparator<AlertsRecycler>() {
                // One formatter per sort, reused for every comparison. Comparing o2 to o1 gives
                // descending order, so an item stamped 10:00 comes before one stamped 09:00 on the
                // same day. An unparsable FechaTableroHistorial becomes an
                // IllegalArgumentException, which neither catch below handles.
                SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                @Override
                public int compare(AlertsRecycler o1, AlertsRecycler o2) {
                    try {
                        return sdf.parse(o2.getFechaTableroHistorial()).compareTo(sdf.parse(o1.getFechaTableroHistorial()));
                    } catch (ParseException e) {
                        throw new IllegalArgumentException(e);
                    }
                }
            });

            // The adapter receives the sorted, filtered list; an empty list still binds and simply
            // shows no rows.
            adapter = new AlertFilteredAdapter(alertsList);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
            recyclerView.setLayoutManager(mLayoutManager);
            recyclerView.setAdapter(adapter);
            recyclerView.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Runs after success and after both caught failures, so the spinner is hidden in each of
        // those cases.
        loader.setVisibility(View.GONE);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public void overridePendingTransitionEnter() {
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
    }

    public void overridePendingTransitionExit() {
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        // The exit transition is set after every key press handled here, not only back; for back
        // it follows the one that onBackPressed already set.
        overridePendingTransitionExit();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch(item.getItemId())
        {
            case android.R.id.home:
                onBackPressed();
                break;
        }
        // Returns true for every item, so each selection counts as handled; only the home button
        // acts, by going back.
        return true;
    }

    @Override
    public void onBackPressed() {
        // The result is set before finish so the calling activity receives RESULT_OK; the exit
        // transition is set after finish so it applies to this closing.
        setResult(RESULT_OK);
        super.finish();
        overridePendingTransitionExit();
    }

}
