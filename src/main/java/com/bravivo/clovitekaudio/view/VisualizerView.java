package com.bravivo.clovitekaudio.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.audiofx.Visualizer;
import android.util.AttributeSet;
import android.view.View;

import com.bravivo.clovitekaudio.utils.LogManager;
import com.bravivo.clovitekaudio.view.visualizer.CircleRenderer;

import java.util.ArrayList;
import java.util.List;

/**
 * Draws a spectrum through its renderers: either the FFT that Android's Visualizer captures from a
 * linked audio session, or the spectrum handed to {@link #updateVisualizerFFT(float[])}.
 */
public class VisualizerView extends View {

    public static final String TAG = VisualizerView.class.getSimpleName();
    // a power of two inside every device's capture size range (128..1024)
    private static final int CAPTURE_SIZE = 512;

    private final List<CircleRenderer> mRenderers = new ArrayList<>();
    private final Rect mRect = new Rect();
    private float[] mFFT;
    private Visualizer mVisualizer;

    public VisualizerView(Context context) {
        super(context);
    }

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addRenderer(CircleRenderer renderer) {
        if (renderer != null) {
            mRenderers.add(renderer);
        }
    }

    /**
     * @param fft spectrum magnitudes, lowest frequency first
     */
    public void updateVisualizerFFT(float[] fft) {
        mFFT = fft;
        invalidate();
    }

    /**
     * Captures the FFT of the given audio session until {@link #release()}.
     */
    public void link(int audioSessionId) {
        release();
        try {
            mVisualizer = new Visualizer(audioSessionId);
            mVisualizer.setCaptureSize(CAPTURE_SIZE);
            mVisualizer.setDataCaptureListener(new Visualizer.OnDataCaptureListener() {
                @Override
                public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
                }

                @Override
                public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
                    updateVisualizerFFT(toMagnitudes(fft));
                }
            }, Visualizer.getMaxCaptureRate() / 2, false, true);
            mVisualizer.setEnabled(true);
        } catch (RuntimeException e) {
            // no Visualizer for this session (e.g. RECORD_AUDIO refused): nothing is drawn
            LogManager.print(TAG, "link failed -> " + e.getMessage());
            if (mVisualizer != null) {
                mVisualizer.release();
                mVisualizer = null;
            }
        }
    }

    public void release() {
        if (mVisualizer != null) {
            mVisualizer.setEnabled(false);
            mVisualizer.release();
            mVisualizer = null;
        }
        mFFT = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mFFT == null) {
            return;
        }
        mRect.set(0, 0, getWidth(), getHeight());
        for (CircleRenderer renderer : mRenderers) {
            renderer.render(canvas, mFFT, mRect);
        }
    }

    /**
     * Visualizer FFT bytes (DC, Nyquist, then real/imaginary pairs) to one magnitude per bin.
     */
    static float[] toMagnitudes(byte[] fft) {
        float[] magnitudes = new float[fft.length / 2];
        magnitudes[0] = Math.abs(fft[0]);
        for (int k = 1; k < magnitudes.length; k++) {
            magnitudes[k] = (float) Math.hypot(fft[2 * k], fft[2 * k + 1]);
        }
        return magnitudes;
    }
}
