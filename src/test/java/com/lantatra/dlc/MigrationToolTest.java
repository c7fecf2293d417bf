/*
 * Checks that MigrationTool moves the internal dlc folder and the dlc-*-manifest.json files to
 * external storage when write permission is granted, leaving other files alone. It does this only
 * once, and when the permission is denied it brings the files back to internal storage.
 */
package com.lantatra.dlc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.SharedPreferences;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MigrationToolTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = app.getSharedPreferences(DLC.DLC_PREFERENCES, 0);

    private static File write(File file) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), file.getName().getBytes());
        return file;
    }

    private void migrateAfterApi18() {
        // Each run first stores "18" under mSOV in the DLC preferences and then starts a new
        // MigrationTool.
        preferences.edit().putString("mSOV", "18").commit();
        new MigrationTool(app).start();
    }

    @Test
    public void movesDLCFilesToExternalStorageOnceAndBackWithoutPermission() throws Exception {
        File internal = Tools.getInternalStorage(app);
        File external = Tools.getExternalStorage(app);
        write(new File(internal, "dlc/sub/a.txt"));
        write(new File(internal, "dlc-pack-manifest.json"));
        // other.txt checks that only DLC files are moved.
        write(new File(internal, "other.txt"));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        migrateAfterApi18();
        assertTrue(new File(external, "dlc/sub/a.txt").exists());
        assertTrue(new File(external, "dlc-pack-manifest.json").exists());
        assertFalse(new File(external, "other.txt").exists());
        // The files are moved, not copied: the internal one is gone.
        assertFalse(new File(internal, "dlc/sub/a.txt").exists());

        File later = write(new File(internal, "dlc/b.txt"));
        // A second run with the permission still granted leaves a newer internal file where it is,
        // so the move happens only once.
        migrateAfterApi18();
        assertTrue(later.exists());
        assertFalse(new File(external, "dlc/b.txt").exists());

        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        migrateAfterApi18();
        // Without the permission the file is back in internal storage, and the external copy is
        // still there too.
        assertTrue(new File(internal, "dlc/sub/a.txt").exists());
        assertTrue(new File(external, "dlc/sub/a.txt").exists());
    }
}
