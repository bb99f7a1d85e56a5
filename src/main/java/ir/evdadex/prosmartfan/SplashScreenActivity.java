/*
 * Startup screen that gets the phone onto the fan's network before MainActivity opens. onCreate
 * requests permissions, initialises Paper storage and removes saved Wi-Fi entries for the fan's
 * access point. onStart reads the stored connection mode and either joins that access point or, in
 * station mode, loads the stored server address and opens MainActivity. While the screen is
 * resumed, a background ticker calls getWifiStatus about once a second on the UI thread. That
 * opens MainActivity once the phone is on the fan network, or NoConnectionActivity when Wi-Fi is
 * off or time runs out.
 */
package ir.evdadex.prosmartfan;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.facebook.shimmer.ShimmerFrameLayout;

import java.util.List;

import io.paperdb.Paper;

import taimoor.sultani.sweetalert2.Sweetalert;

public class SplashScreenActivity extends AppCompatActivity {
    WifiManager wifiManager;
    WifiConfiguration wifiConfig;
    /**
     * Number of poller ticks, about one per second, before NoConnectionActivity opens. seconds
     * counts them, and startTask resets it.
     */
    final int REFERENCE_SECONDS = 16;
    int seconds = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setPermissions();
        // Paper must be initialised before removeUnusedSsid and onStart read from it.
        Paper.init(this);
        ShimmerFrameLayout container =
                findViewById(R.id.shimmer_view_container);
        container.startShimmer();
        this.removeUnusedSsid();
    }

    void removeUnusedSsid() {
        Log.d("remove unused ssid","...");
        try {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // requestPermissions does not wait for an answer, so on a first run this check can
            // fail and nothing is removed.
            if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                @SuppressLint("MissingPermission") List<WifiConfiguration> wifiNetworkConfigurationList = wifiManager.getConfiguredNetworks();
                for (WifiConfiguration wifiNetwork : wifiNetworkConfigurationList) {
                    // Saved configurations hold SSIDs in double quotes, so the stored name is
                    // wrapped in quotes before comparing. disconnect and getWifiStatus compare the
                    // same way.
                    if (wifiNetwork.SSID.contentEquals("\"" + Paper.book().read("AP_MODE_SERVER_SSID", DefaultValues.SERVER_DEFAULT_SSID) + "\"")) {
                        wifiManager.removeNetwork(wifiNetwork.networkId);
                        wifiManager.saveConfiguration();
                    }
                }
            }
        } catch (Exception e) {
            Log.e("remove unused ssid",e.toString());
        }
    }

    public void connectToAP(String ssid, String pass) {
        try {
            wifiConfig = new WifiConfiguration();
            // WifiConfiguration expects a text SSID and passphrase in double quotes.
            wifiConfig.SSID = String.format("\"%s\"", ssid);
            wifiConfig.preSharedKey = String.format("\"%s\"", pass);
            // remember id
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The network is added, the current link is dropped, the new network is enabled with
            // all others disabled, and then Wi-Fi reconnects. Any failure shows up as a toast.
            int netId = wifiManager.addNetwork(wifiConfig);
            wifiManager.disconnect();
            wifiManager.enableNetwork(netId, true);
            wifiManager.reconnect();
        } catch (Exception exception) {
            Toast.makeText(getApplicationContext(), exception.toString(), Toast.LENGTH_SHORT).show();
        }
    }

    boolean disconnect() {
        try {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int netId = wifiInfo.getNetworkId();
            // The current network is removed only if it is the fan's access point. The method
            // returns true either way, and false only when something throws.
            if (wifiInfo.getSSID().contentEquals("\"" + Paper.book().read("AP_MODE_SERVER_SSID", DefaultValues.SERVER_DEFAULT_SSID) + "\"")) {
                wifiManager.removeNetwork(netId);
                wifiManager.saveConfiguration();
            }
            return true;
        } catch (Exception ex) {
            Toast.makeText(getApplicationContext(), "مشکل در حذف شبکه!", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    /**
     * An AsyncTask instance can run only once. stopTask therefore nulls this field, and startTask
     * then builds a fresh one.
     */
    WifiConnectionObserver wifiConnectionObserver = new WifiConnectionObserver();

    boolean startTask() {
        Log.d("start task","...");
        try {
            if (wifiConnectionObserver == null) {
                wifiConnectionObserver = new WifiConnectionObserver();
                Log.d("start task","create new task ...");
            }
            // A RUNNING poller is left alone, so a second call starts nothing. This happens when
            // onStart and then onResume both call this method.
            if (wifiConnectionObserver.getStatus() == AsyncTask.Status.PENDING |
                    wifiConnectionObserver.getStatus() == AsyncTask.Status.FINISHED) {
                // The thread pool keeps this long loop from blocking tasks queued on the serial
                // executor. Each new poller counts its own ticks.
                seconds = 0;
                wifiConnectionObserver.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                Log.d("start task","success!");
            }
            Log.d("start task","returned true!");
            return true;
        } catch (Exception e) {
            Log.d("start task","failed!");
            return false;
        }
    }

    boolean stopTask() {
        try {
            Log.d("stop task","...");
            // cancel(true) interrupts the sleep, and the loop then sees isCancelled. A second call
            // finds the field null, for example onPause followed by onDestroy, throws, and returns
            // false.
            wifiConnectionObserver.cancel(true);
            wifiConnectionObserver = null;
            Log.d("stop task","success!");
            return true;
        } catch (Exception e) {
            Log.d("stop task","failed!");
            return false;
        }
    }

    private class WifiConnectionObserver extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // The first tick comes one second after the task starts.
            SystemClock.sleep(1000);
            // Up to 2^15 + 1 = 32769 ticks, about 9 hours at one per second, or until stopTask
            // cancels it. The published values are not read.
            for (int i = 0; i <= (0x00000001 << 15) && !isCancelled(); i++) {
                publishProgress(i, 10);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            try {
                // Runs on the UI thread. The published numbers are ignored, because getWifiStatus
                // reads the live Wi-Fi state instead.
                getWifiStatus();
                seconds++;
                // The first tick comes at about 1 s, so the 16th, which makes seconds reach 16,
                // comes about 16 s after the start. If getWifiStatus throws, the increment is
                // skipped for that tick.
                if (seconds >= REFERENCE_SECONDS) {
                    startActivity(new Intent(SplashScreenActivity.this, NoConnectionActivity.class));
                }
            } catch (Exception ignored) {
            }

        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }


    public void onStart() {
        super.onStart();

        Log.d("on start","...");
        // Only ACCESS_POINT_MODE, the default when nothing is stored, and STATION_MODE act. Any
        // other stored value leaves this screen idle.
        if (Paper.book().read("device_connection_mode", "ACCESS_POINT_MODE").equals("ACCESS_POINT_MODE")) {
            Log.d("on start","access point mode");
            connectToAP(Paper.book().read("AP_MODE_SERVER_SSID", DefaultValues.SERVER_DEFAULT_SSID),
                    Paper.book().read("AP_MODE_SERVER_PASS", DefaultValues.SERVER_DEFAULT_PASSWORD));
            startTask();
        } else if (Paper.book().read("device_connection_mode", "ACCESS_POINT_MODE").equals("STATION_MODE")) {
            Log.d("on start","station mode");
            // Only station mode sets the shared address here, before MainActivity starts.
            DefaultValues.SERVER_ADDRESS = Paper.book().read("SERVER_ADDRESS", "");
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTask();
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTask();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs right after onStart. In access-point mode the poller is already running and is kept
        // as is; in station mode it runs until onPause stops it.
        startTask();
    }

    @Override
    public void onBackPressed() {
        Sweetalert alert = new Sweetalert(SplashScreenActivity.this, Sweetalert.WARNING_TYPE);
        alert.setTitleText("آیا از برنامه خارج میشوید؟")
                .setContentText("قطع ارتباط بطور خودکار انجام میشود")
                .setCancelText(" لغو ")
                .setConfirmText("تایید")
                .showCancelButton(true)
                .setCancelClickListener(Sweetalert::cancel)
                .setConfirmClickListener(sweetalert -> {
                    // The fan's network is removed first, and then the process ends.
                    disconnect();
                    finish();
                    moveTaskToBack(true);
                    System.exit(0);
                })
                .show();
        Button confirm_button = alert.findViewById(R.id.confirm_button);
        Button cancel_button = alert.findViewById(R.id.cancel_button);
        cancel_button.setBackgroundColor(Color.parseColor(DefaultValues.sweetAlertCancelButtonColor));
        confirm_button.setBackgroundColor(Color.parseColor(DefaultValues.sweetAlertConfirmButtonColor));
    }


    void getWifiStatus() {
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        String ssid = wifiInfo.getSSID();
        String ip = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        // Both the fan SSID and a fan-subnet address are needed to move on. A match on only one of
        // the two falls through with no action, and the next tick tries again. Every & operand is
        // evaluated, so storage is read even when Wi-Fi is off.
        if (wifiManager.isWifiEnabled() & ip.startsWith(DefaultValues.SERVER_ADDRESS_PREFIX) & ssid.contentEquals("\"" + Paper.book().read("AP_MODE_SERVER_SSID", DefaultValues.SERVER_DEFAULT_SSID) + "\"")) {
            startActivity(new Intent(SplashScreenActivity.this, MainActivity.class));
        } else if (wifiManager.isWifiEnabled() & !ip.startsWith(DefaultValues.SERVER_ADDRESS_PREFIX) & ssid.contentEquals("\"" + Paper.book().read("AP_MODE_SERVER_SSID", DefaultValues.SERVER_DEFAULT_SSID) + "\"")) {
        } else if (wifiManager.isWifiEnabled() & ip.startsWith(DefaultValues.SERVER_ADDRESS_PREFIX) & !ssid.contentEquals("\"" + Paper.book().read("AP_MODE_SERVER_SSID", DefaultValues.SERVER_DEFAULT_SSID) + "\"")) {
        } else if (!wifiManager.isWifiEnabled()) {
            // Sets the message first, so NoConnectionActivity shows the Wi-Fi-off text.
            NoConnectionActivity.noConnectionMessage = "شبکه ی WIFI گوشی خاموش است!";
            startActivity(new Intent(SplashScreenActivity.this, NoConnectionActivity.class));
        }
    }


    void setPermissions() {
        try {
            String[] permissions = {
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_WIFI_STATE,
                    Manifest.permission.CHANGE_WIFI_STATE,
                    Manifest.permission.ACCESS_NETWORK_STATE,
                    Manifest.permission.INTERNET,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.NEARBY_WIFI_DEVICES
            };
            // Runtime permissions start at API 23, so older versions skip the request. The request
            // code is 200.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionHelper.requestPermissions(SplashScreenActivity.this, permissions, 200);
            }
        } catch (Exception e) {
        }
    }
}
