package com.bravivo.clovitekaudio.presentation;

import android.os.Bundle;

import com.bravivo.clovitekaudio.presentation.feedback.FeedbackFragment;
import com.bravivo.clovitekaudio.utils.LogManager;

/**
 * Feedback screen opened from the device lists: a plain container for {@link FeedbackFragment},
 * which goes back here when its success dialog is closed.
 */
public class FeedbackActivity extends BaseActivity {

    public static final String TAG = FeedbackActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogManager.print(TAG, "onCreate");
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(android.R.id.content, FeedbackFragment.newInstance(), FeedbackFragment.TAG)
                    .commit();
        }
    }
}
