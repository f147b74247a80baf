/*
 * Receives raw NV21 preview frames from a recording camera view. It compresses each frame to JPEG
 * on its own AsyncTask and stores it as a temp file in the app cache directory. When the expected
 * number of frames has been received, it tells the listener on the UI thread that capture is done.
 * When the task that raises the processed count to frameCount finishes, it posts the saved paths
 * in frame-index order, leaving out frames that failed to save. Background tasks share the
 * per-frame path slots and the processed count under one lock.
 */
package com.dradetia.wigglegram.app;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.YuvImage;
import android.os.AsyncTask;
import android.util.Log;

import com.dradetia.wigglegram.app.utils.ThreadUtils;
import com.dradetia.wigglegram.app.utils.YuvUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;

public class BurstFramesWriter implements CameraPreviewView.OnRecordingListener {
    private final String TAG = BurstFramesWriter.class.getName();

    /**
     * Guards _framesPaths and _processed, which several PersistFrameTask instances update
     * concurrently.
     */
    private final Object _framesLock = new Object();
    private final Context _context;
    private final int _frameCount;
    /**
     * One slot per frame index, which stays null when saving that frame fails. The index must be
     * below frameCount, or the task's array store throws.
     */
    private final String[] _framesPaths;
    private final OnBurstFramesWriterListener _listener;
    /**
     * _received is updated only in onRecordedFrame, without the lock. _processed is updated only
     * under _framesLock.
     */
    private int _received, _processed;

    public BurstFramesWriter(Context context, int frameCount, OnBurstFramesWriterListener listener) {
        if (context == null)
            throw new NullPointerException("context");
        if (listener == null)
            throw new NullPointerException("listener");

        _context = context;
        _frameCount = frameCount;
        _framesPaths = new String[_frameCount];
        _listener = listener;
    }

    @Override
    public void onRecordedFrame(int index, int width, int height, final byte[] nv21Bytes) {
        // Fires when the frameCount-th frame arrives, before that frame or any earlier one has
        // necessarily been written to disk.
        if (++_received == _frameCount) {
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    _listener.onAllFramesReady();
                }
            });
        }

        // The NV21 array is handed over as is, and the task reads it later on a worker thread.
        new PersistFrameTask(index, width, height, nv21Bytes).execute();
    }

    public interface OnBurstFramesWriterListener {
        void onAllFramesReady();
        void onAllFramesWritten(String[] paths);
    }

    private class PersistFrameTask extends AsyncTask<Void, Void, Void> {
        private final int _frameIndex;
        private final int _width;
        private final int _height;
        private final byte[] _nv21Bytes;

        public PersistFrameTask(int frameIndex, int width, int height, byte[] nv21Bytes) {
            _frameIndex = frameIndex;
            _width = width;
            _height = height;
            _nv21Bytes = nv21Bytes;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            String path = savePhotoToTemp(readJpegBytes());

            int processed;
            // Storing the path and incrementing under one lock, then comparing the snapshot
            // outside it, means only the task that takes the count to frameCount reports
            // completion.
            synchronized (_framesLock) {
                if (path != null) {
                    _framesPaths[_frameIndex] = path;
                }

                processed = ++_processed;
            }

            // Compacts the slots, dropping failed frames. For example, with frameCount 3 and frame
            // 1 failing, the listener gets [path0, path2].
            if (processed == _frameCount) {
                Collection<String> framesCollection = new ArrayList<>();
                for (String framePath : _framesPaths) {
                    if (framePath != null) {
                        framesCollection.add(framePath);
                    }
                }

                final String[] pathsArr = new String[framesCollection.size()];
                framesCollection.toArray(pathsArr);

                ThreadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _listener.onAllFramesWritten(pathsArr);
                    }
                });
            }

            return null;
        }

        private byte[] readJpegBytes() {
            Log.d(TAG, String.format(Locale.ENGLISH, "Took picture %dx%d.", _width, _height));
            // Compresses the frame at JPEG quality 80.
            return YuvUtils.ToJpeg(new YuvImage(_nv21Bytes, ImageFormat.NV21, _width, _height, null), 80);
        }

        private String savePhotoToTemp(byte[] jpegBytes) {
            String path;
            try {
                // createTempFile appends a unique part to the prefix, so repeated bursts never
                // collide, for example "frame-2-<unique>.jpg" in the cache directory.
                File outFile = File.createTempFile(
                        String.format(Locale.ENGLISH, "frame-%d-", _frameIndex),
                        ".jpg",
                        _context.getCacheDir());

                FileOutputStream outFileStream = new FileOutputStream(outFile);
                try {
                    outFileStream.write(jpegBytes);
                } finally {
                    outFileStream.close();
                }

                path = outFile.getAbsolutePath();
            }
            catch (IOException e) {
                Log.e(TAG, "Can not create temp file.", e);

                path = null;
            }

            return path;
        }
    }
}
