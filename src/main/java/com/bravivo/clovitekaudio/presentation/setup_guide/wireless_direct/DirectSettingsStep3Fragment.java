package com.bravivo.clovitekaudio.presentation.setup_guide.wireless_direct;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bravivo.clovitekaudio.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link DirectSettingsStep3Fragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class DirectSettingsStep3Fragment extends Fragment {

    // Constants
    public static final String TAG = DirectSettingsStep3Fragment.class.getSimpleName();

    // Interaction listener
    private OnFragmentInteractionListener mListener;

    /**
     * The framework calls this no-argument constructor when it recreates the fragment, so it must
     * stay public and empty.
     */
    public DirectSettingsStep3Fragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment DirectSettingsStep3Fragment.
     */
    public static DirectSettingsStep3Fragment newInstance() {
        return new DirectSettingsStep3Fragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_direct_settings_step3,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Sends true, which the host treats as "open the main screen".
        view.findViewById(R.id.startListeningBtn)
                .setOnClickListener(v -> {
                    if (getActivity() != null) {
                        mListener.onFragmentStep3Interaction(true);
                    }
                });

        // Sends false, which the host treats as "finish the setup screen" so another device can be
        // set up.
        view.findViewById(R.id.setupAnotherDeviceBtn)
                .setOnClickListener(v -> {
                    // The listener is null after onDetach, so clicks that arrive then are dropped.
                    if (mListener != null) {
                        mListener.onFragmentStep3Interaction(false);
                    }
                });

        // Sends true to ask for the wired connection setup.
        view.findViewById(R.id.wiredConnectionBtn)
                .setOnClickListener(v -> {
                    if (mListener != null) {
                        mListener.onFragmentStep3SetupInteraction(true);
                    }
                });

        // Sends false to ask for the wireless connection setup.
        view.findViewById(R.id.wirelessConnectionBtn)
                .setOnClickListener(v -> {
                    if (mListener != null) {
                        mListener.onFragmentStep3SetupInteraction(false);
                    }
                });
    }

    /**
     * The host context must implement the listener; any other host fails fast here instead of on
     * the first click.
     */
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

    /**
     * Clearing the listener keeps the detached fragment from holding on to the activity.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * The flag is true to open the main screen and false to end this flow.
         */
        void onFragmentStep3Interaction(boolean openMainScreen);
        /**
         * The flag is true for wired setup and false for wireless setup.
         */
        void onFragmentStep3SetupInteraction(boolean openWireSetupScreen);
    }
}
