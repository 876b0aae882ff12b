/*
 * Decides whether a 64-slot replay window, where bit k marks newest minus k as seen, accepts
 * incoming: values up to 63 behind pass, and forward moves need every positive value leaving the
 * window marked.
 */
package live.linghe.privateinput;

import java.math.BigInteger;

final class ReplayAdvancePolicy {
    static boolean permits(BigInteger newest, long bitmap, BigInteger incoming) {
        if (newest == null || newest.signum() <= 0 || incoming == null || incoming.signum() <= 0
                || newest.bitLength() > 64 || incoming.bitLength() > 64 || (bitmap & 1) == 0)
            return false;
        BigInteger offset = incoming.subtract(newest);
        if (offset.signum() <= 0) return offset.compareTo(BigInteger.valueOf(-63)) >= 0;
        if (offset.compareTo(BigInteger.valueOf(64)) > 0) return false;
        // With an offset of 2, this checks bits 62 and 63.
        for (int bit = 64 - offset.intValue(); bit < 64; ++bit) {
            if (newest.subtract(BigInteger.valueOf(bit)).signum() > 0 &&
                    (bitmap & (1L << bit)) == 0) return false;
        }
        return true;
    }
}
