/*
 * Repeatedly propagates buffer descriptors through a TdBox graph. A box whose input buffers all
 * have a base gets its output descriptor computed, and a box whose output drives its inputs gets
 * its inputs recomputed once its output base exists. exec runs a fixed number of such passes over
 * the same graph object it was given. The dependency map is only stored and exposed through
 * accessors.
 */
package converter.stages.sb2tdb;

import dsp.common.EtensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.enums.EtensorType;
import dsp.etdmodel.boxes.OutAffectInputsTdb;
import dsp.etdmodel.general.NodeDependencies;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

public class InferBypass {
    private NodeGraph outGraph;
    private Map<String, NodeDependencies> dependencyMap;

    public InferBypass(NodeGraph graph, Map<String, NodeDependencies> dependencyMap) {
        this.outGraph = graph;
        this.dependencyMap = dependencyMap;
    }
    public NodeGraph exec() {
        TestOptions.getInstance().logger.info("Starting InferMemInfo");
        // Each pass handles boxes in nodes() order, so a box whose producer appears later is
        // filled on a later pass; a chain needing more than eight such catch-up passes stays
        // partly unset.
        int execOrder = 8;
        for (int execIdx = 0; execIdx < execOrder ; execIdx++)
            execOneTime();
        return outGraph;
    }
    public NodeGraph execOneTime() {
        List<Node> nodes = outGraph.nodes();
        List<EdgeInfo> edges = new ArrayList<>();
        for (Node<?> node : nodes) {
            edges.addAll(outGraph.getOutEdges(node));
        }

        // walk all edges and report them in debug mode
        for (EdgeInfo edge : edges) {
            TdBox srcTdBox = (TdBox) outGraph.getSrcNode(edge);
            String srcPortName = edge.getSrcPort();
            EtensorDescriptor srcDescriptor = (EtensorDescriptor) srcTdBox.getPortData(srcPortName);
            srcDescriptor.getMant();
            srcDescriptor.getExp();

            TdBox dstTdBox = (TdBox) outGraph.getDstNode(edge);
            String dstPortName = edge.getDstPort();
            EtensorDescriptor dstDescriptor = (EtensorDescriptor) dstTdBox.getPortData(dstPortName);
            dstDescriptor.getMant();
            dstDescriptor.getExp();

            if (TestOptions.getInstance().isDebugMode())
                TestOptions.getInstance().logger.debug(
                       "infer memConstraints for: src: tag=" + srcTdBox.getTag() + ",port=" + srcPortName +
                                " dst: tag=" + dstTdBox.getTag() + ",port=" + dstPortName, "InferBypass.execOneTime"
                );
        }

        for (Node<?> node : nodes) {
            TdBox tdBox = (TdBox) node;

            // if all input buffers are defined, generate output buffer. else we will do it later
            boolean allInputsSetFlag = true;
            for (Map.Entry<String, EtensorDescriptor> entry: tdBox.getInPortsMap().entrySet()) {
                if (entry.getValue().getMant().getBase() == null)
                    allInputsSetFlag = false;
                if (entry.getValue().getExp().getBase() == null && entry.getValue().getType() != EtensorType.FXP)
                    allInputsSetFlag = false;
            }
            if (allInputsSetFlag)
                tdBox.calcOutputDescriptor();
            // Runs after calcOutputDescriptor, so a box filled in this pass can already push its
            // output back to its inputs.
            if (tdBox.isOutputAffectInputs()){
                OutAffectInputsTdb curTdbox = (OutAffectInputsTdb)(Object)tdBox;
                if (((EtensorDescriptor)curTdbox.getPortData("output")).getMant().getBase() != null) //only if the output buffer was defined 
                    curTdbox.calcInputs();
            }
        }
        return outGraph;
    }

    public Map<String, NodeDependencies> getDependencyMap() {
        return dependencyMap;
    }

    public void setDependencyMap(Map<String, NodeDependencies> dependencyMap) {
        this.dependencyMap = dependencyMap;
    }

    public NodeGraph getOutGraph() {
        return outGraph;
    }
}
