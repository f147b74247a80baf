/*
 * Robolectric tests of burst stabilization, run on textured frames whose pixel shifts are known. A
 * workspace screen is started on the frames, and the queued stabilization work is run by hand. The
 * warp offsets, scale and crop centre it hands to the export are then checked against those
 * shifts. StabilizeAsyncTask and PhotosStabilizer are also driven directly through the same queue.
 * No stabilization result exists until runQueued empties _backgroundWork, so each test has to call
 * it before checking results.
 */
package com.dradetia.wigglegram.app;

import static com.dradetia.wigglegram.app.TestSupport.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.dradetia.wigglegram.R;
import com.dradetia.wigglegram.app.utils.PhotosStabilizer;
import com.dradetia.wigglegram.renderer.FrameRendererParams;
import com.dradetia.wigglegram.renderer.RendererParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StabilizationTest {
    /**
     * AsyncTask work held back by the executor override installed in setUp; it stays here until
     * TestSupport.runQueued runs it in order.
     */
    private List<Runnable> _backgroundWork;
    private Application _app;

    @Before
    public void setUp() {
        _app = RuntimeEnvironment.getApplication();
        // Installed before any activity starts, so the stabilization task a screen launches waits
        // in the queue instead of running at once.
        _backgroundWork = TestSupport.queueBackgroundWork();
    }

    /**
     * Frames moved right by 0, 6 and 4 pixels and down by 0, 3 and 3.
     */
    private String[] shiftedBurst() throws Exception {
        // Each frame is a 160x120 window, which is why the tests below scale offsets by 160 and
        // 120.
        return TestSupport.write(_app.getCacheDir(), TestSupport.textured(0, 0), TestSupport.textured(6, 3), TestSupport.textured(4, 3));
    }

    @Test
    public void workspaceStabilizesTheBurst() throws Exception {
        WorkspaceActivity activity = WorkspaceActivityTest.start(shiftedBurst()).get();
        BurstView burstView = activity.findViewById(R.id.burstView);
        // While the task is still queued, both the burst view and the next button are disabled.
        assertFalse(burstView.isEnabled());
        assertFalse(activity.findViewById(R.id.nextButton).isEnabled());

        // Runs the queued stabilization and idles the main looper, so the result is delivered
        // before the assertions.
        TestSupport.runQueued(_backgroundWork);

        assertTrue(burstView.isEnabled());
        assertTrue(burstView.hasWarpOffsets());
        assertEquals(activity.getString(R.string.stabilizationEnabled), text(activity, R.id.toastTextView));
        assertEquals(R.drawable.highlighted_circle_checked_option_button,
                shadowOf(activity.findViewById(R.id.stabilizeButton).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.stabilize_checked_icon,
                shadowOf(((ImageView) activity.findViewById(R.id.stabilizeButtonIcon)).getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.nextButton).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        FrameRendererParams params = ((RendererParams) intent.getSerializableExtra("params")).frameParams;
        int[][] shifts = {{0, 0}, {6, 3}, {4, 3}};
        for (int i = 0; i < 3; i++) {
            // Warp offsets are fractions of the frame size, so multiplying by 160 and 120 gives
            // pixels; frame 1 should hold about 6/160 = 0.0375 across, give or take 2 pixels.
            assertEquals(shifts[i][0], params.warpOffsets[i][0] * 160, 2);
            assertEquals(shifts[i][1], params.warpOffsets[i][1] * 120, 2);
        }
        // The crop window (1/scale of the frame, placed by the centre) stays clear of the black
        // strips that the offsets leave on the left and top.
        assertTrue(params.scale > 1);
        // The crop is 160/scale pixels wide, and its left edge sits at (160 - 160/scale) *
        // centerX. That edge has to lie right of frame 1's 6-pixel strip, with 0.01 allowed for
        // float rounding.
        assertTrue((160 - 160 / params.scale) * params.centerX >= params.warpOffsets[1][0] * 160 - 0.01);
        assertTrue((120 - 120 / params.scale) * params.centerY >= params.warpOffsets[1][1] * 120 - 0.01);
    }

    @Test
    public void stabilizeButtonTurnsItOffAndOnAndBlocksSizeRotateAndFlip() throws Exception {
        String[] burst = shiftedBurst();
        WorkspaceActivity activity = WorkspaceActivityTest.start(burst).get();
        BurstView burstView = activity.findViewById(R.id.burstView);
        TestSupport.runQueued(_backgroundWork);

        // With stabilization on, each of these buttons only shows a toast; the unchanged output
        // size proves the size button did nothing.
        for (int button : new int[] {R.id.changeOutputSizeButton, R.id.rotateButton, R.id.flipButton}) {
            activity.findViewById(button).performClick();
            assertEquals(activity.getString(R.string.pleaseDisableStabilization), text(activity, R.id.toastTextView));
        }
        assertEquals("1024x1360", text(activity, R.id.outputSizeTextView));

        // Turning stabilization off clears the offsets at once, without any queued work.
        activity.findViewById(R.id.stabilizeButton).performClick();
        assertFalse(burstView.hasWarpOffsets());
        assertEquals(activity.getString(R.string.stabilizationDisabled), text(activity, R.id.toastTextView));
        assertEquals(R.drawable.stabilize_icon,
                shadowOf(((ImageView) activity.findViewById(R.id.stabilizeButtonIcon)).getDrawable()).getCreatedFromResId());

        // A screen opened while stabilization is off starts no background task, and its export
        // carries no offsets and a scale of exactly 1.
        WorkspaceActivity next = WorkspaceActivityTest.start(burst).get();
        assertTrue(_backgroundWork.isEmpty());
        assertEquals(View.VISIBLE, next.findViewById(R.id.moveTipView).getVisibility());
        next.findViewById(R.id.nextButton).performClick();
        FrameRendererParams params = ((RendererParams) shadowOf(next).getNextStartedActivity().getSerializableExtra("params")).frameParams;
        assertEquals(null, params.warpOffsets);
        assertEquals(1f, params.scale, 0f);

        // Switching back on queues the task again. Once it has run, the preference holds 1.
        activity.findViewById(R.id.stabilizeButton).performClick();
        TestSupport.runQueued(_backgroundWork);
        assertTrue(burstView.hasWarpOffsets());
        assertEquals(1, _app.getSharedPreferences(_app.getPackageName(), Context.MODE_PRIVATE).getInt("is_stabilization_enabled", -1));
        activity.findViewById(R.id.nextButton).performClick();
        params = ((RendererParams) shadowOf(activity).getNextStartedActivity().getSerializableExtra("params")).frameParams;
        // The refused rotate and flip clicks left rotation at 0 and the flip off.
        assertEquals(0, params.rotation);
        assertFalse(params.horizontalFlip);
    }

    /**
     * Runs one task to completion through the queue; the one-element array carries the callback's
     * value out of the lambda, and stays null if the callback never fires.
     */
    private StabilizeAsyncTask.StabilizeResult stabilize(Bitmap... frames) {
        final StabilizeAsyncTask.StabilizeResult[] result = new StabilizeAsyncTask.StabilizeResult[1];
        new StabilizeAsyncTask(r -> result[0] = r).execute(frames);
        TestSupport.runQueued(_backgroundWork);
        return result[0];
    }

    @Test
    public void scaleAndCentreHideTheUncoveredEdges() {
        // 6 pixels uncovered on the left and 4 on the right; none at the top or bottom.
        StabilizeAsyncTask.StabilizeResult result = stabilize(TestSupport.textured(0, 0), TestSupport.textured(6, 0), TestSupport.textured(-4, 0));

        // Frame 2 is shifted by -4, so its offset is negative and negating it gives the right
        // strip.
        float left = result.warpOffsets[1][0] * 160, right = -result.warpOffsets[2][0] * 160;
        assertEquals(6, left, 2);
        assertEquals(4, right, 2);
        // Worked case: left 6 and right 4 leave 150 covered pixels, so the scale is 160/150 ≈
        // 1.067 and centerX is 6/10 = 0.6.
        assertEquals(160f / (160 - left - right), result.scale, 0.001f);
        assertEquals(left / (left + right), result.centerX, 0.001f);
        // Nothing moved vertically, so centerY must stay exactly 0.5.
        assertEquals(0.5f, result.centerY, 0f);
    }

    @Test
    public void stillBurstKeepsTheWholeFrame() {
        Bitmap flat = TestSupport.solid(Color.GRAY);
        // One frame, and frames with no corner to follow.
        for (Bitmap[] burst : new Bitmap[][] {{TestSupport.textured(0, 0)}, {flat, flat, flat}}) {
            StabilizeAsyncTask.StabilizeResult result = stabilize(burst);

            for (float[] offset : result.warpOffsets) {
                assertArrayEquals(new float[] {0, 0}, offset, 0f);
            }
            assertEquals(1f, result.scale, 0f);
            assertEquals(0.5f, result.centerX, 0f);
            assertEquals(0.5f, result.centerY, 0f);
        }
    }

    @Test
    public void stabilizerAccumulatesTheMovesOfThePointNearestTheCentre() {
        PhotosStabilizer stabilizer = new PhotosStabilizer();
        stabilizer.analyze(new Bitmap[] {TestSupport.textured(0, 0), TestSupport.textured(3, -2), TestSupport.textured(5, -7)});

        // Tracks the point nearest the frame centre (80, 60) and returns each frame's pixel offset
        // from frame 0.
        int[][] offsets = stabilizer.stabilize(stabilizer.findClosestPointIndex(80, 60));

        // Frame 0 is the reference and must be exactly zero; the others only need to come within 2
        // pixels.
        assertArrayEquals(new int[] {0, 0}, offsets[0]);
        int[][] expected = {{3, -2}, {5, -7}};
        for (int i = 0; i < 2; i++) {
            assertEquals(expected[i][0], offsets[i + 1][0], 2);
            assertEquals(expected[i][1], offsets[i + 1][1], 2);
        }
    }
}
