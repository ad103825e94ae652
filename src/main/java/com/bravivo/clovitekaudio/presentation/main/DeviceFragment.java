package com.bravivo.clovitekaudio.presentation.main;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bravivo.clovitekaudio.AppSettingsController;
import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.TheApplication;
import com.bravivo.clovitekaudio.bonjour.NSDManager;
import com.bravivo.clovitekaudio.bonjour.NsdBonjourEvent;
import com.bravivo.clovitekaudio.presentation.FeedbackActivity;
import com.bravivo.clovitekaudio.presentation.main.model.Device;
import com.bravivo.clovitekaudio.service.MediaService;
import com.bravivo.clovitekaudio.utils.LogManager;

import de.mannodermaus.rxbonjour.BonjourEvent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Device Fragment.
 * Fragment which displays all the devices found by network scan.
 */

public class DeviceFragment extends Fragment {

    public static final String TAG = DeviceFragment.class.getSimpleName();

    // interaction listener with the MainActivity.
    private OnFragmentInteractionListener mListener;

    // list of the devices detected.
    private List<Device> mDevices;

    // reference to the recyclerview displaying the devices.
    private RecyclerView mRecyclerView;

    // reference to the device adapter.
    private DeviceGridAdapter mAdapter;

    // reference to the List of BonjourEvent.
    private List<BonjourEvent> mEvents;

    // reference to the progress view.
    private View mScanningView;

    // reference to the view displayed when no device were found.
    private View mDevicesNotFoundView;
    private AppSettingsController mAppSettingsController;

    public DeviceFragment() {
    }

    public static DeviceFragment newInstance() {
        return new DeviceFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts from the devices already discovered app-wide, so a recreated fragment can show
        // them without a new scan. The copy is local, so changes here only reach the shared set
        // through setBonjourEvents.
        mDevices = new ArrayList<>();
        mEvents = new ArrayList<>(TheApplication.getInstance().getBonjourEvents());

        mAppSettingsController = new AppSettingsController(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_device, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mScanningView = view.findViewById(R.id.scan_view);
        mDevicesNotFoundView = view.findViewById(R.id.deviceNotFoundView);

        // consume user clicks during the scanning.
        mScanningView.setOnClickListener(v -> {
        });
        mDevicesNotFoundView.setOnClickListener(v -> {
        });

        view.findViewById(R.id.btn_scan).setOnClickListener(v ->
                showProgress()
        );

        view.findViewById(R.id.btnScan).setOnClickListener(v ->
                showProgress()
        );

        view.findViewById(R.id.button).setOnClickListener(v -> openWifiSettings());
        view.findViewById(R.id.textView6).setOnClickListener(v -> openFeedback());

        // demo mode
        if (mAppSettingsController.isDemoMode()) {
            initMockDevices();
            showDevices();

        } else {
            // Nothing is known yet, so a scan starts right away. Otherwise the cached devices are
            // shown immediately.
            if (mEvents.isEmpty()) {
                showProgress();
            } else {
                updateDeviceList();
                showDevices();
            }
        }

        // MediaService can be null while the service is not running. In that case the player state
        // is left as it is.
        if (MediaService.getInstance() != null) {
            if (MediaService.getInstance().isPlaying()) {
                showCompactPlayer();

            } else {
                hidePlayer();
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The hosting activity must implement the listener, because device selection calls it
        // without a null check.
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
        // Discovery is stopped when the fragment leaves its activity, so scans started here do not
        // keep running after that.
        NSDManager.getInstance().stopDiscovery();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subscription lives between onResume and onPause. Sticky events posted while paused
        // are delivered on the next resume.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Receive BonjourEvent.
     *
     * @param event the NsdBonjourEvent.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(NsdBonjourEvent event) {
        // The sticky event is removed once it is consumed, so a later register does not replay the
        // same add or remove.
        EventBus.getDefault().removeStickyEvent(NsdBonjourEvent.class);
        LogManager.print(TAG, "onEvent -> "
                + event.isSuccess());

        // In demo mode discovery results are ignored so that the mock list stays unchanged.
        if (mAppSettingsController.isDemoMode()) {
            return;
        }

        LogManager.print(TAG, "is added => " + event.isAdded());
        LogManager.print(TAG, "is success => " + event.isSuccess());
        LogManager.print(TAG, "is removed => " + event.isRemoved());


        // Failed events only print their throwable. The device list is left untouched.
        if (event.isSuccess()) {
            LogManager.print(TAG, "host => " + event.getEvent().getService().getHost());
            LogManager.print(TAG, "port => " + event.getEvent().getService().getPort());
            LogManager.print(TAG, "name => " + event.getEvent().getService().getName());
            LogManager.print(TAG, "type => " + event.getEvent().getService().getType());
            LogManager.print(TAG, "v4Host => " + event.getEvent().getService().getV4Host());
            if (event.isAdded()) {
                boolean updated = false;
                int j = 0;

                // first, we check that the event is not already in our list (UPDATE)
                for (BonjourEvent bonjourEvent : mEvents) {
                    // Devices are matched by host address. A second announcement from a known host
                    // replaces its entry in place, so its position and number stay the same.
                    if (bonjourEvent.getService().getHost().equals(event.getEvent().getService().getHost())) {
                        mEvents.set(j, event.getEvent());
                        updated = true;
                        break;
                    }
                    j++;
                }

                // if the device is not found, we add it to the list.
                if (!updated) {
                    mEvents.add(event.getEvent());
                }

            } else {
                // device removed from the network: we remove it from the list. The removed event
                // is a new object, so its device is matched by host address as above.
                for (BonjourEvent bonjourEvent : mEvents) {
                    if (bonjourEvent.getService().getHost().equals(event.getEvent().getService().getHost())) {
                        mEvents.remove(bonjourEvent);
                        break;
                    }
                }
            }

            // update the list of device shared in the whole app with the new list
            final Set<BonjourEvent> eventList = new HashSet<>(mEvents);
            // The shared set gets a fresh copy. Because it is a HashSet, order is not kept when
            // another fragment rebuilds its list from it.
            TheApplication.getInstance().setBonjourEvents(eventList);

            // Device numbers are reassigned on every rebuild. Removing a device shifts the numbers
            // of every device after it.
            updateDeviceList();

            // if we are already scanning (progress displayed), don't updated the UI, it will be done later
            if (mScanningView.getVisibility() != View.VISIBLE) {
                // only update the UI if it is not scanning
                if (getActivity() != null && getActivity() instanceof MainActivity) {
                    ((MainActivity) getActivity()).hideToolbarAndDrawer(false);
                }
                showDevices();
            }
        } else if (event.getThrowable() != null) {
            event.getThrowable().printStackTrace();
        }
    }

    /**
     * Receive Media Player event (means that there is a media currently playing).
     *
     * @param playing true if the Media player is currently playing audio, false otherwise.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(Boolean playing) {
        EventBus.getDefault().removeStickyEvent(Boolean.class);

        LogManager.print(TAG, "Player event");

        if (mAppSettingsController.isDemoMode()) {
            if (playing) {
                showCompactPlayer();

            } else {
                hidePlayer();
            }
        }
    }

    /**
     * convert the list of Bonjour events to internal device list.
     */
    private void updateDeviceList() {
        mDevices.clear();

        // Device numbers are 1-based. The third event becomes device 3.
        int i = 1;
        for (BonjourEvent event : mEvents) {
            Device device = new Device();
            device.name = event.getService().getName();
            device.number = i;
            device.hostUrl = event.getService().getHost().getHostAddress();
            device.event = event;
            device.cidr = event.getService().getHost().toString();

            mDevices.add(device);

            i++;
        }
    }

    /**
     * create fake device list (used for demo mode).
     */
    private void initMockDevices() {
        mDevices.clear();

        final String deviceIp = mAppSettingsController.getDeviceIp();
        final String deviceName = mAppSettingsController.getDeviceName();

        final Device device = new Device();
        device.number = 1;
        device.hostUrl = "192.168.1.100"; // fake Ip
        device.name = "My CloviFi";
        mDevices.add(device);

        final Device device2 = new Device();
        device2.number = 2;
        device2.name = "Bedroom TV";
        device2.hostUrl = "192.168.1.101"; // fake Ip
        mDevices.add(device2);

        for (Device dev : mDevices) {
            // A device saved earlier as the selection keeps any name the user gave it. An empty
            // saved name leaves the default name.
            if (dev.hostUrl.equals(deviceIp)) {
                // in demo mode, check if we already have a selected device
                // if the user changed the device Name, the new name will be re-used.
                if (!TextUtils.isEmpty(deviceName)) {
                    dev.name = deviceName;
                }
                break;
            }
        }
    }

    /**
     * Display the progress view and start network scan.
     */
    private void showProgress() {
        // The toolbar and drawer stay hidden while scanning and come back when results are shown.
        if (getActivity() != null && getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).hideToolbarAndDrawer(true);
        }
        // clear the list of devices in the app
        mEvents.clear();
        TheApplication.getInstance().getBonjourEvents().clear();
        // Stopping before starting restarts discovery even if a scan is already running.
        NSDManager.getInstance().stopDiscovery();
        NSDManager.getInstance().startDiscovery();

        mDevicesNotFoundView.setVisibility(View.GONE);
        mScanningView.setVisibility(View.VISIBLE);

        // After 2 s the list is cleared and discovery restarts a second time. Results then get
        // another 2 s, so the progress view shows for about 4 s in total. Anything found in the
        // first 2 s is discarded.
        mScanningView.postDelayed(() -> {
            // wait the search for 2 seconds
            final int DELAY = 2000;

            // clear the list of devices in the app
            mEvents.clear();
            TheApplication.getInstance().getBonjourEvents().clear();
            NSDManager.getInstance().stopDiscovery();
            NSDManager.getInstance().startDiscovery();

            showProgressDetails(DELAY);
        }, 2000L);
    }

    /**
     * keep the progress view displayed for the given delay, then call showDevices() or showDeviceNotFoundView().
     *
     * @param delay the delay.
     */
    private void showProgressDetails(final int delay) {
        // The outcome is decided from mEvents when the timer fires. An empty list shows the
        // not-found view; otherwise the grid is shown.
        mScanningView.postDelayed(
                () -> {
                    mScanningView.setVisibility(View.GONE);

                    if (mAppSettingsController.isDemoMode()) {
                        if (getActivity() != null && getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).hideToolbarAndDrawer(false);
                        }
                        showDevices();

                    } else {
                        if (mEvents.isEmpty()) {
                            showDeviceNotFoundView();

                        } else {
                            if (getActivity() != null && getActivity() instanceof MainActivity) {
                                ((MainActivity) getActivity()).hideToolbarAndDrawer(false);
                            }
                            showDevices();
                        }
                    }

                }, delay);

    }

    /**
     * show and initialize the device adapter.
     */
    private void showDevices() {
        mDevicesNotFoundView.setVisibility(View.GONE);

        // The adapter and layout are created only once. Later calls just push the new list and the
        // current selection.
        if (mAdapter == null) {
            mAdapter = new DeviceGridAdapter((device, position) -> {
                LogManager.print(TAG, "onDeviceSelected -> " + device.hostUrl);

                final String currentDeviceName = mAppSettingsController.getDeviceName();

                // user pick this device
                mAppSettingsController.setCurrentDevice(device.name, position + 1, device.hostUrl);

                if (mAppSettingsController.isDemoMode()) {
                    // in demo mode, we check if we click a different device
                    if (!device.name.equals(currentDeviceName)) {
                        // if it is different, play the next track
                        if (MediaService.getInstance() != null) {
                            MediaService.getInstance().nextTrack();
                        }
                    }
                }

                mListener.onDeviceFragmentInteraction();
            });

            mRecyclerView.setHasFixedSize(true);
            // Devices are laid out in a two-column grid.
            mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            mRecyclerView.setAdapter(mAdapter);
        }

        // The selected device is highlighted by comparing its host with the saved device IP.
        mAdapter.updateContent(mDevices, mAppSettingsController.getDeviceIp());
    }

    /**
     * display the view indicating that no device were found in network.
     */
    private void showDeviceNotFoundView() {
        mDevicesNotFoundView.setVisibility(View.VISIBLE);
    }

    private void hidePlayer() {
    }

    private void showCompactPlayer() {
    }

    /**
     * Open the wifi settings menu to chose another network.
     */
    private void openWifiSettings() {
        try {
            Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
            // Not every device handles this Wi-Fi picker action. If none does, the exception is
            // caught and the tap has no effect. The activity starts it, so that MainActivity
            // receives request code 101 and reloads the list.
            requireActivity().startActivityForResult(intent, 101);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Open the feedback menu
     */
    private void openFeedback() {
        startActivityForResult(new Intent(getActivity(), FeedbackActivity.class), 102);
    }

    public interface OnFragmentInteractionListener {
        void onDeviceFragmentInteraction();
    }
}
