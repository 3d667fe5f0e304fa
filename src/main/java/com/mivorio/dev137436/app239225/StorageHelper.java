package com.mivorio.dev137436.app239225;

import android.os.Environment;

/** Whether downloads can be stored now. */
public final class StorageHelper {
    private StorageHelper() {
    }

    /** True when the external storage is mounted for reading and writing. */
    public static boolean isStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when queued downloads may start: storage is available and the device is online. */
    public static boolean isAutoDownloadEnabled() {
        return isStorageAvailable() && Connectivity.isOnline();
    }
}
