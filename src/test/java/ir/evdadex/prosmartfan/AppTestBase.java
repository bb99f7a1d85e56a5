package ir.evdadex.prosmartfan;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import io.paperdb.Paper;
import standin.StandInFan;

/**
 * Runs the stand-in fan on 127.0.0.1 for each test; MainActivity only ever meets it in station
 * mode.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static final String HOME_SSID = "HomeNet";
    final Application app = RuntimeEnvironment.getApplication();
    StandInFan fan;
    ActivityController<MainActivity> mainController;

    @Before
    public void startFan() throws Exception {
        Paper.init(app);
        Paper.book().destroy();
        fan = new StandInFan("127.0.0.1", 27);
        fan.start();
    }

    @After
    public void stopFan() throws Exception {
        // Stops the heartbeat, which would otherwise go on reading the next test's settings.
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
        fan.stop();
    }

    /**
     * A null SSID turns Wi-Fi off.
     */
    void setWifi(String ssid, String ip) throws Exception {
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifiManager.setWifiEnabled(ssid != null);
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        if (ssid != null) {
            shadowOf(wifiInfo).setSSID(ssid);
            shadowOf(wifiInfo).setBSSID("a4:2b:b0:11:22:33");
            shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(ip));
        }
        shadowOf(wifiManager).setConnectionInfo(wifiInfo);
    }

    /**
     * Starts the app from its launcher in station mode, as a user whose phone is on the modem's
     * network, and waits for the fan's first status.
     */
    MainActivity launchMain() throws Exception {
        Paper.book().write("device_connection_mode", "STATION_MODE");
        Paper.book().write("SERVER_ADDRESS", "127.0.0.1");
        Paper.book().write("NETWORK_SSID", HOME_SSID);
        setWifi(HOME_SSID, "10.20.30.40");
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent intent = shadowOf(splash.get()).getNextStartedActivity();
        splash.pause().stop().destroy();
        mainController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = mainController.get();
        waitFor(() -> !main.waitingAlertDialog.isShowing() && text(main, R.id.temperature_value_textView).equals(fan.temperature + "°"));
        // The app asks twice at start; once a later status shows, both earlier answers are in.
        refresh(main);
        return main;
    }

    /**
     * Asks the fan for its status the way a user does, by tapping the LCD, and waits until that
     * status is shown: the fan reports a new temperature in it. The app parses one frame per read,
     * so a status that arrives in one read with the answer before it is lost, as on a phone; the
     * tap is then repeated.
     */
    void refresh(MainActivity main) throws InterruptedException {
        fan.temperature++;
        for (int tries = 0; tries < 5; tries++) {
            main.findViewById(R.id.lcd_sheet).performClick();
            if (await(() -> text(main, R.id.temperature_value_textView).equals(fan.temperature + "°"), 2000)) {
                return;
            }
        }
        fail("the fan's status was not shown");
    }

    static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return true;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        assertTrue("condition not met in time", await(condition, 10000));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /**
     * The countdown that ends the app after a change of settings is showing; tests never let it run
     * out, since it ends the process.
     */
    static void assertCountdownShows() throws InterruptedException {
        waitFor(() -> true);
        assertTrue(dialogText(R.id.waitingTextView).startsWith("لطفا پس از بسته شدن نرم افزار، مجدد آنرا راه اندازی نمایید: "));
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    static String dialogText(int id) {
        return text(latestDialog().getWindow().getDecorView(), id);
    }
}
