// Stand-in for the maker's fingerprint retriever: a fingerprint as int[] of 32-bit words, the most
// significant word first (bit k of the fingerprint is bit k % 32 of word n - 1 - k / 32), and as text.
package beldetia.descriptors;

import java.util.BitSet;

public class FPRetriever {

    public static int[] getFP(ChemicalFingerprint fp) {
        return words(fp.bits, fp.params.getLength());
    }

    public static int[] getECFPFP(ECFP fp) {
        return words(fp.bits, fp.params.getLength());
    }

    /** Words as signed decimals separated by tabs. */
    public static String toDecimalString(int[] fp) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < fp.length; ++i) {
            b.append(i == 0 ? "" : "\t").append(fp[i]);
        }
        return b.toString();
    }

    /** Words as 32 binary digits each, most significant first, separated by '|'. */
    public static String toBinaryString(int[] fp) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < fp.length; ++i) {
            String w = Integer.toBinaryString(fp[i]);
            b.append(i == 0 ? "" : "|").append("0".repeat(32 - w.length())).append(w);
        }
        return b.toString();
    }

    private static int[] words(BitSet bits, int length) {
        int[] w = new int[(length + 31) / 32];
        for (int k = bits.nextSetBit(0); k >= 0; k = bits.nextSetBit(k + 1)) {
            w[w.length - 1 - k / 32] |= 1 << (k % 32);
        }
        return w;
    }
}
