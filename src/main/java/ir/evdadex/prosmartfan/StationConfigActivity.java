package ir.evdadex.prosmartfan;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.espressif.iot.esptouch.EsptouchResult;
import com.espressif.iot.esptouch.EsptouchTask;

import io.paperdb.Paper;

import taimoor.sultani.sweetalert2.Sweetalert;

/**
 * Smart config: hands the phone's Wi-Fi SSID and the typed password to the fan, then stores the
 * address the fan answers with (SERVER_ADDRESS) and that SSID (NETWORK_SSID) for station mode.
 */
public class StationConfigActivity extends AppCompatActivity {
    TextView ssidTextView;
    EditText passwordEditText;
    Dialog waitingAlertDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_station_config);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Android tells the connected Wi-Fi SSID only with the location permission. 201 is the
        // request code.
        if (PermissionHelper.checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionHelper.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 201);
        }
        TextView helpTextView = findViewById(R.id.station_config_help_textView);
        ssidTextView = findViewById(R.id.station_ssid_textView);
        passwordEditText = findViewById(R.id.station_password_editText);
        Button confirmButton = findViewById(R.id.station_config_button);

        Typeface typeface = Typeface.createFromAsset(getAssets(), "IRANSansMobileFaNum.ttf");
        helpTextView.setTypeface(typeface);
        ssidTextView.setTypeface(typeface);
        passwordEditText.setTypeface(typeface);
        confirmButton.setTypeface(typeface);
        confirmButton.setOnClickListener(v -> sendWifiSettings());
    }

    /**
     * The user may come back from the Wi-Fi settings or the permission dialog, so the SSID is read
     * again on every resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ssidTextView.setText(getWifiSsid());
    }

    /**
     * The phone's Wi-Fi SSID without the quotes Android adds; empty while Wi-Fi is off or not
     * connected to a named network, which Android reports as "<unknown ssid>".
     */
    String getWifiSsid() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String ssid = wifiManager.getConnectionInfo().getSSID();
        if (!wifiManager.isWifiEnabled() || ssid == null || ssid.equals("<unknown ssid>")) {
            return "";
        }
        return ssid.replace("\"", "");
    }

    /**
     * The smart-config run blocks for up to its time limit, so it runs on its own thread behind
     * the waiting dialog. Only a fan's answer stores anything.
     */
    void sendWifiSettings() {
        String ssid = getWifiSsid();
        if (ssid.isEmpty()) {
            showAlert(Sweetalert.WARNING_TYPE, "توجه!", "لطفا ابتدا گوشی را به شبکه ی WIFI مودم متصل نمایید.", null);
            return;
        }
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String bssid = wifiManager.getConnectionInfo().getBSSID();
        String password = passwordEditText.getText().toString();
        showWaiting();
        new Thread(() -> {
            EsptouchResult result = new EsptouchTask(ssid, bssid, password).executeForResult();
            runOnUiThread(() -> {
                waitingAlertDialog.dismiss();
                if (result.isSuc()) {
                    Paper.book().write("SERVER_ADDRESS", result.getInetAddress().getHostAddress());
                    Paper.book().write("NETWORK_SSID", ssid);
                    showAlert(Sweetalert.SUCCESS_TYPE, "پیکربندی انجام شد!",
                            "دستگاه به مودم متصل شد؛ اکنون میتوانید نوع اتصال را از طریق مودم انتخاب کنید.",
                            sweetalert -> finish());
                } else {
                    showAlert(Sweetalert.ERROR_TYPE, "خطا!", "پاسخی از دستگاه دریافت نشد، لطفا دوباره تلاش کنید.", null);
                }
            });
        }).start();
    }

    void showAlert(int type, String title, String content, Sweetalert.OnSweetClickListener confirmListener) {
        Sweetalert alert = new Sweetalert(this, type);
        alert.setTitleText(title)
                .setContentText(content)
                .setConfirmText("متوجه شدم!")
                .showConfirmButton(true)
                .setConfirmClickListener(confirmListener)
                .show();
        Button confirmButton = alert.findViewById(R.id.confirm_button);
        confirmButton.setBackgroundColor(Color.parseColor(DefaultValues.sweetAlertConfirmButtonColor));
    }

    void showWaiting() {
        waitingAlertDialog = new Dialog(this);
        waitingAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitingAlertDialog.setContentView(R.layout.waiting_layout);
        waitingAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView waitingTextView = waitingAlertDialog.findViewById(R.id.waitingTextView);
        waitingTextView.setTypeface(Typeface.createFromAsset(getAssets(), "IRANSansMobileFaNum.ttf"));
        waitingAlertDialog.setCancelable(false);
        waitingAlertDialog.show();
    }
}
