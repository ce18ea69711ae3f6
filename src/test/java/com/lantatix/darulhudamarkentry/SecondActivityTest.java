/*
 * Checks the reference-number search on SecondActivity: a known number opens ThirdActivity, while
 * an empty or unknown number or an unapproved device is refused.
 */
package com.lantatix.darulhudamarkentry;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class SecondActivityTest extends AppTest {

    @Test
    public void findACandidate() {
        SecondActivity second = signIn(APPROVED, "4321");
        second.refNo.setText("5003");
        second.submitButton.performClick();
        assertEquals("Fathima Nasreen", next(second, ThirdActivity.class).name.getText().toString());

        // Pausing and resuming the search screen, as happens when the user comes back to it, must
        // clear the reference number.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(second);
        instrumentation.callActivityOnResume(second);
        assertEquals("", second.refNo.getText().toString());
    }

    @Test
    public void searchRefusals() {
        SecondActivity second = signIn(APPROVED, "4321");
        assertNothingFollows(second, second.submitButton);

        second.refNo.setText("9999");
        second.submitButton.performClick();
        Dialog dialog = dialog();
        assertEquals("Invalid Entry", title(dialog));
        // The message is the server's own text for a number that matches no candidate.
        assertEquals("No candidate has reference number 9999", message(dialog));

        ShadowDialog.reset();
        // An unapproved device still reaches this screen, but its search is refused with the
        // server's text.
        SecondActivity notApproved = signIn(NOT_APPROVED, "1111");
        notApproved.refNo.setText("5003");
        notApproved.submitButton.performClick();
        assertEquals("This device is not approved", message(dialog()));
    }
}
