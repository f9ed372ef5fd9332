package unnamed;

import com.google.zxing.ResultPoint;

/**
 * Equality and hash use the id alone, so branches sharing an id but holding different weights or
 * edges count as the same key.
 */
public final class Branch {
	
	private final int id;
	private final int[] weights;
	private final ResultPoint[] edges;
	
	public Branch(int id, int[] weights, int slotA, int slotC, int range) {
		this.id = id;
		this.weights = weights;
		this.edges = new ResultPoint[] {
			new ResultPoint(slotA, range),
			new ResultPoint(slotC, range)
		};
	}
	
	public int getId() {
		return this.id;
	}
	
	public int[] getWeights() {
		return this.weights;
	}
	
	public ResultPoint[] getEdges() {
		return this.edges;
	}
	
	// identity based on id only
	public boolean equals(Object obj) {
		boolean result = false;
		if(obj instanceof Branch) {
			Branch that = (Branch)obj;
			if(this.id == that.id) {
				result = true;
			}
		}
		return result;
	}
	
	public int hashCode() {
		return this.id;
	}
	
}
