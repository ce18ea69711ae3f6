package com.lantatix.darulhudamarkentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import examserver.ExamServer;

/** Runs the app under Robolectric against the exam server's stand-in, started once in this JVM on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Device ids the server knows: APPROVED signs in with PIN 4321, NOT_APPROVED is registered but
     * not approved and is used with PIN 1111.
     */
    static final String APPROVED = "358240051111110";
    static final String NOT_APPROVED = "358240052222220";

    @BeforeClass
    public static void startExamServer() throws IOException {
        // Every subclass runs this once, so the check keeps a second server from starting in the
        // same JVM; a site.url set beforehand points all tests elsewhere, and port 0 lets the
        // system pick a free port.
        if (System.getProperty("site.url") == null) {
            System.setProperty("site.url", "http://localhost:" + new ExamServer(0, "stubs/exam-data.json").port() + "/");
        }
    }

    /** Starts the app as the phone does, READ_PHONE_STATE granted and the given device id. */
    static AuthActivity launch(String deviceId) {
        // The grant and the device id must be in place before the activity is built, or it asks
        // for the permission and leaves its IMEI empty.
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(application.getSystemService(TelephonyManager.class)).setDeviceId(deviceId);
        // setup() takes the activity through create, start and resume.
        return Robolectric.buildActivity(AuthActivity.class).setup().get();
    }

    /** Signs in with the PIN and opens the screen that AuthActivity starts. */
    static SecondActivity signIn(String deviceId, String pin) {
        AuthActivity auth = launch(deviceId);
        auth.digitField.setText(pin);
        auth.submitButton.performClick();
        return next(auth, SecondActivity.class);
    }

    /** Idles the main looper while a call is under way, until done or ten seconds are up. */
    static void waitFor(BooleanSupplier done) {
        // The deadline is wall time; the assertion fails the test rather than letting it hang.
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The server answers on its own threads, so real time must pass, while the answers
            // only reach the app once the main looper is idled.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt fails the test instead of letting it go on early.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits in wall time while posted work still runs; 10000 ms or more always fails with "timed
     * out".
     */
    static void idleFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Clicks, gives a call that should not be made the time to answer, and checks that no dialog or screen follows. */
    static void assertNothingFollows(Activity activity, View button) {
        button.performClick();
        // A call that answers later than 500 ms would slip past this check.
        idleFor(500);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowDialog.getLatestDialog());
    }

    static <T extends Activity> T next(Activity from, Class<T> type) {
        // peek leaves the intent in place for getNextStartedActivity to take below.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The screen is built from the captured intent so that it gets its extras.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static Dialog dialog() {
        // The latest dialog stays set within a test, so callers reset ShadowDialog before waiting
        // for another one.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return ShadowDialog.getLatestDialog();
    }

    static String title(Dialog dialog) {
        // The title view comes from appcompat because the dialogs are support AlertDialogs.
        return ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString();
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static void okay(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the click's work, such as finishing the screen, before the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
