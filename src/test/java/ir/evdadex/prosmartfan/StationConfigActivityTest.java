/*
 * Robolectric tests of the smart-config flow from MainActivity to StationConfigActivity. They
 * check what the base class's fan receives, what ends up in Paper and which dialogs appear.
 */
package ir.evdadex.prosmartfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import io.paperdb.Paper;

public class StationConfigActivityTest extends AppTestBase {

    @Test
    public void smartConfigHandsTheModemToTheFanAndEnablesStationMode() throws Exception {
        MainActivity main = launchMain();
        // Empty values make the wait on SERVER_ADDRESS below pass only once this run has stored
        // the fan's address.
        Paper.book().write("SERVER_ADDRESS", "");
        Paper.book().write("NETWORK_SSID", "");
        main.findViewById(R.id.smart_config_tableRow).performClick();
        latestDialog().findViewById(R.id.confirm_button).performClick();
        // The request reaches the fan asynchronously, so the test polls its flag before looking at
        // the started screen.
        waitFor(() -> fan.smartConfigRequested);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(StationConfigActivity.class.getName(), next.getComponent().getClassName());

        StationConfigActivity config = Robolectric.buildActivity(StationConfigActivity.class, next).setup().get();
        // The screen shows the SSID of the Wi-Fi the phone is on, which must be the modem's.
        assertEquals(HOME_SSID, text(config, R.id.station_ssid_textView));
        ((EditText) config.findViewById(R.id.station_password_editText)).setText("modem-pass");
        config.findViewById(R.id.station_config_button).performClick();
        waitFor(() -> "127.0.0.1".equals(Paper.book().read("SERVER_ADDRESS", "")));
        assertEquals(HOME_SSID, fan.networkSsid);
        assertEquals("modem-pass", fan.networkPassword);
        assertEquals(HOME_SSID, Paper.book().read("NETWORK_SSID"));
        assertEquals("پیکربندی انجام شد!", dialogText(R.id.sweetalert_title));
        // Confirming the success dialog is what finishes the config screen.
        latestDialog().findViewById(R.id.confirm_button).performClick();
        assertTrue(config.isFinishing());

        main.findViewById(R.id.connection_mode_tableRow).performClick();
        // After a successful run, the connection-mode dialog offers station mode.
        assertTrue(latestDialog().findViewById(R.id.station_mode_radioButton).isEnabled());
    }

    @Test
    public void withoutWifiItAsksToJoinTheModemFirst() throws Exception {
        setWifi(null, null);
        StationConfigActivity config = Robolectric.buildActivity(StationConfigActivity.class).setup().get();
        // The permission request comes even without Wi-Fi.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(config).getNextStartedActivity().getAction());
        config.findViewById(R.id.station_config_button).performClick();
        assertEquals("لطفا ابتدا گوشی را به شبکه ی WIFI مودم متصل نمایید.", dialogText(R.id.sweetalert_content));
        // Nothing was stored, since the run never started.
        assertFalse(Paper.book().contains("SERVER_ADDRESS"));
    }
}
