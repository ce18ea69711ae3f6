/*
 * Shows the examiner session that AuthActivity saved and takes a candidate reference number. It
 * sends that number, with the device identifier from the intent extras, to the search endpoint. A
 * found candidate is serialized to JSON and handed to ThirdActivity, while a server error message
 * is shown in a dialog instead. Each time the screen resumes, the field is cleared and the
 * keyboard raised, so the next number can be typed after ThirdActivity closes.
 */
package com.lantatix.darulhudamarkentry;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SecondActivity extends AppCompatActivity {
    TextView refNo, approveStatus, examCenter, examiner, counter, position;
    Button submitButton;
    ApiService apiService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);
        Bundle b = getIntent().getExtras();
        approveStatus = findViewById(R.id.approve_status);
        apiService = RestService.createService(ApiService.class);
        refNo = findViewById(R.id.ref_no);
        submitButton = findViewById(R.id.submit_button);
        examCenter = findViewById(R.id.exam_center);
        examiner = findViewById(R.id.examiner);
        counter = findViewById(R.id.counter);
        position = findViewById(R.id.position);

        SharedPreferences sharedPref = getApplication().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        // The defaults apply when verification never returned code 0, for example for an
        // unapproved device: the names show blank and counter and position show 0.
        examiner.setText("Examiner : " + sharedPref.getString("examiner", ""));
        examCenter.setText("Exam Center : " + sharedPref.getString("examCenter", ""));
        counter.setText("Counter : " + String.valueOf(sharedPref.getInt("counter", 0)));
        position.setText("Position : " + String.valueOf(sharedPref.getInt("position", 0)));


        submitButton.setOnClickListener(view -> {
            // Nothing is sent without a reference number or without the identifier extra that
            // AuthActivity attaches.
            if (refNo.getText().toString().isEmpty() || b.get("imei")==null) {
                return;
            }
            apiService.searchCandidate(b.getString("imei"), Integer.valueOf(refNo.getText().toString())).enqueue(new Callback<SearchResult>() {
                @Override
                public void onResponse(Call<SearchResult> call, Response<SearchResult> response) {
                    if (response.isSuccessful()) {
                        Log.d("mark",String.valueOf(response.body().mark));
                        // A null errorMessage marks a found candidate; any text is the server's
                        // reason and is shown in a dialog instead. An unsuccessful HTTP response
                        // shows nothing.
                        if(response.body().errorMessage == null) {
                            Intent intent = new Intent(getApplication(), ThirdActivity.class);
                            // The SearchResult travels as a JSON string under the key result, and
                            // ThirdActivity parses it back with Gson.
                            intent.putExtra("result", (new Gson()).toJson(response.body()));
                            startActivity(intent);
                        }
                        else{
                            (new AlertDialog.Builder(SecondActivity.this).setTitle("Invalid Entry").setMessage(response.body().errorMessage).setNegativeButton("Okay", (dialog, id) -> {})).create().show();
                        }
                    }
                }

                @Override
                public void onFailure(Call<SearchResult> call, Throwable t) {
                    (new AlertDialog.Builder(SecondActivity.this).setTitle("Something went wrong").setNegativeButton("Okay", (dialog, id) -> {})).create().show();
                }
            });
        });

        if (b != null) {
            // Empty for an approved device, the not-approved note for code 2, and absent for other
            // codes, which leaves the text blank.
            approveStatus.setText(b.getString("message"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also runs after returning from ThirdActivity, so the previous candidate's number is
        // cleared.
        refNo.setText("");
        refNo.requestFocus();

        // The 200 ms delay gives the field time to take focus before the soft keyboard is
        // requested.
        refNo.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager keyboard = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.showSoftInput(refNo, 0);
            }
        }, 200);
    }
}
