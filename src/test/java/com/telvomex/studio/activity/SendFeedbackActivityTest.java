/*
 * Drives the feedback screen, opened from the tabs menu, against the stub server. An empty send is
 * refused with a toast and the screen stays open. A typed message is stored on the server, and a
 * toast confirms it as the screen closes.
 */
package com.telvomex.studio.activity;

import android.widget.EditText;
import android.widget.TextView;

import com.telvomex.studio.R;
import com.telvomex.studio.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SendFeedbackActivityTest {

    @Test
    public void feedbackIsStoredAndConfirmedAndAnEmptyOneRefused() throws Exception {
        TabsActivity tabs = TestHost.signIn("viewer");
        shadowOf(tabs).clickMenuItem(R.id.action_send_feedback);
        SendFeedbackActivity feedback = TestHost.follow(SendFeedbackActivity.class);
        List<String> stored = TestHost.server().state().feedback;
        // The count before sending, so the test can require exactly one new entry, found at this
        // index.
        int before = stored.size();

        TestHost.click(feedback, R.string.feedback_send);
        assertEquals(feedback.getString(R.string.feedback_empty_toast_text), toast());
        assertFalse(feedback.isFinishing());

        // Ampersand, percent sign and non-ASCII letters check that the stored text equals the
        // typed one, even with characters that form encoding changes.
        String message = "Subtitles & sound: 100% fine, grüße";
        ((EditText) feedback.findViewById(R.id.messageEdit)).setText(message);
        TestHost.click(feedback, R.string.feedback_send);
        // The send completes asynchronously, so the test waits for the screen to finish instead of
        // asserting at once.
        TestHost.waitUntil(feedback::isFinishing);
        assertEquals(feedback.getString(R.string.feedback_sent_toast_success_title) + " "
                + feedback.getString(R.string.feedback_sent_toast_success_text), toast());
        assertEquals(before + 1, stored.size());
        assertEquals(message, stored.get(before));
    }

    private static String toast() {
        // Reads the latest toast's text from the view with id text. ShadowToast.getLatestToast
        // gives null when no toast was shown, and this then throws.
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }
}
