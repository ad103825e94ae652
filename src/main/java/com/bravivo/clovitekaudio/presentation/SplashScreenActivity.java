/*
 * Entry screen that clears the stored device each time it is created. It offers a normal start and
 * a demo start, both of which open StartActivity with the demo flag set to match, and a buy button
 * that opens a product web page. It sends a first-open analytics event once and an app-start event
 * on every creation, and stops MediaService.
 */
package com.bravivo.clovitekaudio.presentation;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.bravivo.clovitekaudio.AppSettingsController;
import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.TheApplication;
import com.bravivo.clovitekaudio.service.MediaService;

public class SplashScreenActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splashscreen);
        Window window = this.getWindow();
        // The layout flags are applied only on API 21 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        }

        AppSettingsController appSettings = new AppSettingsController(this);

        // Runs on every creation of this screen, before either start button can be pressed.
        appSettings.clearDevice();

        findViewById(R.id.startBtn).setOnClickListener(view -> {
            // The flag is written before StartActivity is launched, so it always matches the
            // button pressed last.
            appSettings.setDemoMode(false);
            startActivity(new Intent(SplashScreenActivity.this, StartActivity.class));
        });

        findViewById(R.id.startDemoBtn).setOnClickListener(view -> {
            appSettings.setDemoMode(true);
            startActivity(new Intent(SplashScreenActivity.this, StartActivity.class));
        });

        findViewById(R.id.buyBtn).setOnClickListener(view -> openMarketUrl());

        // The event is sent before the status is saved, so it goes out only while isFirstStart
        // still reports true.
        if (appSettings.isFirstStart()) {
            TheApplication.getInstance().getAnalyticsWrapper().sendFirstOpenEvent();
            appSettings.setFirstStartStatus();
        }
        TheApplication.getInstance().getAnalyticsWrapper().sendAppStartEvent();
        stopService(new Intent(SplashScreenActivity.this, MediaService.class));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void openMarketUrl() {
        TheApplication.getInstance().getAnalyticsWrapper().sendPurchaseOpenRequest("connect");
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse("https://www.vendor.example/products/wifi-adapter"));
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
    }

}
