/*
 * Slices BatchNormOptSb nodes whose tensor total size exceeds a limit, using the generic slicing
 * stage. The sliceBy8k flag picks the limit. When false, the default of
 * GenericSlicesAndConcatsForTensorMaxTotalSizeParams applies. When true, the limit is 8192 and the
 * node's sliceMainShapeToStsShift flag is also set. BatchNormFlnConvert runs this stage twice,
 * first with false and then with true, so the second pass acts on the pieces left by the first.
 */
package fenmeRa.converters.flns.batchnorm.l2;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSlicesAndConcatsForTensorMaxTotalSizeParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.BatchNormOptSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class BatchNormFlnSlicesForTensorMaxTotalSizeConvertion extends GenericAddSlicesConvertion_1 {

    /**
     * Set once in the constructor and read for every node to choose the limit.
     */
    boolean sliceBy8k;

    public BatchNormFlnSlicesForTensorMaxTotalSizeConvertion(boolean sliceBy8k) {
        super("BatchNormFlnSlicesForTensorMaxTotalSizeConvertion");
        this.sliceBy8k = sliceBy8k;
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, BatchNormOptSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode) {
        if (sliceBy8k) {
            // 8k max total size
            int maxTotalSize = (int) Math.pow(2, 13);
            ((BatchNormOptSb) curNode).setSliceMainShapeToStsShift(true);
            // 2^13 gives a limit of 8192. The sliceMainShapeToStsShift flag is set on curNode
            // before the params object is built from it.
            return new GenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode, maxTotalSize);
        }

        return new GenericSlicesAndConcatsForTensorMaxTotalSizeParams(curNode);
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapeboxs) {
        // Each slice is a new BatchNormOptSb copied from the original node. The slice index
        // arguments are not used.
        BatchNormOptSb binaryFusedSb = new BatchNormOptSb((BatchNormOptSb) origNode);
        return binaryFusedSb;
    }
}
