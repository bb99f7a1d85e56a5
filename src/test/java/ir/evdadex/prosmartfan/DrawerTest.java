package ir.evdadex.prosmartfan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.speech.RecognizerIntent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;

import io.paperdb.Paper;

/**
 * The drawer's jobs and the voice commands, on the fan screen.
 */
public class DrawerTest extends AppTestBase {

    /**
     * An empty stored address disables both the station radio button and the save button. With an
     * address and access point mode stored, the dialog preselects access point, and saving station
     * mode writes it and starts the countdown.
     */
    @Test
    public void connectionModeOffersStationModeOnlyWithAStoredAddress() throws Exception {
        MainActivity main = launchMain();
        // Cleared after launch, so only the dialog opened next sees the empty address.
        Paper.book().write("SERVER_ADDRESS", "");
        main.findViewById(R.id.connection_mode_tableRow).performClick();
        assertFalse(latestDialog().findViewById(R.id.station_mode_radioButton).isEnabled());
        assertFalse(latestDialog().findViewById(R.id.save_connection_mode_button).isEnabled());
        // Dismissed so that the next row's dialog is the one ShadowDialog reports as latest.
        latestDialog().dismiss();

        Paper.book().write("SERVER_ADDRESS", "127.0.0.1");
        // Differs from the running station mode, so the checked radio button shows that the dialog
        // reads the stored mode.
        Paper.book().write("device_connection_mode", "ACCESS_POINT_MODE");
        main.findViewById(R.id.connection_mode_tableRow).performClick();
        Dialog dialog = latestDialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.access_point_mode_radioButton)).isChecked());
        dialog.findViewById(R.id.station_mode_radioButton).performClick();
        dialog.findViewById(R.id.save_connection_mode_button).performClick();
        assertEquals("STATION_MODE", Paper.book().read("device_connection_mode"));
        assertCountdownShows();
    }

    /**
     * The dialog is prefilled with an SSID starting with Pro-Smart-. A bad SSID and a bad password
     * are each rejected before anything is stored; only the valid pair is written to Paper and
     * sent to the fan.
     */
    @Test
    public void hotspotCredentialsAreCheckedStoredAndSentToTheFan() throws Exception {
        MainActivity main = launchMain();
        main.findViewById(R.id.change_device_pass_tableRow).performClick();
        Dialog dialog = latestDialog();
        EditText ssid = dialog.findViewById(R.id.ssid_editText);
        EditText password = dialog.findViewById(R.id.password_editText);
        Button confirm = dialog.findViewById(R.id.ssid_pass_confirmation_button);
        assertTrue(ssid.getText().toString().startsWith("Pro-Smart-"));

        // FanAP has five characters and is rejected, while the six-character FanAP1 passes below.
        ssid.setText("FanAP");
        password.setText("secret99");
        confirm.performClick();
        assertEquals("لطفا SSID را بطور صحیح وارد نمایید.", dialogText(R.id.sweetalert_content));
        ssid.setText("FanAP1");
        // Seven characters fail here, and the eight-character secret99 passes below.
        password.setText("secret9");
        confirm.performClick();
        assertEquals("لطفا گذرواژه را بطور صحیح و حداقل 8 کاراکتری وارد نمایید.", dialogText(R.id.sweetalert_content));
        // Neither rejection wrote the hotspot SSID.
        assertFalse(Paper.book().contains("AP_MODE_SERVER_SSID"));

        password.setText("secret99");
        confirm.performClick();
        assertEquals("FanAP1", Paper.book().read("AP_MODE_SERVER_SSID"));
        assertEquals("secret99", Paper.book().read("AP_MODE_SERVER_PASS"));
        // The fan receives the pair over its socket on another thread, so this is polled rather
        // than asserted at once.
        waitFor(() -> "FanAP1".equals(fan.hotspotSsid) && "secret99".equals(fan.hotspotPassword));
        assertCountdownShows();
    }

    /**
     * The drawer shows the version label, and the about row opens an alert whose confirm button
     * closes it.
     */
    @Test
    public void aboutShowsItsAlertAndTheDrawerTheVersion() throws Exception {
        MainActivity main = launchMain();
        assertEquals("V1.0", text(main, R.id.version_textView));
        main.findViewById(R.id.about_tableRow).performClick();
        assertEquals("سازندگان نرم\u200cافزار", dialogText(R.id.sweetalert_title));
        latestDialog().findViewById(R.id.confirm_button).performClick();
        assertFalse(latestDialog().isShowing());
    }

    /**
     * The drawer's exit row and the back key both ask the same question. Cancelling the first
     * prompt closes it without finishing the activity.
     */
    @Test
    public void exitFromTheDrawerAndBackAskFirst() throws Exception {
        MainActivity main = launchMain();
        main.findViewById(R.id.exit_textView).performClick();
        Dialog fromDrawer = latestDialog();
        assertEquals("آیا از برنامه خارج میشوید؟", dialogText(R.id.sweetalert_title));
        fromDrawer.findViewById(R.id.cancel_button).performClick();
        assertFalse(fromDrawer.isShowing());
        main.onBackPressed();
        // A new dialog instance shows that back built its own prompt instead of showing the
        // cancelled one again.
        assertTrue(latestDialog() != fromDrawer && latestDialog().isShowing());
        assertEquals("آیا از برنامه خارج میشوید؟", dialogText(R.id.sweetalert_title));
    }

    /**
     * Confirming the reset writes access point mode and an empty network SSID, then starts the
     * countdown.
     */
    @Test
    public void resetFromTheDrawerRestoresTheDefaults() throws Exception {
        MainActivity main = launchMain();
        main.findViewById(R.id.reset_factory_textView).performClick();
        latestDialog().findViewById(R.id.confirm_button).performClick();
        assertEquals("ACCESS_POINT_MODE", Paper.book().read("device_connection_mode"));
        assertEquals("", Paper.book().read("NETWORK_SSID"));
        assertCountdownShows();
    }

    /**
     * The exported QR image is decoded with ZXing and fed back through the scanner row after a
     * factory reset, so the stored station settings can only come from the import.
     */
    @Test
    public void exportedQrCodeImportsBackThroughTheDrawer() throws Exception {
        MainActivity main = launchMain();
        main.findViewById(R.id.qr_code_generator_textView).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        QrCodeGenertorActivity export = Robolectric.buildActivity(QrCodeGenertorActivity.class, next).setup().get();
        // The 800-pixel bitmap is read as ARGB ints, the form RGBLuminanceSource takes.
        Bitmap bitmap = ((BitmapDrawable) ((ImageView) export.findViewById(R.id.QR_Image)).getDrawable()).getBitmap();
        assertEquals(800, bitmap.getWidth());
        int[] pixels = new int[800 * 800];
        bitmap.getPixels(pixels, 0, 800, 0, 0, 800, 800);
        String code = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(800, 800, pixels)))).getText();
        // The fields are colon-separated: the AEK.IR prefix, hotspot SSID, hotspot password,
        // server address, network SSID and connection mode, the same order
        // NoConnectionActivityTest stores from a scanned code.
        assertEquals("AEK.IR:Pro-Smart:12345678:127.0.0.1:HomeNet:STATION_MODE", code);

        // Resetting first means the address, network SSID and mode checked below must come from
        // the scanned code.
        MainActivity.resetFactory();
        main.findViewById(R.id.qr_code_scanner_textView).performClick();
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        // The scanner hands its text back in the SCAN_RESULT extra.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", code));
        assertEquals("STATION_MODE", Paper.book().read("device_connection_mode"));
        assertEquals("127.0.0.1", Paper.book().read("SERVER_ADDRESS"));
        assertEquals(HOME_SSID, Paper.book().read("NETWORK_SSID"));
        assertCountdownShows();
    }

    /**
     * Taps the voice button and checks that the request asks for fa-IR recognition and that the
     * logo switches to the voice icon while listening. It then returns the given words as the only
     * result and checks that the logo is restored.
     */
    void speak(MainActivity main, String words) {
        main.findViewById(R.id.voice_command_imageView).performClick();
        Intent listen = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, listen.getAction());
        assertEquals("fa-IR", listen.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        ImageView logo = main.findViewById(R.id.main_logo_imageView);
        assertEquals(R.drawable.abc_ic_voice_search_api_material, shadowOf(logo.getDrawable()).getCreatedFromResId());
        shadowOf(main).receiveResult(listen, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(words))));
        assertEquals(R.drawable.pars_khazar_logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
    }

    /**
     * Recognized phrases press the matching controls and raise a confirming toast; an unmatched
     * phrase raises a different toast. The help dialog lists the smart mode phrase.
     */
    @Test
    public void voiceCommandsPressTheirControls() throws Exception {
        MainActivity main = launchMain();
        speak(main, "روشن");
        waitFor(() -> fan.power);
        assertEquals("فرمان اجرا شد", ShadowToast.getTextOfLatestToast());
        speak(main, "حالت هوشمند");
        waitFor(() -> fan.smart);
        // A greeting matches no command, so the unrecognized toast is expected.
        speak(main, "سلام");
        assertEquals("فرمان شناخته نشد", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.voice_help_textView).performClick();
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(help).getMessage().toString().contains("حالت هوشمند"));
    }
}
