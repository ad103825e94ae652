package com.bravivo.clovitekaudio.presentation.setup_guide.wireless;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.presentation.StepFragment;

/**
 * Wireless setup guide step 0: power on the receiver so it opens its own network.
 */
public class SettingsStep0Fragment extends StepFragment<SettingsStep0Fragment.OnFragmentInteractionListener> {

    public static final String TAG = SettingsStep0Fragment.class.getSimpleName();

    public SettingsStep0Fragment() {
        super(R.layout.fragment_settings_step0, R.id.nextBtn, OnFragmentInteractionListener.class);
    }

    public static SettingsStep0Fragment newInstance() {
        return new SettingsStep0Fragment();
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
