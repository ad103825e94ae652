package com.bravivo.clovitekaudio.presentation.setup_guide.wired;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.utils.LogManager;

/**
 * Wired setup guide step 1: put the phone on the router's Wi-Fi before the receiver search.
 * Next tells the host to show the following step.
 */
public class WiredSettingsStep1Fragment extends Fragment {

    public static final String TAG = WiredSettingsStep1Fragment.class.getSimpleName();

    private OnFragmentInteractionListener mListener;

    public static WiredSettingsStep1Fragment newInstance() {
        return new WiredSettingsStep1Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_wired_settings_step1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.nextBtn).setOnClickListener(v -> {
            LogManager.print(TAG, "onNext");
            if (mListener != null) {
                mListener.onFragmentStep1Interaction();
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
        void onFragmentStep1Interaction();
    }
}
