package com.bravivo.clovitekaudio.presentation;

import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of every activity of the app: the toolbar's Up arrow goes back.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
