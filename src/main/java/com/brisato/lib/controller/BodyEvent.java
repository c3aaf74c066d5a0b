/*
 * Carries one body-motion input as three float coordinates, an action code and an identify value,
 * plus the player order and device id held by BaseEvent. The x, y, z and action setters write both
 * the field and a key-value entry through setFloat/setInt, and the Bundle constructor reads those
 * keys back. identify lives only in the field, and setIdentify writes no entry for it.
 * getUnityMessage flattens the event into one space-separated line.
 */
package com.brisato.lib.controller;

import android.os.Bundle;

import java.util.Locale;

public class BodyEvent extends BaseEvent {
    /**
     * The event codes are offsets from this base and run from 601 (BODY_EVENT) to 607
     * (SKILL_EVENT).
     */
    public static final int BODY_BASE = 600;
    public static final int BODY_EVENT = BODY_BASE + 1;
    public static final int BLOCK_EVENT = BODY_BASE + 2;
    public static final int LEFT_DODGE_EVENT = BODY_BASE + 3;
    public static final int RIGHT_DODGE_EVENT = BODY_BASE + 4;
    public static final int HORIZONTAL_ATTACK_EVENT = BODY_BASE + 5;
    public static final int VERTICAL_ATTACK_EVENT = BODY_BASE + 6;
    public static final int SKILL_EVENT = BODY_BASE + 7;
    public float x = 0.0f;
    public float y = 0.0f;
    public float z = 0.0f;
    public int action = 1;
    public int identify;

    public BodyEvent(int action, int identify, int playerIndex,
                     int hostDeviceId, float x, float y, float z) {
        super(playerIndex, hostDeviceId);
        setX(x);
        setY(y);
        setZ(z);
        setAction(action);
        setIdentify(identify);
    }

    /**
     * Reads only the x, y, z and action entries, so identify keeps its default 0. A null bundle
     * leaves the defaults x=y=z=0 and action=1.
     */
    public BodyEvent(Bundle values) {
        super(values);
        if(values != null) {
            this.x = values.getFloat("x");
            this.y = values.getFloat("y");
            this.z = values.getFloat("z");
            this.action = values.getInt("action");
        }
    }

    /**
     * Copies by value through the main constructor, so the copy's setters record x, y, z and
     * action in its own entries again.
     */
    public BodyEvent(BodyEvent event) {
        this(event.action, event.identify, event.playerOrder, event.deviceId,
                event.x, event.y, event.z);
    }

    public int getAction() {
        return action;
    }

    public int getIdentify() {
        return identify;
    }

    @Override
    public String getUnityMessage() {
        // Locale.US keeps the decimal point a dot on every device, and %f prints six decimals. For
        // example, x=1.5, y=0, z=-2, action=1, identify=3 and player 0 give "1.500000 0.000000
        // -2.000000 1 3 0".
        return String.format(Locale.US, "%f %f %f %d %d %d",
                this.x, this.y, this.z, this.action, this.identify, playerOrder);
    }

    public float[] getValuesAll() {
        return new float[]{x, y, z};
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public void setAction(int action) {
        this.action = action;
        setInt("action", action);
    }

    public void setIdentify(int identify) {
        this.identify = identify;
    }

    public void setX(float x) {
        this.x = x;
        setFloat("x", x);
    }

    public void setY(float y) {
        this.y = y;
        setFloat("y", y);
    }

    public void setZ(float z) {
        this.z = z;
        setFloat("z", z);
    }

    public String toString() {
        return "BodyEvent [x=" + this.x + ", y=" + this.y + ", z=" + this.z + ", action=" + this.action + ", identify=" + this.identify + "]";
    }
}
