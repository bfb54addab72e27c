package beldetia.clustering.jklustor.backend.oa;

/**
 * Select level
 */
public class OALevelSelect {
	boolean upper=false;
	boolean lower=false;
	int dist=0;

	//These are fixed levels
	public static final OALevelSelect LOWEST=new OALevelSelect(false,true,0);
	public static final OALevelSelect HIGHEST=new OALevelSelect(true,false,0);

	/**
	 * Default constructor with some reasonable default fields
	 *
	 */
	private OALevelSelect() {
	}

	/**
	 * Constructor with predetermined fields
	 *
	 * @param	upper	Select level counting downwards from upmost level
	 * @param	lower	Select level counting upwards from lowest level
	 * @param	dist	Distance (number of levels) from selected level
	 */
	private OALevelSelect(boolean upper, boolean lower,int dist) {
		this.upper=upper;
		this.lower=lower;
		this.dist=dist;
	}

	/**
	 * Get level that should be used
	 *
	 * @param	levelCount	Number of HC levels
	 * @return	Level to be used, -1 means undefined
	 */
	public int getLevel(int levelCount) {
		// Results stay within 1..levelCount-1 when levelCount >= 2; e.g. levelCount 10 and dist 2
		// give 7 for upper and 3 for lower.
		if (upper) {
			return Math.max(levelCount - dist - 1, 1);
		} else if (lower) {
			return Math.min(levelCount - 1, 1 + dist);
		}
		return -1;
	}

	/**
	 * Check select statement
	 *
	 * @param	s	Select statement, e.g. "lower+1"
	 * @return	true if select statement is accepted (correct syntax)
	 */
	public static boolean checkSelectStatement(String s) {
		return parseStatement(s) != null;
	}

	/**
	 * Parse select statement
	 *
	 * @param	s	Select statement, e.g. "lower+1"
	 * @return	select statement if correct syntax else null
	 */
	public static OALevelSelect parseStatement(String s) {
		OALevelSelect ret = null;
		String sel = null; //select string
		String num = null; //number string (control)

		int ip = s.indexOf('+');
		int im = s.indexOf('-');
		// Splits at whichever of the first '+' and the first '-' comes later.
		int i = Math.max(ip, im);

		//Split selector name and optional distance
		if (i == -1) {
			sel = s;
		} else {
			sel = s.substring(0, i);
			num = s.substring(i + 1);
		}
		// Short and long names are synonyms; any other selector name is rejected.
		if (!sel.equals("f") && !sel.equals("fine")
				&& !sel.equals("finest") && !sel.equals("l")
				&& !sel.equals("lower") && !sel.equals("lowest")) {
			if (!sel.equals("r") && !sel.equals("rough")
					&& !sel.equals("roughest") && !sel.equals("u")
					&& !sel.equals("upper")) {
				return null;
			} else {
				ret = new OALevelSelect();
				ret.upper = true;
			}
		} else {
			ret = new OALevelSelect();
			ret.lower = true;
		}

		if (num != null) {
			try {
				// The sign is dropped, so "upper+2" equals "upper-2"; an empty or non-numeric
				// distance, as in "lower+", is rejected.
				ret.dist = Math.abs(Integer.parseInt(num));
			} catch (NumberFormatException e) {
				return null;
			}
		}

		return ret;
	}

	@Override
	public String toString() {
		String ret = null;
		if (upper) {
			ret = "upper";
			if (dist > 0) {
				ret += "-" + dist;
			}
		} else if (lower) {
			ret = "lower";
			if (dist > 0) {
				ret += "+" + dist;
			}
		}
		return ret;
	}
}
