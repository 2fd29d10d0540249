/*
 * Applies the generic add-slices conversion of DGenericAddSlicesConvertion_1 only to
 * CopySizeConstrainBox nodes, selected by their simple class name, with graph dumps before and
 * after. Slice and concat parameters come from DGenericSliceAndConcatParams, and each box produced
 * for a slice is a copy of the original.
 */
package converter.stages.fln.copyfln;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.CopySizeConstrainBox;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

/**
 * This class deals with Bops whose size can be too big to handle.
 * This class breaks those Bops along slices of the input tensor to smaller sizes
 */
public class DCopyFlnSliceBigDimsConverter extends DGenericAddSlicesConvertion_1
{


    @Override
    public NodeGraph exec(NodeGraph inGraph)
    {
        writeInGraph(inGraph);

        NodeGraph outGraph = replaceAll(inGraph, CopySizeConstrainBox.class.getSimpleName());

        writeOutGraph(outGraph);

        return outGraph;
    }

    @Override
    protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface curNode)
    {
        // No copy-specific slicing rules are added; the generic parameter class is built from the
        // node alone.
        return new DGenericSliceAndConcatParams(curNode);
    }

    @Override
    protected DBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceSbList, DSizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapboxs)
    {
        // The slice map, dim, shapeBoxNum and totalNumOfShapboxs are not used, so every slice box
        // is built the same way, via the copy constructor. The cast assumes the node is a
        // CopySizeConstrainBox, as selected in exec.
        CopySizeConstrainBox newNode = new CopySizeConstrainBox((CopySizeConstrainBox) origNode );
        return newNode;
    }
}
