/*
 * Callback for network task state; BrisatoControllerService reads the push check and message
 * replies through it.
 */
package com.brisato.lib.utils;

interface NetworkTaskListener {
    void onNetworkTaskStateChanged(int taskId, String token, int state, NetworkTask task);
}
