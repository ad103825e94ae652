/*
 * Runs the second wireless setup step in two stages. In the first stage it scans for Wi-Fi
 * networks and lists them so the user can pick the device's own network, then joins that network
 * through WifiManager. In the second stage, reached with the Next button, it lists the networks
 * remaining from the last scan so the user can pick a router. The router's SSID and password are
 * then posted to the DHCP server address of the joined network, and the host activity is notified
 * after a delay. The mIsWifiListMode flag selects the stage and decides what clicks and scan
 * results do. Scan results arrive through a receiver registered in onResume, and connection
 * changes arrive as sticky EventBus events.
 */
package com.bravivo.clovitekaudio.presentation.setup_guide.wireless;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravivo.clovitekaudio.AppSettingsController;
import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.api.Answer;
import com.bravivo.clovitekaudio.api.ApiService;
import com.bravivo.clovitekaudio.core.model.Settings;
import com.bravivo.clovitekaudio.presentation.setup_guide.WifiConnectDialog;
import com.bravivo.clovitekaudio.presentation.setup_guide.WifiListAdapter;
import com.bravivo.clovitekaudio.presentation.setup_guide.WifiNetwork;
import com.bravivo.clovitekaudio.utils.FragmentRuntimePermissionUtil;
import com.bravivo.clovitekaudio.utils.LogManager;
import com.bravivo.clovitekaudio.utils.NetworkInfoWrapper;
import com.bravivo.clovitekaudio.utils.NetworkUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.observers.DisposableSingleObserver;
import io.reactivex.schedulers.Schedulers;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The host activity must implement OnFragmentInteractionListener or onAttach throws. Several paths
 * also cast the activity to WirelessActivity for progress, the device record and the settings
 * object.
 */
public class SettingsStep2Fragment extends Fragment implements
        FragmentRuntimePermissionUtil.Callback
{

    public static final String TAG = SettingsStep2Fragment.class.getSimpleName();

    /**
     * Request code for the app-details settings screen, matched in onActivityResult to hide the
     * rationale and rescan once the user returns.
     */
    private static final int SETTINGS_ACTIVITY = 101;

    private View mPermissionContainer;

    private FragmentRuntimePermissionUtil mRuntimePermissionUtil;

    private RecyclerView mDeviceListView;
    private View mDeviceListContainer;
    private RecyclerView mWifiListView;
    private View mWifiListContainer;
    private View mProgressBar;
    private View mProgressContainer;
    private Button mNextBtn;

    /**
     * Networks from the latest device-stage scan; once the user presses Next, this same list,
     * minus the device's SSID, feeds the router list.
     */
    private List<WifiNetwork> mWifiNetworks;

    /**
     * false while picking the device network, true while picking the router; scan results, taps
     * and sticky events all branch on it.
     */
    private boolean mIsWifiListMode;

    /**
     * Device network chosen by tap or preselected because the phone is already connected to it;
     * Next in the device stage does nothing while it is null.
     */
    private WifiNetwork mSelectedDeviceNetwork;

    /**
     * Router chosen in the second stage; it drives the Next button's enabled state there and is
     * the network resent by the Retry button in showError.
     */
    private WifiNetwork mSelectedRouterNetwork;

    private WifiConnectDialog mWifiConnectDialog;

    private OnFragmentInteractionListener mListener;

    private WifiScanReceiver mWifiReceiver;

    private WifiManager mWifiManager;

    /**
     * Pending save request, kept so it can be disposed when the view is destroyed.
     */
    private Disposable mSaveSettings;

    public SettingsStep2Fragment()
    {
        // Required empty public constructor
    }

    public static SettingsStep2Fragment newInstance()
    {
        return new SettingsStep2Fragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The fragment passes itself both as host and as callback target, so permission outcomes
        // come back through the runtimePermission* and showPermission* methods below.
        mRuntimePermissionUtil = new FragmentRuntimePermissionUtil(this, this);
        mIsWifiListMode = false;
        mWifiNetworks = new ArrayList<>();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_settings_step2, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        mNextBtn = view.findViewById(R.id.nextBtn);
        mDeviceListView = view.findViewById(R.id.deviceList);
        mWifiListView = view.findViewById(R.id.wifiList);
        mDeviceListContainer = view.findViewById(R.id.wifiDeviceListContainer);
        mWifiListContainer = view.findViewById(R.id.wifiListContainer);
        mPermissionContainer = view.findViewById(R.id.permissionContainer);
        mProgressBar = view.findViewById(R.id.progressBar);
        mProgressContainer = view.findViewById(R.id.progress_container);

        // Next starts disabled; showDeviceList, showWifiList and updateSelectedNetwork enable it
        // only once a network is selected.
        mNextBtn.setEnabled(false);

        view.findViewById(R.id.backBtn).setOnClickListener(v -> {

            // From the router list, Back returns to the device stage: the router choice is dropped
            // and the device list is shown empty until the fresh scan fills it again.
            if (mWifiListContainer.getVisibility() == View.VISIBLE) {
                mIsWifiListMode = false;
                mSelectedRouterNetwork = null;
                showDeviceList(new ArrayList<>(), null);
                attemptToScan();
            }
            else {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        view.findViewById(R.id.nextBtn).setOnClickListener(v -> {

            // In the device stage Next switches to the router stage; once the router list is
            // showing, it hands control to the host activity.
            if (mDeviceListContainer.getVisibility() == View.VISIBLE) {
                if (mSelectedDeviceNetwork == null) {
                    return;
                }
                mIsWifiListMode = true;
                // if it is part of the networks, remove it.
                for (WifiNetwork network : mWifiNetworks) {
                    if (network.ssid.equals(mSelectedDeviceNetwork.ssid)) {
                        // The break right after the removal keeps the for-each from advancing past
                        // a modified list, which would throw ConcurrentModificationException. Only
                        // the first match is removed.
                        mWifiNetworks.remove(network);
                        break;
                    }
                }
                showWifiList(mWifiNetworks, null);
            }
            else if (mListener != null) {
                mListener.onFragmentStep2Interaction();
            }
        });

        view.findViewById(R.id.allowBtn).setOnClickListener(v -> {

            // Depending on the helper's rationale state, the button either asks for the permission
            // again directly or opens a dialog that leads to the app's system settings.
            if (mRuntimePermissionUtil.isFromRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {

                mRuntimePermissionUtil.forceRequestPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
            }
            else {
                showPermissionRationaleDialog();
            }
        });
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        LogManager.print(TAG, "onAttach");
        // Fails fast when the host cannot receive the step-complete callback, instead of failing
        // silently later.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        LogManager.print(TAG, "onDetach");
        mListener = null;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        LogManager.print(TAG, "onActivityCreated");
        // First scan attempt. It also creates mWifiReceiver, which must exist before onResume
        // registers it.
        attemptToScan();
    }

    @Override
    public void onPause()
    {
        LogManager.print(TAG, "onPause");
        if (getActivity() != null) {
            // Paired with the registration in onResume, so no scan broadcasts are delivered while
            // the fragment is paused.
            getActivity().unregisterReceiver(mWifiReceiver);
        }
        super.onPause();

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    @Override
    public void onResume()
    {
        LogManager.print(TAG, "onResume");

        if (getActivity() != null) {
            // Registered against SCAN_RESULTS_AVAILABLE_ACTION, so each completed scan calls
            // parseWifiList through the receiver's callback.
            getActivity().registerReceiver(mWifiReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        }
        super.onResume();

        // The guard keeps a second onResume from registering twice. Because the subscriber is
        // sticky, a NetworkInfoWrapper posted while the fragment was paused is delivered as soon
        // as it registers.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LogManager.print(TAG, "onDestroy");
        // Dropping the callback stops a late broadcast from reaching this fragment's methods after
        // it is destroyed.
        if (mWifiReceiver != null) {
            mWifiReceiver.clear();
        }
        if (mWifiConnectDialog != null) {
            mWifiConnectDialog.dismiss();
        }
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // An answer that arrives after the screen is gone is dropped.
        if (mSaveSettings != null) {
            mSaveSettings.dispose();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.print(TAG, "onActivityResult -> " + requestCode);
        // When the user comes back from the app settings screen, the rationale is hidden and
        // attemptToScan runs again; if the permission is still missing, that call requests it
        // again.
        if (requestCode == SETTINGS_ACTIVITY) {
            hidePermissionRationale();
            attemptToScan();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        LogManager.print(TAG, "onRequestPermissionsResult");
        // Forwarded so the helper can turn the raw results into one of the Callback methods below.
        mRuntimePermissionUtil.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void runtimePermissionDenied(String permission)
    {
        LogManager.print(TAG, "runtimePermissionDenied");
        // A denial, a rationale request and a settings request all show the same in-layout
        // permission panel with its Allow button.
        showPermissionRationale();
    }

    @Override
    public void runtimePermissionAllowed(String permission)
    {
        LogManager.print(TAG, "runtimePermissionAllowed");
        hidePermissionRationale();
        attemptToScan();
    }

    @Override
    public void showPermissionRationale(String permission)
    {
        LogManager.print(TAG, "showPermissionRationale");
        showPermissionRationale();
    }

    @Override
    public void showPermissionSettings(String permission)
    {
        LogManager.print(TAG, "showPermissionSettings");
        showPermissionRationale();
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(NetworkInfoWrapper event)
    {
        // Removing the sticky copy means the event is handled once, not replayed on the next
        // register in onResume.
        EventBus.getDefault().removeStickyEvent(NetworkInfoWrapper.class);
        LogManager.print(TAG, "onEvent");
        if (event == null) {
            return;
        }
        // The event's content is not read; it only triggers a check of the current Wi-Fi
        // connection against the device list.
        updateSelectedNetwork();
    }

    private void updateSelectedNetwork()
    {
        // Only the device list reflects the phone's current connection; in the router stage the
        // event is ignored.
        if (mIsWifiListMode) {
            return;
        }
        if (mDeviceListView.getAdapter() == null) {
            return;
        }
        if (mDeviceListView.getAdapter() instanceof WifiListAdapter) {
            // The adapter reports whether the connected network matched an item, and that result
            // directly sets whether Next can be pressed.
            boolean updateSelection = ((WifiListAdapter) mDeviceListView.getAdapter()).updateSelection(NetworkUtils.getCurrentWifiInfo());
            mNextBtn.setEnabled(updateSelection);
        }
    }

    private void attemptToScan()
    {
        // The application context is used for the WifiManager, and it is looked up once and then
        // reused.
        if (mWifiManager == null && getActivity() != null && getActivity().getApplication() != null) {
            mWifiManager = (WifiManager) getActivity().getApplication()
                                                    .getApplicationContext()
                                                    .getSystemService(Context.WIFI_SERVICE);
        }

        // The receiver is created once; later calls reuse it so the instance registered in
        // onResume stays the same.
        if (mWifiReceiver == null) {
            mWifiReceiver = new WifiScanReceiver(() -> {
                parseWifiList();
            });
        }

        // Scanning needs coarse location permission; without it the helper requests it, and
        // runtimePermissionAllowed calls this method again.
        if (mRuntimePermissionUtil.hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            if (mWifiManager != null) {
                mWifiManager.startScan();
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }
        else {
            mRuntimePermissionUtil.requestPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        }
    }

    private void parseWifiList()
    {
        LogManager.print(TAG, "onWifiScanFinish");

        // Called when the scan-results broadcast arrives, and it reads whatever results
        // WifiManager currently holds.
        List<ScanResult> wifiList = mWifiManager.getScanResults();
        List<WifiNetwork> networks = new ArrayList<>();

        for (int i = 0; i < wifiList.size(); i++) {
            WifiNetwork network = new WifiNetwork();
            network.isPasswordAvailable = NetworkUtils.hasPassword(wifiList.get(i));
            network.ssid = wifiList.get(i).SSID;
            network.capabilities = wifiList.get(i).capabilities;

            // Entries with an empty SSID are dropped, so every listed network has a name to match
            // and display.
            if (!TextUtils.isEmpty(network.ssid)) {
                networks.add(network);
            }
        }
        boolean isSSIDFound = false;

        WifiInfo info = NetworkUtils.getCurrentWifiInfo();
        String ssid = null;

        if (info != null) {
            // The connected SSID is reported inside double quotes, e.g. "\"Home\"" becomes Home,
            // so it can be compared with the unquoted scan SSIDs.
            ssid = info.getSSID().replace("\"", "");
        }

        if (!TextUtils.isEmpty(ssid)) {
            for (WifiNetwork network : networks) {
                if (network.ssid.equals(ssid)) {
                    isSSIDFound = true;
                    break;
                }
            }

            // A connected network missing from this scan is not preselected, which leaves Next
            // disabled in showDeviceList.
            if (!isSSIDFound) {
                ssid = null;
            }
        }
        // In the router stage the scan is discarded so the router list the user is picking from
        // does not change underneath them.
        if (!mIsWifiListMode) {
            mWifiNetworks.clear();
            mWifiNetworks.addAll(networks);
            showDeviceList(networks, ssid);
        }
    }

    private WifiNetwork getHotspotAddress()
    {
        // The address used is DhcpInfo.serverAddress, the DHCP server of the network the phone has
        // joined.
        DhcpInfo d = mWifiManager.getDhcpInfo();
        int byteOrderedIpAddress = d.serverAddress;
        LogManager.print(TAG, "dhcp data -> " + d);
        LogManager.print(TAG, "ip address -> " + d.ipAddress);
        LogManager.print(TAG, "gateway -> " + d.gateway);
        LogManager.print(TAG, "serverAddress -> " + d.serverAddress);
        // On little-endian hardware the bytes are reversed to get network order; for example
        // 0x0104A8C0 becomes 0xC0A80401, which produces the four bytes C0 A8 04 01 and the address
        // 192.168.4.1.
        if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
            byteOrderedIpAddress = Integer.reverseBytes(byteOrderedIpAddress);
        }
        // BigInteger gives a minimal two's-complement byte array, and InetAddress.getByAddress
        // throws for a length it does not accept; that case falls into the catch and returns null.
        byte[] ipByteArray = BigInteger.valueOf(byteOrderedIpAddress).toByteArray();
        try {
            InetAddress inetAddress = InetAddress.getByAddress(ipByteArray);

            WifiNetwork network = new WifiNetwork();
            network.ip = inetAddress.getHostAddress();

            return network;
        } catch (UnknownHostException e) {
            LogManager.print(TAG, "Error getting Hotspot IP address");
            e.printStackTrace();
        }
        return null;
    }

    private void showDeviceList(List<WifiNetwork> networks, String ssid)
    {
        if (getActivity() != null && getActivity() instanceof WirelessActivity) {
            ((WirelessActivity) getActivity()).updateProgress(50);
        }
        // Preselects the scanned network whose SSID equals the connected one and copies that SSID
        // into the activity's device name; with a null ssid nothing matches.
        for (WifiNetwork network : networks) {
            if (network.ssid.equals(ssid)) {
                mSelectedDeviceNetwork = network;
                ((WirelessActivity) getActivity()).getDevice().name = mSelectedDeviceNetwork.ssid;
                break;
            }
        }
        // Tapping a device network records it and starts joining it, with a password prompt if it
        // is secured.
        WifiListAdapter adapter = new WifiListAdapter(network -> {
            LogManager.print(TAG, "onItemClick -> " + network.ssid);
            mSelectedDeviceNetwork = network;
            connectToWifi(network);
        });
        mProgressBar.setVisibility(View.GONE);
        mWifiListContainer.setVisibility(View.GONE);
        mDeviceListContainer.setVisibility(View.VISIBLE);

        if (mDeviceListView.getLayoutManager() == null) {
            mDeviceListView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        mDeviceListView.setAdapter(adapter);
        adapter.updateContent(ssid, networks);

        // Next is enabled only when a connected SSID was passed in, i.e. the phone is already on
        // one of the listed networks.
        mNextBtn.setEnabled(!TextUtils.isEmpty(ssid));
    }

    private void showWifiList(List<WifiNetwork> networks, String ssid)
    {
        if (getActivity() != null && getActivity() instanceof WirelessActivity) {
            ((WirelessActivity) getActivity()).updateProgress(75);
        }
        // Restores the highlight of a router chosen earlier when the list is rebuilt; the ssid
        // parameter is not used for it.
        String selectedSsid = mSelectedRouterNetwork == null ? null : mSelectedRouterNetwork.ssid;

        WifiListAdapter adapter = new WifiListAdapter(network -> {
            LogManager.print(TAG, "onItemClick -> " + network.ssid);
            mSelectedRouterNetwork = network;
            connectToWifi(network);
        });
        mProgressBar.setVisibility(View.GONE);
        mWifiListContainer.setVisibility(View.VISIBLE);
        mDeviceListContainer.setVisibility(View.GONE);

        if (mWifiListView.getLayoutManager() == null) {
            mWifiListView.setLayoutManager(new LinearLayoutManager(getContext()));
        }
        mWifiListView.setAdapter(adapter);
        adapter.updateContent(selectedSsid, networks);

        // Until a router is tapped Next stays disabled, so the host cannot be advanced without a
        // router selection.
        mNextBtn.setEnabled(mSelectedRouterNetwork != null);
    }

    private void connectToWifi(WifiNetwork network)
    {
        // For a network without a password, the router stage sends settings right away, while the
        // device stage joins it with an empty key; the dialog is skipped in both cases.
        if (!network.isPasswordAvailable) {
            if (mIsWifiListMode) {
                attemptToSaveSettings(network);
            }
            else {
                finallyConnect("", network.ssid, network.capabilities);
            }
            return;
        }
        // The dialog and its callback are created once and reused; every show first sets the
        // network the user just tapped.
        if (mWifiConnectDialog == null) {
            mWifiConnectDialog = new WifiConnectDialog(getContext(), new WifiConnectDialog.DialogCallback()
            {
                @Override
                public void onPositiveButtonClick(String password, WifiNetwork network)
                {
                    LogManager.print(TAG, "onPositiveButtonClick");
                    LogManager.print(TAG, "onPositiveButtonClick SSID -> " + network.ssid);
                    network.password = password;
                    if (mIsWifiListMode) {
                        attemptToSaveSettings(network);
                    }
                    else {
                        finallyConnect(password, network.ssid, network.capabilities);
                    }
                }

                @Override
                public void onNegativeButtonClick()
                {
                    LogManager.print(TAG, "onNegativeButtonClick");
                }
            });
        }
        // The message is the string resource with its "@" replaced by the SSID, e.g. "@" becoming
        // "Home".
        mWifiConnectDialog.setDevice(network);
        mWifiConnectDialog.setTitle(getString(R.string.connect_to_wifi_network));
        mWifiConnectDialog.setMessage(getString(R.string.placeholder_wifi_connect).replace("@", network.ssid));
        mWifiConnectDialog.show();
    }

    private void finallyConnect(String netPass, String SSID, String capabilities)
    {
        try {
            mWifiManager.setWifiEnabled(true);

            LogManager.print(TAG, "Item clicked, SSID " + SSID + " Security : " + capabilities);

            WifiConfiguration conf = new WifiConfiguration();
            // WifiConfiguration expects SSIDs in double quotes; the same quoted form is used below
            // to find the saved profile.
            conf.SSID = "\"" + SSID + "\"";
            conf.status = WifiConfiguration.Status.ENABLED;
            conf.priority = 40;

            // The security type is picked by substring in the scan capabilities, checked in this
            // order: WEP first, then WPA, and anything else is configured as open.
            if (capabilities.toUpperCase().contains("WEP")) {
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
                // hex keys (10, 26 or 58 digits) are used as-is, others are quoted as ASCII
                if (netPass.matches("^([0-9a-fA-F]{10}|[0-9a-fA-F]{26}|[0-9a-fA-F]{58})$")) {
                    conf.wepKeys[0] = netPass;
                }
                else {
                    conf.wepKeys[0] = "\"".concat(netPass).concat("\"");
                }
                conf.wepTxKeyIndex = 0;
            }
            else if (capabilities.toUpperCase().contains("WPA")) {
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
                conf.preSharedKey = "\"" + netPass + "\"";
            }
            else {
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

            // The lookup returns the passed -1 when no saved profile has this quoted SSID, and
            // that value selects addNetwork over updateNetwork.
            int networkId = -1;
            networkId = getExistingNetworkID(String.format("\"%s\"", SSID), networkId);

            if (networkId == -1) {
                networkId = mWifiManager.addNetwork(conf);
            } else {
                // a saved profile gets the key just entered
                conf.networkId = networkId;
                mWifiManager.updateNetwork(conf);
            }
            LogManager.print(TAG, "Add result " + networkId);

            // The configured list is searched again by quoted SSID to get the profile's id, which
            // is then enabled and reconnected. Only the first match is used.
            List<WifiConfiguration> list = mWifiManager.getConfiguredNetworks();
            for (WifiConfiguration config : list) {
                if (config.SSID != null && config.SSID.equals("\"" + SSID + "\"")) {
                    LogManager.print(TAG, "WifiConfiguration SSID " + config.SSID);

                    boolean isDisconnected = mWifiManager.disconnect();
                    LogManager.print(TAG, "isDisconnected : " + isDisconnected);

                    boolean isEnabled = mWifiManager.enableNetwork(config.networkId, true);
                    LogManager.print(TAG, "isEnabled : " + isEnabled);

                    boolean isConnected = mWifiManager.reconnect();
                    LogManager.print(TAG, "isReconnected : " + isConnected);
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure while configuring or connecting is only printed; the list reset and
            // rescan below still run.
            e.printStackTrace();
        }

        // After a join attempt in the device stage the selection is cleared and the list emptied,
        // so the rescan that follows rebuilds it and preselects whatever network the phone is on
        // by then.
        if (mDeviceListContainer.getVisibility() == View.VISIBLE) {
            if (mDeviceListView.getAdapter() != null) {
                mSelectedDeviceNetwork = null;
                showDeviceList(new ArrayList<>(), null);

                mNextBtn.setEnabled(false);
            }
        }
        attemptToScan();
    }

    /**
     * Returns the id of the first saved configuration whose SSID equals the given string, which
     * must already be quoted, or networkId unchanged when none matches.
     */
    private int getExistingNetworkID(String SSID, int networkId)
    {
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

    private void showPermissionRationale()
    {
        mPermissionContainer.setVisibility(View.VISIBLE);
    }

    private void hidePermissionRationale()
    {
        mPermissionContainer.setVisibility(View.GONE);
    }

    private void showPermissionRationaleDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.course_permission_rationale));

        // Opens this app's details page in system settings; the result returns to onActivityResult
        // under SETTINGS_ACTIVITY.
        builder.setPositiveButton(R.string.settings, (dialog, which) -> {
            Intent intent = new Intent();
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
            intent.setData(uri);
            startActivityForResult(intent, SETTINGS_ACTIVITY);
        });

        builder.setNegativeButton(R.string.close, null);
        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.show();

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#000000"));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#000000"));
    }

    private void attemptToSaveSettings(WifiNetwork network)
    {
        // The network null check comes after this construction, so the controller is created even
        // when nothing is sent.
        final AppSettingsController app = new AppSettingsController(getActivity());

        if (network == null) {
            return;
        }

        // The settings are sent to the DHCP server of the network the phone is on, which after the
        // device stage is expected to be the device's network.
        WifiNetwork hotspotNetwork = getHotspotAddress();
        if (hotspotNetwork == null) {
            showHotSpotError();
            return;
        }

        LogManager.print(TAG, "hotspot address -> " + hotspotNetwork.ip);

        // The list is hidden and the progress view shown while the request runs; showError and
        // showHotSpotError reverse both.
        mWifiListView.setVisibility(View.INVISIBLE);
        mProgressContainer.setVisibility(View.VISIBLE);
        // In demo mode no request is made, and the step completes after a fixed 3000 ms delay
        // instead.
        if (!app.isDemoMode()) {
            Settings settings = ((WirelessActivity) getActivity()).getSettings();
            // The activity's shared Settings object is cleared, then filled with network type,
            // SSID and password, then normalized before sending.
            settings.clear();

            settings.setNetwork("wifi");
            settings.setSsid(network.ssid);
            settings.setPassword(network.password);
            settings.normalize();

            String baseURL = "http://" + hotspotNetwork.ip + ":8080/data/savesettings";
            mSaveSettings = ApiService.getInstance(baseURL).getApi()
                    .saveSettings(baseURL, settings)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableSingleObserver<Answer>()
                    {
                        @Override
                        public void onSuccess(Answer answer)
                        {
                            // A success answer moves on to the next step after 5000 ms; an
                            // unsuccessful answer or a transport error shows the retry dialog.
                            if (answer.isSuccess()) {
                                mProgressContainer.postDelayed(() -> {
                                    mIsWifiListMode = true;
                                    if (mListener != null) {
                                        mListener.onFragmentStep2Interaction();
                                    }
                                }, 5000);
                            }
                            else {
                                showError(answer);
                            }
                        }

                        @Override
                        public void onError(Throwable e)
                        {
                            showError(null);
                        }
                    });
        }
        else {
            mProgressContainer.postDelayed(() -> {
                mIsWifiListMode = true;
                if (mListener != null) {
                    mListener.onFragmentStep2Interaction();
                }
            }, 3000);
        }
    }

    private void showHotSpotError()
    {
        // Restores the router list and hides progress before the dialog, so the user can pick
        // again after closing it.
        mWifiListView.setVisibility(View.VISIBLE);
        mProgressContainer.setVisibility(View.INVISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.error_getting_router_address);
        builder.setCancelable(false);

        builder.setNegativeButton(R.string.close, (dialog, which) -> {});

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showError(Answer answer)
    {
        mWifiListView.setVisibility(View.VISIBLE);
        mProgressContainer.setVisibility(View.INVISIBLE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.cannot_save_settings_error);
        builder.setCancelable(false);

        builder.setNegativeButton(R.string.close, (dialog, which) -> {});
        // Retry resends with mSelectedRouterNetwork, the router last tapped in the list, together
        // with the password stored on that object.
        builder.setPositiveButton(R.string.retry, (dialog, which) -> attemptToSaveSettings(mSelectedRouterNetwork));

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Implemented by the host activity; called when the step is finished, either from Next in the
     * router stage or after a save succeeds.
     */
    public interface OnFragmentInteractionListener
    {
        void onFragmentStep2Interaction();
    }

    /**
     * Lets the receiver notify the fragment without holding a reference to it; attemptToScan
     * supplies a lambda that calls parseWifiList.
     */
    public static interface WifiScanResultCallback
    {
        public void onReceive();
    }

    /**
     * Static, so it holds the fragment only through the callback, and clear() releases that
     * reference.
     */
    private static final class WifiScanReceiver extends BroadcastReceiver
    {

        private WifiScanResultCallback mCallback;

        public WifiScanReceiver(WifiScanResultCallback callback)
        {
            super();
            mCallback = callback;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            LogManager.print(TAG, "onReceive");

            if (mCallback != null) {
                mCallback.onReceive();
            }
        }

        /**
         * After this, incoming broadcasts are still received but do nothing.
         */
        public void clear()
        {
            mCallback = null;
        }
    }
}
