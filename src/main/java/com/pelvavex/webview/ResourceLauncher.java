/*
 * Turns a path or URI into an ACTION_VIEW intent, choosing the MIME type from the file extension
 * through Android's MimeTypeMap.
 */
package com.pelvavex.webview;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

public class ResourceLauncher {

    public static String fGetExtension(String path) {
        // Only the last path segment is searched, so "a.b/file" gives "" while
        // "lessons/notes.tar.gz" gives "gz".
        String name = path.substring(path.lastIndexOf('/') + 1);
        int dot = name.lastIndexOf('.');
        return dot < 0 ? "" : name.substring(dot + 1);
    }

    // the intent that opens the file in the app that views its type, null when the type is unknown
    public static Intent fGetIntentLaunch(String path, Activity activity) {
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fGetExtension(path).toLowerCase(Locale.ROOT));
        if (mimeType == null) {
            return null;
        }
        Uri uri = Uri.parse(path);
        if (uri.getScheme() == null) {
            uri = Uri.fromFile(new File(path));
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        return intent;
    }
}
