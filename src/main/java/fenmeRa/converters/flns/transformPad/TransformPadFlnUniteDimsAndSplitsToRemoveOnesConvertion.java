/*
 * Rewrites a pad-and-copy node when the base class merges pairs of its input dimensions, for
 * example to remove size-one dims. The pad lists are merged the same way as the shape, and the
 * slice settings are reset.
 */
package fenmeRa.converters.flns.transformPad;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddUniteDimsAndSplitsToRemoveOnesConvertion;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Shape;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.List;

import services.graph.basic.NodeGraph;

public class TransformPadFlnUniteDimsAndSplitsToRemoveOnesConvertion extends GenericAddUniteDimsAndSplitsToRemoveOnesConvertion {
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, CopySizeConstriansSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected SizeConstrainShapeInterface getShapeBoxAfterUnits(SizeConstrainShapeInterface origNode, List<Tuple2<Integer, Integer>> listOfUnitedDim) {
        // The copy is edited, so the node passed in keeps its parameters.
        CopySizeConstriansSb newNode = new CopySizeConstriansSb((CopySizeConstriansSb) origNode);
        List<Integer> newPadBefore =  new ArrayList<>(newNode.getParamData("prePadAfter").getIntList());
        List<Integer> newPadAfter =  new ArrayList<>(newNode.getParamData("postPadAfter").getIntList());
        for (Tuple2<Integer, Integer> unitedDim: listOfUnitedDim) {
            // the higher of the two dims is merged into the one before it
            int biggerDim = (int) unitedDim.first > (int) unitedDim.second ?  (int) unitedDim.first : (int) unitedDim.second;
            // The check looks at both pad lists for both dims of the pair. Either dim having a
            // nonzero pad means the padded dim would be merged.
            boolean weTriedToUniteThePadIdx = newPadBefore.get(unitedDim.first)  != 0 ||  newPadBefore.get(unitedDim.second)  != 0 ||
                    newPadAfter.get(unitedDim.first)  != 0 ||  newPadAfter.get(unitedDim.second)  != 0;
            // Java asserts run only with assertions enabled; otherwise the merge proceeds even
            // when a padded dim is involved.
            assert (!weTriedToUniteThePadIdx) : "one of the united dims is the Pad dim, which is not allowed";

            // Each pair is applied to the list produced by the previous pair, and the two pad
            // lists are merged at the same index so they stay aligned.
            newPadBefore =  Shape.uniteDimWithPrev(new Shape(newPadBefore), biggerDim).getDimSizes();
            newPadAfter =  Shape.uniteDimWithPrev(new Shape(newPadAfter), biggerDim).getDimSizes();
        }
        newNode.setParamData("prePadAfter", newPadBefore);
        newNode.setParamData("postPadAfter", newPadAfter);
        // Slice parameters are reset instead of remapped, unlike the pad lists.
        newNode.fixToNoSlice();
        return newNode;
    }


}
