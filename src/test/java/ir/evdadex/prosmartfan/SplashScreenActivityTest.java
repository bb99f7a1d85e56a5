/*
 * Robolectric tests that drive SplashScreenActivity through its lifecycle with ActivityController
 * and check which screen it starts next. The outcome depends on the Wi-Fi state set before
 * setup(), on the connection mode stored in Paper, or on the back-press dialog. Every test ends
 * with pause, stop and destroy; as the second test checks, pausing ends the activity's background
 * poller.
 */
package ir.evdadex.prosmartfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import io.paperdb.Paper;

/**
 * The launch job; run alone it starts the app in its host: mvn -B test -Dtest=SplashScreenActivityTest
 */
public class SplashScreenActivityTest extends AppTestBase {

    @Test
    public void accessPointModeJoinsTheHotspotAndOpensTheFanScreenOnceOnIt() throws Exception {
        setWifi(DefaultValues.SERVER_DEFAULT_SSID, "10.20.30.40");
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        WifiManager wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // setup() alone makes the splash add the hotspot network; WifiConfiguration keeps SSID and
        // key wrapped in quotes, hence the quoted expectations.
        WifiConfiguration joined = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"Pro-Smart\"", joined.SSID);
        assertEquals("\"12345678\"", joined.preSharedKey);
        // The added network must also be the one last enabled, not just configured.
        assertEquals(joined.networkId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);

        // The splash asks for a runtime permission, which Robolectric records as a started
        // activity with this action; getNextStartedActivity removes it from the queue.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(splash.get()).getNextStartedActivity().getAction());

        // Named like the hotspot but not on its subnet: the splash keeps waiting.
        Thread.sleep(2500);
        // The sleep lets the poller's ticks pass in real time, and idling the main looper then
        // runs whatever they posted, so a start of MainActivity would show here.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());

        setWifi(DefaultValues.SERVER_DEFAULT_SSID, "192.168.4.2");
        // peek leaves the intent queued for the class-name check below.
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        splash.pause().stop().destroy();
    }

    @Test
    public void pausingEndsThePollerAndResumingCountsItsTicksAfresh() throws Exception {
        setWifi(HOME_SSID, "10.20.30.40");
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Drops the permission request so the final null check sees only what the poller starts.
        shadowOf(app).clearNextStartedActivities();
        // The task is captured before pausing, so the wait below checks the task that was running,
        // whatever resume puts in the field.
        AsyncTask<?, ?, ?> poller = splash.get().wifiConnectionObserver;
        // As after 16 ticks off the hotspot: the no-connection screen comes over the splash.
        splash.get().seconds = splash.get().REFERENCE_SECONDS;
        splash.pause();
        waitFor(() -> poller.getStatus() == AsyncTask.Status.FINISHED);
        splash.resume();
        // seconds at 1 shows the count restarted rather than going on from REFERENCE_SECONDS,
        // which is why no no-connection screen is started.
        waitFor(() -> splash.get().seconds == 1);
        assertNull(shadowOf(app).getNextStartedActivity());
        splash.pause().stop().destroy();
    }

    @Test
    public void wifiOffOpensTheNoConnectionScreenWithItsMessage() throws Exception {
        // Null SSID and address stand for Wi-Fi switched off.
        setWifi(null, null);
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent next = shadowOf(app).getNextStartedActivity();
        splash.pause().stop().destroy();
        assertEquals(NoConnectionActivity.class.getName(), next.getComponent().getClassName());
        // The activity is built from the intent the splash sent, so whatever the splash put in it
        // reaches the screen that shows the message.
        NoConnectionActivity noConnection = Robolectric.buildActivity(NoConnectionActivity.class, next).setup().get();
        assertEquals("شبکه ی WIFI گوشی خاموش است!", text(noConnection, R.id.no_connection_textView));
    }

    @Test
    public void stationModeOpensTheFanScreenAtOnce() {
        // Paper must be initialised with a context before the book is written.
        Paper.init(app);
        Paper.book().write("device_connection_mode", "STATION_MODE");
        Paper.book().write("SERVER_ADDRESS", "127.0.0.1");
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The fan screen is started during setup() itself, so no waitFor is needed, unlike the
        // hotspot path.
        assertEquals(MainActivity.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        // Launching copies the stored address into DefaultValues.SERVER_ADDRESS.
        assertEquals("127.0.0.1", DefaultValues.SERVER_ADDRESS);
        splash.pause().stop().destroy();
    }

    @Test
    public void backAsksBeforeLeaving() {
        ActivityController<SplashScreenActivity> splash = Robolectric.buildActivity(SplashScreenActivity.class).setup();
        splash.get().onBackPressed();
        Dialog confirm = latestDialog();
        assertEquals("آیا از برنامه خارج میشوید؟", dialogText(R.id.sweetalert_title));
        // Cancel must only close the dialog: the activity stays open.
        confirm.findViewById(R.id.cancel_button).performClick();
        assertFalse(confirm.isShowing());
        assertFalse(splash.get().isFinishing());
        splash.pause().stop().destroy();
    }
}
