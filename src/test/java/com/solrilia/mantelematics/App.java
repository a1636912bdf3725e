package com.solrilia.mantelematics;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.solrilia.mantelematics.Models.Filters;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import fleet.FleetServer;

/**
 * What the tests share: one stand-in server for the run, with the settings pointing the app at it,
 * the way a user logs in, and saved filters.
 */
final class App {
    static final String USER = "demo", PASS = "demo123";

    static synchronized String serve() throws Exception {
        if (System.getProperty("mantelematics.server") == null) {
            String url = new FleetServer(0).url();
            System.setProperty("mantelematics.server", url);
            System.setProperty("mantelematics.portal", url);
        }
        return System.getProperty("mantelematics.server");
    }

    /** Runs the main looper, where Volley answers, until done holds or 20 s pass. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /** Types the credentials on the login screen and presses its button. */
    static ActivityController<LoginActivity> logIn(String user, String pass) throws Exception {
        serve();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) login.get().findViewById(R.id.email)).setText(user);
        ((EditText) login.get().findViewById(R.id.password)).setText(pass);
        login.get().findViewById(R.id.login).performClick();
        return login;
    }

    static void loggedIn() throws Exception {
        LoginActivity login = logIn(USER, PASS).get();
        waitFor(login::isFinishing);
    }

    /** Saves the filter the filter screen would: from daysBack days ago to today, these vehicles. */
    static void saveFilters(int daysBack, String... vehicles) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -daysBack);
        Filters filters = new Filters();
        filters.Start = sdf.format(start.getTime());
        filters.End = sdf.format(Calendar.getInstance().getTime());
        filters.GroupsList = new ArrayList<>(Arrays.asList("10", "20"));
        filters.VehiclesList = new ArrayList<>(Arrays.asList(vehicles));
        filters.SaveToShared(org.robolectric.RuntimeEnvironment.getApplication());
    }
}
