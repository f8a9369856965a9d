/*
 * Loads two native libraries when the class is first used, then offers a native bundle-cleanup
 * call and a query for the free space on external storage in whole megabytes.
 */
package com.brilalio.nativeHelper;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

public class NativeHelper {
    static {
        System.loadLibrary("c++_shared");
        System.loadLibrary("rhinativehelpers");
    }
    public static native void CleanBundles(String cacheDir, String rspDir, long maxAgeSeconds);
    public static int freeDiskSpaceMB()
    {
        final StatFs stats = new StatFs(Environment.getExternalStorageDirectory().getPath());
        final long blockSize, availableBlocks;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            blockSize = stats.getBlockSizeLong();
            availableBlocks = stats.getAvailableBlocksLong();
        } else {
            blockSize = stats.getBlockSize();
            availableBlocks = stats.getAvailableBlocks();
        }
        // Integer division truncates, so 1000 free blocks of 4096 bytes (4,096,000 bytes) report 3
        // MB.
        return (int)(blockSize*availableBlocks/1024/1024);
    }
}
