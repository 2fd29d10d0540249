/*
 * Reshapes CopySizeConstrainBox nodes by uniting two dimensions, using the replacement flow of the
 * generic reshape base class. For each box, the getDBoxAfterReshape override returns a new box
 * whose per-dimension slice and pad lists are merged the same way as the tensor. These are the
 * five lists sliceInc, sliceOffset, sliceLength, postPadAfter and prePadAfter. All five are merged
 * with Shape.uniteDimWithPrev at one shared index, so they stay aligned with each other.
 */
package converter.stages.fln.slice;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddReshapeConvertion_1;

import dsp.common.Shape;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.CopySizeConstrainBox;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainShapeInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class DSliceFlnReshapeBigNumOfDims extends DGenericAddReshapeConvertion_1
{

    @Override
    public NodeGraph exec(NodeGraph inGraph)
    {
        this.writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, CopySizeConstrainBox.class.getSimpleName());
        this.writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected DSizeConstrainShapeInterface getDBoxAfterReshape(Map<String, DBox1In1Out> reshapeInputsMap, DSizeConstrainShapeInterface sizeConstrainShapeInterface, Tuple2<Integer, Integer> unitedDims)
    {
        // The box is built from the original, and the edited lists are set on this new box only.
        CopySizeConstrainBox slice = new CopySizeConstrainBox((CopySizeConstrainBox) sizeConstrainShapeInterface);
        
        List<Integer> newSliceInc = new ArrayList<Integer>(slice.getParamData("sliceInc").getIntList());
        List<Integer> newSliceOffset = new ArrayList<Integer>(slice.getParamData("sliceOffset").getIntList());
        List<Integer> newSliceLength = new ArrayList<Integer>(slice.getParamData("sliceLength").getIntList());
        List<Integer> newPostPadAfterSlice = new ArrayList<Integer>(slice.getParamData("postPadAfter").getIntList());
        List<Integer> newPrePadAfterSlice = new ArrayList<Integer>(slice.getParamData("prePadAfter").getIntList());
        // Uses the larger index of the united pair, so (3, 2) and (2, 3) both give 3. Every list
        // is merged at that same index.
        int biggerDim = Math.max(unitedDims.first, unitedDims.second);
        newSliceInc = Shape.uniteDimWithPrev(new Shape(newSliceInc), biggerDim).getDimSizes();
        newSliceOffset = Shape.uniteDimWithPrev(new Shape(newSliceOffset), biggerDim).getDimSizes();
        newSliceLength = Shape.uniteDimWithPrev(new Shape(newSliceLength), biggerDim).getDimSizes();
        newPostPadAfterSlice = Shape.uniteDimWithPrev(new Shape(newPostPadAfterSlice), biggerDim).getDimSizes();
        newPrePadAfterSlice = Shape.uniteDimWithPrev(new Shape(newPrePadAfterSlice), biggerDim).getDimSizes();
        
        // All five lists are written back, so none of them keeps its pre-reshape length next to
        // the others.
        slice.setParamData("sliceInc", newSliceInc);
        slice.setParamData("sliceOffset", newSliceOffset);
        slice.setParamData("sliceLength", newSliceLength);
        slice.setParamData("postPadAfter", newPostPadAfterSlice);
        slice.setParamData("prePadAfter", newPrePadAfterSlice);
        
        return slice;
    }

}
