/*
 * Hands a listener the field's current text when Back is released while the keyboard is up, using
 * onKeyPreIme, which runs before the input method consumes the key.
 */
package eu.quarivik.invisiblecity.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * Edit text that listens to "Back" press before the IME handles it and passes the current text to a listener
 */
public class ExtendedEditText extends AppCompatEditText {

    public interface OnImeBackListener {
        void onImeBack(ExtendedEditText editText, String text);
    }

    private OnImeBackListener imeBackListener;

    public ExtendedEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ExtendedEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExtendedEditText(Context context) {
        super(context);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the release is reported, so the listener runs once per press; the key-down event
        // takes the normal pre-IME route.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK  && event.getAction() == KeyEvent.ACTION_UP) {
            if (imeBackListener != null) {
                imeBackListener.onImeBack(this, this.getText().toString());
            }
            // The event then continues through the view's normal key dispatch, and that result
            // tells the framework whether the key was handled.
            return super.dispatchKeyEvent(event);
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setOnEditTextImeBackListener(OnImeBackListener listener) {
        imeBackListener = listener;
    }
}
