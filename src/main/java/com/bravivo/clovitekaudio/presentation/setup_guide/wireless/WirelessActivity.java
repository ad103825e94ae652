/*
 * Runs a four-step wireless setup guide in which each step fragment replaces the previous one in a
 * single container and is pushed onto the back stack, while a shared progress bar shows how far
 * along the user is. Each step's listener callback opens the next step. The last step either
 * returns RESULT_OK to the caller or just finishes. Back navigation works out the current step
 * from the back stack depth. Fragments reach the shared Device and Settings objects through the
 * public getters, and the progress bar through updateProgress.
 */
package com.bravivo.clovitekaudio.presentation.setup_guide.wireless;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.core.model.Settings;
import com.bravivo.clovitekaudio.presentation.BaseActivity;
import com.bravivo.clovitekaudio.presentation.main.model.Device;
import com.bravivo.clovitekaudio.presentation.setup_guide.support.SupportActivity;
import com.bravivo.clovitekaudio.utils.LogManager;

public class WirelessActivity extends BaseActivity implements SettingsStep0Fragment.OnFragmentInteractionListener,
        SettingsStep1Fragment.OnFragmentInteractionListener,
        SettingsStep2Fragment.OnFragmentInteractionListener,
        SettingsStep3Fragment.OnFragmentInteractionListener {

    private static final String TAG = WirelessActivity.class.getSimpleName();
    private ProgressBar mProgressBar;
    private Device mDevice;
    private Settings mSettings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.print(TAG, "onCreate");
        setContentView(R.layout.activity_wireless);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
            getSupportActionBar().setTitle("");
        findViewById(R.id.infoBtn).setOnClickListener(view -> openTechSupportScreen());
        mProgressBar = findViewById(R.id.progressBar);
        // New Device and Settings objects are made on every onCreate, so whatever the steps store
        // in them does not survive a recreation, even though the restored fragments do.
        mDevice = new Device();
        mSettings = new Settings();
        // After a recreation the steps come back on the restored back stack.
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
        // Step 0 is itself on the back stack, so a depth of 1 means the first step is showing.
        // Finishing here stops back from popping that step and leaving an empty container.
        if(getSupportFragmentManager().getBackStackEntryCount() == 1){
            finish();
        }else {
            int backStack = getSupportFragmentManager().getBackStackEntryCount();
            // A depth of 4 means the final step is showing. Back is ignored there, so the user has
            // to leave through that step's own buttons.
            if(backStack == 4)
                return;
            // This is the progress value after the pop. From depth 3 (step 2) back to step 1 it is
            // 25. From depth 2 (step 1) back to step 0 it is 0. Both match the values that
            // showStep1Fragment and showStep0Fragment set.
            int progress = 0;
            if(backStack == 3)
                progress = 25;
            super.onBackPressed();
            updateProgress(progress);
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
        showStep2Fragment();
    }

    @Override
    public void onFragmentStep2Interaction() {
        LogManager.print(TAG, "onFragmentStep2Interaction");
        showStep3Fragment();
    }

    @Override
    public void onFragmentStep3Interaction(boolean openMain) {
        LogManager.print(TAG, "onFragmentStep3Interaction");
        // Only the openMain path sets RESULT_OK. A plain finish leaves the caller with the default
        // canceled result.
        if(openMain)
            openMainScreen();
        else
            finish();
    }

    /**
     * Each showStep method sets the bar before replacing the fragment: 0, 25, 50 and 100 for steps
     * 0 to 3. Each also adds the transaction to the back stack so that onBackPressed can count the
     * depth.
     */
    private void showStep0Fragment(){
        mProgressBar.setProgress(0);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, SettingsStep0Fragment.newInstance(), SettingsStep0Fragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    private void showStep1Fragment(){
        mProgressBar.setProgress(25);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, SettingsStep1Fragment.newInstance(), SettingsStep1Fragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    private void showStep2Fragment(){
        mProgressBar.setProgress(50);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, SettingsStep2Fragment.newInstance(), SettingsStep2Fragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    private void showStep3Fragment(){
        mProgressBar.setProgress(100);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, SettingsStep3Fragment.newInstance(), SettingsStep3Fragment.TAG)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Public so that step fragments can move the bar themselves. The wireless-direct step 2
     * fragment sets it to 50 once its network list is shown.
     */
    public void updateProgress(int progress){
        mProgressBar.setProgress(progress);
    }

    public Settings getSettings() {
        return mSettings;
    }

    public Device getDevice() {
        return mDevice;
    }

    private void openTechSupportScreen(){
        LogManager.print(TAG, "openTechSupportScreen");
        // Request code 100 marks the result coming back from the support screen.
        startActivityForResult(new Intent(this, SupportActivity.class), 100);
    }

    private void openMainScreen(){
        LogManager.print(TAG, "openMainScreen");
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }
}
