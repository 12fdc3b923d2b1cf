// Stand-in for the TrulyHandsfree wake word engine: it cannot spot a word, so it fires on the plainest
// thing a microphone can tell apart, a sustained loud sound: at least minimumMs of 16 kHz samples whose
// level stays above the threshold. It is fed blocks of samples, as the real engine is.
package trulyhandsfree;

public class WakeWordEngine {
    private static final int THRESHOLD = 8000;
    private final int mMinimumSamples;
    private int mLoudSamples;

    public WakeWordEngine(int minimumMs) {
        mMinimumSamples = minimumMs * 16;
    }

    /** Takes the next block of samples; true when the wake word ends in it. */
    public boolean process(short[] samples, int count) {
        long sum = 0;
        for (int i = 0; i < count; i++) {
            sum += (long) samples[i] * samples[i];
        }
        boolean loud = count > 0 && Math.sqrt((double) sum / count) > THRESHOLD;
        mLoudSamples = loud ? mLoudSamples + count : 0;
        if (mLoudSamples >= mMinimumSamples) {
            mLoudSamples = 0;
            return true;
        }
        return false;
    }
}
