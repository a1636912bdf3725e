/*
 * Robolectric tests for start and login. The launcher must forward to LoginActivity and finish.
 * Good credentials must store a user with a token and the server's name, clear saved filters,
 * close the dialog and open NavigationActivity. A wrong password must show the server's error text
 * and store no user. A broken address must show a connection error. The last test redirects the
 * "mantelematics.server" system property and restores it afterwards.
 */
package com.solrilia.mantelematics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.solrilia.mantelematics.Models.Filters;
import com.solrilia.mantelematics.Models.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    @Test
    public void launcherOpensTheLoginScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void goodCredentialsStoreTheUserAndOpenTheHub() throws Exception {
        // Filters are saved before the login so that the null check below proves a successful
        // login removes them.
        App.saveFilters(3, "101");
        LoginActivity login = App.logIn(App.USER, App.PASS).get();
        // The login reply is handled later, so the test waits until the activity is finishing
        // before reading the next started activity.
        App.waitFor(login::isFinishing);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        User user = User.GetActualUser(RuntimeEnvironment.getApplication());
        assertFalse(user.getToken().isEmpty());
        assertEquals("Flota Demo", user.getUserName());
        assertNull(Filters.GetActualFilters(RuntimeEnvironment.getApplication()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        LoginActivity login = App.logIn(App.USER, "nope").get();
        // Waits until any toast exists, because the error text is only shown after the reply has
        // been handled.
        App.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

        // This is the "Error" text that the test server puts in its reply to a failed login.
        assertEquals("Usuario o contraseña incorrectos", ShadowToast.getTextOfLatestToast());
        assertFalse(login.isFinishing());
        // A failed login must store no user.
        assertNull(User.GetActualUser(login));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedCallShowsConnectionError() throws Exception {
        String url = App.serve();
        // Every request now goes under a path the server does not know, so the login gets an error
        // status instead of a login reply.
        System.setProperty("mantelematics.server", url + "missing/");
        try {
            LoginActivity login = App.logIn(App.USER, App.PASS).get();
            App.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals("Error de conexión", ShadowToast.getTextOfLatestToast());
            assertFalse(login.isFinishing());
        } finally {
            // Restores the base address so that later tests in the same JVM reach the working
            // server.
            System.setProperty("mantelematics.server", url);
        }
    }
}
