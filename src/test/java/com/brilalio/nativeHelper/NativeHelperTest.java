/*
 * Tests NativeHelper's removal of old Unity cache bundles and its free-space figure. Real files
 * are set up in a temporary folder, their modification times are dated, and then the test checks
 * which of them survive.
 */
package com.brilalio.nativeHelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NativeHelperTest {
    /**
     * Fourteen days in seconds, 1209600, the unit CleanBundles takes for its age limit.
     */
    private static final long FOURTEEN_DAYS = 60 * 60 * 24 * 14;

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void cleanBundlesRemovesOnlyBundlesOlderThanTheLimit() throws Exception {
        File files = tmp.getRoot();
        File cache = new File(files, "UnityCache/Shared");
        File oldBundle = new File(cache, "old");
        File oldData = new File(oldBundle, "__data");
        File freshBundle = new File(cache, "fresh");
        File freshData = new File(freshBundle, "__data");
        File touchedBundle = new File(cache, "touched");
        File touchedData = new File(touchedBundle, "__data");
        assertTrue(oldData.getParentFile().mkdirs() && freshBundle.mkdirs() && touchedBundle.mkdirs());
        File beside = new File(files, "save.dat");
        // One hour past the limit in milliseconds: (1209600 + 3600) × 1000 back from now.
        long old = System.currentTimeMillis() - (FOURTEEN_DAYS + 3600) * 1000;
        for (File f : new File[] {oldData, freshData, touchedData, beside}) {
            assertTrue(f.createNewFile());
        }
        // The fresh bundle keeps current times throughout. The touched bundle's folder is old but
        // its data file is new. The file beside the cache is old but lies outside it.
        for (File f : new File[] {oldData, oldBundle, touchedBundle, beside}) {
            f.setLastModified(old);
        }

        NativeHelper.CleanBundles(cache.getPath(), files.getPath(), FOURTEEN_DAYS);

        assertFalse(oldBundle.exists());
        // A bundle counts as fresh when anything it holds is fresh.
        assertTrue(freshData.exists() && touchedData.exists() && beside.exists());
    }

    @Test
    public void cleanBundlesIgnoresAMissingCacheFolder() {
        File missing = new File(tmp.getRoot(), "UnityCache/Shared");
        NativeHelper.CleanBundles(missing.getPath(), tmp.getRoot().getPath(), FOURTEEN_DAYS);
        // A missing cache folder must neither throw nor be created.
        assertFalse(missing.exists());
    }

    @Test
    public void freeDiskSpaceIsTheAvailableExternalStorageInMegabytes() {
        // Robolectric's StatFs shadow uses 4096-byte blocks, so 262144 available blocks are
        // 1073741824 bytes, which is 1024 MB.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 600000, 1000, 262144);
        assertEquals(1024, NativeHelper.freeDiskSpaceMB());
    }
}
