/*
 * Hosts the editing screen for a captured burst: it reads frame paths and a starting rotation from
 * the launching intent, builds a FrameRenderer over them and hands it to the BurstView, which
 * plays the frames in a loop. The speed, output size, rotation, flip and stabilization buttons
 * each stop the view, change one setting in both this activity's fields and the view, then play
 * again. Speed, output size and the stabilization choice are saved in UserPreferences.
 * Stabilization runs in a StabilizeAsyncTask with every control disabled, and it ends in
 * onImagesStabilized. Next sends the renderer's parameters, the interval and the output size to
 * ExportActivity and closes this screen.
 */
package com.dradetia.wigglegram.app;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetia.wigglegram.R;
import com.dradetia.wigglegram.app.utils.Toaster;
import com.dradetia.wigglegram.app.utils.UserPreferences;
import com.dradetia.wigglegram.renderer.FrameRenderer;
import com.dradetia.wigglegram.renderer.FrameRendererParams;
import com.dradetia.wigglegram.renderer.RendererParams;

import java.util.Locale;

public class WorkspaceActivity extends Activity
        implements View.OnClickListener, View.OnLayoutChangeListener, StabilizeAsyncTask.StabilizeListener {

    private final String TAG = WorkspaceActivity.class.getName();

    /**
     * Milliseconds between frames when nothing is saved yet; intervalToFps shows 60 as 16 fps.
     */
    private static final int DEFAULT_INTERVAL = 60;
    private static final OutputSize DEFAULT_OUTPUT_SIZE = OutputSize.HD_PORTRAIT;

    private BurstView _burstView;

    private Button _cancelButton;
    private Button _nextButton;

    private TextView _outputSizeTextView;
    private RelativeLayout _changeSpeedButton;
    private TextView _changeSpeedButtonTextView;
    private RelativeLayout _changeOutputSizeButton;
    private RelativeLayout _rotateButton;
    private RelativeLayout _horizontalFlipButton;
    private RelativeLayout _stabilizeButton;
    private ImageView _stabilizeButtonIcon;

    private Toaster _toaster;

    private ImageView _moveTipView;

    private FrameRenderer _renderer;
    private String[] _framePaths;
    /**
     * Milliseconds between frames, stepped by getNextInterval and saved on each change.
     */
    private int _interval;
    /**
     * Degrees, kept at 0, 90, 180 or 270 by the rotate button once it starts from the intent
     * value.
     */
    private int _rotation;
    private boolean _horizontalFlip;
    private UserPreferences _userPreferences;

    private OutputSize _outputSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_workspace);

        _burstView = findViewById(R.id.burstView);

        _cancelButton = findViewById(R.id.cancelButton);
        _cancelButton.setOnClickListener(this);
        _nextButton = findViewById(R.id.nextButton);
        _nextButton.setOnClickListener(this);

        _outputSizeTextView = findViewById(R.id.outputSizeTextView);
        _changeSpeedButton = findViewById(R.id.changeSpeedButton);
        _changeSpeedButton.setOnClickListener(this);
        _changeSpeedButtonTextView = findViewById(R.id.changeSpeedButtonTextView);
        _changeOutputSizeButton = findViewById(R.id.changeOutputSizeButton);
        _changeOutputSizeButton.setOnClickListener(this);
        _rotateButton = findViewById(R.id.rotateButton);
        _rotateButton.setOnClickListener(this);
        _horizontalFlipButton = findViewById(R.id.flipButton);
        _horizontalFlipButton.setOnClickListener(this);

        _stabilizeButton = findViewById(R.id.stabilizeButton);
        _stabilizeButton.setOnClickListener(this);
        _stabilizeButtonIcon = findViewById(R.id.stabilizeButtonIcon);

        _toaster = new Toaster(findViewById(R.id.toastTextView));

        _moveTipView = findViewById(R.id.moveTipView);

        RelativeLayout layout = findViewById(R.id.layout);
        layout.addOnLayoutChangeListener(this);

        // The same paths feed both the renderer and the export parameters, so they must stay
        // unchanged while this screen is open.
        _framePaths = getIntent().getStringArrayExtra("framePaths");
        _rotation = getIntent().getIntExtra("rotation", 0);
        _horizontalFlip = false;

        _userPreferences = new UserPreferences(this);
        _interval = _userPreferences.getOutputInterval(DEFAULT_INTERVAL);
        _outputSize = _userPreferences.getOutputSize(DEFAULT_OUTPUT_SIZE);

        // These read _interval and _outputSize, so they must run after the preferences are loaded.
        reloadSpeedButtonText();
        reloadOutputSizeText();

        // createRenderer reads _framePaths, _rotation and _horizontalFlip, so those are set first.
        _renderer = createRenderer();
        _burstView.setRenderer(_renderer);

        _burstView.setOutputSize(_outputSize.width, _outputSize.height);
        _burstView.setInterval(_interval);

        // A saved stabilization choice is applied again on every launch; the move tip shows only
        // when stabilization is off.
        if (_userPreferences.getIsStabilizationEnabled())
            enableStabilization();
        else
            showMoveTip();
    }

    @Override
    public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Do nothing if it was not a change
        boolean layoutChanged = !(left == oldLeft && top == oldTop && right == oldRight && bottom == oldBottom);
        if (!layoutChanged)
            return;

        // A change in bounds alters the fit of the frames, so the view is re-centered and
        // restarted, but only when it reports that it can play.
        if (_burstView.canPlay()) {
            _burstView.resetScaleAndCenter();
            _burstView.play();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Lets the burst view release what it holds when the activity goes away.
        _burstView.onDestroy();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancelButton:
                onCancelButtonClicked();
                break;
            case R.id.nextButton:
                onNextButtonClicked();
                break;
            case R.id.changeSpeedButton:
                onChangeSpeedButtonClicked();
                break;
            case R.id.changeOutputSizeButton:
                onChangeFrameButtonClicked();
                break;
            case R.id.rotateButton:
                onRotateButtonClicked();
                break;
            case R.id.flipButton:
                onHorizontalFlipButtonClicked();
                break;
            case R.id.stabilizeButton:
                onStabilizeButtonClicked();
                break;
        }
    }

    private void onCancelButtonClicked() {
        finish();
    }

    private void onNextButtonClicked() {
        // The renderer's parameters are read before finish, so the export screen gets the current
        // rotation and flip; finishing keeps this screen off the back stack.
        openExportActivity(_renderer.getParams());
        finish();
    }

    private void onChangeSpeedButtonClicked() {
        // Clicks are ignored while the view cannot be stopped.
        if (!_burstView.canStop())
            return;

        // Each click moves through 100, 90, 80, 70, 60, 50 and 40 ms, then back to 100.
        _interval = getNextInterval(_interval);
        _userPreferences.setOutputInterval(_interval);
        reloadSpeedButtonText();

        // The new interval is set on a stopped view and playback then starts again.
        _burstView.stop();
        _burstView.setInterval(_interval);
        _burstView.play();

        int fps = intervalToFps(_interval);
        _toaster.toast(String.format(Locale.ENGLISH, "%d %s", fps, getString(R.string.fps)));
    }

    private void onChangeFrameButtonClicked() {
        // Output size, rotation and flip are locked while stabilization offsets are set, because
        // those offsets fit the current framing.
        if (!canStopAndNoWarp())
            return;

        _outputSize = OutputSize.getNext(_outputSize);
        _userPreferences.setOutputSize(_outputSize);

        _burstView.stop();
        _burstView.setOutputSize(_outputSize.width, _outputSize.height);
        _burstView.resetScaleAndCenter();
        _burstView.play();

        reloadOutputSizeText();
        showFrameSizeToast();
    }

    private void onRotateButtonClicked() {
        if (!canStopAndNoWarp())
            return;

        // Adds a quarter turn and wraps around, so 270 becomes 0.
        _rotation = (_rotation + 90) % 360;

        _burstView.stop();
        _burstView.setRotation(_rotation);
        _burstView.resetScaleAndCenter();
        _burstView.play();
    }

    private void onHorizontalFlipButtonClicked() {
        if (!canStopAndNoWarp())
            return;

        _horizontalFlip = !_horizontalFlip;

        _burstView.stop();
        _burstView.setHorizontalFlip(_horizontalFlip);
        _burstView.resetScaleAndCenter();
        _burstView.play();
    }

    private void onStabilizeButtonClicked() {
        if (!_burstView.canStop())
            return;

        _burstView.stop();

        // Works as a toggle: existing offsets are cleared and playback resumes here; otherwise
        // playback stays stopped until onImagesStabilized resumes it.
        if (_burstView.hasWarpOffsets())
        {
            _burstView.clearWarpOffsets();
            _burstView.resetScaleAndCenter();
            _burstView.play();
            _toaster.toast(getString(R.string.stabilizationDisabled));
            reloadStabilizeButton();
            _userPreferences.setIsStabilizationEnabled(false);
        } else {
            enableStabilization();
        }
    }

    /**
     * Returns false without a message when the view cannot stop, and with a toast when offsets
     * must first be cleared.
     */
    private boolean canStopAndNoWarp() {
        if (!_burstView.canStop())
            return false;

        if (_burstView.hasWarpOffsets()) {
            _toaster.toast(getString(R.string.pleaseDisableStabilization));
            return false;
        }

        return true;
    }

    private void enableStabilization() {
        // Every control stays disabled until onImagesStabilized enables them again.
        setInterfaceEnabled(false);
        // The renderer's source bitmaps go to the background task; the preference is saved at
        // once, before any result arrives.
        Bitmap[] frames = _renderer.getSourceFrames();
        new StabilizeAsyncTask(this).execute(frames);
        _userPreferences.setIsStabilizationEnabled(true);
    }

    @Override
    public void onImagesStabilized(StabilizeAsyncTask.StabilizeResult result) {
        // The result may arrive while the view is still playing; it is stopped first so that the
        // offsets are applied to a stopped view.
        if (!_burstView.canPlay()) {
            if (_burstView.canStop())
                _burstView.stop();
            else
                Log.e(TAG, "Invalid state, cannot stop burst view.");
        }

        if (_burstView.canPlay()) {
            _burstView.setWarpOffsets(result.warpOffsets, result.scale, result.centerX, result.centerY);
            _burstView.play();
            _toaster.toast(getString(R.string.stabilizationEnabled));
        }

        // Controls come back even when the offsets could not be applied, and the button look then
        // follows whatever offsets the view holds.
        setInterfaceEnabled(true);
        reloadStabilizeButton();
    }

    private int intervalToFps(int interval) {
        // Integer division truncates: 60 ms gives 16, 40 ms gives 25 and 100 ms gives 10.
        return 1000 / interval;
    }

    private void reloadSpeedButtonText() {
        int fps = intervalToFps(_interval);
        _changeSpeedButtonTextView.setText(String.format(Locale.ENGLISH, "%d", fps));
    }

    private void reloadOutputSizeText() {
        _outputSizeTextView.setText(String.format(Locale.ENGLISH, "%dx%d", _outputSize.width, _outputSize.height));
    }

    /**
     * The button look follows whether the view holds offsets, not the saved preference.
     */
    private void reloadStabilizeButton() {
        if (_burstView.hasWarpOffsets())
        {
            _stabilizeButton.setBackgroundResource(R.drawable.highlighted_circle_checked_option_button);
            _stabilizeButtonIcon.setImageResource(R.drawable.stabilize_checked_icon);
        } else {
            _stabilizeButton.setBackgroundResource(R.drawable.highlighted_circle_option_button);
            _stabilizeButtonIcon.setImageResource(R.drawable.stabilize_icon);
        }
    }

    private void showFrameSizeToast() {
        _toaster.toast(String.format(Locale.ENGLISH, "%s (%dx%d)", _outputSize.name, _outputSize.width, _outputSize.height));
    }

    private void showMoveTip() {
        _moveTipView.setVisibility(View.VISIBLE);

        // Hides the tip after 2400 ms; the ticks are not used.
        new CountDownTimer(2400, 800) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                _moveTipView.setVisibility(View.GONE);
            }
        }.start();
    }

    private FrameRenderer createRenderer() {
        FrameRenderer renderer = new FrameRenderer(_framePaths, true);
        // The renderer starts with the same rotation and flip that the activity's fields hold.
        renderer.setRotation(_rotation);
        renderer.setHorizontalFlip(_horizontalFlip);

        Resources res = getResources();
        Bitmap watermark = BitmapFactory.decodeResource(res, R.drawable.watermark);
        renderer.setSourceWatermark(watermark);

        // The frames are loaded before the renderer reaches the burst view, whose source frames
        // are later read for stabilization.
        renderer.forceLoad();
        return renderer;
    }

    /**
     * Covers every clickable control plus the burst view, so no setting can change while
     * stabilization runs.
     */
    private void setInterfaceEnabled(boolean enabled) {
        _cancelButton.setEnabled(enabled);
        _nextButton.setEnabled(enabled);
        _changeSpeedButton.setEnabled(enabled);
        _changeOutputSizeButton.setEnabled(enabled);
        _rotateButton.setEnabled(enabled);
        _horizontalFlipButton.setEnabled(enabled);
        _stabilizeButton.setEnabled(enabled);
        _burstView.setEnabled(enabled);
    }

    private void openExportActivity(FrameRendererParams frameParams) {
        // Bundles everything the export screen needs into one extra named "params".
        RendererParams params = new RendererParams();
        params.framePaths = _framePaths;
        params.frameParams = frameParams;
        params.interval = _interval;
        params.outputWidth = _outputSize.width;
        params.outputHeight = _outputSize.height;

        Intent intent = new Intent(WorkspaceActivity.this, ExportActivity.class);
        intent.putExtra("params", params);
        startActivity(intent);
    }

    /**
     * Values above 40 and up to 100 step down by 10; anything else, 40 included, restarts at 100.
     */
    private int getNextInterval(int interval) {
        if (interval > 40 && interval <= 100)
            return interval - 10;
        return 100;
    }
}
