package com.shenhua.libs.sensocketcore;

import java.io.IOException;

/**
 * Stand-in for the sensocket TCP library, which no registry serves: the client as a message
 * processor sees it, a connection that bytes are written to.
 */
public abstract class BaseClient {
    protected abstract void write(byte[] data) throws IOException;
}
