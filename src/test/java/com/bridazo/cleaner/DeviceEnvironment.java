package com.bridazo.cleaner;

import android.os.Environment;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEnvironment;

/** External storage laid out as on a device: an app's external cache is Android/data/<package>/cache. */
@Implements(Environment.class)
public class DeviceEnvironment extends ShadowEnvironment {
    @Implementation
    protected static File[] buildExternalStorageAppCacheDirs(String packageName) {
        // A single external volume, under getExternalStorageDirectory, so files the tests write
        // there sit where the app scans.
        return new File[] {new File(getExternalStorageDirectory(), "Android/data/" + packageName + "/cache")};
    }
}
