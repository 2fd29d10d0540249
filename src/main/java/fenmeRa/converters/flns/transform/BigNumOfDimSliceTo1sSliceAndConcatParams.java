package fenmeRa.converters.flns.transform;

import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.sb.blocks.CpPermutIntSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import dsp.etdmodel.newboxes.api.SliceParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * slices every non unity dim to ones except the biggest dims:
 * in case of simdin != simdout:
 *      only 1 biggest dim is kept, simdin and simdout are never picked as biggest
 * in case of simdin == simdout:
 *      up to 4 biggest dims are kept
 */
public class BigNumOfDimSliceTo1sSliceAndConcatParams extends GenericSliceAndConcatParams{

    /**
     * Takes the slice node whose dims are checked; the simd indices are read from its params on
     * every check.
     */
    public BigNumOfDimSliceTo1sSliceAndConcatParams(SizeConstrainSliceInterface origNode) {
        super(origNode);
    }


    /**
     * get how many of the biggest dimentions are kept from being sliced to ones
     */
    private int getNumOfBiggestDimIdx(List<Integer> dims,int simdIn,int simdOut){
        // The two branches are exclusive, so exactly one sets the count. Example: 5 dims with
        // simdIn 0 and simdOut 2 keeps min(3,1)=1; with simdIn equal to simdOut it keeps
        // min(5,4)=4.
        int numOfBiggestDims = 0;
        if(simdIn != simdOut){
            numOfBiggestDims = Math.min(dims.size() - 2,1);
        }
        if(simdIn == simdOut){
            numOfBiggestDims = Math.min(dims.size(),4);
        }
        return numOfBiggestDims;
    }

    private List<Integer> getBiggestDimIdx(List<Integer> dims,int simdIn,int simdOut){
        List<Integer> allBiggestDims = new ArrayList<>();
        List<Integer> dimsCopy = new ArrayList<>(dims);
        int numOfBiggestDims = getNumOfBiggestDimIdx(dims, simdIn, simdOut);

        // Index 0 is the batch dim, so simd indices are shifted by one. Marking both with -1 means
        // neither can win the strict comparison below.
        if(simdIn != simdOut){
            //this is for the case sliceing 1 dim
            //make sure that they are ignored
            dimsCopy.set(simdOut + 1,-1);
            dimsCopy.set(simdIn + 1,-1);
        }

        // Each pass picks the largest unmarked dim and then marks it with -1, so the same dim is
        // never picked twice.
        for(int i = 0;i < numOfBiggestDims;i++) {
            // If every candidate is already marked, index 0 (batch) is what gets recorded for this
            // pass.
            int biggestDimIdx = 0;
            int biggestDimSize = -1;
            //get the biggest dim idx (except simd out)
            for(int currIdx = 1; currIdx < dimsCopy.size();currIdx++){
                // The strict less-than keeps the lowest index when sizes tie.
                if( (biggestDimSize < dimsCopy.get(currIdx)) && (allBiggestDims.indexOf(currIdx) == -1)){
                    biggestDimIdx = currIdx;
                    biggestDimSize = dimsCopy.get(biggestDimIdx);
                }
            }

            //remove it for the next search
            dimsCopy.set(biggestDimIdx,-1);
            //append to list
            allBiggestDims.add(biggestDimIdx);
        }
        return allBiggestDims;
    }


    /**
     * dimension "dim" slice to elem one by one iff:
     * 1. its size is not 1
     * 2. it is not one of the biggest dims
     */
    @Override
    protected boolean sliceDimToOnesCond(int dim, List<Integer> inShape,int inInc,int outInc) {
        // The biggest dims are recomputed for each dim checked. They depend only on inShape and
        // the node's simd params.
        List<Integer> biggestDims = getBiggestDimIdx(inShape, origNode.getParamData("simdInIdx").getInt(), origNode.getParamData(CpPermutIntSb.outSimdIdx).getInt());
        // Dims of size 1 are never sliced, and neither are the kept biggest dims.
        return (inShape.get(dim) != 1) && (biggestDims.indexOf(dim) <= -1);
    }

    @Override
    protected boolean sliceBigDimToSmallerCond(int dim, List<Integer> inShape) {
        // This stage only slices dims to ones and never splits a dim into bigger chunks.
        return false;
    }

    /**
     * concat all in opposite order
     */
    @Override
    protected void initConcatParamsDefault(SizeConstrainSliceInterface origNode) {
        // The first key of the in-port map is taken as the main input, so the result depends on
        // that map's order.
        String mainInputName = origNode.getShapeBox().getInPortsMap().keySet().iterator().next();
        // With no slices there is nothing to concat, and no concat params are registered.
        if(listOfSlicesPerIdxPerInput.isEmpty() || listOfSlicesPerIdxPerInput.get(mainInputName).isEmpty()){
            return;
        }

        Map<Integer, List<SliceParams>> mainInputSlicesParams = listOfSlicesPerIdxPerInput.get(mainInputName);
        List<Integer> dimsList = new ArrayList<>(mainInputSlicesParams.keySet());
        // Concats are registered in reverse of the slice map's key order.
        Collections.reverse(dimsList);

        //the list is of permute order
        //we need to translate them to the original concat idxs
        List<Integer> permuteIdxs = ((ShapeBox)origNode).getParamData("permuteList").getIntList();

        // Example: permuteList [2,0,1] and slice dim 2 (dim 1 without batch). indexOf(1) is 2, so
        // the concat is on output dim 3.
        for(Integer dim : dimsList){
            //i + 1 because of the batch dim
            int newIndx = permuteIdxs.indexOf(dim - 1) + 1;
            // The number of concat inputs equals the number of slices made on that dim of the main
            // input.
            listOfConcatsPerIdx.put(dim,new ConcatParams(newIndx,listOfSlicesPerIdxPerInput.get(mainInputName).get(dim).size()));
        }
    }
}
