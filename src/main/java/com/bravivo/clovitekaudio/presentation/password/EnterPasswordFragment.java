/*
 * Asks for a device's password, checks it against the device over HTTP, then opens the device
 * settings screen. newInstance packs the device's host, number and CIDR into arguments, and
 * onCreate reads them back. The setup button runs sendPassword, which skips the check in demo mode
 * or else sends the request and, on a successful answer, starts SettingsActivity for a result. A
 * RESULT_OK from that screen backs out through the activity, and a check still pending is disposed
 * with the view.
 */
package com.bravivo.clovitekaudio.presentation.password;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravivo.clovitekaudio.AppSettingsController;
import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.api.Answer;
import com.bravivo.clovitekaudio.api.ApiService;
import com.bravivo.clovitekaudio.api.DevicePassword;
import com.bravivo.clovitekaudio.presentation.main.MainActivity;
import com.bravivo.clovitekaudio.presentation.main.model.Device;
import com.bravivo.clovitekaudio.presentation.setting.SettingsActivity;
import com.bravivo.clovitekaudio.utils.LogManager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

public class EnterPasswordFragment extends Fragment {
    public static final  String TAG = EnterPasswordFragment.class.getSimpleName();
    /**
     * The keys are private, so the device fields are filled only when the fragment is built
     * through newInstance.
     */
    private static final String ARG_HOST_URL = "arg_param1";
    private static final String ARG_NUMBER = "arg_param2";
    private static final String ARG_CIDR = "arg_param3";
    /**
     * Request code for SettingsActivity, matched in onActivityResult.
     */
    private static final int SETTINGS = 101;

    private String mDeviceIpAddress;
    private int mDeviceNumber;
    private String mCidr;

    private TextView mErrorView;
    private EditText mPasswordView;
    private AppSettingsController appSettingsController;
    private Disposable mCheckPassword;

    public EnterPasswordFragment() {
        // Required empty public constructor
    }

    /**
     * Only host, number and CIDR travel in the arguments; the device name and its event are not
     * kept.
     */
    public static EnterPasswordFragment newInstance(Device device) {
        EnterPasswordFragment fragment = new EnterPasswordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_HOST_URL, device.hostUrl);
        args.putInt(ARG_NUMBER, device.number);
        args.putString(ARG_CIDR, device.cidr);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments survive recreation, so the device fields are restored from them each time the
        // fragment is created.
        if (getArguments() != null) {
            mDeviceIpAddress = getArguments().getString(ARG_HOST_URL);
            mDeviceNumber = getArguments().getInt(ARG_NUMBER);
            mCidr = getArguments().getString(ARG_CIDR);
        }
        appSettingsController = new AppSettingsController(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_enter_password, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.btn_setup).setOnClickListener(v -> sendPassword());

        mPasswordView = view.findViewById(R.id.edt_password);
        mErrorView = view.findViewById(R.id.errorView);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An answer that arrives after the screen is gone is dropped.
        if (mCheckPassword != null) mCheckPassword.dispose();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.print(TAG, "onActivityResult -> " + requestCode);
        // Only a RESULT_OK from the settings screen started here leaves this screen; any other
        // result keeps it open for another try.
        if (resultCode == Activity.RESULT_OK && requestCode == SETTINGS) {
            if (getActivity() != null)
                getActivity().onBackPressed();
        }
    }

    private void sendPassword() {
        mErrorView.setVisibility(View.INVISIBLE);

        // Surrounding spaces are trimmed, so " 1234 " is sent as "1234"; an empty field is still
        // sent.
        String password = mPasswordView.getText().toString().trim();
        // In demo mode no request is made and the typed text goes straight to settings as the old
        // password.
        if (appSettingsController.isDemoMode()){
            openSettings(password);
            return;
        }
        DevicePassword devicePassword = new DevicePassword(password);
        mCheckPassword = ApiService.getInstance("").getApi().checkPassword(
                "http://admin:admin@" + mDeviceIpAddress + ":8080/data/checkpassword",
                devicePassword
        )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSingleObserver<Answer>() {
                    @Override
                    public void onSuccess(Answer answer) {
                        LogManager.print(TAG, "onSuccess");
                        // On success the same password is passed on as oldPassword; on failure an
                        // error dialog is shown.
                        if (answer.isSuccess()) {
                            openSettings(password);
                        } else {
                            showError(answer);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request is only logged; nothing is shown and the user can press
                        // the button again.
                        LogManager.print(TAG, "onError");
                        e.printStackTrace();
                    }
                });

    }

    private void openSettings(String devicePassword) {
        // Proceeds only when hosted by MainActivity; otherwise the tap has no effect.
        if (getActivity() == null || !(getActivity() instanceof MainActivity))
            return;

        // Started from the fragment, so the result returns to this fragment's onActivityResult
        // under SETTINGS.
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        intent.putExtra("position", mDeviceNumber);
        intent.putExtra("hostUrl", mDeviceIpAddress);
        intent.putExtra("cidr", mCidr);
        intent.putExtra("oldPassword", devicePassword);
        startActivityForResult(intent, SETTINGS);
    }

    private void showError(Answer error) {
        // The Answer is not read; every refusal shows the same fixed message, and the dialog
        // closes only through its button.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.password_error);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.close, null);

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
