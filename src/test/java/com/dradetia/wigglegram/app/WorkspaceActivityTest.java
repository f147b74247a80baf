/*
 * Robolectric tests of WorkspaceActivity with stabilization switched off through shared
 * preferences. They cover the back-and-forth playback order, the speed and output-size cycles and
 * that both survive a restart, rotate and flip, and dragging the crop. They also check the
 * parameters that next passes to ExportActivity. Pixels are sampled by drawing the burst view into
 * a bitmap. The start helper is shared with StabilizationTest.
 */
package com.dradetia.wigglegram.app;

import static com.dradetia.wigglegram.app.TestSupport.assertColor;
import static com.dradetia.wigglegram.app.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.dradetia.wigglegram.R;
import com.dradetia.wigglegram.renderer.RendererParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceActivityTest {
    /**
     * Expected colours for frames 0 and 2; frame 1 is green on the left and yellow on the right,
     * so a sample left of centre sees green.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    private String[] _paths;

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes the preference before any activity reads it, so no stabilization task
        // starts in these tests.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putInt("is_stabilization_enabled", 0).commit();
        _paths = TestSupport.write(app.getCacheDir(), TestSupport.solid(COLORS[0]),
                TestSupport.halves(Color.GREEN, Color.YELLOW), TestSupport.solid(COLORS[2]));
    }

    /**
     * Starts the workspace on the given frame files with rotation 0, then idles the main looper so
     * work posted during startup runs before the caller checks any views.
     */
    static ActivityController<WorkspaceActivity> start(String[] paths) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WorkspaceActivity.class)
                .putExtra("framePaths", paths)
                .putExtra("rotation", 0);
        ActivityController<WorkspaceActivity> controller = Robolectric.buildActivity(WorkspaceActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void playsTheBurstBackAndForth() {
        WorkspaceActivity activity = start(_paths).get();
        View burstView = activity.findViewById(R.id.burstView);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.moveTipView).getVisibility());

        // Starting up takes a few frames' time: the order is checked from the next frame 0 on.
        for (int step = 0; step < 4 && Color.red(TestSupport.shown(burstView, 0.45f, 0.5f)) < 128; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        }
        // Playback bounces between the ends without repeating them, and one frame is checked every
        // 60 ms.
        for (int index : new int[] {0, 1, 2, 1, 0, 1}) {
            assertColor(index == 1 ? Color.GREEN : COLORS[index], TestSupport.shown(burstView, 0.45f, 0.5f));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        }
    }

    @Test
    public void speedAndOutputSizeCycleAndAreKept() {
        ActivityController<WorkspaceActivity> controller = start(_paths);
        WorkspaceActivity activity = controller.get();
        assertEquals("16", text(activity, R.id.changeSpeedButtonTextView));
        // Each press moves the speed to the next value and shows it as a toast ending in fps; from
        // the default of 16 the order is 20, 25, 10, 11.
        for (String fps : new String[] {"20", "25", "10", "11"}) {
            activity.findViewById(R.id.changeSpeedButton).performClick();
            assertEquals(fps, text(activity, R.id.changeSpeedButtonTextView));
            assertEquals(fps + " fps", text(activity, R.id.toastTextView));
        }

        assertEquals("1024x1360", text(activity, R.id.outputSizeTextView));
        // The sizes cycle through five presets and wrap from Portrait back to Square.
        for (String size : new String[] {"Square (1024x1024)", "Insta story (1080x1920)", "Movie 720p (1280x720)",
                "Movie 1080p (1920x1080)", "Portrait (1024x1360)", "Square (1024x1024)"}) {
            activity.findViewById(R.id.changeOutputSizeButton).performClick();
            assertEquals(size, text(activity, R.id.toastTextView));
        }

        // After destroying the first screen, a fresh one must read back the last speed and size
        // chosen.
        controller.pause().stop().destroy();
        activity = start(_paths).get();
        assertEquals("11", text(activity, R.id.changeSpeedButtonTextView));
        assertEquals("1024x1024", text(activity, R.id.outputSizeTextView));
    }

    @Test
    public void rotateAndFlipRender() throws Exception {
        File folder = RuntimeEnvironment.getApplication().getCacheDir();
        WorkspaceActivity activity = start(TestSupport.write(folder, TestSupport.halves(Color.GREEN, Color.YELLOW),
                TestSupport.halves(Color.GREEN, Color.YELLOW), TestSupport.halves(Color.GREEN, Color.YELLOW))).get();
        View burstView = activity.findViewById(R.id.burstView);
        // At 0.3 across, green shows before the flip and yellow after it; after the rotate, green
        // sits above the centre and yellow below.
        assertColor(Color.GREEN, TestSupport.shown(burstView, 0.3f, 0.5f));

        activity.findViewById(R.id.flipButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertColor(Color.YELLOW, TestSupport.shown(burstView, 0.3f, 0.5f));

        activity.findViewById(R.id.rotateButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        assertColor(Color.GREEN, TestSupport.shown(burstView, 0.5f, 0.3f));
        assertColor(Color.YELLOW, TestSupport.shown(burstView, 0.5f, 0.7f));
    }

    @Test
    public void dragMovesTheCropThatNextHandsToTheExport() {
        WorkspaceActivity activity = start(_paths).get();
        View burstView = activity.findViewById(R.id.burstView);
        // Dragging left by a tenth of the width and down by a fifth of the height moves the crop
        // centre right by 0.1 and up by 0.2, to 0.6 and 0.3.
        drag(burstView, -burstView.getWidth() / 10f, burstView.getHeight() / 5f);
        burstView.setEnabled(false);
        // The view is disabled, so this second drag must not move the crop.
        drag(burstView, 50, 50);

        activity.findViewById(R.id.nextButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExportActivity.class.getName(), intent.getComponent().getClassName());
        RendererParams params = (RendererParams) intent.getSerializableExtra("params");
        assertArrayEquals(_paths, params.framePaths);
        assertEquals(60, params.interval);
        // Default output of 1024x1360 with scale 1, since stabilization is off and nothing zoomed
        // in.
        assertEquals(1024, params.outputWidth);
        assertEquals(1360, params.outputHeight);
        assertEquals(0.6f, params.frameParams.centerX, 0.01f);
        assertEquals(0.3f, params.frameParams.centerY, 0.01f);
        assertEquals(1f, params.frameParams.scale, 0f);
        assertTrue(activity.isFinishing());
    }

    /**
     * Presses at the view centre, moves once by dx, dy and lifts there, with events 10 ms apart.
     */
    static void drag(View view, float dx, float dy) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void cancelFinishes() {
        WorkspaceActivity activity = start(_paths).get();
        activity.findViewById(R.id.cancelButton).performClick();
        // Cancel closes the screen.
        assertTrue(activity.isFinishing());
    }
}
