/*
 * Support screen with two routes: a dial button that opens the phone dialer with a fixed number,
 * and a form that sends a plain-text mail through a REST mail API after validating the email and
 * message. Sending shows a non-cancelable progress dialog and runs the request on the io
 * scheduler. The outcome is delivered on the main thread, where a success or error dialog replaces
 * the progress dialog. The pending request is held in a CompositeDisposable that onDestroy
 * disposes, so no result callback touches the activity after teardown. Open dialogs are dismissed
 * at the same time.
 */
package com.bravivo.clovitekaudio.presentation.setup_guide.support;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.TheApplication;
import com.bravivo.clovitekaudio.api.SendGridApiService;
import com.bravivo.clovitekaudio.api.model.Content;
import com.bravivo.clovitekaudio.api.model.From;
import com.bravivo.clovitekaudio.api.model.Personalization;
import com.bravivo.clovitekaudio.api.model.SendEmail;
import com.bravivo.clovitekaudio.api.model.To;
import com.bravivo.clovitekaudio.presentation.BaseActivity;
import com.bravivo.clovitekaudio.utils.LogManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import okhttp3.ResponseBody;

public class SupportActivity extends BaseActivity {

    private static final String TAG = SupportActivity.class.getSimpleName();

    private EditText mUserMessage;
    private EditText mUserEmail;

    /**
     * Holds whichever alert was shown last, the success dialog included, so closeDialogs can
     * dismiss it. Each new alert overwrites the reference.
     */
    private AlertDialog mErrorDialog;
    /**
     * Created lazily on the first send and reused for later sends.
     */
    private ProgressDialog mProgressDialog;

    private CompositeDisposable mDisposable;

    /// /// /// /// /// /// /// /// /// ///
    /// LIFECYCLE
    /// /// /// /// /// /// /// /// /// ///

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.print(TAG, "onCreate");
        setContentView(R.layout.activity_support);
        mDisposable = new CompositeDisposable();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        mUserMessage = findViewById(R.id.feedback);
        mUserEmail = findViewById(R.id.email);

        findViewById(R.id.callBtn).setOnClickListener(v -> call());
        findViewById(R.id.sendBtn).setOnClickListener(v -> sendEmail());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogManager.print(TAG, "onDestroy");
        // Disposing cancels an in-flight send, so onSuccess and onError never run on a destroyed
        // activity. Nulling the field turns the later add in sendEmail into a no-op.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
            mDisposable = null;
        }
        // Dismissing here keeps a showing dialog from outliving its window.
        closeDialogs();
    }

    /// /// /// /// /// /// /// /// /// ///
    /// EXTRA
    /// /// /// /// /// /// /// /// /// ///

    private void call() {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in and needs no call
            // permission. The user still places the call.
            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", "+1 555-010-0199", null));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void sendEmail() {
        // close keyboard
        hideKeyboard(this);

        // make some validation
        String textMessage = mUserMessage.getText().toString().trim();
        // The checks run in a fixed order and stop at the first failure: empty email, then
        // malformed email, then empty message, each with its own alert. Example: an empty email
        // field plus an empty message shows only the empty-email alert.
        String userEmail = mUserEmail.getText().toString().trim();
        if (TextUtils.isEmpty(userEmail)) {
            showEmptyEmailMessage();

        } else if (!isValidEmail(userEmail)) {
            showInvalidEmailMessage();

        } else if (TextUtils.isEmpty(textMessage)) {
            showEnterMessage();

        } else {
            // send message to SendGrid
            // create object for API
            SendEmail email = new SendEmail();
            email.from = new From();
            // Sender and recipient are the same fixed address. The user's email appears only in
            // the body, after "Email from" and before a blank line and the message.
            email.from.email = "help@mail.example";

            email.content = new ArrayList<>();
            Content content = new Content();
            content.type = "text/plain";
            content.value = "Email from " + userEmail + "\n\n" + textMessage;
            email.content.add(content);

            email.subject = "Brightwave Android Demo 1.0 question";

            email.personalizations = new ArrayList<>();
            // The mail payload groups recipients in personalizations, so the single To is placed
            // inside one Personalization.
            Personalization personalization = new Personalization();
            personalization.to = new ArrayList<>();
            To to = new To();
            to.email = "help@mail.example";
            personalization.to.add(to);
            email.personalizations.add(personalization);

            // show progress
            showProgressDialog();

            // request
            Disposable disposable =
                    SendGridApiService.getInstance().getApi().sendUserMail(email)
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribeWith(new DisposableSingleObserver<ResponseBody>() {
                                @Override
                                public void onSuccess(ResponseBody responseBody) {
                                    LogManager.print(TAG, "onSuccess");
                                    // The analytics event is recorded only for sends that succeed.
                                    TheApplication.getInstance().getAnalyticsWrapper().sendSupportRequestEvent();
                                    hideProgressDialog();
                                    showSuccessDialog();
                                }

                                @Override
                                public void onError(Throwable e) {
                                    LogManager.print(TAG, "onError");
                                    e.printStackTrace();
                                    hideProgressDialog();
                                    showErrorDialog();
                                }
                            });
            // After onDestroy the composite is null, so a subscription made then is not tracked.
            if (mDisposable != null && !mDisposable.isDisposed()) {
                mDisposable.add(disposable);
            }
        }

    }

    private void showSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sending_question_success);
        builder.setCancelable(false);
        // Closing the success dialog leaves the screen through onBackPressed. The error dialog's
        // button only closes that dialog, so the form stays filled for a retry.
        builder.setNegativeButton(R.string.close, (dialogInterface, i) -> onBackPressed());
        mErrorDialog = builder.create();
        mErrorDialog.show();
    }

    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.sending_feedback_error);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.close, null);
        mErrorDialog = builder.create();
        mErrorDialog.show();
    }

    private void showProgressDialog() {
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(this);
            mProgressDialog.setMessage(getString(R.string.sending_support));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Non-cancelable, so back cannot hide it while the request runs. It stays up until
            // hideProgressDialog is called.
            mProgressDialog.setCancelable(false);
        }
        mProgressDialog.show();
    }

    private void hideProgressDialog() {
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }
    }

    private void closeDialogs() {
        if (mErrorDialog != null && mErrorDialog.isShowing()) {
            mErrorDialog.dismiss();
        }
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    private void showEnterMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.error_enter_your_problem);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.ok, null);
        mErrorDialog = builder.create();
        mErrorDialog.show();
    }

    private void showInvalidEmailMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.error_invalid_email);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.ok, null);
        mErrorDialog = builder.create();
        mErrorDialog.show();
    }

    private void showEmptyEmailMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.error_empty_email);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.ok, null);
        mErrorDialog = builder.create();
        mErrorDialog.show();
    }

    private boolean isValidEmail(@Nullable String email) {
        // The empty check lets the method accept null. Patterns.EMAIL_ADDRESS must then match the
        // whole string, not just part of it.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private void hideKeyboard(@NonNull Activity activity) {
        // The keyboard is hidden through the focused view's window token. With no focused view,
        // nothing is done.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }
}
