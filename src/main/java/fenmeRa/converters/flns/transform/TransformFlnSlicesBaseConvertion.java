/*
 * Base for slice stages on CpPermutIntSb nodes. exec runs the inherited replaceAll on nodes of
 * that type between graph dumps. Each sliced piece is rebuilt through a TransformFlnBigTensorUtils
 * owned by the stage.
 */
package fenmeRa.converters.flns.transform;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.sb.blocks.CpPermutIntSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

public abstract class TransformFlnSlicesBaseConvertion extends GenericAddSlicesConvertion_1 {

    /**
     * One helper per stage instance; its running total links the successive calls for the pieces
     * of a node.
     */
    private TransformFlnBigTensorUtils transformFlnBigTensorUtils=new TransformFlnBigTensorUtils();
    public TransformFlnSlicesBaseConvertion(String name, boolean expFlag) {
        super(name, expFlag);
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, CpPermutIntSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface sizeConstrainSliceInterface, int dim, int shapeBoxNum, int totalNumOfShapboxs) {
        // The cast makes any shape box that is not a CpPermutIntSb fail here, before the helper's
        // pass-through branch is reached.
        CpPermutIntSb origNode=(CpPermutIntSb) sizeConstrainSliceInterface.getShapeBox();
        return transformFlnBigTensorUtils.updateShapeBoxAfterSlices(sliceSbList, origNode, dim, shapeBoxNum, totalNumOfShapboxs);
    }
}
