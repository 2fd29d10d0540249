/*
 * Slices broadcast size-constraint nodes whose whole tensor is too large. exec rewrites every
 * BroadcastSizeConstriansBox via replaceAll. The slice plan comes from
 * DGenericSlicesAndConcatsForTensorMaxTotalSizeParams, which bases the split on total tensor size
 * rather than on single dimensions. For each piece, getDBoxAfterSlices returns a box copy with one
 * dimension reduced to the slice length. The broadcast pipeline runs this step after the
 * per-dimension slicing step.
 */
package converter.stages.fln.broadcastfln;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSlicesAndConcatsForTensorMaxTotalSizeParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.api.SliceParams;
import dsp.etdmodel.newboxes.boxes.BroadcastSizeConstriansBox;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.SliceBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class DBroadcastFlnSliceBigTotalSizeConverter extends DGenericAddSlicesConvertion_1 {
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, BroadcastSizeConstriansBox.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }


    @Override
    protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface curNode) {
        return new DGenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode);
    }


    public DBroadcastFlnSliceBigTotalSizeConverter() {
        super("BroadcastFlnSliceBigTotalSizeConverter");
    }

    @Override
    protected DBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceSbList, DSizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        // The copy constructor and the new ArrayList keep the original node and its "outputShape"
        // list unchanged while the piece is adjusted.
        BroadcastSizeConstriansBox newNode = new BroadcastSizeConstriansBox((BroadcastSizeConstriansBox) origNode);
        List<Integer> newShape = new ArrayList<>(newNode.getParamData("outputShape").getIntList());
        int dimSize, offset, inc, len;
        // shapeBoxNum selects this piece, out of totalNumOfShapboxs pieces, from the plan for this
        // port and dim. Example: outputShape [4,4096], dim 1, len 1024 and offset 2048 give
        // newShape [4,1024].
        dimSize = ((SliceParams) slicesAndConcatsParamsBase.getListOfSlicesPerInputPerIdx(newNode.getOutPortName(), dim).get(shapeBoxNum)).len;
        newShape.set(dim, dimSize);
        newNode.setParamData("outputShape", newShape);
        offset = ((SliceParams) slicesAndConcatsParamsBase.getListOfSlicesPerInputPerIdx(newNode.getOutPortName(), dim).get(shapeBoxNum)).offset;
        inc = ((SliceParams) slicesAndConcatsParamsBase.getListOfSlicesPerInputPerIdx(newNode.getOutPortName(), dim).get(shapeBoxNum)).inc;
        len = ((SliceParams) slicesAndConcatsParamsBase.getListOfSlicesPerInputPerIdx(newNode.getOutPortName(), dim).get(shapeBoxNum)).len;
        // A temporary SliceBox over the copy's output descriptor derives the sliced logic info.
        SliceBox sliceBox = new SliceBox(
                "",
                newNode.getOutPortData(),
                dim,
                offset,
                inc,
                len
        );
        // The output descriptor is computed first, so the logic info copied onto the new node
        // matches the slice's offset, increment and length.
        sliceBox.calcOutDesc();
        newNode.getOutPortData().setLogicInfo(sliceBox.getOutPort().getLogicInfo());

        return newNode;
    }

}
