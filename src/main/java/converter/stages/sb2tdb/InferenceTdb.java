package converter.stages.sb2tdb;

import dsp.common.EtensorDescriptor;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.basic.NodeGraphReplica;

/**
 * This class tries to infer descriptors (input-output shapes, data types, etc.) of the all outputs of nodes in the
 * input graph
 */

public class InferenceTdb {

    /**
     * This method is responsible for propagating every node's port descriptor to other nodes to which the node is
     * connected. It starts by trying to calculate descriptors of the top most nodes and then moves down to the
     * other connected dependent nodes.
     *
     * @param inGraph the input nodeGraph needed to be infer.
     * @return the inGraph with inferred descriptors.
     */
    public static NodeGraph DescriptorInference(NodeGraph inGraph) {
        NodeGraph outGraph = new NodeGraphReplica(inGraph);

        // A source's output is copied as it stands when its child is visited. If a source comes
        // later in this order, it hands over its not yet recalculated descriptor.
        List<Node> sortedNodes = outGraph.getNodesDfsLogicSorted();

        for(int nodeIdx=0; nodeIdx < sortedNodes.size(); ++nodeIdx) {
            TdBox tdBox = (TdBox)sortedNodes.get(nodeIdx);
            List<EdgeInfo> curInEdges = new ArrayList<>(outGraph.getInEdges(tdBox) );

            // Boxes without in-edges keep their own input ports and only have their outputs
            // recomputed.
            if (!curInEdges.isEmpty()) {
                for (int edgeIdx=0; edgeIdx<curInEdges.size(); ++edgeIdx) {
                    EdgeInfo curEdge = curInEdges.get(edgeIdx);

                    String srcPort = curEdge.getSrcPort();
                    String dstPort = curEdge.getDstPort();

                    TdBox srcNode = (TdBox)outGraph.getSrcNode(curEdge);

                    EtensorDescriptor inDescriptor = (EtensorDescriptor)srcNode.getPortData(srcPort);

                    tdBox.setInPort(dstPort, inDescriptor);
                }
            }

            tdBox.calcOutputDescriptor();
        }

        return outGraph;
    }

}
