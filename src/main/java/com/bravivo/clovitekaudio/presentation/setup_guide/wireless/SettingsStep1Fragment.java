package com.bravivo.clovitekaudio.presentation.setup_guide.wireless;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.presentation.StepFragment;

/**
 * Wireless setup guide step 1: what step 2 asks for (the receiver's network, then the home network).
 */
public class SettingsStep1Fragment extends StepFragment<SettingsStep1Fragment.OnFragmentInteractionListener> {

    public static final String TAG = SettingsStep1Fragment.class.getSimpleName();

    public SettingsStep1Fragment() {
        super(R.layout.fragment_settings_step1, R.id.nextBtn, OnFragmentInteractionListener.class);
    }

    public static SettingsStep1Fragment newInstance() {
        return new SettingsStep1Fragment();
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
