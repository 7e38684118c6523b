/*
 * doFiltfilt scales the coefficients by den[0] and pads the data at both ends. It runs filter
 * forward, reverses, runs filter again and reverses back, then returns the unpadded middle part as
 * floats. Both passes share zi, which filter scales by each pass's first sample, so neither pass
 * starts with a jump.
 */
package com.ixlador.crbtandroid.SpecificBT;

// Zero-phase forward and reverse digital filtering, as MATLAB's filtfilt does it
public class FiltFilt {

    public static float[] doFiltfilt(float[] data, float[] num, float[] den) {
        // A shorter coefficient array stays zero-padded up to nfilt.
        int nfilt = Math.max(num.length, den.length);
        double[] b = new double[nfilt];
        double[] a = new double[nfilt];
        for (int i = 0; i < num.length; i++) {
            b[i] = num[i] / (double) den[0];
        }
        for (int i = 0; i < den.length; i++) {
            a[i] = den[i] / (double) den[0];
        }

        // With three taps, nfilt is 3 and nfact is 6, so the data needs at least 7 samples. The
        // reflections read up to data[nfact] and down to data[len - 1 - nfact].
        int nfact = 3 * (nfilt - 1);
        int len = data.length;
        if (len <= nfact) {
            throw new IllegalArgumentException("Data must be longer than " + nfact + " samples");
        }

        // Odd reflection of the data at both ends
        double[] signal = new double[len + 2 * nfact];
        for (int i = 0; i < nfact; i++) {
            signal[i] = 2 * data[0] - data[nfact - i];
            signal[nfact + len + i] = 2 * data[len - 1] - data[len - 2 - i];
        }
        for (int i = 0; i < len; i++) {
            signal[nfact + i] = data[i];
        }

        // Initial conditions of the filter's steady state for a unit step
        double[] zi = new double[nfilt - 1];
        double sumB = 0, sumA = 0;
        for (int i = 0; i < nfilt; i++) {
            sumB += b[i];
            sumA += a[i];
        }
        // Each zi[k] sums b[j] - a[j] * gain over j > k. For b = {1/3, 1/3, 1/3} and a = {1, 0,
        // 0}, gain is 1, zi[1] is 1/3 and zi[0] is 2/3.
        double gain = sumB / sumA;
        double acc = 0;
        for (int k = nfilt - 2; k >= 0; k--) {
            acc += b[k + 1] - a[k + 1] * gain;
            zi[k] = acc;
        }

        // The reversed forward output is filtered again; its first sample, the last forward
        // sample, scales zi.
        double[] forward = filter(b, a, signal, zi);
        reverse(forward);
        double[] backward = filter(b, a, forward, zi);
        reverse(backward);

        float[] result = new float[len];
        for (int i = 0; i < len; i++) {
            // Skips the nfact reflected samples at the front; stopping at len drops the padding at
            // the back.
            result[i] = (float) backward[nfact + i];
        }
        return result;
    }

    // Direct form II transposed, its state starting at zi scaled by the first sample
    private static double[] filter(double[] b, double[] a, double[] x, double[] zi) {
        int order = zi.length;
        // The spare last slot stays 0, so the highest state update reads z[order] as zero.
        double[] z = new double[order + 1];
        for (int i = 0; i < order; i++) {
            z[i] = zi[i] * x[0];
        }
        double[] y = new double[x.length];
        for (int n = 0; n < x.length; n++) {
            y[n] = b[0] * x[n] + z[0];
            for (int i = 0; i < order; i++) {
                z[i] = b[i + 1] * x[n] + z[i + 1] - a[i + 1] * y[n];
            }
        }
        return y;
    }

    private static void reverse(double[] values) {
        for (int i = 0, j = values.length - 1; i < j; i++, j--) {
            double tmp = values[i];
            values[i] = values[j];
            values[j] = tmp;
        }
    }
}
