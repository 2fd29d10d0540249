/*
 * Applies the generic unite-dims-and-splits stage to BatchNormOptSb nodes so that size-one
 * dimensions are removed. Each rewritten node becomes a new BatchNormOptSb copied from the
 * original. BatchNormFlnConvert's chain does not include this stage.
 */
package fenmeRa.converters.flns.batchnorm.l2;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddUniteDimsAndSplitsToRemoveOnesConvertion;
import converter.stages.sb.blocks.BatchNormOptSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Tuple2;

import java.util.List;

import services.graph.basic.NodeGraph;

public class BatchNormFlnUniteDimsAndSplitsToRemoveOnesConvertion extends GenericAddUniteDimsAndSplitsToRemoveOnesConvertion {
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, BatchNormOptSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected SizeConstrainShapeInterface getShapeBoxAfterUnits(SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer,Integer>> listOfUnitedDim) {
        // listOfUnitedDim is not used. The copy is taken from the shape box held by the wrapper.
        BatchNormOptSb binaryFusedSb = new BatchNormOptSb((BatchNormOptSb) sizeConstrainShapeInterface.getShapeBox());
        return binaryFusedSb;
    }
}
