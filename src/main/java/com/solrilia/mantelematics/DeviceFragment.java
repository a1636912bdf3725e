/*
 * Lists the vehicles the user selected in the saved filters, with name, VIN, last connection and
 * status. getSelectedVehicles shows the spinner, reads the selected ids, then requests the full
 * device list with the user's token. The reply keeps only devices whose id is among the selected
 * ones and shows them in the RecyclerView, or shows the empty layout when none remain or the
 * request fails. onUpdate, from UpdateListener, runs the same load again.
 */
package com.solrilia.mantelematics;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solrilia.mantelematics.Adapters.VehiclesAdapter;
import com.solrilia.mantelematics.Interface.UpdateListener;
import com.solrilia.mantelematics.Loader.JsonArrayListener;
import com.solrilia.mantelematics.Loader.JsonLoader;
import com.solrilia.mantelematics.Models.DeviceRecycler;
import com.solrilia.mantelematics.Models.Filters;
import com.solrilia.mantelematics.Models.User;
import com.github.ybq.android.spinkit.SpinKitView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DeviceFragment extends Fragment implements UpdateListener {
    private RecyclerView recyclerView;
    private RecyclerView.Adapter mAdapter;

    private RecyclerView.LayoutManager layoutManager;
    List<String> VehiclesList = new ArrayList<>();
    String session;

    /**
     * Rebuilt on each successful reply, so a reload replaces the earlier rows instead of adding to
     * them.
     */
    ArrayList<DeviceRecycler> listVehicles = new ArrayList<>();
    SpinKitView loader;
    RelativeLayout empty_devices;
    VehiclesAdapter adapter;

    public DeviceFragment(){

    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_device, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The spinner and empty layout are found before the first load because getSelectedVehicles
        // and its callbacks use them.
        loader = getView().findViewById(R.id.spin_kit);
        empty_devices = getView().findViewById(R.id.empty_layout);
        getSelectedVehicles();
    }

    // Menu
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.devices, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    public void getSelectedVehicles() {
        // recyclerView is assigned here, so onUpdate relies on this method having run once, which
        // onActivityCreated does.
        recyclerView = getView().findViewById(R.id.my_recycler_view);

        loader.setVisibility(View.VISIBLE);
        empty_devices.setVisibility(View.GONE);

        Filters filters = Filters.GetActualFilters(getContext());
        
        // With no saved filters the selection is empty, so every returned device is filtered out
        // and the empty layout appears.
        if (filters == null) {
            VehiclesList = new ArrayList<>();
        }else{
            VehiclesList = filters.getVehiclesList();
        }

        session =  User.GetActualUser(getContext()).getToken();

        JsonLoader jsonLoader = new JsonLoader(getContext());
        jsonLoader.AgregarParametro("token", session);

        jsonLoader.SetListener(new JsonArrayListener() {
            @Override
            public void onJsonFailure(String error) {
                // The spinner's context, since getContext() is null once the user has left.
                Toast.makeText(loader.getContext(), "Error de conexión", Toast.LENGTH_SHORT).show();
                loader.setVisibility(View.GONE);
                empty_devices.setVisibility(View.VISIBLE);
            }

            @Override
            public void onJsonArrayComplete(JSONArray array) {
                try {
                    listVehicles = new ArrayList<DeviceRecycler>();
                    // Each entry must have DeviceId, DeviceName, VIN, LastConection and Status. A
                    // missing key throws, and the catch hides the spinner and shows the empty
                    // layout, with no toast.
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject array_object = array.getJSONObject(i);
                        String deviceId = array_object.getString("DeviceId");
                        String deviceName = array_object.getString("DeviceName");
                        String vin = array_object.getString("VIN");
                        String lastConection = array_object.getString("LastConection");
                        String status = array_object.getString("Status");



                        DeviceRecycler item = new DeviceRecycler();

                        item.setDeviceId(deviceId);
                        item.setDeviceName(deviceName);
                        item.setVin(vin);
                        item.setLastConnection(lastConection);
                        item.setEstatus(status);

                        // Matching is exact string equality on DeviceId; with selected ids 10 and
                        // 12 and a reply holding 10, 11 and 12, two rows are shown.
                        if (VehiclesList.contains(deviceId))
                            listVehicles.add(item);
                    }
                    if (listVehicles.size() < 1){
                        empty_devices.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.GONE);
                    }else {
                        adapter = new VehiclesAdapter(listVehicles);

                        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
                        recyclerView.setLayoutManager(layoutManager);
                        recyclerView.setAdapter(adapter);
                        empty_devices.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.VISIBLE);
                    }

                    loader.setVisibility(View.GONE);

                } catch (Exception e) {
                    e.printStackTrace();
                    loader.setVisibility(View.GONE);
                    empty_devices.setVisibility(View.VISIBLE);
                }
            }
        });

        jsonLoader.GetArray("DevicesApi/GetDevices");
    }
    @Override
    public void onUpdate() {
        // The list is hidden first so earlier rows do not show while the spinner runs during the
        // reload.
        recyclerView.setVisibility(View.GONE);
        getSelectedVehicles();
    }
}
