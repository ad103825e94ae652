/*
 * Shows two buttons. One starts the setup guide for a result; the other opens the main screen
 * directly. When the guide returns RESULT_OK under request code SETUP_GUIDE, the main screen opens
 * as well. Any other result leaves this screen showing.
 */
package com.bravivo.clovitekaudio.presentation;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.presentation.main.MainActivity;
import com.bravivo.clovitekaudio.presentation.setup_guide.SetupIntroActivity;
import com.bravivo.clovitekaudio.utils.LogManager;

/**
 * The selection screen: opens the setup guide or the main screen. MainActivity's "back to
 * selection" finishes back here; the guide's RESULT_OK means "open the main screen".
 */
public class StartActivity extends BaseActivity {

    private static final String TAG = StartActivity.class.getSimpleName();
    /**
     * The request code that ties onActivityResult to the guide.
     */
    private static final int SETUP_GUIDE = 101;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);

        findViewById(R.id.setupBtn).setOnClickListener(v ->
                startActivityForResult(new Intent(this, SetupIntroActivity.class), SETUP_GUIDE));
        findViewById(R.id.listenBtn).setOnClickListener(v -> openMainScreen());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.print(TAG, "onActivityResult -> " + requestCode);
        if (requestCode == SETUP_GUIDE && resultCode == RESULT_OK) {
            openMainScreen();
        }
    }

    private void openMainScreen() {
        // This activity is not finished here, so it stays under the main screen; that is what lets
        // finishing MainActivity return to it.
        startActivity(new Intent(this, MainActivity.class));
    }
}
