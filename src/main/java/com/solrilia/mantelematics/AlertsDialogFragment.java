/*
 * Shows a dialog listing alerts fetched from the server, limited to the vehicles chosen in the
 * stored Filters and sorted newest first. onActivityCreated looks up the spinner and empty layout,
 * styles the dialog window and wires the close and view-more buttons, then calls getAlerts.
 * getAlerts sends the current user's token to "AlertsApi/Get" through JsonLoader. Its listener
 * builds AlertsRecycler items and binds them with AlertsAdapter or shows the empty layout, and
 * every path through both callbacks hides the spinner. onUpdate, from UpdateListener, hides the
 * list and repeats the fetch.
 */
package com.solrilia.mantelematics;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrilia.mantelematics.Adapters.AlertsAdapter;
import com.solrilia.mantelematics.Interface.UpdateListener;
import com.solrilia.mantelematics.Loader.JsonArrayListener;
import com.solrilia.mantelematics.Loader.JsonLoader;
import com.solrilia.mantelematics.Models.AlertsRecycler;
import com.solrilia.mantelematics.Models.Filters;
import com.solrilia.mantelematics.Models.User;
import com.github.ybq.android.spinkit.SpinKitView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlertsDialogFragment extends DialogFragment implements UpdateListener{

    private RecyclerView recyclerView;
    private Button close_dialog;
    private Button view_more;
    /**
     * Token of the current user, read again on each getAlerts call and sent as the "token"
     * parameter.
     */
    String session;
    AlertsAdapter adapter;
    /**
     * Vehicle ids allowed by the stored filters; an alert is listed only if its VehiculoId is in
     * this list.
     */
    List<String> VehiclesList = new ArrayList<>();
    SpinKitView loader;
    Resources res;
    RelativeLayout empty_list;

    /**
     * Rebuilt from scratch on each response, so a refresh through onUpdate does not pile up old
     * items.
     */
    ArrayList<AlertsRecycler> alertsList = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_alerts, parent, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Looked up first because getAlerts, called at the end of this method, shows and hides
        // these views.
        loader = getView().findViewById(R.id.spin_kit);
        empty_list = getView().findViewById(R.id.empty_layout);

        super.onActivityCreated(savedInstanceState);

        // The rounded background and the full-width, content-height size are applied to the
        // dialog's window.
        Drawable d = getActivity().getResources().getDrawable(R.drawable.dialog_rounded_bg);
        final Dialog dl = getDialog();
        dl.getWindow().setBackgroundDrawable(d);
        dl.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // The buttons are found through the dialog, not through getView.
        view_more = dl.findViewById(R.id.view_more);
        close_dialog = dl.findViewById(R.id.close);

        view_more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is cancelled before the summary fragment replaces whatever
                // containerView shows.
                dl.cancel();
                // Open the alerts summary.
                FragmentManager fm=getFragmentManager();
                FragmentTransaction ft=fm.beginTransaction();
                ft.replace(R.id.containerView,new AlertsSummaryFragment());
                ft.commit();
            }
        });

        close_dialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dl.cancel();
            }
        });

        // Must be set before getAlerts, because the response listener reads every label from res.
        res = getActivity().getResources();

        getAlerts();

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.devices, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void getAlerts() {
        // Each call shows the spinner and hides the empty layout, so a refresh starts from the
        // loading state.
        recyclerView = getView().findViewById(R.id.recyclerView_alerts);
        loader.setVisibility(View.VISIBLE);
        empty_list.setVisibility(View.GONE);

        Filters filters = Filters.GetActualFilters(getContext());
        // Without stored filters the allowed list is empty, so no alert passes the vehicle check
        // and the empty layout is shown.
        if(filters != null){
            VehiclesList = filters.getVehiclesList();
        }else{
            VehiclesList = new ArrayList<>();
        }
        session = User.GetActualUser(getContext()).getToken();
        JsonLoader jsonLoader = new JsonLoader(getContext());
        jsonLoader.AgregarParametro("token", session);
        jsonLoader.SetListener(new JsonArrayListener() {
            @Override
            public void onJsonFailure(String err) {
                // Shows a toast and the empty layout in place of the spinner.
                Toast.makeText(empty_list.getContext(), "Error de conexión", Toast.LENGTH_SHORT).show();
                loader.setVisibility(View.GONE);
                empty_list.setVisibility(View.VISIBLE);
            }

            @Override
            public void onJsonArrayComplete(JSONArray rs) {
                try {
                    alertsList = new ArrayList<>();

                    for(int j = 0; j<rs.length(); j++) {
                        JSONObject objeto = rs.getJSONObject(j);

                        String id = objeto.getString("Id");
                        String vehicleId = objeto.getString("VehiculoId");
                        String vehicle = objeto.getString("Vehiculo");
                        String typeAlert = objeto.getString("TipoAlerta");
                        String alerta = objeto.getString("Alerta");
                        String registrationDate = objeto.getString("FechaRegistroStr");
                        String dateSort = objeto.getString("FechaTableroHistorial");


                        int iconId = 0;
                        String alertaStr = alerta;
                        // textColor is 1 for status "1" and 0 otherwise; alertaStr keeps the raw
                        // status unless it is "1" or "0".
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

                        // Codes "1" to "7" map to localized labels and to an iconId of the same
                        // number; other codes keep their raw text and iconId 0.
                        switch(typeAlert) {
                            case "1" :
                                typeAlert = res.getString(R.string.alert_1);
                                iconId = 1;
                                break;
                            case "2" :
                                typeAlert = res.getString(R.string.alert_2);
                                iconId = 2;
                                break;
                            case "3" :
                                typeAlert = res.getString(R.string.alert_3);
                                iconId = 3;
                                break;
                            case "4" :
                                typeAlert = res.getString(R.string.alert_4);
                                iconId = 4;
                                break;
                            case "5" :
                                typeAlert = res.getString(R.string.alert_5);
                                iconId = 5;
                                break;
                            case "6" :
                                typeAlert = res.getString(R.string.alert_6);
                                iconId = 6;
                                break;
                            case "7" :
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

                        // Uses List.contains, so ids must match exactly as strings; for example,
                        // VehiculoId "12" is kept only if "12" is in the filter list.
                        if(VehiclesList.contains(vehicleId)){
                            alertsList.add(item);
                        }
                    }

                    // Newest first
                    Collections.sort(alertsList, new Comparator<AlertsRecycler>() {
                        // Sorts in descending order by FechaTableroHistorial in dd-MM-yyyy
                        // HH:mm:ss form; an unparsable value throws IllegalArgumentException,
                        // which the catch below turns into the empty layout.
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

                    // An empty result shows the empty layout and leaves the RecyclerView as it
                    // was, which onUpdate has hidden.
                    if(alertsList.size() < 1){
                        empty_list.setVisibility(View.VISIBLE);
                    }else {
                        adapter = new AlertsAdapter(alertsList);
                        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
                        recyclerView.setLayoutManager(mLayoutManager);
                        recyclerView.setAdapter(adapter);
                        recyclerView.setVisibility(View.VISIBLE);
                    }

                    loader.setVisibility(View.GONE);

                }catch (Exception e){
                    e.printStackTrace();
                    loader.setVisibility(View.GONE);
                    empty_list.setVisibility(View.VISIBLE);
                }
            }
        });
        // The request starts after the listener is registered; results arrive through the
        // callbacks above.
        jsonLoader.GetArray("AlertsApi/Get");
    }

    @Override
    public void onUpdate() {
        // The list is hidden first so that stale rows are not shown while the new request loads.
        recyclerView.setVisibility(View.GONE);
        getAlerts();
    }
}
