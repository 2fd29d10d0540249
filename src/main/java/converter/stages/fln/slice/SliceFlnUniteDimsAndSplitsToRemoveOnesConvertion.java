/*
 * Rebuilds a CopySizeConstriansSb node after pairs of its dims are merged. Its inc, offset,
 * length, post-pad and pre-pad lists and its reference shape then follow the merged layout. Each
 * pair in listOfUnitedDim is applied in order, and the larger index of the pair is merged into the
 * dim before it.
 */
package converter.stages.fln.slice;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddUniteDimsAndSplitsToRemoveOnesConvertion;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Shape;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.List;

import services.graph.basic.NodeGraph;

public class SliceFlnUniteDimsAndSplitsToRemoveOnesConvertion extends GenericAddUniteDimsAndSplitsToRemoveOnesConvertion {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        this.writeInGraph(inGraph);

        NodeGraph outGraph = replaceAll(inGraph, CopySizeConstriansSb.class.getSimpleName());

        this.writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected SizeConstrainShapeInterface getShapeBoxAfterUnits(SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDim) {
        CopySizeConstriansSb newNode = new CopySizeConstriansSb(((CopySizeConstriansSb) sizeConstrainShapeInterface));

        // The shape is read from the copy's input port and merged along with the lists, so each
        // pair's full-copy check compares against the current layout.
        List<Integer> origShape = newNode.getInPortData(0).getMant().getDimSizes();
        List<Integer> newSliceInc = new ArrayList<>(newNode.getParamData("sliceInc").getIntList());
        List<Integer> newSliceOffset = new ArrayList<>(newNode.getParamData("sliceOffset").getIntList());
        List<Integer> newSliceLength = new ArrayList<>(newNode.getParamData("sliceLength").getIntList());
        List<Integer> newPostPadAfterSlice = new ArrayList<>(newNode.getParamData("postPadAfter").getIntList());
        List<Integer> newPrePadAfterSlice = new ArrayList<>(newNode.getParamData("prePadAfter").getIntList());

        for (Tuple2<Integer, Integer> unitedDim : listOfUnitedDim) {
            int biggerDim = unitedDim.first > unitedDim.second ? unitedDim.first : unitedDim.second;

            //no need to handle the cases but atleast notice that we tried uniting a slice idx
            boolean weTriedToUniteTheSliceIdx = newSliceInc.get(unitedDim.first) != 1 ||
                    newSliceInc.get(unitedDim.second) != 1 ||
                    newSliceOffset.get(unitedDim.first) != 0 ||
                    newSliceOffset.get(unitedDim.second) != 0 ||
                    !newSliceLength.get(unitedDim.first).equals(origShape.get(unitedDim.first)) ||
                    !newSliceLength.get(unitedDim.second).equals(origShape.get(unitedDim.second));
            assert !weTriedToUniteTheSliceIdx : "one of the united dims is the slice dim, which is not allowed";

            // Every list and the shape are merged at the same index in each pass, so later pairs
            // are read against the already merged lists and must use indices of that layout.
            newSliceInc = (Shape.uniteDimWithPrev(new Shape(newSliceInc), biggerDim)).getDimSizes();
            newSliceOffset = (Shape.uniteDimWithPrev(new Shape(newSliceOffset), biggerDim)).getDimSizes();
            newSliceLength = (Shape.uniteDimWithPrev(new Shape(newSliceLength), biggerDim)).getDimSizes();
            newPostPadAfterSlice = (Shape.uniteDimWithPrev(new Shape(newPostPadAfterSlice), biggerDim)).getDimSizes();
            newPrePadAfterSlice = (Shape.uniteDimWithPrev(new Shape(newPrePadAfterSlice), biggerDim)).getDimSizes();
            origShape = (Shape.uniteDimWithPrev(new Shape(origShape), biggerDim)).getDimSizes();
        }
        // The merged lists replace the copy's parameters, and the node passed in is left
        // unchanged.
        newNode.setParamData("sliceInc", newSliceInc);
        newNode.setParamData("sliceOffset", newSliceOffset);
        newNode.setParamData("sliceLength", newSliceLength);
        newNode.setParamData("postPadAfter", newPostPadAfterSlice);
        newNode.setParamData("prePadAfter", newPrePadAfterSlice);
        return newNode;
    }
}
