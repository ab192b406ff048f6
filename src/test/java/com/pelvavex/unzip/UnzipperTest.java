/*
 * Checks the unzipper under Robolectric against real zip files in a temporary folder: what lands
 * on disk, that entries cannot escape the destination, and what it reports to Unity, read back
 * from the log lines that UnityPlayer.UnitySendMessage writes.
 */
package com.pelvavex.unzip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UnzipperTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Waits for the unzip through get(), then idles the main looper so work posted there has run
     * before the Unity log lines are collected in order.
     */
    private List<String> unzip(String zip, File dest) throws Exception {
        new Unzipper(zip, dest.getPath(), "Loader").execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag(UnityPlayer.TAG).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void unzipsInsideDestinationAndReportsToUnity() throws Exception {
        File zip = tmp.newFile("content.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("lesson/"));
            out.putNextEntry(new ZipEntry("lesson/story/page.html"));
            out.write("<p>page</p>".getBytes());
            // This entry name climbs out of the destination; written as named it would land as x
            // beside dest in the temporary root.
            out.putNextEntry(new ZipEntry("../x"));
            out.write("outside".getBytes());
        }
        File dest = new File(tmp.getRoot(), "dest");

        List<String> messages = unzip(zip.getPath(), dest);

        assertEquals("<p>page</p>", new String(Files.readAllBytes(new File(dest, "lesson/story/page.html").toPath())));
        assertFalse(new File(tmp.getRoot(), "x").exists());
        // The first message is a progress update, logged as game object, method name and the JSON
        // message in single quotes.
        assertTrue(messages.get(0).startsWith("Loader onUnitySendMessage '{"));
        assertTrue(messages.get(0).contains("\"method\":\"on_unzip_progress_update\""));
        String complete = messages.get(messages.size() - 1);
        assertTrue(complete.contains("\"method\":\"on_unzip_complete\""));
        // Three entries were written but the completion reports two.
        assertTrue(complete.contains("\"totalentries\":\"2\""));
    }

    @Test
    public void corruptZipCompletesAsFailed() throws Exception {
        File zip = tmp.newFile("corrupt.zip");
        Files.write(zip.toPath(), "not a zip".getBytes());
        List<String> messages = unzip(zip.getPath(), new File(tmp.getRoot(), "dest"));

        // A file that is not a zip sends no progress update, only one completion message whose
        // entry count is -1.
        assertEquals(1, messages.size());
        assertTrue(messages.get(0).contains("\"method\":\"on_unzip_complete\""));
        assertTrue(messages.get(0).contains("\"totalentries\":\"-1\""));
    }
}
