/*
 * Parses a comma-separated range specification into a membership test for integers. The
 * constructor fills four kinds of state: an all flag, a lower open limit for "-n" meaning every
 * value up to n, an upper open limit for "n-" meaning every value from n, and a list holding
 * single values and expanded closed intervals. contains checks these in turn and toString writes
 * them back in the same syntax; the other IntegerSet members throw.
 */
package beldetia.clustering.jklustor.util;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents a set of integers which is defined by a range definition. For example
 * 10,1-3,5- Should corresponds to element of integers {1,2,3,5,10,...}
 * 
 * The single values and the intervals could be overlapped. Whw elements were added really only once.
 * 
 * The class doesnt implement the whole IntegerSet interface.
 */
public class RangeIntegerSet implements IntegerSet {

	/**
	 * Set only by the "all" spec; it makes contains true for every value.
	 */
	boolean all = false;
	/**
	 * lo and ho tell whether ll and hl hold a limit; ll is the inclusive top of a "-n" piece and
	 * hl the inclusive bottom of an "n-" piece.
	 */
	boolean lo = false, ho = false;
	int ll = 0, hl = 0;


	/**
	 * Created on the first single value or closed interval; it stays null for specs made only of
	 * open limits, and for "none" or "all".
	 */
	IntegerSet singleValues = null;

	public RangeIntegerSet(String range) {

		Log log = LogFactory.getLog(RangeIntegerSet.class);
		if (log.isTraceEnabled()) {
			log.trace("Construct RangeIntegerSet(" + range + ")");
		}

		// With "none" every flag stays false and no list exists, so contains is always false and
		// toString returns an empty string.
		if (range.equalsIgnoreCase("none")) {
			if (log.isTraceEnabled()) {
				log.trace("NONE selected");
			}
			return;
		}

		if (range.equalsIgnoreCase("all")) {
			if (log.isTraceEnabled()) {
				log.trace("ALL selected");
			}
			this.all = true;
			return;
		}

		String specifiers[] = range.split(",");
		if (log.isTraceEnabled()) {
			log.trace("Specifiers recognized:");
			for (int i = 0; i < specifiers.length; i++) {
				log.trace(specifiers[i]);
			}
		}

		for (int i = 0; i < specifiers.length; i++) {
			String s = specifiers[i];
			// hiphen test
			if (s.indexOf('-') < 0) {
				// Integer.parseInt throws NumberFormatException for pieces such as "" or "a",
				// which aborts the whole construction.
				int v = Integer.parseInt(s);
				if (singleValues == null) {
					singleValues = new SimpleIntegerSet();
				}
				singleValues.add(v);
				if (log.isTraceEnabled()) {
					log.trace("Single value added: " + v);
				}
			} else {
				// For "5-" split drops the trailing empty string and yields one part; endsWith
				// confirms the hyphen came last.
				String ss[] = s.split("-");
				if (ss.length == 1) {
					if (!s.endsWith("-")) {
						throw new UnsupportedOperationException();
					}

					// nyitottat adtak meg
					int n = Integer.parseInt(ss[0]);
					// Keeps the smallest start, since the union of two upward ranges starts at the
					// lower one: "7-,5-" leaves hl = 5.
					if (!ho || n < hl) {
						ho = true;
						hl = n;
						if (log.isTraceEnabled()) {
							log.trace("Higher open new limit: " + hl);
						}
					}
				} else {
					// Three or more parts, e.g. "1-2-3", are rejected; a negative number such as
					// "-3" always reads as a lower open limit here, never as a single value.
					if (ss.length != 2) {
						throw new UnsupportedOperationException();
					}
					if (s.startsWith("-")) {
						int n = Integer.parseInt(ss[1]);
						// Keeps the largest end for the same reason: "-3,-7" leaves ll = 7.
						if (!lo || n > ll) {
							lo = true;
							ll = n;
							if (log.isTraceEnabled()) {
								log.trace("Lower open new limit: " + ll);
							}
						}
					} else {
						// this is a right interval, add it

						int n1 = Integer.parseInt(ss[0]);
						// A reversed interval such as "5-3" adds nothing, because the loop below
						// never runs.
						int n2 = Integer.parseInt(ss[1]);

						if (singleValues == null) {
							singleValues = new SimpleIntegerSet();
						}
						// Already stored values are skipped, so "1-3,2-4" stores 1, 2, 3, 4 once
						// each; every contains call scans the list.
						for (int ii = n1; ii <= n2; ii++) {
							if (!singleValues.contains(ii)) {
								singleValues.add(ii);
							}
						}

						if (log.isTraceEnabled()) {
							log.trace("Interval added: " + n1 + "-" + n2);
						}
					}
				}
			}
		}
	}

	/**
	 * With "10,1-3,5-": 7 is found through hl = 5, 2 through the list, and 4 matches nothing and
	 * returns false.
	 */
	public boolean contains(int value) {
		if (all) {
			return true;
		}
		if (lo && value <= ll) {
			return true;
		}
		if (ho && value >= hl) {
			return true;
		}
		if (singleValues != null && singleValues.contains(value)) {
			return true;
		}

		return false;
	}

	@Override
	public String toString() {
		if (all) {
			return "all";
		}

		// Writes the lower limit first, then the listed values in insertion order, then the upper
		// limit; values covered by a limit still appear in the list part.
		StringBuilder ret = new StringBuilder();
		if (lo) {
			ret.append("-" + ll);
		}
		// itt a sok konkrét
		if (singleValues != null) {
			for (int i = 0; i < singleValues.size(); i++) {
				if (ret.length() > 0) {
					ret.append(',');
				}
				ret.append(singleValues.get(i));
			}
		}
		if (ho) {
			if (ret.length() > 0) {
				ret.append(',');
			}
			ret.append(hl + "-");
		}
		return ret.toString();
	}

    /**
     * These members throw UnsupportedOperationException, so a RangeIntegerSet can only be queried
     * through contains and toString.
     */
    public int size() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void add(int value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int get(int index) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public boolean remove(int value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int removeFirst() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int removeLast() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int indexOf(int value) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void removeAll() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void removeElementAt(int index) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public IntegerIterator iterator() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int[] toIntArray() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public int max() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void addInterval(int lowest, int highest) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void ensureCapacity(int itemCount, int itemRange) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
