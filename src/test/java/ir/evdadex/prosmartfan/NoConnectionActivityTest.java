/*
 * Exercises the no-connection screen: network and location settings, retry, factory reset and QR
 * import. open sets the location service on or off before building the activity, and that decides
 * whether the location warning and its button show; resuming checks again. The reset and import
 * tests read Paper to see what each action stored and end at the restart countdown. scan answers
 * the activity's pending scanner request with a chosen result code and text.
 */
package ir.evdadex.prosmartfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import io.paperdb.Paper;

public class NoConnectionActivityTest extends AppTestBase {

    ActivityController<NoConnectionActivity> open(boolean locationOn) {
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(locationOn);
        return Robolectric.buildActivity(NoConnectionActivity.class).setup();
    }

    /**
     * With location off, the warning and its button show, and each button opens its settings
     * screen or the splash screen. After location is turned on they hide on resume, and back does
     * not finish the activity.
     */
    @Test
    public void buttonsOpenSettingsRetryRelaunchesAndBackStays() {
        ActivityController<NoConnectionActivity> controller = open(false);
        NoConnectionActivity screen = controller.get();
        assertEquals(View.VISIBLE, screen.gpsWarningTextView.getVisibility());
        assertEquals(View.VISIBLE, screen.turnOnGps.getVisibility());

        screen.findViewById(R.id.goto_network_settings_button).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        screen.turnOnGps.performClick();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        screen.findViewById(R.id.retry_button).performClick();
        assertEquals(SplashScreenActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        // The pause and resume make the screen read the location setting again.
        controller.pause();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        controller.resume();
        assertEquals(View.GONE, screen.gpsWarningTextView.getVisibility());
        assertEquals(View.GONE, screen.turnOnGps.getVisibility());

        screen.onBackPressed();
        assertFalse(screen.isFinishing());
    }

    @Test
    public void resetConfirmedRestoresTheDefaultsAndCountsDown() throws Exception {
        // Values that differ from the defaults are written first, so the reset's changes to mode,
        // hotspot SSID and address are visible.
        Paper.book().write("device_connection_mode", "STATION_MODE");
        Paper.book().write("AP_MODE_SERVER_SSID", "MyFanAP");
        Paper.book().write("SERVER_ADDRESS", "127.0.0.1");
        NoConnectionActivity screen = open(true).get();
        screen.findViewById(R.id.reset_factory_button).performClick();
        latestDialog().findViewById(R.id.confirm_button).performClick();
        assertEquals("ACCESS_POINT_MODE", Paper.book().read("device_connection_mode"));
        assertEquals("Pro-Smart", Paper.book().read("AP_MODE_SERVER_SSID"));
        assertEquals("", Paper.book().read("SERVER_ADDRESS"));
        assertCountdownShows();
    }

    /**
     * A null contents value sends no data Intent, as a cancelled scan does. A button click must
     * already have started the scan request, or there is no intent to answer.
     */
    Intent scan(Activity screen, int resultCode, String contents) {
        Intent scanIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.google.zxing.client.android.SCAN", scanIntent.getAction());
        Intent result = contents == null ? null : new Intent().putExtra("SCAN_RESULT", contents);
        shadowOf(screen).receiveResult(scanIntent, resultCode, result);
        return scanIntent;
    }

    /**
     * A cancelled scan only shows a toast, and text not in the app's format is refused with an
     * alert and stores nothing. A full code writes all five settings and starts the countdown.
     */
    @Test
    public void qrImportStoresAValidCodeAndRejectsOthers() throws Exception {
        NoConnectionActivity screen = open(true).get();
        View scanButton = screen.findViewById(R.id.qr_code_scanner_button);

        scanButton.performClick();
        scan(screen, Activity.RESULT_CANCELED, null);
        assertEquals("Cancelled", ShadowToast.getTextOfLatestToast());

        scanButton.performClick();
        // This text lacks the AEK.IR prefix and the colon-separated fields, so it is refused.
        scan(screen, Activity.RESULT_OK, "WIFI:S:Other;;");
        assertEquals("کد اسکن شده معتبر نمیباشد!", dialogText(R.id.sweetalert_content));
        assertFalse(Paper.book().contains("AP_MODE_SERVER_SSID"));

        scanButton.performClick();
        scan(screen, Activity.RESULT_OK, "AEK.IR:MyFanAP:secret99:127.0.0.1:HomeNet:STATION_MODE");
        assertEquals("MyFanAP", Paper.book().read("AP_MODE_SERVER_SSID"));
        assertEquals("secret99", Paper.book().read("AP_MODE_SERVER_PASS"));
        assertEquals("127.0.0.1", Paper.book().read("SERVER_ADDRESS"));
        assertEquals("HomeNet", Paper.book().read("NETWORK_SSID"));
        assertEquals("STATION_MODE", Paper.book().read("device_connection_mode"));
        assertCountdownShows();
    }
}
