/*
 * Shows a list of DeviceRecycler records as rows from item_vehicle, each with the device id, the
 * name, the VIN, a status icon and the last connection time. onBindViewHolder fills a row from one
 * record, converting the UTC timestamp into local display text. A tap on a row slides its select
 * icon and passes the id and name currently shown in that row to
 * NavigationActivity.ActualActivity.DeviceDetail. The adapter reads the list given to its
 * constructor, which stays owned by the caller.
 */
package com.solrilia.mantelematics.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrilia.mantelematics.Models.DeviceRecycler;
import com.solrilia.mantelematics.NavigationActivity;
import com.solrilia.mantelematics.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class VehiclesAdapter extends RecyclerView.Adapter<VehiclesAdapter.MyViewHolder> {
    private Context context;
    /**
     * The constructor replaces this empty list with the caller's list by reference, so a null list
     * fails in getItemCount.
     */
    public List<DeviceRecycler> vehiclesDataList = new ArrayList<>();

    public VehiclesAdapter(List<DeviceRecycler> devices){
        this.vehiclesDataList = devices;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView DeviceId, Estatus, DeviceName, Vin, LastUpdate;
        public ImageView select_icon, ok_icon, error_icon;

        public MyViewHolder(View view) {
            super(view);
            DeviceId = view.findViewById(R.id.DeviceId);
            DeviceName = view.findViewById(R.id.DeviceName);
            Vin = view.findViewById(R.id.Vin);
            ok_icon = view.findViewById(R.id.ok_icon);
            error_icon = view.findViewById(R.id.error_icon);
            LastUpdate = view.findViewById(R.id.LastUpdate);

            // The listener is attached once per holder but reads DeviceId and DeviceName when the
            // tap happens, so it always uses the record most recently bound to this row.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // The view passed in is the row itself, so select_icon is looked up inside the
                    // tapped row on each click.
                    select_icon = view.findViewById(R.id.select_icon);
                    String unitId = (String) DeviceId.getText();
                    String unitName = (String) DeviceName.getText();

                    // Moves the icon 20 pixels right over 800 ms at a constant speed. Because
                    // fillAfter is not set, the icon jumps back to its place when the animation
                    // ends.
                    TranslateAnimation anim = new TranslateAnimation(0.0f, 20.0f,
                            0.0f, 0.0f);
                    anim.setInterpolator(new LinearInterpolator());
                    anim.setDuration(800);
                    select_icon.startAnimation(anim);

                    NavigationActivity.ActualActivity.DeviceDetail(unitId, unitName);
                }
            });
        }
    }

    @Override
    public VehiclesAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false since RecyclerView adds the row itself; the parent only supplies
        // layout params.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_vehicle, parent, false);
        return new VehiclesAdapter.MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(VehiclesAdapter.MyViewHolder holder, int position) {
        holder.DeviceId.setText(vehiclesDataList.get(position).getDeviceId());
        holder.DeviceName.setText(vehiclesDataList.get(position).getDeviceName());
        holder.Vin.setText(vehiclesDataList.get(position).getVin());

        // Only the exact string "false" shows the error icon, and a null status does not throw.
        // Any other value shows the ok icon, so a recycled row drops the icon it had. INVISIBLE
        // keeps the space of ok_icon, so the row layout does not shift.
        if ("false".equals(vehiclesDataList.get(position).getEstatus())){
            holder.error_icon.setVisibility(View.VISIBLE);
            holder.ok_icon.setVisibility(View.INVISIBLE);
        } else {
            holder.error_icon.setVisibility(View.GONE);
            holder.ok_icon.setVisibility(View.VISIBLE);
        }

        // Expected in the form yyyy-MM-ddTHH:mm:ssZ, read as UTC.
        String inputDateString = vehiclesDataList.get(position).getLastConnection();

        // Configuración del SimpleDateFormat de salida
        SimpleDateFormat outputFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");

        try {
            // Conversión de la fecha de entrada (UTC) a un objeto Date
            SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            // Without the UTC zone, the quoted Z would be matched only as a letter and the time
            // would be read in the device's zone.
            inputFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            // A string in another layout, for example one ending in +02:00 instead of Z, throws
            // ParseException and leads to the catch below.
            Date inputDate = inputFormatter.parse(inputDateString);

            // outputFormatter has no zone set, so it prints in the device's default zone and drops
            // the seconds. T14:05:09Z shows as 08:05 at UTC-6, and the day moves back when the
            // shift crosses midnight.
            String formattedDate = outputFormatter.format(inputDate);

            holder.LastUpdate.setText(formattedDate);

        } catch (ParseException e) {
            e.printStackTrace();
            // Clearing the text keeps a reused row from showing the previous record's time.
            holder.LastUpdate.setText("");
        }

    }

    @Override
    public int getItemCount() {
        return vehiclesDataList.size();
    }
}
