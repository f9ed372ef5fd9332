/*
 * Packs steps into a bit array of 12-bit node ids, most significant bit first. It takes the first
 * step's right character, then each later step's left and right characters.
 */
package unnamed;

import com.google.zxing.common.BitArray;

import java.util.List;

final class SequenceEncoder {
	
	// writes every node id of the steps as 12 bits, most significant bit first
	static BitArray encode(List<Step> steps) {
		
		int nBits = steps.size();
		nBits = nBits * 2 - 1;
		// nBits/2 is the last index. For example, 3 steps ending in a leaf give 5-1=4 ids, which
		// is 48 bits.
		if(steps.get(nBits / 2).getRight() == null) nBits--;
		nBits *= 12;
		BitArray bitBuffer = new BitArray(nBits);
		
		Step step;
		step = steps.get(0);
		int nodeId = step.getRight().getValue();
		for(int i = 11, bit = 0; i >= 0; i--, bit++) {
			if((nodeId & 1 << i) != 0) bitBuffer.set(bit);
		}
		
		for(int i = 1, bit = 12; i < steps.size(); i++) {
			step = steps.get(i);
			nodeId = step.getLeft().getValue();
			for(int j = 11; j >= 0; j--, bit++) {
				if((nodeId & 1 << j) != 0) bitBuffer.set(bit);
			}
			if(step.getRight() == null) continue;
			nodeId = step.getRight().getValue();
			for(int j = 11; j >= 0; j--, bit++) {
				if((nodeId & 1 << j) != 0) bitBuffer.set(bit);
			}
		}
		
		return bitBuffer;
		
	}
	
}
