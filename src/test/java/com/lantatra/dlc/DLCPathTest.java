/*
 * Checks how DLC resolves a relative path and lists a directory when a file may be packaged in the
 * app's assets, downloaded into the external DLC folder, or both. The downloaded helper writes a
 * file there whose content is its own path and returns its absolute path for comparing.
 */
package com.lantatra.dlc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lantatra.deeplink.MyUnityPlayerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The test assets hold packaged.txt and levels/level1.txt; the DLC folder gets downloaded files. */
@RunWith(RobolectricTestRunner.class)
public class DLCPathTest {
    private DLC dlc;
    private File dlcDir;

    private String downloaded(String path) throws Exception {
        File file = new File(dlcDir, path);
        // Creates parent folders such as levels/deep before writing.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), path.getBytes());
        return file.getAbsolutePath();
    }

    @Before
    public void setUp() {
        Robolectric.buildActivity(MyUnityPlayerActivity.class).setup();
        dlc = new DLC();
        dlcDir = Tools.getExternalDLCPath(RuntimeEnvironment.getApplication());
    }

    @Test
    public void resolvesPackagedThenDownloadedPaths() throws Exception {
        String downloadedLevel1 = downloaded("levels/level1.txt");
        String level2 = downloaded("levels/deep/level2.txt");

        // With false, a packaged asset answers as an app:/ path even though a downloaded copy of
        // level1 exists.
        assertEquals("app:/packaged.txt", dlc.resolvePath("packaged.txt", false));
        assertEquals("app:/levels/level1.txt", dlc.resolvePath("levels/level1.txt", false));
        // With true, the downloaded copy of level1 is preferred over the packaged one.
        assertEquals(downloadedLevel1, dlc.resolvePath("levels/level1.txt", true));
        // level2.txt exists only in levels/deep, yet asking for levels/level2.txt is expected to
        // resolve to that copy.
        assertEquals(level2, dlc.resolvePath("levels/level2.txt", false));
        // A name found neither packaged nor downloaded gives null.
        assertNull(dlc.resolvePath("levels/none.txt", false));
    }

    @Test
    public void listsPackagedEntriesThenDownloadedFilesTheyDoNotShadow() throws Exception {
        downloaded("levels/level1.txt");
        String level2 = downloaded("levels/level2.txt");
        downloaded("levels/deep/level3.txt");

        // The downloaded level1 is left out because the packaged one shadows it, and deep/level3
        // is not listed. A trailing slash gives the same list.
        List<String> expected = Arrays.asList("app:/levels/level1.txt", level2);
        assertEquals(expected, dlc.getDirectoryListing("levels"));
        assertEquals(expected, dlc.getDirectoryListing("levels/"));
    }
}
