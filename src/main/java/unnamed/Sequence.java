/*
 * Holds a copied list of steps with a limit and an ordered flag. Equality and hash use the steps
 * and the flag but ignore the limit.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

final class Sequence {
	
	private final List<Step> items;
	private final int limit;
	private final boolean ordered;
	
	Sequence(List<Step> items, int limit, boolean ordered) {
		this.items = new ArrayList<>(items);
		this.limit = limit;
		this.ordered = ordered;
	}
	
	List<Step> getItems() {
		// Returns the internal copy, so changes made through it alter equality and hash.
		return this.items;
	}
	
	boolean matches(List<Step> thatItems) {
		// Compares only the steps and ignores the ordered flag that equals also checks.
		return this.items.equals(thatItems);
	}
	
	int getLimit() {
		return this.limit;
	}
	
	public boolean equals(Object obj) {
		boolean result = false;
		if(obj instanceof Sequence) {
			Sequence that = (Sequence)obj;
			if(this.items.equals(that.getItems()) && (this.ordered == that.ordered)) {
				result = true;
			}
		}
		return result;
	}
	
	public int hashCode() {
		return items.hashCode() ^ Boolean.valueOf(this.ordered).hashCode();
	}
	
	public String toString() {
		return new StringBuilder()
			.append("{ ")
			.append(items)
			.append(" }")
			.toString();
	}
	
}
