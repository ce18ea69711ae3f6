/*
 * Registers a new device through MainActivity and checks that it can then sign in but is shown as
 * not approved.
 */
package com.lantatix.darulhudamarkentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;

public class MainActivityTest extends AppTest {

    @Test
    public void registerTheDevice() {
        String deviceId = "358240053333330";
        AuthActivity auth = launch(deviceId);
        auth.registerButton.performClick();
        MainActivity main = next(auth, MainActivity.class);
        // The spinner fills from the exam centres call in the background, so the selection waits
        // until both entries are loaded.
        waitFor(() -> main.examCenterSpinner.getCount() == 2);
        main.examCenterSpinner.setSelection(1);

        assertNothingFollows(main, main.submitButton);

        main.name.setText("Hamza");
        main.submitButton.performClick();
        Dialog dialog = dialog();
        assertEquals("Registration Successful", title(dialog));
        assertEquals("Hamza registered at Kottakkal, waiting for approval", message(dialog));
        okay(dialog);
        assertTrue(main.isFinishing());

        // Any PIN gets through here, since the server reports an unapproved device before it
        // checks the PIN.
        assertEquals("Registered, Not approved", signIn(deviceId, "1").approveStatus.getText().toString());
    }
}
