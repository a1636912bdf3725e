/*
 * Checks the filter screen. Groups load from the server, and picking groups fills the vehicle
 * list. The picked groups, vehicles and start date are saved, and back returns RESULT_OK. It also
 * checks that a reopened screen checks the saved selection and shows the saved start, that the all
 * and none buttons save at once, and that clearing the groups empties the vehicles. open() waits
 * until both groups have loaded before a test touches the screen.
 */
package com.solrilia.mantelematics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;
import com.solrilia.mantelematics.Models.Filters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class FilterTest {
    /**
     * This is the pattern the filter saves dates in, so the saved Start and End compare as plain
     * strings.
     */
    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    static FilterActivity open(Intent intent) throws Exception {
        FilterActivity filter = Robolectric.buildActivity(FilterActivity.class, intent).setup().get();
        ListView groups = filter.findViewById(R.id.chipGroup);
        // Two groups come back for the logged-in user, and the count confirms the list is filled.
        App.waitFor(() -> groups.getCount() == 2);
        return filter;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static Filters saved() {
        return Filters.GetActualFilters(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pickedGroupsVehicleAndDateAreSavedAndBackReturnsOk() throws Exception {
        App.loggedIn();
        NavigationActivity hub = HubTest.openHub(R.id.nav_devices);
        shadowOf(hub).clickMenuItem(R.id.action_filter);
        // The hub starts the filter for a result. Its intent is reused to build the screen, since
        // Robolectric does not launch it.
        FilterActivity filter = open(shadowOf(hub).getNextStartedActivityForResult().intent);
        ListView groups = filter.findViewById(R.id.chipGroup);
        ListView vehicles = filter.findViewById(R.id.vehicles_list);

        // Each picked group adds its vehicles: 2 with the first and 4 with both.
        shadowOf(groups).performItemClick(0);
        App.waitFor(() -> vehicles.getCount() == 2);
        shadowOf(groups).performItemClick(1);
        App.waitFor(() -> vehicles.getCount() == 4);

        ((TabLayout) filter.findViewById(R.id.filterTabs)).getTabAt(1).select();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, filter.findViewById(R.id.groupsCard).getVisibility());
        assertEquals(View.VISIBLE, filter.findViewById(R.id.vehiclesCard).getVisibility());
        // Row 0 is vehicle 101, the single vehicle expected in the saved filter below.
        shadowOf(vehicles).performItemClick(0);

        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -5);
        filter.findViewById(R.id.fechaIniText).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Sets the picker to five days back and confirms it. The chosen start is saved, while the
        // end stays today.
        picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Counts read singular for one and plural otherwise, zero included, as the last test
        // shows.
        assertEquals("2 Seleccionados", text(filter, R.id.groupCount));
        assertEquals("1 Seleccionado", text(filter, R.id.vehiclesCount));
        filter.onBackPressed();
        // Back gives RESULT_OK, which the hub answers by reloading its fragment.
        assertEquals(Activity.RESULT_OK, shadowOf(filter).getResultCode());
        assertTrue(filter.isFinishing());
        Filters saved = saved();
        assertEquals(Arrays.asList("10", "20"), saved.getGroupsList());
        assertEquals(Collections.singletonList("101"), saved.getVehiclesList());
        assertEquals(sdf.format(start.getTime()), saved.getStart());
        assertEquals(sdf.format(Calendar.getInstance().getTime()), saved.getEnd());
    }

    @Test
    public void reopenedFilterChecksTheSavedSelection() throws Exception {
        App.loggedIn();
        // With vehicle 102 saved from seven days ago, both groups come up checked and all four
        // vehicles load.
        App.saveFilters(7, "102");
        FilterActivity filter = open(new Intent(RuntimeEnvironment.getApplication(), FilterActivity.class));
        ListView groups = filter.findViewById(R.id.chipGroup);
        ListView vehicles = filter.findViewById(R.id.vehicles_list);
        App.waitFor(() -> vehicles.getCount() == 4);

        assertTrue(groups.isItemChecked(0) && groups.isItemChecked(1));
        // Vehicles are listed by name. 102 sits at row 1 and is the only one checked.
        assertEquals("Camión 102", vehicles.getItemAtPosition(1));
        assertTrue(vehicles.isItemChecked(1));
        assertFalse(vehicles.isItemChecked(0) || vehicles.isItemChecked(2) || vehicles.isItemChecked(3));
        assertEquals("1 Seleccionado", text(filter, R.id.vehiclesCount));
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -7);
        // The start field shows day, month name and year, while the saved form is yyyy-MM-dd.
        assertEquals(new SimpleDateFormat("dd MMMM yyyy", Locale.getDefault()).format(start.getTime()),
                ((EditText) filter.findViewById(R.id.fechaIniText)).getText().toString());

        // The all and none buttons save at once, with no back press. None empties the saved list
        // and unchecks the rows.
        filter.findViewById(R.id.ButtonAll).performClick();
        assertEquals("4 Seleccionados", text(filter, R.id.vehiclesCount));
        // Select all keeps the previously saved 102 first, then adds 101, 201 and 202.
        assertEquals(Arrays.asList("102", "101", "201", "202"), saved().getVehiclesList());
        filter.findViewById(R.id.ButtonNone).performClick();
        assertTrue(saved().getVehiclesList().isEmpty());
        assertFalse(vehicles.isItemChecked(1));
    }

    @Test
    public void noGroupsEmptiesTheVehicles() throws Exception {
        App.loggedIn();
        App.saveFilters(7, "101", "201");
        FilterActivity filter = open(new Intent(RuntimeEnvironment.getApplication(), FilterActivity.class));
        App.waitFor(() -> ((ListView) filter.findViewById(R.id.vehicles_list)).getCount() == 4);

        // Clearing the groups shows the no-vehicle message, hides the list and saves both lists
        // empty.
        filter.findViewById(R.id.ButtonNoneGroups).performClick();
        TextView none = filter.findViewById(R.id.text_no_vehicle);
        App.waitFor(() -> none.getVisibility() == View.VISIBLE);
        assertEquals("No hay Vehículos en los grupos Seleccionados", none.getText().toString());
        assertEquals(View.GONE, filter.findViewById(R.id.vehicles_list).getVisibility());
        assertTrue(saved().getGroupsList().isEmpty());
        assertTrue(saved().getVehiclesList().isEmpty());
        assertEquals("0 Seleccionados", text(filter, R.id.groupCount));
    }
}
