package com.bravivo.clovitekaudio.view.visualizer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draws a spectrum round a circle: one spoke per band, its length following the band's level.
 */
public class CircleRenderer {

    private static final int BANDS = 64;
    // a Visualizer FFT byte pair is at most about 181 in magnitude
    private static final float DEMO_FULL_SCALE = 128f;

    private final Paint mPaint;
    private final boolean mCycleColor;
    private boolean mDemoMode;
    private float mHue;

    /**
     * @param paint      the paint the spokes are drawn with
     * @param cycleColor true to turn the paint's hue a little on every frame
     */
    public CircleRenderer(Paint paint, boolean cycleColor) {
        mPaint = paint;
        mCycleColor = cycleColor;
    }

    /**
     * @param demoMode true when the data is a Visualizer FFT (fixed scale), false for a streamed
     *                 spectrum (scaled to its own peak)
     */
    public void setDemoMode(boolean demoMode) {
        mDemoMode = demoMode;
    }

    public void render(Canvas canvas, float[] data, Rect rect) {
        if (data == null || data.length == 0) {
            return;
        }
        if (mCycleColor) {
            mHue = (mHue + 1f) % 360f;
            int alpha = Color.alpha(mPaint.getColor());
            mPaint.setColor(Color.HSVToColor(alpha, new float[]{mHue, 0.6f, 0.9f}));
        }

        float scale = DEMO_FULL_SCALE;
        if (!mDemoMode) {
            scale = 0f;
            for (float value : data) {
                scale = Math.max(scale, Math.abs(value));
            }
            if (scale == 0f) {
                return;
            }
        }

        float cx = rect.exactCenterX();
        float cy = rect.exactCenterY();
        float radius = Math.min(rect.width(), rect.height()) / 4f;
        int bands = Math.min(BANDS, data.length);
        int perBand = data.length / bands;
        for (int band = 0; band < bands; band++) {
            float level = 0f;
            for (int i = band * perBand; i < (band + 1) * perBand; i++) {
                level = Math.max(level, Math.abs(data[i]));
            }
            float length = radius * Math.min(1f, level / scale);
            double angle = 2 * Math.PI * band / bands;
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            canvas.drawLine(cx + radius * cos, cy + radius * sin,
                    cx + (radius + length) * cos, cy + (radius + length) * sin, mPaint);
        }
    }
}
