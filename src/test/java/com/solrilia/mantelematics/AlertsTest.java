/*
 * Checks the alert summary against the server App starts. It covers the counter cards for a saved
 * filter, the detail each card opens, batching of long vehicle lists, reloads keeping their date
 * window, the empty state and the alerts dialog. Helpers log in, save a filter, open the hub on
 * the alerts item and poll the main looper until the loading layout is gone. They then read the
 * nine counters, the Base64 JSON list stored under result_list and the ids of listed alerts.
 */
package com.solrilia.mantelematics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.solrilia.mantelematics.Adapters.AlertFilteredAdapter;
import com.solrilia.mantelematics.Adapters.AlertsAdapter;
import com.solrilia.mantelematics.Models.AlertsRecycler;
import com.solrilia.mantelematics.Models.Filters;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlertsTest {
    /**
     * This order fixes the order counters() returns: total, active, then one per kind, so every
     * expected list in the tests follows it.
     */
    static final int[] COUNTERS = {R.id.counter_total, R.id.counter_active, R.id.counter_temperature, R.id.counter_oil,
            R.id.counter_antifreeze, R.id.counter_ralenti, R.id.counter_alarm, R.id.counter_protection, R.id.counter_ar2};

    /**
     * The filter runs from 30 days ago to today for the given vehicles. It is saved before the hub
     * opens, so the first load already uses it.
     */
    static NavigationActivity summary(String... vehicles) throws Exception {
        App.loggedIn();
        App.saveFilters(30, vehicles);
        return loaded(HubTest.openHub(R.id.nav_alerts));
    }

    /** Waits until the summary shown has answered. */
    static NavigationActivity loaded(NavigationActivity hub) throws Exception {
        // Loading counts as done once loading_layout is GONE; waitFor fails the test after 20 s
        // otherwise.
        App.waitFor(() -> hub.findViewById(R.id.loading_layout).getVisibility() == View.GONE);
        return hub;
    }

    /** Reloads the summary shown, as a filter coming back does, and waits for it. */
    static void reload(NavigationActivity hub) throws Exception {
        ((AlertsSummaryFragment) HubTest.shown(hub)).onUpdate();
        loaded(hub);
    }

    static List<String> counters(Activity hub) {
        List<String> shown = new ArrayList<>();
        for (int id : COUNTERS) shown.add(((TextView) hub.findViewById(id)).getText().toString());
        return shown;
    }

    static int stored(Activity hub) throws Exception {
        // The summary stores its fetched alerts as Base64 of UTF-8 JSON, and the length of the
        // decoded array is what the tests compare with the total.
        String list = PreferenceManager.getDefaultSharedPreferences(hub).getString("result_list", "");
        return new JSONArray(new String(Base64.decode(list, Base64.DEFAULT), "UTF-8")).length();
    }

    static List<String> ids(List<AlertsRecycler> alerts) {
        List<String> ids = new ArrayList<>();
        for (AlertsRecycler alert : alerts) ids.add(alert.getId());
        return ids;
    }

    static AlertDetailActivity openKind(NavigationActivity hub, int card) {
        hub.findViewById(card).performClick();
        // The card's click starts AlertDetailActivity through the hub. Robolectric does not launch
        // it, so the intent is taken from the hub's shadow and the activity is built by hand.
        Intent intent = shadowOf(hub).getNextStartedActivity();
        return Robolectric.buildActivity(AlertDetailActivity.class, intent).setup().get();
    }

    static List<AlertsRecycler> listed(AlertDetailActivity kind) {
        // Reads the adapter's list directly, so the check does not depend on which rows happen to
        // be laid out.
        return ((AlertFilteredAdapter) ((RecyclerView) kind.findViewById(R.id.recyclerView_alerts)).getAdapter()).alertsDataList;
    }

    @Test
    public void summaryCountsTheFilterAndEachCardOpensItsKind() throws Exception {
        NavigationActivity hub = summary("101", "202");
        assertEquals(View.VISIBLE, hub.findViewById(R.id.cards_layout).getVisibility());
        // For 101 and 202 over 30 days, the counters are: 4 in total, 2 active, 2 temperature, 1
        // oil and 1 in the last kind, with the other kinds at zero.
        assertEquals(List.of("4", "2", "2", "1", "0", "0", "0", "0", "1"), counters(hub));
        // Cards with a non-zero count show and zero-count cards hide. Here the last kind has 1 and
        // antifreeze has 0.
        assertEquals(View.VISIBLE, hub.findViewById(R.id.card_a2r).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.card_antifreeze).getVisibility());
        assertEquals(4, stored(hub));
        MaterialCardView active = hub.findViewById(R.id.card_active);
        assertEquals(ContextCompat.getColor(hub, R.color.card_active), active.getCardBackgroundColor().getDefaultColor());

        AlertDetailActivity temperature = openKind(hub, R.id.card_temperature);
        assertEquals("Temperatura", temperature.getSupportActionBar().getTitle());
        // Only the two temperature alerts of the four are listed: ids 1 and 3.
        assertEquals(List.of("1", "3"), ids(listed(temperature)));
        assertEquals("Temperatura", listed(temperature).get(1).getTipoAlerta());

        AlertDetailActivity activeOnes = openKind(hub, R.id.card_active);
        assertEquals("Alertas activas", activeOnes.getSupportActionBar().getTitle());
        // The active card lists alerts by state across kinds, here ids 1 and 8.
        assertEquals(List.of("1", "8"), ids(listed(activeOnes)));
        activeOnes.onBackPressed();
        assertTrue(activeOnes.isFinishing());
    }

    @Test
    public void moreThanTwoHundredVehiclesGoInBatchesThatAddUp() throws Exception {
        NavigationActivity hub = summary("101", "102", "201", "202");
        List<String> single = counters(hub);
        // These four vehicles give 8 alerts. Padding them with 246 vehicles that have none makes
        // 250, which goes over 200 and so is sent in batches.
        assertEquals(List.of("8", "4", "2", "1", "1", "1", "1", "1", "1"), single);

        List<String> many = new ArrayList<>(List.of("101", "102"));
        for (int i = 0; i < 246; i++) many.add(String.valueOf(9000 + i));
        many.addAll(List.of("201", "202"));
        App.saveFilters(30, many.toArray(new String[0]));
        reload(hub);
        // The batch results must add up to the single-request counts and store all 8 alerts. The
        // second reload checks that a repeat does not pile up on top of the first.
        assertEquals(single, counters(hub));
        assertEquals(8, stored(hub));
        reload(hub);
        assertEquals(single, counters(hub));
        assertEquals(8, stored(hub));
    }

    @Test
    public void reloadsKeepTheirWindowAndTheActiveCard() throws Exception {
        // With no saved filter, the summary falls back to its own window, here showing 7 alerts in
        // total.
        App.loggedIn();
        NavigationActivity hub = loaded(HubTest.openHub(R.id.nav_alerts));
        List<String> lastThreeDays = counters(hub);
        assertEquals("7", lastThreeDays.get(0));
        reload(hub);
        assertEquals(lastThreeDays, counters(hub));

        // Start and End are both set to the day five days back, which leaves a one-day window for
        // vehicle 201.
        App.saveFilters(5, "201");
        Filters fiveDaysAgo = Filters.GetActualFilters(hub);
        fiveDaysAgo.End = fiveDaysAgo.Start;
        fiveDaysAgo.SaveToShared(hub);
        reload(hub);
        // In that window 201 has one alert and none active, so the active card stops taking
        // clicks.
        assertEquals(List.of("1", "0"), counters(hub).subList(0, 2));
        assertFalse(hub.findViewById(R.id.card_active).isClickable());
        // Saving the five-day window up to today again makes the active card take clicks.
        App.saveFilters(5, "201");
        reload(hub);
        assertTrue(hub.findViewById(R.id.card_active).isClickable());
    }

    @Test
    public void noAlertsShowTheEmptyLayout() throws Exception {
        // Vehicle 999 has no alerts, so the summary shows empty_layout instead of the cards.
        NavigationActivity hub = summary("999");
        assertEquals(View.VISIBLE, hub.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(View.GONE, hub.findViewById(R.id.cards_layout).getVisibility());
    }

    @Test
    public void dialogListsTheSavedVehiclesAndViewMoreOpensTheSummary() throws Exception {
        App.loggedIn();
        App.saveFilters(3, "101", "202");
        NavigationActivity hub = HubTest.openHub(R.id.nav_devices);
        // The dialog comes from the hub's menu, here while the devices view is shown.
        assertTrue(shadowOf(hub).clickMenuItem(R.id.action_alerts));
        // show() commits a transaction, so the looper must run before the dialog can be found by
        // its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) hub.getSupportFragmentManager().findFragmentByTag("alerts");
        RecyclerView list = dialog.getView().findViewById(R.id.recyclerView_alerts);
        App.waitFor(() -> list.getAdapter() != null);
        // The dialog lists the alerts of the saved vehicles 101 and 202 in this order: ids 1, 8,
        // 2, 3, 9.
        assertEquals(List.of("1", "8", "2", "3", "9"), ids(((AlertsAdapter) list.getAdapter()).alertsDataList));

        // View more switches the hub to the summary and removes the dialog.
        dialog.getDialog().findViewById(R.id.view_more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(HubTest.shown(hub) instanceof AlertsSummaryFragment);
        assertNull(hub.getSupportFragmentManager().findFragmentByTag("alerts"));

        shadowOf(hub).clickMenuItem(R.id.action_alerts);
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment again = (DialogFragment) hub.getSupportFragmentManager().findFragmentByTag("alerts");
        // Close removes the dialog without switching views.
        again.getDialog().findViewById(R.id.close).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(again.isAdded());
    }
}
