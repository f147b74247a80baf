/*
 * Shows short messages in one TextView and hides it 2000 ms later. A new message cancels the
 * pending timer, so an older timer cannot hide newer text.
 */
package com.dradetia.wigglegram.app.utils;

import android.os.CountDownTimer;
import android.view.View;
import android.widget.TextView;

public class Toaster {

    private final TextView _textView;
    private CountDownTimer _toastTimer;

    public Toaster(TextView textView) {
        if (textView == null)
            throw new NullPointerException("textView");

        _textView = textView;
    }

    public void toast(String text) {
        if (_toastTimer != null)
            _toastTimer.cancel();

        _textView.setText(text);
        _textView.setVisibility(View.VISIBLE);

        // The 1500 ms tick is ignored; only the finish after 2000 ms matters, and it clears the
        // field so that the next toast starts fresh.
        _toastTimer = new CountDownTimer(2000, 1500) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                _textView.setVisibility(View.GONE);
                _toastTimer = null;
            }
        }.start();
    }
}
