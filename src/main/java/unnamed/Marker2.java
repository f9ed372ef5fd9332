package unnamed;

import com.google.zxing.oned.rss.DataCharacter;

final class Marker2 extends DataCharacter {
	
	/**
	 * Starts at zero and only visit() raises it; nothing here resets it.
	 */
	private int visits;
	// associated branch
	private final Branch branch;
	
	Marker2(int first, int second, Branch branch) {
		super(first, second);
		this.branch = branch;
	}
	
	Branch getBranch() {
		return this.branch;
	}
	
	int getVisits() {
		return this.visits;
	}
	
	// record a visit
	void visit() {
		this.visits++;
	}
}
