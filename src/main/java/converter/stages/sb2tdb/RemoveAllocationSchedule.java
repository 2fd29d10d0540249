/*
 * Removes every ScheduleAllocationTdb node from a graph and connects the node's source straight to
 * its consumers. exec passes the graph to removeAllAllocationScheduleSb between the stage's
 * writeInGraph and writeOutGraph calls. That method collects the matching tags first, then calls
 * replaceOne for each, which rewires one node and removes it. The same graph object is changed and
 * returned.
 */
package converter.stages.sb2tdb;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.ScheduleAllocationSb;

import dsp.common.TestOptions;
import dsp.etdmodel.boxes.ScheduleAllocationTdb;

import java.util.List;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class RemoveAllocationSchedule extends ConverterStage {

        public RemoveAllocationSchedule() {
            super("RemoveAllocationSchedule");
        }

        @Override
        public NodeGraph exec (NodeGraph inGraph) {
            writeInGraph(inGraph);

            NodeGraph outGraph = removeAllAllocationScheduleSb(inGraph);

            writeOutGraph(outGraph);

            return outGraph;

        }

    public static NodeGraph removeAllAllocationScheduleSb(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Removing Allocation Schedule nodes");

        NodeGraph outGraph = inGraph;
        // Nodes are looked up again by tag on each pass, because the graph changes as each one is
        // removed.
        List<String> foundTags =  FindNode.FindNodeTagsByType(outGraph, ScheduleAllocationTdb.class.getSimpleName());

        for (String tag : foundTags) {
            outGraph = replaceOne(outGraph, outGraph.getNodeByTag(tag));
        }

        return outGraph;
    }

    /**
     * Connects the source feeding the schedule node's input directly to all consumers
     * of its output, then removes the schedule node.
     *
     * @param inGraph
     * @param scheduleToRemove
     * @return
     */
    public static NodeGraph replaceOne (NodeGraph inGraph, Node scheduleToRemove) {

        // Only one edge is read from the input port; its source node and source port feed every
        // rewired edge.
        EdgeInfo scheduleInEdge =  inGraph.getInEdgeByPortName(scheduleToRemove, ScheduleAllocationSb.inPort);
        Node scheduleInSrc = (Node) inGraph.getSrcNode(scheduleInEdge);

        List<EdgeInfo> scheduleOutEdges =  inGraph.getOutEdgesByPortName(scheduleToRemove, ScheduleAllocationSb.outPort);

        // Example: if X.out feeds the node and the node's output feeds Y.a and Z.b, then
        // afterwards X.out feeds Y.a and Z.b directly.
        for (EdgeInfo scheduleOutEdge : scheduleOutEdges) {
            Node scheduleOutSrce = (Node) inGraph.getDstNode(scheduleOutEdge);
            inGraph.addEdge(scheduleInSrc,  scheduleOutSrce, new EdgeInfo(scheduleInEdge.getSrcPort(), scheduleOutEdge.getDstPort()));
        }

        // Removal comes after the loop because the edges read above belong to this node.
        inGraph.removeNodeAndEdges(scheduleToRemove);
        return inGraph;
    }





    }
