/*
 * Text input field that gives up focus when Back is pressed while the soft keyboard is showing.
 */
package com.zalbebex.android.musicmate.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import com.google.android.material.textfield.TextInputEditText;

public class CustomEditText extends TextInputEditText {

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // onKeyPreIme sees keys before the input method does, and both the down and up events
        // arrive here, so clearFocus can run twice per press.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            clearFocus();
        }
        // The event still goes to super, so the return value and the input method's own handling
        // of Back stay unchanged.
        return super.onKeyPreIme(keyCode, event);
    }

}
