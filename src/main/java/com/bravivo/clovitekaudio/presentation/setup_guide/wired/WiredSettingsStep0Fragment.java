package com.bravivo.clovitekaudio.presentation.setup_guide.wired;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.presentation.StepFragment;

/**
 * Wired setup guide step 0: cable the receiver to the router and power it on.
 */
public class WiredSettingsStep0Fragment extends StepFragment<WiredSettingsStep0Fragment.OnFragmentInteractionListener> {

    public static final String TAG = WiredSettingsStep0Fragment.class.getSimpleName();

    public WiredSettingsStep0Fragment() {
        super(R.layout.fragment_wired_settings_step0, R.id.nextBtn, OnFragmentInteractionListener.class);
    }

    public static WiredSettingsStep0Fragment newInstance() {
        return new WiredSettingsStep0Fragment();
    }

    @Override
    protected void onNext(OnFragmentInteractionListener listener) {
        listener.onFragmentStep0Interaction();
    }

    /** Implemented by the host activity, which then shows the next step. */
    public interface OnFragmentInteractionListener {
        void onFragmentStep0Interaction();
    }
}
