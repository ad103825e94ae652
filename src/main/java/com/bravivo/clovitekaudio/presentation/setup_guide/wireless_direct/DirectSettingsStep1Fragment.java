package com.bravivo.clovitekaudio.presentation.setup_guide.wireless_direct;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.presentation.StepFragment;

/**
 * Wireless direct setup guide step 1: the phone will join the receiver's own network.
 */
public class DirectSettingsStep1Fragment extends StepFragment<DirectSettingsStep1Fragment.OnFragmentInteractionListener> {

    public static final String TAG = DirectSettingsStep1Fragment.class.getSimpleName();

    public DirectSettingsStep1Fragment() {
        super(R.layout.fragment_direct_settings_step1, R.id.nextBtn, OnFragmentInteractionListener.class);
    }

    public static DirectSettingsStep1Fragment newInstance() {
        return new DirectSettingsStep1Fragment();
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
