/*
 * Shows one vehicle's detail screen: an info page from the web portal in a WebView, a collapsible
 * list of the vehicle's alerts, and a switch for push notifications about it. onCreate reads the
 * vehicle id and name from the launching intent, wires the views, then calls getAlerts and
 * getDevicesDetails. getAlerts posts the token, alert types, vehicle id and date range to the
 * alerts endpoint. Its reply is Base64 text holding a JSON array, which becomes localized
 * AlertsRecycler rows, sorted and bound to the RecyclerView. getDevicesDetails loads the portal
 * page. The header click animates the list open or shut, and leaving the screen plays a slide
 * transition.
 */
package com.solrilia.mantelematics;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrilia.mantelematics.Adapters.AlertDeviceAdapter;
import com.solrilia.mantelematics.Loader.JsonLoader;
import com.solrilia.mantelematics.Loader.JsonObjectListener;
import com.solrilia.mantelematics.Models.AlertsRecycler;
import com.solrilia.mantelematics.Models.Filters;
import com.solrilia.mantelematics.Models.User;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.card.MaterialCardView;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceDetailActivity extends AppCompatActivity {
    // The setting mantelematics.portal points the info page at another portal (see README).
    private static final String URL_BASE = System.getProperty("mantelematics.portal", "https://fleet-portal.example/");
    private MaterialCardView card_alerts_title;
    private MaterialCardView card_recyclerview;
    private RelativeLayout relative_alerts;
    private ViewGroup parent;
    RelativeLayout alerts_header;
    ImageView collapseIcon;
    WebView mWebView;
    SpinKitView mLoader;
    SpinKitView mLoader_alerts;
    int actualHeight;
    /**
     * Written by ExpandAnimation.initialize from the alert container's height and read on every
     * frame as the height the list grows to.
     */
    int targetHeight;


    private String mUrl;
    String mSession;
    String mAlerts;
    ArrayList<AlertsRecycler> alertsList = new ArrayList<>();
    Calendar calendarStart = Calendar.getInstance();
    Calendar calendarEnd = Calendar.getInstance();
    String mFechaIn;
    String mFechaFin;
    /**
     * Gate for expanding the alert list: the header click does nothing while this is 0, and
     * getAlerts sets it to 1 after it has issued its request.
     */
    int getAlertsDeviceFinished = 0;
    String mDevices;
    /**
     * 1 while the alert list is collapsed, 0 while it is expanded; the header click switches
     * between the two cases.
     */
    int alertsCollapsed = 1;
    /**
     * Arrow rotation in degrees, toggled between 0 and 180 on each expand or collapse so the icon
     * turns with the list.
     */
    int rotationAngle = 0;
    int alertHeight = 0;
    Switch notification;
    AlertDeviceAdapter adapter;
    private RecyclerView recyclerView;
    String result_list;
    String decoded;
    Resources res;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the slide replaces the default animation when this screen
        // opens.
        overridePendingTransitionEnter();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.device_detail);

        notification = findViewById(R.id.notifications);
        recyclerView = findViewById(R.id.recyclerView_alerts);
        card_recyclerview = findViewById(R.id.card_recyclerview);
        relative_alerts = findViewById(R.id.relative_alerts);


        card_alerts_title = findViewById(R.id.card_alerts_title);
        alerts_header = findViewById(R.id.alerts_header);
        collapseIcon = findViewById(R.id.collapseIcon);

        mLoader = findViewById(R.id.spin_kit);

        mWebView = findViewById(R.id.webViewMain);
        // The page stays hidden behind the spinner until loading finishes; getDevicesDetails sets
        // the opposite state before starting the load.
        mWebView.setWebViewClient(new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
                mWebView.setVisibility(WebView.VISIBLE);
                mLoader.setVisibility(View.GONE);
            }
        });
        // JavaScript is on for the portal page. History, form data and cache are cleared and
        // caching is off, so each opening fetches the page again instead of showing stored
        // content.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.clearHistory();
        mWebView.clearFormData();
        mWebView.clearCache(true);
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        Intent intent = getIntent();
        final String id = intent.getStringExtra("vehicleId");
        String deviceName = intent.getStringExtra("deviceName");
        // The vehicle id serves as the devices value of the alerts request, the unidad value of
        // the portal URL, the messaging topic name and the preference key.
        mDevices = id;
        getSupportActionBar().setTitle(deviceName);
        SharedPreferences preferences = getSharedPreferences("devices", MODE_PRIVATE);
        // The switch starts from the stored flag for this vehicle, false if none was saved; it is
        // set before the listener is attached, so it starts no subscribe call.
        notification.setChecked(preferences.getBoolean(id, false));
        notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    // The stored flag is written only in the completion callback. It changes when
                    // the topic call finishes, not when the switch is flipped, and a failed call
                    // keeps the state the topic still has.
                    FirebaseMessaging.getInstance().subscribeToTopic(id).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            Log.d("FCM","Subscrito " + id);
                            SharedPreferences.Editor editor = getSharedPreferences("devices", MODE_PRIVATE).edit();
                            editor.putBoolean(id, task.isSuccessful());
                            editor.commit();
                        }
                    });
                }else{
                    // On unsubscribe the flag is stored as the negation of success, so it becomes
                    // false only when the topic call worked and stays true otherwise.
                    FirebaseMessaging.getInstance().unsubscribeFromTopic(id).addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                            Log.d("FCM","Desuscrito " + id);
                            SharedPreferences.Editor editor = getSharedPreferences("devices", MODE_PRIVATE).edit();
                            editor.putBoolean(id, !task.isSuccessful());
                            editor.commit();
                        }
                    });
                }

            }
        });

        actualHeight = 0;

        card_alerts_title.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // A fresh animation is made per click, because ExpandAnimation reads its target
                // height when it starts.
                ExpandAnimation a = new ExpandAnimation();
                a.setDuration(600);
                // Case 0 collapses: it fades the list, turns the arrow back and hides the
                // container at once, with no height animation. Case 1 expands only after alerts
                // have been requested, and it makes the container visible before the animation
                // starts, since ExpandAnimation measures the container when it starts.
                switch(alertsCollapsed){
                    case 0:
                        card_recyclerview.animate().alpha(0.0f).setDuration(600);
                        rotationAngle = rotationAngle != 0? 0: 180;
                        collapseIcon.animate().rotation(rotationAngle).setDuration(600).start();
                        relative_alerts.setVisibility(View.GONE);
                        alertsCollapsed = 1;
                        break;
                    case 1:
                        if (getAlertsDeviceFinished == 1) {
                            alertHeight = card_recyclerview.getHeight();
                            relative_alerts.setVisibility(View.VISIBLE);
                            card_recyclerview.startAnimation(a);
                            card_recyclerview.animate().alpha(1.0f).setDuration(600);
                            rotationAngle = rotationAngle != 0 ? 0 : 180;
                            collapseIcon.animate().rotation(rotationAngle).setDuration(600).start();
                            alertsCollapsed = 0;
                        }
                        break;
                }
            }
        });

        // Resources are kept in a field because the alert response handler uses them to turn
        // status and type codes into localized labels.
        res = this.getResources();

        getAlerts();

        getDevicesDetails();
    }

    /**
     * Builds the alert query for this vehicle and starts it. The response handler fills alertsList
     * and binds it to the RecyclerView; a failed request or a malformed reply shows a
     * connection-error toast.
     */
    public void getAlerts() {


        Filters initialFilters = Filters.GetActualFilters(this);
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        SimpleDateFormat response = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());


        // Without saved filters the range is the last three days up to now; otherwise the saved
        // start and end are used, both expected as yyyy-MM-dd.
        if (initialFilters == null) {
            calendarStart.add(Calendar.DAY_OF_MONTH, -3);
            mFechaIn = response.format(calendarStart.getTime());
            mFechaFin = response.format(calendarEnd.getTime());

        }else{
            mFechaIn = initialFilters.getStart();
            mFechaFin = initialFilters.getEnd();
        }


        mSession = User.GetActualUser(this).getToken();


        // Seven alert types are requested, and the handler maps each type code from 1 to 7 to a
        // label and an icon.
        mAlerts = "1,2,3,4,5,6,7";
        // Converts the range to dd/MM/yyyy and widens it to whole days: the start gets 00:00:00
        // and the end gets 23:59:59. If a date fails to parse, any value already converted is kept
        // and the rest are sent as stored, without a time part.
        try {
            Date start = response.parse(mFechaIn);
            Date end = response.parse(mFechaFin);
            mFechaIn = formatter.format(start);
            mFechaIn = mFechaIn + " 00:00:00";
            mFechaFin = formatter.format(end);
            mFechaFin = mFechaFin +  " 23:59:59";

        } catch (ParseException e) {
            e.printStackTrace();
        }


        JsonLoader loader = new JsonLoader(this);
        loader.AgregarParametro("token", mSession);
        loader.AgregarParametro("alerts", mAlerts);
        loader.AgregarParametro("devices", mDevices);
        loader.AgregarParametro("fechaIn", mFechaIn);
        loader.AgregarParametro("fechaFin", mFechaFin);

        loader.SetListener(new JsonObjectListener() {
            @Override
            public void onJsonFailure(String error) {
                Toast.makeText(DeviceDetailActivity.this, "Error de conexión", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onJsonComplete(JSONObject obj) {
                try {
                    result_list = obj.getString("list");
                    // The list field holds Base64 text that decodes to a UTF-8 JSON array of
                    // alerts; a missing field, bad Base64 or invalid JSON falls to the catch below
                    // and shows the error toast.
                    byte[] data = Base64.decode(result_list, Base64.DEFAULT);
                    decoded = new String(data, "UTF-8");
                    JSONArray array = new JSONArray(decoded);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject alerts_object = array.getJSONObject(i);
                        String id = alerts_object.getString("Id");
                        String vehicleId = alerts_object.getString("VehiculoId");
                        String vehicle = alerts_object.getString("Vehiculo");
                        String tipoAlerta = alerts_object.getString("TipoAlerta");
                        String alerta = alerts_object.getString("Alerta");
                        String fechaRegistro = alerts_object.getString("FechaRegistroStr");
                        String fechaTableroHistorial = alerts_object.getString("FechaTableroHistorial");

                        int textColor = 0;
                        int selectedAlert = -1;
                        // Status 1 or 0 becomes the on or off label, with the same number as the
                        // text color code; any other value keeps its raw text and color code 0.
                        switch (alerta) {
                            case "1":
                                textColor = Integer.valueOf(alerta);
                                alerta = res.getString(R.string.alert_status_on);
                                break;
                            case "0":
                                textColor = Integer.valueOf(alerta);
                                alerta = res.getString(R.string.alert_status_off);
                                break;
                        }

                        // Type codes 1 to 7 become indexes 0 to 6, which pick label alert_n and
                        // icon n; for example type 3 gives index 2, label alert_3 and icon 3. An
                        // unknown type leaves index -1, so the raw type text is shown with icon 0.
                        switch (tipoAlerta){
                            case "1":
                                selectedAlert = 0;
                                break;
                            case "2":
                                selectedAlert = 1;
                                break;
                            case "3":
                                selectedAlert = 2;
                                break;
                            case "4":
                                selectedAlert = 3;
                                break;
                            case "5":
                                selectedAlert = 4;
                                break;
                            case "6":
                                selectedAlert = 5;
                                break;
                            case "7":
                                selectedAlert = 6;
                                break;
                        }

                        int icon_drawable = 0;

                        switch (selectedAlert) {
                            case 0:
                                tipoAlerta = res.getString(R.string.alert_1);
                                icon_drawable = 1;
                                break;
                            case 1:
                                tipoAlerta = res.getString(R.string.alert_2);
                                icon_drawable = 2;
                                break;
                            case 2:
                                tipoAlerta = res.getString(R.string.alert_3);
                                icon_drawable = 3;
                                break;
                            case 3:
                                tipoAlerta = res.getString(R.string.alert_4);
                                icon_drawable = 4;
                                break;
                            case 4:
                                tipoAlerta = res.getString(R.string.alert_5);
                                icon_drawable = 5;
                                break;
                            case 5:
                                tipoAlerta = res.getString(R.string.alert_6);
                                icon_drawable = 6;
                                break;
                            case 6:
                                tipoAlerta = res.getString(R.string.alert_7);
                                icon_drawable = 7;
                                break;
                        }

                        AlertsRecycler item = new AlertsRecycler();

                        item.setId(id);
                        item.setVehicleId(vehicleId);
                        item.setVehicle(vehicle);
                        item.setTipoAlerta(tipoAlerta);
                        item.setAlerta(alerta);
                        item.setFechaRegistro(fechaRegistro);
                        item.setTextColor(textColor);
                        item.setIcon(icon_drawable);
                        item.setFechaTableroHistorial(fechaTableroHistorial);

                        alertsList.add(item);
                    }


                    // Newest alerts first
                    Collections.sort(alertsList, new Comparator<AlertsRecycler>() {
                        // Each compare parses FechaTableroHistorial as dd-MM-yyyy HH:mm:ss and
                        // compares the second alert with the first, which gives descending order.
                        // A date in another format throws IllegalArgumentException, which the
                        // outer catch turns into the error toast, and the list is not bound.
                        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss", Locale.getDefault());
                        @Override
                        public int compare(AlertsRecycler alert1, AlertsRecycler alert2) {
                            try {
                                return sdf.parse(alert2.getFechaTableroHistorial()).compareTo(sdf.parse(alert1.getFechaTableroHistorial()));
                            } catch (ParseException e) {
                                throw new IllegalArgumentException(e);
                            }
                        }
                    });

                    adapter = new AlertDeviceAdapter(alertsList);

                    LinearLayoutManager layoutManager = new LinearLayoutManager(DeviceDetailActivity.this);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setVisibility(View.VISIBLE);

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(DeviceDetailActivity.this, "Error de conexión", Toast.LENGTH_SHORT).show();
                }
            }

        });
        loader.GetJsonObject("AlertsApi/GetAlertsByFilter");
        getAlertsDeviceFinished = 1;
    }

    /**
     * Grows the alert card from zero to the container's height. Each frame sets the layout height
     * to targetHeight times the interpolated time, so a 600-pixel container at interpolated time
     * 0.5 gives a 300-pixel card.
     */
    class ExpandAnimation extends Animation {
        public ExpandAnimation() {

        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            final int newHeight = (int) (targetHeight * interpolatedTime);
            card_recyclerview.getLayoutParams().height = newHeight;
            card_recyclerview.requestLayout();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            targetHeight = relative_alerts.getHeight();
        }

        @Override
        public boolean willChangeBounds() {
            return true;
        }
    }

    /**
     * Loads the portal's info page for this vehicle, with unidad set to its id and an empty datos
     * value, and sends the user's token as a Token request header.
     */
    public void getDevicesDetails(){

        User user = User.GetActualUser(this);


        mUrl = "AppMan/_InfoWindows";
        String strUrl = URL_BASE + mUrl + "?unidad=" + mDevices + "&datos=";


        // Hides the page and shows the spinner until onPageFinished reverses both.
        mWebView.setVisibility(WebView.GONE);
        mLoader.setVisibility(View.VISIBLE);

        Map<String, String> headers = new HashMap<>();
        headers.put("Token", user.getToken());

        mWebView.loadUrl(strUrl, headers);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    public void overridePendingTransitionEnter() {
        overridePendingTransition(R.anim.slide_from_right,
                R.anim.slide_to_left);
    }

    public void overridePendingTransitionExit() {
        overridePendingTransition(R.anim.slide_from_left,
                R.anim.slide_to_right);
    }
    /**
     * For the back key the screen finishes through onBackPressed. For every key the exit slide is
     * set and the event still goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
        }
        overridePendingTransitionExit();
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The action bar's up arrow leaves the screen the same way as the back key; every item is
        // reported as handled.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // The caller receives RESULT_OK, and the exit slide is set right after finish so it
        // replaces the default closing animation.
        setResult(RESULT_OK);
        super.finish();
        overridePendingTransitionExit();
    }
}
