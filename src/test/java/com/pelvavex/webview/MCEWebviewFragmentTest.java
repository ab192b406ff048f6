/*
 * Drives the web view fragment under Robolectric from both sides: as Unity, through its public
 * methods, and as the page, by calling the object registered as "Android" through reflection and
 * reading back the script the fragment evaluates. Each test starts from a fragment showing START
 * in a fresh activity, and idles the main looper after each call so posted work has run before
 * asserting.
 */
package com.pelvavex.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MCEWebviewFragmentTest {
    static final String START = "file:///data/content/index.html";
    Activity activity;
    MCEWebviewFragment fragment;
    WebView webview;

    @Before
    public void startWebview() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Set before startWebview, which is given no activity; the first test asserts the fragment
        // ends up in this activity's content view.
        UnityPlayer.currentActivity = activity;
        fragment = new MCEWebviewFragment();
        fragment.startWebview(START, "Shell");
        // Lets work posted to the main looper run before the view is looked up.
        idle();
        webview = fragment.getView().findViewById(R.id.webview);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // plays the page: calls the object registered as "Android"
    void page(String method, Object arg) throws Exception {
        Object bridge = shadowOf(webview).getJavascriptInterface("Android");
        // Boolean arguments select a boolean parameter, as for SetVisibility; all others select a
        // String one, so a method with any other signature is not found.
        Method m = bridge.getClass().getMethod(method, arg instanceof Boolean ? boolean.class : String.class);
        // Required because WebView exposes to page scripts only methods carrying
        // @JavascriptInterface.
        assertNotNull(method + " is callable from the page", m.getAnnotation(JavascriptInterface.class));
        m.setAccessible(true);
        m.invoke(bridge, arg);
        idle();
    }

    JSONObject answer() throws Exception {
        String js = shadowOf(webview).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("onNativeShellMessage(\"") && js.endsWith("\");"));
        // Index 21 is the opening quote after "onNativeShellMessage(" and length - 2 drops the
        // closing ");", so the tokener reads one JSON string literal and unescapes it; that text
        // is then parsed again as the answer object.
        return new JSONObject((String) new JSONTokener(js.substring(21, js.length() - 2)).nextValue());
    }

    @Test
    public void startWebviewShowsProgressUntilPageFinished() {
        View progress = fragment.getView().findViewById(R.id.prgrsbar);
        assertSame(fragment, activity.getFragmentManager().findFragmentById(android.R.id.content));
        assertEquals(START, shadowOf(webview).getLastLoadedUrl());
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertEquals(View.GONE, webview.getVisibility());

        // Plays the page finishing its load, which swaps the progress bar for the web view.
        shadowOf(webview).getWebViewClient().onPageFinished(webview, START);

        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, webview.getVisibility());
    }

    @Test
    public void unityCallsReachThePage() {
        fragment.evaluateJS("{\"method\":\"score\"}");
        idle();
        // Unity's JSON is passed to onUnityShellMessage as one quoted string with its quotes
        // escaped.
        assertEquals("onUnityShellMessage(\"{\\\"method\\\":\\\"score\\\"}\");", shadowOf(webview).getLastEvaluatedJavascript());

        fragment.loadUrl("https://example.org/next.html");
        idle();
        assertEquals("https://example.org/next.html", shadowOf(webview).getLastLoadedUrl());

        fragment.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        fragment.showAlertDialog("Title", "Message");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Title", shadowOf(dialog).getTitle());
        assertEquals("Message", shadowOf(dialog).getMessage());
    }

    @Test
    public void storedValuesAreKeptApartAndRemoved() throws Exception {
        page("handleJS", "{\"method\":\"set\",\"key\":\"a\",\"value\":\"1\"}");
        JSONObject set = answer();
        assertEquals("set", set.getString("method"));
        assertEquals("a", set.getString("key"));
        assertEquals("1", set.getString("value"));
        page("handleJS", "{\"method\":\"set\",\"key\":\"b\",\"value\":\"2\"}");
        page("handleJS", "{\"method\":\"get\",\"key\":\"a\"}");
        assertEquals("1", answer().getString("value"));

        page("handleJS", "{\"method\":\"unset\",\"key\":\"a\"}");
        page("handleJS", "{\"method\":\"get\",\"key\":\"a\"}");
        // After unset an answer still comes, but its value is JSON null, while key b is untouched.
        assertTrue(answer().isNull("value"));
        page("handleJS", "{\"method\":\"get\",\"key\":\"b\"}");
        assertEquals("2", answer().getString("value"));
    }

    @Test
    public void onlyPagesFromTheStartFolderStayWithTheBridge() {
        WebViewClient client = shadowOf(webview).getWebViewClient();
        // Only a page inside the folder of START stays in this web view; the path with .. resolves
        // outside that folder and is overridden like any web link.
        assertFalse(client.shouldOverrideUrlLoading(webview, "file:///data/content/lesson/page.html"));
        assertTrue(client.shouldOverrideUrlLoading(webview, "file:///data/content/../other/index.html"));
        assertTrue(client.shouldOverrideUrlLoading(webview, "https://example.org/"));
        // The https link is handed to another activity with the same URI as its data.
        assertEquals(Uri.parse("https://example.org/"), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void invalidJsonShowsToast() throws Exception {
        page("handleJS", "not json");
        assertEquals("Receive invalid json from JS", ShadowToast.getTextOfLatestToast());
        // Bad JSON gets a toast, and no answer at all is evaluated in the page.
        assertNull(shadowOf(webview).getLastEvaluatedJavascript());
    }

    @Test
    public void messagesGoToUnityAndLaunchArRemovesFragment() throws Exception {
        page("handleJS", "{\"method\":\"UnitySendMessage\",\"message\":\"{\\\"method\\\":\\\"score\\\"}\"}");
        // Forwarded with the game object "Shell" given to startWebview, method onUnitySendMessage
        // and the inner message unchanged.
        assertEquals("Shell onUnitySendMessage {\"method\":\"score\"}", ShadowLog.getLogsForTag(UnityPlayer.TAG).get(0).msg);
        assertTrue(fragment.isAdded());

        page("handleJS", "{\"method\":\"UnitySendMessage\",\"message\":\"{\\\"method\\\":\\\"launch_ar\\\"}\"}");
        // launch_ar is still forwarded to Unity, and it also removes the fragment.
        assertEquals(2, ShadowLog.getLogsForTag(UnityPlayer.TAG).size());
        assertFalse(fragment.isAdded());
    }

    @Test
    public void ttsSpeaksOnceEngineIsReady() throws Exception {
        page("tts", "hello");
        // The first text is asked for before the engine reports ready; it is spoken once onInit
        // gets SUCCESS, while later text is spoken at once.
        shadowOf(fragment._tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("hello", shadowOf(fragment._tts).getLastSpokenText());

        page("tts", "again");
        assertEquals("again", shadowOf(fragment._tts).getLastSpokenText());
    }

    @Test
    public void setVisibilityHidesAndShowsWebview() throws Exception {
        page("SetVisibility", false);
        assertEquals(View.GONE, webview.getVisibility());
        page("SetVisibility", true);
        assertEquals(View.VISIBLE, webview.getVisibility());
    }

    @Test
    public void launchResOpensHtmlInLauncherActivity() throws Exception {
        page("handleJS", "{\"method\":\"launchRes\",\"path\":\"file:///data/content/story.HTML\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The extension is matched without regard to case, so .HTML still opens in the in-app
        // launcher activity.
        assertEquals(HTMLResourceLauncherActivity.class.getName(), intent.getComponent().getClassName());

        HTMLResourceLauncherActivity launcher = Robolectric.buildActivity(HTMLResourceLauncherActivity.class, intent).setup().get();
        assertEquals("file:///data/content/story.HTML", shadowOf(launcher._webview).getLastLoadedUrl());
        launcher.findViewById(R.id.closeButton).performClick();
        assertTrue(launcher.isFinishing());
    }

    @Test
    public void launchResOpensOtherFilesInTheirViewer() throws Exception {
        page("handleJS", "{\"method\":\"launch_res\",\"path\":\"/data/content/book.pdf\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // A path with no scheme is sent as a file URI, typed by its extension.
        assertEquals(Uri.parse("file:///data/content/book.pdf"), intent.getData());
        assertEquals("application/pdf", intent.getType());

        page("handleJS", "{\"method\":\"launch_res\",\"path\":\"file:///data/content/notes.unknownext\"}");
        // An extension with no known MIME type ends in a toast and starts nothing.
        assertEquals("Launch failed: Can not launch", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // taps the web view at y, then shows a keyboard 200 px high; gives the content's shift, then hides the keyboard
    float tapThenKeyboard(int y) {
        View root = activity.getWindow().getDecorView().getRootView();
        View content = activity.findViewById(android.R.id.content);
        // The lifted touch at (10, y) is what the fragment is expected to record as the tapped
        // point.
        webview.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
        int height = root.getHeight();
        // Shrinking the display by 200 pulls the visible frame's bottom up to height - 200, which
        // reads as a keyboard in the manner of KeyboardUtil while 200 exceeds 15% of the root
        // height.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height - 200);
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        float shift = content.getTranslationY();
        shadowOf(ShadowDisplay.getDefaultDisplay()).setHeight(height);
        // Restoring the height and laying out again hides the keyboard, so the next call sees a
        // change; with the state left as shown, an unchanged keyboard state would skip the shift.
        root.getViewTreeObserver().dispatchOnGlobalLayout();
        assertEquals(0, content.getTranslationY(), 0);
        return shift;
    }

    @Test
    public void keyboardMovesContentAboveTappedPointAndBack() {
        int height = activity.getWindow().getDecorView().getRootView().getHeight();
        // Tapped at height - 50 with the visible bottom at height - 200, the content moves by
        // (height - 200) - (height - 50) = -150.
        assertEquals(-150, tapThenKeyboard(height - 50), 0);
        // A tap at 100 lies above the keyboard, so nothing moves.
        assertEquals(0, tapThenKeyboard(100), 0);
    }
}
