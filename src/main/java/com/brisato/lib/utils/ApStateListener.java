package com.brisato.lib.utils;

/**
 * Wi-Fi AP state listener; NetworkCoreBase only stores and clears it.
 */
interface ApStateListener {
}
