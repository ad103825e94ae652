/*
 * Runs a multi-step device settings wizard inside one container. Each step's fragment reports
 * completion through its listener interface, and the activity then swaps in the next fragment:
 * Setup1, Setup2, Setup3, Setup4, or Setup1, device search, Setup2 when mIsInEditMode is false.
 * The fragments read and write the public mSettings and mSelectedDevice, which are created in
 * onCreate from intent extras, so both exist before any fragment view is built. Every step is
 * pushed on the back stack, and a progress bar shows how far along the user is. Finishing the last
 * step returns RESULT_OK to the caller.
 */
package com.bravivo.clovitekaudio.presentation.setting;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.core.model.Settings;
import com.bravivo.clovitekaudio.presentation.BaseActivity;
import com.bravivo.clovitekaudio.presentation.main.model.Device;
import com.google.android.material.appbar.AppBarLayout;

public class SettingsActivity extends BaseActivity
        implements Setup1Fragment.OnFragmentInteractionListener, Setup2Fragment.OnFragmentInteractionListener,
        Setup3Fragment.OnFragmentInteractionListener,
        Setup4Fragment.OnFragmentInteractionListener, SetupDeviceSearchFragment.OnFragmentInteractionListener {
    private static final String TAG = SettingsActivity.class.getSimpleName();

    /**
     * Shared with the step fragments, which cast their host to this class and fill it in;
     * Setup2Fragment clears it before writing the network fields, and Setup3Fragment adds name and
     * password.
     */
    public Settings mSettings;
    /**
     * Seeded from the cidr and hostUrl extras, or replaced by the device picked in the search
     * step; Setup2Fragment uses its hostUrl as the default IP address.
     */
    public Device mSelectedDevice;
    private ProgressBar mProgressBar;
    private AppBarLayout mAppBar;
    private boolean mIsInEditMode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mProgressBar = findViewById(R.id.progressBar);
        mAppBar = findViewById(R.id.appBar);

        // Built before showSetup1Fragment, so fragments attached afterwards always find mSettings
        // and mSelectedDevice non-null.
        mSettings = new Settings();
        String password = getIntent().getStringExtra("oldPassword");
        mSettings.setOldPassword(password);
        // After a recreation the steps come back on the restored back stack, with what they saved.
        if (savedInstanceState != null) mSettings = (Settings) savedInstanceState.getSerializable("settings");
        mIsInEditMode = true; // currently mIsInEditMode is always true
        mSelectedDevice = new Device();
        mSelectedDevice.cidr = getIntent().getStringExtra("cidr");
        mSelectedDevice.hostUrl = getIntent().getStringExtra("hostUrl");
        if (savedInstanceState == null) showSetup1Fragment();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("settings", mSettings);
    }

    @Override
    public void onBackPressed() {
        // With only the first step on the stack, popping would leave the container empty, so the
        // activity closes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            // Sets the bar for the step being returned to before popping: with three entries on
            // the stack, count is 2 and the bar shows 40.
            int count = getSupportFragmentManager().getBackStackEntryCount() - 1;
            changeProgress(count * 20);
            super.onBackPressed();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void hideToolbarAndDrawer(boolean hide) {
    }

    @Override
    public void onSetup1FragmentInteraction() {
        if(mIsInEditMode) {
            showSetup2Fragment();
        } else {
            showSetupSearchFragment();
        }
    }

    @Override
    public void onSetupSearchFragmentInteraction(Device selectedDevice) {
        mSelectedDevice = selectedDevice;
        showSetup2Fragment();
    }

    @Override
    public void onSetup2FragmentInteraction() {
        showSetup3Fragment();
    }

    @Override
    public void onSetup3FragmentInteraction() {
        showSetup4Fragment();
    }

    @Override
    public void onSetup4FragmentInteraction() {
        // The last step is done, so success is reported to whatever started this activity before
        // it closes.
        setResult(RESULT_OK);
        finish();
    }

    private void showSetup1Fragment() {
        mAppBar.setVisibility(View.VISIBLE);
        Fragment fragment = Setup1Fragment.newInstance();
        // replace with addToBackStack(null) lets onBackPressed pop back to the previous step, and
        // the back stack count is what drives the progress value there.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, Setup1Fragment.TAG).addToBackStack(null).commit();
        changeProgress(20);
    }

    private void showSetup2Fragment() {
        mAppBar.setVisibility(View.VISIBLE);
        Fragment fragment = Setup2Fragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, Setup2Fragment.TAG).addToBackStack(null).commit();
        // The value depends on the path taken: 40 when coming straight from Setup1, 60 when the
        // search step came in between.
        changeProgress(mIsInEditMode ? 40 : 60);
    }

    private void showSetup3Fragment() {
        mAppBar.setVisibility(View.VISIBLE);
        Fragment fragment = Setup3Fragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, Setup3Fragment.TAG).addToBackStack(null).commit();
        changeProgress(mIsInEditMode ? 60 : 80);
    }

    private void showSetup4Fragment() {
        mAppBar.setVisibility(View.VISIBLE);
        Fragment fragment = Setup4Fragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, Setup4Fragment.TAG).addToBackStack(null).commit();
        changeProgress(mIsInEditMode ? 80 : 100);
    }

    private void showSetupSearchFragment() {
        mAppBar.setVisibility(View.VISIBLE);
        changeProgress(40);
        Fragment fragment = SetupDeviceSearchFragment.newInstance();
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, SetupDeviceSearchFragment.TAG).addToBackStack(null).commit();
    }

    public void changeProgress(int progress) {
        mProgressBar.setProgress(progress);
    }
}
