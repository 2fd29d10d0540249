package converter.stages.sb2tdb;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * This class is responsible for propagating memory info of a tensor descriptor node to the other connected nodes.
 */
public class InferMemInfo {

    /**
     * The graph passed in is mutated in place, and getOutGraph returns that same object.
     */
    private NodeGraph outGraph;

    public InferMemInfo(NodeGraph graph) {
        outGraph = graph;
    }

    /**
     * This method propagating memory info of a tensor descriptor node to the other connected nodes.
     *
     * @return the outGraph which is also an output of the inferMemInfo.
     */
    public NodeGraph exec() {
        TestOptions.getInstance().logger.info("Starting InferMemInfo");
        // Exactly 130 full passes run. Each pass lets information cross every edge once in list
        // order, in both directions.
        int execOrder = 130;
        // Nodes and edges are collected once and reused by every pass, since no pass adds or
        // removes edges.
        List<Node> nodes = outGraph.nodes();
        List<EdgeInfo> edges = new ArrayList<>();
        for (Node node: nodes) {
            edges.addAll( outGraph.getOutEdgesSet(node) );
        }

        for (int execIdx= 0; execIdx<execOrder; ++execIdx) {
            execOneTime(nodes, edges);
        }
        return outGraph;
    }

    /**
     * This method is one propagation of the memory info.
     *
     * @param nodes all nodes in the graph
     * @param edges all edges in the graph
     * @return the outGraph
     */
    public NodeGraph execOneTime(List<Node> nodes, List<EdgeInfo> edges) {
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

            if (TestOptions.getInstance().isDebugMode())
                TestOptions.getInstance().logger.debug("infer memConstraints for: " +
                        "src:" + " tag=" + srcTdBox.getTag() + ",port=" + srcPortName + " dst:"  +
                        " tag=" + dstTdBox.getTag() + ",port=" + dstPortName
                        , "InferMemInfo.execOneTime");

            boolean somethingDifferentInCurEdge = false;

            //todo: what about int types should be change
            //todo: make generic function of below

            // propagate dataPathDims forward
            if ( dstMant.getDataPathDims().isEmpty() && !srcMant.getDataPathDims().isEmpty()) {
                ((EtensorDescriptor)dstTdBox.getPortData(dstPortName)).getMant().setDataPathDims(srcMant.getDataPathDims());
                somethingDifferentInCurEdge =true;
            }
            if ( dstExp.getDataPathDims().isEmpty() && !srcExp.getDataPathDims().isEmpty()) {
                ((EtensorDescriptor)dstTdBox.getPortData(dstPortName)).getExp().setDataPathDims(srcExp.getDataPathDims());
                somethingDifferentInCurEdge =true;
            }
            // propagate backward
            if ( srcMant.getDataPathDims().isEmpty() && !dstMant.getDataPathDims().isEmpty()) {
                ((EtensorDescriptor)srcTdBox.getPortData(srcPortName)).getMant().setDataPathDims(dstMant.getDataPathDims());
                somethingDifferentInCurEdge =true;
            }
            if ( srcExp.getDataPathDims().isEmpty() && !dstExp.getDataPathDims().isEmpty()) {
                ((EtensorDescriptor)srcTdBox.getPortData(srcPortName)).getExp().setDataPathDims(dstExp.getDataPathDims());
                somethingDifferentInCurEdge =true;
            }

            // propagate bases forward
            if (dstMant.getBase() == null && srcMant.getBase() != null) {
                ((EtensorDescriptor)dstTdBox.getPortData(dstPortName)).getMant().setBase(srcMant.getBase());
                ((EtensorDescriptor)dstTdBox.getPortData(dstPortName)).getMant().setMeminc(srcMant.getMeminc());
                somethingDifferentInCurEdge = true;
            }

            if (dstExp.getBase() == null && srcExp.getBase() != null) {
                ((EtensorDescriptor)dstTdBox.getPortData(dstPortName)).getExp().setBase(srcExp.getBase());
                ((EtensorDescriptor)dstTdBox.getPortData(dstPortName)).getExp().setMeminc(srcExp.getMeminc());
                somethingDifferentInCurEdge = true;
            }

            // propagate bases backward
            if (srcMant.getBase() == null && dstMant.getBase() != null) {
                ((EtensorDescriptor)srcTdBox.getPortData(srcPortName)).getMant().setBase(dstMant.getBase());
                ((EtensorDescriptor)srcTdBox.getPortData(srcPortName)).getMant().setMeminc(dstMant.getMeminc());
                somethingDifferentInCurEdge = true;
            }

            if (srcExp.getBase() == null && dstExp.getBase() != null) {
                ((EtensorDescriptor)srcTdBox.getPortData(srcPortName)).getExp().setBase(dstExp.getBase());
                ((EtensorDescriptor)srcTdBox.getPortData(srcPortName)).getExp().setMeminc(dstExp.getMeminc());
                somethingDifferentInCurEdge = true;
            }

            // if one of the inputs is unsigned output should also be unsigned
            if (srcMant.getUnsigned() && !dstMant.getUnsigned()) {
                dstTdBox.setPortMantUnsigned(dstPortName, true);
                somethingDifferentInCurEdge = true;
            }

            // if the destination is unsigned the source should also be unsigned
            if (dstMant.getUnsigned() && !srcMant.getUnsigned()) {
                srcTdBox.setPortMantUnsigned(srcPortName, true);
                somethingDifferentInCurEdge = true;
            }

            //todo: check again the meminc and the Maxmeminc how those are interpreted and their propagation
            //todo: member write-channel
            //todo  status signals
            //todo: which one should be propagate (data or control)

            // todo: exponent and mantissa should have different base !
            // exponent should take the base the mantissa should be 'mem increase by one unique id' (0 increase)

            // the destination exponent takes the larger bit width of both sides
            // todo: make the type checking before that
            if (dstExp.getBits() != srcExp.getBits()) {
                int maxBits = Math.max(dstExp.getBits(), srcExp.getBits());
                dstExp.setBits( maxBits );
                somethingDifferentInCurEdge = true;
            }

        }

        //todo: go over all nodes and infer all it's port types.
        //todo: check that each port give inferred type to the dst type and recursively check if they changed
        //todo: node inference fn. which call all already type port. in case of something false just throw exception.

        //todo: sort graph and go by output->input in order to use inputBuckets

        for (Node<?> n : nodes) {
            // After each edge pass, every node's outputs are recomputed and then its inputs are
            // recalculated.
            TdBox tdBox = (TdBox)n;

            boolean allInputsSetFlag = true;

            // port shape inference
            if (allInputsSetFlag) {
                tdBox.calcOutputDescriptor();
            }

            //todo: check that the addresses does not collapse with node execution and if it does add switches

            //todo: compute the peakShape for nodes in order to check if its exceed the max.

            //todo: address mapping infer
            // todo: tensor algebra on tior maps
            // todo: derive tio maps from tensor algebra

            tdBox.calcInputs();
        }

        return outGraph;
    }

    /**
     * @return the outGraph
     */
    public NodeGraph getOutGraph() {
        return outGraph;
    }

}
