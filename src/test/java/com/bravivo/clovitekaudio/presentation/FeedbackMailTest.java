/*
 * Robolectric tests of the feedback and support screens against a local mail API server. System
 * properties give the app the server's address on a fixed port and its key before any test runs,
 * and each test gets a freshly started server whose getMails lists what it received. Each test
 * presses a send button, then polls the main looper until the progress dialog gives way to an
 * answer dialog. It checks that dialog's message, the mails received, and whether closing the
 * dialog finishes the screen.
 */
package com.bravivo.clovitekaudio.presentation;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.presentation.setup_guide.support.SupportActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.MailApiStandIn;

/** Feedback and support screens mailing through the mail API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackMailTest {

    /**
     * The system properties below are built from these two values, so the server started with KEY
     * on PORT is the one those properties name.
     */
    private static final int PORT = 8025;
    private static final String KEY = "test-key";

    private MailApiStandIn mMailApi;

    /**
     * Runs once before the class, so the properties are in place before any activity in these
     * tests is created.
     */
    @BeforeClass
    public static void pointAppAtStandIn() {
        System.setProperty("mail.api.url", "http://127.0.0.1:" + PORT + "/");
        System.setProperty("mail.api.key", KEY);
    }

    /**
     * A new server for each test; stopMailApi shuts it down afterwards, which frees the fixed port
     * for the next test.
     */
    @Before
    public void startMailApi() throws Exception {
        startMailApi(KEY);
    }

    @After
    public void stopMailApi() {
        mMailApi.stop();
    }

    @Test
    public void feedbackIsMailedAndCloseGoesBack() throws Exception {
        Activity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // Runs work posted to the main thread during start-up before the form is filled.
        shadowOf(getMainLooper()).idle();
        fillFeedback(activity, "user@example.com", "Great sound", 4);
        activity.findViewById(R.id.btn_next).performClick();
        // The progress dialog shows right after the click, while the mail call is still running in
        // the background.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);

        AlertDialog dialog = awaitAnswer();
        List<String> mails = mMailApi.getMails();
        assertEquals(1, mails.size());
        // The rating reaches the mail as rating:4, next to the address and the text.
        assertTrue(mails.get(0), mails.get(0).contains("user@example.com")
                && mails.get(0).contains("Great sound") && mails.get(0).contains("rating:4"));
        assertMessage(activity, R.string.sending_feedback_success, dialog);

        // On success, closing the answer dialog also finishes the screen.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void feedbackChecksShowTheirDialogAndSendNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        // Each row holds address, text, rating and the expected message: an empty address, a
        // malformed one, and blank text with rating zero each stop the send before any call.
        Object[][] cases = {
                {"", "Great sound", 4, R.string.error_empty_email},
                {"not-an-address", "Great sound", 4, R.string.error_invalid_email},
                {"user@example.com", "  ", 0, R.string.error_enter_feedback_or_rating},
        };
        for (Object[] c : cases) {
            fillFeedback(activity, (String) c[0], (String) c[1], (Integer) c[2]);
            activity.findViewById(R.id.btn_next).performClick();
            shadowOf(getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertMessage(activity, (Integer) c[3], dialog);
            // Each error dialog is closed before the next case, so the next click meets a form
            // with no dialog showing.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            shadowOf(getMainLooper()).idle();
        }
        // Waits briefly so that any call wrongly sent in the background would have reached the
        // server before the empty check.
        Thread.sleep(300);
        assertTrue(mMailApi.getMails().isEmpty());
    }

    @Test
    public void refusedCallShowsErrorDialogAndKeepsForm() throws Exception {
        // Restarts the server with a key the app does not send, so the mail call is refused.
        mMailApi.stop();
        startMailApi("another-key");
        Activity activity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        shadowOf(getMainLooper()).idle();
        fillFeedback(activity, "user@example.com", "Great sound", 4);
        activity.findViewById(R.id.btn_next).performClick();

        AlertDialog dialog = awaitAnswer();
        assertMessage(activity, R.string.sending_feedback_error, dialog);
        assertTrue(mMailApi.getMails().isEmpty());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // After a refused call, closing the dialog keeps the screen open with the typed text still
        // in place.
        assertFalse(activity.isFinishing());
        assertEquals("Great sound", ((EditText) activity.findViewById(R.id.feedback)).getText().toString());
    }

    @Test
    public void supportQuestionNeedsMessageThenIsMailed() throws Exception {
        Activity activity = Robolectric.buildActivity(SupportActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText("user@example.com");
        // Address but no message: a check dialog asks for the problem, and nothing is sent yet.
        activity.findViewById(R.id.sendBtn).performClick();
        shadowOf(getMainLooper()).idle();
        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        assertMessage(activity, R.string.error_enter_your_problem, check);
        check.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        ((EditText) activity.findViewById(R.id.feedback)).setText("No sound from the receiver");
        // The same screen sends once the message is filled in; the mail carries both the address
        // and the text.
        activity.findViewById(R.id.sendBtn).performClick();
        AlertDialog dialog = awaitAnswer();
        List<String> mails = mMailApi.getMails();
        assertEquals(1, mails.size());
        assertTrue(mails.get(0), mails.get(0).contains("user@example.com")
                && mails.get(0).contains("No sound from the receiver"));
        assertMessage(activity, R.string.sending_question_success, dialog);

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void supportCallOpensDialerWithSupportNumber() {
        Activity activity = Robolectric.buildActivity(SupportActivity.class).setup().get();
        // The call button hands the number to the dialer through a tel URI and places no call
        // itself.
        activity.findViewById(R.id.callBtn).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel", intent.getData().getScheme());
        assertEquals("+1 555-010-0199", intent.getData().getSchemeSpecificPart());
    }

    /**
     * Builds and starts a server on PORT that answers calls made with the given key; the third
     * argument is passed as null.
     */
    private void startMailApi(String key) throws Exception {
        mMailApi = new MailApiStandIn(PORT, key, null);
        mMailApi.start();
    }

    /**
     * All three fields are set each time, so no loop case keeps values from the case before it.
     */
    private static void fillFeedback(Activity activity, String email, String message, int rating) {
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.feedback)).setText(message);
        ((RatingBar) activity.findViewById(R.id.ratingBar)).setRating(rating);
    }

    /** Runs the main looper until the mail call's answer replaces the progress dialog. */
    private static AlertDialog awaitAnswer() throws InterruptedException {
        // Gives up after ten seconds. Each round runs the posted main-thread work, then sleeps 20
        // ms so the background call can answer.
        long end = System.currentTimeMillis() + 10_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(getMainLooper()).idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // The first latest dialog that is not a ProgressDialog is taken as the answer.
            if (!(dialog instanceof ProgressDialog)) {
                return dialog;
            }
            Thread.sleep(20);
        }
        // fail throws, so the null return is never reached.
        fail("no answer from the mail call");
        return null;
    }

    /**
     * Checks that the dialog is showing and that its message equals the string resource, resolved
     * through the activity.
     */
    private static void assertMessage(Activity activity, int message, AlertDialog dialog) {
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
    }
}
