package com.brisato.lib.utils;

/**
 * Told when a CmdServiceManager has bound its service; result is the client itself.
 */
public interface OnServiceReadyListener {
    void onServiceReady(Object result, boolean ready);
}
