package com.brisato.lib.controller;

/**
 * Stand-in: the events of this listener come from controller hardware or the driver app, both
 * outside the app, so it has no methods and is never called.
 */
public interface OnBodyEventListener {
}
