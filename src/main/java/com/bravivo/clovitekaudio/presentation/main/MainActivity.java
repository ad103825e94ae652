/*
 * Hosts one fragment container and switches it between the device list, the player, the setup
 * search, the password entry and the feedback screens. Toolbar tabs, drawer items, back presses
 * and fragment callbacks all trigger these switches. Each show or open method sets the two tab
 * highlights, the toolbar icon and the title, then replaces the container with a new tagged
 * fragment. onBackPressed later looks up those tags to pick where to go back. The player screen
 * opens only once the settings controller holds a device name, and on destroy the activity stops
 * playback or streaming and clears discovery and device state.
 */
package com.bravivo.clovitekaudio.presentation.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.bravivo.clovitekaudio.AppSettingsController;
import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.TheApplication;
import com.bravivo.clovitekaudio.core.AudioStreamClientExecutor;
import com.bravivo.clovitekaudio.presentation.BaseActivity;
import com.bravivo.clovitekaudio.presentation.feedback.FeedbackFragment;
import com.bravivo.clovitekaudio.presentation.main.model.Device;
import com.bravivo.clovitekaudio.presentation.password.EnterPasswordFragment;
import com.bravivo.clovitekaudio.presentation.setting.SetupDeviceSearchFragment;
import com.bravivo.clovitekaudio.service.MediaService;
import com.bravivo.clovitekaudio.utils.FileUtils;
import com.google.android.material.navigation.NavigationView;

public class MainActivity extends BaseActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        DeviceFragment.OnFragmentInteractionListener,
        PlayFragment.OnFragmentInteractionListener,
        SetupDeviceSearchFragment.OnFragmentInteractionListener {
    /**
     * Assigned in onCreate and read for the device name and demo mode, and to clear the stored
     * device on destroy.
     */
    private AppSettingsController mAppSettingsController;
    private View mToolbarIcon;
    private View mPlayIcon;
    /**
     * On the list and player screens exactly one of the two highlights is visible, and on the
     * setup, password and feedback screens both are invisible.
     */
    private View mPlaySelection;
    private View mDeviceIcon;
    private View mDeviceSelection;
    /**
     * PlayFragment shows and hides this through onPlayFragmentInteraction, and the close button
     * hides it.
     */
    private View mBannerView;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // These flags let content lay out behind the status bar, and they are applied only on
            // API 21 and above.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        //Navigation drawer
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        // Matches the toolbar's drawer indicator to whether the drawer is currently open.
        toggle.syncState();
        // Navigation item click listener
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Toolbar "Players" "Devices"
        mToolbarIcon = findViewById(R.id.toolbarIcon);
        // Players
        mPlayIcon = findViewById(R.id.ll_play);
        mPlaySelection = findViewById(R.id.img_play_highlight);
        // Devices
        mDeviceIcon = findViewById(R.id.ll_tv);
        mDeviceSelection = findViewById(R.id.img_tv_highlight);
        // Banner
        mBannerView = findViewById(R.id.bannerView);

        mPlayIcon.setOnClickListener(view -> showPlayerFragment());
        mDeviceIcon.setOnClickListener(view -> showDeviceListFragment());
        findViewById(R.id.btn_buy).setOnClickListener(view -> openMarketUrl());
        // GONE rather than INVISIBLE, so the closed banner takes no layout space.
        findViewById(R.id.btn_close).setOnClickListener(view -> mBannerView.setVisibility(View.GONE));
        // swallow click events on the banner
        mBannerView.setOnClickListener(view -> {
        });

        mAppSettingsController = new AppSettingsController(this);
        // Every creation, including recreation after a configuration change, starts on the device
        // list, because this replaces whatever fragment the container restored.
        showDeviceListFragment();
    }

    @Override
    public void onDestroy() {
        // If MediaService is running, stopping it is the shutdown path; otherwise the stream
        // executor singleton's server is stopped directly.
        if (isMyServiceRunning()) {
            Intent stopIntent = new Intent(this, MediaService.class);
            stopService(stopIntent);
        } else {
            AudioStreamClientExecutor.getInstance(FileUtils.createLogFile()).stopServer();
        }
        // Discovery events held by the application singleton and the saved device are both
        // cleared, and this runs before the superclass teardown.
        TheApplication.getInstance().getBonjourEvents().clear();
        mAppSettingsController.clearDevice();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // hide nav drawer first
        DrawerLayout layout = findViewById(R.id.drawer_layout);
        // The order matters: an open drawer is closed first, then the feedback, setup search and
        // password screens each map back to another screen. Only when none of these applies does
        // the default back handling run.
        if (layout.isDrawerOpen(GravityCompat.START)) {
            layout.closeDrawer(GravityCompat.START);
        } else if (isFeedbackFragmentShown()) {
            // Without a device name showPlayerFragment would return without switching, so feedback
            // falls back to the device list instead.
            if (mAppSettingsController.getDeviceName() == null) {
                showDeviceListFragment();
            } else {
                showPlayerFragment();
            }
        } else if (isDeviceSelectionFragmentShown()) {
            showDeviceListFragment();
        } else if (isSettingsFragmentShown()) {
            showDeviceListFragment();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Whichever item is chosen, the drawer is closed afterwards and true marks the item as
        // handled.
        if (id == R.id.nav_buy) {
            openMarketUrl();
        } else if (id == R.id.nav_settings) {
            openDeviceList();
        } else if (id == R.id.nav_about) {
            openAboutPage();
        } else if (id == R.id.nav_feedback) {
            openFeedback();
        } else if (id == R.id.nav_privacy_policy) {
            openPrivacyPolicy();
        } else if (id == R.id.nav_back_to_selection) {
            backToSelectionMode();
        }

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful result for request code 101 reloads the device list, and every other
        // result is ignored after the superclass call.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            showDeviceListFragment();
        }
    }

    /**
     * Always builds a new DeviceFragment, even if one is already showing. Replacing removes the
     * fragment that was there, so tag lookups find only the current screen.
     */
    private void showDeviceListFragment() {
        mDeviceSelection.setVisibility(View.VISIBLE);
        mPlaySelection.setVisibility(View.INVISIBLE);
        mToolbarIcon.setVisibility(View.VISIBLE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, DeviceFragment.newInstance(), DeviceFragment.TAG)
                .commit();
    }

    private void showPlayerFragment() {
        // Without a selected device, the tabs and the state are left unchanged.
        if (mAppSettingsController.getDeviceName() == null) {
            return;
        }

        mDeviceSelection.setVisibility(View.INVISIBLE);
        mPlaySelection.setVisibility(View.VISIBLE);
        mToolbarIcon.setVisibility(View.VISIBLE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, PlayFragment.newInstance(), PlayFragment.TAG)
                .commit();
    }

    @Override
    public void onDeviceFragmentInteraction() {
        // Still a no-op when no device name is stored, because of the guard in showPlayerFragment.
        showPlayerFragment();
    }

    @Override
    public void onPlayFragmentInteraction(boolean isBannerVisible) {
        mBannerView.setVisibility(isBannerVisible ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onSetupSearchFragmentInteraction(final Device device) {
        openSettingsPage(device);
    }

    private void openMarketUrl() {
        // The analytics event is sent before the launch, so it is recorded even when no app can
        // open the link and the exception is only printed.
        TheApplication.getInstance().getAnalyticsWrapper().sendPurchaseOpenRequest("streaming");
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.audio-maker.example/products/wifi-receiver"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Outside demo mode the stream server is stopped before the password screen opens, and the
     * chosen device is handed to that screen.
     */
    private void openSettingsPage(final Device device) {
        mDeviceSelection.setVisibility(View.INVISIBLE);
        mPlaySelection.setVisibility(View.INVISIBLE);
        mToolbarIcon.setVisibility(View.GONE);
        if (!mAppSettingsController.isDemoMode()) {
            AudioStreamClientExecutor.getInstance(FileUtils.createLogFile()).stopServer();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.set_up_a_clovifi);
        }
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, EnterPasswordFragment.newInstance(device), EnterPasswordFragment.TAG)
                .commit();
    }

    /**
     * Same shape as openSettingsPage but shows the search screen; picking a device there comes
     * back through onSetupSearchFragmentInteraction.
     */
    private void openDeviceList() {
        mDeviceSelection.setVisibility(View.INVISIBLE);
        mPlaySelection.setVisibility(View.INVISIBLE);
        mToolbarIcon.setVisibility(View.GONE);
        if (!mAppSettingsController.isDemoMode()) {
            AudioStreamClientExecutor.getInstance(FileUtils.createLogFile()).stopServer();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.set_up_a_clovifi);
        }
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, SetupDeviceSearchFragment.newInstance(), SetupDeviceSearchFragment.TAG)
                .commit();
    }

    private void backToSelectionMode() {
        // Finishing leads into onDestroy, which runs the service and device cleanup.
        finish();
    }

    // region Feedback

    public void openFeedback() {
        mDeviceSelection.setVisibility(View.INVISIBLE);
        mPlaySelection.setVisibility(View.INVISIBLE);
        mToolbarIcon.setVisibility(View.GONE);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.leave_feedback);
        }

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, FeedbackFragment.newInstance(), FeedbackFragment.TAG)
                .commit();
        // Restores the app bar and unlocks the drawer in case an earlier call with true hid them.
        hideToolbarAndDrawer(false);
    }

    private boolean isFeedbackFragmentShown() {
        return getSupportFragmentManager().findFragmentByTag(FeedbackFragment.TAG) != null;
    }

    private boolean isSettingsFragmentShown() {
        return getSupportFragmentManager().findFragmentByTag(EnterPasswordFragment.TAG) != null;
    }

    private boolean isDeviceSelectionFragmentShown() {
        return getSupportFragmentManager().findFragmentByTag(SetupDeviceSearchFragment.TAG) != null;
    }
    // endregion

    private void openAboutPage() {
        TheApplication.getInstance().getAnalyticsWrapper().sendWebsiteOpenEvent();
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.audio-maker.example/pages/company"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void openPrivacyPolicy() {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.audio-maker.example/pages/privacy-policy"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * true hides the app bar and locks the drawer closed so it cannot be swiped open, and false
     * undoes both.
     */
    public void hideToolbarAndDrawer(boolean isHide) {
        findViewById(R.id.appBar).setVisibility(isHide ? View.GONE : View.VISIBLE);
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.setDrawerLockMode(isHide ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED
                : DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    protected boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            // Scans every entry the system returns and compares each service class name with
            // MediaService's canonical name. On API 26 and above this list holds only the caller's
            // own services, which is enough for this check.
            for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                if (MediaService.class.getCanonicalName().equals(service.service.getClassName())) {
                    return true;
                }
            }
        }
        // Also reached when the ActivityManager is unavailable, and then it counts as not running.
        return false;
    }
}
