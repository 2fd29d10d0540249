/*
 * Slices CastBox nodes so that each piece stays within a total tensor size limit, using
 * DGenericSlicesAndConcatsForTensorMaxTotalSizeParams. Before those parameters are built, every
 * input dimension except the simd index is marked sliceable on the node. Each slice cast is then
 * rebuilt with its own simdOutPhySize and quantization adjustments, and the concat flag is set
 * just as in the big-dims slicer.
 */
package converter.stages.fln.castfln;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSlicesAndConcatsForTensorMaxTotalSizeParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.SliceSb;

import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.CastBox;
import dsp.etdmodel.newboxes.boxes.ConcatBox;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class DCastFlnSlicesForTensorMaxTotalSizeConvertion extends DGenericAddSlicesConvertion_1 {


    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, CastBox.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface curNode) {
        // setSliceable must run before the parameters are constructed, because it writes the
        // sliceable-dimension list onto the node that the parameters receive.
        setSliceable(curNode);
        return new DGenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode);
    }

    protected void setSliceable(DSizeConstrainSliceInterface node) {
        // set all dims beside simd dim to be sliceAble:
        int simdIdx = ((CastBox) node).getSimdIndex();
        List<Integer> sliceableList = new ArrayList<>();
        // The loop runs over the input rank, so a rank-3 input with simd index 2 gets the
        // sliceable list [0, 1].
        for (int i = 0; i < ((CastBox) node).getInPortData(0).getShape().size(); i++) {
            if (i != simdIdx) {
                sliceableList.add(i);
            }
        }
        ((CastBox) node).setListOfSliceableDims(sliceableList);
    }

    @Override
    protected DBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceBoxList, DSizeConstrainSliceInterface origNode,
                                      int dim, int boxNum, int totalNumOfBoxes) {
        CastBox cast = new CastBox((CastBox) origNode);
        if (dim == ((CastBox) origNode).getSimdIndex()) {
            // On the simd dimension, simdOutPhySize is set to the slice's output size read through
            // SliceSb.outPort. No bit-width scaling is applied here, unlike in the big-dims
            // slicer.
            int sliceSize = (int) ((DTensorDesc) sliceBoxList.get(cast.getInPortName()).getPortData(SliceSb.outPort)).getShape().get(dim);
            cast.setParamData("simdOutPhySize", sliceSize);
        }
        DTensorDesc inDesc = (DTensorDesc) cast.getPortData(cast.getInPortName());
        // A min/max list with more than one entry causes the axes and min/max lists of both port
        // descriptors to be reset to empty lists.
        if (inDesc.getQinfo().getMinMaxList().size() > 1) {
            ((DTensorDesc) cast.getPortData(cast.getInPortName())).getQinfo().setAxes(new ArrayList<>());
            ((DTensorDesc) cast.getPortData(cast.getInPortName())).getQinfo().setMinMaxList(new ArrayList<>());
            ((DTensorDesc) cast.getPortData(cast.getOutPortName())).getQinfo().setAxes(new ArrayList<>());
            ((DTensorDesc) cast.getPortData(cast.getOutPortName())).getQinfo().setMinMaxList(new ArrayList<>());
        }
        return cast;
    }

    @Override
    protected ConcatBox addConcats(NodeGraph sg, List<DBox> listToConcat, DSlicesAndConcatsParamsBase.ConcatParams concatParam) {
        // The flag is true only if the first cast's input quantization info has at least one axis.
        sliceAndConcatExp = ((CastBox)listToConcat.get(0)).getInPortData(0).getQinfo().getAxes().size() > 0;
        return super.addConcats(sg, listToConcat, concatParam);
    }
}
