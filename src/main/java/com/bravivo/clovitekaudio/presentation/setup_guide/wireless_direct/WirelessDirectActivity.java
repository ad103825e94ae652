package com.bravivo.clovitekaudio.presentation.setup_guide.wireless_direct;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.presentation.BaseActivity;
import com.bravivo.clovitekaudio.presentation.setup_guide.support.SupportActivity;
import com.bravivo.clovitekaudio.utils.LogManager;

/**
 * {@link WirelessDirectActivity} screen
 * <p>
 * This activity hosts the steps of Wireless Direct Connection Setup
 */
public class WirelessDirectActivity extends BaseActivity implements
        DirectSettingsStep0Fragment.OnFragmentInteractionListener,
        DirectSettingsStep1Fragment.OnFragmentInteractionListener,
        DirectSettingsStep2Fragment.OnFragmentInteractionListener,
        DirectSettingsStep3Fragment.OnFragmentInteractionListener {

    // Constants
    private static final String TAG = WirelessDirectActivity.class.getSimpleName();

    // Components
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.print(TAG, "onCreate");

        // Set main content
        setContentView(R.layout.activity_wireless_direct);

        // Set action bar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The title is blanked so the toolbar shows no text.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }

        // Init UI
        findViewById(R.id.infoBtn)
                .setOnClickListener(v -> openTechSupportScreen());

        // Init components
        mProgressBar = findViewById(R.id.progressBar);

        // Show first fragment; after a recreation the steps come back on the restored back stack
        if (savedInstanceState == null) showStep0Fragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogManager.print(TAG, "onDestroy");
    }


    @Override
    public void onBackPressed() {
        LogManager.print(TAG, "onBackPressed");

        // One back stack entry means only step 0 is shown, so back closes the whole screen rather
        // than leaving an empty container.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
            finish();
        } else {
            // Get step count
            int stepCount = getSupportFragmentManager().getBackStackEntryCount();
            // Four entries means step 3 is on top; back is ignored there, and the user must pick
            // one of its buttons.
            if (stepCount == 4) {
                return;
            }

            // Set progress value
            int progressVal = 0;
            // With three entries, popping returns to step 1, so the bar shows 33. With two
            // entries, it returns to step 0, so the bar shows 0.
            if (stepCount == 3) {
                progressVal = 33;
            }

            // Go back one step
            super.onBackPressed();
            // Progress is set after the pop so it matches the step that is now visible.
            updateProgress(progressVal);
        }
    }

    /**
     * Each step callback pushes the next step; progress moves 0, 33, 66, 100.
     */
    @Override
    public void onFragmentStep0Interaction() {
        LogManager.print(TAG, "onFragmentStep0Interaction");
        showStep1Fragment();
    }

    @Override
    public void onFragmentStep1Interaction() {
        LogManager.print(TAG, "onFragmentStep1Interaction");
        showStep2Fragment();
    }

    @Override
    public void onFragmentStep2Interaction() {
        LogManager.print(TAG, "onFragmentStep2Interaction");
        showStep3Fragment();
    }

    @Override
    public void onFragmentStep3Interaction(boolean openMainScreen) {
        LogManager.print(TAG, "onFragmentStep3Interaction");

        // Both branches end this activity; only openMainScreen sets a result.
        if (openMainScreen) {
            openMainScreen();
        } else {
            finish();
        }

    }

    @Override
    public void onFragmentStep3SetupInteraction(boolean openWireSetupScreen) {
        LogManager.print(TAG, "onFragmentStep3SetupInteraction");

        if (openWireSetupScreen) {
            openWiredConnectionSetupScreen();
        } else {
            openWirelessConnectionSetupScreen();
        }
    }

    /**
     * Method shows first fragment
     */
    private void showStep0Fragment() {

        // Set progress bar
        mProgressBar.setProgress(0);

        // Set fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container,
                        DirectSettingsStep0Fragment.newInstance(),
                        DirectSettingsStep0Fragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Method shows second fragment (Step 1)
     */
    private void showStep1Fragment() {

        // Set progress bar
        mProgressBar.setProgress(33);

        // Set fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container,
                        DirectSettingsStep1Fragment.newInstance(),
                        DirectSettingsStep1Fragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Method shows third fragment (Step 2)
     */
    private void showStep2Fragment() {

        // Set progress bar
        mProgressBar.setProgress(66);

        // Set fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container,
                        DirectSettingsStep2Fragment.newInstance(),
                        DirectSettingsStep2Fragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Method shows fourth fragment
     */
    private void showStep3Fragment() {

        // Set progress bar
        mProgressBar.setProgress(100);

        // Set fragment
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container,
                        DirectSettingsStep3Fragment.newInstance(),
                        DirectSettingsStep3Fragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Method updates progress on the screen
     *
     * @param progress progress value to show
     */
    private void updateProgress(int progress) {
        mProgressBar.setProgress(progress);
    }

    /**
     * Method opens tech support screen
     */
    private void openTechSupportScreen() {
        LogManager.print(TAG, "openTechSupportScreen");
        // Request code 100 identifies the support screen if a result is handled.
        startActivityForResult(
                new Intent(WirelessDirectActivity.this, SupportActivity.class),
                100
        );
    }

    /**
     * Method opens main screen and finishes this screen
     */
    private void openMainScreen() {
        LogManager.print(TAG, "openMainScreen");
        // RESULT_OK without a "destination" extra tells the caller to go to the main screen.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    /**
     * Method returns the wireless connection setup destination and finishes current screen
     */
    private void openWirelessConnectionSetupScreen() {
        LogManager.print(TAG, "openWirelessConnectionSetupScreen");
        Intent intent = new Intent();
        // The caller reads the "destination" extra; 103 is the value this screen sends for
        // wireless setup.
        intent.putExtra("destination", 103);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    /**
     * Method returns the wired connection setup destination and finishes current screen
     */
    private void openWiredConnectionSetupScreen() {
        LogManager.print(TAG, "openWiredConnectionSetupScreen");
        Intent intent = new Intent();
        // 102 is the "destination" value this screen sends for wired setup.
        intent.putExtra("destination", 102);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
