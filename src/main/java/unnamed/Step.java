/*
 * Holds a pair of data characters and a finder pattern, with equality and hashing over those three
 * that accept nulls. The boolean flag takes no part in equals, hashCode or toString.
 */
package unnamed;

import com.google.zxing.oned.rss.DataCharacter;
import com.google.zxing.oned.rss.FinderPattern;

final class Step {
	
	private final DataCharacter left;
	private final DataCharacter right;
	private final FinderPattern finderPattern;
	private final boolean flag;
	
	Step(DataCharacter left, DataCharacter right, FinderPattern finderPattern, boolean flag) {
		this.left = left;
		this.right = right;
		this.finderPattern = finderPattern;
		this.flag = flag;
	}
	
	private static int hashOf(Object o) {
		return o == null ? 0 : o.hashCode();
	}
	
	private static boolean equalOr(Object o1, Object o2) {
		return o1 == null ? o2 == null : o1.equals(o2);
	}
	
	DataCharacter getLeft() {
		return left;
	}
	
	DataCharacter getRight() {
		return right;
	}
	
	FinderPattern getFinderPattern() {
		return this.finderPattern;
	}
	
	public boolean isLeaf() {
		// A leaf has no right character. For any step after the first, SequenceEncoder then writes
		// only the left id.
		return this.right == null;
	}
	
	public boolean equals(Object obj) {
		boolean result = false;
		if(obj instanceof Step) {
			Step that = (Step)obj;
			if(equalOr(this.left, that.left) && equalOr(this.right, that.right) && equalOr(this.finderPattern, that.finderPattern)) {
				result = true;
			}
		}
		return result;
	}
	
	public int hashCode() {
		// Equal steps hash alike, and XOR also gives a step and its left/right swap the same hash.
		return hashOf(left) ^ hashOf(right) ^ hashOf(finderPattern);
	}
	
	public String toString() {
		// Prints the finder pattern's value rather than the object.
		return new StringBuilder()
			.append("[ ")
			.append(left)
			.append(" , ")
			.append(right)
			.append(" : ")
			.append(finderPattern == null ? "null" : finderPattern.getValue())
			.append(" ]")
			.toString();
	}
	
}
