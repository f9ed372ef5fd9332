package unnamed;

import com.google.zxing.oned.rss.DataCharacter;
import com.google.zxing.oned.rss.FinderPattern;

final class Pair extends DataCharacter {
	
	/**
	 * Starts at zero and only visit() raises it; nothing here resets it.
	 */
	private int visits;
	// associated finder pattern
	private final FinderPattern finderPattern;
	
	Pair(int first, int second, FinderPattern finderPattern) {
		super(first, second);
		this.finderPattern = finderPattern;
	}
	
	FinderPattern getFinderPattern() {
		return this.finderPattern;
	}
	
	int getVisits() {
		return this.visits;
	}
	
	// record a visit
	void visit() {
		this.visits++;
	}
}
