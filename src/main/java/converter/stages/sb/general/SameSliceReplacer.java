/*
 * Merges duplicate slice nodes. Slices are grouped by each ancestor they have, together with the
 * text of their parameter map. Within each group of two or more, every later slice whose ports
 * match the first slice is folded into that first slice. Folding moves the later slice's outgoing
 * edges onto the first slice, then drops its incoming edge and the node itself. The input graph is
 * edited in place and returned as the same object.
 */
package converter.stages.sb.general;

import converter.stages.sb.blocks.SliceSb;

import dsp.common.Param;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class SameSliceReplacer {


    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Convertion SameSliceReplacer");
        NodeGraph outGraph = inGraph;

        List<String> allSliceTags = FindNode.FindNodeTagsByType(outGraph, new SliceSb("").getNodeType());
        // The LinkedHashMap keeps groups and their lists in discovery order, so the slice kept in
        // each group is the first one FindNodeTagsByType returned. Grouping depends on Tuple2 key
        // equality and on params.toString() giving the same text for equal parameters.
        Map<Tuple2<Node, String>, List<Node>> ancesorsMap = new LinkedHashMap<>();
        for (String sliceTag : allSliceTags) {
            // Tags whose node is not in the graph are skipped.
            if (outGraph.isNodeTagExist(sliceTag)) {
                Node curSlice = outGraph.getNodeByTag(sliceTag);
                Map<String, Param> params = curSlice.getParams();
                String paramsStr = params.toString();

                List<Node> curAncestors = outGraph.getAncestors(curSlice);
                for (Node ancestor : curAncestors) {

                    // A slice with several ancestors is entered once per ancestor, so it can sit
                    // in several groups.
                    Tuple2<Node, String> key = new Tuple2(ancestor, paramsStr);
                    if (!ancesorsMap.containsKey(key)) {
                        List<Node> sliceNodes = new ArrayList<>();
                        sliceNodes.add(curSlice);
                        ancesorsMap.put(key, sliceNodes);
                    } else {
                        List<Node> sliceNodes = ancesorsMap.get(key);
                        sliceNodes.add(curSlice);
                        ancesorsMap.put(key, sliceNodes);
                    }
                }
            }
        }

        removeSimilarSlices(ancesorsMap, outGraph);

        return outGraph;
    }

    private static void removeSimilarSlices(Map<Tuple2<Node, String>, List<Node>> map, NodeGraph outGraph) {

        for (Map.Entry<Tuple2<Node, String>, List<Node>> entry : map.entrySet()) {
            Tuple2<Node, String> key = entry.getKey();
            Node curAncestor = key.first;
            List<Node> slices = entry.getValue();
            if (slices.size() == 1) {
                continue;
            }
            // The kept slice is fetched again by tag, so the node object held by outGraph is the
            // one edited.
            SliceSb firstSlice = (SliceSb) (outGraph.getNodeByTag(slices.get(0).getTag()));
            for (int sliceIdx = 0; sliceIdx < slices.size(); sliceIdx++) {
                if (sliceIdx == 0) {
                    continue;
                }
                SliceSb secondSlice = (SliceSb) (outGraph.getNodeByTag(slices.get(sliceIdx).getTag()));

                if (firstSlice.checkEqualPorts(secondSlice)) {
                    // Edges are moved before the removal so that the consumers of the duplicate
                    // keep receiving data, now from firstSlice, on the same source and destination
                    // port names.
                    List<EdgeInfo> secondCopyOutEdges = outGraph.getOutEdges(secondSlice);
                    for (EdgeInfo outedge : secondCopyOutEdges) {
                        EdgeInfo newEdgeInfo = new EdgeInfo(outedge.getSrcPort(), outedge.getDstPort());
                        outGraph.addEdge(firstSlice, outGraph.getDstNode(outedge), newEdgeInfo);
                        outGraph.removeEdge(outedge);
                    }

                    // Only the first incoming edge is removed, and then the node itself.
                    EdgeInfo inEdgeInfo = outGraph.getInEdges(secondSlice).get(0);
                    outGraph.removeEdge(inEdgeInfo);

                    outGraph.removeNode(secondSlice);
                }
            }

        }
    }
}
