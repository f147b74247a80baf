/*
 * Robolectric tests of RecordingActivity with shadowed cameras and surfaces. setUp grants
 * permissions, stores a first_run preference, adds back camera 0 at 90 degrees, and makes
 * AsyncTasks run at once on the calling thread. The burst test feeds NV21 preview frames of five
 * colours and checks that the images handed to WorkspaceActivity decode back to those colours at
 * the preview size. The other tests cover cycling and keeping the frame count and shutter
 * settings, switching cameras, toggling the torch, and releasing a camera whose setParameters
 * throws.
 */
package com.dradetia.wigglegram.app;

import static com.dradetia.wigglegram.app.TestSupport.assertColor;
import static com.dradetia.wigglegram.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;

import com.dradetia.wigglegram.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingActivityTest.ShadowDisplaySurfaceView.class)
public class RecordingActivityTest {
    /**
     * The preview size the burst test offers and expects to be chosen.
     */
    private static final int WIDTH = 64, HEIGHT = 48;

    /**
     * Robolectric's surface holder has no Surface, which CameraPreviewView waits for.
     */
    @Implements(SurfaceView.class)
    public static class ShadowDisplaySurfaceView extends ShadowSurfaceView {
        /**
         * Each shadow keeps one holder whose getSurface returns a real Surface.
         */
        private final FakeSurfaceHolder _holder = new FakeSurfaceHolder() {
            private final Surface _surface = new Surface();

            @Override
            public Surface getSurface() {
                return _surface;
            }
        };

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            // Every getHolder call returns the same holder, so callbacks registered by the view
            // are the ones the test fires.
            return _holder;
        }

        @Override
        public FakeSurfaceHolder getFakeSurfaceHolder() {
            return _holder;
        }
    }

    /**
     * A camera whose parameters offer the torch.
     */
    @Implements(Camera.class)
    public static class ShadowTorchCamera extends ShadowCamera {
        @Implementation
        @Override
        protected Camera.Parameters getParameters() {
            Camera.Parameters parameters = super.getParameters();
            // Listing torch among the flash modes makes the camera report it as supported.
            parameters.set("flash-mode-values", "off,torch");
            return parameters;
        }
    }

    /**
     * A camera that rejects every change of its parameters, as some devices do.
     */
    @Implements(Camera.class)
    public static class ShadowRejectingCamera extends ShadowCamera {
        static ShadowRejectingCamera opened;

        @Implementation
        @Override
        protected void setParameters(Camera.Parameters parameters) {
            // Keeps this instance so the test can check that the failing camera was released.
            opened = this;
            // Every parameter change fails, including the first one the activity makes.
            throw new RuntimeException("setParameters failed");
        }
    }

    private Application _app;

    @Before
    public void setUp() {
        _app = RuntimeEnvironment.getApplication();
        shadowOf(_app).grantPermissions(StartTest.PERMISSIONS);
        _app.getSharedPreferences(_app.getPackageName(), Context.MODE_PRIVATE).edit().putInt("first_run", 1000).commit();
        addBackCamera(0);
        // Background work runs at once, on the calling thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static void addBackCamera(int id) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // This orientation is expected back as the display orientation and as the rotation extra.
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
    }

    @Test
    public void burstIsSavedAsJpegsAndOpensTheWorkspace() throws Exception {
        RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The private camera field is read by reflection so its shadow can be driven.
        Camera camera = ReflectionHelpers.getField(activity, "_camera");
        Camera.Parameters parameters = camera.getParameters();
        // Offers 32x24 and 64x48; the assertions below expect 64x48 to be chosen.
        shadowOf(parameters).initSupportedPreviewSizes();
        shadowOf(parameters).addSupportedPreviewSize(32, 24);
        shadowOf(parameters).addSupportedPreviewSize(WIDTH, HEIGHT);
        camera.setParameters(parameters);

        RelativeLayout previewLayout = activity.findViewById(R.id.previewLayout);
        CameraPreviewView preview = (CameraPreviewView) previewLayout.getChildAt(0);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Firing surfaceCreated and then surfaceChanged supplies the events the preview view waits
        // for.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(ImageFormat.NV21, previewLayout.getWidth(), previewLayout.getHeight());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(shadowOf(camera).isPreviewing());
        // The display orientation follows the back camera's 90 degrees.
        assertEquals(90, shadowOf(camera).getDisplayOrientation());
        assertEquals(WIDTH, camera.getParameters().getPreviewSize().width);
        // The rotated preview (48x64) fills the layout's height, centred.
        RelativeLayout.LayoutParams fitted = (RelativeLayout.LayoutParams) preview.getLayoutParams();
        assertEquals(previewLayout.getHeight(), fitted.height);
        // Allows 1 pixel for integer rounding, e.g. an 800 px tall layout gives 800 * 48 / 64 =
        // 600.
        assertEquals(previewLayout.getHeight() * HEIGHT / WIDTH, fitted.width, 1);
        // Centring leaves equal margins, so the left margin is half the unused width.
        assertEquals((previewLayout.getWidth() - fitted.width) / 2, fitted.leftMargin);

        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.YELLOW, Color.MAGENTA};
        View record = activity.findViewById(R.id.recordButton);
        record.performClick();
        // Recording stays blocked until the burst has been saved.
        assertFalse(record.isEnabled());

        View overlay = activity.findViewById(R.id.overlayView);
        boolean blinked = false;
        for (int color : colors) {
            // Each step passes both real time and main-looper time before the next preview frame
            // is delivered.
            Thread.sleep(170);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(80));
            // Records whether the overlay was seen visible at any step.
            blinked |= overlay.getVisibility() == View.VISIBLE;
            shadowOf(camera).invokePreviewCallback(nv21(color));
        }
        assertTrue(blinked);
        // Runs the remaining posted work, after which recording must be enabled again and the
        // overlay hidden.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(record.isEnabled());
        assertEquals(View.GONE, overlay.getVisibility());

        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WorkspaceActivity.class.getName(), intent.getComponent().getClassName());
        // The rotation passed on is the camera's orientation.
        assertEquals(90, intent.getIntExtra("rotation", -1));
        String[] paths = intent.getStringArrayExtra("framePaths");
        assertEquals(colors.length, paths.length);
        for (int i = 0; i < colors.length; i++) {
            Bitmap frame = BitmapFactory.decodeFile(paths[i]);
            assertEquals(WIDTH, frame.getWidth());
            assertEquals(HEIGHT, frame.getHeight());
            // The i-th saved frame must hold the i-th colour, so frame order is kept.
            assertColor(colors[i], frame.getPixel(WIDTH / 2, HEIGHT / 2));
        }
    }

    /**
     * A frame of one colour in the camera's NV21 layout: the Y plane, then V and U pairs.
     */
    private static byte[] nv21(int color) {
        int r = Color.red(color), g = Color.green(color), b = Color.blue(color);
        // Integer BT.601 conversion, e.g. pure red gives Y = (16958 >> 8) + 16 = 82, U = (-9562 >>
        // 8) + 128 = 90 and V = (28688 >> 8) + 128 = 240.
        byte y = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
        byte u = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
        byte v = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
        // 64 x 48 luma bytes plus half as many chroma bytes gives 4608.
        byte[] bytes = new byte[WIDTH * HEIGHT * 3 / 2];
        for (int i = 0; i < bytes.length; i++) {
            // Chroma starts at the even offset 3072, so even offsets get V and odd ones get U.
            bytes[i] = i < WIDTH * HEIGHT ? y : (i % 2 == 0 ? v : u);
        }
        return bytes;
    }

    @Test
    public void settingsCycleAndAreKept() {
        ActivityController<RecordingActivity> controller = Robolectric.buildActivity(RecordingActivity.class).setup();
        RecordingActivity activity = controller.get();
        View frameCount = activity.findViewById(R.id.changeFrameCountButton);
        View shutterSpeed = activity.findViewById(R.id.changeShutterSpeedButton);
        assertEquals("5", text(activity, R.id.changeFrameCountButtonTextView));
        assertEquals("1/6", text(activity, R.id.changeShutterSpeedButtonTextView));

        // From 5, the frame count cycles 7, 2, 4, 5 and then 7 again.
        for (String expected : new String[] {"7", "2", "4", "5", "7"}) {
            frameCount.performClick();
            assertEquals(expected, text(activity, R.id.changeFrameCountButtonTextView));
            assertEquals("Number of frames: " + expected, text(activity, R.id.toastTextView));
        }
        // From 1/6, the shutter speed cycles 1/3, 1/12 and back to 1/6.
        for (String expected : new String[] {"1/3", "1/12", "1/6", "1/3"}) {
            shutterSpeed.performClick();
            assertEquals(expected, text(activity, R.id.changeShutterSpeedButtonTextView));
            assertEquals("Shutter speed: " + expected + " s", text(activity, R.id.toastTextView));
        }

        // A fresh activity after destroy must show the last choices, 7 and 1/3.
        controller.pause().stop().destroy();
        activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        assertEquals("7", text(activity, R.id.changeFrameCountButtonTextView));
        assertEquals("1/3", text(activity, R.id.changeShutterSpeedButtonTextView));
    }

    @Test
    public void changeCameraMovesToTheNextCameraAndBack() {
        // A second back camera makes switching possible.
        addBackCamera(1);
        RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        View changeCamera = activity.findViewById(R.id.changeCameraButton);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        changeCamera.performClick();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        changeCamera.performClick();
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        // The default shadow camera offers no torch, so the flash button stays hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.toggleFlashButton).getVisibility());
    }

    @Test
    @Config(shadows = ShadowTorchCamera.class)
    public void flashButtonTogglesTheTorch() {
        // The test sets both the flash system feature and the torch parameter.
        shadowOf(_app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        Camera camera = ReflectionHelpers.getField(activity, "_camera");
        View flash = activity.findViewById(R.id.toggleFlashButton);
        assertEquals(View.VISIBLE, flash.getVisibility());
        // The icon is checked by the resource it was created from.
        assertEquals(R.drawable.flash_disabled_icon, shadowOf(flash.getBackground()).getCreatedFromResId());

        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flash_enabled_icon, shadowOf(flash.getBackground()).getCreatedFromResId());
        flash.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
        assertEquals(R.drawable.flash_disabled_icon, shadowOf(flash.getBackground()).getCreatedFromResId());
    }

    @Test
    @Config(shadows = ShadowRejectingCamera.class)
    public void cameraThatFailsToSetAutofocusIsReleased() {
        RecordingActivity activity = Robolectric.buildActivity(RecordingActivity.class).setup().get();

        // The activity tried to set parameters, released the camera after the failure, and cleared
        // its field.
        assertTrue(ShadowRejectingCamera.opened.isReleased());
        assertEquals(null, ReflectionHelpers.getField(activity, "_camera"));
    }
}
