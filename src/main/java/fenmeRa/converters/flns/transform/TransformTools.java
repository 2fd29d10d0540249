package fenmeRa.converters.flns.transform;

import dsp.common.Shape;

import java.util.ArrayList;
import java.util.List;

public class TransformTools {

	public static int getMask(int simdInOrigSize, int simdSize) {
		/*
		 * Returns mask for allmost empty simd group in case that simd 
		 * size does not divide dim in original shape evenly
		 * returns 0xfff... if unusued remainder part of last group is 0
		 * else returns remainder mask
		 */
		if (simdInOrigSize % simdSize == 0)
			return 0xffffffff;
		// The low (remainder) bits are set, one per used lane of the last group. E.g. 70 and 32
		// give remainder 6 and mask 0x3f. A zero simdSize throws.
		int mask = (1<<(simdInOrigSize % simdSize))-1;
		return mask;		
	}

	/**
	 * Splits dims 1..n-1 into runs of adjacent dims, and dim 0 is never in any run. simdIn and
	 * simdOut are zero-based against these one-based dims.
	 */
	public static List<List<Integer>> getListOfUnitableDims(Shape inDims, List<Integer> permuteList, int simdIn, int simdOut) {
		List<Integer> unitableList;
		List<List<Integer>> listOfUnitableDims = new ArrayList<>();
		int idx = 1;
		while (idx < inDims.getNumOfDim()){
			unitableList = new ArrayList<>();
			boolean onOfTheDimsInListIsNotOne = false;
			boolean simdIdxInList = false;
			while (idx < inDims.getNumOfDim()){
				// The first dim of a run is always taken, so each outer pass advances idx and the
				// loop ends.
				if (unitableList.size() == 0 ){
					/*dont check first dim - can uniting dims*/	
					unitableList.add(idx);
					onOfTheDimsInListIsNotOne = onOfTheDimsInListIsNotOne || inDims.getDimSizes(idx)!=1 ;
					simdIdxInList = (idx == simdIn+1) || (idx == simdOut+1);
					idx++;
					continue;	
				}
				else if  ((simdIn != simdOut && ((idx == simdIn+1) || (idx == simdOut+1)) && 
							(onOfTheDimsInListIsNotOne || simdIdxInList)) ||
						  (simdIn != simdOut && simdIdxInList && (inDims.getDimSizes(idx)!=1) ||
						  ((!dimsInListSeqOrOnes (unitableList,idx,permuteList, inDims) && inDims.getDimSizes(idx)!=1 &&	onOfTheDimsInListIsNotOne)))){
					break; /*cant offer dims to the unitable list - if not sequential in permute list*/
				}
				onOfTheDimsInListIsNotOne = onOfTheDimsInListIsNotOne || (inDims.getDimSizes(idx)!=1);
				unitableList.add(idx);
				simdIdxInList = simdIdxInList || (idx == simdIn+1) || (idx == simdOut+1);
				idx++;
			}
			listOfUnitableDims.add(unitableList);	
		}
		return listOfUnitableDims;
	}

	/**
	 * A size-1 dim extends the chain only if it follows the chain end in permuteList. A dim of any
	 * other size restarts the chain at itself.
	 */
	private static boolean  dimsInListSeqOrOnes (List<Integer> unitableList,int idx,List<Integer> permuteList, Shape inDims) { 
		// return true if each dim in unitableList shape == 1 
		// or its permute list idx (before transformation) is sequential
		// otherwise return false
		int lastDimInSeq = 0;
		for (int dim: unitableList){
			if (inDims.getDimSizes(dim)!=1)
				lastDimInSeq = dim;
			else {
				if (permuteList.indexOf(dim-1)==permuteList.indexOf(lastDimInSeq-1)+1)
					lastDimInSeq = dim;
			}
		}
		boolean dimsInListSeqOrOnes = (permuteList.indexOf(idx-1)==permuteList.indexOf(lastDimInSeq-1)+1);
		return dimsInListSeqOrOnes;
	}

	public static List<List<Integer>> getListOfUnitableDimsOfSize1(Shape inDims, int simdIn, int simdOut) {
		List<Integer> dummyPermutelist = new ArrayList<Integer>();
		// With this descending list no dim ever follows a lower one, so each run holds at most one
		// dim whose size is not 1.
		for (int i = inDims.getNumOfDim()-1; i>=0; i--)
			dummyPermutelist.add(i);
		return getListOfUnitableDims(inDims, dummyPermutelist, simdIn, simdOut);
	}

	public static List<Integer> getListOfSliceableDims(Shape inDims, int simdIn, int simdOut) {
		List<Integer> sliceableList = new ArrayList<>();
		for (int i = 0; i< inDims.getNumOfDim(); i++){
			sliceableList.add(i);
		}
		return sliceableList;
	}

}
