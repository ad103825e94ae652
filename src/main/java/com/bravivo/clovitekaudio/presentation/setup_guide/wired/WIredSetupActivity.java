/*
 * Runs the wired setup wizard, showing five screens one at a time in R.id.container in this order:
 * step 0, step 1, device search, step 2, step 3. Each screen reports completion through its
 * listener callback, and this activity then pushes the next screen and sets the progress bar to 0,
 * 25, 50, 75 or 100. The Settings object and the device picked on the search screen are held here,
 * and later steps read them back through getSettings and getDevice. Step 3 ends the flow: the
 * activity either finishes with RESULT_OK or finishes without setting a result.
 */
package com.bravivo.clovitekaudio.presentation.setup_guide.wired;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.core.model.Settings;
import com.bravivo.clovitekaudio.presentation.BaseActivity;
import com.bravivo.clovitekaudio.presentation.main.model.Device;
import com.bravivo.clovitekaudio.presentation.setting.SetupDeviceSearchFragment;
import com.bravivo.clovitekaudio.presentation.setup_guide.support.SupportActivity;
import com.bravivo.clovitekaudio.utils.LogManager;

/** Wired setup activity. */
public class WIredSetupActivity extends BaseActivity implements
        WiredSettingsStep0Fragment.OnFragmentInteractionListener,
        WiredSettingsStep1Fragment.OnFragmentInteractionListener,
        WiredSettingsStep2Fragment.OnFragmentInteractionListener,
        WiredSettingsStep3Fragment.OnFragmentInteractionListener,
        SetupDeviceSearchFragment.OnFragmentInteractionListener {
    private static final String TAG = WIredSetupActivity.class.getSimpleName();

    /**
     * Device picked on the search screen. It stays null until onSetupSearchFragmentInteraction
     * runs, and steps 2 and 3 read it through getDevice.
     */
    private Device mSelectedDevice;

    /**
     * One Settings instance serves the whole wizard: step 2 fills it and step 3 sends it, so both
     * must see the same object.
     */
    private Settings mSettings;

    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LogManager.print(TAG, "onCreate");

        setContentView(R.layout.activity_wired_setup);

        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        mProgressBar = findViewById(R.id.progressBar);

        View infoBtn = findViewById(R.id.infoBtn);
        // The info button opens the support screen from any step and leaves the wizard's back
        // stack as it is.
        infoBtn.setOnClickListener(v -> {
            openTechSupportScreen();
        });

        // Created before any step is shown, so every fragment that calls getSettings finds it set.
        mSettings = new Settings();

        // After a recreation the steps come back on the restored back stack, with the saved
        // Settings and device.
        if (savedInstanceState != null) {
            mSettings = (Settings) savedInstanceState.getSerializable("settings");
            mSelectedDevice = (Device) savedInstanceState.getSerializable("device");
            return;
        }

        // Step 0 is pushed onto the back stack like every other screen, so the stack count equals
        // the number of screens shown, which onBackPressed relies on.
        showStep0Fragment();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("settings", mSettings);
        outState.putSerializable("device", mSelectedDevice);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        LogManager.print(TAG, "onDestroy");
    }

    @Override
    public void onBackPressed() {
        LogManager.print(TAG, "onBackPressed");

        LogManager.print(TAG, "" + getSupportFragmentManager().getBackStackEntryCount());

        // With only step 0 on the stack, popping would leave the container empty, so the activity
        // finishes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            int count = getSupportFragmentManager().getBackStackEntryCount();

            // The count 2 case sets 0, which the general formula below also yields, so both
            // branches behave the same.
            if (count == 2) {
                updateProgress(0);
                super.onBackPressed();
            } else {
                // The bar is set to the value of the screen the pop will reveal, which sits at
                // index count-2 and so gets (count-2)*25. For example, on step 2 the count is 4,
                // so the bar becomes 50, the search screen's value.
                updateProgress((count - 2) * 25);
                super.onBackPressed();
            }
        }
    }

    @Override
    public void onFragmentStep0Interaction() {
        LogManager.print(TAG, "onFragmentStep0Interaction");

        showStep1Fragment();
    }

    @Override
    public void onFragmentStep1Interaction() {
        LogManager.print(TAG, "onFragmentStep1Interaction");

        // Step 1 leads to the device search screen rather than straight to step 2, which is shown
        // only after a device is picked.
        showDeviceListFragment();
    }

    @Override
    public void onFragmentStep2Interaction() {
        LogManager.print(TAG, "onFragmentStep2Interaction");

        showStep3Fragment();
    }

    @Override
    public void onFragmentStep3Interaction(boolean startListening) {
        LogManager.print(TAG, "onFragmentStep3Interaction");

        // With true, openMainScreen finishes with RESULT_OK. With false, the activity finishes
        // with no result set, which Android reports to the caller as RESULT_CANCELED.
        if (startListening) {
            openMainScreen();
        } else {
            finish();
        }
    }

    @Override
    public void onSetupSearchFragmentInteraction(Device device) {
        LogManager.print(TAG, "onSetupSearchFragmentInteraction");

        // Stored before step 2 is pushed, because step 2 reads the device in onViewCreated.
        mSelectedDevice = device;

        showStep2Fragment();
    }

    /**
     * Each show method sets the bar to its fixed step value, then replaces the current fragment
     * and adds the transaction to the back stack so back can restore the previous screen.
     */
    private void showStep0Fragment() {
        mProgressBar.setProgress(0);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, WiredSettingsStep0Fragment.newInstance(), WiredSettingsStep0Fragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    private void showStep1Fragment() {
        mProgressBar.setProgress(25);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, WiredSettingsStep1Fragment.newInstance(), WiredSettingsStep1Fragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    private void showDeviceListFragment() {
        mProgressBar.setProgress(50);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, SetupDeviceSearchFragment.newInstance(), SetupDeviceSearchFragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    private void showStep2Fragment() {
        mProgressBar.setProgress(75);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, WiredSettingsStep2Fragment.newInstance(), WiredSettingsStep2Fragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    private void showStep3Fragment() {
        mProgressBar.setProgress(100);

        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, WiredSettingsStep3Fragment.newInstance(), WiredSettingsStep3Fragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    private void updateProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

    public Settings getSettings() {
        return mSettings;
    }

    public Device getDevice() {
        return mSelectedDevice;
    }

    /**
     * Opens the support screen on top of the wizard; the current step and the shared Settings are
     * left as they are.
     */
    private void openTechSupportScreen() {
        LogManager.print(TAG, "openTechSupportScreen");

        startActivityForResult(new Intent(this, SupportActivity.class), 100);
    }

    private void openMainScreen() {
        LogManager.print(TAG, "openMainScreen");

        // An empty Intent with RESULT_OK is the only signal sent to the caller, with no data
        // attached.
        setResult(RESULT_OK, new Intent());

        finish();
    }
}
