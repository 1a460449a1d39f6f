/*
 * Checks that TextLinker turns #tags and @mentions into clickable spans that start the right
 * activity. The first test posts a captioned photo as one user and opens it as another through
 * PhotoBrowserJobsTest's helpers. It then taps each token and follows the search intent into
 * SearchDeepActivity until that activity lists the tagged photo. The second test calls linkifyText
 * directly on a bare activity, to check where spans end at punctuation and at a line break. Both
 * tests tap through click, which insists that exactly one span covers the token from its first
 * character to its last.
 */
package com.garririx.client.utils;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.AbsListView;
import android.widget.TextView;

import com.garririx.client.R;
import com.garririx.client.TestHost;
import com.garririx.client.activities.CarPhotoActivity;
import com.garririx.client.activities.ProfileActivity;
import com.garririx.client.activities.SearchDeepActivity;
import com.garririx.client.fragments.PhotoBrowserJobsTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.ref.WeakReference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 30: #hashtags and @mentions in text open the tag's search or the user's profile. */
@RunWith(RobolectricTestRunner.class)
public class TextLinkerTest {

    @Test
    public void hashtagInACaptionOpensItsSearchAndMentionOpensTheProfile() throws Exception {
        TestHost.signedInUser("tl_owner");
        // The trailing ! after @tl_owner checks that the mention's span stops before punctuation.
        int photo = TestHost.photo("tl_owner", "caption", "Sunset run #tlsunset with @tl_owner!");
        TestHost.signIn("tl_viewer");
        CarPhotoActivity browser = PhotoBrowserJobsTest.openBrowser(null, photo);
        // The caption is filled after the browser opens, so the spans can only be read once it has
        // text.
        TestHost.waitFor("caption", () -> !PhotoBrowserJobsTest.caption(browser).isEmpty());
        TextView caption = browser.findViewById(R.id.tv_caption);

        click(caption, "#tlsunset");
        Intent search = shadowOf(browser).getNextStartedActivity();
        assertEquals(SearchDeepActivity.class.getName(), search.getComponent().getClassName());
        SearchDeepActivity results = Robolectric.buildActivity(SearchDeepActivity.class, search).setup().get();
        // Exactly one result is expected: the photo posted above, the one carrying this tag.
        TestHost.waitFor("the tagged photo found", () -> {
            AbsListView list = results.findViewById(android.R.id.list);
            // The list and its adapter appear only after the results load, hence the null checks.
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 1;
        });

        // The same caption view is used again: its spans stay in place after the first tap.
        click(caption, "@tl_owner");
        Intent profile = shadowOf(browser).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The u extra holds the handle without its @.
        assertEquals("tl_owner", profile.getStringExtra("u"));
    }

    @Test
    public void mentionAtTheStartOfTheTextEndsBeforeItsPunctuationAndATagAtTheLineBreak() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView text = new TextView(activity);
        TextLinker linker = new TextLinker(new WeakReference<>(activity));
        // A mention at index 0 checks that the span can start at the text's first character, and
        // the comma checks that it ends before punctuation, covering exactly @bob.
        text.setText(linker.linkifyText("@bob, look", text));

        click(text, "@bob");
        assertEquals("bob", shadowOf(activity).getNextStartedActivity().getStringExtra("u"));

        // The newline right after the tag must end it, so the span is #cars only; the SQS extra
        // holds the tag without its #.
        text.setText(linker.linkifyText("Sunday #cars\nsee you there", text));
        click(text, "#cars");
        assertEquals("cars", shadowOf(activity).getNextStartedActivity().getStringExtra("SQS"));
    }

    /** Taps the link that covers exactly the token. */
    private static void click(TextView view, String token) {
        Spanned text = (Spanned) view.getText();
        // indexOf takes the first occurrence, so a token must not appear earlier in the text as
        // plain words.
        int start = text.toString().indexOf(token);
        // A span reaching beyond the token would also be returned here; the start and end checks
        // below catch that case.
        ClickableSpan[] spans = text.getSpans(start, start + token.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        assertEquals(start, text.getSpanStart(spans[0]));
        assertEquals(start + token.length(), text.getSpanEnd(spans[0]));
        // onClick is called directly with the view, without any touch event, so it is the span's
        // own handler that starts the activity.
        spans[0].onClick(view);
    }
}
