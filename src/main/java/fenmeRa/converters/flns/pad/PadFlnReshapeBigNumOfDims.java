/*
 * Rebuilds each CopySizeConstriansSb block after a reshape unites its dims, moving its padding and
 * SIMD index onto the reshaped dims. exec applies this through replaceAll between dumps of the
 * input and output graph. getShapeBoxAfterReshape builds one replacement block from the reshape
 * that feeds it and the united dim pairs.
 */
package fenmeRa.converters.flns.pad;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddReshapesConvertion;
import converter.stages.general.sizesconstrainsremovialconverters.SizeConstrainsTools;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class PadFlnReshapeBigNumOfDims extends GenericAddReshapesConvertion {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, CopySizeConstriansSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected SizeConstrainShapeInterface getShapeBoxAfterReshape(Map<String, ReshapeSb> reshapeInputsMap,
                                                                  SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDims) {
        CopySizeConstriansSb origNode = (CopySizeConstriansSb) sizeConstrainShapeInterface;
        // The old-to-new dim map comes from the input shape before reshaping, so both simdInIdx
        // and the pad index are remapped from their original positions.
        List<Integer> mapFromOldDimToNewDim = SizeConstrainsTools.getMapFromOldDimToNewDim(origNode.getInPortData(0).mant.getDimSizes(), listOfUnitedDims);

        CopySizeConstriansSb newNode = new CopySizeConstriansSb((CopySizeConstriansSb) sizeConstrainShapeInterface);
        List<Integer> oldPadBefore = new ArrayList<>(origNode.getParamData("prePadAfter").getIntList());
        List<Integer> oldPadAfter = new ArrayList<>(origNode.getParamData("postPadAfter").getIntList());
        int newsimdIdx = mapFromOldDimToNewDim.get(origNode.getParamData("simdInIdx").getInt());

        // The new pad lists take the rank of the reshape output and start all zero, so they stay
        // aligned with the new shape.
        int newNumOfDims = reshapeInputsMap.get(newNode.getInPortName()).getOutShape().size();
        List<Integer> newPadBefore = new ArrayList<>(Collections.nCopies(newNumOfDims, 0));
        List<Integer> newPadAfter = new ArrayList<>(Collections.nCopies(newNumOfDims, 0));
        // Only one padded dim is carried over: a negative index leaves every entry zero. Otherwise
        // its before and after amounts move unchanged to the mapped dim. Example: before [0,0,2,0]
        // with dims 0 and 1 united maps dim 2 to dim 1, giving [0,2,0] for a three-dim reshape.
        int padIdx = PadDummyConvertion.getPadIdx(oldPadBefore, oldPadAfter);
        if (padIdx >= 0) {      // Recalc padding per new dim
            int newPadIdx = mapFromOldDimToNewDim.get(padIdx);
            newPadBefore.set(newPadIdx, oldPadBefore.get(padIdx));
            newPadAfter.set(newPadIdx, oldPadAfter.get(padIdx));
        }
        newNode.setParamData("prePadAfter", newPadBefore);
        newNode.setParamData("postPadAfter", newPadAfter);
        newNode.setParamData("simdInIdx", newsimdIdx);
        newNode.fixToPaddedNoSlice();

        return newNode;
    }

}
