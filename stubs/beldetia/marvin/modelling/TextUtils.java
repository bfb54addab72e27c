// Stand-in for the maker's text helpers: number and time formatting.
package beldetia.marvin.modelling;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class TextUtils {

    /** The number with at most maxFraction fraction digits, "0.25" for (0.25, 6). */
    public static String formatNumber(double d, int maxFraction) {
        DecimalFormat f = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.US));
        f.setMaximumFractionDigits(maxFraction);
        return f.format(d);
    }

    /**
     * The number rounded to the given significant digits, written with exactly fraction fraction
     * digits and left padded to width: "33.33" for (33.3333, 5, 4, 2). NaN and infinities are
     * written as text.
     */
    public static String formatNumber(double d, int width, int significant, int fraction) {
        if (!Double.isFinite(d)) {
            return pad(Double.toString(d), width, ' ');
        }
        BigDecimal b = new BigDecimal(d).round(new MathContext(significant, RoundingMode.HALF_UP));
        return pad(b.setScale(fraction, RoundingMode.HALF_UP).toPlainString(), width, ' ');
    }

    /** The number left padded with zeros to digits characters. */
    public static String formatNumber(int n, int digits) {
        return formatNumber(n, digits, '0');
    }

    /** The number left padded with the given character to width characters. */
    public static String formatNumber(int n, int width, char padding) {
        return pad(Integer.toString(n), width, padding);
    }

    /** As formatNumber(n, width, padding), but zero is written as the given text. */
    public static String formatNumber(int n, int width, char padding, String zero) {
        return pad(n == 0 ? zero : Integer.toString(n), width, padding);
    }

    /** Milliseconds as seconds with three fraction digits, "12.345". */
    public static String formatTimeSMMM(long millis) {
        return (millis / 1000) + "." + formatNumber((int) (millis % 1000), 3);
    }

    private static String pad(String s, int width, char padding) {
        StringBuilder b = new StringBuilder();
        for (int i = s.length(); i < width; i++) {
            b.append(padding);
        }
        return b.append(s).toString();
    }
}
