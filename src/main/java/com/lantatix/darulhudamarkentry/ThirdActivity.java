/*
 * Shows one candidate from the JSON that SecondActivity passes, runs an on-screen countdown, and
 * submits the entered mark. The mark is checked against the maxMark that AuthActivity stored, then
 * sent with the stored device id and identifier; a success closes the screen and returns to
 * SecondActivity. The countdown Timer runs on its own thread and posts each tick to the UI thread,
 * and onDestroy cancels it. Reaching zero only stops the display, so a mark can still be submitted
 * afterwards.
 */
package com.lantatix.darulhudamarkentry;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.gson.Gson;

import java.util.Timer;
import java.util.TimerTask;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ThirdActivity extends AppCompatActivity {

    ImageView photo;
    TextView refNumber;
    TextView name;
    TextView idMark1;
    TextView idMark2;
    TextView examCentre;
    TextView markField;
    Button submitButton;
    ApiService apiService;
    TextView timer;
    /**
     * Seconds left to display; it is decremented once per tick on the UI thread and stops changing
     * at -1.
     */
    int availableSeconds;
    /**
     * Null when the activity starts without extras, and submit then sends nothing.
     */
    SearchResult result;
    Timer countdown;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_third);
        photo = findViewById(R.id.photo);
        refNumber = findViewById(R.id.ref_number);
        name = findViewById(R.id.name);
        idMark1 = findViewById(R.id.id_mark_1);
        idMark2 = findViewById(R.id.id_mark_2);
        examCentre = findViewById(R.id.exam_centre);
        markField = findViewById(R.id.mark_field);
        submitButton = findViewById(R.id.submit_button);
        apiService = RestService.createService(ApiService.class);
        timer = findViewById(R.id.timer);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            result = (new Gson()).fromJson(b.getString("result"), SearchResult.class);
            Log.d("Result", String.valueOf(result.mark));
            // A server value of 0 is treated as unset and replaced by a two-minute default.
            if (result.seconds == 0) {
                result.seconds = 120;
            }
            availableSeconds = result.seconds;
            (countdown = new Timer()).scheduleAtFixedRate(
                    new TimerTask() {
                        @Override
                        public void run() {
                            runOnUiThread(() -> {
                                // Ticks come at 0 ms and then every 1000 ms. With 120 seconds the
                                // display runs from 02 : 00 down to 00 : 00, after which the value
                                // is -1 and this guard blocks further updates while the timer
                                // keeps firing.
                                if (availableSeconds >= 0) {
                                    makeTime(availableSeconds--);
                                }
                            });
                        }
                    }, 0, 1000
            );
            if (result.mark != null) {
                markField.setText(String.valueOf(result.mark));
            }
            refNumber.setText(String.valueOf(result.refNo));
            name.setText(result.name);
            idMark1.setText(result.id1);
            idMark2.setText(result.id2);
            examCentre.setText(result.examCenter);
            // The photo path is joined directly to SITE_URL with no separator added.
            String imagePath = RestService.SITE_URL +result.photo;
            Glide.with(this).load(imagePath).into(photo);


        }

        submitButton.setOnClickListener(view -> {
            if (markField.getText().toString().isEmpty()) {
                return;
            }
            SharedPreferences sharedPref = getApplication().getSharedPreferences(
                    getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            // The value is 0 when AuthActivity never stored a session, so any positive mark is
            // then rejected.
            int maxMark = sharedPref.getInt("maxMark",0);
            // The comparison is on doubles: with a maxMark of 50, 50 and 49.5 pass while 50.5 is
            // rejected.
            if(Double.valueOf(markField.getText().toString()) > maxMark){
                (new AlertDialog.Builder(this).setTitle("Mark maximum value is " + maxMark).setNegativeButton("Okay",(dialog, id) -> {})).create().show();
                return;
            }
            if (result == null) {
                return;
            }
            // Device id saved by AuthActivity after verification; it is sent as text in
            // ExaminerId.
            int deviceId = sharedPref.getInt(getString(R.string.device_key), 0);
            String imei = sharedPref.getString(getString(R.string.imei_key), "");
            MarkEntry markEntry = new MarkEntry();
            markEntry.ApplicationId = result.id;
            markEntry.ExaminerId = String.valueOf(deviceId);
            markEntry.Key = imei;
            markEntry.Mark = Double.valueOf(markField.getText().toString());
            apiService.markEntry(markEntry).enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    if (response.isSuccessful()) {
                        (new AlertDialog.Builder(ThirdActivity.this)
                                .setTitle("Mark Entry Success")
                                .setNegativeButton("Okay", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Finishing returns to SecondActivity, whose onResume
                                        // clears the reference field for the next candidate.
                                        finish();
                                    }
                                })).create().show();

                    } else {
                        (new AlertDialog.Builder(ThirdActivity.this).setTitle("Something went wrong").setNegativeButton("Okay", (dialog, id) -> {
                        })).create().show();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {
                    (new AlertDialog.Builder(ThirdActivity.this).setTitle("Something went wrong").setNegativeButton("Okay", (dialog, id) -> {})).create().show();
                }
            });
        });
    }

    /**
     * Cancelling stops the timer thread, which would otherwise keep posting ticks after the screen
     * is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (countdown != null) {
            countdown.cancel();
        }
    }

    /**
     * Formats seconds as two-digit minutes and seconds; for example, 125 gives 02 : 05 and 0 gives
     * 00 : 00.
     */
    public void makeTime(int timeInSeconds) {
        int minutes = timeInSeconds / 60;
        int seconds = timeInSeconds % 60;
        timer.setText(String.format("%02d", minutes) + " : " + String.format("%02d", seconds));
    }

}
