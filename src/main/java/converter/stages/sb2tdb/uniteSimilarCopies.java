/*
 * Merges copy_tdb boxes that duplicate one another, working in place on the graph it is given and
 * returning that same object. Each copy is first grouped under a key made of one non-copy ancestor
 * and the text of the copy's params; a copy with several non-copy ancestors joins several groups.
 * In each group, the first copy still in the graph is kept. Every later copy whose ports equal the
 * kept copy's has its out edges moved onto the kept copy and is then deleted. For example, copies
 * C1 and C2 that share ancestor A and have params text "{k=v}" fall under key (A, "{k=v}"); C2's
 * consumers are rewired to C1, and C2 is removed.
 */
package converter.stages.sb2tdb;

import dsp.common.Param;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.CopyTdb;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

/**
*   The following class is able to get NodeGraph, which includes TdBoxes, and remove
*   copy_tdb boxes, which have the same ancestor box and same copy params
*
*/

public class uniteSimilarCopies {
	/**
	 * @param inGraph - NodeGraph with copy_tdb nodes
	 * @return out graph without similar copy boxes
	 */
    public static NodeGraph exec(NodeGraph inGraph){
        TestOptions.getInstance().logger.info("Starting uniteSimilarCopies");
        // No copy is made, so the caller's graph itself is changed.
        NodeGraph outGraph = inGraph;
        removeSimilarCopies(outGraph);
        return outGraph;
    }
    private static void removeSimilarCopies(NodeGraph outGraph) {
        // Gets the CopyTdb type name from a throwaway instance so that it matches the names stored
        // on graph nodes.
        List<String> allCpTags = FindNode.FindNodeTagsByType(outGraph, (new CopyTdb("")).getNodeType());
        // A LinkedHashMap keeps groups in first-seen order, which decides the order in which
        // groups are merged.
        Map<Tuple2<Node,String>, List<Node>> ancesorsMap = new LinkedHashMap<>();
        // group copies by non-copy ancestor and params
        for (String cpTag : allCpTags) {
            Node curCp = outGraph.getNodeByTag(cpTag);
            Map<String, Param> p = curCp.getParams();
            // Params are compared as their string form, so two copies fall into the same group
            // only if their params print identically.
            String paramsStr = p.toString();
            List<Node> curAncestors = outGraph.getAncestors(curCp);
            for (Node ancestor : curAncestors) {
                // Copy ancestors are skipped, so groups are keyed only by real producer boxes.
                if (!ancestor.getNodeType().equals(CopyTdb.class.getSimpleName())) {
                    Tuple2<Node, String> key = new Tuple2<>(ancestor, paramsStr);
                    if (!ancesorsMap.containsKey(key)) {
                        List<Node> cpNodes = new ArrayList<>();
                        cpNodes.add(curCp);
                        ancesorsMap.put(key, cpNodes);
                    } else {
                        List<Node> cpNodes = ancesorsMap.get(key);
                        cpNodes.add(curCp);
                        ancesorsMap.put(key, cpNodes);
                    }
                }
            }
        }
        removeSimilarCopies(ancesorsMap,outGraph);
    }

    /**
     * The second stage of the merge: walks each group and folds later copies into the first one
     * that is still present.
     */
    private static void removeSimilarCopies(Map<Tuple2<Node,String>,List<Node>> map, NodeGraph outGraph){
        for (Map.Entry<Tuple2<Node,String>,List<Node>> entry : map.entrySet()) {
            Tuple2<Node,String> key = entry.getKey();
            Node curAncestor = key.first;
            List<Node> copyNodes = new ArrayList<>();
            for (Node copyNode : entry.getValue()) {
                // A copy may already have been deleted while an earlier group was processed,
                // because one copy can belong to several groups; only copies still in the graph
                // are kept.
                if (outGraph.isNodeTagExist(copyNode.getTag())) {
                    copyNodes.add(copyNode);
                }
            }
            // A group with zero or one surviving copy has nothing to merge.
            if (copyNodes.size() <= 1) {
                continue;
            } else {
                // Fetches the copy by tag from the graph, so the node that receives the rewired
                // edges is the one currently in the graph.
                CopyTdb firstCopy = (CopyTdb) outGraph.getNodeByTag(copyNodes.get(0).getTag());
                for (int copyIdx=0; copyIdx < copyNodes.size(); copyIdx++) {
                    if (copyIdx != 0) {
                        CopyTdb secondCopy = (CopyTdb) outGraph.getNodeByTag(copyNodes.get(copyIdx).getTag());
                        // Only ports are checked here; equal params are already guaranteed by the
                        // group key.
                        if (firstCopy.checkEqualPorts(secondCopy)) {
                            List<EdgeInfo> secondCopyOutEdges = outGraph.getOutEdges(secondCopy);
                            for (EdgeInfo outedge : secondCopyOutEdges) {
                                // Each consumer edge is recreated from the kept copy with the same
                                // source and destination port names, and then the old edge is
                                // removed.
                                EdgeInfo newEdgeInfo = new EdgeInfo(outedge.getSrcPort(), outedge.getDstPort());
                                outGraph.addEdge(firstCopy, (outGraph.getDstNode(outedge)), newEdgeInfo);
                                outGraph.removeEdge(outedge);
                            }
                            // Removes the duplicate's first incoming edge before the node itself
                            // is deleted.
                            EdgeInfo inEdgeInfo = outGraph.getInEdges(secondCopy).get(0);
                            outGraph.removeEdge(inEdgeInfo);
                            outGraph.removeNode(secondCopy);
                        }

                    }
                }
            }
        }
    }

    /**
     * Compares every pair of still-present copy nodes in the list, checking ports and params
     * directly, and folds the later one of each equal pair into the earlier one, rewiring edges as
     * above.
     */
    private static NodeGraph removeSameCopyChildren(List<Node> copies, NodeGraph outGraph) {
        List<Node> children = copies;
        if (children.size() < 2) {
            return outGraph;
        }
        for (int firstIdx=0; firstIdx < children.size(); firstIdx++ ) {
            TdBox firstChild = (TdBox) children.get(firstIdx);
            CopyTdb firstCopy = new CopyTdb("temp");
        if (outGraph.isNodeTagExist(firstChild.getTag()) && firstChild.getNodeType().equals(firstCopy.getNodeType())) {
                firstCopy = (CopyTdb) firstChild;
                CopyTdb secondCopy = new CopyTdb("temp");
                for (int secondIdx=firstIdx+1; secondIdx<children.size();secondIdx++) {
                    TdBox secondChild = (TdBox) children.get(secondIdx);
                    if (outGraph.isNodeTagExist(secondChild.getTag()) && secondChild.getNodeType().equals(secondCopy.getNodeType())) {
                        secondCopy = (CopyTdb) secondChild;
                        if (firstCopy.checkEqualPorts(secondCopy) &&
                                firstCopy.checkEqualParams(secondCopy)) {
                            List<EdgeInfo> secondCopyOutEdges = outGraph.getOutEdges(secondCopy);
                            for (EdgeInfo outedge: secondCopyOutEdges) {
                                EdgeInfo newEdgeInfo = new EdgeInfo(outedge.getSrcPort(),outedge.getDstPort());
                                outGraph.addEdge(firstCopy,(outGraph.getDstNode(outedge)),newEdgeInfo);
                                outGraph.removeEdge(outedge);
                            }
                            EdgeInfo inEdgeInfo = outGraph.getInEdges(secondCopy).get(0);
                            outGraph.removeEdge(inEdgeInfo);
                            outGraph.removeNode(secondCopy);
                        }
                    }
                }
            }
        }
        return outGraph;
    }
}
