/*
 * Handles the network configuration step of the wizard: the user picks Wi‑Fi or Ethernet, and for
 * Ethernet either automatic DHCP or a manual IP, mask and gateway. Wi‑Fi starts on the phone's
 * current network and can be changed through SelectWifiActivity, whose result comes back in
 * onActivityResult. Pressing Next runs checkInput, then saveSettings writes the choice into the
 * host SettingsActivity's shared Settings, then the listener advances the wizard. Two flags,
 * mIsWifiSelected and mIsManualSettingSelected, decide what is shown, what is validated and what
 * is saved.
 */
package com.bravivo.clovitekaudio.presentation.setting;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.bravivo.clovitekaudio.AppSettingsController;
import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.core.model.Settings;
import com.bravivo.clovitekaudio.presentation.main.model.Device;
import com.bravivo.clovitekaudio.presentation.setup_guide.WifiNetwork;
import com.bravivo.clovitekaudio.utils.NetworkUtils;

public class Setup2Fragment extends Fragment {
    public static final String TAG = Setup2Fragment.class.getSimpleName();

    private OnFragmentInteractionListener mListener;
    private SwitchCompat mSwitchCompat;
    /**
     * Mirrors the manual-settings switch; false means DHCP, in which case checkInput skips address
     * validation and saveSettings stores no addresses.
     */
    private boolean mIsManualSettingSelected = false;
    private TextView mWifi, mEthernet;
    private View mWifiBlock, mEthernetBlock;
    /**
     * Wi‑Fi is the initial tab; setUpViews, checkInput and saveSettings all branch on this flag.
     */
    private boolean mIsWifiSelected = true;

    private TextView mWifiTitleView;
    private EditText mWifiPasswordView;
    /**
     * Null until a network is known; checkInput refuses Wi‑Fi mode while it is null.
     */
    private WifiNetwork mSelectedWifiNetwork;

    private EditText mIpAddressView, mGatewayView, mMaskView;
    /**
     * Icon placed at the end of an address field that fails validation; each field's TextWatcher
     * removes it again on the next edit.
     */
    private Drawable mErrorDrawable;

    public static Setup2Fragment newInstance() {
        return new Setup2Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mErrorDrawable = getActivity().getDrawable(R.drawable.vector_error);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.btn_back).setOnClickListener(v -> {
            if (getActivity() != null) {
                getActivity().onBackPressed();
            }
        });
        view.findViewById(R.id.txt_other_network).setOnClickListener(v -> openWifiSettings());
        view.findViewById(R.id.btn_next).setOnClickListener(v -> {
            if (checkInput()) {
                saveSettings();
                if (mListener != null) {
                    mListener.onSetup2FragmentInteraction();
                }
            }
        });

        mWifi = view.findViewById(R.id.wifi);
        mEthernet = view.findViewById(R.id.ethernet);

        mSwitchCompat = view.findViewById(R.id.switch_manual_settings);
        mWifiBlock = view.findViewById(R.id.ll_wifi_block);
        mWifiTitleView = view.findViewById(R.id.txt_wifi_name);
        mWifiPasswordView = view.findViewById(R.id.edt_password);
        mEthernetBlock = view.findViewById(R.id.ll_ethernet_block);
        mIpAddressView = view.findViewById(R.id.edt_ip);
        mGatewayView = view.findViewById(R.id.edt_gateway);
        mMaskView = view.findViewById(R.id.edt_mask);

        // Starts in automatic mode: setEthernetDefault fills the address fields with demo or
        // detected values and hides them. The switch listener is attached only afterwards, so this
        // initial setChecked does not trigger it.
        mSwitchCompat.setChecked(false);
        setEthernetDefault();

        // Preselects the network the phone is on; a null result leaves the title prompting the
        // user to choose one.
        mSelectedWifiNetwork = NetworkUtils.getCurrentWifiNetwork();
        setWifi(mSelectedWifiNetwork);

        mSwitchCompat.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mIsManualSettingSelected = isChecked;
            if (mIsManualSettingSelected) {
                setEthernetManual();
            } else {
                setEthernetDefault();
            }
        });

        // Tab taps only flip the flag and redraw, so values typed in the other tab are kept when
        // switching back.
        mWifi.setOnClickListener(v -> {
            mIsWifiSelected = true;
            setUpViews();
        });

        mEthernet.setOnClickListener(v -> {
            mIsWifiSelected = false;
            setUpViews();
        });

        mIpAddressView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit clears the error icon set by checkInput, so the icon only reflects the
                // most recent validation.
                mIpAddressView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        });

        mMaskView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                mMaskView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        });

        mGatewayView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mGatewayView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        });

        // Applies the initial Wi‑Fi tab state once all views are bound.
        setUpViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the listener; otherwise attaching fails right away instead of
        // later when Next is pressed.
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 is the request code used in openWifiSettings; a cancel or any other result keeps the
        // previously selected network.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            mSelectedWifiNetwork = data.getParcelableExtra("selected_network");
            setWifi(mSelectedWifiNetwork);
        }
    }

    public interface OnFragmentInteractionListener {
        void onSetup2FragmentInteraction();
    }

    /**
     * Switches the segmented tabs' backgrounds and shows exactly one of the Wi‑Fi and Ethernet
     * blocks. When switching to Ethernet the keyboard is hidden, except while the manual address
     * fields are shown.
     */
    private void setUpViews() {
        if (mIsWifiSelected) { // Wifi selected
            mWifi.setBackgroundResource(R.drawable.bg_round_left);
            mEthernet.setBackgroundResource(R.drawable.bg_round_right_empty);
            mWifiBlock.setVisibility(View.VISIBLE);
            mEthernetBlock.setVisibility(View.GONE);
        } else { // Ethernet selected
            // close keyboard
            if(!mIsManualSettingSelected) {
                hideKeyboard(getActivity());
            }
            mWifi.setBackgroundResource(R.drawable.bg_round_left_empty);
            mEthernet.setBackgroundResource(R.drawable.bg_round_right);
            mWifiBlock.setVisibility(View.GONE);
            mEthernetBlock.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts a network into the title and fills the password field, clearing any earlier
     * select-a-network error first. Stored SSIDs may be wrapped in double quotes, which are
     * stripped for display, and an empty SSID is shown with a fixed label.
     */
    private void setWifi(WifiNetwork network) {
        mWifiTitleView.setError(null);
        if (network == null) { // select new
            mWifiTitleView.setText(R.string.select_wifi_network);
            mWifiPasswordView.setText("");
        } else {
            String ssid = network.ssid;
            if (TextUtils.isEmpty(ssid)) { // hidden network
                mWifiTitleView.setText(R.string.my_home_network);
                mWifiPasswordView.setText(TextUtils.isEmpty(network.password) ? "" : network.password);
            } else { // visible network
                mWifiTitleView.setText(ssid.replace("\"", ""));
                mWifiPasswordView.setText(TextUtils.isEmpty(network.password) ? "" : network.password);
            }
        }
    }

    /**
     * Fills the manual fields with starting values and hides them. In demo mode fixed addresses
     * are used. Otherwise the IP comes from the selected device's hostUrl, and the mask and
     * gateway come from the phone's current DHCP info; they stay empty when no Wi‑Fi info or
     * WifiManager is available.
     */
    private void setEthernetDefault() {
        String ipAddress, netmask = "", gateway = "";
        AppSettingsController appSettingsController = new AppSettingsController(getActivity());
        if (appSettingsController.isDemoMode()) {
            ipAddress = "192.168.1.1";
            netmask = "255.255.255.0";
            gateway = "192.168.1.1";
        } else {
            // Cast without a check, so this fragment must be hosted by SettingsActivity.
            Device device = ((SettingsActivity)getActivity()).mSelectedDevice;
            ipAddress = device.hostUrl == null ? "" : device.hostUrl;

            WifiInfo wifiInfo = NetworkUtils.getCurrentWifiInfo();
            if (wifiInfo != null) {
                WifiManager wifiManager = (WifiManager) getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    DhcpInfo d = wifiManager.getDhcpInfo();
                    // Formatter.formatIpAddress turns the int from DhcpInfo into dotted form, for
                    // example a netmask int of 0x00FFFFFF becomes 255.255.255.0.
                    netmask = Formatter.formatIpAddress(d.netmask);
                    gateway = Formatter.formatIpAddress(d.gateway);
                }
            }
        }
        mIpAddressView.setText(ipAddress);
        mMaskView.setText(netmask);
        mGatewayView.setText(gateway);
        mIpAddressView.setVisibility(View.GONE);
        mMaskView.setVisibility(View.GONE);
        mGatewayView.setVisibility(View.GONE);
    }

    /**
     * Only enables and reveals the fields; the values left by setEthernetDefault remain as the
     * starting text for editing.
     */
    private void setEthernetManual() {
        mIpAddressView.setEnabled(true);
        mIpAddressView.setClickable(true);
        mMaskView.setEnabled(true);
        mMaskView.setClickable(true);
        mGatewayView.setEnabled(true);
        mGatewayView.setClickable(true);
        mIpAddressView.setVisibility(View.VISIBLE);
        mMaskView.setVisibility(View.VISIBLE);
        mGatewayView.setVisibility(View.VISIBLE);
    }

    private void openWifiSettings() {
        Intent intent = new Intent(getContext(), SelectWifiActivity.class);
        startActivityForResult(intent, 101);
    }

    private void hideKeyboard(Activity activity) {
        if(activity == null) return;
        // The window token comes from the focused view, so with nothing focused there is no
        // keyboard to hide.
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    private boolean isInValid(String ip) {
        return TextUtils.isEmpty(ip) ||  !Patterns.IP_ADDRESS.matcher(ip).matches();
    }

    /**
     * Returns whether Next may proceed. Wi‑Fi needs only a chosen network; Ethernet on DHCP or in
     * demo mode always passes; manual Ethernet requires all three fields to be dotted IPv4
     * strings.
     */
    private boolean checkInput() {
        View firstInvalidView = null;
        if (mIsWifiSelected) { // wifi
            if (mSelectedWifiNetwork == null) {
                mWifiTitleView.setError(getString(R.string.select_wifi_network));
                firstInvalidView = mWifiTitleView;
            }
            if (firstInvalidView != null) {
                firstInvalidView.requestFocus();
                return false;
            } else {
                return true;
            }
        } else { // eth
            if (!mIsManualSettingSelected) return true;
            AppSettingsController appSettingsController = new AppSettingsController(getActivity());
            if (appSettingsController.isDemoMode()) {
                return true;
            } else {
                // checked from the bottom field up so the topmost invalid field gets focus
                String ip = mGatewayView.getText().toString().trim();
                // All three fields are checked, so every bad one gets marked in one pass: with a
                // bad gateway and a bad IP, both get the icon and focus ends on the IP field.
                if (isInValid(ip)) {
                    mGatewayView.setCompoundDrawablesWithIntrinsicBounds(null, null, mErrorDrawable, null);
                    firstInvalidView = mGatewayView;
                }

                ip = mMaskView.getText().toString().trim();
                if (isInValid(ip)) {
                    mMaskView.setCompoundDrawablesWithIntrinsicBounds(null, null, mErrorDrawable, null);
                    firstInvalidView = mMaskView;
                }

                ip = mIpAddressView.getText().toString().trim();
                if (isInValid(ip)) {
                    mIpAddressView.setCompoundDrawablesWithIntrinsicBounds(null, null, mErrorDrawable, null);
                    firstInvalidView = mIpAddressView;
                }

                if (firstInvalidView != null) {
                    firstInvalidView.requestFocus();
                }

                return firstInvalidView == null;
            }
        }
    }

    /**
     * Clears the shared Settings and writes only the fields for the chosen mode, setting the other
     * mode's fields to null. The SSID is the selected network's own name, not the label that
     * setWifi displayed. Nothing is written when the host is not a SettingsActivity.
     */
    private void saveSettings() {
        if (getActivity() != null && getActivity() instanceof SettingsActivity) {
            Settings settings = ((SettingsActivity)getActivity()).mSettings;
            settings.clear();
            if (mIsWifiSelected) { // wifi selected
                settings.setNetwork("wifi");
                settings.setSsid(mSelectedWifiNetwork.ssid);
                settings.setPassword(mWifiPasswordView.getText().toString().trim());
            } else { // eth selected
                settings.setNetwork("eth");
                settings.setSsid(null);
                settings.setPassword(null);
                if (mIsManualSettingSelected) { // manual
                    // The mask field's dotted text is stored unchanged as the mask setting.
                    String mask = mMaskView.getText().toString().trim();
                    settings.setDhcp("static");
                    settings.setAddr(mIpAddressView.getText().toString().trim());
                    settings.setMask(mask);
                    settings.setRouter(mGatewayView.getText().toString().trim());
                } else { // auto
                    settings.setDhcp("dhcp");
                    settings.setAddr(null);
                    settings.setMask(null);
                    settings.setRouter(null);
                }
            }
        }
    }
}
