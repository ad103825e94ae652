/*
 * Lets the user choose DHCP or a static IPv4 setup for the chosen device's wired connection, then
 * writes that choice into the activity's shared Settings. When the view is created the fields are
 * prefilled: fixed sample values in demo mode, otherwise the device's hostUrl as the address plus
 * the phone's current Wi-Fi DHCP netmask and gateway. The switch shows or hides the address block.
 * When the switch is on, Next validates all three fields and marks bad ones with an error icon,
 * which is removed as soon as that field changes. Only after validation passes does saveSettings
 * run and the activity get told to move to step 3.
 */
package com.bravivo.clovitekaudio.presentation.setup_guide.wired;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.bravivo.clovitekaudio.AppSettingsController;
import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.core.model.Settings;
import com.bravivo.clovitekaudio.presentation.main.model.Device;
import com.bravivo.clovitekaudio.utils.NetworkUtils;

/** Wired setup guide step 2. */
public class WiredSettingsStep2Fragment extends Fragment {
    public static final String TAG = WiredSettingsStep2Fragment.class.getSimpleName();

    private OnFragmentInteractionListener mListener;

    /**
     * Container of the three address fields, shown only while the manual switch is on.
     */
    private View mEthernetBlockView;
    private EditText mIpAddressView;
    private EditText mGatewayView;
    private EditText mMaskView;
    private SwitchCompat mSwitchCompat;

    /**
     * Loaded once in onCreate and reused as the right-hand icon on any invalid field.
     */
    private Drawable mErrorDrawable;

    public static WiredSettingsStep2Fragment newInstance() {
        return new WiredSettingsStep2Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mErrorDrawable = getActivity().getDrawable(R.drawable.vector_error);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wired_settings_step2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Back goes through the activity's onBackPressed so the progress bar stays in step with
        // the back stack.
        view.findViewById(R.id.backBtn).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });

        view.findViewById(R.id.nextBtn).setOnClickListener(v -> {
            // Validation runs first, and saveSettings and the callback run only on valid input, so
            // an invalid static form never reaches Settings.
            if (checkInput()) {
                saveSettings();

                if (mListener != null) {
                    mListener.onFragmentStep2Interaction();
                }
            }
        });

        mEthernetBlockView = view.findViewById(R.id.ll_ethernet_block);
        mIpAddressView = view.findViewById(R.id.edt_ip);
        mGatewayView = view.findViewById(R.id.edt_gateway);
        mMaskView = view.findViewById(R.id.edt_mask);

        boolean isDemo = new AppSettingsController(getActivity()).isDemoMode();

        if (isDemo) {
            mIpAddressView.setText("192.168.1.1");
            mMaskView.setText("255.255.255.0");
            mGatewayView.setText("192.168.1.1");
        } else {
            Device device = ((WIredSetupActivity) getActivity()).getDevice();

            // A null hostUrl leaves the address field empty.
            String ip = device.hostUrl == null ? "" : device.hostUrl;
            String gateway = "";
            String mask = "";

            // Mask and gateway come from the phone's current Wi-Fi DHCP lease. With no current
            // Wi-Fi info, or no WifiManager, both fields stay empty.
            if (NetworkUtils.getCurrentWifiInfo() != null) {
                WifiManager wm = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wm != null) {
                    DhcpInfo dhcpInfo = wm.getDhcpInfo();

                    mask = Formatter.formatIpAddress(dhcpInfo.netmask);

                    gateway = Formatter.formatIpAddress(dhcpInfo.gateway);
                }
            }

            mIpAddressView.setText(ip);
            mMaskView.setText(mask);
            mGatewayView.setText(gateway);
        }

        mSwitchCompat = view.findViewById(R.id.switch_manual_settings);
        // Toggling only hides or shows the block and keeps the field text. checkInput and
        // saveSettings read the switch state, not the block's visibility.
        mSwitchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mEthernetBlockView.setVisibility(isChecked ? View.VISIBLE : View.GONE);
        });

        mIpAddressView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit removes the error icon that checkInput may have set; the field is
                // checked again on the next Next press.
                mIpAddressView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        });

        mMaskView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mMaskView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        });

        mGatewayView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mGatewayView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must implement the callback; attaching to any other context fails at
        // once with a RuntimeException.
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

        // After detach the listener is null, and the Next handler checks for null before calling
        // it.
        mListener = null;
    }

    private boolean isInValid(String address) {
        // A blank address, or one that does not fully match Android's IPv4 pattern, counts as
        // invalid; for example "192.168.1" with only three parts fails.
        return TextUtils.isEmpty(address) || !Patterns.IP_ADDRESS.matcher(address).matches();
    }

    private boolean checkInput() {
        // With the switch off, DHCP is used and the fields are not checked at all.
        boolean isChecked = mSwitchCompat.isChecked();

        if (!isChecked) {
            return true;
        }

        String ip = mIpAddressView.getText().toString().trim();
        String mask = mMaskView.getText().toString().trim();
        String gateway = mGatewayView.getText().toString().trim();

        View focusView = null;

        // Fields are checked in the order gateway, mask, address, and each later failure
        // overwrites focusView, so focus lands on the address if it is bad, else on the mask, else
        // on the gateway. Every invalid field still gets the icon.
        if (isInValid(gateway)) {
            mGatewayView.setCompoundDrawablesWithIntrinsicBounds(null, null, mErrorDrawable, null);

            focusView = mGatewayView;
        }

        if (isInValid(mask)) {
            mMaskView.setCompoundDrawablesWithIntrinsicBounds(null, null, mErrorDrawable, null);

            focusView = mMaskView;
        }

        if (isInValid(ip)) {
            mIpAddressView.setCompoundDrawablesWithIntrinsicBounds(null, null, mErrorDrawable, null);

            focusView = mIpAddressView;
        }

        if (focusView != null) {
            focusView.requestFocus();
        }

        // Returns true only when none of the three fields failed.
        return focusView == null;
    }

    private void saveSettings() {
        if (getActivity() != null && getActivity() instanceof WIredSetupActivity) {
            Settings settings = ((WIredSetupActivity) getActivity()).getSettings();

            settings.clear();

            // This step always sets the network to "eth"; only the addressing mode depends on the
            // switch.
            settings.setNetwork("eth");

            if (mSwitchCompat.isChecked()) {
                String mask = mMaskView.getText().toString().trim();

                settings.setDhcp("static");
                settings.setAddr(mIpAddressView.getText().toString().trim());
                settings.setMask(mask);
                settings.setRouter(mGatewayView.getText().toString().trim());
            } else {
                // The address, mask and router are set to null explicitly, so static values from
                // an earlier pass through this step are not sent.
                settings.setDhcp("dhcp");
                settings.setAddr(null);
                settings.setMask(null);
                settings.setRouter(null);
            }
        }
    }

    /**
     * Implemented by the host activity, which is called once the input is valid and has been
     * saved.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentStep2Interaction();
    }
}
