/*
 * Rebuilds each CopySizeConstriansSb block after pairs of its dims are united, keeping its pad
 * lists and SIMD index aligned with the united shape. exec applies this through replaceAll between
 * dumps of the input and output graph.
 */
package fenmeRa.converters.flns.pad;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddUniteDimsAndSplitsToRemoveOnesConvertion;
import converter.stages.general.sizesconstrainsremovialconverters.SizeConstrainsTools;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Shape;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.List;

import services.graph.basic.NodeGraph;

public class PadFlnUniteDimsAndSplitsToRemoveOnesConvertion extends GenericAddUniteDimsAndSplitsToRemoveOnesConvertion {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, CopySizeConstriansSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }


    @Override
    protected SizeConstrainShapeInterface getShapeBoxAfterUnits(SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDim) {
        CopySizeConstriansSb newNode = new CopySizeConstriansSb((CopySizeConstriansSb)sizeConstrainShapeInterface);
        // The map is built from the shape before uniting, so simdInIdx is remapped from its
        // original position.
        List<Integer> mapFromOldDimToNewDim = SizeConstrainsTools.getMapFromOldDimToNewDim(newNode.getInPortData(0).mant.getDimSizes(), listOfUnitedDim);
        List<Integer> newPadBefore = new ArrayList<>(newNode.getParamData("prePadAfter").getIntList());
        List<Integer> newPadAfter = new ArrayList<>(newNode.getParamData("postPadAfter").getIntList());
        int newsimdIdx = mapFromOldDimToNewDim.get(newNode.getParamData("simdInIdx").getInt());

        for(Tuple2<Integer, Integer> unitedDim : listOfUnitedDim) {
            // Both pad lists are passed to uniteDimWithPrev with the larger index of each pair.
            int biggerDim = unitedDim.first > unitedDim.second ? unitedDim.first : unitedDim.second;
            boolean weTriedToUniteThePadIdx = newPadBefore.get(unitedDim.first) != 0 || newPadBefore.get(unitedDim.second) != 0 ||
                    newPadAfter.get(unitedDim.first) != 0 || newPadAfter.get(unitedDim.second) != 0;
            // The padded dim must not be among the united dims. This check runs only when the JVM
            // has assertions enabled.
            assert !weTriedToUniteThePadIdx: "one of the united dims is the Pad dim, which is not allowed";
            newPadBefore = Shape.uniteDimWithPrev(new Shape(newPadBefore), biggerDim).getDimSizes();
            newPadAfter = Shape.uniteDimWithPrev(new Shape(newPadAfter), biggerDim).getDimSizes();
        }

        newNode.setParamData("prePadAfter", newPadBefore);
        newNode.setParamData("postPadAfter", newPadAfter);
        newNode.setParamData("simdInIdx", newsimdIdx);
        newNode.fixToPaddedNoSlice();
        return newNode;
    }

}
