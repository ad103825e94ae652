/*
 * Final wired step: as soon as its view exists it sends the collected Settings to the device and
 * keeps both exit buttons disabled until the rebooted state is shown. The request runs through
 * ApiService on an io thread, and the answer is handled on the main thread. A success, or a failed
 * answer that arrives late, clears the application's Bonjour events and shows the rebooted state
 * after a further 5 seconds. An early failure or a transport error opens a dialog that offers
 * retry, which repeats the whole send, or exit. In demo mode no request is made and the rebooted
 * state appears after 5 seconds.
 */
package com.bravivo.clovitekaudio.presentation.setup_guide.wired;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravivo.clovitekaudio.AppSettingsController;
import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.TheApplication;
import com.bravivo.clovitekaudio.api.Answer;
import com.bravivo.clovitekaudio.api.ApiService;
import com.bravivo.clovitekaudio.core.model.Settings;
import com.bravivo.clovitekaudio.presentation.main.model.Device;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

/** Wired setup guide step 3. */
public class WiredSettingsStep3Fragment extends Fragment {
    public static final String TAG = WiredSettingsStep3Fragment.class.getSimpleName();

    private OnFragmentInteractionListener mListener;

    private Button mSetupBtn;
    private Button mListenBtn;
    private TextView mProgressTextView;
    private View mProgressView;
    private View mProgressSuccessView;
    private Disposable mSaveSettings;

    public static WiredSettingsStep3Fragment newInstance() {
        return new WiredSettingsStep3Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wired_settings_step3, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Start listening passes true, so the activity finishes with RESULT_OK.
        view.findViewById(R.id.startListeningBtn).setOnClickListener(v -> {
            if (getActivity() != null) {
                mListener.onFragmentStep3Interaction(true);
            }
        });

        view.findViewById(R.id.setupAnotherDeviceBtn).setOnClickListener(v -> {
            if (mListener != null) {
                mListener.onFragmentStep3Interaction(false);
            }
        });

        mSetupBtn = view.findViewById(R.id.setupAnotherDeviceBtn);
        mListenBtn = view.findViewById(R.id.startListeningBtn);
        mProgressSuccessView = view.findViewById(R.id.progressSuccess);
        mProgressTextView = view.findViewById(R.id.progressText);
        mProgressView = view.findViewById(R.id.progress);

        // Only the delayed rebooted-state runnables enable these buttons again, so until then
        // neither way out of this step is available.
        mSetupBtn.setEnabled(false);
        mListenBtn.setEnabled(false);

        attemptToSaveSettings();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An answer that arrives after the screen is gone is dropped.
        if (mSaveSettings != null) mSaveSettings.dispose();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    private void attemptToSaveSettings() {
        AppSettingsController controller = new AppSettingsController(getActivity());

        boolean isDemo = controller.isDemoMode();

        if (isDemo) {
            // Demo mode shows the same rebooted state after the same 5 second delay, without
            // contacting any device.
            mProgressView.postDelayed(() -> {
                mProgressTextView.setText(R.string.rebooted);

                mProgressView.setVisibility(View.INVISIBLE);
                mProgressSuccessView.setVisibility(View.VISIBLE);

                mSetupBtn.setEnabled(true);
                mListenBtn.setEnabled(true);
            }, 5000);

            return;
        }

        Settings settings = ((WIredSetupActivity) getActivity()).getSettings();

        // normalize runs on the values step 2 wrote, right before they are sent, and runs again on
        // every retry.
        settings.normalize();

        Device device = ((WIredSetupActivity) getActivity()).getDevice();

        String url;

        if (device != null) {
            url = "http://" + device.hostUrl + ":8080/data/savesettings";
        } else {
            url = "http://" + controller.getDeviceIp() + ":8080/data/savesettings";
        }

        // Captured before subscribing, so the elapsed time checked in onSuccess covers the whole
        // round trip.
        long startTime = System.currentTimeMillis();

        mSaveSettings = ApiService.getInstance(url)
                .getApi().saveSettings(url, settings)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<Answer>() {

                    @Override
                    public void onSuccess(Answer answer) {
                        // For example, a failed answer at 4500 ms takes the rebooted path, while
                        // one at 3000 ms shows the error dialog. The comparison is strict, so
                        // exactly 4000 ms also counts as an error.
                        if (!answer.isSuccess()) {
                            // A late failed answer is treated as the device having rebooted
                            if (System.currentTimeMillis() - startTime > 4000) {
                                TheApplication.getInstance().getBonjourEvents().clear();

                                mProgressView.postDelayed(() -> {
                                    mProgressTextView.setText(R.string.rebooted);

                                    mProgressView.setVisibility(View.INVISIBLE);
                                    mProgressSuccessView.setVisibility(View.VISIBLE);

                                    mSetupBtn.setEnabled(true);
                                    mListenBtn.setEnabled(true);
                                }, 5000);
                            } else {
                                showError(answer);
                            }
                        } else {
                            // On success the application's Bonjour events are cleared, the same as
                            // for a late failed answer.
                            TheApplication.getInstance().getBonjourEvents().clear();

                            // Posted on mProgressView, so after the 5 second delay the view and
                            // button updates run on the main thread.
                            mProgressView.postDelayed(() -> {
                                mProgressTextView.setText(R.string.rebooted);

                                mProgressView.setVisibility(View.INVISIBLE);
                                mProgressSuccessView.setVisibility(View.VISIBLE);

                                mSetupBtn.setEnabled(true);
                                mListenBtn.setEnabled(true);
                            }, 5000);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // Every error from the request, of any kind, shows the same dialog.
                        showError(null);
                    }
                });
    }

    /**
     * The message is always the same string, and the dialog is not cancelable, so the user must
     * pick retry or exit.
     */
    private void showError(Answer answer) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.cannot_save_settings_error);
        builder.setCancelable(false);

        builder.setNegativeButton(R.string.exit, (dialog, which) -> {
            if (getActivity() != null) {
                if (mListener != null) {
                    // Exit passes false, so the activity finishes without setting a result.
                    mListener.onFragmentStep3Interaction(false);
                }
            }
        });

        builder.setPositiveButton(R.string.retry, (dialog, which) -> {
            // Retry repeats the full attempt, including normalize, URL choice and a fresh start
            // time.
            attemptToSaveSettings();
        });

        builder.create().show();
    }

    /**
     * Implemented by the host activity. true means start listening, false means leave the wizard.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentStep3Interaction(boolean isStartListening);
    }
}
