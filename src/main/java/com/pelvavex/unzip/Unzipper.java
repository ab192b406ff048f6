/*
 * Extracts a zip archive into a destination folder on a background thread and reports to a named
 * Unity object through UnitySendMessage. The constructor normalises the destination and creates
 * it. doInBackground streams every entry to disk and publishes whole-number percentages, and
 * onProgressUpdate sends each one to Unity. onPostExecute then sends the final entry count, or -1
 * on failure. As an AsyncTask, it only runs once execute() is called on an instance.
 */
package com.pelvavex.unzip;

import android.os.AsyncTask;
import android.util.Log;

import com.pelvavex.Constants;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

public class Unzipper extends AsyncTask<Void, Integer, Integer> {

    private String _zipFile;
    private String _unityGameObject;
    /**
     * Always ends with File.separator once the constructor has run, so entry names can be appended
     * to it directly.
     */
    private String _destination;
    private static final String TAG = "Unzipper";

    public Unzipper(String zipFile, String destination, String unityGameObject) {
        Log.i(TAG, "Android Java Unzipper object construction with zipFile:" + zipFile + " destination:" + destination + "unityGameObject:" + unityGameObject);
        _zipFile = zipFile;
        _destination = destination;
        // The trailing separator makes plain concatenation work: destination "/x/out" with entry
        // "a.txt" gives "/x/out/a.txt" rather than "/x/outa.txt".
        if (!_destination.endsWith(File.separator)) {
            _destination += File.separator;
        }
        _unityGameObject = unityGameObject;
        // An empty name makes dirChecker create the destination folder itself before any entry is
        // written.
        dirChecker("");
    }

    @Override
    protected Integer doInBackground(Void... params) {

        Log.i(TAG, "Android Java Unzipper doInBackground");
        Integer entriesProcessed = 0;
        try (FileInputStream fin = new FileInputStream(_zipFile);
             ZipInputStream zin = new ZipInputStream(fin)) {
            // A ZipFile is opened only to read the entry count for the percentage and is closed
            // straight away; the entries themselves come from the ZipInputStream.
            ZipFile zipFile = new ZipFile(_zipFile);
            ZipEntry ze;
            Integer totalEntries = zipFile.size();
            zipFile.close();
            Integer curPercentage = 0;
            Integer newPercentage;
            // The appended separator stops a sibling folder whose name merely begins with the
            // destination's name, such as "out2" beside "out", from passing the prefix test below.
            String canonicalDestination = new File(_destination).getCanonicalPath() + File.separator;

            while ((ze = zin.getNextEntry()) != null) {

                if(entriesProcessed < 20) {
                    Log.v(TAG, "Android Java Unzipper doInBackground unzipping file or folder with name:" + ze.getName());
                }

                String outFilename = _destination + ze.getName();
                File newFile = new File(outFilename);

                // skip entries whose path would lead outside the destination folder
                if (!newFile.getCanonicalPath().startsWith(canonicalDestination)) {
                    Log.w(TAG, "Android Java Unzipper doInBackground skipping entry outside destination:" + ze.getName());
                    continue;
                }

                if (ze.isDirectory()) {
                    if (!newFile.isDirectory()) {
                        newFile.mkdirs();
                    }
                } else {
                    File parentDir = newFile.getParentFile();
                    if (parentDir != null && !parentDir.isDirectory()) {
                        parentDir.mkdirs();
                    }
                    // Copies in 8 KB chunks; read returns -1 at the end of the current entry, not
                    // the end of the archive.
                    try (FileOutputStream fout = new FileOutputStream(_destination + ze.getName())) {

                        byte[] b = new byte[8192];
                        int bytesRead;
                        while ((bytesRead = zin.read(b)) != -1) {
                            fout.write(b, 0, bytesRead);
                        }
                    }
                    zin.closeEntry();
                }

                // Skipped entries never reach this point, so they are not counted. Integer
                // division floors the percentage: with 250 entries, entries 1 and 2 give 0 and
                // nothing is sent, and entry 3 gives 1, which is published. Every 1000th entry is
                // also published even when the percentage has not changed.
                entriesProcessed = entriesProcessed + 1;
                newPercentage = entriesProcessed * 100 / totalEntries;
                if(newPercentage > curPercentage || entriesProcessed % 1000 == 0) {
                    curPercentage = newPercentage;
                    publishProgress(newPercentage);
                }
            }

        } catch (Exception e) {
            // Any failure, including one partway through, ends the loop; files already written
            // stay on disk.
            Log.e(TAG, "Android Java Unzipper doInBackground has exception.", e);
            // -1 entries tells the caller that the unzip failed
            entriesProcessed = -1;
        }

        return entriesProcessed;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        Log.i(TAG, "Android Java Unzipper onProgressUpdate with percentage: " + progress[0]);
        Map<String, String> m = new HashMap<>();
        m.put("method", Constants.METHOD_UNZIP_PROGRESS_UPDATE);
        m.put("percentage", "" + progress[0]);
        m.put("zip_file_path", _zipFile);
        m.put("destination", _destination);
        JSONObject jsonObject = new JSONObject(m);
        String jsonStr = jsonObject.toString();
        jsonStr = String.format("'%s'", jsonStr);
        Log.i(TAG, jsonStr);
        UnityPlayer.UnitySendMessage(_unityGameObject, "onUnitySendMessage", jsonStr);
    }

    @Override
    protected void onPostExecute(Integer result) {
        Log.i(TAG, "Android Java Unzipper onPostExecute. Total size: " + result);
        Map<String, String> m = new HashMap<>();
        m.put("method", Constants.METHOD_UNZIP_COMPLETE);
        m.put("totalentries", "" + result);
        m.put("zip_file_path", _zipFile);
        m.put("destination", _destination);
        JSONObject jsonObject = new JSONObject(m);
        String jsonStr = jsonObject.toString();
        jsonStr = String.format("'%s'", jsonStr);
        Log.i(TAG, "Android Java Unzipper onPostExecute start to send message:" + jsonStr);
        UnityPlayer.UnitySendMessage(_unityGameObject, "onUnitySendMessage", jsonStr);
    }

    /**
     * Creates _destination plus dir, with any missing parents, when it is not already a directory;
     * the mkdirs result is not checked.
     */
    private void dirChecker(String dir) {
        Log.v(TAG, "Android Java Unzipper dirChecker with folder name:" + dir);
        File f = new File(_destination + dir);

        if (!f.isDirectory()) {
            f.mkdirs();
        }
    }
}
