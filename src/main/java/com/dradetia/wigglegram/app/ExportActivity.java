/*
 * Export screen: the user picks one of four formats, then the clip is rendered on an AsyncTask
 * into a timestamped file in the public Pictures directory. The four FORMAT_ arrays run in
 * parallel and are indexed by _formatIndex. FileRenderer reports progress, success and failure
 * through this listener from the background thread, so each callback moves to the UI thread before
 * touching views. Whether the watermark removal is bought is kept in UserPreferences as a nullable
 * Boolean, refreshed by PaymentManager through onReloadPayments, and read once when each export
 * starts.
 */
package com.dradetia.wigglegram.app;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.media.MediaFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dradetia.wigglegram.R;
import com.dradetia.wigglegram.app.utils.LinkUtils;
import com.dradetia.wigglegram.app.utils.ThreadUtils;
import com.dradetia.wigglegram.app.utils.Toaster;
import com.dradetia.wigglegram.app.utils.UserPreferences;
import com.dradetia.wigglegram.renderer.FileRenderer;
import com.dradetia.wigglegram.renderer.FrameRenderer;
import com.dradetia.wigglegram.renderer.RendererParams;
import com.dradetia.wigglegram.renderer.encoders.EncoderFactory;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;

/**
 * Export screen. Renders the clip set up in WorkspaceActivity into the public Pictures folder in
 * the chosen format, with the watermark unless its removal has been bought.
 */
public class ExportActivity extends Activity implements View.OnClickListener,
        PaymentManager.PaymentManagerListener, FileRenderer.OnRendererListener {

    /**
     * Used both to start the purchase and to find it in the reloaded purchase list.
     */
    private static final String REMOVE_WATERMARK_PRODUCT_ID = "remove_watermark";

    /**
     * Entries in the four FORMAT_ arrays must stay in the same order, because one index selects
     * the name, MIME type, extension and loop count together.
     */
    private static final String[] FORMAT_NAMES = {"GIF", "WebP", "MP4", "WebM"};
    /**
     * WebM is requested by its VP8 MIME type, and EncoderFactory picks the encoder from that
     * string.
     */
    private static final String[] FORMAT_MIME_TYPES = {"image/gif", "image/webp", "video/mp4", MediaFormat.MIMETYPE_VIDEO_VP8};
    private static final String[] FORMAT_EXTENSIONS = {"gif", "webp", "mp4", "webm"};
    /**
     * GIF and WebP loop by themselves, so they hold one loop. The videos repeat it a few times.
     */
    private static final int[] FORMAT_LOOPS = {1, 1, 3, 3};

    private Button _formatButton;
    private Button _exportButton;
    private Button _removeWatermarkButton;
    private TextView _progressTextView;

    private Toaster _toaster;

    private RendererParams _params;
    /**
     * Starts at 0, so GIF is the first format shown.
     */
    private int _formatIndex;
    /**
     * Kept so onRendererDone can show the path; each export replaces it.
     */
    private File _outputFile;
    private PaymentManager _paymentManager;
    private UserPreferences _userPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_export);

        _formatButton = findViewById(R.id.formatButton);
        _formatButton.setOnClickListener(this);
        _exportButton = findViewById(R.id.exportButton);
        _exportButton.setOnClickListener(this);
        _removeWatermarkButton = findViewById(R.id.removeWatermarkButton);
        _removeWatermarkButton.setOnClickListener(this);
        findViewById(R.id.rateButton).setOnClickListener(this);
        findViewById(R.id.moreAppsButton).setOnClickListener(this);

        _progressTextView = findViewById(R.id.progressTextView);
        _toaster = new Toaster(findViewById(R.id.toastTextView));

        // The render parameters must arrive as this intent extra, because ExportTask reads them
        // for every export.
        _params = (RendererParams) getIntent().getSerializableExtra("params");
        _userPreferences = new UserPreferences(this);
        _paymentManager = new PaymentManager(this, this);

        // Both reloads read the buttons, so the views must be looked up first.
        reloadFormatButtonText();
        reloadRemoveWatermarkButton();

        // Until the purchase history has been read once, it is not known whether the watermark
        // was bought.
        if (_userPreferences.getHasExportSettings() == null) {
            // Until onReloadPayments stores a value, the preference stays null and the history is
            // requested again on every onCreate.
            _paymentManager.loadHistory();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.formatButton:
                onFormatButtonClicked();
                break;
            case R.id.exportButton:
                onExportButtonClicked();
                break;
            case R.id.removeWatermarkButton:
                onRemoveWatermarkButtonClicked();
                break;
            case R.id.rateButton:
                LinkUtils.openRateThisApp(this);
                break;
            case R.id.moreAppsButton:
                LinkUtils.openMoreApps(this);
                break;
        }
    }

    private void onFormatButtonClicked() {
        // Cycles GIF, WebP, MP4, WebM and back to GIF.
        _formatIndex = (_formatIndex + 1) % FORMAT_NAMES.length;
        reloadFormatButtonText();
    }

    private void onExportButtonClicked() {
        // The button stays disabled until the export task has finished.
        _exportButton.setEnabled(false);

        final File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // An already existing directory is fine here, since the result of mkdirs is not checked.
        directory.mkdirs();
        // Millisecond timestamps give each export its own name in the shared Pictures directory.
        _outputFile = new File(directory, String.format(Locale.ENGLISH, "wigglegram-%d.%s",
                System.currentTimeMillis(), FORMAT_EXTENSIONS[_formatIndex]));

        // The watermark choice is fixed when the task starts; a purchase finishing during
        // rendering affects only the next export.
        new ExportTask(FORMAT_MIME_TYPES[_formatIndex], FORMAT_LOOPS[_formatIndex],
                !isWatermarkRemovalBought()).execute(_outputFile);
    }

    private void onRemoveWatermarkButtonClicked() {
        // Ignores taps while a purchase flow is in progress, so repeated taps do not start a
        // second one.
        if (!_paymentManager.isProcessing()) {
            _paymentManager.buy(REMOVE_WATERMARK_PRODUCT_ID);
        }
    }

    @Override
    public void onReloadPayments(String[] ids) {
        // Stores a definite true or false, which keeps onCreate from requesting the history again.
        _userPreferences.setHasExportSettings(Arrays.asList(ids).contains(REMOVE_WATERMARK_PRODUCT_ID));
        reloadRemoveWatermarkButton();
    }

    @Override
    public void onRendererFrameEncoded(final int done, final int total) {
        // Called on the rendering thread, so the text view is only updated on the UI thread; after
        // the last of 12 frames it shows 12/12.
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // FileRenderer passes the index of the frame just encoded.
                _progressTextView.setText(String.format(Locale.ENGLISH, "%d/%d", done + 1, total));
            }
        });
    }

    @Override
    public void onRendererDone() {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // _outputFile was set before the task started, so it names the file this export
                // wrote.
                _toaster.toast(getString(R.string.exportSaved, _outputFile.getAbsolutePath()));
            }
        });
    }

    @Override
    public void onRendererFailed(Throwable t) {
        ThreadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _toaster.toast(getString(R.string.exportFailed));
            }
        });
    }

    private void reloadFormatButtonText() {
        _formatButton.setText(FORMAT_NAMES[_formatIndex]);
    }

    private void reloadRemoveWatermarkButton() {
        // GONE, not INVISIBLE, so the bought button takes no space in the layout.
        _removeWatermarkButton.setVisibility(isWatermarkRemovalBought() ? View.GONE : View.VISIBLE);
    }

    /**
     * Unknown (null) counts as not bought.
     */
    private boolean isWatermarkRemovalBought() {
        return Boolean.TRUE.equals(_userPreferences.getHasExportSettings());
    }

    private class ExportTask extends AsyncTask<File, Void, Void> {
        private final String _mimeType;
        private final int _loops;
        private final boolean _withWatermark;

        public ExportTask(String mimeType, int loops, boolean withWatermark) {
            _mimeType = mimeType;
            _loops = loops;
            _withWatermark = withWatermark;
        }

        @Override
        protected Void doInBackground(File... files) {
            // Each export builds its own renderer from the parameters, separate from any on-screen
            // one.
            final FrameRenderer renderer = new FrameRenderer(_params.framePaths, _params.frameParams, false);
            renderer.setOutputSize(_params.outputWidth, _params.outputHeight);

            if (_withWatermark) {
                // The watermark bitmap is decoded only for exports that draw it.
                renderer.setSourceWatermark(BitmapFactory.decodeResource(getResources(), R.drawable.watermark));
            }

            // render runs on this background thread and reports progress and its outcome through
            // the activity's listener methods.
            new FileRenderer(_params, renderer, _loops, EncoderFactory.create(_mimeType), ExportActivity.this)
                    .render(files[0]);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread once doInBackground returns, which allows the next export.
            _exportButton.setEnabled(true);
        }
    }
}
