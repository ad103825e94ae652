package com.bravivo.clovitekaudio.presentation.setup_guide.wireless_direct;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.presentation.StepFragment;

/**
 * Wireless direct setup guide step 0: power on the receiver so it opens its own network.
 */
public class DirectSettingsStep0Fragment extends StepFragment<DirectSettingsStep0Fragment.OnFragmentInteractionListener> {

    public static final String TAG = DirectSettingsStep0Fragment.class.getSimpleName();

    public DirectSettingsStep0Fragment() {
        super(R.layout.fragment_direct_settings_step0, R.id.nextBtn, OnFragmentInteractionListener.class);
    }

    public static DirectSettingsStep0Fragment newInstance() {
        return new DirectSettingsStep0Fragment();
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
