/*
 * Checks the device list and the device detail screen against the server App starts. It covers
 * rows for the saved vehicles with their status icons and times, the detail's web page and alert
 * list, the error shown on a refused token, and a reused row being rebound. Helpers idle the
 * looper so rows are laid out, and open a detail from an intent. They wait until its alert list
 * has an adapter and then read that adapter's data.
 */
package com.solrilia.mantelematics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.solrilia.mantelematics.Adapters.AlertDeviceAdapter;
import com.solrilia.mantelematics.Adapters.VehiclesAdapter;
import com.solrilia.mantelematics.Models.AlertsRecycler;
import com.solrilia.mantelematics.Models.DeviceRecycler;
import com.solrilia.mantelematics.Models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    static View row(RecyclerView list, int position) {
        // Lets pending layout run; findViewHolderForAdapterPosition returns null for a position
        // that has not been laid out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    static DeviceDetailActivity openDetail(Intent intent) throws InterruptedException {
        DeviceDetailActivity detail = Robolectric.buildActivity(DeviceDetailActivity.class, intent).setup().get();
        RecyclerView alerts = detail.findViewById(R.id.recyclerView_alerts);
        // The test takes a set adapter as the sign that the detail's alerts have loaded.
        App.waitFor(() -> alerts.getAdapter() != null);
        return detail;
    }

    static List<AlertsRecycler> alerts(DeviceDetailActivity detail) {
        return ((AlertDeviceAdapter) ((RecyclerView) detail.findViewById(R.id.recyclerView_alerts)).getAdapter()).alertsDataList;
    }

    @Test
    public void listShowsTheSavedVehiclesAndATapOpensTheirDetail() throws Exception {
        App.loggedIn();
        // Vehicle 999 is saved but gives no row, so the list holds 2 entries, for 102 and 202.
        App.saveFilters(3, "102", "202", "999");
        NavigationActivity hub = HubTest.openHub(R.id.nav_devices);
        RecyclerView list = hub.findViewById(R.id.my_recycler_view);
        App.waitFor(() -> list.getAdapter() != null);

        assertEquals(2, list.getAdapter().getItemCount());
        // Row 0 is 102, whose status shows the error icon, and row 1 is 202, which shows the ok
        // icon.
        View broken = row(list, 0), fine = row(list, 1);
        assertEquals("102", text(broken, R.id.DeviceId));
        assertEquals("Camión 102", text(broken, R.id.DeviceName));
        assertEquals("3HSDJAPR5CN600102", text(broken, R.id.Vin));
        // The last connection is shown as yyyy/MM/dd HH:mm. Only its shape is checked here, since
        // the time depends on the data and the zone.
        assertTrue(text(broken, R.id.LastUpdate).matches("\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}"));
        assertEquals(View.VISIBLE, broken.findViewById(R.id.error_icon).getVisibility());
        // On the broken row the ok icon is INVISIBLE, while on the fine row the error icon is
        // GONE.
        assertEquals(View.INVISIBLE, broken.findViewById(R.id.ok_icon).getVisibility());
        assertEquals("202", text(fine, R.id.DeviceId));
        assertEquals(View.GONE, fine.findViewById(R.id.error_icon).getVisibility());
        assertEquals(View.VISIBLE, fine.findViewById(R.id.ok_icon).getVisibility());

        broken.performClick();
        // Tapping the row starts the detail through the hub, which is where its intent is read
        // from.
        Intent intent = shadowOf(hub).getNextStartedActivity();
        assertEquals(DeviceDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("102", intent.getStringExtra("vehicleId"));
        DeviceDetailActivity detail = openDetail(intent);

        assertEquals("Camión 102", detail.getSupportActionBar().getTitle());
        WebView page = detail.findViewById(R.id.webViewMain);
        // The detail loads the server's info page for the unit with an empty datos value. It sends
        // the saved user's token in a Token header.
        assertEquals(App.serve() + "AppMan/_InfoWindows?unidad=102&datos=", shadowOf(page).getLastLoadedUrl());
        assertEquals(User.GetActualUser(detail).getToken(), shadowOf(page).getLastAdditionalHttpHeaders().get("Token"));

        List<AlertsRecycler> alerts = alerts(detail);
        // Vehicle 102 has two alerts in the three-day window: id 4, an active antifreeze alert,
        // and id 5, an inactive alarm reset.
        assertEquals(2, alerts.size());
        assertEquals("4", alerts.get(0).getId());
        assertEquals("Anticongelante", alerts.get(0).getTipoAlerta());
        assertEquals("Activa", alerts.get(0).getAlerta());
        assertEquals("5", alerts.get(1).getId());
        assertEquals("Reinicio de alarma", alerts.get(1).getTipoAlerta());
        assertEquals("Inactiva", alerts.get(1).getAlerta());

        View card = detail.findViewById(R.id.card_alerts_title), body = detail.findViewById(R.id.relative_alerts);
        // The alerts title card toggles the list body: the first click shows it and the second
        // hides it.
        card.performClick();
        assertEquals(View.VISIBLE, body.getVisibility());
        card.performClick();
        assertEquals(View.GONE, body.getVisibility());

        RecyclerView rows = detail.findViewById(R.id.recyclerView_alerts);
        // Binds row 0 by hand, without layout, to check that only the icon for the alert's kind
        // shows.
        RecyclerView.ViewHolder first = rows.getAdapter().createViewHolder(rows, 0);
        rows.getAdapter().bindViewHolder(first, 0);
        assertEquals("Anticongelante", text(first.itemView, R.id.TextView_alert));
        assertEquals(View.VISIBLE, first.itemView.findViewById(R.id.icon_anticongelante).getVisibility());
        assertEquals(View.GONE, first.itemView.findViewById(R.id.icon_temperature).getVisibility());

        detail.onBackPressed();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void detailWithoutSavedFilterShowsTheLastThreeDays() throws Exception {
        App.loggedIn();
        // No filter is saved in this test, so the detail falls back to the last three days.
        // Vehicle 201 has one alert there, id 6.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceDetailActivity.class)
                .putExtra("vehicleId", "201").putExtra("deviceName", "Tractor 201");
        List<AlertsRecycler> alerts = alerts(openDetail(intent));
        assertEquals(1, alerts.size());
        assertEquals("6", alerts.get(0).getId());
    }

    @Test
    public void refusedTokenShowsConnectionError() throws Exception {
        App.serve();
        // A user whose token the server refuses is saved in place of a login.
        User stale = new User();
        stale.setToken("not-a-token");
        stale.SaveToShared(RuntimeEnvironment.getApplication());
        App.saveFilters(3, "101");
        NavigationActivity hub = HubTest.openHub(R.id.nav_devices);
        App.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Error de conexión", ShadowToast.getTextOfLatestToast());
        // After the error the spinner hides and the empty layout shows instead of a list.
        assertEquals(View.GONE, hub.findViewById(R.id.spin_kit).getVisibility());
        assertEquals(View.VISIBLE, hub.findViewById(R.id.empty_layout).getVisibility());

        // Leaving the view before its load answers: the error still shows.
        for (int item : new int[] {R.id.nav_devices, R.id.nav_alerts}) {
            // Each round opens a fresh hub, picks the view and leaves for home at once. The toast
            // count must still rise, so a load that answers after its fragment is replaced still
            // reports the error.
            int shown = ShadowToast.shownToastCount();
            BottomNavigationView navigation = Robolectric.buildActivity(NavigationActivity.class).setup().get()
                    .findViewById(R.id.navigation);
            navigation.setSelectedItemId(item);
            navigation.setSelectedItemId(R.id.nav_home);
            App.waitFor(() -> ShadowToast.shownToastCount() > shown);
        }
    }

    static DeviceRecycler vehicle(String status, String lastConnection) {
        DeviceRecycler vehicle = new DeviceRecycler();
        vehicle.setEstatus(status);
        vehicle.setLastConnection(lastConnection);
        return vehicle;
    }

    @Test
    public void reusedRowShowsTheNextVehiclesStatusAndLocalTime() {
        TimeZone zone = TimeZone.getDefault();
        // Mexico City is UTC−6 in January, so 18:30Z shows as 12:30.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Mexico_City"));
        try {
            VehiclesAdapter adapter = new VehiclesAdapter(List.of(vehicle("false", "2026-01-15T12:00:00Z"),
                    vehicle("true", "2026-01-15T18:30:00Z")));
            VehiclesAdapter.MyViewHolder row = adapter.createViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
            // The same holder is bound to row 0 and then row 1, so the second bind must replace
            // both icons and the time left by the first.
            adapter.bindViewHolder(row, 0);
            adapter.bindViewHolder(row, 1);
            assertEquals(View.GONE, row.error_icon.getVisibility());
            assertEquals(View.VISIBLE, row.ok_icon.getVisibility());
            assertEquals("2026/01/15 12:30", row.LastUpdate.getText().toString());
        } finally {
            // Restores the default zone so later tests in the same JVM keep their times.
            TimeZone.setDefault(zone);
        }
    }
}
