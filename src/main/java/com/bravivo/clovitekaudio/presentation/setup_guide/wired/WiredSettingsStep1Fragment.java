package com.bravivo.clovitekaudio.presentation.setup_guide.wired;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.presentation.StepFragment;

/**
 * Wired setup guide step 1: put the phone on the router's Wi-Fi before the receiver search.
 */
public class WiredSettingsStep1Fragment extends StepFragment<WiredSettingsStep1Fragment.OnFragmentInteractionListener> {

    public static final String TAG = WiredSettingsStep1Fragment.class.getSimpleName();

    public WiredSettingsStep1Fragment() {
        super(R.layout.fragment_wired_settings_step1, R.id.nextBtn, OnFragmentInteractionListener.class);
    }

    public static WiredSettingsStep1Fragment newInstance() {
        return new WiredSettingsStep1Fragment();
    }

    @Override
    protected void onNext(OnFragmentInteractionListener listener) {
        listener.onFragmentStep1Interaction();
    }

    /** Implemented by the host activity, which then shows the next step. */
    public interface OnFragmentInteractionListener {
        void onFragmentStep1Interaction();
    }
}
