package com.facebook.ads;

/**
 * Stand-in for Facebook's ad SDK settings (the SDK cannot be had here): test devices are ignored.
 */
public class AdSettings {

    /**
     * This stub ignores the hash; Facebook's SDK registers it as a test device.
     */
    public static void addTestDevice(String deviceIdHash) {
    }
}
