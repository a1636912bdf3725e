/*
 * Fills rows inflated from item_alert with AlertsRecycler records, showing the vehicle id and
 * name, the alert type, a status text, the date and one of seven alert icons. The RecyclerView
 * calls onCreateViewHolder to build each row, and its MyViewHolder resolves the child views once.
 * onBindViewHolder then copies one record into a row, colors the status text from the record's
 * text color code and picks the visible icon from its icon code. The list given to the constructor
 * is the one the adapter reads, so a caller that changes it must notify the adapter.
 */
package com.solrilia.mantelematics.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solrilia.mantelematics.Models.AlertsRecycler;
import com.solrilia.mantelematics.R;

import java.util.ArrayList;
import java.util.List;

public class AlertsAdapter extends RecyclerView.Adapter<AlertsAdapter.MyViewHolder> {
    Context context;
    /**
     * This empty list is always replaced by the constructor argument, which is kept by reference,
     * so a null argument breaks getItemCount.
     */
    public List<AlertsRecycler> alertsDataList = new ArrayList<>();

    public AlertsAdapter(List<AlertsRecycler> alerts){
        this.alertsDataList = alerts;
    }

    /**
     * Keeps references to the row's views so a reused row is rebound without searching the view
     * tree again. TextColor and Icon start at 0 and are rewritten on every bind.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView AlertId, Alerta, TipoAlerta, DeviceName, Fecha;
        public ImageView select_icon, ok_icon, alert_1, alert_2, alert_3, alert_4, alert_5, alert_6, alert_7;
        public int TextColor, Icon;

        public MyViewHolder(View view) {
            super(view);
            AlertId = view.findViewById(R.id.AlertId);
            DeviceName = view.findViewById(R.id.DeviceName);
            // Alerta is the status text whose color the bind sets from TextColor.
            Alerta = view.findViewById(R.id.TextView_Status);
            TextColor = 0;
            Icon = 0;
            TipoAlerta = view.findViewById(R.id.TextView_alert);
            Fecha = view.findViewById(R.id.TextView_date);
            // alert_1 to alert_7 correspond to icon codes 1 to 7 in the bind switch.
            alert_1 = view.findViewById(R.id.icon_temperature);
            alert_2 = view.findViewById(R.id.icon_oil);
            alert_3 = view.findViewById(R.id.icon_anticongelante);
            alert_4 = view.findViewById(R.id.icon_ralenti);
            alert_5 = view.findViewById(R.id.icon_reset_alarm);
            alert_6 = view.findViewById(R.id.icon_clutch);
            alert_7 = view.findViewById(R.id.icon_a2r);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed for its layout params, and attachToRoot is false because
        // RecyclerView attaches the row itself and throws on a child that already has a parent.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_alert, parent, false);
        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // Every text is set again from the record at position, because the holder may have
        // displayed a different record before.
        holder.AlertId.setText(alertsDataList.get(position).getVehicleId());
        holder.DeviceName.setText(alertsDataList.get(position).getVehicle());
        holder.TipoAlerta.setText(alertsDataList.get(position).getTipoAlerta());
        holder.Alerta.setText(alertsDataList.get(position).getAlerta());
        holder.Fecha.setText(alertsDataList.get(position).getFechaRegistro());
        // TextColor and Icon hold this record's codes for the two choices below.
        holder.TextColor = alertsDataList.get(position).getTextColor();
        holder.Icon = alertsDataList.get(position).getIcon();

        // Both branches set a color, so a reused row never keeps red from an earlier record. Code
        // 1 gives Color.RED, and any other code, such as 0 or 2, gives the fixed color #0176bd.
        if(holder.TextColor == 1)
            holder.Alerta.setTextColor(Color.RED);
        else
            holder.Alerta.setTextColor(Color.parseColor("#0176bd"));

        // Each case from 1 to 7 makes its own icon VISIBLE and sets the other six to GONE, so one
        // icon shows and the hidden ones take no room. With code 2, for example, only alert_2
        // (icon_oil) appears.
        switch(holder.Icon){
            case 1:
                holder.alert_1.setVisibility(View.VISIBLE);
                holder.alert_2.setVisibility(View.GONE);
                holder.alert_3.setVisibility(View.GONE);
                holder.alert_4.setVisibility(View.GONE);
                holder.alert_5.setVisibility(View.GONE);
                holder.alert_6.setVisibility(View.GONE);
                holder.alert_7.setVisibility(View.GONE);
                break;
            case 2:
                holder.alert_1.setVisibility(View.GONE);
                holder.alert_2.setVisibility(View.VISIBLE);
                holder.alert_3.setVisibility(View.GONE);
                holder.alert_4.setVisibility(View.GONE);
                holder.alert_5.setVisibility(View.GONE);
                holder.alert_6.setVisibility(View.GONE);
                holder.alert_7.setVisibility(View.GONE);
                break;
            case 3:
                holder.alert_1.setVisibility(View.GONE);
                holder.alert_2.setVisibility(View.GONE);
                holder.alert_3.setVisibility(View.VISIBLE);
                holder.alert_4.setVisibility(View.GONE);
                holder.alert_5.setVisibility(View.GONE);
                holder.alert_6.setVisibility(View.GONE);
                holder.alert_7.setVisibility(View.GONE);
                break;
            case 4:
                holder.alert_1.setVisibility(View.GONE);
                holder.alert_2.setVisibility(View.GONE);
                holder.alert_3.setVisibility(View.GONE);
                holder.alert_4.setVisibility(View.VISIBLE);
                holder.alert_5.setVisibility(View.GONE);
                holder.alert_6.setVisibility(View.GONE);
                holder.alert_7.setVisibility(View.GONE);
                break;
            case 5:
                holder.alert_1.setVisibility(View.GONE);
                holder.alert_2.setVisibility(View.GONE);
                holder.alert_3.setVisibility(View.GONE);
                holder.alert_4.setVisibility(View.GONE);
                holder.alert_5.setVisibility(View.VISIBLE);
                holder.alert_6.setVisibility(View.GONE);
                holder.alert_7.setVisibility(View.GONE);
                break;
            case 6:
                holder.alert_1.setVisibility(View.GONE);
                holder.alert_2.setVisibility(View.GONE);
                holder.alert_3.setVisibility(View.GONE);
                holder.alert_4.setVisibility(View.GONE);
                holder.alert_5.setVisibility(View.GONE);
                holder.alert_6.setVisibility(View.VISIBLE);
                holder.alert_7.setVisibility(View.GONE);
                break;
            case 7:
                holder.alert_1.setVisibility(View.GONE);
                holder.alert_2.setVisibility(View.GONE);
                holder.alert_3.setVisibility(View.GONE);
                holder.alert_4.setVisibility(View.GONE);
                holder.alert_5.setVisibility(View.GONE);
                holder.alert_6.setVisibility(View.GONE);
                holder.alert_7.setVisibility(View.VISIBLE);
                break;
            // Any code outside 1 to 7 leaves the icon visibilities unchanged.
            default:
                break;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Invoked when the adapter is set on a RecyclerView; the view's context is stored in the
        // field context.
        context = recyclerView.getContext();
    }

    @Override
    public int getItemCount() {
        // The size comes from the shared list at call time, and an empty list shows nothing.
        return alertsDataList.size();
    }

}
