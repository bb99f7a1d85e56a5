/*
 * Fallback screen shown when the fan cannot be reached, with ways out: open Wi-Fi or location
 * settings, relaunch, scan a configuration QR code, reset saved settings, or quit. Other screens
 * set the static noConnectionMessage before starting it to replace the default text. Both a valid
 * scan and a reset store new state and then end the process through waitingToCloseApp, so the new
 * settings apply on the next launch. onResume re-checks location services on every return to this
 * screen and shows or hides a blinking warning.
 */
package ir.evdadex.prosmartfan;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import io.paperdb.Paper;

import taimoor.sultani.sweetalert2.Sweetalert;

public class NoConnectionActivity extends AppCompatActivity {
    public Button turnOnGps;
    public TextView gpsWarningTextView;
    /**
     * Static so a caller can set it before starting this screen; an empty string keeps the
     * layout's own text. This class never clears it, so a message stays for later openings in the
     * same process.
     */
    public static String noConnectionMessage = "";
    public Animation blinkAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);
        TextView textView = findViewById(R.id.no_connection_textView);
        gpsWarningTextView = findViewById(R.id.gps_warning_text_view);
        Button gotoNetworkSettingsButton = findViewById(R.id.goto_network_settings_button);
        turnOnGps = findViewById(R.id.turn_on_gps_button);
        Button retryButton = findViewById(R.id.retry_button);
        Button resetFactoryButton = findViewById(R.id.reset_factory_button);
        Button exitButton = findViewById(R.id.exit_button);
        Button qrCodeScannerButton = findViewById(R.id.qr_code_scanner_button);

        // Loaded once and applied to every text view and button here; waitingToCloseApp loads the
        // same asset again for its dialog.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "IRANSansMobileFaNum.ttf");
        textView.setTypeface(typeface);
        gpsWarningTextView.setTypeface(typeface);
        turnOnGps.setTypeface(typeface);
        gotoNetworkSettingsButton.setTypeface(typeface);
        retryButton.setTypeface(typeface);
        resetFactoryButton.setTypeface(typeface);
        exitButton.setTypeface(typeface);
        qrCodeScannerButton.setTypeface(typeface);
        if (noConnectionMessage.length() > 0) {
            textView.setText(noConnectionMessage);
        }
        gotoNetworkSettingsButton.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)));
        turnOnGps.setOnClickListener(v -> startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)));
        retryButton.setOnClickListener(v -> {
            // Relaunches through the package's own launch intent; CLEAR_TOP drops activities above
            // the entry screen in the task, so the entry screen's checks run again.
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        });
        qrCodeScannerButton.setOnClickListener(v -> {
            // The scanner is started for a result, and its outcome comes back through
            // onActivityResult.
            IntentIntegrator qrScan = new IntentIntegrator(NoConnectionActivity.this);
            qrScan.initiateScan();
        });
        resetFactoryButton.setOnClickListener(v -> {
            Sweetalert alert = new Sweetalert(NoConnectionActivity.this, Sweetalert.WARNING_TYPE);
            alert.setTitleText("آیا از ریست کردن تنظیمات اطمینان دارید؟")
                    .setContentText("با تایید اینکار فقط تنظیمات مربوط به این نرم افزار به حالت اول باز میگردد.")
                    .setCancelText(" لغو ")
                    .setConfirmText("تایید")
                    .showConfirmButton(true)
                    .showCancelButton(true)
                    .setCancelClickListener(Sweetalert::cancel)
                    .setConfirmClickListener(sweetalert -> {
                        // After the reset the user gets a five-second countdown, and then the
                        // process ends.
                        MainActivity.resetFactory();
                        sweetalert.dismiss();
                        waitingToCloseApp(5000);
                    })
                    .show();
            // Button colors come from DefaultValues, the same pair SplashScreenActivity uses for
            // its exit dialog.
            Button confirm_button = alert.findViewById(R.id.confirm_button);
            Button cancel_button = alert.findViewById(R.id.cancel_button);
            cancel_button.setBackgroundColor(Color.parseColor(DefaultValues.sweetAlertCancelButtonColor));
            confirm_button.setBackgroundColor(Color.parseColor(DefaultValues.sweetAlertConfirmButtonColor));
        });
        exitButton.setOnClickListener(v -> {
            // Finishing every activity in the task and then System.exit ends the whole process,
            // not just this screen.
            finish();
            finishAffinity();
            moveTaskToBack(true);
            System.exit(0);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // parseActivityResult returns null for results that did not come from the scanner, and
        // those go on to super.
        IntentResult qrCodeResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (qrCodeResult != null) {
            // Null contents means the user left the scanner without reading a code.
            if (qrCodeResult.getContents() == null) {
                Toast.makeText(this, "Cancelled", Toast.LENGTH_LONG).show();
            } else {
                try {
                    String[] parsed = qrCodeResult.getContents().split(":");
                    if (parsed[0].contentEquals("AEK.IR") && parsed.length >= 6) {
                        Paper.book().write("AP_MODE_SERVER_SSID", parsed[1]);
                        Paper.book().write("AP_MODE_SERVER_PASS", parsed[2]);
                        Paper.book().write("SERVER_ADDRESS", parsed[3]);
                        Paper.book().write("NETWORK_SSID", parsed[4]);
                        // These are the keys that SplashScreenActivity and QrCodeGenertorActivity
                        // read, so the next start uses the scanned mode and credentials.
                        Paper.book().write("device_connection_mode", parsed[5]);
                        waitingToCloseApp(5000);
                    } else {
                        Sweetalert alert = new Sweetalert(NoConnectionActivity.this, Sweetalert.ERROR_TYPE);
                        alert.setTitleText("هشدار!")
                                .setContentText("کد اسکن شده معتبر نمیباشد!")
                                .showConfirmButton(true)
                                .show();
                    }
                } catch (Exception ignored) {
                }

            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Back is swallowed, so the user has to pick one of the buttons to leave this screen.
     */
    @Override
    public void onBackPressed() {
        //do nothing!
    }

    /**
     * Shows a non-cancellable dialog with a per-second countdown and then ends the process. Both
     * the reset and a valid scan call it after saving state.
     */
    void waitingToCloseApp(int timeout) {
        Dialog waitingAlertDialog = new Dialog(NoConnectionActivity.this);
        waitingAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitingAlertDialog.setContentView(R.layout.waiting_layout);
        waitingAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        final TextView waitingTextView = waitingAlertDialog.findViewById(R.id.waitingTextView);
        waitingTextView.setTypeface(Typeface.createFromAsset(getAssets(), "IRANSansMobileFaNum.ttf"));
        waitingAlertDialog.setCancelable(false);
        waitingAlertDialog.show();
        // Ticks come every 1000 ms. With a timeout of 5000 the first tick shows about 5, because
        // millisUntilFinished / 1000 is integer division, and the count falls toward 1 before
        // onFinish.
        new CountDownTimer(timeout, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                waitingTextView.setText("لطفا پس از بسته شدن نرم افزار، مجدد آنرا راه اندازی نمایید: " + (millisUntilFinished / 1000));
            }

            @Override
            public void onFinish() {
                // The dialog is dismissed before the exit, and then the same shutdown sequence as
                // the exit button runs.
                waitingAlertDialog.dismiss();
                finish();
                finishAffinity();
                moveTaskToBack(true);
                System.exit(0);
            }
        }.start();
    }

    private boolean isLocationEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Either provider counts as enabled, so network-based location alone hides the warning.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the return from the location settings opened by
        // turnOnGps.
        if (isLocationEnabled()) {
            // clearAnimation stops a blink left over from an earlier resume, which a GONE view
            // would otherwise keep.
            gpsWarningTextView.clearAnimation();
            gpsWarningTextView.setVisibility(View.GONE);
            turnOnGps.setVisibility(View.GONE);
        } else {
            gpsWarningTextView.setVisibility(View.VISIBLE);
            turnOnGps.setVisibility(View.VISIBLE);
            // Start blinking animation
            blinkAnimation = new AlphaAnimation(0.0f, 1.0f);
            blinkAnimation.setDuration(500); // Duration of each blink
            blinkAnimation.setStartOffset(20);
            blinkAnimation.setRepeatMode(Animation.REVERSE); // Reverse each time
            blinkAnimation.setRepeatCount(Animation.INFINITE); // Infinite blinking
            gpsWarningTextView.startAnimation(blinkAnimation);
        }
    }
}
