/*
 * Walks a new user from the Welcome screen through sign-up against the stub server. A missing
 * email and then a malformed email are each refused with a toast, and nothing reaches the server.
 * A complete form is then sent, and the screen closes. The default locale is switched during the
 * send, which checks the language code the server records, and is restored afterwards.
 */
package com.telvomex.studio.activity;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.telvomex.studio.R;
import com.telvomex.studio.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class SignUpActivityTest {

    @Test
    public void newUserSignsUpFromTheWelcomeScreen() {
        TestHost.server();
        TestHost.launch(new Intent(Intent.ACTION_MAIN));
        WelcomeActivity welcome = TestHost.follow(WelcomeActivity.class);
        TestHost.click(welcome, R.string.welcome_sign_up);
        SignUpActivity signUp = TestHost.follow(SignUpActivity.class);
        List<Map<String, String>> signUps = TestHost.server().state().signUps;
        // The number of sign-ups already stored: the refused attempts must leave it unchanged, and
        // the good one must land at this index.
        int before = signUps.size();

        TestHost.click(signUp, R.string.sign_up_submit);
        assertEquals(signUp.getString(R.string.common_missing_email_text), toast());
        // An address whose domain has no dot gives the bad-email toast, not the missing-email one.
        type(signUp, R.id.emailEdit, "nina@telvomex");
        TestHost.click(signUp, R.string.sign_up_submit);
        assertEquals(signUp.getString(R.string.common_bad_email_text), toast());
        assertFalse(signUp.isFinishing());
        assertEquals(before, signUps.size());

        type(signUp, R.id.emailEdit, "nina.new@telvomex.test");
        type(signUp, R.id.firstNameEdit, "Nina");
        type(signUp, R.id.lastNameEdit, "Neu");
        // the device speaks a language with a three-letter code
        Locale locale = Locale.getDefault();
        // Filipino has only the three-letter code fil, with no two-letter ISO 639-1 form; the
        // server must still receive fil as the language.
        Locale.setDefault(new Locale("fil", "PH"));
        try {
            TestHost.click(signUp, R.string.sign_up_submit);
            TestHost.waitUntil(signUp::isFinishing);
        } finally {
            // Restored in finally, so a failed wait cannot leave the changed default locale to
            // later tests in the same JVM.
            Locale.setDefault(locale);
        }
        assertEquals(signUp.getString(R.string.common_email_sent_text), toast());
        Map<String, String> sent = signUps.get(before);
        // One joined string compares all four stored fields at once, so a failure shows every one
        // of them.
        assertEquals("nina.new@telvomex.test Nina Neu fil", sent.get("email") + " " + sent.get("firstName") + " " + sent.get("lastName") + " " + sent.get("language"));
    }

    private static void type(SignUpActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
    }
}
