/*
 * Base for step screens that inflate a layout and forward a click on one Next button to the host
 * activity. onAttach checks the host against the listener type and keeps it. The click handler
 * passes it to the subclass's onNext, and onDetach drops it.
 */
package com.bravivo.clovitekaudio.presentation;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.bravivo.clovitekaudio.utils.LogManager;

/**
 * A step screen that only shows its layout: its Next button tells the host activity, which must
 * implement the step's OnFragmentInteractionListener.
 */
public abstract class StepFragment<L> extends Fragment {

    private final int mLayout;
    private final int mNextButton;
    /**
     * Needed because the generic type L is erased at runtime, so the host check in onAttach needs
     * the class object.
     */
    private final Class<L> mListenerType;
    private L mListener;

    protected StepFragment(int layout, int nextButton, Class<L> listenerType) {
        mLayout = layout;
        mNextButton = nextButton;
        mListenerType = listenerType;
    }

    /**
     * Tells the host that Next was pressed.
     */
    protected abstract void onNext(L listener);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(mLayout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.findViewById(mNextButton).setOnClickListener(v -> {
            // Tagged with the concrete subclass's name, for example Setup1Fragment.
            LogManager.print(getClass().getSimpleName(), "onNext");
            // After onDetach the listener is null, and the click does nothing.
            if (mListener != null) {
                onNext(mListener);
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (mListenerType.isInstance(context)) {
            mListener = mListenerType.cast(context);
        } else {
            // A host of the wrong type fails at attach time rather than at the first click.
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }
}
