/*
 * Adds slices and concats so that CastSb tensors stay within the maximum total size. Before the
 * parameters are built, the block's sliceable dims are reset to exclude dim 0 (the batch) and the
 * SIMD dim. A block sliced at the SIMD index gets its simdOutPhySize set to the slice size.
 */
package converter.stages.fln.castfln;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSlicesAndConcatsForTensorMaxTotalSizeParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.CastSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;
import converter.stages.sb.blocks.SliceSb;

import dsp.common.SbData;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class CastFlnSlicesForTensorMaxTotalSizeConvertion extends GenericAddSlicesConvertion_1 {

    @Override
    public NodeGraph  exec(NodeGraph inGraph)
    {
        writeInGraph(inGraph);

        NodeGraph outGraph = replaceAll(inGraph, CastSb.class.getSimpleName());

        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode)
    {
        // setSliceable must run before the parameters are built, because the parameters are
        // constructed from the same node it changes.
        setSliceable(curNode);
        return new GenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode);
    }

    protected void setSliceable(SizeConstrainSliceInterface node)
    {
        int simdIdx = ((CastSb) node).getSimdIndex();
        List<Integer> sliceableList = new ArrayList<Integer>();
        // The loop starts at 1 and skips simdIdx. For example, 4 input dims with simdIdx 2 give
        // [1, 3], which replaces any list set earlier.
        for (int i =1;i<((CastSb) node).getInPortData(0).getMant().getNumOfDim();i++)  // 0 is the batch size
        {
            if ((i != simdIdx))  //only sliceable  to leave simdOut unchanged
            {
                sliceableList.add(i);
            }
        }
        ((CastSb) node).setListOfSliceableDims(sliceableList);
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices( Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs)
    {
        CastSb cast = new CastSb((CastSb)origNode);
        if ( dim == ((CastSb) origNode).getSimdIndex())
        {
            // Unlike the big-dims slicer, the new simdOutPhySize is the input slice size with no
            // bit-width scaling.
            int sliceSize  = ((SbData)sliceSbList.get(cast.getInPortName()).getPortData(SliceSb.outPort)).getDimSizes(dim);
            cast.setParamData("simdOutPhySize", sliceSize);
        }
        return cast;
    }

}
