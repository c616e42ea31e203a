/*
 * Robolectric tests for FeedbackActivity's send flow, run against a local FeedbackServer on the
 * port of the app's feedback_base_url. One test fills every field, sends from the fab, and checks
 * the posted form and the thank-you dialog. The other leaves the email empty, sends from the menu,
 * and checks that only a field error appears. Each test gets a fresh activity and server, and the
 * server is stopped afterwards.
 */
package com.renberen.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import feedbackserver.FeedbackServer;
import host.Device;

@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    private FeedbackServer server;
    private FeedbackActivity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // The port comes from the same resource the activity posts to, so its request lands on
        // this server.
        server = new FeedbackServer(Uri.parse(activity.getString(R.string.feedback_base_url)).getPort()).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void filledFormReachesServerAndThankYouClosesScreen() {
        activity.feedbackInput.setText(" Great app ");
        activity.nameInput.setText("Ann");
        activity.emailInput.setText("ann@example.com");
        activity.fab.performClick();

        // The thanks come with the server's answer.
        Device.waitFor(() -> ShadowDialog.getLatestDialog() != null, 10000);
        Map<String, String> form = server.received.get(0);
        // The feedback text arrives trimmed, and the device model, app name and package name are
        // added to what was typed.
        assertEquals(Map.of("name", "Ann", "email", "ann@example.com", "model", Build.MODEL,
                "app_name", "Video Editor", "package_name", activity.getPackageName(), "feedback", "Great app"), form);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work that the button click posted, after which the activity is
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyEmailShowsErrorAndSendsNothing() throws Exception {
        activity.feedbackInput.setText("Great app");
        activity.nameInput.setText("Ann");
        shadowOf(activity).clickMenuItem(R.id.action_send_feedback);

        assertEquals(activity.getString(R.string.not_be_empty), activity.emailLayout.getError());
        // Only the empty field is marked; the filled name gets no error.
        assertNull(activity.nameLayout.getError());
        assertNull(ShadowDialog.getLatestDialog());
        // The pause gives any request started in the background time to arrive before the server
        // is checked.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(server.received.isEmpty());
    }
}
