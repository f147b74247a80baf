/*
 * Walks TutorialActivity through its four slides and checks each slide's counter text, title,
 * description and video resource. It also checks which buttons are visible and how the next button
 * is labelled. On the first slide it follows the external link, then advances by tapping the text
 * area. At the end it steps back once, then forward twice, to show that only the last "done" press
 * finishes the activity.
 */
package com.dradetia.wigglegram.app;

import static com.dradetia.wigglegram.app.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.dradetia.wigglegram.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {

    @Test
    public void stepsThroughItsFourSlides() {
        TutorialActivity activity = Robolectric.setupActivity(TutorialActivity.class);
        int[] clips = {R.raw.tutorial_example, R.raw.tutorial_record, R.raw.tutorial_workspace, R.raw.tutorial_export};
        int[] titles = {R.string.tutorialZeroTitle, R.string.tutorialFirstTitle, R.string.tutorialSecondTitle, R.string.tutorialThirdTitle};
        int[] descriptions = {R.string.tutorialZeroDescr, R.string.tutorialFirstDescr, R.string.tutorialSecondDescr, R.string.tutorialThirdDescr};
        Button next = activity.findViewById(R.id.nextButton);
        Button link = activity.findViewById(R.id.externalLinkButton);

        for (int slide = 0; slide < 4; slide++) {
            assertEquals((slide + 1) + "/4", text(activity, R.id.slideNumberTextView));
            assertEquals(activity.getString(titles[slide]), text(activity, R.id.titleTextView));
            assertEquals(activity.getString(descriptions[slide]), text(activity, R.id.descriptionTextView));
            // The expected video URI is built from the package name and the raw resource id of
            // that slide's clip.
            assertEquals("android.resource://com.dradetia.wigglegram/" + clips[slide],
                    shadowOf((android.widget.VideoView) activity.findViewById(R.id.videoView)).getVideoURIString());
            // The previous button is hidden only on the first slide, and the external link button
            // is shown only there.
            assertEquals(slide == 0 ? View.GONE : View.VISIBLE, activity.findViewById(R.id.prevButton).getVisibility());
            assertEquals(slide == 0 ? View.VISIBLE : View.GONE, link.getVisibility());
            // The last slide relabels the next button as done.
            assertEquals(slide == 3 ? "done" : "next", next.getText().toString());

            if (slide == 0) {
                assertEquals("More examples", link.getText().toString());
                // The link starts an ACTION_VIEW intent, and the tutorial stays on slide 1 until
                // the text area is tapped.
                link.performClick();
                Intent intent = shadowOf(activity).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, intent.getAction());
                assertEquals("http://developer.example/projects/wigglegram/", intent.getDataString());
                // Tapping the text area works like next.
                activity.findViewById(R.id.textContainer).performClick();
            } else if (slide < 3) {
                // No click on slide 4, so the loop ends with the last slide showing.
                next.performClick();
            }
        }

        activity.findViewById(R.id.prevButton).performClick();
        // Going back from slide 4 shows slide 3.
        assertEquals("3/4", text(activity, R.id.slideNumberTextView));
        next.performClick();
        // The first next press only returns to slide 4; the second press, on done, finishes the
        // activity.
        assertFalse(activity.isFinishing());
        next.performClick();
        assertTrue(activity.isFinishing());
    }
}
