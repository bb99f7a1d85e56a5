/*
 * Drives a fan's control screen over a TCP link. Taps, voice phrases and QR-scanned settings
 * become fixed byte frames queued on a single-thread executor. Each frame the device sends back is
 * hex-encoded and matched against known replies, and status frames are unpacked by setUi into the
 * power, mode, speed, swing, timer and temperature views. Fields such as powerStatus, mode,
 * fanSpeed, timerValue and hourBlock are shared by the click handlers, which change them before
 * the device answers, and by setUi, which overwrites them from the device. Connection settings
 * live in a Paper book, and a heartbeat task started in onStart and onResume checks the phone's
 * Wi-Fi every 3 seconds and dims the controls while the fan cannot be reached.
 */
package ir.evdadex.prosmartfan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.text.format.Formatter;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.shenhua.libs.sensocketcore.BaseClient;
import com.shenhua.libs.sensocketcore.BaseMessageProcessor;
import com.shenhua.libs.sensocketcore.IConnectListener;
import com.shenhua.libs.sensocketcore.message.Message;
import com.shenhua.libs.sensockettcp.TcpAddress;
import com.shenhua.libs.sensockettcp.nio.TcpNioClient;

import io.paperdb.Paper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import taimoor.sultani.sweetalert2.Sweetalert;

public class MainActivity extends AppCompatActivity {

    //variables
    public static Typeface numericalFont;
    /**
     * Both typefaces are loaded from assets in initElements: the digital one for the LCD numbers,
     * the other for the Persian texts of the menu and dialogs. Being static, they are shared by
     * every instance of this class and replaced on each initElements call.
     */
    public static Typeface iranSansFont;
    /**
     * While false, showConnectionStatus may open one warning for a lost link or for Wi-Fi being
     * off, and then sets it true. The reset, connection-mode, SSID-change and smart-config flows
     * set it before they drop the link or leave the screen, so that warning cannot open on top of
     * them.
     */
    boolean alertDialogSeen = false;
    /**
     * Last speed sent or reported, kept in 0..9 by the handlers. setFanSpeedView writes it, so
     * each status frame replaces a local change, and setButtonsView zeroes it through that setter.
     */
    public static byte fanSpeed;
    public static byte mode = 1;    //1=normal - 2=natural - 3=sleep - 4=smart
    /**
     * True only while the smart icon is lit: setModeView clears it for every view except 4, and
     * status frames set it from their night/smart field. The smart-mode button reads it to choose
     * between the on and off frames.
     */
    boolean smartModeFlag = false;

    /**
     * One entry per hour button of the smart timer dialog. When sent, index 0 becomes the highest
     * of twelve bits and index 11 the lowest. Static, so choices survive closing the dialog; only
     * the pro button's long press clears them.
     */
    public static boolean[] hourBlock = new boolean[12];
    /**
     * Two timer bytes of the last status frame as four hex digits, each byte padded to two by
     * setUi. "0000" means no smart timer, which decides whether the plain timer is drawn and
     * whether a long press on the pro button sends a reset.
     */
    public static String deviceSmartTimerValue = "0000";
    /**
     * Flipped by setSwing before its frame is queued, and overwritten by the swing field of each
     * status frame.
     */
    public static boolean swingFlag;
    /**
     * Written only by setUi from the power field of a status frame. The power button, the
     * smart-mode button, the speed view and the voice commands read it.
     */
    public static boolean powerStatus;
    /**
     * Set from the night/smart field of status frames and flipped by a long press on the mode
     * button.
     */
    public static boolean nightModeFlag;


    /**
     * Set by connectToDevice from the stored connection mode. Only the value present when
     * connectTcpClient first builds the client reaches the socket. It stays null until the first
     * connectToDevice and keeps its old value if the stored mode is neither known string.
     */
    public static String DEVICE_IP_ADDRESS;
    /**
     * One above the highest speed sent. The step-up handlers can reach 9, which setFanSpeed turns
     * back into 1, and turbo uses 9 minus 1, that is 8.
     */
    public final byte MAX_FAN_SPEED = 9;
    /**
     * setMode wraps any mode above this back to 1.
     */
    public final byte MAX_MODE = 4;

    /**
     * Built here for the first onStart. stopTask later nulls it and startTask builds a new one,
     * since an AsyncTask instance can run only once.
     */
    SystemHeartBeating systemHeartBeating = new SystemHeartBeating();
    /**
     * Wait dialog from showWaiting, dismissed by onReceiveMessages when a frame arrives. Each
     * showWaiting call replaces the reference, so only the newest dialog is closed there.
     */
    Dialog waitingAlertDialog;

    //globals
    /**
     系统变量

     */
    WifiManager wifiManager;

    /**
     * States passed to showConnectionStatus. It draws CONNECT, DISCONNECT, CONNECTING and OFF_WIFI
     * and ignores any other.
     */
    enum connectionStatus {
        CONNECTING,
        CONNECT,
        DISCONNECT,
        OFF_WIFI,
        ON_WIFI
    }
    /**
     * LCD circles 0 to 12. The timer and smart-timer drawing only touch indexes 1 to 12, so circle
     * 0 keeps the look the layout gives it.
     */
    ImageView[] timerValueImageView = new ImageView[13];
    /**
     * Hours of the plain timer, cycled 0 to 12 by setTimer and zeroed by setButtonsView through
     * setTimerView.
     */
    byte timerValue = 0;
    boolean connectWifiSpeedButtonPressed = false;
    /**
     * Lets the Wi-Fi-off state be drawn once; getWifiStatus clears it on the first tick that finds
     * Wi-Fi disabled.
     */
    boolean isWifiPowerOnFlag = true;

    //define controller commands
    final byte[] COMMAND_STATUS_REQUEST = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xFE, (byte) 0xFF, (byte) 0x5E};
    /**
     * Frames handed to sendMessage exactly as listed. Each is 8 bytes except
     * COMMAND_RESET_PRO_TIMER, which has 9 like the frame smartTimerSetting builds. That built
     * frame with no hour chosen equals COMMAND_RESET_PRO_TIMER byte for byte.
     */
    final byte[] COMMAND_OFF = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF2, (byte) 0x00, (byte) 0x53};
    final byte[] COMMAND_ON = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF2, (byte) 0x01, (byte) 0x54};
    final byte[] COMMAND_SPEED1 = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xA0, (byte) 0xA1, (byte) 0xA2};
    final byte[] COMMAND_SPEED2 = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xA0, (byte) 0xA2, (byte) 0xA3};
    final byte[] COMMAND_SPEED3 = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xA0, (byte) 0xA3, (byte) 0xA4};
    final byte[] COMMAND_SPEED4 = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xA0, (byte) 0xA4, (byte) 0xA5};
    final byte[] COMMAND_SPEED5 = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xA0, (byte) 0xA5, (byte) 0xA6};
    final byte[] COMMAND_SPEED6 = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xA0, (byte) 0xA6, (byte) 0xA7};
    final byte[] COMMAND_SPEED7 = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xA0, (byte) 0xA7, (byte) 0xA8};
    final byte[] COMMAND_SPEED8 = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xA0, (byte) 0xA8, (byte) 0xA9};
    final byte[] COMMAND_NORMAL_MODE = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xB0, (byte) 0xB1, (byte) 0xC2};
    final byte[] COMMAND_NATURAL_MODE = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xB0, (byte) 0xB2, (byte) 0xC3};
    final byte[] COMMAND_SLEEP_MODE = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xB0, (byte) 0xB3, (byte) 0xC4};
    final byte[] COMMAND_SMART_MODE = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xB0, (byte) 0xB4, (byte) 0xC5};
    final byte[] COMMAND_SWING_OFF = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF1, (byte) 0x00, (byte) 0x52};
    final byte[] COMMAND_SWING_ON = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF1, (byte) 0x01, (byte) 0x53};
    final byte[] COMMAND_SMART_OFF = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF5, (byte) 0x00, (byte) 0x56};
    final byte[] COMMAND_SMART_ON = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF5, (byte) 0x01, (byte) 0x57};
    final byte[] COMMAND_TIMER_00_H = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF0, (byte) 0x00, (byte) 0x51};
    final byte[] COMMAND_TIMER_01_H = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF0, (byte) 0x01, (byte) 0x52};
    final byte[] COMMAND_TIMER_02_H = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF0, (byte) 0x02, (byte) 0x53};
    final byte[] COMMAND_TIMER_03_H = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF0, (byte) 0x03, (byte) 0x54};
    final byte[] COMMAND_TIMER_04_H = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF0, (byte) 0x04, (byte) 0x55};
    final byte[] COMMAND_TIMER_05_H = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF0, (byte) 0x05, (byte) 0x56};
    final byte[] COMMAND_TIMER_06_H = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF0, (byte) 0x06, (byte) 0x57};
    final byte[] COMMAND_TIMER_07_H = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF0, (byte) 0x07, (byte) 0x58};
    final byte[] COMMAND_TIMER_08_H = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF0, (byte) 0x08, (byte) 0x59};
    final byte[] COMMAND_TIMER_09_H = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF0, (byte) 0x09, (byte) 0x5A};
    final byte[] COMMAND_TIMER_10_H = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF0, (byte) 0x0A, (byte) 0x5B};
    final byte[] COMMAND_TIMER_11_H = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF0, (byte) 0x0B, (byte) 0x5C};
    final byte[] COMMAND_TIMER_12_H = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF0, (byte) 0x0C, (byte) 0x5D};
    final byte[] COMMAND_SMART_CONFIG = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF6, (byte) 0x01, (byte) 0x58};
    final byte[] COMMAND_RESET_PRO_TIMER = new byte[]{(byte) 0x53, (byte) 0x09, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF4, (byte) 0x00, (byte) 0x00, (byte) 0x56};
    final byte[] COMMAND_NIGHT_ON = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF3, (byte) 0x01, (byte) 0x55};
    final byte[] COMMAND_NIGHT_OFF = new byte[]{(byte) 0x53, (byte) 0x08, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF3, (byte) 0x00, (byte) 0x54};

    //define controller responses
    final byte[] RESPONSE_OFF = new byte[]{(byte) 0x53, (byte) 0x09, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xE0, (byte) 0xF2, (byte) 0x00, (byte) 0x34};
    /**
     * Replies the device can send after a command. parseData recognises each of these only to log
     * its name; none of them changes a field or a view, which only happens for status frames.
     */
    final byte[] RESPONSE_ON = new byte[]{(byte) 0x53, (byte) 0x09, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xE0, (byte) 0xF2, (byte) 0x01, (byte) 0x35};
    final byte[] RESPONSE_SPEED1 = new byte[]{(byte) 0x53, (byte) 0x09, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xE0, (byte) 0xA0, (byte) 0xA1, (byte) 0x83};
    final byte[] RESPONSE_SPEED2 = new byte[]{(byte) 0x53, (byte) 0x09, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xE0, (byte) 0xA0, (byte) 0xA2, (byte) 0x84};
    final byte[] RESPONSE_SPEED3 = new byte[]{(byte) 0x53, (byte) 0x09, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xE0, (byte) 0xA0, (byte) 0xA3, (byte) 0x85};
    final byte[] RESPONSE_SPEED4 = new byte[]{(byte) 0x53, (byte) 0x09, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xE0, (byte) 0xA0, (byte) 0xA4, (byte) 0x86};
    final byte[] RESPONSE_SPEED5 = new byte[]{(byte) 0x53, (byte) 0x09, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xE0, (byte) 0xA0, (byte) 0xA5, (byte) 0x87};
    final byte[] RESPONSE_SPEED6 = new byte[]{(byte) 0x53, (byte) 0x09, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xE0, (byte) 0xA0, (byte) 0xA6, (byte) 0x88};
    final byte[] RESPONSE_SPEED7 = new byte[]{(byte) 0x53, (byte) 0x09, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xE0, (byte) 0xA0, (byte) 0xA7, (byte) 0x89};
    final byte[] RESPONSE_SPEED8 = new byte[]{(byte) 0x53, (byte) 0x09, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xE0, (byte) 0xA0, (byte) 0xA8, (byte) 0x8A};
    final byte[] RESPONSE_NORMAL_MODE = new byte[]{(byte) 0x53, (byte) 0x09, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xE0, (byte) 0xB0, (byte) 0xB1, (byte) 0xA3};
    final byte[] RESPONSE_NATURAL_MODE = new byte[]{(byte) 0x53, (byte) 0x09, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xE0, (byte) 0xB0, (byte) 0xB2, (byte) 0xA4};
    final byte[] RESPONSE_NIGHT_MODE = new byte[]{(byte) 0x53, (byte) 0x09, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xE0, (byte) 0xB0, (byte) 0xB3, (byte) 0xA5};
    final byte[] RESPONSE_SMART_MODE = new byte[]{(byte) 0x53, (byte) 0x09, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xE0, (byte) 0xB0, (byte) 0xB4, (byte) 0xA6};
    final byte[] RESPONSE_SWING_OFF = new byte[]{(byte) 0x53, (byte) 0x09, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xE0, (byte) 0xF1, (byte) 0x00, (byte) 0x33};
    final byte[] RESPONSE_SWING_ON = new byte[]{(byte) 0x53, (byte) 0x09, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xE0, (byte) 0xF1, (byte) 0x01, (byte) 0x34};
    final byte[] RESPONSE_SMART_TIMER_OFF = new byte[]{(byte) 0x53, (byte) 0x09, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xE0, (byte) 0xF3, (byte) 0x00, (byte) 0xA6};
    final byte[] RESPONSE_SMART_TIMER_ON = new byte[]{(byte) 0x53, (byte) 0x09, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xE0, (byte) 0xF3, (byte) 0x01, (byte) 0xA6};
    /**
     * Only a four-byte prefix, so compare accepts any frame that starts with these bytes, whatever
     * follows. setUi then reads fields 4 to 13. Positions the device did not fill read as "0",
     * because each message is copied into a zeroed 32-byte buffer.
     */
    final byte[] RESPONSE_STATUS = new byte[]{(byte) 0x53, (byte) 0x0F, (byte) 0x06, (byte) 0x00};

    /*******************
     View Elements
     *******************/
    /**
     Views
     */
    Button proButton;
    Button powerButton;
    Button speedButton;
    Button increaseSpeedButton;
    Button decreaseSpeedButton;
    Button smartModeButton;
    Button setTimerButton;
    Button modeButton;
    Button swingButton;
    Button turboButton;

    ImageView menuButtonImageView;
    ImageView mainLogoImageView;
    ImageView normalModeImageView;
    ImageView naturalModeImageView;
    ImageView nightModeImageView;
    ImageView smartModeImageView;
    ImageView swingImageView;
    TextView temperatureValueTextView;
    ImageView smartTimerImageView;
    ImageView timerImageView;


    /**
     * Tapping the LCD area asks for status and reconnects; setButtonsView only toggles whether it
     * is enabled.
     */
    LinearLayout lcdSheet;
    ImageView connectionStatusImageView;
    TextView connectionStatusTextView;
    TextView fanSpeedValueTextView;
    ImageView fanBlade0ImageView;
    ImageView fanBlade1ImageView;
    ImageView fanBlade2ImageView;
    ImageView fanBlade3ImageView;
    ImageView fanBlade4ImageView;
    ImageView fanBlade5ImageView;
    ImageView fanBlade6ImageView;
    /**
     * The only fan image that setFanSpeedView spins, dims and stops.
     */
    ImageView fanBladesImageView;

    TextView timerValueTextView;

    TableRow timerTableRow;
    TableRow fanBladesTableRow;

    DrawerLayout mDrawerLayout;
    LinearLayout navigationDrawer;

    /**
     Nav Elements
     */
    TableRow connectionModeTableRow;
    TableRow changeDevicePassTableRow;
    TableRow smartConfigTableRow;
    TableRow aboutTableRow;
    TableRow exitTableRow;

    TextView connectionModeTextView;
    TextView connectionModeValueTextView;
    TextView changeDevicePassTextView;
    TextView smartConfigTextView;
    TextView qrCodeScannerTextView;
    TextView qrCodeGeneratorTextView;
    TextView resetFactoryTextView;
    TextView aboutTextView;
    TextView exitTextView;
    TextView appVersionTextView;


    /**
     Android Animation
     */
    Animation rotateAnimation;
    Animation buttonAnimation;
    Animation logoAnimation;
    Animation blinkAnimation;

    /*****************
     METHODS
     *****************/

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        /**
         初始化网络环境
         */
        FanNetworkRouter.init(this);
        // The layout goes in before initElements, whose findViewById lookups would find nothing
        // without it.
        setContentView(R.layout.activity_main);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        initElements();
        initAnimations();
        // The wait dialog is created before connectToDevice, so waitingAlertDialog already exists
        // when the first frame arrives and onReceiveMessages closes it.
        showWaiting();
        connectToDevice();

        // Asks for status after 1.2 s. onConnectionSuccess queues another request once the socket
        // connects, so two requests can go out at start-up.
        new StatusRequestThread().start();
    }

    /**
     * 状态请求线程：稍后向设备请求当前状态
     */
    private class StatusRequestThread extends Thread {
        @Override
        public void run() {
            try {
                // The request is queued on the executor behind the connect from connectToDevice,
                // and sendMessage then waits up to 5 s more for the link. An interrupted sleep or
                // any other exception ends the thread without a trace.
                sleep(1200);
                sendMessage(COMMAND_STATUS_REQUEST);
            } catch (Exception e) {
            }
        }
    }

    /**
     Connects to the fan over TCP, using the address of the stored connection mode.
     */
    public void connectToDevice() {
        try {
            // Both reads fall back to "ACCESS_POINT_MODE", so with nothing stored the fixed
            // default address from DefaultValues is used.
            if(Paper.book().read("device_connection_mode", "ACCESS_POINT_MODE").equals("ACCESS_POINT_MODE")) {
                DEVICE_IP_ADDRESS = DefaultValues.SERVER_DEFAULT_ADDRESS;
            } else if(Paper.book().read("device_connection_mode", "ACCESS_POINT_MODE").equals("STATION_MODE")) {
                // Empty when no QR code has stored an address, as after resetFactory.
                DEVICE_IP_ADDRESS = Paper.book().read("SERVER_ADDRESS", "");
            }
            // Queued on the single worker thread, so the connect keeps its order with every queued
            // send. onConnectionFailed calls this method again, so each reported failure queues
            // another attempt straight away.
            executor.execute(this::connectTcpClient);
        } catch (Exception e) {
            Log.e("connectToDevice", e.toString());
        }
    }

    /**
     * 工作线程
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * 设备端口
     */
    private final static int ADDRESS_PORT = DefaultValues.SERVER_PORT;

    /**
     * TCP 客户端
     */
    private TcpNioClient tcpNioClient;

    /**
     * 消息解析器
     */
    private BaseMessageProcessor mMessageProcessor = new BaseMessageProcessor() {
        @Override
        public void onReceiveMessages(BaseClient client, LinkedList<Message> messages) {
            try {
                // Each message is copied to the start of a fresh buffer, so parseData reads it
                // from offset 0. Unused tail bytes stay 0 and show up as "0" fields in the hex
                // string. A message of more than 32 bytes throws, the catch below logs it, and
                // the rest of the batch is skipped.
                for (int i = 0; i < messages.size(); i ++) {
                    byte [] data = new byte[32];
                    int bIndex = 0;
                    /**
                     * 取出每段消息体重的数据得出数据结果，接下来完成UI的重绘
                    */
                    Message msg = messages.get(i);
                    for (int j = msg.offset; j< msg.offset + msg.length; j ++ ) {
                        data[bIndex]= msg.data[j];
                        bIndex ++;
                    }
                    /**
                     * UI刷新
                     */
                    parseData(data, msg.length);
                    // Any frame, not only a status frame, closes the wait dialog. The reference
                    // was set by showWaiting before the connection was started, or again after a
                    // power-on press.
                    if(waitingAlertDialog.isShowing()){
                        waitingAlertDialog.dismiss();
                    }
                }
            } catch (Exception e) {
                Log.e("onReceiveMessages", e.toString());
            }
        }
    };

    /**
     * 初始化连接监听器
     */
    private IConnectListener mConnectResultListener = new IConnectListener() {
        @Override
        public void onConnectionSuccess() {
            System.out.println("onConnectionSuccess");

            /**
             * 连接成功之后发送请求，结束后结束进度条，UI刷新
             */
            try {
                // A separate thread holds the 1.2 s pause so the library callback returns at once.
                // The request then waits on the executor like any other send.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            sleep(1200);
                            sendMessage(COMMAND_STATUS_REQUEST);
                        } catch (Exception e) {
                        }
                    }
                }.start();

            } catch (Exception e) {
                Log.e("stt-req aftr cnctd", e.toString());
            }

        }

        @Override
        public void onConnectionFailed() {
            // Retries with no delay by calling connectToDevice, which rereads the stored mode and
            // queues connectTcpClient again.
            System.out.println("onConnectionFailed");

            /**
             * 连接失败发起重连请求
             */
            connectToDevice();
        }
    };

    /**
     * 连接工具
     */
    void connectTcpClient() {
        /**
         * 设置连接地址和端口
         */
        TcpAddress tcpAddress = new TcpAddress(DEVICE_IP_ADDRESS, ADDRESS_PORT);
        // Every call runs on the executor thread, from connectToDevice or from sendMessage, so two
        // calls never build a client at the same time. The client is built only once, with the
        // address current then, and later calls reuse it and that address. The flows that change
        // the address close the app, so a new address is used at the next launch.
        if (null == tcpNioClient) {
            tcpNioClient = new TcpNioClient(mMessageProcessor, mConnectResultListener);
            tcpNioClient.setConnectAddress(new TcpAddress[]{tcpAddress});
        }
        tcpNioClient.connect();
    }

    /**
     * 发送消息
     * @param data
     */
    public void sendMessage(byte [] data){

        try {
            // The single-thread executor runs sends and connects one at a time, in the order they
            // were queued. A send that is waiting for the link holds back everything queued after
            // it.
            executor.execute(() -> {
                // If connected, the frame is sent at once. If the client exists but is down, it is
                // asked to reconnect; if there is no client yet, one is built and connected on
                // this same thread. Both of these cases fall through to the wait below.
                if (null != tcpNioClient) {
                    if (tcpNioClient.isConnected()) {
                        mMessageProcessor.send(tcpNioClient, data);
                        Log.d("sendMessage", "success!");
                        return;
                    } else {
                        //reconnect
                        tcpNioClient.reconnect();
                    }
                } else {
                    //connect to tcp server
                    connectTcpClient();
                }


                // wait up to 50 x 100 ms for the connection
                int count = 50;
                // A frame that gives up here is dropped, not kept for later; the next command
                // starts its own wait. A link that comes up in time is noticed right after a 100
                // ms sleep, and the frame goes out below.
                while (true) {
                    SystemClock.sleep(100);
                    if (tcpNioClient != null && tcpNioClient.isConnected()) {
                        break;
                    }
                    if (--count <= 0) {
                        Log.e("sendMessage", "command not sent: fan TCP connection unavailable after 5 seconds");
                        return;
                    }
                }
                mMessageProcessor.send(tcpNioClient, data);
                Log.d("sendMessage", "success!");

            });
        } catch (Exception e) {
            Log.e("sendMessage", e.toString());
        }
    }


    public void disConnect(){
       tcpNioClient.disconnect();
    }

    /**
     Initial Android Animation
     */
    void initAnimations() {
        // rotateAnimation is one shared object; setFanSpeedView changes its duration before each
        // restart.
        rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_rotate);
        buttonAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_button);
        logoAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_logo);
        blinkAnimation = AnimationUtils.loadAnimation(this, R.anim.anim_blink);
    }

    void setButtonsClickable(boolean flag) {
        this.runOnUiThread(() -> {
            proButton.setClickable(flag);
            smartModeButton.setClickable(flag);
            modeButton.setClickable(flag);
            powerButton.setClickable(flag);
            setTimerButton.setClickable(flag);
            speedButton.setClickable(flag);
            swingButton.setClickable(flag);
            normalModeImageView.setClickable(flag);
            naturalModeImageView.setClickable(flag);
            nightModeImageView.setClickable(flag);
            smartModeImageView.setClickable(flag);
            fanBladesTableRow.setClickable(flag);
            timerTableRow.setClickable(flag);
            swingImageView.setClickable(flag);
            smartTimerImageView.setClickable(flag);
            timerImageView.setClickable(flag);
        });
    }


    /**
     * Dims or restores the controls, and also zeroes the mode, speed and timer views, which
     * through their setters sets fanSpeed and timerValue to 0. setUi calls this before its other
     * switches, which then draw the device's values on top.
     */
    void setButtonsView(boolean flag) {
        float btnAlpha;
        if (flag) {
            btnAlpha = 1.0f;
        } else {
            btnAlpha = 0.5f;
        }
        try {
            //off all modes and states on view
            setModeView((byte) 0);
            setFanSpeedView(0);
            // With the controls enabled, swing is drawn as on until the swing field of a status
            // frame is applied.
            setSwingView(flag);
            setTimerView(0);
            //set boolean
            normalModeImageView.setEnabled(flag);
            naturalModeImageView.setEnabled(flag);
            nightModeImageView.setEnabled(flag);
            timerTableRow.setEnabled(flag);
            fanBladesTableRow.setEnabled(flag);
            swingImageView.setEnabled(flag);
            lcdSheet.setEnabled(flag);

            speedButton.setEnabled(flag);
            speedButton.setAlpha(btnAlpha);
            setTimerButton.setEnabled(flag);
            setTimerButton.setAlpha(btnAlpha);
            modeButton.setEnabled(flag);
            modeButton.setAlpha(btnAlpha);
            increaseSpeedButton.setEnabled(flag);
            increaseSpeedButton.setAlpha(btnAlpha);
            decreaseSpeedButton.setEnabled(flag);
            decreaseSpeedButton.setAlpha(btnAlpha);
            swingButton.setEnabled(flag);
            swingButton.setAlpha(btnAlpha);
            turboButton.setEnabled(flag);
            turboButton.setAlpha(btnAlpha);
        } catch (Exception e) {
            Log.e("??????", e.toString());
        }
    }

    /**
     * The flag and icon change before the device answers; the next status frame overwrites both.
     */
    void setSwing() {
        if (swingFlag) {
            swingFlag = false;
            sendMessage(COMMAND_SWING_OFF);
        } else {
            swingFlag = true;
            sendMessage(COMMAND_SWING_ON);
        }
        setSwingView(swingFlag);
    }

    void setSwingView(boolean flag) {
        if (flag) {
            swingImageView.setAlpha(1.0f);
        } else {
            swingImageView.setAlpha(0.4f);
        }
    }

    /**
     * Steps mode, sends its frame and lights its icon. The mode icons set mode to one below their
     * target before calling this.
     */
    void setMode() {
        mode++;
        // Both sides of the single | are evaluated; either way a value outside 1..4 becomes 1, so
        // pressing the mode button at 4 gives 5 and then 1.
        if (mode > MAX_MODE | mode < 1) {
            mode = 1;
        }
        switch (mode) {
            case 1:
                sendMessage(COMMAND_NORMAL_MODE);
                break;
            case 2:
                sendMessage(COMMAND_NATURAL_MODE);
                break;
            case 3:
                sendMessage(COMMAND_SLEEP_MODE);

                break;
            case 4:
                sendMessage(COMMAND_SMART_MODE);

                break;
            default:
                break;
        }
        setModeView(mode);
    }

    /**
     * Every icon drops to 0.4 and smartModeFlag to false first, so only the icon for tempMode ends
     * up lit. A tempMode of 0, or any value above 4, leaves all four dim and the flag false.
     */
    void setModeView(byte tempMode) {
        normalModeImageView.setAlpha(0.4f);
        naturalModeImageView.setAlpha(0.4f);
        nightModeImageView.setAlpha(0.4f);
        smartModeImageView.setAlpha(0.4f);
        smartModeFlag = false;
        switch (tempMode) {
            case 0:
                normalModeImageView.setAlpha(0.4f);
                smartModeFlag = false;

                break;
            case 1:
                normalModeImageView.setAlpha(1.0f);
                smartModeFlag = false;

                break;
            case 2:
                naturalModeImageView.setAlpha(1.0f);
                smartModeFlag = false;

                break;
            case 3:
                nightModeImageView.setAlpha(1.0f);
                smartModeFlag = false;

                break;
            case 4:
                smartModeFlag = true;

                smartModeImageView.setAlpha(1.0f);
            default:
                break;
        }
    }

    /**
     * Clamps fanSpeed into 1..8, sends the matching frame and redraws at once, without waiting for
     * a reply.
     */
    void setFanSpeed() {

        // Anything up to 1, including 0 from a stopped report, becomes 1, and 9 or more also
        // becomes 1. So a step up from 8 makes 9, which is sent as speed 1.
        if (fanSpeed <= 1) {
            fanSpeed = 1;
        } else if (fanSpeed >= MAX_FAN_SPEED) {
            fanSpeed = 1;
        }
        switch (fanSpeed) {
            case 1:
                sendMessage(COMMAND_SPEED1);
                break;
            case 2:
                sendMessage(COMMAND_SPEED2);
                break;
            case 3:
                sendMessage(COMMAND_SPEED3);
                break;
            case 4:
                sendMessage(COMMAND_SPEED4);
                break;
            case 5:
                sendMessage(COMMAND_SPEED5);
                break;
            case 6:
                sendMessage(COMMAND_SPEED6);
                break;
            case 7:
                sendMessage(COMMAND_SPEED7);
                break;
            case 8:
                sendMessage(COMMAND_SPEED8);
                break;
            default:
                break;
        }
        // The view setter also writes fanSpeed, keeping the field and the screen in step.
        setFanSpeedView(fanSpeed);
    }

    void setFanSpeedView(int tempFanSpeed) {
        // Written even with power off, so the next step starts from the value stored here.
        fanSpeed = (byte) tempFanSpeed;
        try {
            if (powerStatus) {
                // The number only shows in mode 1; the other modes show "-" while the blades still
                // spin at this speed.
                if (mode == 1) {
                    fanSpeedValueTextView.setText(String.valueOf(tempFanSpeed));
                } else {
                    fanSpeedValueTextView.setText("-");
                }
                // The spin period is 3100 ms minus 300 ms per speed step: 3100 ms at 0, 1900 ms at
                // 4 and 700 ms at 8, so a higher speed turns faster. Values outside 0..8 leave the
                // running animation alone.
                switch (tempFanSpeed) {
                    case 0:
                        fanSpeedValueTextView.setAlpha(1.0f);
                        fanBladesImageView.setAlpha(1.0f);
                        rotateAnimation.setDuration(3100);
                        fanBladesImageView.startAnimation(rotateAnimation);
                        break;
                    case 1:
                        fanSpeedValueTextView.setAlpha(1.0f);
                        fanBladesImageView.setAlpha(1.0f);
                        rotateAnimation.setDuration(2800);
                        fanBladesImageView.startAnimation(rotateAnimation);
                        break;
                    case 2:
                        fanSpeedValueTextView.setAlpha(1.0f);
                        fanBladesImageView.setAlpha(1.0f);
                        rotateAnimation.setDuration(2500);
                        fanBladesImageView.startAnimation(rotateAnimation);
                        break;
                    case 3:
                        fanSpeedValueTextView.setAlpha(1.0f);
                        fanBladesImageView.setAlpha(1.0f);
                        rotateAnimation.setDuration(2200);
                        fanBladesImageView.startAnimation(rotateAnimation);
                        break;
                    case 4:
                        fanSpeedValueTextView.setAlpha(1.0f);
                        fanBladesImageView.setAlpha(1.0f);
                        rotateAnimation.setDuration(1900);
                        fanBladesImageView.startAnimation(rotateAnimation);
                        break;
                    case 5:
                        fanSpeedValueTextView.setAlpha(1.0f);
                        fanBladesImageView.setAlpha(1.0f);
                        rotateAnimation.setDuration(1600);
                        fanBladesImageView.startAnimation(rotateAnimation);
                        break;
                    case 6:
                        fanSpeedValueTextView.setAlpha(1.0f);
                        fanBladesImageView.setAlpha(1.0f);
                        rotateAnimation.setDuration(1300);
                        fanBladesImageView.startAnimation(rotateAnimation);
                        break;
                    case 7:
                        fanSpeedValueTextView.setAlpha(1.0f);
                        fanBladesImageView.setAlpha(1.0f);
                        rotateAnimation.setDuration(1000);
                        fanBladesImageView.startAnimation(rotateAnimation);
                        break;
                    case 8:
                        fanSpeedValueTextView.setAlpha(1.0f);
                        fanBladesImageView.setAlpha(1.0f);
                        rotateAnimation.setDuration(700);
                        fanBladesImageView.startAnimation(rotateAnimation);
                        break;
                    default:
                        break;
                }
            } else {
                // With power off the blades stop and dim, whatever speed is stored.
                fanSpeedValueTextView.setAlpha(0.5f);
                fanBladesImageView.setAlpha(0.5f);
                fanBladesImageView.clearAnimation();
                fanSpeedValueTextView.setText("-");
            }
        } catch (Exception e) {
            Log.e("setFanSpeedView", e.toString());
        }
    }

    void initElements() {
        numericalFont = Typeface.createFromAsset(getAssets(), "DS-DIGI.TTF");
        iranSansFont = Typeface.createFromAsset(getAssets(), "IRANSansMobileFaNum.ttf");
        mDrawerLayout = findViewById(R.id.mainActivityLayout);
        navigationDrawer = findViewById(R.id.navigation_drawer_id);
        connectionModeTableRow = findViewById(R.id.connection_mode_tableRow);
        changeDevicePassTableRow = findViewById(R.id.change_device_pass_tableRow);
        smartConfigTableRow = findViewById(R.id.smart_config_tableRow);
        aboutTableRow = findViewById(R.id.about_tableRow);
        exitTableRow = findViewById(R.id.exit_tableRow);
        connectionModeTextView = findViewById(R.id.connection_mode_textView);
        connectionModeValueTextView = findViewById(R.id.connection_mode_value_textView);
        changeDevicePassTextView = findViewById(R.id.change_device_pass_textView);
        smartConfigTextView = findViewById(R.id.smart_config_textView);
        qrCodeScannerTextView = findViewById(R.id.qr_code_scanner_textView);
        qrCodeGeneratorTextView = findViewById(R.id.qr_code_generator_textView);
        resetFactoryTextView = findViewById(R.id.reset_factory_textView);
        aboutTextView = findViewById(R.id.about_textView);
        exitTextView = findViewById(R.id.exit_textView);
        appVersionTextView = findViewById(R.id.version_textView);
        lcdSheet = findViewById(R.id.lcd_sheet);
        menuButtonImageView = findViewById(R.id.menu_button_imageView);
        mainLogoImageView = findViewById(R.id.main_logo_imageView);
        normalModeImageView = findViewById(R.id.normal_mode_imageView);
        naturalModeImageView = findViewById(R.id.natural_mode_imageView);
        nightModeImageView = findViewById(R.id.sleep_mode_imageView);
        smartModeImageView = findViewById(R.id.smart_mode_imageView);
        swingImageView = findViewById(R.id.swing_imageView);
        temperatureValueTextView = findViewById(R.id.temperature_value_textView);
        smartTimerImageView = findViewById(R.id.smart_timer_imageView);
        timerImageView = findViewById(R.id.timer_imageView);
        proButton = findViewById(R.id.program_button);
        powerButton = findViewById(R.id.power_button);
        speedButton = findViewById(R.id.speed_button);
        increaseSpeedButton = findViewById(R.id.increase_speed_button);
        decreaseSpeedButton = findViewById(R.id.decrease_speed_button);
        smartModeButton = findViewById(R.id.smart_mode_button);
        setTimerButton = findViewById(R.id.timer_button);
        modeButton = findViewById(R.id.mode_button);
        swingButton = findViewById(R.id.swing_button);
        turboButton = findViewById(R.id.turbo_button);
        connectionStatusImageView = findViewById(R.id.connection_status_imageView);
        connectionStatusTextView = findViewById(R.id.connection_status_textView);
        fanBladesImageView = findViewById(R.id.fan_imageView);
        fanSpeedValueTextView = findViewById(R.id.fan_speed_value_textView);

        fanBlade0ImageView = findViewById(R.id.fan_0_imageView);
        fanBlade1ImageView = findViewById(R.id.fan_1_imageView);
        fanBlade2ImageView = findViewById(R.id.fan_2_imageView);
        fanBlade3ImageView = findViewById(R.id.fan_3_imageView);
        fanBlade4ImageView = findViewById(R.id.fan_4_imageView);
        fanBlade5ImageView = findViewById(R.id.fan_5_imageView);
        fanBlade6ImageView = findViewById(R.id.fan_6_imageView);
        timerValueTextView = findViewById(R.id.timer_value_textView);
        timerValueImageView[0] = findViewById(R.id.smart_timer_circle_0_imageView);
        timerValueImageView[1] = findViewById(R.id.smart_timer_circle_1_imageView);
        timerValueImageView[2] = findViewById(R.id.smart_timer_circle_2_imageView);
        timerValueImageView[3] = findViewById(R.id.smart_timer_circle_3_imageView);
        timerValueImageView[4] = findViewById(R.id.smart_timer_circle_4_imageView);
        timerValueImageView[5] = findViewById(R.id.smart_timer_circle_5_imageView);
        timerValueImageView[6] = findViewById(R.id.smart_timer_circle_6_imageView);
        timerValueImageView[7] = findViewById(R.id.smart_timer_circle_7_imageView);
        timerValueImageView[8] = findViewById(R.id.smart_timer_circle_8_imageView);
        timerValueImageView[9] = findViewById(R.id.smart_timer_circle_9_imageView);
        timerValueImageView[10] = findViewById(R.id.smart_timer_circle_10_imageView);
        timerValueImageView[11] = findViewById(R.id.smart_timer_circle_11_imageView);
        timerValueImageView[12] = findViewById(R.id.smart_timer_circle_12_imageView);
        timerTableRow = findViewById(R.id.timer_tableRow);
        fanBladesTableRow = findViewById(R.id.fan_blades_tableRow);

        fanSpeedValueTextView.setTypeface(numericalFont);
        timerValueTextView.setTypeface(numericalFont);
        temperatureValueTextView.setTypeface(numericalFont);
        connectionModeTextView.setTypeface(iranSansFont);
        connectionModeValueTextView.setTypeface(iranSansFont);
        changeDevicePassTextView.setTypeface(iranSansFont);
        smartConfigTextView.setTypeface(iranSansFont);
        qrCodeScannerTextView.setTypeface(iranSansFont);
        qrCodeGeneratorTextView.setTypeface(iranSansFont);
        resetFactoryTextView.setTypeface(iranSansFont);
        aboutTextView.setTypeface(iranSansFont);
        exitTextView.setTypeface(iranSansFont);
        // getVersion returns "-" when the package info cannot be read, which shows as "V-".
        appVersionTextView.setText("V" + getVersion());

        // Same default as connectToDevice, so with nothing stored the label shows the direct
        // access-point wording.
        if(Paper.book().read("device_connection_mode", "ACCESS_POINT_MODE").equals("ACCESS_POINT_MODE")) {
            connectionModeValueTextView.setText("مستقیم");
        } else if(Paper.book().read("device_connection_mode", "ACCESS_POINT_MODE").equals("STATION_MODE")) {
            connectionModeValueTextView.setText("از طریق مودم");
        }

        connectionModeTableRow.setOnClickListener(v -> selectConnectionMode());

        changeDevicePassTableRow.setOnClickListener(v -> changeUsernamePassword());

        smartConfigTableRow.setOnClickListener(v -> {

            Sweetalert alert = new Sweetalert(this, Sweetalert.WARNING_TYPE);
            alert.setTitleText("پیکربندی هوشمند!")
                    .setContentText("آیا از اجرای این فرایند اطمینان دارید؟")
                    .showConfirmButton(true)
                    .showCancelButton(true)
                    .setCancelText(" لغو ")
                    .setConfirmText("تایید")
                    .setCancelClickListener(Sweetalert::cancel)
                    .setConfirmClickListener(sweetAlertDialog -> {
                        // The smart-config frame is only queued here. The next screen starts at
                        // once, and alertDialogSeen keeps the link warning from opening over it.
                        sendMessage(COMMAND_SMART_CONFIG);
                        alertDialogSeen = true;
                        Intent intent = new Intent(MainActivity.this, StationConfigActivity.class);
                        startActivity(intent);
                        sweetAlertDialog.dismiss();
                    })
                    .show();

            // The alert's two buttons are recoloured from DefaultValues after show(); each
            // Sweetalert in this class repeats this step.
            Button cancelButton = alert.findViewById(R.id.cancel_button);
            cancelButton.setBackgroundColor(Color.parseColor(DefaultValues.sweetAlertCancelButtonColor));
            Button confirmButton = alert.findViewById(R.id.confirm_button);
            confirmButton.setBackgroundColor(Color.parseColor(DefaultValues.sweetAlertConfirmButtonColor));
        });

        qrCodeGeneratorTextView.setOnClickListener(v -> {
            Intent intent = new Intent(MainActivity.this, QrCodeGenertorActivity.class);
            startActivity(intent);
        });

        // The scan result comes back through onActivityResult, where
        // IntentIntegrator.parseActivityResult reads it.
        qrCodeScannerTextView.setOnClickListener(v -> {
            IntentIntegrator qrScan = new IntentIntegrator(MainActivity.this);
            qrScan.initiateScan();
        });

        resetFactoryTextView.setOnClickListener(v -> {
            Sweetalert alert = new Sweetalert(this, Sweetalert.WARNING_TYPE);
            alert.setTitleText("آیا از ریست کردن تنظیمات اطمینان دارید؟")
                    .setContentText("با تایید اینکار فقط تنظیمات مربوط به این نرم افزار به حالت اول باز میگردد.")
                    .setCancelText(" لغو ")
                    .setConfirmText("تایید")
                    .showConfirmButton(true)
                    .showCancelButton(true)
                    .setCancelClickListener(Sweetalert::cancel)
                    .setConfirmClickListener(sweetAlertDialog -> {
                        // Order: the defaults are written, the saved access-point network is
                        // removed, then the app closes after a 5 s countdown, so the next launch
                        // reads the defaults.
                        resetFactory();
                        alertDialogSeen = true;
                        disconnect();
                        sweetAlertDialog.dismiss();
                        waitingToCloseApp(5000);
                    })
                    .show();
            Button cancelButton = alert.findViewById(R.id.cancel_button);
            cancelButton.setBackgroundColor(Color.parseColor(DefaultValues.sweetAlertCancelButtonColor));
            Button confirmButton = alert.findViewById(R.id.confirm_button);
            confirmButton.setBackgroundColor(Color.parseColor(DefaultValues.sweetAlertConfirmButtonColor));
        });

        aboutTableRow.setOnClickListener(v -> {
            Sweetalert alert = new Sweetalert(this, 4);
            alert.setTitleText("سازندگان نرم\u200cافزار")
                    .showConfirmButton(true)
                    .setConfirmText("بستن")
                    .setContentText("طراحی، ایجاد و توسعه توسط\n" +
                                    "تیم تحقیقات و مهندسی آسمان\u200cتک\n\n" +

                                    "این نرم\u200cافزار با هدف ارتقای تجربه محصولات هوشمند آسمان\u200cتک ایجاد شده است.\n\n" +

                                    "ارتباط برای پیشنهادها و پیگیری\u200cهای آینده:\n" +
                                    "\u200esupport@asemantech.example\u200e\n" +
                                    "\u200eInstagram: @asemantech.support\u200e")
                    .setCancelClickListener(Dialog::dismiss)
                    .show();

            Button cancelButton = alert.findViewById(R.id.cancel_button);
            cancelButton.setBackgroundColor(Color.parseColor(DefaultValues.sweetAlertCancelButtonColor));
            Button confirmButton = alert.findViewById(R.id.confirm_button);
            confirmButton.setBackgroundColor(Color.parseColor(DefaultValues.sweetAlertConfirmButtonColor));
        });

        exitTextView.setOnClickListener(v -> {
            // Goes through onBackPressed, so leaving from the menu asks for the same confirmation.
            onBackPressed();
        });

        /**
         * UI点击事件
         */
        lcdSheet.setOnClickListener(v -> {
            // The status request is queued first, so it tries the existing client for up to 5 s
            // before the connect that connectToDevice queues after it.
            sendMessage(COMMAND_STATUS_REQUEST);
            connectToDevice();
        });

        menuButtonImageView.setOnClickListener(v -> mDrawerLayout.openDrawer(navigationDrawer));

        mainLogoImageView.setOnClickListener(v -> {
            mainLogoImageView.startAnimation(logoAnimation);
            sendMessage(COMMAND_STATUS_REQUEST);
            connectToDevice();
        });

        // Each mode icon presets mode to one below its target, so setMode's increment lands on it:
        // 0 becomes normal 1, 1 becomes natural 2, and 2 becomes sleep 3.
        normalModeImageView.setOnClickListener(v -> {
            mode = 0;
            setMode();
        });

        naturalModeImageView.setOnClickListener(v -> {
            mode = 1;
            setMode();
        });

        nightModeImageView.setOnClickListener(v -> {
            mode = 2;
            setMode();
        });

        // These icons forward to the matching button with callOnClick, so they share its handler,
        // button animation included.
        smartModeImageView.setOnClickListener(v -> smartModeButton.callOnClick());

        fanBladesTableRow.setOnClickListener(v -> speedButton.callOnClick());

        smartTimerImageView.setOnClickListener(v -> proButton.callOnClick());

        timerImageView.setOnClickListener(v -> setTimerButton.callOnClick());

        swingImageView.setOnClickListener(v -> swingButton.callOnClick());

        proButton.setOnClickListener(v -> {
            proButton.startAnimation(buttonAnimation);
            smartTimerSetting();
        });
        // Returning true consumes the long press, so the short-click dialog does not open as well.
        // With no smart timer reported, nothing is sent and hourBlock keeps its choices.
        proButton.setOnLongClickListener(v -> {
            if (!deviceSmartTimerValue.equals("0000")) { //هر چیزی بجز 0000 باشد یعنی تایمر فعال است
                sendMessage(COMMAND_RESET_PRO_TIMER);
                for (int i = 0; i < 12; i++) {
                    hourBlock[i] = false;
                }
            }
            return true;
        });

        speedButton.setOnClickListener(v -> {
            // In normal mode a press steps the speed. The single & evaluates both sides, and from
            // 0 the guard fails, so setFanSpeed lifts it to 1. From 8 the step gives 9, which
            // setFanSpeed sends as 1.
            if (mode == 1) {
                speedButton.startAnimation(buttonAnimation);
                if (fanSpeed < MAX_FAN_SPEED & fanSpeed >= 1) {
                    fanSpeed += 1;
                }
                setFanSpeed();
            } else {
                // In the other modes a press lights the normal icon and resends the current speed
                // without stepping it; the mode field is not changed here.
                if (mode == 2 | mode == 3 | mode == 4) {
                    speedButton.startAnimation(buttonAnimation);
                    setModeView((byte) 1);
                    setFanSpeed();
                }
            }
        });

        // Same step as the speed button, but in every mode and without the animation; at 8 it
        // wraps to 1.
        increaseSpeedButton.setOnClickListener(v -> {
            if (fanSpeed < MAX_FAN_SPEED & fanSpeed >= 1) {
                fanSpeed += 1;
            }
            setFanSpeed();
        });

        decreaseSpeedButton.setOnClickListener(v -> {
            // Stops at 1: there the guard fails and speed 1 is sent again.
            if (fanSpeed <= MAX_FAN_SPEED & fanSpeed > 1) {
                fanSpeed -= 1;
            }
            setFanSpeed();
        });

        smartModeButton.setOnClickListener(v -> {
            smartModeButton.startAnimation(buttonAnimation);
            // The choice depends on smartModeFlag, which a status frame may have changed since the
            // last press.
            if (!smartModeFlag) {
                sendMessage(COMMAND_SMART_ON);
                smartModeFlag = true;
                setModeView((byte) 4);
            } else {
                sendMessage(COMMAND_SMART_OFF);
                smartModeFlag = false;
                // Turning smart off lights the normal icon only while powered; the mode field is
                // not changed.
                if (powerStatus) {
                    setModeView((byte) 1);
                } else {
                    setModeView((byte) 0);
                }
            }
        });

        setTimerButton.setOnClickListener(v -> {
            setTimerButton.startAnimation(buttonAnimation);
            timerImageView.setAlpha(1.0f);
            smartTimerImageView.setAlpha(0.5f);
            setTimer();
            // timerValue is read after setTimer, so the blink follows the new value; stepping from
            // 12 to 0 stops it.
            if (timerValue != 0) {
                timerImageView.startAnimation(blinkAnimation);
            } else {
                timerImageView.clearAnimation();
            }
        });

        modeButton.setOnClickListener(v -> {
            modeButton.startAnimation(buttonAnimation);
            setMode();
        });
        modeButton.setOnLongClickListener(v -> {
            // nightModeFlag follows the night/smart field of each status frame (see setUi).
            if (nightModeFlag) {
                sendMessage(COMMAND_NIGHT_OFF);
                nightModeFlag = false;
                Toast.makeText(getApplicationContext(), "Night Mode: غیر فعال", Toast.LENGTH_LONG).show();
            } else {
                sendMessage(COMMAND_NIGHT_ON);
                nightModeFlag = true;
                Toast.makeText(getApplicationContext(), "Night Mode: فعال", Toast.LENGTH_LONG).show();
            }
            return true;
        });

        powerButton.setOnClickListener(v -> {
            powerButton.startAnimation(buttonAnimation);
            // Power-on also shows the wait dialog and asks for status 1.2 s later. Power-off only
            // sends the frame; powerStatus and the icon change when a status frame reports it.
            if (!powerStatus) {
                sendMessage(COMMAND_ON);
                new StatusRequestThread().start();
                showWaiting();
            } else {
                sendMessage(COMMAND_OFF);
            }
        });

        swingButton.setOnClickListener(v -> {
            swingButton.startAnimation(buttonAnimation);
            setSwing();
        });

        turboButton.setOnClickListener(v -> {
            // Sets 9 minus 1, that is 8, the highest speed setFanSpeed sends, whatever the mode.
            fanSpeed = MAX_FAN_SPEED - 1;
            setFanSpeed();
        });

    }
    /**
     系统心跳类
     */
    private class SystemHeartBeating extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... strings) {
            // 32769 ticks 3 s apart, about 27.3 hours, or until stopTask cancels it. Each tick
            // runs getWifiStatus on the UI thread through onProgressUpdate.
            for (int i = 0; i <= 32768 && !isCancelled(); i++) {
                publishProgress(i, 10);
                try {
                    Thread.sleep(3000);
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
                // Each tick redraws the link indicator on the UI thread. Errors are dropped here,
                // and getWifiStatus also logs its own.
                getWifiStatus();
            } catch (Exception e) {

            }
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }
    }

    @Override
    public void onBackPressed() {
        // Only the confirm button exits. super.onBackPressed is not called, so back never closes
        // the activity by itself.
        Sweetalert alert = new Sweetalert(this, Sweetalert.WARNING_TYPE);
        alert.setTitleText("آیا از برنامه خارج میشوید؟")
                .setContentText("قطع ارتباط بطور خودکار انجام میشود")
                .showConfirmButton(true)
                .showCancelButton(true)
                .setCancelText(" لغو ")
                .setConfirmText("تایید")
                .setCancelClickListener(Sweetalert::cancel)
                .setConfirmClickListener(sweetAlertDialog -> exitApp())
                .show();
        Button cancelButton = alert.findViewById(R.id.cancel_button);
        cancelButton.setBackgroundColor(Color.parseColor(DefaultValues.sweetAlertCancelButtonColor));
        Button confirmButton = alert.findViewById(R.id.confirm_button);
        confirmButton.setBackgroundColor(Color.parseColor(DefaultValues.sweetAlertConfirmButtonColor));
    }

    void exitApp() {
        // The saved access-point network is removed first. System.exit(0) then ends the process,
        // taking any frame still queued on the executor, and the heartbeat, with it.
        disconnect();
        finish();
        finishAffinity();
        moveTaskToBack(true);
        System.exit(0);

    }

    /**
     * Removes the phone's saved network only when the current SSID, which Android reports in
     * quotes, equals the stored access-point SSID. Returns true whether or not one was removed,
     * and false with a toast if any step throws.
     */
    boolean disconnect() {
        try {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo connectedWifi = wifiManager.getConnectionInfo();
            int netID = connectedWifi.getNetworkId();
            if (wifiManager.getConnectionInfo().getSSID().contentEquals("\"" + Paper.book().read("AP_MODE_SERVER_SSID", DefaultValues.SERVER_DEFAULT_SSID) + "\"")) {
                wifiManager.removeNetwork(netID);
                wifiManager.saveConfiguration();
            }
            return true;
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "مشکل در حذف شبکه!", Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    //heart beat
    @Override
    public void onStart() {
        super.onStart();
        // onStart and onResume both call startTask; the status check there makes the second call
        // do nothing while the task runs.
        startTask();
    }

    boolean startTask() {
        try {
            // The field is null after stopTask, so a new task is built: an AsyncTask instance can
            // run only once.
            if (systemHeartBeating == null) {
                systemHeartBeating = new SystemHeartBeating();
                Log.d("start task", "create new task ...");
            }
            // The single | evaluates both status reads. A running task is left alone; a PENDING
            // one is started on the thread pool rather than on the default serial executor.
            if (systemHeartBeating.getStatus() == AsyncTask.Status.PENDING | systemHeartBeating.getStatus() == AsyncTask.Status.FINISHED) {
                systemHeartBeating.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                Log.d("start task", "success!");
            }
            Log.d("start task", "returned true!");
            return true;
        } catch (Exception e) {
            Log.d("start task", "failed!");
            return false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After onPause the field is already null, so this call lands in the catch and returns
        // false.
        stopTask();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // No Wi-Fi polling runs while another screen, such as the QR scanner or the speech
        // recognizer, is in front; onResume starts a fresh task.
        stopTask();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startTask();
    }

    boolean stopTask() {
        try {
            Log.d("stop task", "...");
            // cancel(true) interrupts the sleep in doInBackground; the loop then sees isCancelled
            // and ends.
            systemHeartBeating.cancel(true);
            systemHeartBeating = null;
            Log.d("stop task", "success!");
            return true;
        } catch (Exception e) {
            Log.d("stop task", "failed!");
            return false;
        }
    }

    /**
     * Runs every 3 s from the heartbeat. With no mode stored it runs as access point mode, like
     * every other reader of the mode. In access point mode the link counts as up only when the
     * phone's IP starts with SERVER_ADDRESS_PREFIX and the SSID matches the stored AP SSID. The
     * CONNECTING case also needs connectWifiSpeedButtonPressed.
     */
    void getWifiStatus() {
        try {
            wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            // getSSID wraps the name in double quotes, which is why every comparison below puts
            // quotes around the stored SSID.
            String connectedWifi = wifiManager.getConnectionInfo().getSSID();
            // The int address becomes dotted-decimal text, and only its start is compared with
            // SERVER_ADDRESS_PREFIX.
            String connectedWifiIp = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
            TextView logTextview = findViewById(R.id.log_textView);

            if (wifiManager.isWifiEnabled()) {
                if (Paper.book().read("device_connection_mode", "ACCESS_POINT_MODE").equals("ACCESS_POINT_MODE")) {

                    if (connectedWifiIp.startsWith(DefaultValues.SERVER_ADDRESS_PREFIX) & connectedWifi.contentEquals("\"" + Paper.book().read("AP_MODE_SERVER_SSID", DefaultValues.SERVER_DEFAULT_SSID) + "\"")) {
                        showConnectionStatus(connectionStatus.CONNECT);
                    } else if (!connectedWifiIp.startsWith(DefaultValues.SERVER_ADDRESS_PREFIX) & connectedWifi.contentEquals("\"" + Paper.book().read("AP_MODE_SERVER_SSID", DefaultValues.SERVER_DEFAULT_SSID) + "\"") & connectWifiSpeedButtonPressed) {
                        showConnectionStatus(connectionStatus.CONNECTING);
                    } else if (!connectedWifiIp.startsWith(DefaultValues.SERVER_ADDRESS_PREFIX) & !connectedWifi.contentEquals("\"" + Paper.book().read("AP_MODE_SERVER_SSID", DefaultValues.SERVER_DEFAULT_SSID) + "\"")) {
                        // Each tick without the device calls setButtonsView(false) again, which
                        // keeps resetting the mode, speed and timer views until a status frame
                        // redraws them.
                        showConnectionStatus(connectionStatus.DISCONNECT);
                        setButtonsView(false);
                    } else {
                        showConnectionStatus(connectionStatus.DISCONNECT);
                        setButtonsView(false);
                    }

                } else if (Paper.book().read("device_connection_mode", "ACCESS_POINT_MODE").equals("STATION_MODE")) {

                    // Station mode checks the SSID only; the address prefix is not compared.
                    if (connectedWifi.contentEquals("\"" + Paper.book().read("NETWORK_SSID", "") + "\"")) {
                        showConnectionStatus(connectionStatus.CONNECT);
                    } else {
                        showConnectionStatus(connectionStatus.DISCONNECT);
                        setButtonsView(false);
                    }
                }
            } else if (!wifiManager.isWifiEnabled() & isWifiPowerOnFlag) {
                // Nothing sets the flag back, so OFF_WIFI is drawn on the first tick with Wi-Fi
                // off, at most once per activity.
                isWifiPowerOnFlag = false;
                showConnectionStatus(connectionStatus.OFF_WIFI);
            }
        } catch (Exception e) {
            Log.e("get wifi status", e.toString());
        }
    }


    /**
     * Updates the indicator image, text and colour. CONNECT only redraws the indicator; the
     * controls come back when setUi sees power on.
     */
    void showConnectionStatus(connectionStatus status) {
        try {
            switch (status) {
                case CONNECT:
                    connectionStatusImageView.setImageResource(R.drawable.wifi_connect);
                    connectionStatusTextView.setText("connected!");
                    connectionStatusTextView.setTextColor(android.graphics.Color.parseColor("#30BD4C"));
                    break;
                case DISCONNECT:
                    connectionStatusImageView.setImageResource(R.drawable.wifi_disconnect);
                    connectionStatusTextView.setText("wifi_disconnect");
                    connectionStatusTextView.setTextColor(android.graphics.Color.parseColor("#F5421B"));
                    // The warning opens once. Confirming exits the app, cancelling just closes it,
                    // and the indicator keeps updating either way.
                    if (!alertDialogSeen) {
                        alertDialogSeen = true;
                        Sweetalert alert = new Sweetalert(this, Sweetalert.WARNING_TYPE);
                        alert.setTitleText("توجه!")
                                .setContentText("اتصال به شبکه برقرار نمیباشد!")
                                .showConfirmButton(true)
                                .showCancelButton(true)
                                .setConfirmText("بستن نرم افزار")
                                .setCancelText(" لغو ")
                                .setConfirmClickListener(sweetAlertDialog -> exitApp())
                                .setCancelClickListener(Dialog::dismiss)
                                .show();

                        Button cancelButton = alert.findViewById(R.id.cancel_button);
                        cancelButton.setBackgroundColor(Color.parseColor(DefaultValues.sweetAlertCancelButtonColor));
                        Button confirmButton = alert.findViewById(R.id.confirm_button);
                        confirmButton.setBackgroundColor(Color.parseColor(DefaultValues.sweetAlertConfirmButtonColor));

                    }
                    break;
                case CONNECTING:
                    connectionStatusImageView.setImageResource(R.drawable.wifi_disconnect);
                    connectionStatusTextView.setText("connecting...");
                    connectionStatusTextView.setTextColor(android.graphics.Color.parseColor("#ffa500"));
                    break;
                case OFF_WIFI:
                    connectionStatusImageView.setImageResource(R.drawable.wifi_disconnect);
                    connectionStatusTextView.setText("wifi is off");
                    connectionStatusTextView.setTextColor(android.graphics.Color.parseColor("#F5421B"));
                    // Same one-time warning. It shares alertDialogSeen with the link warning
                    // above, so at most one of the two ever opens.
                    if (!alertDialogSeen) {
                        alertDialogSeen = true;
                        Sweetalert alert = new Sweetalert(this, Sweetalert.WARNING_TYPE);
                        alert.setTitleText("توجه!")
                                .setContentText("شبکه ی وایفای موبایل خاموش است!")
                                .showConfirmButton(true)
                                .showCancelButton(true)
                                .setConfirmText("بستن نرم افزار")
                                .setCancelText(" لغو ")
                                .setConfirmClickListener(sweetAlertDialog -> exitApp())
                                .setCancelClickListener(Dialog::dismiss)
                                .show();

                        Button cancelButton = alert.findViewById(R.id.cancel_button);
                        cancelButton.setBackgroundColor(Color.parseColor(DefaultValues.sweetAlertCancelButtonColor));
                        Button confirmButton = alert.findViewById(R.id.confirm_button);
                        confirmButton.setBackgroundColor(Color.parseColor(DefaultValues.sweetAlertConfirmButtonColor));
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            Log.e("showConnectionStt", e.toString());
        }
    }

    /**
     * Steps the plain timer 0, 1, ..., 12 and then back to 0, draws it, and queues the frame for
     * the new hour count.
     */
    void setTimer() {
        if (timerValue < 12) {
            timerValue += 1;
        } else {
            timerValue = 0;
        }
        // Drawn before the frame is queued; setTimerView leaves timerValue at the same value.
        setTimerView(timerValue);
        switch (timerValue) {
            case 0:
                sendMessage(COMMAND_TIMER_00_H);
                break;
            case 1:
                sendMessage(COMMAND_TIMER_01_H);
                break;
            case 2:
                sendMessage(COMMAND_TIMER_02_H);
                break;
            case 3:
                sendMessage(COMMAND_TIMER_03_H);
                break;
            case 4:
                sendMessage(COMMAND_TIMER_04_H);
                break;
            case 5:
                sendMessage(COMMAND_TIMER_05_H);
                break;
            case 6:
                sendMessage(COMMAND_TIMER_06_H);
                break;
            case 7:
                sendMessage(COMMAND_TIMER_07_H);
                break;
            case 8:
                sendMessage(COMMAND_TIMER_08_H);
                break;
            case 9:
                sendMessage(COMMAND_TIMER_09_H);
                break;
            case 10:
                sendMessage(COMMAND_TIMER_10_H);
                break;
            case 11:
                sendMessage(COMMAND_TIMER_11_H);
                break;
            case 12:
                sendMessage(COMMAND_TIMER_12_H);
                break;
            default:
                break;
        }
    }

    void setTimerView(int value) {
        // The field follows whatever value is drawn, including the 0 that setButtonsView passes.
        timerValue = (byte) value;
        try {
            timerValueTextView.setAlpha(0.5f);
            timerImageView.setAlpha(0.5f);
            // Index 0 is skipped. Circles 1 to 12 are dimmed first, so only those up to value end
            // up bright.
            for (int i = 1; i <= 12; i++) {
                timerValueImageView[i].setAlpha(0.5f);
            }
        } catch (Exception e) {
            Log.e("invisible timer iv", e.toString());
        }
        // Every caller in this class already runs on the UI thread, where runOnUiThread runs the
        // block at once, so the dimming and the lighting happen in that order. With value 3, the
        // text and icon go bright and circles 1, 2 and 3 light up.
        runOnUiThread(() -> {
            if (value > 0) {
                timerValueTextView.setAlpha(1.0f);
                timerImageView.setAlpha(1.0f);
            }
            for (int i = 1; i <= value; i++) {
                try {
                    timerValueImageView[i].setAlpha(1.0f);
                } catch (Exception e) {
                    Log.e("i", "" + e);
                }
            }
        });

        // Values outside 0..12 keep the previous text.
        switch (value) {
            case 0:
                timerValueTextView.setText("00");
                break;
            case 1:
                timerValueTextView.setText("01");
                break;
            case 2:
                timerValueTextView.setText("02");
                break;
            case 3:
                timerValueTextView.setText("03");
                break;
            case 4:
                timerValueTextView.setText("04");
                break;
            case 5:
                timerValueTextView.setText("05");
                break;
            case 6:
                timerValueTextView.setText("06");
                break;
            case 7:
                timerValueTextView.setText("07");
                break;
            case 8:
                timerValueTextView.setText("08");
                break;
            case 9:
                timerValueTextView.setText("09");
                break;
            case 10:
                timerValueTextView.setText("10");
                break;
            case 11:
                timerValueTextView.setText("11");
                break;
            case 12:
                timerValueTextView.setText("12");
                break;
            default:
                break;
        }
    }

    /**
     * Opens the hour picker. The hour buttons edit hourBlock directly, and only the send button
     * builds and queues a frame, so closing the dialog another way keeps the edits but sends
     * nothing.
     */
    void smartTimerSetting() {
        final Dialog timerDialog = new Dialog(this);
        timerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        timerDialog.setContentView(R.layout.smart_timer_setting);
        timerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView proTimerSettingTextView = timerDialog.findViewById(R.id.pro_timer_setting_textView);
        TextView proTimerHelpTextView = timerDialog.findViewById(R.id.pro_timer_setting_help_textView);

        Button hour_1_button = timerDialog.findViewById(R.id.hour_1_button);
        Button hour_2_button = timerDialog.findViewById(R.id.hour_2_button);
        Button hour_3_button = timerDialog.findViewById(R.id.hour_3_button);
        Button hour_4_button = timerDialog.findViewById(R.id.hour_4_button);
        Button hour_5_button = timerDialog.findViewById(R.id.hour_5_button);
        Button hour_6_button = timerDialog.findViewById(R.id.hour_6_button);
        Button hour_7_button = timerDialog.findViewById(R.id.hour_7_button);
        Button hour_8_button = timerDialog.findViewById(R.id.hour_8_button);
        Button hour_9_button = timerDialog.findViewById(R.id.hour_9_button);
        Button hour_10_button = timerDialog.findViewById(R.id.hour_10_button);
        Button hour_11_button = timerDialog.findViewById(R.id.hour_11_button);
        Button hour_12_button = timerDialog.findViewById(R.id.hour_12_button);

        ImageView smartTimerCircle0iv = timerDialog.findViewById(R.id.smart_timer_circle_0_imageView);
        ImageView smartTimerCircle1iv = timerDialog.findViewById(R.id.smart_timer_circle_1_imageView);
        ImageView smartTimerCircle2iv = timerDialog.findViewById(R.id.smart_timer_circle_2_imageView);
        ImageView smartTimerCircle3iv = timerDialog.findViewById(R.id.smart_timer_circle_3_imageView);
        ImageView smartTimerCircle4iv = timerDialog.findViewById(R.id.smart_timer_circle_4_imageView);
        ImageView smartTimerCircle5iv = timerDialog.findViewById(R.id.smart_timer_circle_5_imageView);
        ImageView smartTimerCircle6iv = timerDialog.findViewById(R.id.smart_timer_circle_6_imageView);
        ImageView smartTimerCircle7iv = timerDialog.findViewById(R.id.smart_timer_circle_7_imageView);
        ImageView smartTimerCircle8iv = timerDialog.findViewById(R.id.smart_timer_circle_8_imageView);
        ImageView smartTimerCircle9iv = timerDialog.findViewById(R.id.smart_timer_circle_9_imageView);
        ImageView smartTimerCircle10iv = timerDialog.findViewById(R.id.smart_timer_circle_10_imageView);
        ImageView smartTimerCircle11iv = timerDialog.findViewById(R.id.smart_timer_circle_11_imageView);
        ImageView smartTimerCircle12iv = timerDialog.findViewById(R.id.smart_timer_circle_12_imageView);

        Button sendSmartTimerSettingButton = timerDialog.findViewById(R.id.send_smart_timer_setting_button);

        proTimerSettingTextView.setTypeface(iranSansFont);
        proTimerHelpTextView.setTypeface(iranSansFont);
        sendSmartTimerSettingButton.setTypeface(iranSansFont);
        /**
         * 时间块，插入数据
         */
        Button[] smartTimerhourArray = {hour_1_button, hour_2_button, hour_3_button, hour_4_button, hour_5_button, hour_6_button, hour_7_button, hour_8_button, hour_9_button,
                hour_10_button, hour_11_button, hour_12_button};

        // Circle 0 comes first, then 12 down to 1, so hourBlock[i] maps to circle 12 - i at
        // position i + 1. Hour button 1 lights circle 12 and button 12 lights circle 1, the same
        // circle that setUi lights for the matching bit.
        ImageView[] smartTimerCircleArray = {smartTimerCircle0iv, smartTimerCircle12iv, smartTimerCircle11iv, smartTimerCircle10iv, smartTimerCircle9iv,
                smartTimerCircle8iv, smartTimerCircle7iv, smartTimerCircle6iv, smartTimerCircle5iv, smartTimerCircle4iv, smartTimerCircle3iv, smartTimerCircle2iv, smartTimerCircle1iv
        };
        /**
         * 设置参数
         */
        for (int i = 0; i < 12; i++) {
            // Each button and circle starts from hourBlock, so a reopened dialog shows the earlier
            // choices.
            smartTimerhourArray[i].setTypeface(iranSansFont);
            if (hourBlock[i]) {
                smartTimerhourArray[i].setBackgroundResource(R.drawable.ok_icon);
                smartTimerCircleArray[i + 1].setAlpha(1.0f);
            } else {
                smartTimerhourArray[i].setBackgroundResource(R.drawable.cancel_icon);
                smartTimerCircleArray[i + 1].setAlpha(0.3f);
            }
            // A final copy of i, as the click lambda needs.
            int position = i;
            smartTimerhourArray[i].setOnClickListener(view -> {
                if (hourBlock[position]) {
                    hourBlock[position] = false;
                    smartTimerhourArray[position].setBackgroundResource(R.drawable.cancel_icon);
                    smartTimerCircleArray[position + 1].setAlpha(0.3f);
                } else {
                    hourBlock[position] = true;
                    smartTimerhourArray[position].setBackgroundResource(R.drawable.ok_icon);
                    smartTimerCircleArray[position + 1].setAlpha(1.0f);
                }
            });
        }

        sendSmartTimerSettingButton.setOnClickListener(view -> {
            /**
             * 拼装字节数组
             */
            StringBuilder temp = new StringBuilder("0000");
            // Four zero bits lead, then hourBlock[0] to [11], giving 16 characters, so the top
            // four bits of the frame's two bytes are always 0.
            for (int i = 0; i < 12; i++) {
                if (hourBlock[i]) {
                    temp.append("1");
                } else {
                    temp.append("0");
                }
            }
            // Eight characters each: with only hours 1 and 12 chosen, the string is
            // "0000100000000001", giving 0x08 and 0x01.
            byte proFirstByte = (byte) Integer.parseInt(temp.substring(0, 8), 2);
            byte proSecondByte = (byte) Integer.parseInt(temp.substring(8, 16), 2);

            byte[] COMMAND_SMART_TIMER = new byte[]{(byte) 0x53, (byte) 0x09, (byte) 0x06, (byte) 0x00, (byte) 0x00, (byte) 0xF4, proFirstByte, proSecondByte, (byte) 0x00};
            // Slot 8 is still 0 when summed, so the checksum is the low byte of bytes 0 to 7. For
            // 0x08 and 0x01 it is 0x53+0x09+0x06+0xF4+0x08+0x01 = 0x15F, kept as 0x5F.
            COMMAND_SMART_TIMER[8] = getCheckSum(COMMAND_SMART_TIMER);

            sendMessage(COMMAND_SMART_TIMER);

            // Switches the icons to the smart timer at once, before any reply.
            timerImageView.setAlpha(0.5f);
            smartTimerImageView.setAlpha(1.0f);
            smartTimerImageView.startAnimation(blinkAnimation);

            for (byte element : COMMAND_SMART_TIMER) {
                System.out.println(element);
            }
            // Closes the dialog 0.8 s after the frame is queued, from a separate thread.
            new Thread() {
                @Override
                public void run() {
                    try {
                        sleep(800);
                        timerDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            }.start();
        });

        timerDialog.show();
    }

    /**
     * Turns the whole 32-byte buffer into hex text and tests its first dataLength fields against
     * each known reply in turn. The first match wins, and only a status frame changes anything.
     */
    void parseData(byte[] rcvData, int dataLength) {
        try {

            Log.d("received data is", getHexString(rcvData));

            String hexString = getHexString(rcvData);
            // Status is tested first, by its four-byte prefix.
            if (compare(hexString, getHexString(RESPONSE_STATUS), dataLength)) {
                setUi(hexString);
            } else if (compare(hexString, getHexString(RESPONSE_OFF), dataLength)) {
                Log.d(">>>", "RESPONSE_OFF");

            } else if (compare(hexString, getHexString(RESPONSE_ON), dataLength)) {
                Log.d(">>>", "RESPONSE_ON");

            } else if (compare(hexString, getHexString(RESPONSE_SPEED1), dataLength)) {
                Log.d(">>>", "RESPONSE_SPEED1");

            } else if (compare(hexString, getHexString(RESPONSE_SPEED2), dataLength)) {
                Log.d(">>>", "RESPONSE_SPEED2");

            } else if (compare(hexString, getHexString(RESPONSE_SPEED3), dataLength)) {
                Log.d(">>>", "RESPONSE_SPEED3");

            } else if (compare(hexString, getHexString(RESPONSE_SPEED4), dataLength)) {
                Log.d(">>>", "RESPONSE_SPEED4");

            } else if (compare(hexString, getHexString(RESPONSE_SPEED5), dataLength)) {
                Log.d(">>>", "RESPONSE_SPEED5");

            } else if (compare(hexString, getHexString(RESPONSE_SPEED6), dataLength)) {
                Log.d(">>>", "RESPONSE_SPEED6");

            } else if (compare(hexString, getHexString(RESPONSE_SPEED7), dataLength)) {
                Log.d(">>>", "RESPONSE_SPEED7");

            } else if (compare(hexString, getHexString(RESPONSE_SPEED8), dataLength)) {
                Log.d(">>>", "RESPONSE_SPEED8");

            } else if (compare(hexString, getHexString(RESPONSE_SWING_OFF), dataLength)) {
                Log.d(">>>", "RESPONSE_SWING_OFF");

            } else if (compare(hexString, getHexString(RESPONSE_SWING_ON), dataLength)) {
                Log.d(">>>", "RESPONSE_SWING_ON");

            } else if (compare(hexString, getHexString(RESPONSE_SMART_TIMER_OFF), dataLength)) {
                Log.d(">>>", "RESPONSE_SMART_TIMER_OFF");

            } else if (compare(hexString, getHexString(RESPONSE_SMART_TIMER_ON), dataLength)) {
                Log.d(">>>", "RESPONSE_SMART_TIMER_ON");

            } else if (compare(hexString, getHexString(RESPONSE_NORMAL_MODE), dataLength)) {
                Log.d(">>>", "RESPONSE_NORMAL_MODE");

            } else if (compare(hexString, getHexString(RESPONSE_NATURAL_MODE), dataLength)) {
                Log.d(">>>", "RESPONSE_NATURAL_MODE");

            } else if (compare(hexString, getHexString(RESPONSE_NIGHT_MODE), dataLength)) {
                Log.d(">>>", "RESPONSE_NIGHT_MODE");

            } else if (compare(hexString, getHexString(RESPONSE_SMART_MODE), dataLength)) {
                Log.d(">>>", "RESPONSE_SMART_MODE");

            }
        } catch (Exception e) {
            Log.e("ERROR", e.toString());
        }
    }

    void setUi(String hexString) {



        try {
            // The case labels below are uppercase ("B1", "A0"), while getHexString writes
            // lowercase.
            String message = hexString.toUpperCase();
            // Fields are unpadded hex, so a zero byte reads "0" and 0x0F reads "F"; that is why
            // power and swing compare with "0" and "1".
            String[] parsedData = message.split(",");

            String temperatureValue = parsedData[4]; //5th byte, from 0 index is celsius temperature value

            final String speedValue = parsedData[6]; //7th byte, from 0 index is fan bus control speed value
            final String powerValue = parsedData[7]; //8th byte, from 0 index is power value status
            final String modeValue = parsedData[8]; //9th byte, from 0 index is fan bus control mode status
            final String swingValue = parsedData[9]; //10th byte, from 0 index is fan bus control swing status
            final String nnValue = parsedData[10]; //11th byte, from 0 index is night/smart value status
            final String timerStringValue = parsedData[11];  //12th byte, from 0 index is fan bus control timer value

            // Pads each smart-timer byte to two digits, so bytes 0x0 and 0x3 give "00" and "03",
            // joined as "0003".
            if (parsedData[12].length() == 1) {
                parsedData[12] = "0" + parsedData[12];
            }
            if (parsedData[13].length() == 1) {
                parsedData[13] = "0" + parsedData[13];
            }
            deviceSmartTimerValue = parsedData[12] + parsedData[13]; //0: off, other: on
            // Everything below runs on the UI thread, using the final copies parsed above.
            runOnUiThread(() -> {
                //power status
                switch (powerValue) {
                    case "0":
                        powerStatus = false;
                        setButtonsView(false);
                        powerButton.setBackgroundResource(R.drawable.circle_power_off_icon);
                        Log.d("power status", "off");
                        break;
                    case "1":
                        powerStatus = true;
                        setButtonsView(true);
                        powerButton.setBackgroundResource(R.drawable.circle_power_on_icon);
                        Log.d("power status", "on");
                        break;

                    default:
                        Log.d("power status", "?");
                        break;
                }

                //mode
                switch (modeValue) {
                    case "B1":
                        mode = 1;
                        setModeView((byte) 1);
                        Log.d("mode status", "normal");
                        break;
                    case "B2":
                        mode = 2;
                        setModeView((byte) 2);
                        Log.d("mode status", "natural");
                        break;
                    case "B3":
                        mode = 3;
                        setModeView((byte) 3);
                        Log.d("mode status", "sleep");
                        break;
                    case "B4":
                        mode = 4;
                        setModeView((byte) 4);
                        Log.d("mode status", "smart");
                        break;
                    default:
                        Log.d("mode status", modeValue + "?");
                        break;
                }

                //fan bus control speed
                switch (speedValue) {
                    case "A0":
                        setFanSpeedView(0);
                        Log.d("speed status", "0");
                        break;
                    case "A1":
                        setFanSpeedView(1);
                        Log.d("speed status", "1");
                        break;
                    case "A2":
                        setFanSpeedView(2);
                        Log.d("speed status", "2");
                        break;
                    case "A3":
                        setFanSpeedView(3);
                        Log.d("speed status", "3");
                        break;
                    case "A4":
                        setFanSpeedView(4);
                        Log.d("speed status", "4");
                        break;
                    case "A5":
                        setFanSpeedView(5);
                        Log.d("speed status", "5");
                        break;
                    case "A6":
                        setFanSpeedView(6);
                        Log.d("speed status", "6");
                        break;
                    case "A7":
                        setFanSpeedView(7);
                        Log.d("speed status", "7");
                        break;
                    case "A8":
                        setFanSpeedView(8);
                        Log.d("speed status", "8");
                        break;
                    default:
                        Log.d("speed status", speedValue + "?");
                        break;
                }

                //swing
                switch (swingValue) {
                    case "0":
                        setSwingView(false);
                        swingFlag = false;
                        Log.d("swing status", "off");
                        break;
                    case "1":
                        setSwingView(true);
                        swingFlag = true;
                        Log.d("swing status", "on");
                        break;

                    default:
                        Log.d("swing status", swingValue + "?");
                        break;
                }

                //NN
                switch (nnValue) {
                    case "0":
                        Log.d("night/smart mode", "off/off");
                        nightModeFlag = false;
                        smartModeFlag = false;
                        break;
                    case "1":
                        Log.d("night/smart mode", "on/off");
                        nightModeFlag = true;
                        smartModeFlag = false;
                        break;
                    case "2":
                        Log.d("night/smart mode", "off/on");
                        nightModeFlag = false;
                        smartModeFlag = true;
                        setModeView((byte) 4);
                        break;
                    case "3":
                        Log.d("night/smart mode", "on/on");
                        nightModeFlag = true;
                        smartModeFlag = true;
                        setModeView((byte) 4);
                        break;
                    default:
                        break;
                }

                //time
                Log.d("timer value", timerStringValue);
                Log.d("pro timer value", deviceSmartTimerValue);
                // The plain timer is drawn only while no smart timer is set; with power off, its
                // button and icon stay disabled.
                if (deviceSmartTimerValue.equals("0000")) {
                    Log.d("smart timer", "off");
                    if (powerValue.contentEquals("1")) {
                        setTimerButton.setEnabled(true);
                        setTimerButton.setAlpha(1.0f);
                    } else {
                        setTimerButton.setEnabled(false);
                        setTimerButton.setAlpha(0.5f);
                    }
                    if (powerStatus) {
                        timerImageView.setEnabled(true);
                    } else {
                        timerImageView.setEnabled(false);
                    }

                    smartTimerImageView.setAlpha(0.5f);
                    // setTimerView writes the field timerValue, so the next timer-button press
                    // counts on from the device's value.
                    setTimerView(timerStringValueToInt(timerStringValue));
                } else {
                    Log.d("smart timer", "on");
                    setTimerButton.setEnabled(false);
                    setTimerButton.setAlpha(0.2f);
                    timerImageView.setEnabled(false);
                    try {
                        timerValueTextView.setAlpha(0.5f);
                        timerImageView.setAlpha(0.5f);
                        for (int i = 1; i <= 12; i++) {
                            timerValueImageView[i].setAlpha(0.5f);
                        }
                    } catch (Exception e) {
                        Log.e("invisible timer iv", e.toString());
                    }
                    timerImageView.setAlpha(0.5f);
                    smartTimerImageView.setAlpha(1.0f);

                    // Bit 0 lights circle 1: "0801" is 0x801, binary "100000000001", which
                    // reversed lights circles 1 and 12. toBinaryString drops leading zeros, and
                    // those circles keep the 0.5 set just above. hourBlock is not touched here.
                    String binaryString = Integer.toBinaryString(Integer.parseInt(deviceSmartTimerValue, 16));
                    Log.d("pro timer binary string", binaryString);
                    binaryString = new StringBuilder(binaryString).reverse().toString();
                    for (byte i = 0; i < binaryString.length(); i++) {
                        if (binaryString.substring(i, i + 1).equals("0")) {
                            timerValueImageView[i + 1].setAlpha(0.5f);
                        } else if (binaryString.substring(i, i + 1).equals("1")) {
                            timerValueImageView[i + 1].setAlpha(1.0f);
                        }
                    }
                }

                //temperature
                String temperatureCelsius = String.valueOf(Integer.parseInt(temperatureValue, 16));
                temperatureValueTextView.setText(temperatureCelsius + "°");
                Log.d("temperature", temperatureCelsius + "°");
            });

        } catch (Exception e) {
            Log.e("set ui", e.toString());
        }
    }

    /**
     * Maps one unpadded hex digit to 0..12: "A" is 10 and "C" is 12. Anything else, such as "D" or
     * a two-digit field, gives 0, which is drawn as no timer.
     */
    int timerStringValueToInt(String tempTimerValue) {
        int temp = 0;
        switch (tempTimerValue) {
            case "0":
                break;
            case "1":
                temp = 1;
                break;
            case "2":
                temp = 2;
                break;
            case "3":
                temp = 3;
                break;
            case "4":
                temp = 4;
                break;
            case "5":
                temp = 5;
                break;
            case "6":
                temp = 6;
                break;
            case "7":
                temp = 7;
                break;
            case "8":
                temp = 8;
                break;
            case "9":
                temp = 9;
                break;
            case "A":
                temp = 10;
                break;
            case "B":
                temp = 11;
                break;
            case "C":
                temp = 12;
                break;
            default:
                break;
        }
        return temp;
    }

    /**
     * Joins the first length fields of src, each followed by its comma, and checks whether that
     * text starts with dst. dst comes from getHexString and always ends in a comma, so a match
     * ends on a field boundary; a length shorter than dst's field count never matches.
     */
    boolean compare(String src, String dst, int length) {
        String[] temp = src.split(",");
        String tempStr = "";
        for (int i = 0; i < length; i++) {
            tempStr += temp[i] + ",";
        }
        if (tempStr.startsWith(dst)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each byte becomes unpadded lowercase hex followed by a comma: {0x53, 0x0F, 0x06, 0x00} gives
     * "53,f,6,0,". The & 0xFF keeps bytes above 0x7F to two digits, for example 0xF2 as "f2".
     */
    String getHexString(byte[] bytes) {
        String tempString = "";
        try {
            for (byte element : bytes) {
                tempString += Integer.toHexString(element & 0xFF) + ",";
            }
        } catch (Exception e) {
            Log.e("ERROR", e.toString());
            return tempString;
        }
        return tempString;
    }


    /**
     * Creates a new wait dialog each time and stores it in waitingAlertDialog, replacing any
     * earlier one.
     */
    void showWaiting() { //waiting
        try {
            waitingAlertDialog = new Dialog(this);
            waitingAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            waitingAlertDialog.setContentView(R.layout.waiting_layout);
            waitingAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            TextView tempTextView = waitingAlertDialog.findViewById(R.id.waitingTextView);
            tempTextView.setTypeface(iranSansFont);
            waitingAlertDialog.show();
        } catch (Exception e) {
            Log.e("showWaiting", e.toString());
        }
    }

    /**
     * Lets the user pick access-point or station mode. Saving writes the choice and closes the app
     * after 3 s, so the next launch's connectToDevice and initElements read it.
     */
    void selectConnectionMode() {
        final Dialog connectionModeDialog = new Dialog(this);
        connectionModeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        connectionModeDialog.setContentView(R.layout.select_connection_mode);
        connectionModeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        RadioButton accessPointModeRadioButton = connectionModeDialog.findViewById(R.id.access_point_mode_radioButton);
        RadioButton stationModeRadioButton = connectionModeDialog.findViewById(R.id.station_mode_radioButton);
        Button saveConnectionModeButton = connectionModeDialog.findViewById(R.id.save_connection_mode_button);
        accessPointModeRadioButton.setTypeface(iranSansFont);
        stationModeRadioButton.setTypeface(iranSansFont);
        saveConnectionModeButton.setTypeface(iranSansFont);

        // Station mode needs a stored server address. Under 8 characters, such as the empty value
        // after resetFactory, both the station choice and the save button are disabled, leaving
        // back as the way out.
        if(Paper.book().read("SERVER_ADDRESS", "").length() < 8) {
            stationModeRadioButton.setEnabled(false);
            saveConnectionModeButton.setEnabled(false);
        }

        if(Paper.book().read("device_connection_mode", "ACCESS_POINT_MODE").equals("ACCESS_POINT_MODE")) {
            accessPointModeRadioButton.setChecked(true);
        } else if(Paper.book().read("device_connection_mode", "ACCESS_POINT_MODE").equals("STATION_MODE")) {
            stationModeRadioButton.setChecked(true);
        }

        saveConnectionModeButton.setOnClickListener(v -> {

            if(accessPointModeRadioButton.isChecked()) {
                Paper.book().write("device_connection_mode", "ACCESS_POINT_MODE");
            } else if(stationModeRadioButton.isChecked()) {
                Paper.book().write("device_connection_mode", "STATION_MODE");
            }
            connectionModeDialog.dismiss();
            alertDialogSeen = true;
            waitingToCloseApp(3000);
        });

        // Consumes every key; only back closes the dialog.
        connectionModeDialog.setOnKeyListener((dialog, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                connectionModeDialog.dismiss();
            }
            return true;
        });
        connectionModeDialog.setOnDismissListener(dialog -> {
        });

        connectionModeDialog.show();
    }

    /**
     * Collects a new access-point SSID and password, sends them to the device in one frame, and
     * closes the app after a 15 s countdown.
     */
    void changeUsernamePassword() { //ssid change
        final Dialog changeDevicePassDialog = new Dialog(this);
        changeDevicePassDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        changeDevicePassDialog.setContentView(R.layout.change_user_pass_layout);
        changeDevicePassDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView ssidTextView = changeDevicePassDialog.findViewById(R.id.ssid_textView);
        TextView passwordTextView = changeDevicePassDialog.findViewById(R.id.password_textView);
        final EditText ssidEditText = changeDevicePassDialog.findViewById(R.id.ssid_editText);
        final EditText passEditText = changeDevicePassDialog.findViewById(R.id.password_editText);
        Button changeUserPassButton = changeDevicePassDialog.findViewById(R.id.ssid_pass_confirmation_button);
        ssidTextView.setTypeface(iranSansFont);
        passwordTextView.setTypeface(iranSansFont);
        changeUserPassButton.setTypeface(iranSansFont);

        // The 12-hour clock gives a default SSID such as "Pro-Smart-030709" at 15:07:09, which is
        // 16 characters and passes the 6-character check.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");
        String currentDateAndTime = sdf.format(Calendar.getInstance().getTime());
        String[] timeElements = currentDateAndTime.split(":");
        ssidEditText.setText("Pro-Smart-" + timeElements[0] + timeElements[1] + timeElements[2]);

        changeUserPassButton.setOnClickListener(v -> {
            // Both checks count characters, while the frame from getSsidPassBytes uses byte
            // lengths from getBytes().
            if (ssidEditText.getText().toString().length() < 6) {
                Sweetalert alert = new Sweetalert(this, Sweetalert.WARNING_TYPE);
                alert.setTitleText("خطا!")
                        .showConfirmButton(true)
                        .setConfirmText("متوجه شدم!")
                        .setContentText("لطفا SSID را بطور صحیح وارد نمایید.")
                        .setCancelClickListener(Dialog::dismiss)
                        .show();

                Button cancelButton = alert.findViewById(R.id.cancel_button);
                cancelButton.setBackgroundColor(Color.parseColor(DefaultValues.sweetAlertCancelButtonColor));
                Button confirmButton = alert.findViewById(R.id.confirm_button);
                confirmButton.setBackgroundColor(Color.parseColor(DefaultValues.sweetAlertConfirmButtonColor));

            } else if (passEditText.getText().toString().length() < 8) {

                Sweetalert alert = new Sweetalert(this, Sweetalert.WARNING_TYPE);
                alert.setTitleText("خطا!")
                        .showConfirmButton(true)
                        .setConfirmText("متوجه شدم!")
                        .setContentText("لطفا گذرواژه را بطور صحیح و حداقل 8 کاراکتری وارد نمایید.")
                        .setCancelClickListener(Dialog::dismiss)
                        .show();

                Button cancelButton = alert.findViewById(R.id.cancel_button);
                cancelButton.setBackgroundColor(Color.parseColor(DefaultValues.sweetAlertCancelButtonColor));
                Button confirmButton = alert.findViewById(R.id.confirm_button);
                confirmButton.setBackgroundColor(Color.parseColor(DefaultValues.sweetAlertConfirmButtonColor));

            } else {
                // Stored first; then the frame is queued, the dialog closes, the access-point
                // network is removed and the app exits after 15 s.
                Paper.book().write("AP_MODE_SERVER_SSID", ssidEditText.getText().toString());
                Paper.book().write("AP_MODE_SERVER_PASS", passEditText.getText().toString());

                /**
                 * 设置SSID
                 */
                sendMessage(getSsidPassBytes(ssidEditText.getText().toString(), passEditText.getText().toString()));

                changeDevicePassDialog.dismiss();
                alertDialogSeen = true;
                disconnect();

                waitingToCloseApp(15000);
            }
        });

        changeDevicePassDialog.show();

    }

    /**
     * Shows a non-cancelable countdown and exits the app when it ends; time is in milliseconds,
     * counted in 1 s ticks.
     */
    void waitingToCloseApp(int time){
        /**
         设备重启过程
         */
        final Dialog waitingAlertDialog = new Dialog(this);
        // This local dialog hides the field of the same name, so the start-up wait dialog and
        // onReceiveMessages are not affected.
        waitingAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        waitingAlertDialog.setContentView(R.layout.waiting_layout);
        waitingAlertDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView tempTextView = waitingAlertDialog.findViewById(R.id.waitingTextView);
        tempTextView.setTypeface(iranSansFont);
        waitingAlertDialog.setCancelable(false);
        waitingAlertDialog.show();

        // Each tick shows the whole seconds left, so 15000 counts down from about 15. onFinish
        // closes the dialog and calls exitApp.
        new CountDownTimer(time, 1000) {
            public void onTick(long millisUntilFinished) {
                tempTextView.setText("لطفا پس از بسته شدن نرم افزار، مجدد آنرا راه اندازی نمایید: " + millisUntilFinished / 1000);
            }
            public void onFinish() {
                waitingAlertDialog.dismiss();
                exitApp();
            }
        }.start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 7001 is the request code that startVoiceCommand uses; only the first recognizer result
        // is acted on.
        if (requestCode == 7001) {
            if (resultCode == RESULT_OK && intent != null) {
                ArrayList<String> commands = intent.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
                if (commands != null && !commands.isEmpty()) {
                    String voiceText = commands.get(0);
                    Toast.makeText(this, "شنیدم: " + voiceText, Toast.LENGTH_LONG).show();
                    processVoiceCommand(voiceText);
                }
            }
            // Restores the logo even when recognition was cancelled or returned nothing.
            setVoiceListening(false);
            return;
        }

        //*QR Code Scanner
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        // parseActivityResult gives null for request codes that are not a scan, and those go to
        // super.
        if (result != null) {
            // A cancelled scan returns no contents.
            if (result.getContents() == null) {
                Toast.makeText(this, "لغو عملیات!", Toast.LENGTH_LONG).show();
            } else {
                try {
                    // A valid code has six ':' fields: the fixed tag checked below, AP SSID, AP
                    // password, server address, network SSID, and connection mode. A code with
                    // fewer fields is warned about like any other, and nothing is stored. A ':'
                    // inside a value shifts every field after it. The mode field is only used when
                    // it reads "ACCESS_POINT_MODE" or "STATION_MODE".
                    String[] deviceConfig = result.getContents().split(":");
                    if(deviceConfig[0].contentEquals("AEK.IR") && deviceConfig.length >= 6) { //در صورتیکه اسکن شده مربوط به نرم افزار باشد
                        Paper.book().write("AP_MODE_SERVER_SSID", deviceConfig[1]);
                        Paper.book().write("AP_MODE_SERVER_PASS", deviceConfig[2]);
                        Paper.book().write("SERVER_ADDRESS", deviceConfig[3]);
                        Paper.book().write("NETWORK_SSID", deviceConfig[4]);
                        Paper.book().write("device_connection_mode", deviceConfig[5]);

                        // The new settings take effect at the next launch, after the 5 s countdown
                        // closes the app.
                        waitingToCloseApp(5000);

                    } else {
                        Sweetalert alert = new Sweetalert(this, Sweetalert.ERROR_TYPE);
                        alert.setTitleText("هشدار!")
                                .setContentText("کد اسکن شده معتبر نمیباشد!")
                                .show();
                    }
                } catch (Exception ignore) { }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Frame layout: 'S', SSID length + password length, 6, SSID length, password length, 0xD0, the
     * SSID bytes, 0xEE 0xEE, the password bytes, 0xFF 0xFF. The total is 10 + both lengths; a
     * 16-byte SSID and an 8-byte password give 34 bytes with byte 1 = 24. Lengths and content
     * both come from getBytes(), so letters of several bytes are counted and sent whole. No
     * checksum byte is added to this frame.
     */
    byte[] getSsidPassBytes(String ssid, String password) {
        /**
         SSID+PASS
         */
        byte ssidLength = (byte) ssid.getBytes().length;
        byte passLength = (byte) password.getBytes().length;
        // 10 fixed bytes plus both lengths. "abcdef" and "12345678" give 24 bytes: the SSID at 6
        // to 11, 0xEE at 12 and 13, the password at 14 to 21, and 0xFF at 22 and 23.
        byte[] set_AP_MODE_SERVER_SSID_PASSWORD = new byte[10 + ssidLength + passLength];
        try {
            set_AP_MODE_SERVER_SSID_PASSWORD[0] = 'S';
            set_AP_MODE_SERVER_SSID_PASSWORD[1] = (byte) (ssidLength + passLength);
            set_AP_MODE_SERVER_SSID_PASSWORD[2] = 6;
            set_AP_MODE_SERVER_SSID_PASSWORD[3] = ssidLength;
            set_AP_MODE_SERVER_SSID_PASSWORD[4] = passLength;
            set_AP_MODE_SERVER_SSID_PASSWORD[5] = (byte) 0xD0;

            byte[] b_SSID = ssid.getBytes();
            byte index = 6;
            // Copies the SSID into positions 6 through 5 + ssidLength; index carries on to the
            // separator.
            for (byte i = 0; index < ssidLength + 6; index++, i++) {
                set_AP_MODE_SERVER_SSID_PASSWORD[index] = b_SSID[i];
            }

            set_AP_MODE_SERVER_SSID_PASSWORD[index++] = (byte) 0xEE;
            set_AP_MODE_SERVER_SSID_PASSWORD[index++] = (byte) 0xEE;

            byte[] b_PASSWORD = password.getBytes();
            // Runs until index reaches ssidLength + passLength + 8, the first of the two slots for
            // the closing 0xFF pair.
            for (byte i = 0; index < ssidLength + passLength + 8; index++, i++) {
                set_AP_MODE_SERVER_SSID_PASSWORD[index] = b_PASSWORD[i];
            }

            set_AP_MODE_SERVER_SSID_PASSWORD[index++] = (byte) 0xFF;
            set_AP_MODE_SERVER_SSID_PASSWORD[index++] = (byte) 0xFF;

        } catch (Exception e) {
            Log.e("convert error", e.toString());
        }
        return set_AP_MODE_SERVER_SSID_PASSWORD;
    }

    private void restartApp() {
        Intent i = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }

    /**
     * Sums in a byte, so the total wraps and only the low 8 bits remain. smartTimerSetting calls
     * it with the checksum slot still 0, so that slot adds nothing.
     */
    byte getCheckSum(byte[] data) {
        byte checkSum = 0;
        for (byte oneByte : data) {
            checkSum += oneByte;
        }
        return checkSum;
    }

    /**
     * Writes the defaults that connectToDevice, getWifiStatus and selectConnectionMode fall back
     * to: access-point mode, the default SSID and password, and empty station settings.
     */
    public static void resetFactory() {
        Paper.book().write("device_connection_mode", "ACCESS_POINT_MODE");
        Paper.book().write("AP_MODE_SERVER_SSID", DefaultValues.SERVER_DEFAULT_SSID);
        Paper.book().write("AP_MODE_SERVER_PASS", DefaultValues.SERVER_DEFAULT_PASSWORD);
        Paper.book().write("SERVER_ADDRESS", "");
        Paper.book().write("NETWORK_SSID", "");
    }
    /**
     * Reads versionName from the package manager, or returns "-" if the package cannot be found.
     */
    String getVersion(){
        String versionName = "-";
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = packageManager.getPackageInfo(this.getPackageName(),0);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * performClick runs the same listener as a tap, animation included; an id that is not in the
     * layout does nothing.
     */
    private void performVoiceClick(int viewId) {
        View voiceButton = findViewById(viewId);
        if (voiceButton != null) {
            voiceButton.performClick();
        }
    }

    /**
     * Keywords are tested in a fixed order and the first hit wins. So the help text's "حالت
     * هوشمند" goes to smart mode, since "هوشمند" is tested before "حالت". Unknown phrases show a
     * toast and click nothing.
     */
    private void processVoiceCommand(String voiceText) {
        // Off is tested before on, so a phrase holding both turns the fan off. Power is clicked
        // only when the state differs, yet the done toast still shows.
        if (voiceText.contains("خاموش")) {
            if (powerStatus) {
                performVoiceClick(R.id.power_button);
            }
        } else if (voiceText.contains("روشن")) {
            if (!powerStatus) {
                performVoiceClick(R.id.power_button);
            }
        } else if (voiceText.contains("زیاد") || voiceText.contains("بیشتر")) {
            performVoiceClick(R.id.increase_speed_button);
        } else if (voiceText.contains("کم") || voiceText.contains("کاهش")) {
            // The more-speed words are tested before "کم", so "سرعت بیشتر" raises the speed, while
            // "سرعت کمتر" lowers it through the "کم" substring.
            performVoiceClick(R.id.decrease_speed_button);
        } else if (voiceText.contains("چرخش") || voiceText.contains("نوسان")) {
            performVoiceClick(R.id.swing_button);
        } else if (voiceText.contains("توربو")) {
            performVoiceClick(R.id.turbo_button);
        } else if (voiceText.contains("هوشمند")) {
            performVoiceClick(R.id.smart_mode_button);
        } else if (voiceText.contains("حالت")) {
            performVoiceClick(R.id.mode_button);
        } else if (voiceText.contains("تایمر") || voiceText.contains("زمان")) {
            performVoiceClick(R.id.timer_button);
        } else if (voiceText.contains("برنامه")) {
            performVoiceClick(R.id.program_button);
        } else {
            Toast.makeText(this, "فرمان شناخته نشد", Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, "فرمان اجرا شد", Toast.LENGTH_SHORT).show();
    }

    /**
     * Swaps both logo images, where present, to the voice icon tinted white while listening, and
     * back to the untinted logo afterwards.
     */
    private void setVoiceListening(boolean active) {
        ImageView mainLogoImageView = findViewById(R.id.main_logo_imageView);
        ImageView logoImageView = findViewById(R.id.logo_imageView);
        if (active) {
            if (mainLogoImageView != null) {
                mainLogoImageView.setImageResource(R.drawable.abc_ic_voice_search_api_material);
                mainLogoImageView.setColorFilter(android.graphics.Color.WHITE);
            }
            if (logoImageView != null) {
                logoImageView.setImageResource(R.drawable.abc_ic_voice_search_api_material);
                logoImageView.setColorFilter(android.graphics.Color.WHITE);
            }
        } else {
            if (mainLogoImageView != null) {
                mainLogoImageView.setImageResource(R.drawable.pars_khazar_logo);
                mainLogoImageView.clearColorFilter();
            }
            if (logoImageView != null) {
                logoImageView.setImageResource(R.drawable.pars_khazar_logo);
                logoImageView.clearColorFilter();
            }
        }
    }

    /**
     * Shows the fixed list of phrases; the positive button has no listener and only closes the
     * dialog.
     */
    public void showVoiceCommands(View view) {
        new AlertDialog.Builder(this)
                .setTitle("راهنمای فرمان\u200cهای صوتی")
                .setMessage("روشن / پنکه را روشن کن\n" +
                        "خاموش / پنکه را خاموش کن\n" +
                        "سرعت بیشتر / سرعت کمتر\n" +
                        "چرخش / نوسان\n" +
                        "توربو\n" +
                        "تغییر حالت\n" +
                        "تایمر\n" +
                        "حالت هوشمند\n" +
                        "برنامه\n\n" +
                        "برای فرمان صوتی، داده موبایل را روشن نگه دارید و اجازه استفاده همزمان از Wi-Fi و داده موبایل را در تنظیمات گوشی فعال کنید.")
                .setPositiveButton("متوجه شدم", null)
                .show();
    }

    /**
     * Starts the platform speech recognizer in Persian (fa-IR) with request code 7001; the result
     * comes back in onActivityResult.
     */
    public void startVoiceCommand(View view) {
        try {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "fa-IR");
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "فرمان فارسی را بگویید");
            startActivityForResult(intent, 7001);
            // Switched only after the launch call returns. If no recognizer is installed, the
            // launch throws and the toast below shows instead.
            setVoiceListening(true);
        } catch (Exception e) {
            Toast.makeText(this, "سرویس تشخیص صدا روی این گوشی موجود نیست", Toast.LENGTH_LONG).show();
        }
    }


}
