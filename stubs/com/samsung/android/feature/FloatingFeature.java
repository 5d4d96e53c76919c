/*
 * Stand-in for the vendor's com.samsung.android.feature.FloatingFeature: the device's feature table,
 * read here from the system property of each feature's name.
 */
package com.samsung.android.feature;

import android.os.SystemProperties;

public class FloatingFeature {
    private static final FloatingFeature sInstance = new FloatingFeature();

    public static FloatingFeature getInstance() {
        return sInstance;
    }

    /** The feature's value, "" when the device has none. */
    public String getString(String name) {
        return SystemProperties.get(name);
    }
}
