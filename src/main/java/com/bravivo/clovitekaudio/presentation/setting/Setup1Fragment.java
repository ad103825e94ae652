package com.bravivo.clovitekaudio.presentation.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.utils.LogManager;

/**
 * First step of the settings wizard: tells what follows; Next hands over to the host activity.
 */
public class Setup1Fragment extends Fragment {
    public static final String TAG = Setup1Fragment.class.getSimpleName();

    private OnFragmentInteractionListener mListener;

    public static Setup1Fragment newInstance() {
        return new Setup1Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setup1, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.btn_next).setOnClickListener(v -> {
            LogManager.print(TAG, "next");
            if (mListener != null) {
                mListener.onSetup1FragmentInteraction();
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onSetup1FragmentInteraction();
    }
}
