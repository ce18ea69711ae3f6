/*
 * Checks AuthActivity against the exam server: the device id is stored once READ_PHONE_STATE is
 * granted, a right PIN opens SecondActivity with the examiner's details, and an empty or wrong PIN
 * or an unknown device is refused.
 */
package com.lantatix.darulhudamarkentry;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class AuthActivityTest extends AppTest {

    /**
     * Opens the private preference file named by preference_file_key, the one the app writes, so a
     * test can read what an activity stored.
     */
    private static SharedPreferences preferences() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }

    @Test
    public void startKeepsTheDeviceId() {
        AuthActivity auth = launch(APPROVED);
        assertEquals(APPROVED, preferences().getString(auth.getString(R.string.imei_key), null));
    }

    @Test
    public void startAsksForThePhoneStateAndThenTakesTheId() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application.getSystemService(TelephonyManager.class)).setDeviceId(APPROVED);
        // Unlike launch, this builds the activity without granting READ_PHONE_STATE, so it has to
        // request the permission with code 100 and leave IMEI empty.
        AuthActivity auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(auth).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertEquals("", auth.IMEI);

        // The grant goes to the shadowed application before the callback, so a permission check
        // made while the result is handled also sees it granted.
        shadowOf(application).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        auth.onRequestPermissionsResult(100, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(APPROVED, auth.IMEI);
        assertEquals(APPROVED, preferences().getString(auth.getString(R.string.imei_key), null));
    }

    @Test
    public void signInKeepsTheDeviceAndShowsIt() {
        SecondActivity second = signIn(APPROVED, "4321");
        SharedPreferences preferences = preferences();
        // With the approved device and PIN 4321, the server's answer leaves device number 7 and
        // maximum mark 50 in preferences, and an approved device shows no status text.
        assertEquals(7, preferences.getInt(second.getString(R.string.device_key), 0));
        assertEquals(50, preferences.getInt("maxMark", 0));
        assertEquals("", second.approveStatus.getText().toString());
        assertEquals("Examiner : Abdul Rahman", second.examiner.getText().toString());
        assertEquals("Exam Center : Chemmad", second.examCenter.getText().toString());
        assertEquals("Counter : 3", second.counter.getText().toString());
        assertEquals("Position : 2", second.position.getText().toString());
    }

    @Test
    public void signInRefusals() {
        assertEquals("Registered, Not approved", signIn(NOT_APPROVED, "1111").approveStatus.getText().toString());

        AuthActivity auth = launch(APPROVED);
        auth.submitButton.performClick();
        assertEquals("Enter PIN", title(dialog()));

        // dialog() waits only until some dialog exists, so the latest one is cleared first;
        // otherwise it would return the "Enter PIN" dialog at once.
        ShadowDialog.reset();
        auth.digitField.setText("1234");
        auth.submitButton.performClick();
        assertEquals("Invalid PIN", title(dialog()));

        ShadowDialog.reset();
        // A device id the server does not know is refused with neither a dialog nor a new screen.
        AuthActivity unknown = launch("359999999999999");
        unknown.digitField.setText("4321");
        assertNothingFollows(unknown, unknown.submitButton);
    }
}
