/*
 * Acts as the PIN screen. It reads a device identifier, saves it in the app's private preferences,
 * and sends it with the entered PIN to the verification endpoint. A successful verification stores
 * the returned device id and, for an approved device, the examiner's session details, then starts
 * SecondActivity in a fresh task with the identifier as an extra. The register button opens
 * MainActivity, which reads the same stored identifier, so the identifier is saved before either
 * button can be used. If the phone-state permission is missing, the identifier stays empty until
 * the permission callback fills it in.
 */
package com.lantatix.darulhudamarkentry;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AuthActivity extends AppCompatActivity {
    TextView digitField;
    Button submitButton, registerButton;
    ApiService apiService;
    /**
     * Device identifier sent as the Key on requests; empty when the permission is not yet granted
     * or reading failed, and in that case submit does nothing.
     */
    String IMEI;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auth);
        digitField = findViewById(R.id.digitInput);
        submitButton = findViewById(R.id.enterButton);
        registerButton = findViewById(R.id.registerButton);
        apiService = RestService.createService(ApiService.class);
        IMEI = getIMEI();
        // Saved even when empty, so MainActivity and ThirdActivity always find the key;
        // onRequestPermissionsResult overwrites it once a real value is available.
        SharedPreferences sharedPref = getApplication().getSharedPreferences(
                getString(R.string.preference_file_key), Context.MODE_PRIVATE);

        SharedPreferences.Editor preferenceEditor = sharedPref.edit();
        preferenceEditor.putString(getString(R.string.imei_key), IMEI);
        preferenceEditor.commit();
        registerButton.setOnClickListener(view -> {
            Intent intent = new Intent(AuthActivity.this, MainActivity.class);
            startActivity(intent);
        });

        submitButton.setOnClickListener(view -> {
            // An empty field would make Integer.valueOf throw, so the dialog returns before any
            // parsing.
            if (digitField.getText().toString().isEmpty()) {
                new AlertDialog.Builder(AuthActivity.this)
                        .setMessage(null)
                        .setTitle("Enter PIN")
                        .setNegativeButton("Okay", ((dialogInterface, i) -> {
                            dialogInterface.cancel();
                        }))
                        .show();
                return;
            }
            // With no identifier yet, for example while the permission request is pending or after
            // it was denied, no request is sent and nothing is shown.
            if (IMEI.isEmpty()) return;
            checkDevice(IMEI, Integer.valueOf(digitField.getText().toString()));
        });
    }

    /**
     * Returns the telephony device id, falls back to Build.SERIAL when that id is null or empty,
     * and returns "" when the permission is missing or any exception is thrown. A missing
     * permission also starts a request with code 100, whose answer arrives later in
     * onRequestPermissionsResult.
     */
    private String getIMEI() {
        try {
            TelephonyManager tm = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);

            if (ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(AuthActivity.this, new String[]{Manifest.permission.READ_PHONE_STATE}, 100);
                return "";
            }
            String imei = tm.getDeviceId();
            Log.e("imei", "=" + imei);
            if (imei != null && !imei.isEmpty()) {
                return imei;
            } else {
                return Build.SERIAL;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Maps the server's errorMessage code. Code 0 stores counter, position, center, examiner and
     * maxMark for the next screens. Code 2 opens SecondActivity with a not-approved note. Code 3
     * shows an invalid-PIN dialog, and code 1 does nothing. Any other code falls through and opens
     * SecondActivity without a message extra. An unsuccessful HTTP response does nothing at all.
     */
    public void checkDevice(String imei, int pin) {
        Log.d("Key", imei);
        apiService.checkVerification(imei, pin).enqueue(new Callback<DeviceResponse>() {
            @Override
            public void onResponse(Call<DeviceResponse> call, Response<DeviceResponse> response) {
                if (response.isSuccessful()) {
                    SharedPreferences sharedPref = getApplication().getSharedPreferences(
                            getString(R.string.preference_file_key), Context.MODE_PRIVATE);

                    SharedPreferences.Editor preferenceEditor = sharedPref.edit();
                    preferenceEditor.putInt(getString(R.string.device_key), response.body().id);
                    Intent intent = new Intent(getApplication(), SecondActivity.class);
                    // Clearing the task removes this screen from the back stack, so Back from
                    // SecondActivity does not return to the PIN entry.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.putExtra("imei", imei);
                    if (response.body().errorMessage == 0) {
                        intent.putExtra("message", "");
                        preferenceEditor.putInt("counter", response.body().counter);
                        preferenceEditor.putInt("position", response.body().position);
                        preferenceEditor.putString("examCenter", response.body().examCenter);
                        preferenceEditor.putString("examiner", response.body().examiner);
                        preferenceEditor.putInt("maxMark", response.body().maxMark);
                    } else if (response.body().errorMessage == 2) {
                        intent.putExtra("message", "Registered, Not approved");
                    } else if (response.body().errorMessage == 3) {
                        new AlertDialog.Builder(AuthActivity.this)
                                .setMessage(null)
                                .setTitle("Invalid PIN")
                                .setNegativeButton("Okay", ((dialogInterface, i) -> {
                                    dialogInterface.cancel();
                                }))
                                .show();
                        return;
                    } else if (response.body().errorMessage == 1) {
                        return;
                    }

                    // One commit covers the device id and any session fields put above; the
                    // returns for codes 1 and 3 skip it, so nothing new is stored in those cases.
                    preferenceEditor.commit();

                    startActivity(intent);
                }
            }

            @Override
            public void onFailure(Call<DeviceResponse> call, Throwable t) {
                (new AlertDialog.Builder(AuthActivity.this).setTitle("Something went wrong").setNegativeButton("Okay", (dialog, id) -> {})).create().show();
            }
        });

    }

    /**
     * Request code 100 matches the one used in getIMEI. On a grant, the identifier is read again
     * and, if it is non-empty, it replaces both the field and the stored value, so the next submit
     * can proceed.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 100: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    String imei = getIMEI();
                    if (!imei.isEmpty()) {
                        IMEI = imei;
                        getApplication().getSharedPreferences(getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                                .edit().putString(getString(R.string.imei_key), IMEI).commit();
                    }
                }
                break;
            }
        }
    }

}
