package com.kpn;

import android.app.Activity;

/**
 * Stand-in for the KPN library (it cannot be had here): starting it does nothing.
 */
public enum KPNMain {
    INSTANCE;

    public void start(Activity activity) {
    }
}
