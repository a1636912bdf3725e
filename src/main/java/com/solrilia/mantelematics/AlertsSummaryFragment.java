/*
 * Loads alert counts for the filtered vehicles and date range from AlertsApi/GetAlertsByFilter and
 * shows them as tappable cards, switching between a loader, an empty layout and the cards layout.
 * onActivityCreated binds the nine cards, gives each a click that passes its alert kind to
 * NavigationActivity.ActualActivity.AlertType, and then calls getAlerts. getAlerts sends one
 * request for up to 200 devices, or one request per batch of 200 above that; batch responses
 * accumulate in shared fields until processTotalSummary renders the sums. Both paths store a
 * Base64 alert list under the result_list preference. onResume zeroes the accumulated state, and
 * onUpdate simply reloads.
 */
package com.solrilia.mantelematics;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.solrilia.mantelematics.Interface.UpdateListener;
import com.solrilia.mantelematics.Loader.JsonLoader;
import com.solrilia.mantelematics.Loader.JsonObjectListener;
import com.solrilia.mantelematics.Models.Filters;
import com.solrilia.mantelematics.Models.User;
import com.google.android.material.card.MaterialCardView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements UpdateListener so that whatever holds this fragment can start a fresh load through
 * onUpdate.
 */
public class AlertsSummaryFragment extends Fragment implements UpdateListener {
    /**
     * Loader, empty and cards layouts; getAlerts starts each load with only the loader showing,
     * and the response handlers then reveal either the empty layout or the cards.
     */
    RelativeLayout mLoader;
    RelativeLayout mEmpty_list;
    RelativeLayout mCards;
    Resources mRes;

    /**
     * Session token from the current user, sent as the token parameter of every request.
     */
    String mSession;
    /**
     * Start and end of the range, first read as yyyy-MM-dd and then rewritten by getAlerts into
     * the dd/MM/yyyy form with a time that is sent.
     */
    String mFechaIn;
    String mFechaFin;
    /**
     * Comma-separated alert type codes requested; the same codes 1 to 7 drive the switches that
     * fill the per-type cards.
     */
    String mAlerts;
    /**
     * Comma-separated device ids for the request being built, either the whole list or one batch
     * of it.
     */
    String mDevices;
    /**
     * Base64 list text of the most recent response.
     */
    String result_list;

    /**
     * Cards for the active and total counts; these stay visible whenever the cards layout is
     * shown.
     */
    MaterialCardView card_activas;
    MaterialCardView card_total;

    /**
     * One card per alert type; getAlerts hides them all at the start of each load and shows only
     * those whose type appears in the response summary.
     */
    MaterialCardView card_temperature;
    MaterialCardView card_oil;
    MaterialCardView card_ralenti;
    MaterialCardView card_antifreeze;
    MaterialCardView card_reset_alarm;
    MaterialCardView card_protection;
    MaterialCardView card_a2r;

    /**
     * Per-type running sums used only on the batched path, where summary entries of one type
     * arrive from several responses.
     */
    int totalTemperature=0;
    int totalOil=0;
    int totalRalenti=0;
    int totalAntifreeze=0;
    int totalResetAlarm=0;
    int totalProtection=0;
    int totalA2r=0;

    /**
     * Device ids from the filters; its size chooses between the single request and the batched
     * path.
     */
    List<String> mVehiclesTotalList=new ArrayList<>();
    /**
     * Used only to build the default range when no filters are stored.
     */
    Calendar calendarStart = Calendar.getInstance();
    Calendar calendarEnd = Calendar.getInstance();

    /**
     * Total and active counts summed across batches, kept as decimal strings and parsed back on
     * each addition.
     */
    String totalActives;
    String totalAlerts;
    /**
     * Decoded JSON text of the latest batch list.
     */
    String decoded;
    /**
     * Decoded alert lists and summary entries from all batches merged so far in this load.
     */
    JSONArray totalResult_lists;
    JSONArray totalResumenTemp;
    /**
     * Number of batch responses fully merged; processTotalSummary runs once it reaches the batch
     * count.
     */
    Integer completed;
    /**
     * Summary array of the latest response.
     */
    JSONArray resumenTemp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_alert_summary, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // No batch has been merged yet.
        completed=0;

        // The view lookups below rely on onCreateView having already inflated the layout.
        mRes = getActivity().getResources();
        mLoader = getView().findViewById(R.id.loading_layout);
        mEmpty_list = getView().findViewById(R.id.empty_layout);
        mCards = getView().findViewById(R.id.cards_layout);

        card_activas = getView().findViewById(R.id.card_active);
        card_total = getView().findViewById(R.id.card_total);

        card_temperature = getView().findViewById(R.id.card_temperature);
        card_oil = getView().findViewById(R.id.card_oil);
        card_antifreeze = getView().findViewById(R.id.card_antifreeze);
        card_ralenti = getView().findViewById(R.id.card_ralenti);
        card_reset_alarm = getView().findViewById(R.id.card_reset_alarm);
        card_protection = getView().findViewById(R.id.card_protection);
        card_a2r = getView().findViewById(R.id.card_a2r);

        // Running totals start from zero before the first load.
        totalAlerts = "0";
        totalActives = "0";
        totalResult_lists = new JSONArray();
        totalResumenTemp = new JSONArray();

        // Each card hands a fixed kind string to AlertType: active, total, temperature, oil,
        // antifreeze, ralenti, reset, protection or a2r.
        card_activas.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NavigationActivity.ActualActivity.AlertType("active");
            }
        });
        card_total.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NavigationActivity.ActualActivity.AlertType("total");
            }
        });
        card_temperature.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NavigationActivity.ActualActivity.AlertType("temperature");
            }
        });
        card_oil.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NavigationActivity.ActualActivity.AlertType("oil");
            }
        });
        card_antifreeze.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NavigationActivity.ActualActivity.AlertType("antifreeze");
            }
        });
        card_ralenti.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NavigationActivity.ActualActivity.AlertType("ralenti");
            }
        });
        card_reset_alarm.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NavigationActivity.ActualActivity.AlertType("reset");
            }
        });
        card_protection.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NavigationActivity.ActualActivity.AlertType("protection");
            }
        });
        card_a2r.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                NavigationActivity.ActualActivity.AlertType("a2r");
            }
        });

        // The first load runs only after every view it touches has been bound.
        getAlerts();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Adds the devices menu to the host's options menu.
        inflater.inflate(R.menu.devices, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds the request parameters from the filters and the current user, then picks the single
     * or batched path by device count.
     */
    public void getAlerts() {

        // Loading state: only the loader shows until a response handler decides between the empty
        // layout and the cards.
        mLoader.setVisibility(View.VISIBLE);
        mEmpty_list.setVisibility(View.GONE);
        mCards.setVisibility(View.GONE);


        Filters filters = Filters.GetActualFilters(getContext());

        SimpleDateFormat sdfFrom = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        SimpleDateFormat sdfTo = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

        // With no stored filters, the range runs from three days before today through today, with
        // no devices selected.
        if (filters == null) {
            // An empty list later turns into an empty devices parameter, since "[]" loses both
            // brackets.
            mVehiclesTotalList = new ArrayList<>();
            calendarStart = Calendar.getInstance();
            calendarEnd = Calendar.getInstance();
            calendarStart.add(Calendar.DATE, -3);
            mFechaIn = sdfTo.format(calendarStart.getTime());
            mFechaFin = sdfTo.format(calendarEnd.getTime());

        } else {
            // Filter dates arrive in yyyy-MM-dd, the same form the default branch produces, so
            // both reach the same conversion.
            mVehiclesTotalList = filters.getVehiclesList();
            mFechaIn = filters.getStart();
            mFechaFin = filters.getEnd();
        }

        User user = User.GetActualUser(getContext());
        mSession = user.getToken();
        mAlerts = "1,2,3,4,5,6,7";

        // Reformats each yyyy-MM-dd value as dd/MM/yyyy, giving the start the first second of its
        // day and the end the last, so the whole end day is included.
        try {
            Date dateFrom= sdfTo.parse(mFechaIn);
            Date dateTo= sdfTo.parse(mFechaFin);

            mFechaIn = sdfFrom.format(dateFrom);
            mFechaIn = mFechaIn+" 00:00:00";

            mFechaFin = sdfFrom.format(dateTo);
            mFechaFin = mFechaFin+" 23:59:59";

        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Hidden up front so that cards from an earlier load do not linger when a type is absent
        // from the new summary.
        card_temperature.setVisibility(View.GONE);
        card_oil.setVisibility(View.GONE);
        card_antifreeze.setVisibility(View.GONE);
        card_ralenti.setVisibility(View.GONE);
        card_reset_alarm.setVisibility(View.GONE);
        card_protection.setVisibility(View.GONE);
        card_a2r.setVisibility(View.GONE);

        List<String> devicesArray;
        // Above 200 devices the ids are split into batches of 200, one request each, and the
        // responses are merged before anything is drawn.
        if (mVehiclesTotalList.size() > 200) {
            // Request the devices in batches of 200 and merge the responses, from nothing on each
            // load.
            completed = 0;
            totalAlerts = "0";
            totalActives = "0";
            totalResult_lists = new JSONArray();
            totalResumenTemp = new JSONArray();
            totalTemperature = totalOil = totalRalenti = totalAntifreeze = totalResetAlarm = totalProtection = totalA2r = 0;
            devicesArray = new ArrayList<>();
            // subList(...).toString() gives "[a, b, c]" and the regex removes brackets and spaces,
            // leaving "a,b,c"; for example 450 ids give the ranges 0 to 199, 200 to 399 and 400 to
            // 449, so three strings.
            for (int i = 0; i < mVehiclesTotalList.size(); i += 200) {
                // The last batch takes whatever is left when fewer than 200 ids remain.
                if (mVehiclesTotalList.size() < i + 200)
                    mDevices = mVehiclesTotalList.subList(i, mVehiclesTotalList.size()).toString().replaceAll("[\\[\\] ]","");
                else
                    mDevices = mVehiclesTotalList.subList(i, i + 200).toString().replaceAll("[\\[\\] ]","");
                devicesArray.add(mDevices);
            }

            // One loader per batch, each with the same token, alert codes and dates and only its
            // own devices.
            int i = 0;
            while (i< devicesArray.size()){
                mDevices = devicesArray.get(i).replaceAll("[\\[\\] ]","");
                JsonLoader jsonLoader = new JsonLoader(getContext());
                jsonLoader.AgregarParametro("token", mSession);
                jsonLoader.AgregarParametro("alerts", mAlerts);
                jsonLoader.AgregarParametro("fechaIn", mFechaIn);
                jsonLoader.AgregarParametro("fechaFin", mFechaFin);
                jsonLoader.AgregarParametro("devices", mDevices);

                // The listener compares the merged count against this list's size to recognise the
                // final response.
                final List<String> devicesArrayFinal = devicesArray;
                jsonLoader.SetListener(new JsonObjectListener() {
                    @Override
                    public void onJsonFailure(String message) {
                        Toast.makeText(mLoader.getContext(), "Error de conexión", Toast.LENGTH_SHORT).show();
                        mLoader.setVisibility(View.GONE);
                        mEmpty_list.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onJsonComplete(JSONObject object) {
                        try {
                            String total = object.getString("total");
                            String activas = object.getString("activas");

                            // Parses both strings and adds, for example a running "12" plus a
                            // batch's "5" gives "17".
                            totalAlerts = String.valueOf(Integer.parseInt(totalAlerts)+Integer.parseInt(total));
                            totalActives = String.valueOf(Integer.parseInt(totalActives)+Integer.parseInt(activas));

                            result_list = object.getString("list");
                            // The list arrives as Base64 text of a JSON array and is decoded as
                            // UTF-8 before parsing.
                            byte[] data = Base64.decode(result_list, Base64.DEFAULT);
                            decoded = new String(data, "UTF-8");

                            JSONArray array = new JSONArray(decoded);
                            // concatArray returns a new array, so the field must be reassigned to
                            // keep the merged result.
                            totalResult_lists = concatArray(totalResult_lists,array);

                            // A response without lstSumarizado throws here. Its data stays merged
                            // above, but it never reaches completed++, and the catch shows the
                            // empty layout.
                            resumenTemp = object.getJSONArray("lstSumarizado");
                            totalResumenTemp = concatArray(totalResumenTemp,resumenTemp);

                            // The check depends only on the count, so whichever batch finishes
                            // last triggers the render.
                            completed++;

                            if(completed >= devicesArrayFinal.size()) {
                                processTotalSummary();
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            mLoader.setVisibility(View.GONE);
                            mEmpty_list.setVisibility(View.VISIBLE);
                        }
                    }
                });
                i++;
                jsonLoader.GetJsonObject("AlertsApi/GetAlertsByFilter");
            }
        } else {
            // Single request for at most 200 devices; the same bracket-stripping turns the list
            // into "a,b,c", or an empty string for no devices.
            mDevices = mVehiclesTotalList.toString().replaceAll("[\\[\\] ]","");
            JsonLoader jsonLoader = new JsonLoader(getContext());
            jsonLoader.AgregarParametro("token", mSession);
            jsonLoader.AgregarParametro("alerts", mAlerts);
            jsonLoader.AgregarParametro("fechaIn", mFechaIn);
            jsonLoader.AgregarParametro("fechaFin", mFechaFin);
            jsonLoader.AgregarParametro("devices", mDevices);

            jsonLoader.SetListener(new JsonObjectListener() {
                @Override
                public void onJsonFailure(String message) {
                    Toast.makeText(mLoader.getContext(), "Error de conexión", Toast.LENGTH_SHORT).show();
                    mLoader.setVisibility(View.GONE);
                    mEmpty_list.setVisibility(View.VISIBLE);
                }

                @Override
                public void onJsonComplete(JSONObject object) {
                    try {

                        String total = object.getString("total");
                        String activas = object.getString("activas");

                        ((TextView) getView().findViewById(R.id.counter_total)).setText(total);
                        ((TextView) getView().findViewById(R.id.counter_active)).setText(activas);

                        // Kept as the Base64 text received, which is what gets stored below.
                        result_list = object.getString("list");

                        resumenTemp = object.getJSONArray("lstSumarizado");
                        // Each summary entry's TipoAlerta code picks a counter and card: 1
                        // temperature, 2 oil, 3 antifreeze, 4 ralenti, 5 reset alarm, 6
                        // protection, 7 a2r; other codes are ignored and the TotalAlertas text is
                        // shown as received.
                        for (int i = 0; i < resumenTemp.length(); i++) {
                            JSONObject jsonObject = resumenTemp.getJSONObject(i);

                            switch (jsonObject.getString("TipoAlerta")) {
                                case "1":
                                    ((TextView) getView().findViewById(R.id.counter_temperature)).setText(jsonObject.getString("TotalAlertas"));
                                    card_temperature.setVisibility(View.VISIBLE);
                                    break;
                                case "2":
                                    ((TextView) getView().findViewById(R.id.counter_oil)).setText(jsonObject.getString("TotalAlertas"));
                                    card_oil.setVisibility(View.VISIBLE);
                                    break;
                                case "3":
                                    ((TextView) getView().findViewById(R.id.counter_antifreeze)).setText(jsonObject.getString("TotalAlertas"));
                                    card_antifreeze.setVisibility(View.VISIBLE);
                                    break;
                                case "4":
                                    ((TextView) getView().findViewById(R.id.counter_ralenti)).setText(jsonObject.getString("TotalAlertas"));
                                    card_ralenti.setVisibility(View.VISIBLE);
                                    break;
                                case "5":
                                    ((TextView) getView().findViewById(R.id.counter_alarm)).setText(jsonObject.getString("TotalAlertas"));
                                    card_reset_alarm.setVisibility(View.VISIBLE);
                                    break;
                                case "6":
                                    ((TextView) getView().findViewById(R.id.counter_protection)).setText(jsonObject.getString("TotalAlertas"));
                                    card_protection.setVisibility(View.VISIBLE);
                                    break;
                                case "7":
                                    ((TextView) getView().findViewById(R.id.counter_ar2)).setText(jsonObject.getString("TotalAlertas"));
                                    card_a2r.setVisibility(View.VISIBLE);
                                    break;
                            }
                        }

                        // Saves the Base64 list under result_list in the default preferences,
                        // where other screens can read the same key.
                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("result_list", result_list);
                        editor.apply();
                        mLoader.setVisibility(View.GONE);

                        // A total of "0" shows the empty layout in place of the cards, even if
                        // some per-type cards were made visible above.
                        if (total.equals("0")) {
                            mEmpty_list.setVisibility(View.VISIBLE);
                        } else {
                            mCards.setVisibility(View.VISIBLE);

                            // With no active alerts, the active card stays visible but stops
                            // responding to taps, until a load has some again.
                            if (activas.equals("0")) {
                                card_activas.setClickable(false);
                            } else {
                                card_activas.setClickable(true);
                            }
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        mLoader.setVisibility(View.GONE);
                        mEmpty_list.setVisibility(View.VISIBLE);
                    }
                }
            });
            jsonLoader.GetJsonObject("AlertsApi/GetAlertsByFilter");
        }
    }

    /**
     * Returns a new array holding a1's items followed by a2's, leaving both inputs unchanged; for
     * example [x] and [y, z] give [x, y, z].
     */
    private JSONArray concatArray(JSONArray a1, JSONArray a2) throws JSONException {
        JSONArray result = new JSONArray();
        for (int i = 0; i < a1.length(); i++) {
            result.put(a1.get(i));
        }
        for (int i = 0; i < a2.length(); i++) {
            result.put(a2.get(i));
        }
        return result;
    }

    /**
     * Draws the merged result of all batches once the last one is in; called only from the batched
     * listener.
     */
    public void processTotalSummary(){
        try {
            ((TextView) getView().findViewById(R.id.counter_total)).setText(totalAlerts);
            ((TextView) getView().findViewById(R.id.counter_active)).setText(totalActives);

            // Entries of the same type from different batches add up, so type "2" with 5 in one
            // batch and 3 in another leaves totalOil at 8 and the oil counter showing 8.
            for (int i = 0; i < totalResumenTemp.length(); i++) {
                JSONObject jsonObject = totalResumenTemp.getJSONObject(i);

                switch (jsonObject.getString("TipoAlerta")) {
                    case "1":
                        // The running sums build on the per-type fields that getAlerts and
                        // onResume set to zero.
                        totalTemperature = totalTemperature + Integer.parseInt(jsonObject.getString("TotalAlertas"));
                        ((TextView) getView().findViewById(R.id.counter_temperature)).setText(String.valueOf(totalTemperature));
                        card_temperature.setVisibility(View.VISIBLE);
                        break;
                    case "2":
                        totalOil = totalOil + Integer.parseInt(jsonObject.getString("TotalAlertas"));
                        ((TextView) getView().findViewById(R.id.counter_oil)).setText(String.valueOf(totalOil));
                        card_oil.setVisibility(View.VISIBLE);
                        break;
                    case "3":
                        totalAntifreeze = totalAntifreeze + Integer.parseInt(jsonObject.getString("TotalAlertas"));
                        ((TextView) getView().findViewById(R.id.counter_antifreeze)).setText(String.valueOf(totalAntifreeze));
                        card_antifreeze.setVisibility(View.VISIBLE);
                        break;
                    case "4":
                        totalRalenti = totalRalenti + Integer.parseInt(jsonObject.getString("TotalAlertas"));
                        ((TextView) getView().findViewById(R.id.counter_ralenti)).setText(String.valueOf(totalRalenti));
                        card_ralenti.setVisibility(View.VISIBLE);
                        break;
                    case "5":
                        totalResetAlarm = totalResetAlarm + Integer.parseInt(jsonObject.getString("TotalAlertas"));
                        ((TextView) getView().findViewById(R.id.counter_alarm)).setText(String.valueOf(totalResetAlarm));
                        card_reset_alarm.setVisibility(View.VISIBLE);
                        break;
                    case "6":
                        totalProtection = totalProtection + Integer.parseInt(jsonObject.getString("TotalAlertas"));
                        ((TextView) getView().findViewById(R.id.counter_protection)).setText(String.valueOf(totalProtection));
                        card_protection.setVisibility(View.VISIBLE);
                        break;
                    case "7":
                        totalA2r = totalA2r + Integer.parseInt(jsonObject.getString("TotalAlertas"));
                        ((TextView) getView().findViewById(R.id.counter_ar2)).setText(String.valueOf(totalA2r));
                        card_a2r.setVisibility(View.VISIBLE);
                        break;
                }
            }
            // Re-encodes the merged decoded list as Base64 so the stored value has the same form
            // as the single-request path, which saves the server's Base64 text as received.
            String result_list = Base64.encodeToString(totalResult_lists.toString().getBytes(), Base64.DEFAULT );
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("result_list", result_list);
            editor.apply();
            mLoader.setVisibility(View.GONE);

            // Same empty or cards choice as the single path, made on the summed strings.
            if (totalAlerts.equals("0")) {
                mEmpty_list.setVisibility(View.VISIBLE);
            } else {
                mCards.setVisibility(View.VISIBLE);

                if (totalActives.equals("0")) {
                    card_activas.setClickable(false);
                } else {
                    card_activas.setClickable(true);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onResume() {
        super.onResume();

        totalTemperature=0;
        totalOil=0;
        totalRalenti=0;
        totalAntifreeze=0;
        totalResetAlarm=0;
        totalProtection=0;
        totalA2r=0;

        mVehiclesTotalList=new ArrayList<>();
        resumenTemp = new JSONArray();
        totalResumenTemp = new JSONArray();

        completed=0;
        decoded="";
        totalAlerts = "0";
        totalActives = "0";
        totalResult_lists = new JSONArray();
    }

    @Override
    public void onUpdate() {
        getAlerts();
    }
}
