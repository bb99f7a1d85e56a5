/*
 * Keeps the application context so that a fan TCP socket can be pinned to the Wi-Fi link instead
 * of whichever network the system routes through by default. init must run before bindToWifi;
 * until then every bind returns false.
 */
package ir.evdadex.prosmartfan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import java.net.Socket;

/**
 * Binds the fan socket to the first Wi-Fi network found.
 */
public final class FanNetworkRouter {
    private static Context appContext;

    public static void init(Context context) {
        if (context != null) {
            // Holds the application context rather than the caller's, so a short-lived activity
            // passed in is not kept alive.
            appContext = context.getApplicationContext();
        }
    }

    /**
     * Returns false when init was never called, when the socket is null, when no network has Wi-Fi
     * transport, or when binding throws. Android rejects an already connected socket, so call this
     * before connect.
     */
    public static boolean bindToWifi(Socket socket) {
        try {
            if (appContext == null || socket == null) {
                return false;
            }
            ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            for (Network network : connectivityManager.getAllNetworks()) {
                NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(network);
                if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                    network.bindSocket(socket);
                    Log.i("FanNetworkRouter", "fan TCP socket bound to Wi-Fi");
                    return true;
                }
            }
        } catch (Exception ex) {
            Log.e("FanNetworkRouter", "unable to bind fan socket to Wi-Fi", ex);
        }
        return false;
    }
}
