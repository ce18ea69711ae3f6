/*
 * Registers the device. It loads the exam centers into a spinner and records the chosen center id
 * and the typed examiner name in a Device. It then adds the identifier AuthActivity stored in
 * preferences and posts the Device to the registration endpoint. Center names and ids are kept in
 * two parallel lists filled in the same order, so one spinner position indexes both lists. A
 * successful registration shows the server's message and closes the screen when the dialog is
 * dismissed.
 */
package com.lantatix.darulhudamarkentry;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MainActivity extends AppCompatActivity {

    ApiService apiService;
    Spinner examCenterSpinner;
    TextView name;
    Device device;
    Button submitButton;
    /**
     * Parallel lists: index i in centerNames and index i in centerIds describe the same center.
     * Both stay empty until getMasters fills them.
     */
    List<String> centerNames = new ArrayList<String>();
    List<Integer> centerIds = new ArrayList<Integer>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        apiService = RestService.createService(ApiService.class);
        device = new Device();
        name = findViewById(R.id.name);
        examCenterSpinner = findViewById(R.id.exam_centre);
        submitButton = findViewById(R.id.submit_button);

        submitButton.setOnClickListener(view -> {
            // Nothing is sent until a name is typed and a center is selected; ExamCenterId stays
            // null until onItemSelected runs with a loaded list.
            if (name.getText().toString().isEmpty() || device.ExamCenterId == null || device.ExamCenterId.isEmpty()) {
                return;
            }
            SharedPreferences sharedPref = getApplication().getSharedPreferences(
                    getString(R.string.preference_file_key), Context.MODE_PRIVATE);
            // Empty when AuthActivity never obtained an identifier; the request is still sent,
            // with an empty key.
            String IMEI = sharedPref.getString(getString(R.string.imei_key), "");
            device.Examiner = name.getText().toString();
            device.Key = IMEI;
            apiService.registerDevice(device).enqueue(new Callback<Registration>() {
                @Override
                public void onResponse(Call<Registration> call, Response<Registration> response) {
                    if (response.isSuccessful()) {
                        new AlertDialog.Builder(MainActivity.this)
                                .setTitle("Registration Successful")
                                .setMessage(response.body().message)
                                .setNegativeButton("Okay", (dialogInterface, i) -> {
                                    // Finishing returns to AuthActivity, which is still on the
                                    // back stack beneath this screen.
                                    finish();
                                })
                                .create()
                                .show();
                    }
                }

                @Override
                public void onFailure(Call<Registration> call, Throwable t) {
                    (new AlertDialog.Builder(MainActivity.this).setTitle("Something went wrong").setNegativeButton("Okay", (dialog, id) -> {})).create().show();
                }
            });
        });
        examCenterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Ignores selection events that arrive before getMasters has filled the lists;
                // once they are filled, position i maps directly into centerIds.
                if (centerNames.size() > 0) {
                    device.ExamCenterId = String.valueOf(centerIds.get(i));
                    examCenterSpinner.setSelection(i);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        getMasters();
    }

    /**
     * Fetches the centers and appends them to both lists in response order, then builds the
     * spinner adapter over centerNames. A failure is only logged, which leaves the spinner empty
     * and ExamCenterId null, so submit stays blocked.
     */
    public void getMasters() {
        apiService.getExamCenters().enqueue(new Callback<List<Center>>() {
            @Override
            public void onResponse(Call<List<Center>> call, Response<List<Center>> response) {
                if (response.isSuccessful()) {
                    for (Center center : response.body()) {
                        centerNames.add(center.centerName);
                        centerIds.add(center.id);
                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner, centerNames);

                    adapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
                    examCenterSpinner.setAdapter(adapter);
                }
            }

            @Override
            public void onFailure(Call<List<Center>> call, Throwable t) {
                Log.d("Error", String.valueOf(t.getLocalizedMessage()));
            }
        });
    }
}
