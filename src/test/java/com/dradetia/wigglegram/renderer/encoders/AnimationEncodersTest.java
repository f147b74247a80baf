/*
 * Encodes three solid 32x24 frames (red, green, blue) with a 100 ms delay through GifEncoder and
 * WebpEncoder, then reads the files back. GIFs are read with the JDK image reader, and WebPs by
 * running the webpmux command, which must be on the path. Each test checks the frame count, each
 * frame's centre colour, its delay and a loop count of zero.
 */
package com.dradetia.wigglegram.renderer.encoders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

@RunWith(RobolectricTestRunner.class)
public class AnimationEncodersTest {
    static final int[] COLORS = {Color.RED, Color.GREEN, Color.BLUE};

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static File encode(Encoder encoder, File file) throws Exception {
        // Calls begin, one addFrame per colour, then end; both tests expect the last begin
        // argument back as every frame's delay.
        encoder.begin(file, 32, 24, 100);
        for (int color : COLORS) {
            Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(color);
            encoder.addFrame(bitmap);
        }
        encoder.end();
        return file;
    }

    /**
     * Reads a GIF with the JDK's reader: the colour in the middle of each frame, its delay in
     * milliseconds and the loop count.
     */
    public static int[][] readGif(File file) throws Exception {
        // Takes the first GIF reader the JDK registers; next() throws if there is none.
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream input = ImageIO.createImageInputStream(file)) {
            reader.setInput(input);
            // Passing true makes the reader scan the whole stream to count the frames.
            int count = reader.getNumImages(true);
            int[][] frames = new int[count][];
            for (int i = 0; i < count; i++) {
                java.awt.image.BufferedImage image = reader.read(i);
                IIOMetadataNode root = (IIOMetadataNode) reader.getImageMetadata(i).getAsTree("javax_imageio_gif_image_1.0");
                // The graphic control extension stores the delay in hundredths of a second, so
                // multiplying by 10 turns 10 into 100 ms.
                Element control = (Element) root.getElementsByTagName("GraphicControlExtension").item(0);
                // Stays -1 unless the frame's metadata carries a NETSCAPE application extension.
                int loops = -1;
                NodeList applications = root.getElementsByTagName("ApplicationExtension");
                for (int a = 0; a < applications.getLength(); a++) {
                    IIOMetadataNode application = (IIOMetadataNode) applications.item(a);
                    if ("NETSCAPE".equals(application.getAttribute("applicationID"))) {
                        byte[] data = (byte[]) application.getUserObject();
                        // The loop count is a little-endian 16-bit value in bytes 1 and 2; bytes
                        // {1, 0, 0} give 0, which GIF treats as looping forever.
                        loops = (data[1] & 0xFF) | (data[2] & 0xFF) << 8;
                    }
                }
                // Each row holds the centre pixel as ARGB, the delay in milliseconds and the loop
                // count.
                frames[i] = new int[] {image.getRGB(image.getWidth() / 2, image.getHeight() / 2),
                        Integer.parseInt(control.getAttribute("delayTime")) * 10, loops};
            }
            return frames;
        }
    }

    /**
     * Runs Debian's webpmux on the file.
     */
    public static String webpmux(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = "webpmux";
        System.arraycopy(args, 0, command, 1, args.length);
        // Standard error is merged into the output, so a failure message shows everything the tool
        // printed. All output is read before waitFor.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Requires exit status 0 and uses the tool's output as the failure message.
        assertEquals(output, 0, process.waitFor());
        return output;
    }

    @Test
    public void gifEncoderWritesALoopingAnimation() throws Exception {
        int[][] frames = readGif(encode(new GifEncoder(), folder.newFile("clip.gif")));

        assertEquals(COLORS.length, frames.length);
        for (int i = 0; i < COLORS.length; i++) {
            // Alpha is masked off on both sides, so only RGB is compared.
            assertEquals(COLORS[i] & 0xFFFFFF, frames[i][0] & 0xFFFFFF);
            assertEquals(100, frames[i][1]);
        }
        // Only frame 0's metadata is checked for the loop count.
        assertEquals(0, frames[0][2]);
    }

    @Test
    public void webpEncoderWritesALoopingAnimation() throws Exception {
        File file = encode(new WebpEncoder(), folder.newFile("clip.webp"));

        String info = webpmux("-info", file.getPath());
        assertTrue(info, info.contains("Canvas size: 32 x 24"));
        assertTrue(info, info.contains("Loop Count : 0"));
        assertTrue(info, info.contains("Number of frames: 3"));
        for (int i = 1; i <= COLORS.length; i++) {
            // (?s) lets .* cross line breaks, so the pattern finds frame i's row in the info table
            // with width 32, height 24 and duration 100.
            assertTrue(info, info.matches("(?s).*\\n *" + i + ": +32 +24 .* 100 .*"));
            File frame = new File(folder.getRoot(), "frame" + i + ".webp");
            webpmux("-get", "frame", Integer.toString(i), file.getPath(), "-o", frame.getPath());
            // Each frame is extracted to its own file and decoded, and its centre pixel (16, 12)
            // is sampled.
            int pixel = BitmapFactory.decodeFile(frame.getPath()).getPixel(16, 12);
            for (int shift = 0; shift < 24; shift += 8) {
                // Shifts 0, 8 and 16 compare blue, green and red one byte at a time, allowing 8
                // for lossy WebP; alpha is not compared.
                assertEquals(COLORS[i - 1] >> shift & 0xFF, pixel >> shift & 0xFF, 8);
            }
        }
    }
}
