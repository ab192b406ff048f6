package com.pelvavex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;

import com.pelvavex.unzip.Unzipper;
import com.pelvavex.webview.MCEWebviewFragment;
import com.pelvavex.webview.R;
import com.unity3d.player.UnityPlayer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/*
 * The start: plays the Unity game's part and no more. Unzips the content zip named by -Dzip
 * (an index.html at its root) into -Ddest, then shows its index.html in the web view fragment.
 * mvn -q test -Dtest=UnityHostExample -Dzip=/path/to/content.zip [-Ddest=/path/to/folder]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        String zip = System.getProperty("zip");
        String dest = new File(System.getProperty("dest", System.getProperty("java.io.tmpdir") + "/content")).getAbsolutePath() + "/";
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();

        new Unzipper(zip, dest, "ContentLoader").execute().get();
        shadowOf(Looper.getMainLooper()).idle();
        MCEWebviewFragment fragment = new MCEWebviewFragment();
        fragment.startWebview("file://" + dest + "index.html", "ContentLoader");
        shadowOf(Looper.getMainLooper()).idle();

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("Unity got: " + item.msg);
        }
        WebView webview = fragment.getView().findViewById(R.id.webview);
        System.out.println("web view loaded: " + shadowOf(webview).getLastLoadedUrl());
    }
}
