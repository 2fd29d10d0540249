/*
 * Splits CastBox nodes that have large dimensions into slices, casts and concats, using the
 * inherited slice conversion. exec sends the CastBox nodes to replaceAll. The base then gets slice
 * parameters from getSlicesAndConcatsParams, which combines the padding-based default dimension
 * limits with getMaxIncSize, builds one cast per slice through getDBoxAfterSlices, and joins the
 * results with addConcats.
 */
package converter.stages.fln.castfln;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.CastBox;
import dsp.etdmodel.newboxes.boxes.ConcatBox;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.SliceBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

/** Adds slices and concats around cast boxes with big dims */
public class DCastFlnSliceBigDimsConverter extends DGenericAddSlicesConvertion_1 {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, CastBox.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface curNode) {
        return new DCastFlnSliceAndConcatParams(curNode, DGenericSliceAndConcatParams.getMaxDimSizeDefualt(curNode.getPadding()), getMaxIncSize(curNode));
    }

    /**
     * The limit is halved when dimension 0 differs between the input shape and the output shape,
     * and is kept at the full default otherwise.
     */
    protected int getMaxIncSize(DSizeConstrainSliceInterface origNode) {
        CastBox castSb = ((CastBox) origNode);
        if (!castSb.getInPortData(0).getShape().get(0).equals(castSb.getOutPortData().getShape().get(0))) {
            return DGenericSliceAndConcatParams.MAX_INC_SIZE / 2;
        }
        return DGenericSliceAndConcatParams.MAX_INC_SIZE;
    }

    @Override
    protected DBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceSbList, DSizeConstrainSliceInterface origNode,
                                                      int dim, int boxNum, int totalNumOfShapboxs) {
        // Each slice gets its own new CastBox built from the original; only slices along the simd
        // index get a recomputed simdOutPhySize.
        CastBox cast = new CastBox((CastBox) origNode);
        if (dim == cast.getSimdIndex()) {
            // A dimension-0 size of 32 is counted as 8 bits and any other value as 16; the output
            // side is classified the same way.
            int inNumOfBits = ((int) cast.getInPortData(0).getShape().get(0) == 32) ? 8 : 16;
            int outNumOfBits = ((int) cast.getOutPortData().getShape().get(0) == 32) ? 8 : 16;
            int origOutputSimdSize = ((CastBox)origNode).getOutputSimdSize();
            // The slice size is read from the slice box that feeds the cast's input port, at the
            // dimension being sliced.
            int newSliceSize = (int) ((SliceBox) sliceSbList.get(((CastBox)origNode).getInPortName())).getOutPort().getShape().get(dim);
            // Every slice except the last scales its physical output simd size by the bit ratio:
            // doubled for 8 to 16, halved for 16 to 8, and unchanged when the bit counts are
            // equal.
            if (boxNum < totalNumOfShapboxs) { // before last box
                int newOutputSimdDimSize;
                if (inNumOfBits == outNumOfBits) {
                    newOutputSimdDimSize = newSliceSize;
                } else if (inNumOfBits == 8 && outNumOfBits == 16) {
                    newOutputSimdDimSize = newSliceSize * 2;
                } else {
                    newOutputSimdDimSize = newSliceSize / 2;
                }
                cast.setParamData("simdOutPhySize", newOutputSimdDimSize);
            } else { // last box
                // The last slice is corrected by res, which is computed from the original output
                // simd size. For 40: 2*ceil(40/32) - ceil(40/16) = 4 - 3 = 1. For 32: 2*1 - 2 = 0.
                int res = (int) (2 * Math.ceil((double) origOutputSimdSize / 32) - Math.ceil((double) origOutputSimdSize / 16));
                int newOutputSimdDimSize;
                if (inNumOfBits == outNumOfBits) {
                    newOutputSimdDimSize = newSliceSize;
                } else if (inNumOfBits == 8 && outNumOfBits == 16) {
                    // With res 1 and a last slice of 5, the 8-to-16 result is 9 rather than 10.
                    newOutputSimdDimSize = newSliceSize * 2 - res;
                } else {
                    newOutputSimdDimSize = newSliceSize / 2 + res;
                }
                cast.setParamData("simdOutPhySize", newOutputSimdDimSize);
            }
        }
        DTensorDesc inDesc = (DTensorDesc) cast.getPortData(cast.getInPortName());
        // When the input carries more than one min/max entry, the axes and min/max lists are
        // emptied on both the input and the output descriptors of the slice cast.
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
        // Before the base builds the concat, the inherited sliceAndConcatExp flag is set from
        // whether the first box's input quantization info still lists any axes.
        sliceAndConcatExp = ((CastBox)listToConcat.get(0)).getInPortData(0).getQinfo().getAxes().size() > 0;
        return super.addConcats(sg, listToConcat, concatParam);
    }
}
