/*
 * Shows a live camera preview and records a short burst of frames, then hands the saved frame
 * paths and camera rotation to the workspace screen. onCreate reads the saved frame count and
 * shutter speed, then either requests permissions or goes on to onCreateWithPermissions; the
 * permission callback resumes the same path. The preview (camera plus CameraPreviewView) is
 * installed and uninstalled in pairs, guarded by _isPreviewInstalled: it is released in onPause
 * and rebuilt in onResume. A recording disables the record button and blinks an overlay until the
 * BurstFramesWriter callbacks report the frames ready and then written.
 */
package com.dradetia.wigglegram.app;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dradetia.wigglegram.R;
import com.dradetia.wigglegram.app.utils.CameraUtils;
import com.dradetia.wigglegram.app.utils.PermissionsChecker;
import com.dradetia.wigglegram.app.utils.Toaster;
import com.dradetia.wigglegram.app.utils.UserPreferences;

import java.util.Locale;

/**
 * Activity responsible for taking frames by tapping record button and displaying camera preview.
 */
public class RecordingActivity extends Activity implements View.OnClickListener,
        BurstFramesWriter.OnBurstFramesWriterListener {
    /**
     * Uses the fully qualified class name as the log tag.
     */
    private static final String TAG = RecordingActivity.class.getName();

    /**
     * Milliseconds per frame: the overlay runs for frameCount times this value, and the label
     * shows it as 1/(1000 / value), so 160 reads "1/6".
     */
    private static final int DEFAULT_SHUTTER_SPEED = 160;
    /**
     * One of the values in the 5, 7, 2, 4 cycle of getNextFrameCount.
     */
    private static final int DEFAULT_FRAME_COUNT = 5;

    private Button _recordButton, _changeCameraButton,
            _toggleFlashButton;
    private RelativeLayout _changeFrameCountButton, _changeShutterSpeedButton, _openTutorialButton;
    private TextView _changeFrameCountButtonTextView, _changeShutterSpeedButtonTextView;
    private View _overlayView;
    private RelativeLayout _previewLayout;

    private CountDownTimer _overlayTimer;

    private int _frameCount;
    private int _shutterSpeed;
    /**
     * Index passed to Camera.open; it starts at 0 and wraps at Camera.getNumberOfCameras().
     */
    private int _cameraIndex;

    private Toaster _toaster;

    private boolean _haveAllPermissions;
    /**
     * True only while _camera is open and _previewView is attached; installPreview and
     * uninstallPreview throw if called in the wrong state, so every caller checks it first.
     */
    private boolean _isPreviewInstalled;
    private boolean _hasCameraFlash;

    private Camera _camera;
    private CameraPreviewView _previewView;


    private UserPreferences _userPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording);

        _overlayView = findViewById(R.id.overlayView);

        _recordButton = findViewById(R.id.recordButton);
        _recordButton.setOnClickListener(this);

        _toggleFlashButton = findViewById(R.id.toggleFlashButton);
        // Stays hidden until installPreview finds that the opened camera has a flash.
        _toggleFlashButton.setVisibility(View.GONE);
        _toggleFlashButton.setOnClickListener(this);

        _changeFrameCountButton = findViewById(R.id.changeFrameCountButton);
        _changeFrameCountButton.setOnClickListener(this);

        _changeFrameCountButtonTextView = findViewById(R.id.changeFrameCountButtonTextView);

        _changeShutterSpeedButton = findViewById(R.id.changeShutterSpeedButton);
        _changeShutterSpeedButton.setOnClickListener(this);

        _changeShutterSpeedButtonTextView = findViewById(R.id.changeShutterSpeedButtonTextView);

        _openTutorialButton = findViewById(R.id.openTutorialButton);
        _openTutorialButton.setOnClickListener(this);

        _previewLayout = findViewById(R.id.previewLayout);

        _changeCameraButton = findViewById(R.id.changeCameraButton);
        _changeCameraButton.setOnClickListener(this);

        _toaster = new Toaster(findViewById(R.id.toastTextView));

        _userPreferences = new UserPreferences(this);

        _shutterSpeed = _userPreferences.getShutterSpeed(DEFAULT_SHUTTER_SPEED);
        _frameCount = _userPreferences.getFrameCount(DEFAULT_FRAME_COUNT);

        // The labels need the values read from preferences just above, so these calls must come
        // after them.
        reloadFrameCountButtonText();
        reloadShutterSpeedButtonText();

        _haveAllPermissions = PermissionsChecker.areRequiredPermissionsGranted(this);

        // Without permissions the camera is not touched here; onRequestPermissionsResult checks
        // again and carries on.
        if(!_haveAllPermissions) {
            PermissionsChecker.requestRequiredPermissions(this);
        } else {
            onCreateWithPermissions();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Checks the granted state again rather than reading grantResults.
        _haveAllPermissions = PermissionsChecker.areRequiredPermissionsGranted(this);

        if(_haveAllPermissions) {
            onCreateWithPermissions();
        } else {
            _toaster.toast("Can not work without all permissions.");
        }
    }

    private void onCreateWithPermissions() {
        // On first run the tutorial opens instead; the preview is then installed by onResume when
        // the user returns here.
        if(_userPreferences.isFirstRun()) {
            openTutorialActivity();
        } else {
            installPreview();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Covers returning from the tutorial, from another app or from the workspace; when
        // onCreate has already installed the preview, this does nothing.
        if(_haveAllPermissions && !_isPreviewInstalled) {
            installPreview();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Releases the camera whenever the activity leaves the foreground; onResume opens it
        // again.
        if(_isPreviewInstalled) {
            uninstallPreview();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Usually a no-op, because onPause has already uninstalled the preview.
        if(_isPreviewInstalled) {
            uninstallPreview();
        }
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.recordButton:
                onRecordButtonClicked();
                break;
            case R.id.changeCameraButton:
                onChangeCameraButtonClicked();
                break;
            case R.id.toggleFlashButton:
                onToggleFlashButtonClicked();
                break;
            case R.id.openTutorialButton:
                onOpenTutorialButtonClicked();
                break;
            case R.id.changeFrameCountButton:
                onChangeFrameCountButton();
                break;
            case R.id.changeShutterSpeedButton:
                onChangeShutterSpeedButtonClicked();
                break;
        }
    }

    private void onRecordButtonClicked() {
        // Ignores taps while no camera is open, for example after a failed open.
        if(!_isPreviewInstalled) {
            return;
        }

        if(!_previewView.isRecording()) {
            // Stays disabled until onAllFramesReady, which prevents a second burst starting over
            // the first.
            _recordButton.setEnabled(false);
            startOverlay();
            // The writer is given the frame count so it knows how many frames to expect; this
            // activity is its listener for both callbacks.
            final BurstFramesWriter writer = new BurstFramesWriter(getApplicationContext(), _frameCount, this);

            _previewView.startRecording(_frameCount, _shutterSpeed, writer);
        }
    }

    private void onToggleFlashButtonClicked() {
        if(!_isPreviewInstalled) {
            return;
        }

        // The flash cannot change during a burst, and is never toggled on a camera without one.
        if(!_previewView.isRecording() && _hasCameraFlash) {
            final boolean newState = CameraUtils.toggleFlash(_camera);

            reloadFlashIcon(newState);
        }
    }

    private void onChangeFrameCountButton() {
        // Saved at once so the choice survives restarts; it takes effect on the next recording.
        _frameCount = getNextFrameCount(_frameCount);
        _userPreferences.setFrameCount(_frameCount);

        reloadFrameCountButtonText();

        final String toastContent = String.format(getText(R.string.numberOfFrames).toString(),
                _frameCount);

        _toaster.toast(toastContent);
    }

    private void onChangeShutterSpeedButtonClicked() {
        // Cycles 80, 160, 320: doubling 320 gives 640, which wraps to 80. Any other stored value
        // keeps doubling until it passes 320, e.g. 100, 200, 400, then 80.
        _shutterSpeed *= 2;
        if(_shutterSpeed > 320) {
            _shutterSpeed = 80;
        }

        _userPreferences.setShutterSpeed(_shutterSpeed);
        // Integer division, so 160 ms shows as 6 and 320 ms as 3.
        final String toastContent = String.format(getText(R.string.shutterSpeed).toString(),
                1000 / _shutterSpeed);

        _toaster.toast(toastContent);

        reloadShutterSpeedButtonText();
    }

    private void onOpenTutorialButtonClicked() {
        openTutorialActivity();
    }

    private void onChangeCameraButtonClicked() {
        // Switching is refused during a burst, because it would release the camera being recorded
        // from.
        if(!_isPreviewInstalled || _previewView.isRecording() || !_haveAllPermissions) {
            return;
        }

        ++_cameraIndex;

        if(_cameraIndex >= Camera.getNumberOfCameras()) {
            _cameraIndex = 0;
        }

        // If the next camera fails to open, no preview is left installed, and the record, flash
        // and switch buttons do nothing until onResume tries again.
        uninstallPreview();
        installPreview();
    }

    @Override
    public void onAllFramesReady() {
        // Stops the blinking and re-enables recording once the frames are captured, even if
        // writing them is not yet finished.
        stopOverlay();
        _recordButton.setEnabled(true);
    }

    @Override
    public void onAllFramesWritten(String[] framePaths) {
        // An empty result opens nothing, so the user stays on the preview.
        if(framePaths.length > 0) {
            // Reads the rotation from the camera still held in _camera, so that camera must not
            // have been released by the time this runs.
            final int cameraRotation = CameraUtils.getCameraPreviewRotation(getApplicationContext(), _cameraIndex, _camera);
            openWorkspaceActivity(framePaths, cameraRotation);
        }
    }

    private void installPreview() {
        if(_isPreviewInstalled) {
            // Installing twice would open a second camera and add a second preview view.
            throw new IllegalStateException("Preview is installed.");
        }

        _camera = openCurrentCamera();

        if(_camera != null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);

            _previewView = new CameraPreviewView(getApplicationContext(), _camera, _cameraIndex, _previewLayout);
            // Inserted at index 0 so that any other children of the layout are drawn above the
            // preview.
            _previewLayout.addView(_previewView, 0, layoutParams);

            _hasCameraFlash = CameraUtils.hasFlash(this, _camera);
            _isPreviewInstalled = true;

            Log.d(TAG, "Preview installed.");
        } else {
            // A failed open leaves _isPreviewInstalled false, so taps and lifecycle calls skip the
            // preview until onResume tries again.
            _hasCameraFlash = false;
        }

        if(_hasCameraFlash) {
            _toggleFlashButton.setVisibility(View.VISIBLE);
            // Every newly opened camera starts with the flash icon shown as off.
            reloadFlashIcon(false);
        } else {
            _toggleFlashButton.setVisibility(View.GONE);
        }
    }

    private void uninstallPreview() {
        if(!_isPreviewInstalled) {
            throw new IllegalStateException("Preview is not installed.");
        }

        // Removes every child of the preview layout, not only the preview view, before the camera
        // it draws from is released.
        _previewLayout.removeAllViews();

        _camera.release();

        _isPreviewInstalled = false;
        Log.d(TAG, "Preview uninstalled.");
    }

    /**
     * Returns null on any failure, including a failure while setting autofocus, which releases
     * the opened camera.
     */
    private Camera openCurrentCamera() {
        Camera result = null;
        try {
            result = Camera.open(_cameraIndex);
            CameraUtils.setAutoFocus(result);
        } catch (Exception e) {
            Log.e(TAG, "Can not open camera.", e);
            if(result != null) {
                result.release();
            }
            result = null;
        }
        return result;
    }

    private void openWorkspaceActivity(String[] framePaths, int cameraRotation) {
        Intent intent = new Intent(this, WorkspaceActivity.class);
        intent.putExtra("framePaths", framePaths);
        intent.putExtra("rotation", cameraRotation);
        startActivity(intent);
    }

    private void openTutorialActivity() {
        final Intent intent = new Intent(this, TutorialActivity.class);
        startActivity(intent);
    }

    private void startOverlay() {
        // For example, 5 frames at 160 ms run 800 ms with a tick every 80 ms, so the overlay is
        // switched about ten times and blinks.
        final int duration = _frameCount * _shutterSpeed;
        final int interval = _shutterSpeed / 2;
        _overlayTimer = new CountDownTimer(duration, interval) {
            @Override
            public void onTick(long l) {
                boolean isShown = _overlayView.getVisibility() == View.VISIBLE;
                // Each tick flips the overlay, which makes it blink during the burst.
                _overlayView.setVisibility(isShown ? View.GONE : View.VISIBLE);
            }

            @Override
            public void onFinish() {

            }
        };
        _overlayTimer.start();
    }

    private void stopOverlay() {
        _overlayView.setVisibility(View.GONE);
        // Expects startOverlay to have run first; onAllFramesReady only follows a burst started by
        // onRecordButtonClicked.
        _overlayTimer.cancel();
    }

    private void reloadFrameCountButtonText() {
        _changeFrameCountButtonTextView.setText(String.format(Locale.ENGLISH, "%d", _frameCount));
    }

    private void reloadShutterSpeedButtonText() {
        final int denominator = 1000 / _shutterSpeed;
        // Shows the speed as a fraction of a second; 80 ms gives "1/12".
        _changeShutterSpeedButtonTextView.setText(String.format(Locale.ENGLISH, "1/%d", denominator));
    }

    private void reloadFlashIcon(boolean newState) {
        _toggleFlashButton.setBackgroundResource(newState ? R.drawable.flash_enabled_icon : R.drawable.flash_disabled_icon);
    }

    private int getNextFrameCount(int currentFrameCount) {
        // Cycles 5, 7, 2, 4 and back to 5; any value outside the cycle, such as an old stored one,
        // goes to 5.
        if(currentFrameCount == 5) {
            return 7;
        }

        if(currentFrameCount == 7) {
            return 2;
        }

        if(currentFrameCount == 2) {
            return 4;
        }

        return 5;
    }
}
