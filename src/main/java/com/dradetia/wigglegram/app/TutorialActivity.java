/*
 * Shows a four-slide tutorial, each slide with a looping raw video, a title, a description and a
 * slide counter. Next buttons and taps on the text advance _currentSlide and Previous moves it
 * back; after every change reloadSlide updates all the views and starts that slide's video.
 * onResume also calls reloadSlide, so returning to this screen restarts the current video. Next on
 * the last slide closes the activity. Only the first slide shows an external link button, which
 * opens a web page.
 */
package com.dradetia.wigglegram.app;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.dradetia.wigglegram.R;

import java.util.Locale;

public class TutorialActivity extends Activity implements View.OnClickListener, MediaPlayer.OnPreparedListener {
    private final String TAG = TutorialActivity.class.getName();
    /**
     * Slides are numbered 0 to STEP_COUNT - 1; the counter shows them as 1 to STEP_COUNT.
     */
    private final int STEP_COUNT = 4;

    private int _currentSlide;

    private Button _prevButton, _nextButton, _externalLinkButton;
    private TextView _slideNumberTextView, _titleTextView, _descriptionTextView;
    private VideoView _videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        _prevButton = findViewById(R.id.prevButton);
        _prevButton.setOnClickListener(this);

        _nextButton = findViewById(R.id.nextButton);
        _nextButton.setOnClickListener(this);
        // Tapping the text area does the same as Next.
        findViewById(R.id.textContainer).setOnClickListener(this);

        _slideNumberTextView = findViewById(R.id.slideNumberTextView);
        _titleTextView = findViewById(R.id.titleTextView);
        _descriptionTextView = findViewById(R.id.descriptionTextView);

        _externalLinkButton = findViewById(R.id.externalLinkButton);
        _externalLinkButton.setOnClickListener(this);

        _videoView = findViewById(R.id.videoView);
        _videoView.setOnPreparedListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        reloadSlide();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Makes each slide's video loop until the next slide is loaded.
        mediaPlayer.setLooping(true);
    }

    @Override
    public void onClick(View view) {
        switch(view.getId())  {
            case R.id.nextButton:
            case R.id.textContainer:
                onNextButtonClicked();
                break;
            case R.id.prevButton:
                onPrevButtonClicked();
                break;
            case R.id.externalLinkButton:
                onExternalLinkClicked();
                break;
        }
    }

    private void onNextButtonClicked() {
        // On the last slide, Next closes the tutorial, which returns to the screen that opened it.
        if(_currentSlide < STEP_COUNT - 1) {
            ++_currentSlide;
            reloadSlide();
        } else {
            finish();
        }
    }

    private void onPrevButtonClicked() {
        if(_currentSlide > 0) {
            --_currentSlide;
            reloadSlide();
        }
    }

    private void onExternalLinkClicked() {
        // The button is only visible on slide 0, and this check also ignores the click on any
        // other slide.
        if(_currentSlide == 0) {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("http://developer.example/projects/wigglegram/"));
            startActivity(intent);
        }
    }

    private void reloadSlide() {
        final int resId;
        final int titleTextId;
        final int descriptionTextId;
        final Integer externalLinkResId;
        // Slide 3, and any index past it, falls to default.
        switch(_currentSlide) {
            case 0:
                resId = R.raw.tutorial_example;
                titleTextId = R.string.tutorialZeroTitle;
                descriptionTextId = R.string.tutorialZeroDescr;
                // The only slide with a link; null on the others hides the button.
                externalLinkResId = R.string.tutorialMoreExamples;
                break;
            case 1:
                resId = R.raw.tutorial_record;
                titleTextId = R.string.tutorialFirstTitle;
                descriptionTextId = R.string.tutorialFirstDescr;
                externalLinkResId = null;
                break;

            case 2:
                resId = R.raw.tutorial_workspace;
                titleTextId = R.string.tutorialSecondTitle;
                descriptionTextId = R.string.tutorialSecondDescr;
                externalLinkResId = null;
                break;
            default:
                resId = R.raw.tutorial_export;
                titleTextId = R.string.tutorialThirdTitle;
                descriptionTextId = R.string.tutorialThirdDescr;
                externalLinkResId = null;
                break;
        }
        _prevButton.setVisibility(_currentSlide == 0 ? View.GONE : View.VISIBLE);
        // The last slide labels Next as Done, matching onNextButtonClicked closing the activity
        // there.
        _nextButton.setText(getText(_currentSlide == STEP_COUNT - 1 ? R.string.done : R.string.next));
        _slideNumberTextView.setText(String.format(Locale.ENGLISH, "%d/%d", _currentSlide + 1, STEP_COUNT));
        _titleTextView.setText(getText(titleTextId));
        _descriptionTextView.setText(getText(descriptionTextId));
        if(externalLinkResId == null) {
            _externalLinkButton.setVisibility(View.GONE);
        } else {
            _externalLinkButton.setVisibility(View.VISIBLE);
            _externalLinkButton.setText(externalLinkResId);
        }
        play(resId);
    }

    private void play(int resId) {
        // Builds an android.resource URI from the package name and the raw resource id.
        final String videoPath = "android.resource://" + getPackageName() + "/" + Integer.toString(resId);

        final Uri uri = Uri.parse(videoPath);

        // Stops the current video before the new URI is set, so switching slides replaces it.
        if(_videoView.isPlaying()) {
            _videoView.stopPlayback();
        }

        _videoView.setVideoURI(uri);
        _videoView.requestFocus();
        _videoView.start();
        Log.d(TAG, String.format("Play video: %s.", videoPath));
    }
}
