/*
 * Runs the final step of the settings setup: it sends the edited settings to the selected device
 * and then shows a finished screen. In demo mode no request is made and the screen finishes after
 * 5000 ms. Otherwise the settings are posted to the device's savesettings endpoint on an IO
 * thread, and the answer comes back on the main thread. A success, or a failed answer that took
 * more than 4000 ms, clears the discovered devices and the saved device, then finishes after 5000
 * ms. Any other outcome shows an error dialog. The next button stays grey and inert until the
 * finished state sets mIsActive.
 */
package com.bravivo.clovitekaudio.presentation.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class Setup4Fragment extends Fragment {

    public static final String TAG = Setup4Fragment.class.getSimpleName();

    /**
     * Colour given to the next button once the screen has finished; before that it is light grey.
     */
    private static final int ACTIVE_COLOR = Color.parseColor("#4eb5ff");

    private OnFragmentInteractionListener mListener;

    /**
     * Set true only in the delayed finish callbacks, and checked by the next button before it
     * calls the listener.
     */
    private boolean mIsActive;

    private View mProgress, mNextBtn;

    private TextView mProgressStatus;

    private View mProgressBar, mFinalView;

    /**
     * Handle to the save request, disposed in onDestroyView so the callbacks no longer run for a
     * destroyed view.
     */
    private Disposable mSaveSettings;

    public Setup4Fragment() { }

    public interface OnFragmentInteractionListener {
        void onSetup4FragmentInteraction();
    }

    public static Setup4Fragment newInstance() {
        return new Setup4Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup4, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mProgress = view.findViewById(R.id.progress_container);
        mProgressStatus = view.findViewById(R.id.progressStatus);
        mProgressBar = view.findViewById(R.id.progress);
        mFinalView = view.findViewById(R.id.finalView);
        mNextBtn = view.findViewById(R.id.btn_next);

        // Starting state: the status text and progress bar are shown, the final view is hidden,
        // and the button is greyed.
        mFinalView.setVisibility(View.INVISIBLE);
        mProgressStatus.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.VISIBLE);

        mProgressStatus.setText(R.string.rebooting);
        mNextBtn.setBackgroundColor(Color.LTGRAY);

        view.findViewById(R.id.btn_next).setOnClickListener(v -> {
            // Taps before the finish callback has run are ignored, so the host is only notified
            // after the device has finished.
            if (!mIsActive) return;
            if (mListener != null) {
                mListener.onSetup4FragmentInteraction();
            }
        });

        AppSettingsController appSettingsController = new AppSettingsController(getActivity());
        // Demo mode makes no network call; it shows the same finished state after a fixed 5000 ms.
        if (appSettingsController.isDemoMode()) {
            mProgress.postDelayed(() -> {
                mProgressStatus.setText(R.string.rebooted);
                mProgressBar.setVisibility(View.INVISIBLE);
                mFinalView.setVisibility(View.VISIBLE);
                mNextBtn.setBackgroundColor(ACTIVE_COLOR);
                mIsActive = true;
            }, 5000);
        } else {
            // The host must be a SettingsActivity, since both its settings and its selected device
            // are read directly; any other host fails this cast.
            final Settings settings = ((SettingsActivity)getActivity()).mSettings;
            settings.normalize();

            Device device = ((SettingsActivity) getActivity()).mSelectedDevice;
            String url;
            if (device != null) {
                url = "http://" + device.hostUrl + ":8080/data/savesettings";
            } else {
                url = "http://" + getActivity().getIntent().getStringExtra("hostUrl") + ":8080/data/savesettings";
            }

            // Start time used below to measure how long the request took before a non-success
            // answer arrived.
            long requestStartTime = System.currentTimeMillis();

            mSaveSettings = ApiService.getInstance(url).getApi().saveSettings(url, settings)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableSingleObserver<Answer>() {
                @Override
                public void onSuccess(Answer answer) {
                    // On success, the discovered services and the saved device are cleared before
                    // the 5000 ms delay that leads to the finished state.
                    if (answer.isSuccess()) {
                        TheApplication.getInstance().getBonjourEvents().clear();
                        appSettingsController.clearDevice();
                        mProgress.postDelayed(() -> {
                            mProgressStatus.setText(R.string.rebooted);
                            mProgressBar.setVisibility(View.INVISIBLE);
                            mFinalView.setVisibility(View.VISIBLE);
                            mNextBtn.setBackgroundColor(ACTIVE_COLOR);
                            mIsActive = true;
                        }, 5000);

                        return;
                    }

                    // A non-success answer is still treated as success when the request took
                    // longer than 4000 ms; for example, 4500 ms takes this branch, while 3000 ms
                    // falls through to showError.
                    long delta = System.currentTimeMillis() - requestStartTime;
                    if (delta > 4000) {
                        TheApplication.getInstance().getBonjourEvents().clear();
                        appSettingsController.clearDevice();
                        mProgress.postDelayed(() -> {
                            mProgressStatus.setText(R.string.rebooted);
                            mProgressBar.setVisibility(View.INVISIBLE);
                            mFinalView.setVisibility(View.VISIBLE);
                            mNextBtn.setBackgroundColor(ACTIVE_COLOR);
                            mIsActive = true;
                        }, 5000);
                        return;
                    }

                    showError(answer);
                }

                @Override
                public void onError(Throwable e) {
                    // A transport failure or parse failure shows the same dialog as a rejected
                    // answer.
                    showError(null);
                }
            });
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An answer that arrives after the screen is gone is dropped.
        if (mSaveSettings != null) mSaveSettings.dispose();
    }

    /**
     * The dialog cannot be cancelled, so Close is the only way out; it steps the activity back
     * only while the fragment is still attached.
     */
    private void showError(Answer a){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.cannot_save_settings_error);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.close, (dialogInterface, i) -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });

        builder.create().show();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement the listener; attaching to any other context throws at
        // once.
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

}
