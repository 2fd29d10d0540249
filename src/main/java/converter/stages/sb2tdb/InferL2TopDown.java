package converter.stages.sb2tdb;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * This class tried to make an L2 inference by going in a topological order and propagate the memory info of a parent to
 * a child when the child's the memory is not determined
 */
public class InferL2TopDown {

    /**
     * This method tries to infer the L2 memory part of the input-graph.
     *
     * @param inGraph the input nodeGraph needed to be infer.
     * @return the inGraph with inferred L2 memory.
     */
    public static NodeGraph exec(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting InferL2TopDown");

        // Edges are gathered in topological node order, so a box's in-edges are handled before its
        // out-edges and a base it inherited can be passed on further down in the same run.
        NodeGraph outGraph = inGraph.getSortedGraphTopological();

        List<Node> nodes = outGraph.nodes();
        List<EdgeInfo> edges = new ArrayList<>();
        for (Node node: nodes) {
            edges.addAll(outGraph.getOutEdges(node));
        }

        //propagate L2 information
        for (EdgeInfo edge : edges) {

            TdBox srcTdBox = (TdBox) outGraph.getSrcNode(edge);
            String srcPortName = edge.getSrcPort();

            EtensorDescriptor srcDescriptor = (EtensorDescriptor) srcTdBox.getPortData(srcPortName);
            TensorDescriptor srcMant = srcDescriptor.getMant();
            TensorDescriptor srcExp = srcDescriptor.getExp();

            TdBox dstTdBox = (TdBox) outGraph.getDstNode(edge);
            String dstPortName = edge.getDstPort();

            EtensorDescriptor dstDescriptor = (EtensorDescriptor) dstTdBox.getPortData(dstPortName);
            TensorDescriptor dstMant = dstDescriptor.getMant();
            TensorDescriptor dstExp = dstDescriptor.getExp();

            // Only a mantissa match on L2 triggers the output recalculation. An exponent-only
            // match updates the port but does not recompute the box's outputs.
            boolean calcOutFlag = false;

            //try to use L2
            if (srcMant.getMemBankName() == MemBankNames.L2 && dstMant.getMemBankName() == MemBankNames.L2) {

                // A base already set on the destination is never overwritten. Meminc always
                // travels together with the base it belongs to.
                if (dstMant.getBase() == null) {
                    ((EtensorDescriptor)dstTdBox.getPortData(dstPortName)).getMant().setBase(srcMant.getBase());
                    ((EtensorDescriptor)dstTdBox.getPortData(dstPortName)).getMant().setMeminc(srcMant.getMeminc());
                }

                calcOutFlag = true;
            }

            //try to use L2
            if (srcExp.getMemBankName().equals(MemBankNames.L2) && dstExp.getMemBankName().equals(MemBankNames.L2)) {
                if (dstExp.getBase() == null) {
                    ((EtensorDescriptor)dstTdBox.getPortData(dstPortName)).getExp().setBase(srcExp.getBase());
                    ((EtensorDescriptor)dstTdBox.getPortData(dstPortName)).getExp().setMeminc(srcExp.getMeminc());
                }
            }

            if (calcOutFlag) {
                // Recomputing here lets the destination's output ports reflect the inherited input
                // before its own out-edges, which come later in the list, read them as sources.
                dstTdBox.calcOutputDescriptor();
            }
        }

        return outGraph;
    }

    /**
     * This method determines if all the inputs node parents have L2 memory.
     *
     * @param tdBox the input tensor descriptor box.
     * @return true if all the inputs node parents have L2 memory.
     */
    private static boolean checkAllInputsDifferentThanL2(TdBox tdBox) {

        // Only the mantissa bank is inspected. A box with no input ports yields true.
        Map<String, EtensorDescriptor> inPortsMap = tdBox.getInPortsMap();
        for (Map.Entry<String, EtensorDescriptor> entry : inPortsMap.entrySet()) {
            EtensorDescriptor portDescriptor = entry.getValue();

            if (portDescriptor.getMant().getMemBankName() != MemBankNames.L2)
                return false;
        }

        return true;
    }

    /**
     * This method determines if at least one of the inputs nodes parent is not L2 memory.
     *
     * @param tdBox the input tensor descriptor box.
     * @return true if at least one of the inputs nodes parent is not L2 memory.
     */
    private static boolean checkAtLeastOneInputsEqualL1(TdBox tdBox) {

        // Returns on the first input whose mantissa bank is not L2. A box with no input ports
        // yields false.
        Map<String, EtensorDescriptor> inPortsMap = tdBox.getInPortsMap();
        for (Map.Entry<String, EtensorDescriptor> entry : inPortsMap.entrySet()) {
            EtensorDescriptor portDescriptor = entry.getValue();

            if (portDescriptor.getMant().getMemBankName() != MemBankNames.L2)
                return true;
        }

        return false;
    }

    /**
     * This method determines if all the output ports have L2 memory.
     *
     * @param tdBox the input tensor descriptor box.
     * @return true if all the output ports have L2 memory.
     */
    private static boolean checkAllOutputsEqualL2(TdBox tdBox) {

        // Only the mantissa bank is inspected. A box with no output ports yields true.
        Map<String, EtensorDescriptor> outPortsMap = tdBox.getOutPortsMap();
        for (Map.Entry<String, EtensorDescriptor> entry : outPortsMap.entrySet()) {
            EtensorDescriptor portDescriptor = entry.getValue();

            if (portDescriptor.getMant().getMemBankName() != MemBankNames.L2)
                return false;
        }

        return true;
    }
}
