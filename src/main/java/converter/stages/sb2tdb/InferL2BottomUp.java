/*
 * Pushes buffer placement backwards from consumers to producers over a TdBox graph, changing the
 * given graph in place, and visits nodes from the end of nodes() toward the start. Pass-through
 * boxes such as reshape, slice, split, unite and copy-mask, placeholders, constant generators and
 * boxes feeding an EndTdb adopt their consumer's input descriptor as output. Boxes whose output
 * drives their inputs do the same only when their output sits in L2. In both cases calcInputs then
 * derives the box's inputs, which are copied onto the producers' output ports.
 */
package converter.stages.sb2tdb;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.enums.EtdType;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.OutAffectInputsTdb;
import dsp.etdmodel.general.TdBox;

import java.util.List;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

public class InferL2BottomUp {
    public static NodeGraph exec(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting InferL2BottomUp");
        NodeGraph outGraph = inGraph;
        List<Node> nodes = outGraph.nodes();
        // Walking from the last node means that, when nodes() lists producers before consumers,
        // each consumer's inputs are already set when its producer is visited.
        for (int nodeIdx = nodes.size() - 1; nodeIdx >= 0 ; nodeIdx--) {
            TdBox tdBox = (TdBox) nodes.get(nodeIdx);

            String nodeType = tdBox.getNodeType();
            // pass-through boxes and boxes feeding the network end take their output buffer from their consumer
            if (!nodeType.equals(EtdType.ReshapeTdb.toString()) && !nodeType.equals(EtdType.SliceTdb.toString()) &&
                    !nodeType.equals(EtdType.SplitDimTdb.toString()) && !nodeType.equals(EtdType.CopyMaskTdb.toString()) &&
                    !nodeType.equals(EtdType.PlaceHolderTdb.toString()) && !nodeType.equals(EtdType.UniteDimTdb.toString()) &&
                    !nodeType.equals(EtdType.ConstGeneratorL1Tdb.toString()) && !nodeType.equals(EtdType.ConstGeneratorL2Tdb.toString()) &&
                    !connectedToEnd(outGraph, tdBox))
            {
                // Boxes outside the listed types that neither drive their inputs from their output
                // nor feed an end are left unchanged.
                if (tdBox.isOutputAffectInputs())
                {
                    OutAffectInputsTdb castTdb=  ((OutAffectInputsTdb)(Object)tdBox);
                    if (((EtensorDescriptor)castTdb.getPortData("output")).getMant().getMemBankName() == MemBankNames.L2) { //only when the output is in L2
                        List<EdgeInfo> outputEdges = outGraph.getOutEdges(castTdb);
                        // A box must have at least one outgoing edge here or get(0) throws; only
                        // the first consumer's descriptor is adopted and other consumers are
                        // ignored.
                        EdgeInfo outEdge = outputEdges.get(0); //we need only one output buffer
                        TdBox dstNode = (TdBox) outGraph.getDstNode(outEdge);
                        // The output port is set to the descriptor object held by the consumer's
                        // input port, then calcInputs derives the box's input descriptors from it.
                        castTdb.setOutPort("output",(EtensorDescriptor) dstNode.getPortData(outEdge.getDstPort()));
                        castTdb.calcInputs();
                        List<EdgeInfo> inputEdges = outGraph.getInEdges(castTdb);
                        // Each incoming edge ends at this box, so its input descriptor's mantissa
                        // and exponent base and meminc and its type are copied onto the producer's
                        // output descriptor, even where a base is null.
                        for (EdgeInfo edge : inputEdges) {
                            TdBox srcTdBox = (TdBox) outGraph.getSrcNode(edge);
                            String srcPortName = edge.getSrcPort();
                            TdBox dstTdBox = (TdBox) outGraph.getDstNode(edge);
                            String dstPortName = edge.getDstPort();
                            EtensorDescriptor dstDescriptor = (EtensorDescriptor) dstTdBox.getPortData(dstPortName);
                            TensorDescriptor dstMant = dstDescriptor.getMant();
                            TensorDescriptor dstExp = dstDescriptor.getExp();

                            ((EtensorDescriptor) srcTdBox.getPortData(srcPortName)).getMant().setBase(dstMant.getBase());
                            ((EtensorDescriptor) srcTdBox.getPortData(srcPortName)).getMant().setMeminc(dstMant.getMeminc());

                            ((EtensorDescriptor) srcTdBox.getPortData(srcPortName)).getExp().setBase(dstExp.getBase());
                            ((EtensorDescriptor) srcTdBox.getPortData(srcPortName)).getExp().setMeminc(dstExp.getMeminc());
                            ((EtensorDescriptor) srcTdBox.getPortData(srcPortName)).setType(dstDescriptor.getType());
                        }
                    }
                }
            }
            else 
            {

                List<EdgeInfo> outputEdges = outGraph.getOutEdges(tdBox);
                EdgeInfo outEdge = outputEdges.get(0); //we need only one output buffer

                TdBox dstNode = (TdBox) outGraph.getDstNode(outEdge);
                // The port set is the source port of that first edge rather than a fixed name.
                String outPortName = outputEdges.get(0).getSrcPort();
                tdBox.setOutPort(outPortName, (EtensorDescriptor) dstNode.getPortData(outEdge.getDstPort()));

                tdBox.calcInputs();
                List<EdgeInfo> inputEdges = outGraph.getInEdges(tdBox);
                for (EdgeInfo edge : inputEdges){
                    TdBox srcTdBox = (TdBox) outGraph.getSrcNode(edge);
                    String srcPortName = edge.getSrcPort();
                    TdBox dstTdBox = (TdBox) outGraph.getDstNode(edge);
                    String dstPortName = edge.getDstPort();
                    EtensorDescriptor dstDescriptor = (EtensorDescriptor) dstTdBox.getPortData(dstPortName);
                    TensorDescriptor dstMant = dstDescriptor.getMant();
                    TensorDescriptor dstExp = dstDescriptor.getExp();
                    // Unlike the L2 branch, only parts with a base are copied, so a null mantissa
                    // or exponent leaves the producer's existing value; the type is copied when
                    // either part is set.
                    if (dstMant.getBase() != null) {
                        ((EtensorDescriptor) srcTdBox.getPortData(srcPortName)).getMant().setBase(dstMant.getBase());
                        ((EtensorDescriptor) srcTdBox.getPortData(srcPortName)).getMant().setMeminc(dstMant.getMeminc());
                        ((EtensorDescriptor) srcTdBox.getPortData(srcPortName)).setType(dstDescriptor.getType());
                    }
                    if (dstExp.getBase() != null) {
                        ((EtensorDescriptor) srcTdBox.getPortData(srcPortName)).getExp().setBase(dstExp.getBase());
                        ((EtensorDescriptor) srcTdBox.getPortData(srcPortName)).getExp().setMeminc(dstExp.getMeminc());
                        ((EtensorDescriptor) srcTdBox.getPortData(srcPortName)).setType(dstDescriptor.getType());
                    }
                }

            }
        }
        return outGraph;
    }

    /**
     * True when any child on any output port has the EndTdb node type; a box with no output ports
     * returns false.
     */
    private static boolean connectedToEnd(NodeGraph graph, TdBox tdBox) {
        for (String outPort: tdBox.getOutPortsMap().keySet()) {
            List<Node> childrenOfDstTdbox = graph.getChildrenConnectedToPort(tdBox, outPort);
            for (Node child: childrenOfDstTdbox) {
                if (child.getNodeType().equals(EtdType.EndTdb.toString()))
                    return true;
            }
        }
        return false;
    }
}
