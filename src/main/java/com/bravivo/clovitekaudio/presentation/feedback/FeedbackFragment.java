/*
 * Feedback form that reads an email address, a message and a star rating, then checks them in turn
 * and shows an alert on the first check that fails. A valid form becomes a SendEmail request sent
 * from and to a fixed support address, with the user's address placed in the body. The request
 * runs on the io scheduler and reports back on the main thread, where a success or error dialog
 * replaces the progress dialog. Its subscription is kept in mDisposable, which onDestroy disposes
 * along with any open dialogs.
 */
package com.bravivo.clovitekaudio.presentation.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.TheApplication;
import com.bravivo.clovitekaudio.api.SendGridApiService;
import com.bravivo.clovitekaudio.api.model.Content;
import com.bravivo.clovitekaudio.api.model.From;
import com.bravivo.clovitekaudio.api.model.Personalization;
import com.bravivo.clovitekaudio.api.model.SendEmail;
import com.bravivo.clovitekaudio.api.model.To;
import com.bravivo.clovitekaudio.utils.LogManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import okhttp3.ResponseBody;

public class FeedbackFragment extends Fragment {

    public static final String TAG = FeedbackFragment.class.getSimpleName();

    private EditText mUserEmail;

    private ProgressDialog mProgressDialog;

    /**
     * Holds the alert shown most recently of every kind, including success and validation alerts,
     * so closeDialogs dismisses whichever one is open.
     */
    private AlertDialog mErrorDialog;

    private EditText mUserMessage;

    private RatingBar mRatingBar;

    /**
     * Created in onCreate and disposed and set to null in onDestroy. Once disposed, a pending
     * request no longer calls back into this fragment.
     */
    private CompositeDisposable mDisposable;

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDisposable = new CompositeDisposable();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_feedback,
                container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        view.findViewById(R.id.btn_next).setOnClickListener(v -> sendEmail());
        mUserEmail = view.findViewById(R.id.email);
        mUserMessage = view.findViewById(R.id.feedback);
        mRatingBar = view.findViewById(R.id.ratingBar);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.dispose();
            mDisposable = null;
        }
        closeDialogs();
    }

    private void sendEmail() {
        hideKeyboard(getActivity());
        // Trimming makes input that is only spaces count as empty.
        String message = mUserMessage.getText().toString().trim();
        String userEmail = mUserEmail.getText().toString().trim();
        // The cast truncates, so a rating of 3.5 is sent as 3 and 0.5 counts as no rating.
        int rating = (int) mRatingBar.getRating();

        if (TextUtils.isEmpty(userEmail)) {
            showEmptyEmailMessage();
            return;
        } else if (!isValidEmail(userEmail)) {
            showInvalidEmailMessage();
            return;
        } else if (TextUtils.isEmpty(message) && rating == 0) {
            showEnterFeedbackOrRatingMessage();
            return;
        }

        SendEmail sendEmail = new SendEmail();
        sendEmail.from = new From();
        sendEmail.from.email = "support@vendor.example";
        sendEmail.content = new ArrayList<>();
        Content content = new Content();
        content.type = "text/plain";
        // Produces "Email from " followed by the user's address, a blank line, the message,
        // another blank line and "rating:4".
        content.value = "Email from " + userEmail + "\n\n" + message + "\n\nrating:" + rating;
        sendEmail.content.add(content);
        sendEmail.subject = "Sample Android Demo 1.0 feedback";
        sendEmail.personalizations = new ArrayList<>();
        Personalization personalization = new Personalization();
        personalization.to = new ArrayList<>();
        To to = new To();
        to.email = "support@vendor.example";
        personalization.to.add(to);
        sendEmail.personalizations.add(personalization);

        // Shown before subscribing. Both callbacks hide it before opening their own dialog.
        showProgressDialog();
        Disposable disposable = SendGridApiService.getInstance().getApi()
                .sendUserMail(sendEmail)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<ResponseBody>() {
                    @Override
                    public void onSuccess(ResponseBody responseBody) {
                        LogManager.print(TAG, "onSuccess");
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
        // If the fragment is already destroyed, the new subscription is not tracked and runs to
        // completion.
        if (mDisposable != null && !mDisposable.isDisposed()) {
            mDisposable.add(disposable);
        }
    }

    private void showSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.sending_feedback_success);
        builder.setCancelable(false);
        // Closing the success alert presses back only while an activity is still attached, which
        // leaves the feedback screen.
        builder.setNegativeButton(R.string.close, (dialog, which) -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
        mErrorDialog = builder.create();
        mErrorDialog.show();
    }

    private void showErrorDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.sending_feedback_error);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.close, null);
        mErrorDialog = builder.create();
        mErrorDialog.show();
    }

    private void showProgressDialog() {
        // Built once and reused for every later send.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(getActivity());
            mProgressDialog.setMessage(getString(R.string.sending_feedback));
            mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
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

    private void showEnterFeedbackOrRatingMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.error_enter_feedback_or_rating);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.ok, null);
        mErrorDialog = builder.create();
        mErrorDialog.show();
    }

    private void showInvalidEmailMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.error_invalid_email);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.ok, null);
        mErrorDialog = builder.create();
        mErrorDialog.show();
    }

    private void showEmptyEmailMessage() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.error_empty_email);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.ok, null);
        mErrorDialog = builder.create();
        mErrorDialog.show();
    }

    private boolean isValidEmail(CharSequence target) {
        // Repeats the empty check so the method also works when called alone, then matches the
        // platform EMAIL_ADDRESS pattern.
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    private void hideKeyboard(Activity activity) {
        // sendEmail passes getActivity(), so this check also guards the activity argument against
        // null.
        if (getActivity() == null) {
            return;
        }
        // Only hide the keyboard when some view has focus
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager inputManager = (InputMethodManager) activity
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null)
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
