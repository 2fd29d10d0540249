/*
 * Reshapes the inputs of each CpPermutIntSb node down to at most two dims by uniting dims, then
 * rebuilds that permute node to match. exec runs the base replaceAll over those nodes between
 * writeInGraph and writeOutGraph. getShapeBoxAfterReshape rewrites the permute list through
 * getNewPermuteIdices, remaps both simd indices and recomputes the unitable dims from the reshaped
 * input.
 */
package fenmeRa.converters.flns.transform;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddReshapesConvertion;
import converter.stages.general.sizesconstrainsremovialconverters.SizeConstrainsTools;
import converter.stages.sb.blocks.CpPermutIntSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.SbData;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

/**
 * adds reshapes to the permute inputs so they have at most 2 dims
 */
public class GenericTransformFlnReshapeBigNumOfDims extends GenericAddReshapesConvertion{

    /**
     * adds reshapes before each permute node
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) {

        writeInGraph(inGraph);

        NodeGraph outGraph = replaceAll(inGraph, CpPermutIntSb.class.getSimpleName());

        writeOutGraph(outGraph);

        return outGraph;
    }

    @Override
    protected int setMaxNumOfDims(SizeConstrainShapeInterface origNode) {
        return 2;
    }

    //removes each united dim from the permute list and shifts the higher indices down
    protected static List<Integer> getNewPermuteIdices(List<Tuple2<Integer,Integer>> listOfUnitedDim,List<Integer> origPermuteList,int simdIn,int simdOut){
        List<Integer> newPermList = new ArrayList<>(origPermuteList);

        // Shape indices count the batch dim at 0 while permute entries do not, hence the +1 here
        // and the dimToRemove - 1 lookups below.
        int simdInTemp = simdIn + 1;

        for(Tuple2<Integer,Integer> unitedDim : listOfUnitedDim){
            int dimToRemove = unitedDim.first;
            // When the simd dims differ and the pair starts at the simd-in dim, the pair's second
            // dim is removed instead, so the simd-in entry stays in the list.
            if(simdIn != simdOut){
                if(simdInTemp == unitedDim.first){
                    dimToRemove = unitedDim.second;
                }
            }

            //remove curr idx
            newPermList.remove(newPermList.indexOf(dimToRemove-1));

            // Keeps simdInTemp on the simd-in dim as lower dims are removed, so later pairs
            // compare against its shifted position.
            if(simdInTemp > dimToRemove){
                simdInTemp--;
            }

            // Example: permute [2,0,1] with pair (1,2) and equal simd dims removes entry 0, giving
            // [2,1], then shifts entries above 0 down, giving [1,0].
            for(int i = 0; i < newPermList.size(); i++){
                if(newPermList.get(i) > dimToRemove - 1){
                    newPermList.set(i,newPermList.get(i) - 1);
                }
            }
        }
        return newPermList;
    }

    @Override
    protected SizeConstrainShapeInterface getShapeBoxAfterReshape(Map<String, ReshapeSb> reshapeInputsMap, SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDims) {
        CpPermutIntSb newNode = new CpPermutIntSb((CpPermutIntSb)sizeConstrainShapeInterface);

        //reset simd dims
        List<Integer> mapFromOldDimToNewDim =
                SizeConstrainsTools.getMapFromOldDimToNewDim(newNode.getInPortData(0).mant.getDimSizes(), listOfUnitedDims);

        // These three lines read the node's old simd indices and permute list, so they must run
        // before the setParamData calls overwrite them; the map takes shape indices, hence +1 in
        // and -1 out.
        List<Integer> newPermuteIndexs = getNewPermuteIdices(listOfUnitedDims,newNode.getPermuteIndexs(),newNode.getInSimdIdx(),newNode.getOutSimdIdx());
        int newSimdIn = mapFromOldDimToNewDim.get(newNode.getInSimdIdx() + 1) - 1;
        int newSimdOut = mapFromOldDimToNewDim.get(newNode.getOutSimdIdx() + 1) - 1;
        newNode.setParamData("permuteList", newPermuteIndexs);
        newNode.setParamData("simdInIdx",newSimdIn);
        newNode.setParamData(CpPermutIntSb.outSimdIdx,newSimdOut);

        //recalc unitable dims after the reshape
        List<List<Integer>> newUnitableList = TransformTools.getListOfUnitableDims(((SbData) reshapeInputsMap.get(newNode.getInPortName())
                .getPortData(ReshapeSb.outPort)).getMant(), newNode.getParamData("permuteList").getIntList(),
                newNode.getParamData("simdInIdx").getInt(), newNode.getParamData(CpPermutIntSb.outSimdIdx).getInt());

        newNode.setListOfUnitableDims(newUnitableList);

        return newNode;
    }
}
