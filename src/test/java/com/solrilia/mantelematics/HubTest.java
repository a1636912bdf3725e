/*
 * Checks the hub's navigation and its round trip through the filter. openHub starts a
 * NavigationActivity, selects a bottom item and runs the looper so the fragment transaction
 * completes, and shown reads the fragment in containerView. The tests check which fragment and
 * which menu items each item brings. They also check that an OK result from the filter reloads the
 * devices view with the newly saved vehicles.
 */
package com.solrilia.mantelematics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class HubTest {

    static NavigationActivity openHub(int item) {
        NavigationActivity hub = Robolectric.buildActivity(NavigationActivity.class).setup().get();
        ((BottomNavigationView) hub.findViewById(R.id.navigation)).setSelectedItemId(item);
        // Fragment commits are asynchronous, so the looper runs before the caller reads the
        // container.
        shadowOf(Looper.getMainLooper()).idle();
        return hub;
    }

    static Fragment shown(NavigationActivity hub) {
        return hub.getSupportFragmentManager().findFragmentById(R.id.containerView);
    }

    @Test
    public void navigationSwitchesTheContainerAndItsMenu() throws Exception {
        App.loggedIn();
        NavigationActivity hub = openHub(R.id.nav_home);
        assertTrue(shown(hub) instanceof HomeFragment);
        assertEquals(hub, NavigationActivity.ActualActivity);
        // Home offers no filter item; the devices and alerts fragments add their own menu items.
        assertNull(shadowOf(hub).getOptionsMenu().findItem(R.id.action_filter));

        BottomNavigationView navigation = hub.findViewById(R.id.navigation);
        navigation.setSelectedItemId(R.id.nav_devices);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(hub) instanceof DeviceFragment);
        assertNotNull(shadowOf(hub).getOptionsMenu().findItem(R.id.action_filter));

        navigation.setSelectedItemId(R.id.nav_alerts);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(hub) instanceof AlertsSummaryFragment);
        assertNotNull(shadowOf(hub).getOptionsMenu().findItem(R.id.action_alerts));

        navigation.setSelectedItemId(R.id.nav_home);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(hub) instanceof HomeFragment);
    }

    @Test
    public void filterItemOpensTheFilterAndItsResultReloadsTheFragment() throws Exception {
        App.loggedIn();
        NavigationActivity hub = openHub(R.id.nav_devices);
        View empty = hub.findViewById(R.id.empty_layout);
        // Before any filter is saved in this test, the devices view settles on empty_layout.
        App.waitFor(() -> empty.getVisibility() == View.VISIBLE);

        ShadowActivity shadow = shadowOf(hub);
        assertTrue(shadow.clickMenuItem(R.id.action_filter));
        ShadowActivity.IntentForResult filter = shadow.getNextStartedActivityForResult();
        assertEquals(FilterActivity.class.getName(), filter.intent.getComponent().getClassName());

        // The filter screen itself is not run. A filter is saved directly and an OK result is
        // delivered by hand, as the screen would on back.
        App.saveFilters(3, "101", "201");
        shadow.receiveResult(filter.intent, Activity.RESULT_OK, new Intent());
        RecyclerView list = hub.findViewById(R.id.my_recycler_view);
        // The reload is asynchronous, so the test waits until the list is visible and has an
        // adapter. 101 and 201 give 2 rows.
        App.waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(View.GONE, empty.getVisibility());
    }
}
