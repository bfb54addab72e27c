package beldetia.clustering.jklustor.backend.oa;

import beldetia.clustering.jklustor.util.VectorUtils;
import beldetia.marvin.modelling.util.ArrayUtils;

import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Output target with filename as string
 * <p>
 * If not multiple files will be generated then filename is used as is.
 * Otherwise the file name is parsed
 * <p>
 * Generated filename has following syntax:
 * <pre>
 * filename ::= [substring[param[substring]]]*
 * substring ::= characters that will be written directly to the filename
 * param     ::= [ '0' DIGIT ]?[ '*' | '?' ]
 * </pre>
 */
public class FilePS implements CreatePS<PrintStreamWrapper> {
    /**
     * Special names are matched exactly before any file access, so "/dev/null" discards output on
     * every platform and no file named "-" or "-2" can be written.
     */
    private static final String STD_IN_OUT = "-";
    private static final String STD_ERR = "-2";
    private static final String DEV_NULL = "/dev/null";
    
    /**
     *Logger
     */
    final static Log log = LogFactory.getLog(FilePS.class);
    /**
     * fnameParts[0]: start of filename
     * fnameParts[1]: goes after the [0]th parameter
     */
    String[] fnameParts;
    /**
     * paramPositions[0]: index of the parameter substituted at the first wildcard
     */
    int[] paramPositions;
    /**
     * 0 means to create filenames without left padding
     * otherwise params are left padded with zeros to reach this length
     */
    int[] paramPaddedWidth;

    /**
     * The real constructor
     *
     * @param	name	Pattern for file names
     */
    public FilePS(String name) {
        if (log.isDebugEnabled()) {
            log.debug("Construct " + name);
        }

        // Only whether each wildcard is present matters here; sp is used again below to decide how
        // '?' is numbered.
        int sp = name.indexOf('*');
        int qp = name.indexOf('?');
        if (sp == -1 && qp == -1) {
            if (log.isTraceEnabled()) {
                log.trace("No WC, use plain filename");
            }
            // Plain name: one part and no parameters, so getPSname accepts only a null or empty
            // parameter array.
            fnameParts = new String[]{name};
            paramPositions = new int[0];
            paramPaddedWidth = new int[0];
            return;
        }

        if (log.isTraceEnabled()) {
            log.trace("Parse parameters");
        }

        List<String> fnp = new ArrayList<>();
        List<Integer> ppos = new ArrayList<>();
        List<Integer> ppwd = new ArrayList<>();

        int i = 0;
        // Next index for '?' parameters; 0 is kept for the unique part ID.
        int pp = 1;
        while (i < name.length()) {

            int end = name.length();

            // Both searches restart at i; end becomes the nearer wildcard, or the name's length
            // when none is left.
            int p = name.indexOf('*', i);
            int q = name.indexOf('?', i);
            if (p != -1 && (p < q || q == -1)) {
                end = p;
            } else if (q != -1 && (q < p || p == -1)) {
                end = q;
            }

            String ss = name.substring(i, end);
            // The width digits sit right before the wildcard, e.g. "out-03*.sdf" gives the literal
            // "out-"; a "0N" with no wildcard after it, or a '0' before a non-digit, stays in the name.
            if (end < name.length()
                    && ss.length() >= 2
                    && ss.charAt(ss.length() - 2) == '0' && Character.isDigit(ss.charAt(ss.length() - 1))) {
                // Strip the "0N" padding specifier from the literal part
                ss = ss.substring(0, ss.length() - 2);
            }
            if (log.isTraceEnabled()) {
                log.trace("Next position: " + end
                        + " p: " + p
                        + " q: " + q
                        + " i: " + i
                        + " fnp: " + ss);
                if (end < name.length()) {
                    log.trace("..charAt(" + end + ")=" + name.charAt(end));
                }
            }
            fnp.add(ss);
            // Skip the wildcard character itself.
            i = end + 1;

            if (end < name.length()) {
                // Parameter found
                if (end == p && !ppos.contains(0)) { //1st '*' is the unique part ID
                    ppos.add(0);
                } else if (end == q && sp == -1 && !ppos.contains(0)) {//1st '?' used as uniq part ID
                    ppos.add(0);
                } else {
                    ppos.add(pp++);
                }

                // The width is the one character before the wildcard, e.g. "out-03*.sdf" with
                // param 7 gives "out-007.sdf".
                if (end >= 2
                        && name.charAt(end - 2) == '0' && Character.isDigit(name.charAt(end - 1))) {
                    // "0N" found: pad to N characters
                    ppwd.add(name.charAt(end - 1) - '0');
                } else {
                    // No number found: plain filenames wanted
                    ppwd.add(0);
                }
            }
        }
        // Invariant: fnameParts.length == paramPositions.length + 1, which getPSname, toString and
        // setMaxParamCount rely on.
        if (fnp.size() == ppos.size()) {
            // Pattern ends with a wildcard: keep an empty part after it
            fnp.add("");
        }
        fnameParts = VectorUtils.toStringArray(fnp);
        paramPositions = VectorUtils.toIntArray(ppos);
        paramPaddedWidth = VectorUtils.toIntArray(ppwd);
        if (log.isTraceEnabled()) {
            log.trace("fnameParts: " + ArrayUtils.sel(fnameParts));
            log.trace("paramPositions: " + ArrayUtils.sel(paramPositions));
            log.trace("paramPaddedWidthL: " + ArrayUtils.sel(paramPaddedWidth));
        }
    }

    @Override
    public PrintStreamWrapper getPS() throws IOException {
        // Works only once no parameters remain, e.g. after setMaxParamCount(0); with parameters
        // left, getPSname reads the length of this null array.
        return getPS((int[]) null);
    }

    @Override
    public PrintStreamWrapper getPS(int i) throws IOException {
        return getPS(new int[]{i});
    }

    @Override
    public PrintStreamWrapper getPS(int i, int j) throws IOException {
        return getPS(new int[]{i, j});
    }

    @Override
    public String getHelpString() {
        return "  Output file name can be specified using a string. Characters '*' and '?' are\n"
                + "  handled specially: The application might be able to distribute the output into\n"
                + "  several files (parts). Apart from the unique part ID more - not necessarily\n"
                + "  uniqe - identifier(s) might be available. Characters '*' and '?' might can be\n"
                + "  used to request spliting and specify file name generation.\n"
                + "  - If no '*' or '?' is given then the output will be a single file with\n"
                + "    the specified name.\n"
                + "  - First occurence of '*' or if it is not present, first occurence of '?'\n"
                + "    will be substituted with the uniqe part ID\n"
                + "  - Further occurence(s) of '*' and '?' will be substituted with the further\n"
                + "    id(s).\n"
                + "  - Use 0[0-9][*|?] to left pad the substitution with '0' character(s) to\n"
                + "    the desired length\n"
                + "  - Extra, not used '*' and '?' characters will be substituted with '_'\n"
                + "    characters.";

    }

    @Override
    public int getParamCount() {
        // One parameter per wildcard: "a*b*" gives 2, the part ID and the next id.
        return paramPositions.length;
    }

    /**
     * Select only a few parameters. Other parameters will be "concatenated"
     *
     * @param	n	maximum number of parameters to keep
     */
    @Override
    public void setMaxParamCount(int n) {
        if (log.isDebugEnabled()) {
            log.debug("setMaxParamCount to " + n);
        }
        if (n >= paramPositions.length) {
            return;
        }

        String[] newFnameParts = new String[n + 1];
        int[] newParamPositions = new int[n];
        int[] newParamPaddedWidth = new int[n];

        newFnameParts[0] = fnameParts[0];
        int p = 0;
        // A dropped wildcard becomes '_' and its following literal joins the previous part, losing
        // its padding. Example: "a*b?c" with n=1 gives "a*b_c"; with n=0 it gives the plain name
        // "a_b_c".
        for (int i = 0; i < paramPositions.length; i++) {
            // Parameters are kept by their index, not by their place in the pattern.
            if (paramPositions[i] >= n) {
                if (newFnameParts[p] == null) {
                    newFnameParts[p] = "";
                }
                newFnameParts[p] += "_" + fnameParts[i + 1];
            } else {
                newParamPositions[p] = paramPositions[i];
                newParamPaddedWidth[p] = paramPaddedWidth[i];
                newFnameParts[p + 1] = fnameParts[i + 1];
                p++;
            }
        }
        fnameParts = newFnameParts;
        paramPositions = newParamPositions;
        paramPaddedWidth = newParamPaddedWidth;
        if (log.isTraceEnabled()) {
            log.trace("fnameParts: " + ArrayUtils.sel(fnameParts));
            log.trace("paramPositions: " + ArrayUtils.sel(paramPositions));
            log.trace("paramPaddedWidthL: " + ArrayUtils.sel(paramPaddedWidth));
        }
    }

    /**
     * Print "pattern", may not be the same as original filename
     *
     * @return	String that contains non-orthogonal used '*' and '?'s
     */
    @Override
    public String toString() {
        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < fnameParts.length; i++) {
            ret.append(fnameParts[i]);
            if (i < paramPositions.length) {
                if (paramPaddedWidth[i] > 0) {
                    ret.append('0');
                    ret.append(paramPaddedWidth[i]);
                }
                // Every parameter 0 prints as '*' and every other as '?', so the result can differ
                // from the pattern given.
                if (paramPositions[i] == 0) {
                    ret.append('*');
                } else {
                    ret.append('?');
                }
            }
        }
        return ret.toString();
    }

    @Override
    public PrintStreamWrapper getPS(int[] param) throws IOException {
        return new PrintStreamWrapper(printStream(getPSname(param)), true);
    }

    /**
     * Open stream to file
     * <p>
     * If location is "-" then System.out, shielded from closing, will be used.
     * If location is "-2" then System.err, shielded from closing, will be used.
     * If location is "/dev/null" then a stream discarding all output will be used.
     *
     * @param	location	Where to print something
     * @return	print stream
     */
    public static PrintStream printStream(String location) throws FileNotFoundException {
        Objects.requireNonNull(location);
        // Autoflush is off; text is encoded as UTF-8 whatever the platform default.
        return new PrintStream(outputStream(location), false, StandardCharsets.UTF_8);
    }

    /**
     * Open output stream to file
     * <p>
     * If location is "-" then System.out, shielded from closing, will be returned.
     * If location is "-2" then System.err, shielded from closing, will be returned.
     * If location is "/dev/null" then a stream discarding all output will be returned.
     *
     * @param	location	Where to write something
     * @return	output stream to file
     */
    public static OutputStream outputStream(String location) throws FileNotFoundException {
        Objects.requireNonNull(location);

        OutputStream stream;
        switch (location) {
            case STD_IN_OUT:
                // Shielded, so closing the returned stream only flushes and System.out stays open
                // for later writers.
                stream = new CloseShieldOutputStream(System.out);
                break;
            case STD_ERR:
                stream = new CloseShieldOutputStream(System.err);
                break;
            case DEV_NULL:
                stream = OutputStream.nullOutputStream();
                break;
            default:
                // Creates or truncates the file; FileNotFoundException if it cannot be opened.
                stream = new BufferedOutputStream(new FileOutputStream(location));
                break;
        }
        return stream;
    }

    /**
     * Convert parameter "values" to output filename
     *
     * @param	param	array of parameter values actually being used
     * @return	file name written from parameters and extra characters
     */
    String getPSname(int[] param) {
        if (log.isDebugEnabled()) {
            log.debug("getPSname: " + ArrayUtils.sel(param));
        }

        // A pattern without parameters takes null or an empty array; otherwise param needs one
        // entry per wildcard, though only param[paramPositions[i]] is read.
        if (paramPositions.length == 0) {
            if (param != null && param.length > 0) {
                throw new IndexOutOfBoundsException();
            }
        } else if (paramPositions.length != param.length) {
            throw new IndexOutOfBoundsException();
        }

        StringBuilder ret = new StringBuilder();
        for (int i = 0; i < fnameParts.length; i++) {
            ret.append(fnameParts[i]);
            if (i < paramPositions.length) {
                String s = String.valueOf(param[paramPositions[i]]);
                if (paramPaddedWidth[i] > 0) {
                    // Zeros are added only up to the width and longer values are never cut: width
                    // 3 turns 7 into "007" and leaves 1234 as "1234".
                    for (int j = paramPaddedWidth[i]; j > s.length(); j--) {
                        ret.append('0');
                    }
                }
                ret.append(s);
            }
        }

        if (log.isTraceEnabled()) {
            log.trace("PS name: " + ret);
        }

        return ret.toString();
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("Not supported yet.");
    }


    /**
     * Lets System.out and System.err be handed out like owned streams: close only flushes.
     */
    private static class CloseShieldOutputStream extends OutputStream {

        private final OutputStream outputStream;

        CloseShieldOutputStream(OutputStream outputStream) {
            this.outputStream = outputStream;
        }

        @Override
        public void write(int b) throws IOException {
            // Only this write is overridden, so array writes reach the wrapped stream one byte at
            // a time through OutputStream's defaults.
            outputStream.write(b);
        }

        @Override
        public void flush() throws IOException {
            outputStream.flush();
        }

        @Override
        public void close() throws IOException {
            outputStream.flush();
        }
    }
}
