/*
 * Shows the last step of the wireless guide with two buttons. Both call the host's
 * onFragmentStep3Interaction, one with true and one with false. Unlike StepFragment, which
 * forwards a single Next click with no argument, this class wires both buttons itself. It checks
 * and stores the host in onAttach and drops it in onDetach.
 */
package com.bravivo.clovitekaudio.presentation.setup_guide.wireless;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bravivo.clovitekaudio.R;
import com.bravivo.clovitekaudio.utils.LogManager;

/**
 * Wireless setup guide step 3: the receiver has its home network settings. Start listening sends
 * true (open the main screen), Set up another sends false (end the guide).
 */
public class SettingsStep3Fragment extends Fragment {

    public static final String TAG = SettingsStep3Fragment.class.getSimpleName();

    private OnFragmentInteractionListener mListener;

    public static SettingsStep3Fragment newInstance() {
        return new SettingsStep3Fragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings_step3, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(R.id.startListeningBtn).setOnClickListener(v -> {
            LogManager.print(TAG, "onStartListening");
            // Null after onDetach, so a click that arrives once the fragment is detached is
            // ignored.
            if (mListener != null) {
                mListener.onFragmentStep3Interaction(true);
            }
        });

        view.findViewById(R.id.setupAnotherDeviceBtn).setOnClickListener(v -> {
            LogManager.print(TAG, "onSetupAnotherDevice");
            if (mListener != null) {
                mListener.onFragmentStep3Interaction(false);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host activity does not implement the listener, instead of at
        // the first click.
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
        // Dropped so the detached fragment keeps no reference to the activity.
        mListener = null;
    }

    /** Implemented by the host activity: true opens the main screen, false ends the guide. */
    public interface OnFragmentInteractionListener {
        void onFragmentStep3Interaction(boolean openMain);
    }
}
