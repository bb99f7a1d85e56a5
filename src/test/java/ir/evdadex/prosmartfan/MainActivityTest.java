/*
 * Checks MainActivity's controls against the fan on 127.0.0.1. Each test presets the fan's fields,
 * launches through launchMain, presses buttons or icons, and waits for the fan's fields to change,
 * since commands travel over a socket off the main thread. Where the screen must show the result,
 * refresh taps the LCD until a new status frame is drawn. The remaining tests cover the
 * heartbeat's connection labels, its life across pause and resume, and parseData called directly
 * with frames.
 */
package ir.evdadex.prosmartfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.AsyncTask;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import org.robolectric.shadows.ShadowNetworkCapabilities;

public class MainActivityTest extends AppTestBase {

    /**
     * Marks the first network of the shadow ConnectivityManager as Wi-Fi before launch. The fan's
     * preset power, speed, timer and swing then appear on screen.
     */
    @Test
    public void connectsThroughWifiAndShowsTheFanState() throws Exception {
        ConnectivityManager connectivityManager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        Network wifi = connectivityManager.getAllNetworks()[0];
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(connectivityManager).setNetworkCapabilities(wifi, capabilities);
        fan.power = true;
        fan.speed = 5;
        fan.swing = true;
        fan.timerHours = 11;

        MainActivity main = launchMain();

        // Only one socket was bound to the Wi-Fi network across all of the launch's requests.
        assertEquals(1, shadowOf(wifi).boundSocketCount());
        assertTrue(MainActivity.powerStatus);
        assertEquals("5", text(main, R.id.fan_speed_value_textView));
        assertEquals("11", text(main, R.id.timer_value_textView));
        // Full alpha marks an active indicator; the smart timer test shows inactive ones dimmed to
        // 0.5.
        assertEquals(1.0f, main.findViewById(R.id.swing_imageView).getAlpha(), 0);
        assertEquals(1.0f, main.findViewById(R.id.normal_mode_imageView).getAlpha(), 0);
    }

    /**
     * The power button toggles the fan. The speed dash and the cleared powerStatus are checked
     * only after a new status frame has been drawn.
     */
    @Test
    public void powerButtonTurnsTheFanOnAndOff() throws Exception {
        MainActivity main = launchMain();
        main.findViewById(R.id.power_button).performClick();
        waitFor(() -> fan.power && MainActivity.powerStatus);
        main.findViewById(R.id.power_button).performClick();
        waitFor(() -> !fan.power);
        refresh(main);
        assertEquals("-", text(main, R.id.fan_speed_value_textView));
        assertTrue(!MainActivity.powerStatus);
    }

    /**
     * From speed 2, the speed and increase buttons each add one and decrease removes one. Turbo
     * jumps straight to 8, which the refreshed screen shows.
     */
    @Test
    public void speedButtonsStepTheSpeedAndTurboSendsTheTopSpeed() throws Exception {
        fan.power = true;
        fan.speed = 2;
        MainActivity main = launchMain();
        main.findViewById(R.id.speed_button).performClick();
        waitFor(() -> fan.speed == 3);
        main.findViewById(R.id.increase_speed_button).performClick();
        waitFor(() -> fan.speed == 4);
        main.findViewById(R.id.decrease_speed_button).performClick();
        waitFor(() -> fan.speed == 3);
        main.findViewById(R.id.turbo_button).performClick();
        waitFor(() -> fan.speed == 8);
        refresh(main);
        assertEquals("8", text(main, R.id.fan_speed_value_textView));
    }

    /**
     * The mode button moves from mode 1 to 2, and each mode icon then selects its own mode: sleep
     * 3, normal 1, natural 2. The fan starts with night mode on, so each long press flips it.
     */
    @Test
    public void modeButtonIconsAndLongPressForNightMode() throws Exception {
        fan.power = true;
        fan.night = true;
        MainActivity main = launchMain();
        main.findViewById(R.id.mode_button).performClick();
        waitFor(() -> fan.mode == 2);
        main.findViewById(R.id.sleep_mode_imageView).performClick();
        waitFor(() -> fan.mode == 3);
        main.findViewById(R.id.normal_mode_imageView).performClick();
        waitFor(() -> fan.mode == 1);
        main.findViewById(R.id.natural_mode_imageView).performClick();
        waitFor(() -> fan.mode == 2);
        refresh(main);
        assertEquals(1.0f, main.findViewById(R.id.natural_mode_imageView).getAlpha(), 0);
        // The fan reported night mode on, so the long press turns it off.
        main.findViewById(R.id.mode_button).performLongClick();
        waitFor(() -> !fan.night);
        assertEquals("Night Mode: غیر فعال", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.mode_button).performLongClick();
        waitFor(() -> fan.night);
    }

    /**
     * Both toggles are sent before waiting. smartModeFlag belongs to the activity, while swingFlag
     * is static. The second round turns swing off through its icon rather than its button.
     */
    @Test
    public void smartModeAndSwingToggle() throws Exception {
        fan.power = true;
        MainActivity main = launchMain();
        main.findViewById(R.id.smart_mode_button).performClick();
        main.findViewById(R.id.swing_button).performClick();
        waitFor(() -> fan.smart && fan.swing);
        refresh(main);
        assertTrue(main.smartModeFlag && MainActivity.swingFlag);
        assertEquals(1.0f, main.findViewById(R.id.smart_mode_imageView).getAlpha(), 0);
        main.findViewById(R.id.smart_mode_button).performClick();
        main.findViewById(R.id.swing_imageView).performClick();
        waitFor(() -> !fan.smart && !fan.swing);
    }

    /**
     * From 11 hours the timer goes to 12, wraps to 0, then goes to 1. One hour is shown
     * zero-padded as 01.
     */
    @Test
    public void timerButtonCountsTheHours() throws Exception {
        fan.power = true;
        fan.timerHours = 11;
        MainActivity main = launchMain();
        main.findViewById(R.id.timer_button).performClick();
        waitFor(() -> fan.timerHours == 12);
        main.findViewById(R.id.timer_button).performClick();
        waitFor(() -> fan.timerHours == 0);
        main.findViewById(R.id.timer_button).performClick();
        waitFor(() -> fan.timerHours == 1);
        refresh(main);
        assertEquals("01", text(main, R.id.timer_value_textView));
    }

    @Test
    public void smartTimerDialogSendsTheChosenHoursAndLongPressResetsThem() throws Exception {
        // hourBlock is static, so it is cleared first and earlier choices cannot add to the hours
        // sent.
        Arrays.fill(MainActivity.hourBlock, false);
        fan.power = true;
        MainActivity main = launchMain();
        main.findViewById(R.id.program_button).performClick();
        Dialog dialog = latestDialog();
        dialog.findViewById(R.id.hour_1_button).performClick();
        dialog.findViewById(R.id.hour_12_button).performClick();
        dialog.findViewById(R.id.send_smart_timer_setting_button).performClick();
        // Hour 1 is the high bit of the twelve, hour 12 the lowest; the fan drops a bad checksum.
        waitFor(() -> fan.smartTimerBits == 0x0801);
        refresh(main);
        // While a smart timer is programmed, the plain timer button is disabled.
        assertTrue(!main.findViewById(R.id.timer_button).isEnabled());
        // Circles follow the bits: bit 0 lights circle 1, bit 11 circle 12.
        for (int circle = 1; circle <= 12; circle++) {
            assertEquals("circle " + circle, circle == 1 || circle == 12 ? 1.0f : 0.5f, main.timerValueImageView[circle].getAlpha(), 0);
        }
        // A long press clears the fan's bits and the stored hour choices.
        main.findViewById(R.id.program_button).performLongClick();
        waitFor(() -> fan.smartTimerBits == 0);
        assertTrue(!MainActivity.hourBlock[0] && !MainActivity.hourBlock[11]);
    }

    /**
     * Both the logo and the LCD request a status; each new temperature shows with a degree sign.
     */
    @Test
    public void tappingTheLogoOrTheLcdRefreshesTheStatus() throws Exception {
        MainActivity main = launchMain();
        fan.temperature = 30;
        main.findViewById(R.id.main_logo_imageView).performClick();
        waitFor(() -> text(main, R.id.temperature_value_textView).equals("30°"));
        fan.temperature = 31;
        main.findViewById(R.id.lcd_sheet).performClick();
        waitFor(() -> text(main, R.id.temperature_value_textView).equals("31°"));
    }

    /**
     * The heartbeat labels the connection as connected on HOME_SSID, as wifi_disconnect with an
     * alert on another SSID, and as wifi is off once Wi-Fi is disabled.
     */
    @Test
    public void heartbeatShowsTheConnectionAndAlertsOnce() throws Exception {
        MainActivity main = launchMain();
        TextView status = main.findViewById(R.id.connection_status_textView);
        waitFor(() -> status.getText().toString().equals("connected!"));
        // In station mode, an SSID other than the stored NETWORK_SSID counts as disconnected.
        setWifi("Neighbour", "10.20.30.41");
        waitFor(() -> status.getText().toString().equals("wifi_disconnect"));
        Dialog alert = latestDialog();
        assertEquals("اتصال به شبکه برقرار نمیباشد!", dialogText(R.id.sweetalert_content));
        alert.findViewById(R.id.cancel_button).performClick();
        setWifi(null, null);
        waitFor(() -> status.getText().toString().equals("wifi is off"));
        // The latest dialog is still the cancelled alert, so the Wi-Fi-off state raised no second
        // one.
        assertEquals(alert, latestDialog());
    }

    /**
     * Pausing lets the running heartbeat task finish; resuming stores a new task that is already
     * running.
     */
    @Test
    public void pausingEndsTheHeartbeatAndResumingStartsItAgain() throws Exception {
        MainActivity main = launchMain();
        AsyncTask<?, ?, ?> heartbeat = main.systemHeartBeating;
        mainController.pause();
        waitFor(() -> heartbeat.getStatus() == AsyncTask.Status.FINISHED);
        mainController.resume();
        AsyncTask<?, ?, ?> restarted = main.systemHeartBeating;
        assertEquals(AsyncTask.Status.RUNNING, restarted.getStatus());
    }

    @Test
    public void heartbeatWithNoStoredModeRunsAsAccessPointMode() throws Exception {
        MainActivity main = launchMain();
        TextView status = main.findViewById(R.id.connection_status_textView);
        waitFor(() -> status.getText().toString().equals("connected!"));
        // Deleting the stored mode mid-run changes the heartbeat's next check to access point
        // rules.
        io.paperdb.Paper.book().delete("device_connection_mode");
        // The phone is not on the fan hotspot, so access point mode reads disconnected.
        waitFor(() -> status.getText().toString().equals("wifi_disconnect"));
    }

    /**
     * An acknowledgement frame leaves powerStatus false. A status frame with a valid checksum
     * updates the power flag, temperature, timer and mode icons.
     */
    @Test
    public void parseDataAppliesStatusFramesAndOnlyLogsAcknowledgements() throws Exception {
        MainActivity main = launchMain();
        // parseData runs on the UI thread here, so setUi applies a frame at once.
        byte[] acknowledgement = main.RESPONSE_ON.clone();
        main.parseData(acknowledgement, acknowledgement.length);
        assertTrue(!MainActivity.powerStatus);
        // A fifteen-byte status frame whose last byte starts at zero and is filled with the
        // computed checksum.
        byte[] status = {0x53, 0x0F, 0x06, 0x00, 0x19, 0x00, (byte) 0xA7, 0x01, (byte) 0xB3, 0x00, 0x00, 0x0C, 0x00, 0x00, 0x00};
        status[14] = main.getCheckSum(status);
        main.parseData(status, status.length);
        assertTrue(MainActivity.powerStatus);
        assertEquals("25°", text(main, R.id.temperature_value_textView));
        assertEquals("12", text(main, R.id.timer_value_textView));
        assertEquals(1.0f, main.findViewById(R.id.sleep_mode_imageView).getAlpha(), 0);
        // The checksum wraps modulo 256.
        assertEquals((byte) 0x5E, main.getCheckSum(Arrays.copyOf(main.COMMAND_STATUS_REQUEST, 7)));
    }
}
