/*
 * Argument-list helpers for command line processing. ProcessArguments keeps its arguments in a
 * LinkedList, and every successful fetch removes what it matched. So the fetch order decides which
 * option claims a value, and whatever is left at the end can be reported as unprocessed.
 */
package beldetia.clustering.jklustor.util;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Text helpers for command line processing.
 */
public class TextUtil {

    /**
     * A list of arguments from which options are fetched (and removed) one by one. What is left
     * after all fetches is the unprocessed remainder.
     */
    public static class ProcessArguments {

        /**
         * A private copy, so fetches never change the caller's array.
         */
        private final LinkedList<String> args = new LinkedList<String>();

        public ProcessArguments(String[] args) {
            this.args.addAll(Arrays.asList(args));
        }

        /**
         * Splits s on sep, skipping empty parts. For example "a=1;b=2" with ';' gives "a=1" and
         * "b=2".
         */
        public ProcessArguments(String s, char sep) {
            // Pattern.quote makes sep literal, so characters such as '.' or '|' split as written.
            // The empty check drops the parts left by doubled or leading separators, so "a;;b"
            // gives a and b.
            for (String p : s.split(java.util.regex.Pattern.quote(String.valueOf(sep)))) {
                if (!p.isEmpty()) {
                    args.add(p);
                }
            }
        }

        /**
         * Drops prefix and the separator after it, then splits the rest on sep. For example
         * "libmcs:a=1;b=2" with prefix "libmcs" and ':' gives one argument "a=1;b=2", while
         * "libmcs" alone gives none.
         */
        public ProcessArguments(String s, String prefix, char sep) {
            // When s does not start with prefix, the whole string is split.
            this(s.startsWith(prefix) ? s.substring(prefix.length()) : s, sep);
        }

        public boolean isEmpty() {
            return args.isEmpty();
        }

        /** Removes and returns the first argument. */
        public String fetchFirst() {
            // Throws NoSuchElementException when no arguments are left, so check isEmpty first.
            return args.removeFirst();
        }

        /** Removes the flag opt; true if it was present. */
        public boolean fetchSingleArgument(String opt) {
            // Only the first occurrence is removed.
            return args.remove(opt);
        }

        /**
         * Removes opt and the value after it and returns the value. Returns "" when opt is the last
         * argument and null when opt is absent.
         */
        public String fetchSingleArgumentWithParam(String opt) {
            int i = args.indexOf(opt);
            if (i < 0) {
                return null;
            }
            // Once opt is removed, its value moves to index i. Example: ["-o", "out", "-v"] with
            // "-o" removes both and returns "out", leaving ["-v"].
            args.remove(i);
            return i < args.size() ? args.remove(i) : "";
        }

        /**
         * Removes "key=value" and returns the value parsed as an int. Null when key is absent; a
         * malformed value is left in place so the caller can report it.
         */
        public Integer fetchIntegerValue(String key) {
            String v = findValue(key);
            try {
                // Values outside the int range also fail to parse and are left in place.
                return v == null ? null : removeValue(key, Integer.valueOf(v));
            } catch (NumberFormatException e) {
                return null;
            }
        }

        /** As fetchIntegerValue, for "true" or "false". */
        public Boolean fetchBooleanValue(String key) {
            String v = findValue(key);
            // Only the exact lowercase words count, so "TRUE" is left in place and gives null.
            if (!"true".equals(v) && !"false".equals(v)) {
                return null;
            }
            return removeValue(key, Boolean.valueOf(v));
        }

        /** As fetchIntegerValue, for a constant name of the enum type c. */
        public <E extends Enum<E>> E fetchEnumValue(String key, Class<E> c) {
            String v = findValue(key);
            try {
                // Enum.valueOf needs the exact constant name, case included.
                return v == null ? null : removeValue(key, Enum.valueOf(c, v));
            } catch (IllegalArgumentException e) {
                return null;
            }
        }

        private String findValue(String key) {
            for (String a : args) {
                // Matches on the key plus '=', so key "k" does not take "kk=1". With duplicates,
                // the first one wins.
                if (a.startsWith(key + "=")) {
                    return a.substring(key.length() + 1);
                }
            }
            return null;
        }

        private <T> T removeValue(String key, T value) {
            // Rebuilds the first matching argument and removes that one entry, so a repeated key
            // needs one fetch per occurrence.
            args.remove(key + "=" + findValue(key));
            return value;
        }
    }
}
