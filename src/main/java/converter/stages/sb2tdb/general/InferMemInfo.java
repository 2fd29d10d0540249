/*
 * Spreads memory layout and mantissa sign information across a graph of TdBox nodes. exec sorts
 * the nodes topologically once into sortedNodes, then runs a number of rounds. Each round does a
 * forward pass (copy along edges, then recompute every node's outputs) and then a backward pass
 * over the reversed order (copy along edges, then per node copy again and recompute inputs and
 * outputs). diffuseEdges does the copying and only fills values that are missing at one end of an
 * edge, never replacing one already set.
 */
package converter.stages.sb2tdb.general;

import converter.stages.ConverterStage;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

public class InferMemInfo extends ConverterStage {

    private NodeGraph outGraph;

    /**
     * Topological order set by exec. Both pass methods read it and outGraph, so they must only run
     * after exec has set them.
     */
    List<Node> sortedNodes;

    /**
     * When true, the number of rounds equals the graph's maximum depth instead of the fixed 12.
     */
    protected boolean dynamicDepthCalcForInferMem;

    public InferMemInfo(boolean dynamicDepthCalcForInferMem) {
        super("InferMemInfo");
        this.dynamicDepthCalcForInferMem = dynamicDepthCalcForInferMem;
    }

    public InferMemInfo() {
        super("InferMemInfo");
        this.dynamicDepthCalcForInferMem = false;
    }

    /**
     * In the forward pass all edges are copied before any output is recomputed, so a fresh output
     * reaches the next node's input only in the following round; that is why several rounds run.
     * For example, with the dynamic option and a maximum depth of 5, five forward and five
     * backward passes run. The input graph is changed in place and returned.
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) {

        TestOptions.getInstance().logger.info("Starting InferMemInfo");
        writeInGraph(inGraph);

        outGraph = inGraph;
        sortedNodes = outGraph.getNodesTopoSorted();

        int execOrder;
        if (this.dynamicDepthCalcForInferMem) {
            execOrder = outGraph.getMaxDepth();
        } else {
            // fixed number of iterations when the graph depth is not used
            execOrder = 12;
        }
        // do the iterations in order
        for (int execIdx = 0; execIdx < execOrder; execIdx++) {
            execTopDownTime();
            execBottomUpOneTime();
        }

        writeOutGraph(outGraph);

        return outGraph;
    }

    public NodeGraph execTopDownTime() {
        List<Node> nodes = sortedNodes;
        diffuseEdges(nodes);
        for (Node<?> node : nodes) {
            TdBox tdBox = (TdBox) node;
            TestOptions.getInstance().logger.debug("current infering node " + tdBox.getTag());
            tdBox.calcOutputDescriptor();
        }
        return outGraph;
    }

    public NodeGraph execBottomUpOneTime() {
        // Reversing a copy keeps sortedNodes in topological order for the next forward pass.
        List<Node> nodes = new ArrayList<>(sortedNodes);
        Collections.reverse(nodes);
        diffuseEdges(nodes);
        for (Node<?> node : nodes) {
            // In reverse order this node's consumers were already visited and may have changed
            // their input ports, so copying its out-edges again lets that data reach it within the
            // same pass.
            diffuseEdgesPerNode(node);
            TdBox tdBox = (TdBox) node;
            TestOptions.getInstance().logger.debug("current infering node " + tdBox.getTag());
            tdBox.calcInputs();
            tdBox.calcOutputDescriptor();
        }
        return outGraph;
    }

    private void diffuseEdgesPerNode(Node node) {
        diffuseEdges(Arrays.asList(node));
    }

    /**
     * Edges are gathered first and processed afterwards; only outgoing edges of the given nodes
     * are visited. Every node must be a TdBox and every port's data an EtensorDescriptor, or the
     * casts throw ClassCastException.
     */
    private void diffuseEdges(List<Node> nodes) {
        // for all outgoing edges: transfers memory and unsigned information (top down and bottom up)
        List<EdgeInfo> edges = new ArrayList<>();
        for (Node<?> node : nodes) {
            edges.addAll(outGraph.getOutEdges(node));
        }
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

            if (TestOptions.getInstance().isDebugMode()) {
                TestOptions.getInstance().logger.debug("infer memConstraints for: " +
                        "src: tag=" + srcTdBox.getTag() + ",port=" + srcPortName + " " +
                        "dst: tag=" + dstTdBox.getTag() + ",port=" + dstPortName);
            }

            boolean somethingDifferentInCurEdge = false;

            // memory
            if (dstMant.getDataPathDims().isEmpty() && !srcMant.getDataPathDims().isEmpty()) {
                ((EtensorDescriptor) dstTdBox.getPortData(dstPortName)).getMant().setDataPathDims(srcMant.getDataPathDims());
                somethingDifferentInCurEdge = true;
            }
            // Mantissa and exponent are merged independently; when both ends already have
            // non-empty dims, even different ones, neither is touched.
            if (dstExp.getDataPathDims().isEmpty() && !srcExp.getDataPathDims().isEmpty()) {
                ((EtensorDescriptor) dstTdBox.getPortData(dstPortName)).getExp().setDataPathDims(srcExp.getDataPathDims());
                somethingDifferentInCurEdge = true;
            }
            // The reverse checks copy from destination to source, so either end of an edge can
            // seed the other.
            if (srcMant.getDataPathDims().isEmpty() && !dstMant.getDataPathDims().isEmpty()) {
                ((EtensorDescriptor) srcTdBox.getPortData(srcPortName)).getMant().setDataPathDims(dstMant.getDataPathDims());
                somethingDifferentInCurEdge = true;
            }
            if (srcExp.getDataPathDims().isEmpty() && !dstExp.getDataPathDims().isEmpty()) {
                ((EtensorDescriptor) srcTdBox.getPortData(srcPortName)).getExp().setDataPathDims(dstExp.getDataPathDims());
                somethingDifferentInCurEdge = true;
            }

            // base memory and memory increment
            if (dstMant.getBase() == null && srcMant.getBase() != null) {
                ((EtensorDescriptor) dstTdBox.getPortData(dstPortName)).getMant().setBase(srcMant.getBase());
                ((EtensorDescriptor) dstTdBox.getPortData(dstPortName)).getMant().setMeminc(srcMant.getMeminc());
                somethingDifferentInCurEdge = true;
            }
            if (dstExp.getBase() == null && srcExp.getBase() != null) {
                ((EtensorDescriptor) dstTdBox.getPortData(dstPortName)).getExp().setBase(srcExp.getBase());
                ((EtensorDescriptor) dstTdBox.getPortData(dstPortName)).getExp().setMeminc(srcExp.getMeminc());
                somethingDifferentInCurEdge = true;
            }
            // Meminc moves only together with a base and only when the receiving base is null; a
            // port with a base but no meminc is never completed.
            if (srcMant.getBase() == null && dstMant.getBase() != null) {
                ((EtensorDescriptor) srcTdBox.getPortData(srcPortName)).getMant().setBase(dstMant.getBase());
                ((EtensorDescriptor) srcTdBox.getPortData(srcPortName)).getMant().setMeminc(dstMant.getMeminc());
                somethingDifferentInCurEdge = true;
            }
            if (srcExp.getBase() == null && dstExp.getBase() != null) {
                ((EtensorDescriptor) srcTdBox.getPortData(srcPortName)).getExp().setBase(dstExp.getBase());
                ((EtensorDescriptor) srcTdBox.getPortData(srcPortName)).getExp().setMeminc(dstExp.getMeminc());
                somethingDifferentInCurEdge = true;
            }

            // unsigned flag of the mantissa
            if (srcMant.getUnsigned() && !dstMant.getUnsigned()) {
                dstTdBox.setPortMantUnsigned(dstPortName, true);
                somethingDifferentInCurEdge = true;
            }
            // Unsigned spreads both ways: src true with dst false sets dst true, and the reverse
            // sets src true. No branch clears the flag, and only the mantissa flag is merged.
            if (dstMant.getUnsigned() && !srcMant.getUnsigned()) {
                srcTdBox.setPortMantUnsigned(srcPortName, true);
                somethingDifferentInCurEdge = true;
            }
        }
    }
}
