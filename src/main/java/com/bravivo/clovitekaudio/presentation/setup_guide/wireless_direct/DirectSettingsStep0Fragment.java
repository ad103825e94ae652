package com.bravivo.clovitekaudio.presentation.setup_guide.wireless_direct;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.utils.LogManager;

/**
 * Wireless direct setup guide step 0: power on the receiver so it opens its own network.
 * Next tells the host to show the following step.
 */
public class DirectSettingsStep0Fragment extends Fragment {

    public static final String TAG = DirectSettingsStep0Fragment.class.getSimpleName();

    private OnFragmentInteractionListener mListener;

    public static DirectSettingsStep0Fragment newInstance() {
        return new DirectSettingsStep0Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_direct_settings_step0, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.nextBtn).setOnClickListener(v -> {
            LogManager.print(TAG, "onNext");
            if (mListener != null) {
                mListener.onFragmentStep0Interaction();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /** Implemented by the host activity, which then shows the next step. */
    public interface OnFragmentInteractionListener {
        void onFragmentStep0Interaction();
    }
}
