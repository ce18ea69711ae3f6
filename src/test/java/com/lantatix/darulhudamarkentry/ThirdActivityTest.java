/*
 * Checks ThirdActivity, reached by searching a reference number: the candidate's details, photo
 * and countdown show, a mark is saved and shown again on the next search, and marks that are over
 * the maximum, refused by the server or never sent are reported.
 */
package com.lantatix.darulhudamarkentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import androidx.test.platform.app.InstrumentationRegistry;

import java.io.IOException;
import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class ThirdActivityTest extends AppTest {

    /**
     * Each call signs in again from a fresh AuthActivity, so the screen shows what the server
     * holds for the candidate at that moment.
     */
    private static ThirdActivity find(String refNo) {
        SecondActivity second = signIn(APPROVED, "4321");
        second.refNo.setText(refNo);
        second.submitButton.performClick();
        return next(second, ThirdActivity.class);
    }

    @Test
    public void enterTheMark() {
        ThirdActivity third = find("5002");
        assertEquals("5002", third.refNumber.getText().toString());
        assertEquals("Ahmed Shafi", third.name.getText().toString());
        assertEquals("Mole on the chin", third.idMark1.getText().toString());
        assertEquals("Scar above the left eye", third.idMark2.getText().toString());
        assertEquals("Chemmad", third.examCentre.getText().toString());
        // This expects 5002 to have no saved mark, and the server keeps marks while it runs, so
        // 5002 can be saved only once per server; markRefusals uses 5001 and saves nothing.
        assertEquals("", third.markField.getText().toString());
        waitFor(() -> third.photo.getDrawable() != null);
        waitFor(() -> third.timer.getText().toString().equals("01 : 29"));

        third.markField.setText("42.5");
        third.submitButton.performClick();
        Dialog dialog = dialog();
        assertEquals("Mark Entry Success", title(dialog));
        okay(dialog);
        assertTrue(third.isFinishing());
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(third);
        // After destroy the countdown must stop: availableSeconds is read once and must not change
        // over the next 1.5 seconds.
        idleFor(100);
        int left = third.availableSeconds;
        idleFor(1500);
        assertEquals(left, third.availableSeconds);

        assertEquals("42.5", find("5002").markField.getText().toString());
    }

    @Test
    public void markRefusals() throws IOException {
        ThirdActivity third = find("5001");
        waitFor(() -> third.timer.getText().toString().equals("02 : 00"));
        assertNothingFollows(third, third.submitButton);

        // 50.5 is above the maximum of 50 stored at sign-in.
        third.markField.setText("50.5");
        third.submitButton.performClick();
        assertEquals("Mark maximum value is 50", title(dialog()));

        ShadowDialog.reset();
        // The server refuses a negative mark, and the app reports this as a general failure.
        third.markField.setText("-1");
        third.submitButton.performClick();
        assertEquals("Something went wrong", title(dialog()));

        ShadowDialog.reset();
        // The socket takes a free port and is closed when the block ends, so apiService points at
        // a port with nothing listening and the call fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            third.apiService = new Retrofit.Builder().baseUrl("http://localhost:" + closed.getLocalPort() + "/")
                    .addConverterFactory(GsonConverterFactory.create()).build().create(ApiService.class);
        }
        third.markField.setText("42");
        third.submitButton.performClick();
        assertEquals("Something went wrong", title(dialog()));
    }
}
