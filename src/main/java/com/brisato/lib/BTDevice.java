package com.brisato.lib;

/**
 * Stand-in for a Bluetooth controller device (hardware, outside the app). It is only ever a
 * parameter or return type of the driver interface.
 */
public class BTDevice {
}
