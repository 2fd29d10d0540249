/*
 * Runs the generic unite-dims-and-splits conversion on BinaryFusedSb nodes only, selected by
 * simple name. Its single hook supplies the node that replaces the original once dims are united.
 */
package fenmeRa.converters.flns.binaryFused.l2;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddUniteDimsAndSplitsToRemoveOnesConvertion;
import converter.stages.sb.blocks.BinaryFusedSb;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;

import dsp.common.Tuple2;

import java.util.List;

import services.graph.basic.NodeGraph;

public class BinaryFusedFlnUniteDimsAndSplitsToRemoveOnesConvertion extends GenericAddUniteDimsAndSplitsToRemoveOnesConvertion {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, BinaryFusedSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected SizeConstrainShapeInterface getShapeBoxAfterUnits(SizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> listOfUnitedDim) {
        // The replacement is a BinaryFusedSb copy-constructed from the original; the base class
        // passes in the united-dim list.
        BinaryFusedSb binaryFusedSb = new BinaryFusedSb((BinaryFusedSb)sizeConstrainShapeInterface);
        return binaryFusedSb;
    }

}
