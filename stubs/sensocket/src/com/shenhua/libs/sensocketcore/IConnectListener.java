package com.shenhua.libs.sensocketcore;

/**
 * Stand-in for the sensocket TCP library, which no registry serves: told how each connect
 * attempt ended.
 */
public interface IConnectListener {
    void onConnectionSuccess();

    void onConnectionFailed();
}
