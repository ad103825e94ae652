/*
 * Lists nearby Wi-Fi networks so the user can join one, and enables Next only while the device is
 * connected to a network in that list. A scan needs coarse location permission. Without it, the
 * permission helper's callbacks show or hide a permission panel, and the Allow button either asks
 * again or sends the user to the app's settings page. Once the first scan starts, a broadcast
 * receiver registered from onResume to onPause receives the scan results and turns them into
 * adapter rows. Tapping a row may prompt for a password, then saves or updates a system network
 * profile and asks Wi-Fi to connect to it. After that the list is cleared and a new scan starts. A
 * sticky NetworkInfoWrapper event re-checks the selection when connectivity changes.
 */
package com.bravivo.clovitekaudio.presentation.setup_guide.wireless_direct;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.presentation.setup_guide.WifiConnectDialog;
import com.bravivo.clovitekaudio.presentation.setup_guide.WifiListAdapter;
import com.bravivo.clovitekaudio.presentation.setup_guide.WifiNetwork;
import com.bravivo.clovitekaudio.presentation.setup_guide.wireless.WirelessActivity;
import com.bravivo.clovitekaudio.utils.FragmentRuntimePermissionUtil;
import com.bravivo.clovitekaudio.utils.LogManager;
import com.bravivo.clovitekaudio.utils.NetworkInfoWrapper;
import com.bravivo.clovitekaudio.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DirectSettingsStep2Fragment extends Fragment implements
        FragmentRuntimePermissionUtil.Callback{

    public interface OnFragmentInteractionListener {
        void onFragmentStep2Interaction();
    }

    public static final String TAG = DirectSettingsStep2Fragment.class.getSimpleName();

    private OnFragmentInteractionListener mListener;
    /**
     * Request code for the app-settings screen. onActivityResult matches it to hide the panel and
     * try scanning again.
     */
    private static final int SETTINGS_ACTIVITY = 101;
    private ProgressBar mProgressBar;
    private Button mNextBtn;
    private RecyclerView mDeviceListView;
    private View mPermissionContainer;
    private FragmentRuntimePermissionUtil mRuntimePermissionUtil;
    private WifiScanReceiver mWifiReceiver;
    /**
     * Created on the first password prompt and reused for later taps, with the tapped network set
     * on it each time.
     */
    private WifiConnectDialog mWifiConnectDialog;
    /**
     * Fetched lazily from the application context in attemptToScan. It stays null until the first
     * scan attempt.
     */
    private WifiManager mWifiManager;

    public static DirectSettingsStep2Fragment newInstance() {
        return new DirectSettingsStep2Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mRuntimePermissionUtil = new FragmentRuntimePermissionUtil(this, this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_direct_settings_step2, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mProgressBar = view.findViewById(R.id.progressBar);
        mNextBtn = view.findViewById(R.id.nextBtn);
        mDeviceListView = view.findViewById(R.id.recyclerView);
        mPermissionContainer = view.findViewById(R.id.permissionContainer);
        // Next starts disabled. Only showDeviceList and updateSelectedNetwork enable it, once the
        // current connection matches a listed network.
        mNextBtn.setEnabled(false);
        view.findViewById(R.id.backBtn).setOnClickListener(v -> {
            if(getActivity() != null)
                getActivity().onBackPressed();
        });
        view.findViewById(R.id.nextBtn).setOnClickListener(v -> {
            if(mListener != null)
                mListener.onFragmentStep2Interaction();
        });
        view.findViewById(R.id.allowBtn).setOnClickListener(v -> {
            // If the helper reports the permission as coming from a rationale, the request is
            // repeated directly. Otherwise a dialog points the user to the app's settings page,
            // whose return is handled in onActivityResult.
            if(mRuntimePermissionUtil.isFromRationale(Manifest.permission.ACCESS_COARSE_LOCATION)){
                mRuntimePermissionUtil.forceRequestPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            }else {
                showPermissionRationaleDialog();
            }
        });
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

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LogManager.print(TAG, "onActivityCreated");
        // The first scan starts here, and this call also creates mWifiReceiver. onResume registers
        // that receiver, so this must run before the first onResume.
        attemptToScan();
    }

    @Override
    public void onPause() {
        LogManager.print(TAG, "onPause");
        if(getActivity() != null){
            // Paired with the registration in onResume. Scan results that arrive while the
            // fragment is paused are not delivered, and the next scan is triggered only by
            // attemptToScan.
            getActivity().unregisterReceiver(mWifiReceiver);
        }
        super.onPause();
        if(EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume() {
        LogManager.print(TAG, "onResume");
        if(getActivity() != null){
            getActivity().registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        super.onResume();
        if(!EventBus.getDefault().isRegistered(this)){
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogManager.print(TAG, "onDestroy");
        // Dropping the callback means a broadcast that is still pending after destruction does
        // nothing instead of touching the dead views.
        if(mWifiReceiver != null)
            mWifiReceiver.clear();
        if(mWifiConnectDialog != null)
            mWifiConnectDialog.dismiss();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.print(TAG, "onActivityResult -> "+requestCode);
        // Coming back from the settings page, attemptToScan checks the permission again. If the
        // user still has not granted it, the request is made again.
        if(requestCode == SETTINGS_ACTIVITY){
            hidePermissionRationale();
            attemptToScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogManager.print(TAG, "onRequestPermissionsResult");
        mRuntimePermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void runtimePermissionDenied(String permission) {
        LogManager.print(TAG, "runtimePermissionDenied");
        // Denial, a rationale request and a redirect to settings all lead to the same visible
        // permission panel, whose Allow button chooses what happens next.
        showPermissionRationale();
    }

    @Override
    public void runtimePermissionAllowed(String permission) {
        LogManager.print(TAG, "runtimePermissionAllowed");
        hidePermissionRationale();
        attemptToScan();
    }

    @Override
    public void showPermissionRationale(String permission) {
        LogManager.print(TAG, "showPermissionRationale");
        showPermissionRationale();
    }

    @Override
    public void showPermissionSettings(String permission) {
        LogManager.print(TAG, "showPermissionSettings");
        showPermissionRationale();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkInfoWrapper wrapper){
        // The sticky event is removed at once, so it is handled only once and is not delivered
        // again when onResume registers the fragment again.
        EventBus.getDefault().removeStickyEvent(NetworkInfoWrapper.class);
        LogManager.print(TAG, "onEvent");
        if(wrapper == null) return;
        updateSelectedNetwork();
    }

    private void updateSelectedNetwork(){
        // An adapter exists only after a scan list has been shown. Before that, the event leaves
        // Next as it is.
        if(mDeviceListView.getAdapter() != null
                && mDeviceListView.getAdapter() instanceof WifiListAdapter){
            boolean isNetworkAvailable =
                    ((WifiListAdapter) mDeviceListView.getAdapter()).updateSelection(NetworkUtils.getCurrentWifiInfo());
            mNextBtn.setEnabled(isNetworkAvailable);
        }
    }

    // Private Methods

    /**
     * Check permissions
     * scan for WI-Fi
     */
    private void attemptToScan(){
        // The application context is used so the WifiManager does not hold on to the activity.
        if(mWifiManager == null && getActivity() != null && getActivity().getApplication() != null)
            mWifiManager = (WifiManager) getActivity().getApplication()
                    .getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
        if(mWifiReceiver == null)
            mWifiReceiver = new WifiScanReceiver(() -> parseWifiList());

        // With permission, the scan runs and the spinner shows until showDeviceList hides it.
        // Without permission, the request's outcome comes back through runtimePermissionAllowed or
        // runtimePermissionDenied.
        if(mRuntimePermissionUtil.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)){
            if(mWifiManager != null) {
                mWifiManager.startScan();
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }else {
            mRuntimePermissionUtil.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    private void parseWifiList(){
        LogManager.print(TAG, "onWifiScanFinish");
        List<ScanResult> scanResults = mWifiManager.getScanResults();
        List<WifiNetwork> networks = new ArrayList<>();
        WifiNetwork wifiNetwork;
        // One row per scan result. Rows are not merged, so an SSID heard from several access
        // points appears once per result. Entries with an empty SSID are dropped.
        for (int i = 0; i < scanResults.size(); i++) {
            wifiNetwork = new WifiNetwork();
            wifiNetwork.isPasswordAvailable = NetworkUtils.hasPassword(scanResults.get(i));
            wifiNetwork.capabilities = scanResults.get(i).capabilities;
            wifiNetwork.ssid = scanResults.get(i).SSID;
            if(!TextUtils.isEmpty(wifiNetwork.ssid)){
                networks.add(wifiNetwork);
            }
        }
        WifiInfo wifiInfo = NetworkUtils.getCurrentWifiInfo();
        String connectedSSID = null;
        if(wifiInfo != null)
            connectedSSID = wifiInfo.getSSID().replace("\"", "");
        if(!TextUtils.isEmpty(connectedSSID)){ // Check is device connected to available list
            boolean hasFound = false;
            for (WifiNetwork network : networks) {
                if(network.ssid.equals(connectedSSID)){
                    hasFound = true;
                    break;
                }
            }
            // If the connected network is not in the list, nothing is preselected and Next stays
            // disabled.
            if(!hasFound)
                connectedSSID = null;
        }
        showDeviceList(networks, connectedSSID);
    }

    private void showDeviceList(List<WifiNetwork> networks, String connectedSSID){
        // The progress is pushed only when the host is a WirelessActivity. With any other host,
        // the bar update is skipped.
        if(getActivity() != null && getActivity() instanceof WirelessActivity){
            ((WirelessActivity) getActivity()).updateProgress(50);
        }
        // A new adapter is built on every call, so a row's click always goes to connectToWifi with
        // that row's network.
        WifiListAdapter wifiListAdapter = new WifiListAdapter(network -> {
            LogManager.print(TAG, "onItemClick -> " + network);
            connectToWifi(network);
        });
        if(mDeviceListView.getLayoutManager() == null)
            mDeviceListView.setLayoutManager(new LinearLayoutManager(getContext()));
        mDeviceListView.setAdapter(wifiListAdapter);
        wifiListAdapter.updateContent(connectedSSID, networks);
        // Next is enabled exactly when a connected SSID survived the check in parseWifiList. The
        // empty list passed from finallyConnect therefore disables it.
        mNextBtn.setEnabled(!TextUtils.isEmpty(connectedSSID));
        mProgressBar.setVisibility(View.GONE);
    }

    private void connectToWifi(WifiNetwork device){
        // A network without a password connects straight away with an empty key, and no dialog is
        // shown.
        if (!device.isPasswordAvailable) {
            finallyConnect("", device.ssid, device.capabilities);
            return;
        }
        if(mWifiConnectDialog == null){
            mWifiConnectDialog = new WifiConnectDialog(getContext(), new WifiConnectDialog.DialogCallback() {
                @Override
                public void onPositiveButtonClick(String password, WifiNetwork network) {
                    LogManager.print(TAG, "onPositiveButtonClick");
                    LogManager.print(TAG, "onPositiveButtonClick SSID -> "+ network.ssid);
                    finallyConnect(password, network.ssid, network.capabilities);
                }

                @Override
                public void onNegativeButtonClick() {
                    LogManager.print(TAG, "onNegativeButtonClick");
                }
            });
        }
        mWifiConnectDialog.setDevice(device);
        mWifiConnectDialog.setTitle(getString(R.string.connect_to_wifi_network));
        // The "@" in the message template is replaced with the network's SSID.
        mWifiConnectDialog.setMessage(getString(R.string.placeholder_wifi_connect).replace("@", device.ssid));
        mWifiConnectDialog.show();
    }

    private void finallyConnect(String networkPwd, String networkSSID, String networkSecurity) {
        try {
            mWifiManager.setWifiEnabled(true);
            LogManager.print(TAG, "Item clicked, SSID " + networkSSID + " Security : " + networkSecurity);
            WifiConfiguration conf = new WifiConfiguration();
            // WifiConfiguration expects a network name in double quotes. For example, Home is
            // stored as "Home".
            conf.SSID = "\"" + networkSSID + "\"";
            conf.status = WifiConfiguration.Status.ENABLED;
            conf.priority = 40;

            // The security type is chosen from the capabilities text, with WEP checked before WPA.
            // "[WEP][ESS]" takes the WEP branch, "[WPA2-PSK-CCMP][ESS]" the WPA branch, and
            // "[ESS]" the open branch.
            if (networkSecurity.toUpperCase().contains("WEP")) {
                LogManager.print(TAG, "Configuring WEP");
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                conf.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                // A key of 10, 26 or 58 hex digits is given as raw hex; any other key is quoted so
                // it is read as ASCII text.
                if (networkPwd.matches("^([0-9a-fA-F]{10}|[0-9a-fA-F]{26}|[0-9a-fA-F]{58})$")) {
                    conf.wepKeys[0] = networkPwd;
                } else {
                    conf.wepKeys[0] = "\"".concat(networkPwd).concat("\"");
                }
                conf.wepTxKeyIndex = 0;
            } else if (networkSecurity.toUpperCase().contains("WPA")) {
                LogManager.print(TAG, "Configuring WPA");
                conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                // The passphrase is quoted so that it is taken as ASCII text rather than a raw hex
                // key.
                conf.preSharedKey = "\"" + networkPwd + "\"";
            } else {
                LogManager.print(TAG, "Configuring OPEN network");
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                conf.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                conf.allowedAuthAlgorithms.clear();
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                conf.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            }

            // Check is already exists; a saved profile gets the key just entered
            int networkId = getExistingNetworkID(String.format("\"%s\"", networkSSID), -1);
            if (networkId == -1) {
                networkId = mWifiManager.addNetwork(conf);
            } else {
                conf.networkId = networkId;
                mWifiManager.updateNetwork(conf);
            }

            LogManager.print(TAG, "Add result " + networkId);

            List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
            // Only the first configured entry with this SSID is used: disconnect, enable it with
            // the request to connect, then reconnect. The results are logged and not checked.
            for (WifiConfiguration config : list) {
                if (config.SSID != null && config.SSID.equals("\"" + networkSSID + "\"")) {
                    LogManager.print(TAG, "WifiConfiguration SSID " + config.SSID);
                    boolean isDisconnected = mWifiManager.disconnect();
                    LogManager.print(TAG, "isDisconnected : " + isDisconnected);
                    boolean isEnabled = mWifiManager.enableNetwork(config.networkId, true);
                    LogManager.print(TAG, "isEnabled : " + isEnabled);
                    boolean isReconnected = mWifiManager.reconnect();
                    LogManager.print(TAG, "isReconnected : " + isReconnected);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The list is cleared and Next disabled until the fresh scan shows the network the device
        // ends up on.
        showDeviceList(new ArrayList<>(), null);
        attemptToScan();
    }

    /**
     * Returns the networkId of the first saved profile whose quoted SSID matches, or the networkId
     * argument when none matches.
     */
    private int getExistingNetworkID(String SSID, int networkId) {
        List<WifiConfiguration> configuredNetworks = mWifiManager.getConfiguredNetworks();
        for (WifiConfiguration existingConfig : configuredNetworks) {
            if (existingConfig.SSID != null && existingConfig.SSID.equals(SSID)) {
                LogManager.print(TAG, "Pre-configured running");
                networkId = existingConfig.networkId;
                break;
            }
        }
        return networkId;
    }

    private void showPermissionRationale(){
        mPermissionContainer.setVisibility(View.VISIBLE);
    }

    private void hidePermissionRationale(){
        mPermissionContainer.setVisibility(View.GONE);
    }

    private void showPermissionRationaleDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.course_permission_rationale));
        // Opens this app's details page in system settings. The SETTINGS_ACTIVITY request code
        // makes onActivityResult try again on return.
        builder.setPositiveButton(R.string.settings, (dialog, which) -> {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, SETTINGS_ACTIVITY);
        });
        builder.setNegativeButton(R.string.close, null);
        // The dialog cannot be cancelled, so it is closed only through Settings or Close.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        dialog.show();
        // The buttons are recoloured after show(), because an AlertDialog's buttons are only
        // available once it has been shown.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.parseColor("#000000"));
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#000000"));
    }


    // Inner interfaces

    public interface WifiScanResultCallback{
        void onReceive();
    }

    /**
     * Static nested, so it holds no hidden reference to the fragment. It reaches the fragment only
     * through the callback, which clear() can drop.
     */
    private static final class WifiScanReceiver extends BroadcastReceiver{

        private WifiScanResultCallback mCallback;

        public WifiScanReceiver(WifiScanResultCallback callback){
            mCallback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            LogManager.print(TAG, "onReceive");
            // The broadcast's intent is not read. The callback collects the results from
            // WifiManager itself.
            if (mCallback != null)
                mCallback.onReceive();
        }

        public void clear(){
            mCallback = null;
        }
    }

}
