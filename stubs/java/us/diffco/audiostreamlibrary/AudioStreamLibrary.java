/*
 * Stand-in for the audio stream library (us.diffco.audiostreamlibrary), which no registry here
 * serves. processBuffer turns one RTP payload of 16-bit little-endian PCM into its magnitude
 * spectrum with a plain DFT.
 */
package us.diffco.audiostreamlibrary;

public class AudioStreamLibrary {

    /**
     * Returns length / 4 magnitudes (bins 0 up to half the sample rate), each scaled so that a
     * full-scale sine gives about 1 at its bin.
     */
    public float[] processBuffer(byte[] payload, int length) {
        int n = length / 2;
        double[] samples = new double[n];
        for (int i = 0; i < n; i++) {
            samples[i] = (short) ((payload[2 * i] & 0xFF) | (payload[2 * i + 1] << 8)) / 32768.0;
        }

        float[] magnitudes = new float[n / 2];
        for (int k = 0; k < magnitudes.length; k++) {
            double re = 0;
            double im = 0;
            for (int t = 0; t < n; t++) {
                double angle = 2 * Math.PI * k * t / n;
                re += samples[t] * Math.cos(angle);
                im -= samples[t] * Math.sin(angle);
            }
            magnitudes[k] = (float) (2 * Math.hypot(re, im) / n);
        }
        return magnitudes;
    }
}
