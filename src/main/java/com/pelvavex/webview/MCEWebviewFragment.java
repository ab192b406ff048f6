/*
 * Hosts a WebView over the Unity activity and bridges messages both ways. startWebview stores the
 * start URL and Unity object name and attaches the fragment; onStart then builds the WebView once,
 * loads that URL and exposes an "Android" JavaScript interface. Page script sends JSON to handleJS
 * to use key-value storage in the activity's preferences, launch resources, forward messages to
 * Unity or toggle visibility, and storage requests are answered through onNativeShellMessage.
 * Unity pushes data into the page with evaluateJS. evaluateJS and loadUrl need onStart to have
 * created the WebView first.
 */
package com.pelvavex.webview;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvavex.Constants;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MCEWebviewFragment extends Fragment {

    public static final String TAG = "MCEWebviewFragment";
    WebView _webview;
    FrameLayout _layout = null;
    /**
     * Name of the Unity object that receives forwarded messages; set by startWebview.
     */
    String _gameObject;
    /**
     * Loaded in onStart, and the reference isStartSite uses to decide which links stay inside the
     * WebView.
     */
    String _startURL;
    /**
     * Created by the first tts call and shut down and cleared in onDetach.
     */
    TextToSpeech _tts;
    KeyboardUtil keyboardUtil;

    /**
     * Must run before the fragment starts, because onStart loads _startURL. replace() swaps out
     * any fragment already in the activity's content container.
     */
    public void startWebview(String startURL, String gameObject) {
        Log.i(TAG, "Start startWebview method with startURL:" + startURL + " and gameObject:" + gameObject);
        _gameObject = gameObject;
        _startURL = startURL;

        UnityPlayer.currentActivity.getFragmentManager().beginTransaction().replace(android.R.id.content, this).commit();
    }

    public void evaluateJS(String jsonStr) {
        Log.i(TAG, "Android Java evaluateJS method with jsonStr" + jsonStr);
        // JSONObject.quote turns the text into an escaped JavaScript string literal, so the page
        // receives a string rather than an object: {"a":1} becomes
        // onUnityShellMessage("{\"a\":1}");.
        final String js = String.format("onUnityShellMessage(%s);", JSONObject.quote(jsonStr));
        // WebView calls must happen on the UI thread, so the call is posted to the view's queue,
        // which lets evaluateJS be invoked from any thread.
        _webview.post(new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "Android Java call webview.evaluateJavascript method with js:" + js);
                _webview.evaluateJavascript(js, null);
            }
        });
    }

    /**
     * Posted for the same UI-thread reason as evaluateJS; the url is final so the Runnable can
     * capture it.
     */
    public void loadUrl(final String url) {
        _webview.post(new Runnable() {
            public void run() {
                _webview.loadUrl(url);
            }
        });
    }

    public void showToast(String message) {
        Log.i(TAG, "Android Java showToast with message:" + message);
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }

    public void showAlertDialog(String title, String message) {
        AlertDialog.Builder builder;
        // On API 21 and later the Material alert theme is used; the OK button only dismisses the
        // dialog.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(getActivity());
        }
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                       // do nothing
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "MCEWebviewFragment onCreate");
        super.onCreate(savedInstanceState);
        // A retained instance keeps its fields, including the WebView and the start URL, when the
        // activity is recreated.
        setRetainInstance(true);
        // Enables remote inspection of every WebView in the process, not just this one.
        WebView.setWebContentsDebuggingEnabled(true);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "MCEWebviewFragment onCreateView");
        return inflater.inflate(R.layout.fragment_mcewebview, container, false);
    }

    @Override
    public void onStart() {
        Log.i(TAG, "MCEWebviewFragment onStart");
        super.onStart();
        // Both null checks make the setup below run once per fragment instance; later starts leave
        // the loaded page as it is.
        if(_layout == null)
        {
            _layout = getView().findViewById(R.id.frameLayout);
            _layout.setFocusable(true);
            _layout.setFocusableInTouchMode(true);
        }
        if (_webview == null)
        {
            _webview = getView().findViewById(R.id.webview);
            // Kept hidden until the first page finishes loading; onPageFinished then shows it and
            // hides the progress bar.
            _webview.setVisibility(View.GONE);
            _webview.setFocusable(true);
            _webview.setFocusableInTouchMode(true);

            _webview.setWebChromeClient(new WebChromeClient());
            // Looked up before the client is installed because onPageFinished uses it.
            prgrsBar = getView().findViewById(R.id.prgrsbar);

            _webview.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Schemes other than http, https, file and javascript are loaded here with
                    // loadUrl, and the method then returns false. An http, https or file link
                    // outside the start site goes to another app, and true stops the WebView
                    // loading it. With a start page on host A, a link to host A stays inside while
                    // a link to host B opens externally.
                    if (!url.startsWith("http://") && !url.startsWith("https://") && !url.startsWith("file://") && !url.startsWith("javascript:")) {
                        view.loadUrl(url);
                    } else if (!url.startsWith("javascript:") && !isStartSite(url)) {
                        // pages from elsewhere open outside, away from the Android bridge
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (Exception e) {
                            Log.w(TAG, "Can not open " + url, e);
                        }
                        return true;
                    }
                    return false; // let the WebView load the URL itself
                }


                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                }

                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Runs after every load, not only the first, so the WebView stays visible
                    // after later navigations.
                    prgrsBar.setVisibility(View.GONE);
                    _webview.setVisibility(View.VISIBLE);
                }
            });

            Log.i(TAG, "websettings");
            // Wide viewport with overview mode fits the page width to the screen. The file-URL
            // flags let local pages read other local files, text zoom is pinned at 100 and media
            // may autoplay.
            WebSettings webSettings = _webview.getSettings();
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                webSettings.setAllowUniversalAccessFromFileURLs(true);
            }
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDomStorageEnabled(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setDisplayZoomControls(false);
            webSettings.setAllowUniversalAccessFromFileURLs(true);
            webSettings.setAllowFileAccessFromFileURLs(true);
            webSettings.setTextZoom(100);
            webSettings.setMediaPlaybackRequiresUserGesture(false);

            // Page script reaches this object as window.Android; only its @JavascriptInterface
            // methods are callable.
            _webview.addJavascriptInterface(new MCEWebAppInterface(this), "Android");
            Log.i(TAG, "loadURL with URL:" + _startURL);
            _webview.loadUrl(_startURL);
            View rootView = UnityPlayer.currentActivity.getWindow().getDecorView().getRootView();
            // Built with the activity's root view and enabled once, together with the WebView.
            keyboardUtil = new KeyboardUtil(UnityPlayer.currentActivity, rootView);
            keyboardUtil.enable();
            // Returns false so the WebView still handles every touch; on each finger release the
            // raw screen Y is passed to keyboardUtil.
            _webview.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    WebView.HitTestResult hr = ((WebView) view).getHitTestResult();
                    Log.i(TAG, "getExtra = "+ hr.getExtra() +"\t\t Type=" + hr.getType());
                    if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
                        int y = (int)motionEvent.getRawY();
                        keyboardUtil.setYPos(y);
                    }
                    return false;
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        Log.i(TAG, "MCEWebviewFragment onAttach");
        super.onAttach(context);
    }

    // true for a URL on the start page's site, or for a file in the start page's folder
    boolean isStartSite(String url) {
        Uri start = Uri.parse(_startURL);
        Uri target = Uri.parse(url);
        // For a non-file start URL, only scheme and authority are compared, ignoring case.
        // String.valueOf turns a null into "null", so two URLs without authority count as the same
        // site.
        if (!"file".equalsIgnoreCase(start.getScheme())) {
            return String.valueOf(start.getScheme()).equalsIgnoreCase(target.getScheme())
                    && String.valueOf(start.getAuthority()).equalsIgnoreCase(String.valueOf(target.getAuthority()));
        }
        try {
            // The canonical parent folder plus a separator sets the allowed prefix. Subfolders
            // pass: with start /a/b/index.html, /a/b/img/x.html is inside, while /a/c.html, or a
            // path escaping through "..", is not.
            String folder = new File(start.getPath()).getCanonicalFile().getParent() + File.separator;
            return "file".equalsIgnoreCase(target.getScheme()) && new File(target.getPath()).getCanonicalPath().startsWith(folder);
        } catch (IOException e) {
            // A path that cannot be resolved is treated as outside, which sends the link to an
            // external app.
            return false;
        }
    }

    @Override
    public void onDetach(){
        super.onDetach();
        // Releases the speech engine; clearing the field makes the next tts call build a new one.
        if (_tts != null) {
            _tts.shutdown();
            _tts = null;
        }
    }

    /**
     * Its methods are called on the WebView's JavaScript bridge thread rather than the UI thread,
     * so view work is posted to the UI thread.
     */
    private class MCEWebAppInterface {
        Fragment _fragment;

        MCEWebAppInterface(Fragment fragment) {
            _fragment = fragment;
        }

        @JavascriptInterface
        public void handleJS(String jsonStr) {
            Log.i(TAG, "Android Java receive JS with jsonStr: " + jsonStr);
            // Private preferences of the hosting activity hold the values behind get, set and
            // unset.
            SharedPreferences sharedPref = _fragment.getActivity().getPreferences(Context.MODE_PRIVATE);
            try {
                JSONObject jsonObject = new JSONObject(jsonStr);
                final String method = jsonObject.getString("method");
                // Methods are matched ignoring case; a method that matches no branch is dropped
                // without reply.
                if("get".equalsIgnoreCase(method)) {
                    final String key = jsonObject.getString("key");
                    // A missing key is answered with a null value.
                    final String value = sharedPref.getString(key, null);
                    evaluateJavascript(method, key, value);
                } else if("set".equalsIgnoreCase(method)) {
                    final String key = jsonObject.getString("key");
                    final String value = jsonObject.getString("value");
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString(key, value);
                    // commit writes synchronously, so the value is stored before the page receives
                    // the confirmation.
                    editor.commit();
                    evaluateJavascript(method, key, value);
                } else if("unset".equalsIgnoreCase(method)) {
                    final String key = jsonObject.getString("key");
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.remove(key);
                    editor.commit();
                    evaluateJavascript(method, key, null);
                } else if(Constants.METHOD_LAUNCH_RESOURCE.equalsIgnoreCase(method) || Constants.METHOD_LAUNCH_RESOURCE2.equalsIgnoreCase(method)) {
                    final String path = jsonObject.getString("path");
                    Log.i(TAG, "LaunchRes with path " + path);
                    String extension = ResourceLauncher.fGetExtension(path);

                    // HTML pages open in HTMLResourceLauncherActivity; any other extension goes to
                    // an intent built by ResourceLauncher.
                    if(!"html".equalsIgnoreCase(extension) && !"htm".equalsIgnoreCase(extension)) {
                        try {
                            Intent intent = ResourceLauncher.fGetIntentLaunch(path, getActivity());
                            if (intent != null) {
                                try {
                                    Log.i(TAG, "Start Activity: " + path);
                                    getActivity().startActivity(intent);
                                } catch (ActivityNotFoundException e) {
                                    Log.i(TAG, "Start Activity with intent chooser: " + path);
                                    getActivity().startActivity(Intent.createChooser(intent, null));
                                }
                            } else {
                                Toast.makeText(getActivity(), "Launch failed: Can not launch", Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(getActivity(), "startActivity() failed: " + e.toString(), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Intent launchIntent = new Intent(getActivity(), HTMLResourceLauncherActivity.class);
                        launchIntent.putExtra("path", path);
                        getActivity().startActivity(launchIntent);
                    }
                } else if("UnitySendMessage".equalsIgnoreCase(method)) {
                    String message = jsonObject.getString("message");
                    Log.i(TAG, "Android start to send message to Unity with objectName:" + _gameObject + " message:" + message);
                    // The raw message is forwarded before it is parsed, so a message whose method
                    // is unreadable still reaches Unity and then raises the invalid-JSON toast.
                    UnityPlayer.UnitySendMessage(_gameObject, "onUnitySendMessage", message);
                    JSONObject jsonObjectMessage = new JSONObject(message);
                    String methodMessage = jsonObjectMessage.getString("method");
                    Log.i(TAG, "Android start to send message to Unity with method:" + methodMessage);
                    // Launching AR removes this fragment, which leaves the Unity view uncovered.
                    if(Constants.METHOD_LAUNCH_AR.equalsIgnoreCase(methodMessage)) {
                        Log.i(TAG, "Android remove the fragment containing MCEWebview");
                        getActivity().getFragmentManager().beginTransaction().remove(_fragment).commit();
                    }
                }
            }
            catch (JSONException e) {
                // A missing "method", "key", "value", "path" or "message" field also lands here,
                // as well as malformed text.
                Toast.makeText(_fragment.getActivity(), "Receive invalid json from JS", Toast.LENGTH_SHORT).show();
            }
        }

        @JavascriptInterface
        public void SetVisibility(final boolean show){
            UnityPlayer.currentActivity.runOnUiThread(new Runnable(){
                @Override
                public void run() {
                    // Calls before onStart has created the WebView are ignored.
                    if(_webview==null) return;
                    if(show){
                        _webview.setVisibility(View.VISIBLE);
                        // Focus goes to the layout and then the WebView so keyboard input reaches
                        // the page.
                        _layout.requestFocus();
                        _webview.requestFocus();
                    }
                    else{
                        _webview.setVisibility(View.GONE);
                    }
                }
            });
        }

        @JavascriptInterface
        public void tts(final String text) {
            // The first call creates the engine, which starts asynchronously, so its text is
            // spoken from onInit after initialisation succeeds.
            if (_tts == null) {
                _tts = new TextToSpeech(_fragment.getActivity(), new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (status == TextToSpeech.SUCCESS) {
                            int result = _tts.setLanguage(Locale.US);
                            if (result == TextToSpeech.LANG_MISSING_DATA
                                    || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                                Log.e("error", "This Language is not supported");
                            }
                            // Speech is attempted even when US English is reported missing or
                            // unsupported; the result is only logged.
                            _tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
                        } else {
                            Log.e("error", "Can not display text to speech");
                        }
                    }

                });
            } else {
                // QUEUE_FLUSH drops whatever is still being spoken in favour of the new text.
                _tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
            }
        }

        /**
         * Replies to a storage request with method, key and value. The JSON is quoted into a
         * string literal and posted to the UI thread, so onNativeShellMessage receives it as a
         * string.
         */
        private void evaluateJavascript(String method, String key, String value) {
            Map<String, String> m = new HashMap<>();
            m.put("method", method);
            m.put("key", key);
            m.put("value", value);
            JSONObject jsonObject = new JSONObject(m);
            final String js = String.format("onNativeShellMessage(%s);", JSONObject.quote(jsonObject.toString()));

            _webview.post(new Runnable() {
                @Override
                public void run() {
                    _webview.evaluateJavascript(js, null);
                }
            });
        }
    }
    /**
     * Assigned in onStart and hidden by onPageFinished.
     */
    private ProgressBar prgrsBar;



}
