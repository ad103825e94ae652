/*
 * Finds audio devices on the local network and lets the user pick one, passing the chosen Device
 * to the host activity. The scan clears all held services, restarts discovery twice at 2000 ms
 * apart, and hides the scanning overlay 2000 ms later. Discovery results arrive as sticky EventBus
 * events on the main thread while the fragment is resumed. They are kept in mEvents, one per host,
 * and each change rebuilds the numbered mDevices list shown in a two-column grid. Once the overlay
 * is gone, either the grid or a not-found view is shown. Demo mode skips discovery and shows two
 * fixed devices.
 */
package com.bravivo.clovitekaudio.presentation.setting;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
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
import com.bravivo.clovitekaudio.presentation.main.DeviceGridAdapter;
import com.bravivo.clovitekaudio.presentation.main.model.Device;
import com.bravivo.clovitekaudio.presentation.setup_guide.wired.WIredSetupActivity;
import com.bravivo.clovitekaudio.presentation.setup_guide.wireless.WirelessActivity;
import com.bravivo.clovitekaudio.presentation.setup_guide.wireless_direct.WirelessDirectActivity;
import com.bravivo.clovitekaudio.utils.LogManager;

import de.mannodermaus.rxbonjour.BonjourEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SetupDeviceSearchFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SetupDeviceSearchFragment extends Fragment {

    public static final String TAG = SetupDeviceSearchFragment.class.getSimpleName();

    private OnFragmentInteractionListener mListener;

    private DeviceGridAdapter mAdapter;

    /**
     * Rebuilt from mEvents on every change, in the same order, and handed to the adapter; in demo
     * mode it holds the mock devices instead.
     */
    private List<Device> mDevices;

    /**
     * Discovered services in arrival order, at most one per host, because an added service with a
     * known host replaces the old entry.
     */
    private List<BonjourEvent> mEvents;

    private RecyclerView mRecyclerView;

    private View mScanningView, mDevicesNotFoundView;

    /**
     * Created in onCreate, so it survives view recreation and limits the demo "is playing" post to
     * the first resume.
     */
    private boolean mIsFirstResume;

    private AppSettingsController mAppSettingsController;

    public SetupDeviceSearchFragment() { }

    public interface OnFragmentInteractionListener {
        void onSetupSearchFragmentInteraction(Device device);
    }

    public static SetupDeviceSearchFragment newInstance() {
        return new SetupDeviceSearchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIsFirstResume = true;
        mDevices = new ArrayList<>();
        mEvents = new ArrayList<>();
        mAppSettingsController = new AppSettingsController(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup_device_search, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mScanningView = view.findViewById(R.id.scan_view);
        mDevicesNotFoundView = view.findViewById(R.id.deviceNotFoundView);

        // A click listener makes each overlay clickable, so taps on it are consumed instead of
        // reaching the views underneath.
        mScanningView.setOnClickListener(v -> {});
        mDevicesNotFoundView.setOnClickListener(v -> {});

        // Both scan buttons restart the full scan sequence.
        view.findViewById(R.id.btn_scan).setOnClickListener(v -> showProgress());
        view.findViewById(R.id.btnScan).setOnClickListener(v -> showProgress());

        view.findViewById(R.id.button).setOnClickListener(v -> openWifiSettings());
        view.findViewById(R.id.textView6).setOnClickListener(v -> openFeedback());

        // When the host is one of the setup guide activities, the feedback link and textView5 are
        // hidden.
        if (getActivity() instanceof WIredSetupActivity ||
                getActivity() instanceof WirelessDirectActivity ||
                getActivity() instanceof WirelessActivity) {
            view.findViewById(R.id.textView6).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.textView5).setVisibility(View.INVISIBLE);
        }

        if (mAppSettingsController.isDemoMode()) {
            initMockDevices();
            showDevices();
        } else {
            // A scan starts only when no services are held yet.
            if (mEvents.isEmpty()) {
                showProgress();
                NSDManager.getInstance().startDiscovery();
            }
        }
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
        mAdapter = null;
        // Discovery started here or in showProgress is stopped when the fragment leaves its
        // activity.
        NSDManager.getInstance().stopDiscovery();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The subscriber is registered only between onResume and onPause; because it is sticky,
        // the last NsdBonjourEvent posted is delivered immediately on registration.
        EventBus.getDefault().register(this);

        // mIsFirstResume is true only for the first resume after onCreate, so the "is playing"
        // event is posted once per fragment instance in demo mode.
        if (mAppSettingsController.isDemoMode() && mIsFirstResume) {
            EventBus.getDefault().post("is playing");
            mIsFirstResume = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mAdapter = null;
    }

    /**
     * Events are delivered on the main thread, the same thread that runs the postDelayed
     * callbacks, so mEvents and mDevices are only touched from one thread.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEvent(NsdBonjourEvent event) {
        LogManager.print(TAG, "onEvent -> " + event.isSuccess());

        if (mAppSettingsController.isDemoMode()) return;

        LogManager.print(TAG, "is added => " + event.isAdded());
        LogManager.print(TAG, "is success => " + event.isSuccess());
        LogManager.print(TAG, "is removed => " + event.isRemoved());

        // Only successful events change the list; failed ones are logged and dropped.
        if (event.isSuccess()) {
            LogManager.print(TAG, "host => " + event.getEvent().getService().getHost());
            LogManager.print(TAG, "port => " + event.getEvent().getService().getPort());
            LogManager.print(TAG, "name => " + event.getEvent().getService().getName());
            LogManager.print(TAG, "type => " + event.getEvent().getService().getType());
            LogManager.print(TAG, "v4Host => " + event.getEvent().getService().getV4Host());
            // Matching is by host. For example, with hosts [A, B], a new event for B replaces
            // index 1 and keeps the order, while an event for C is appended as a third entry.
            if (event.isAdded()) {
                boolean isExist = false;
                int i = 0;
                for (BonjourEvent bonjourEvent : mEvents) {
                    if (bonjourEvent.getService().getHost().equals(event.getEvent().getService().getHost())) {
                        isExist = true;
                        mEvents.set(i, event.getEvent());
                        break;
                    }
                    i++;
                }
                if (!isExist) mEvents.add(event.getEvent());
            } else {
                // The removed event is a new object, so its device is matched by host address,
                // as on add.
                for (BonjourEvent bonjourEvent : mEvents) {
                    if (bonjourEvent.getService().getHost().equals(event.getEvent().getService().getHost())) {
                        // The break right after the removal ends the for-each before its iterator
                        // is used again.
                        mEvents.remove(bonjourEvent);
                        break;
                    }
                }
            }
            updateDeviceList();

            // While the scanning overlay is up the grid is not refreshed; showProgressDetails
            // decides what to show when the overlay is hidden.
            if (mScanningView.getVisibility() != View.VISIBLE) {
                showDevices();
            }
        }
    }

    /**
     * Numbers devices from 1 in list order, so three services become devices 1, 2 and 3; hostUrl
     * is the bare address and cidr is the address object's string form.
     */
    private void updateDeviceList() {
        mDevices.clear();
        int number = 1;
        Device device;
        for (BonjourEvent event : mEvents) {
            device = new Device();
            device.name = event.getService().getName();
            device.number = number;
            device.hostUrl = event.getService().getHost().getHostAddress();
            device.event = event;
            device.cidr = event.getService().getHost().toString();
            mDevices.add(device);

            number++;
        }
    }

    /**
     * Mock devices carry no BonjourEvent or cidr; only number, name and hostUrl are set.
     */
    private void initMockDevices() {
        mDevices.clear();
        Device device = new Device();
        device.number = 1;
        device.hostUrl = "192.168.1.100";
        device.name = "My CloviFi";
        mDevices.add(device);

        device = new Device();
        device.number = 2;
        device.name = "Bedroom TV";
        device.hostUrl = "192.168.1.101";
        mDevices.add(device);
    }

    /**
     * Hides the toolbar and drawer while scanning, then drops both the app-wide and the local
     * service lists so only services found by this scan are kept.
     */
    private void showProgress() {
        if (getActivity() != null && getActivity() instanceof SettingsActivity) {
            ((SettingsActivity)getActivity()).hideToolbarAndDrawer(true);
        }
        TheApplication.getInstance().getBonjourEvents().clear();
        mEvents.clear();
        NSDManager.getInstance().stopDiscovery();
        NSDManager.getInstance().startDiscovery();

        mDevicesNotFoundView.setVisibility(View.GONE);
        mScanningView.setVisibility(View.VISIBLE);

        // After 2000 ms everything is cleared and discovery restarted again, and the overlay is
        // hidden 2000 ms after that, about 4000 ms in all.
        mScanningView.postDelayed(() -> {
            TheApplication.getInstance().getBonjourEvents().clear();
            mEvents.clear();
            NSDManager.getInstance().stopDiscovery();
            NSDManager.getInstance().startDiscovery();

            showProgressDetails(2000);
        }, 2000);
    }

    private void showProgressDetails(int delay) {
        mScanningView.postDelayed(() -> {
            mScanningView.setVisibility(View.GONE);

            // In non-demo mode, an empty result shows the not-found view and leaves the toolbar
            // hidden; otherwise the toolbar is restored and the grid is shown.
            if (mAppSettingsController.isDemoMode()) {
                if (getActivity() != null && getActivity() instanceof SettingsActivity) {
                    ((SettingsActivity)getActivity()).hideToolbarAndDrawer(false);
                }
                showDevices();
            } else {
                if (mEvents.isEmpty()) {
                    showDeviceNotFoundView();
                } else {
                    if (getActivity() != null && getActivity() instanceof SettingsActivity) {
                        ((SettingsActivity)getActivity()).hideToolbarAndDrawer(false);
                    }
                    showDevices();
                }
            }
        }, delay);
    }

    private void showDevices() {
        mDevicesNotFoundView.setVisibility(View.GONE);
        // The adapter is created once per view and set to null in onDestroyView and onDetach, so a
        // recreated view gets a new adapter bound to its own RecyclerView.
        if (mAdapter == null) {
            mAdapter = new DeviceGridAdapter((device, position) -> {
                LogManager.print(TAG, "onDeviceSelected -> " + device.hostUrl);
                // A tapped device is passed straight to the host activity.
                mListener.onSetupSearchFragmentInteraction(device);
            });
            mRecyclerView.setHasFixedSize(true);
            mRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2));
            mRecyclerView.setAdapter(mAdapter);
        }
        mAdapter.updateContent(mDevices, null);
    }

    private void showDeviceNotFoundView() {
        mDevicesNotFoundView.setVisibility(View.VISIBLE);
    }

    private void openWifiSettings() {
        try {
            // Opens the system Wi-Fi picker; where no activity handles it, the exception is only
            // printed and the tap has no effect.
            startActivityForResult(new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK), 101);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void openFeedback() {
        Intent intent = new Intent(getActivity(), FeedbackActivity.class);
        startActivityForResult(intent, 102);
    }

}
