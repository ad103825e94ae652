/*
 * Handles the step that sets the device name and device password. A name comes from one of four
 * preset tiles or, if non-empty, the typed name field, which takes precedence when Next is
 * pressed; before any choice the first tile's name is used. saveSettings writes name and password
 * into the host's shared Settings, registers the device with AppSettingsController when in demo
 * mode, and then tells the listener to advance the wizard. The error view is hidden as soon as the
 * password field holds text.
 */
package com.bravivo.clovitekaudio.presentation.setting;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.bravivo.clovitekaudio.AppSettingsController;
import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.core.model.Settings;

public class Setup3Fragment extends Fragment {
    public static final String TAG = Setup3Fragment.class.getSimpleName();

    private OnFragmentInteractionListener mListener;
    private EditText mManualName;
    private View mView1, mView2, mView3, mView4;
    private EditText mDevicePassword;
    private View mErrorView;
    private String mDeviceName;

    private static final int MIN_LENGTH = 8;

    public static Setup3Fragment newInstance() {
        return new Setup3Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Default name before any tile is tapped or a name is typed; it matches the first tile.
        mDeviceName = "CloviFi";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup3, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.btn_back).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });

        mErrorView = view.findViewById(R.id.errorView);

        mManualName = view.findViewById(R.id.edt_name);
        mDevicePassword = view.findViewById(R.id.edt_password);
        view.findViewById(R.id.btn_next).setOnClickListener(v -> {
            if (mListener != null) {
                // A typed name overrides the tile choice; when left empty, the last tapped tile or
                // the default is used. The listener check here covers the unconditional listener
                // call at the end of saveSettings.
                if (!mManualName.getText().toString().trim().isEmpty()) {
                    mDeviceName = mManualName.getText().toString().trim();
                }
                saveSettings(mDeviceName);
            }
        });

        mView1 = view.findViewById(R.id.first);
        mView2 = view.findViewById(R.id.second);
        mView3 = view.findViewById(R.id.third);
        mView4 = view.findViewById(R.id.fourth);

        // Each tile highlights itself, resets the other three to the plain background and sets
        // mDeviceName.
        mView1.setOnClickListener(v -> {
            mView1.setBackgroundResource(R.drawable.bg_rectangle_selected);
            mView2.setBackgroundResource(R.drawable.bg_rectangle);
            mView3.setBackgroundResource(R.drawable.bg_rectangle);
            mView4.setBackgroundResource(R.drawable.bg_rectangle);
            mDeviceName = "CloviFi";
        });

        mView2.setOnClickListener(v -> {
            mView1.setBackgroundResource(R.drawable.bg_rectangle);
            mView2.setBackgroundResource(R.drawable.bg_rectangle_selected);
            mView3.setBackgroundResource(R.drawable.bg_rectangle);
            mView4.setBackgroundResource(R.drawable.bg_rectangle);
            mDeviceName = "Kitchen TV";
        });

        mView3.setOnClickListener(v -> {
            mView1.setBackgroundResource(R.drawable.bg_rectangle);
            mView2.setBackgroundResource(R.drawable.bg_rectangle);
            mView3.setBackgroundResource(R.drawable.bg_rectangle_selected);
            mView4.setBackgroundResource(R.drawable.bg_rectangle);
            mDeviceName = "Bedroom TV";
        });

        mView4.setOnClickListener(v -> {
            mView1.setBackgroundResource(R.drawable.bg_rectangle);
            mView2.setBackgroundResource(R.drawable.bg_rectangle);
            mView3.setBackgroundResource(R.drawable.bg_rectangle);
            mView4.setBackgroundResource(R.drawable.bg_rectangle_selected);
            mDeviceName = "Living room TV";
        });

        mDevicePassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Whitespace-only text does not count as input, so the error view keeps its
                // current visibility.
                if (!editable.toString().trim().isEmpty()) {
                    mErrorView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onSetup3FragmentInteraction();
    }

    /**
     * Clears any leftover error display, stores the name and the trimmed password, which may be
     * empty, in the shared Settings, and always advances afterwards.
     */
    private void saveSettings(String deviceName) {
        mDevicePassword.setError(null);
        mErrorView.setVisibility(View.GONE);
        mDevicePassword.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

        String password = mDevicePassword.getText().toString().trim();
        if (getActivity() != null && getActivity() instanceof SettingsActivity) {
            Settings settings = ((SettingsActivity) getActivity()).mSettings;
            settings.setDeviceName(deviceName);
            settings.setDevicePassword(password);
        }
        AppSettingsController appSettingsController = new AppSettingsController(getActivity());
        if (appSettingsController.isDemoMode()) {
            // The position defaults to 1, and the address falls back to a fixed value when the
            // launching intent has no hostUrl; mDeviceName is passed here, which equals deviceName
            // from the only caller.
            int position = getActivity().getIntent().getIntExtra("position", 1);
            String ip = getActivity().getIntent().getStringExtra("hostUrl");
            ip = TextUtils.isEmpty(ip) ? "192.168.1.100" : ip;
            appSettingsController.setCurrentDevice(mDeviceName, position, ip);
        }
        mListener.onSetup3FragmentInteraction();
    }
}
