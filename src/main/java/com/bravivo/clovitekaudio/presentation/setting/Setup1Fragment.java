/*
 * Uses the shared StepFragment behaviour: it inflates fragment_setup1 and, when btn_next is
 * tapped, calls onSetup1FragmentInteraction() on the host activity.
 */
package com.bravivo.clovitekaudio.presentation.setting;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.presentation.StepFragment;

/**
 * First step of the settings wizard: tells what follows; Next hands over to the host activity.
 */
public class Setup1Fragment extends StepFragment<Setup1Fragment.OnFragmentInteractionListener> {

    public static final String TAG = Setup1Fragment.class.getSimpleName();

    public Setup1Fragment() {
        // The host activity must implement OnFragmentInteractionListener, or attaching this
        // fragment throws.
        super(R.layout.fragment_setup1, R.id.btn_next, OnFragmentInteractionListener.class);
    }

    public static Setup1Fragment newInstance() {
        return new Setup1Fragment();
    }

    @Override
    protected void onNext(OnFragmentInteractionListener listener) {
        listener.onSetup1FragmentInteraction();
    }

    public interface OnFragmentInteractionListener {
        /**
         * Called once for each tap on Next while the fragment is attached.
         */
        void onSetup1FragmentInteraction();
    }
}
