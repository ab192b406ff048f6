package com.pelvavex.webview;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

// Unity's full screen window does not resize for the soft keyboard: move the content up
// so that the point last tapped stays above the keyboard, and back when the keyboard goes.
public class KeyboardUtil {
    private final View _rootView;
    private final View _contentView;
    private int _yPos;
    private boolean _keyboardShown = false;

    private final ViewTreeObserver.OnGlobalLayoutListener _listener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect visible = new Rect();
            _rootView.getWindowVisibleDisplayFrame(visible);
            int height = _rootView.getHeight();
            boolean keyboardShown = height - visible.bottom > height * 0.15;
            if (keyboardShown == _keyboardShown) {
                return;
            }
            _keyboardShown = keyboardShown;
            _contentView.setTranslationY(keyboardShown && _yPos > visible.bottom ? visible.bottom - _yPos : 0);
        }
    };

    public KeyboardUtil(Activity activity, View rootView) {
        _rootView = rootView;
        _contentView = activity.findViewById(android.R.id.content);
    }

    public void enable() {
        _rootView.getViewTreeObserver().addOnGlobalLayoutListener(_listener);
    }

    public void setYPos(int y) {
        _yPos = y;
    }
}
