/*
 * Switches the fragment in containerView on each bottom-navigation pick and routes the fragments'
 * menu items. The filter item starts FilterActivity for a result, and the alerts item shows a
 * dialog. An OK result from the filter tells the fragment shown to reload through UpdateListener.
 * The activity stores itself in the static ActualActivity on each create, so list code can call
 * DeviceDetail or AlertType to start a detail screen with the extras it needs.
 */
package com.solrilia.mantelematics;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.solrilia.mantelematics.Interface.UpdateListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;

/**
 * Hub after log-in. containerView holds Home, the devices or the alert summary, picked from the
 * bottom navigation. The fragments' menu opens the filter and the alerts dialog, and a filter that
 * comes back with RESULT_OK updates the fragment shown.
 */
public class NavigationActivity extends AppCompatActivity {
    /**
     * The running hub, through which the lists open the detail screens.
     */
    public static NavigationActivity ActualActivity;
    /**
     * Request code checked in onActivityResult, so only the filter's result can trigger a reload.
     */
    private static final int FILTER_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation);
        // Overwritten on each create, so after a recreation it points to the newest instance.
        ActualActivity = this;

        BottomNavigationView navigation = findViewById(R.id.navigation);
        // Any item other than devices and alerts, home included, falls through to HomeFragment.
        // Each pick builds a new fragment, so the old one's state is not kept. Returning true
        // marks the item as selected.
        navigation.setOnNavigationItemSelectedListener(item -> {
            if (item.getItemId() == R.id.nav_devices) {
                ShowFragment(new DeviceFragment());
            } else if (item.getItemId() == R.id.nav_alerts) {
                ShowFragment(new AlertsSummaryFragment());
            } else {
                ShowFragment(new HomeFragment());
            }
            return true;
        });
        // On a recreation the fragment manager restores the fragment that was shown, so Home is
        // added only on a first start.
        if (savedInstanceState == null) {
            ShowFragment(new HomeFragment());
        }
    }

    private void ShowFragment(Fragment fragment) {
        // replace removes whatever fragment was in the container. commit is asynchronous, so the
        // new fragment appears only after the main looper runs.
        getSupportFragmentManager().beginTransaction().replace(R.id.containerView, fragment).commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_filter) {
            startActivityForResult(new Intent(this, FilterActivity.class), FILTER_REQUEST);
            return true;
        }
        if (item.getItemId() == R.id.action_alerts) {
            // The tag "alerts" is how the dialog is found again in the fragment manager.
            new AlertsDialogFragment().show(getSupportFragmentManager(), "alerts");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code, such as RESULT_CANCELED, leaves the fragment as it is. The cast
        // requires the fragment in containerView to implement UpdateListener.
        if (requestCode == FILTER_REQUEST && resultCode == RESULT_OK) {
            ((UpdateListener) getSupportFragmentManager().findFragmentById(R.id.containerView)).onUpdate();
        }
    }

    /**
     * Started from the hub's context, so the detail sits above the hub on the back stack and back
     * returns to it.
     */
    public void DeviceDetail(String vehicleId, String deviceName) {
        Intent intent = new Intent(this, DeviceDetailActivity.class);
        intent.putExtra("vehicleId", vehicleId);
        intent.putExtra("deviceName", deviceName);
        startActivity(intent);
    }

    /**
     * A single string selects the alert kind the detail screen lists; nothing else is passed.
     */
    public void AlertType(String alertType) {
        Intent intent = new Intent(this, AlertDetailActivity.class);
        intent.putExtra("alertType", alertType);
        startActivity(intent);
    }
}
