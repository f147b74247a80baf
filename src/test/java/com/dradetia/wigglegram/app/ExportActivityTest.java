/*
 * Robolectric tests drive ExportActivity end to end. start passes parameters for three
 * solid-colour 128x96 frames, 100 ms apart. export cycles the format button to the wanted name,
 * clicks Export, and runs the queued background work on the test thread. The files written to
 * Pictures are then decoded to check frame count, order, delays, loops and watermark. Billing is
 * set up by recording a purchase before start, and device video encoders are shadowed MediaCodec
 * encoders that copy input to output, so the file length shows how many frame bytes got through.
 */
package com.dradetia.wigglegram.app;

import static com.dradetia.wigglegram.app.TestSupport.assertColor;
import static com.dradetia.wigglegram.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.dradetia.wigglegram.R;
import com.dradetia.wigglegram.renderer.FrameRendererParams;
import com.dradetia.wigglegram.renderer.RendererParams;
import com.dradetia.wigglegram.renderer.encoders.AnimationEncodersTest;

import org.jcodec.api.FrameGrab;
import org.jcodec.common.io.NIOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExportActivityTest {
    /**
     * Three frames played back and forth give the 4-frame sequence red, green, blue, green.
     */
    private static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};
    /**
     * One 128x96 frame in 4:2:0 YUV: 12288 luma bytes plus 6144 chroma bytes, 18432 in all.
     */
    private static final int FRAME_BYTES = 128 * 96 * 3 / 2;
    /**
     * A device encoder that hands out 16 bytes of codec config data ahead of the first frame.
     */
    @Implements(MediaCodec.class)
    public static class ShadowConfigFirstCodec extends ShadowMediaCodec {
        private boolean _configSent;

        @Implementation
        @Override
        protected void native_queueInputBuffer(int index, int offset, int size, long presentationTimeUs, int flags) {
            if (!_configSent) {
                _configSent = true;
                // Ahead of the first real input, a 16-byte buffer flagged as codec config is
                // queued, so the encoder's output starts with config data.
                super.native_queueInputBuffer(native_dequeueInputBuffer(0), 0, 16, 0, MediaCodec.BUFFER_FLAG_CODEC_CONFIG);
            }
            super.native_queueInputBuffer(index, offset, size, presentationTimeUs, flags);
        }
    }

    private List<Runnable> _backgroundWork;
    private Application _app;

    @Before
    public void setUp() {
        _app = RuntimeEnvironment.getApplication();
        // Background work is queued instead of run, so the test can check the disabled Export
        // button before running it.
        _backgroundWork = TestSupport.queueBackgroundWork();
    }

    private ExportActivity start() throws Exception {
        RendererParams params = new RendererParams();
        params.framePaths = TestSupport.write(_app.getCacheDir(), TestSupport.solid(COLORS[0]), TestSupport.solid(COLORS[1]), TestSupport.solid(COLORS[2]));
        params.interval = 100;
        params.outputWidth = 128;
        params.outputHeight = 96;
        params.frameParams = new FrameRendererParams();
        params.frameParams.scale = 1;
        params.frameParams.centerX = params.frameParams.centerY = 0.5f;
        ExportActivity activity = Robolectric.buildActivity(ExportActivity.class,
                new Intent(_app, ExportActivity.class).putExtra("params", params)).setup().get();
        // Runs any work posted to the main looper during setup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Picks the format by its name on the format button, exports, and gives the toast.
     */
    private String export(ExportActivity activity, String format) {
        // The name must be one of the four format names, since the loop ends only on a match.
        while (!text(activity, R.id.formatButton).equals(format)) {
            activity.findViewById(R.id.formatButton).performClick();
        }
        View exportButton = activity.findViewById(R.id.exportButton);
        exportButton.performClick();
        // The task has not run yet, so the button must still be disabled.
        assertFalse(exportButton.isEnabled());
        TestSupport.runQueued(_backgroundWork);
        assertTrue(exportButton.isEnabled());
        // The toast reports the result, either the saved path or the failure message.
        return text(activity, R.id.toastTextView);
    }

    private static File saved(String toast) {
        assertTrue(toast, toast.startsWith("Saved "));
        File file = new File(toast.substring("Saved ".length()));
        // Every export must land in the public Pictures directory.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), file.getParentFile());
        return file;
    }

    @Test
    public void gifIsAWatermarkedLoopUntilTheRemovalIsBought() throws Exception {
        ExportActivity activity = start();
        View removeWatermark = activity.findViewById(R.id.removeWatermarkButton);
        // A purchase started but not completed leaves the button visible and the watermark on.
        removeWatermark.performClick();
        assertEquals(View.VISIBLE, removeWatermark.getVisibility());

        File gif = saved(export(activity, "GIF"));
        int[][] frames = AnimationEncodersTest.readGif(gif);

        // Three frames back and forth make one loop of 4 frames.
        assertEquals(4, frames.length);
        for (int i = 0; i < 4; i++) {
            // Each frame is checked for its colour and its 100 ms delay, with the fourth frame
            // repeating the second.
            assertColor(COLORS[i == 3 ? 1 : i], frames[i][0]);
            assertEquals(100, frames[i][1]);
        }
        assertEquals(0, frames[0][2]);
        // The watermark must cover this pixel with its own colour.
        assertColor(Color.MAGENTA, watermarkPixel(gif));
    }

    @Test
    public void boughtRemovalHidesTheButtonAndTheWatermark() throws Exception {
        // The purchase is recorded before start, so the history loaded in onCreate includes it.
        BillingClient.recordPurchase(_app, "remove_watermark");
        ExportActivity activity = start();

        assertEquals(View.GONE, activity.findViewById(R.id.removeWatermarkButton).getVisibility());
        // Without the watermark, the pixel keeps the first frame's colour.
        assertColor(COLORS[0], watermarkPixel(saved(export(activity, "GIF"))));
    }

    /**
     * The middle of where the watermark goes in a 128x96 frame: 32x11 at 4 pixels from the corner.
     */
    private static int watermarkPixel(File gif) throws Exception {
        javax.imageio.ImageReader reader = javax.imageio.ImageIO.getImageReadersByFormatName("gif").next();
        reader.setInput(javax.imageio.ImageIO.createImageInputStream(gif));
        // The watermark spans x 92 to 124 (128 - 4 - 32) and y 81 to 92 (96 - 4 - 11), so its
        // middle is about (108, 86).
        return reader.read(0).getRGB(108, 86);
    }

    @Test
    public void webpIsALoopOfTheBurstBackAndForth() throws Exception {
        String info = AnimationEncodersTest.webpmux("-info", saved(export(start(), "WebP")).getPath());

        assertTrue(info, info.contains("Canvas size: 128 x 96"));
        // A loop count of 0 means the WebP repeats forever.
        assertTrue(info, info.contains("Loop Count : 0"));
        assertTrue(info, info.contains("Number of frames: 4"));
        // Splitting on the duration gives one more piece than its count, so this checks that 100
        // appears 4 times, once for each frame.
        assertEquals(info, 4, info.split(" 100 ").length - 1);
    }

    @Test
    public void mp4HoldsAFewLoops() throws Exception {
        ExportActivity activity = start();
        File file = saved(export(activity, "MP4"));

        FrameGrab grab = FrameGrab.createFrameGrab(NIOUtils.readableChannel(file));
        int frames = 0;
        while (grab.getNativeFrame() != null) {
            frames++;
        }
        // 4 frames per loop times 3 loops for MP4 gives 12.
        assertEquals(12, frames);
        // The last progress update shows the final frame index plus one.
        assertEquals("12/12", text(activity, R.id.progressTextView));
    }

    @Test
    public void webmGoesThroughTheDeviceEncoder() throws Exception {
        // A VP8 encoder that copies each 18432-byte frame, so the output size is predictable.
        ShadowMediaCodec.addEncoder("video/x-vnd.on2.vp8", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES,
                (input, output) -> output.put(input)));

        File file = saved(export(start(), "WebM"));

        assertTrue(file.getName().endsWith(".webm"));
        // The file must hold exactly the bytes of the 12 encoded frames, 12 x 18432.
        assertEquals(12 * FRAME_BYTES, file.length());
    }

    @Test
    @Config(shadows = ShadowConfigFirstCodec.class)
    public void mp4GoesThroughTheDeviceEncoderWithoutItsConfigData() throws Exception {
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES,
                (input, output) -> output.put(input)));

        // The 16 config bytes must not be counted, so the length is still exactly 12 frames.
        assertEquals(12 * FRAME_BYTES, saved(export(start(), "MP4")).length());
    }

    @Test
    public void failedExportSaysSoAndLeavesNoFile() throws Exception {
        // No VP8 encoder is registered in this test, so the WebM export fails.
        assertEquals(_app.getString(R.string.exportFailed), export(start(), "WebM"));

        String[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list();
        // The failed export must leave the Pictures directory empty.
        assertEquals(0, files.length);
    }

    @Test
    public void linksOpenTheStoreOrItsWebPages() throws Exception {
        ExportActivity activity = start();
        // With activity checking on, startActivity finds a target only for intents registered
        // below.
        shadowOf(_app).checkActivities(true);
        String rate = "market://details?id=com.dradetia.wigglegram";
        String moreApps = "https://play.google.com/store/apps/developer?id=example-dev";
        for (String uri : new String[] {rate, moreApps}) {
            ResolveInfo app = new ResolveInfo();
            app.activityInfo = new ActivityInfo();
            app.activityInfo.packageName = "store";
            app.activityInfo.name = "Store";
            shadowOf(_app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), app);
        }

        activity.findViewById(R.id.rateButton).performClick();
        // Each button must start a view intent carrying its own URI.
        assertEquals(rate, shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.moreAppsButton).performClick();
        assertEquals(moreApps, shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
