/*
 * Entry screen of the setup guide. It wires four buttons to the wired, wireless, wireless-direct
 * and support screens, and wires an underlined text link to an online manual that opens in
 * whatever app handles web links. The three connection screens start with request code 101 and
 * support starts with 100. When a 101 result comes back, onActivityResult reads a "destination"
 * extra. It either closes the guide with RESULT_OK or jumps straight to another connection screen,
 * so the child screens can chain into each other through this activity.
 */
package com.bravivo.clovitekaudio.presentation.setup_guide;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.presentation.BaseActivity;
import com.bravivo.clovitekaudio.presentation.setup_guide.support.SupportActivity;
import com.bravivo.clovitekaudio.presentation.setup_guide.wired.WIredSetupActivity;
import com.bravivo.clovitekaudio.presentation.setup_guide.wireless.WirelessActivity;
import com.bravivo.clovitekaudio.presentation.setup_guide.wireless_direct.WirelessDirectActivity;
import com.bravivo.clovitekaudio.utils.LogManager;

public class SetupIntroActivity extends BaseActivity {

    private static final String TAG = SetupIntroActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.print(TAG, "onCreate");
        setContentView(R.layout.activity_setup_intro);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar must become the action bar before getSupportActionBar() returns non-null.
        // The title is blanked so only the up arrow shows.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("");
        }

        Window window = getWindow();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // LAYOUT_FULLSCREEN lets the layout extend under the status bar, and LAYOUT_STABLE
            // keeps the reported insets steady when the system bars change.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        TextView readManualBtn = findViewById(R.id.readManualBtn);
        // OR-ing into the existing flags adds an underline without dropping anti-alias or other
        // paint flags already set.
        readManualBtn.setPaintFlags(readManualBtn.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        readManualBtn.setOnClickListener(view -> openPdf());

        findViewById(R.id.wiredConnectionBtn).setOnClickListener(v -> openWiredConnectionScreen());
        findViewById(R.id.wirelessConnectionBtn).setOnClickListener(v -> openWirelessConnectionScreen());
        findViewById(R.id.wirelessDirectConnectionBtn).setOnClickListener(v -> openWirelessDirectConnectionScreen());

        findViewById(R.id.infoBtn).setOnClickListener(v -> openTechSupportScreen());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogManager.print(TAG, "onDestroy");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogManager.print(TAG, "onActivityResult -> " + requestCode);
        // Only a successful result from a connection screen (code 101) is acted on. Support
        // results (code 100) and cancelled results are only logged.
        if (requestCode == 101 && resultCode == RESULT_OK) {
            // A missing intent and a missing extra both count as destination 0. Example: a child
            // finishing with destination 102 reopens the wired screen, which reports back under
            // 101 again. Any value other than 0, 102 or 103 leaves this screen open and launches
            // nothing.
            int destination = (data != null) ? data.getIntExtra("destination", 0) : 0;

            if (destination == 0) {
                // no further destination: close the setup guide
                setResult(RESULT_OK, new Intent());
                finish();

            } else if (destination == 102) {
                openWiredConnectionScreen();

            } else if (destination == 103) {
                openWirelessConnectionScreen();
            }
        }
    }

    /// /// /// /// /// /// /// ///
    /// UTILS
    /// /// /// /// /// /// /// ///

    private void openPdf() {
        LogManager.print(TAG, "openPdf");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.vendor.example/pages/manual"));
            // The manual link is a web address handed to any app that handles ACTION_VIEW. If no
            // such app is installed, the exception is only printed and the tap does nothing
            // visible.
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void openTechSupportScreen() {
        LogManager.print(TAG, "openTechSupportScreen");
        startActivityForResult(new Intent(this, SupportActivity.class), 100);
    }

    private void openWirelessDirectConnectionScreen() {
        LogManager.print(TAG, "openWirelessDirectConnectionScreen");
        // All three connection screens share code 101, so onActivityResult treats their results
        // alike.
        startActivityForResult(new Intent(this, WirelessDirectActivity.class), 101);
    }

    private void openWirelessConnectionScreen() {
        LogManager.print(TAG, "openWirelessConnectionScreen");
        startActivityForResult(new Intent(this, WirelessActivity.class), 101);
    }

    private void openWiredConnectionScreen() {
        LogManager.print(TAG, "openWiredConnectionScreen");
        startActivityForResult(new Intent(this, WIredSetupActivity.class), 101);
    }

}
