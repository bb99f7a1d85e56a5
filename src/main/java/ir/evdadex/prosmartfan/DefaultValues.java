/*
 * Shared settings for reaching the fan: a server address filled in at startup, its default and
 * port, the access-point subnet prefix and credentials, and dialog button colors.
 */
package ir.evdadex.prosmartfan;

public class DefaultValues {
    /**
     * Set by SplashScreenActivity from stored settings in station mode; nothing in this file gives
     * it a value.
     */
    public static String SERVER_ADDRESS;
    public static String SERVER_DEFAULT_ADDRESS = "192.168.4.1";
    public static final int SERVER_PORT = 5000;
    public static final String SERVER_ADDRESS_PREFIX = "192.168.4.";
    public static final String SERVER_DEFAULT_SSID = "Pro-Smart";
    public static final String SERVER_DEFAULT_PASSWORD = "12345678";
    public static String sweetAlertConfirmButtonColor = "#27AE60";
    public static String sweetAlertCancelButtonColor = "#E74C3C";
}
