/*
 * Slices ArgMaxBox nodes so that each tensor stays within a fixed total size. It runs the
 * inherited replaceAll over nodes of that type. Before the limits are built for a node,
 * setSliceable may give the node a new list of sliceable dims. The base class then asks
 * getDBoxAfterSlices for the copy placed after each slice. Unlike the big-dims slicer, this copy
 * gets double the slice size rather than half.
 */
package fenmeRa.converters.flns.argMax.l2;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSlicesAndConcatsForTensorMaxTotalSizeParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.ArgMaxBox;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.SliceBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class DArgMaxFlnSlicesForTensorMaxTotalSizeConvertion extends DGenericAddSlicesConvertion_1 {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, ArgMaxBox.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }


    @Override
    protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface curNode) {
        // Must run before the params are built, since the params object reads the node's sliceable
        // dims.
        setSliceable(curNode);
        return new DGenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode, getMaxTotalSize());
    }

    private int getMaxTotalSize() {
        // Fixed limit, the same for every node.
        return 65504;
    }

    protected void setSliceable(DSizeConstrainSliceInterface node) {
        int simdIdx = ((ArgMaxBox) node).getOutPort(0).getSimdFirstDim();
        int argMaxIdx = ((ArgMaxBox) node).getArgMaxDim();
        // When the output's first SIMD dim is the arg max dim, the node's sliceable list is left
        // as it is.
        if (simdIdx == argMaxIdx) {
            return;
        }
        // Otherwise the node is given a new ArrayList holding the dims it already reports.
        List<Integer> sliceableList = new ArrayList<>(node.getListOfSliceableDims());
        ((ArgMaxBox) node).setListOfSliceableDims(sliceableList);
    }

    @Override
    protected DBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceBoxList, DSizeConstrainSliceInterface sizeConstrainSliceInterface, int dim, int shapeBoxNum, int totalNumOfboxs) {
        ArgMaxBox argMaxSb = new ArgMaxBox((ArgMaxBox) sizeConstrainSliceInterface);

        int newSliceSize = ((SliceBox) sliceBoxList.get(((ArgMaxBox) sizeConstrainSliceInterface).getInPortName())).getOutPort().getShape().get(dim);
        // Passes the slice size along dim and twice that size: a slice of 10 passes 10 and 20.
        argMaxSb.setSlicedSbCalcOutputParams(sliceBoxList, dim, shapeBoxNum, totalNumOfboxs, newSliceSize, newSliceSize * 2);
        return argMaxSb;
    }

}
