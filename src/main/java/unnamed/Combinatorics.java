/*
 * Counts the sequences of positive level values with the same total that are smaller at the first
 * level where they differ, using binomial for split counts and removing splits in which a level
 * exceeds the constraint.
 */
package unnamed;

public final class Combinatorics {
	
	// n choose k, dividing while multiplying to keep the intermediate values small
	private static int binomial(int n, int k) {
		int larger;
		int tmp;
		// Keeps the smaller of k and n-k as k. For example, binomial(5,2) gives 5*1/1=5, then
		// 5*4/2=10.
		if(n - k > k) {
			larger = n - k;
		}
		else {
			larger = k;
			k = n - k;
		}
		int result = 1;
		tmp = 1;
		for(;n > larger; n--) {
			result *= n;
			if(tmp <= k) {
				result /= tmp;
				tmp++;
			}
		}
		while(tmp <= k) {
			result /= tmp;
			tmp++;
		}
		return result;
	}
	
	public static int countSequences(int[] bandwidths, int constraint, boolean fromSource) {
		int numLevels = bandwidths.length;
		int sum = 0;
		for(int i : bandwidths) sum = i + sum;
		int result = 0;
		int restrict = 0;
		
		int chosen;
		for(int i = 0; i < numLevels - 1; i++) {
			restrict = 1 << i | restrict;
			int j;
			for(j = 1; j < bandwidths[i]; j++) {
				// Ways the remaining total sum-j can be split among the numLevels-i-1 later
				// levels, each at least 1.
				int m = binomial(sum - j - 1, numLevels - i - 2);
				
				if(fromSource && restrict == 0 && sum - j - (numLevels - i - 1) >= (numLevels - i - 1)) {
					m = m - binomial(sum - j - (numLevels - i), numLevels - i - 2);
				}
				
				if(numLevels - i - 1 > 1) {
					int b = 0;
					chosen = sum - j - (numLevels - i - 2);
					while(chosen > constraint) {
						b += binomial(sum - j - chosen - 1, numLevels - i - 3);
						chosen--;
					}
					// Any one of the later levels could be the one above the constraint.
					m -= (numLevels - 1 - i) * b;
				}
				else {
					if(sum - j > constraint) m--;
				}
				result += m;
				restrict = ~(1 << i) & restrict;
			}
			sum -= j;
		}
		
		return result;
	}
	
}
