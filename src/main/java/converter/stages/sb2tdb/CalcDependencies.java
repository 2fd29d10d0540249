/*
 * Turns a map from waiting box tags to the tags they depend on into a map keyed only by
 * real-engine boxes. For each giver it gathers the giver's direct children plus the real engines
 * reached below it, drops the giver itself, and adds that list to every real-engine ancestor of
 * the waiting box. The result is a new LinkedHashMap, and the input map is only read.
 */
package converter.stages.sb2tdb;

import dsp.etdmodel.general.NodeDependencies;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.basic.NodeGraphReplica;

public class CalcDependencies {
    public static Map<String,NodeDependencies> exec(NodeGraph inGraph , Map<String,NodeDependencies> inDependenciesMap)
    {
        Map<String,NodeDependencies> outDependenciesMap = new LinkedHashMap<String,NodeDependencies>();
        // Lookups use a NodeGraphReplica built from the input graph; every tag in the input map
        // must name a TdBox in it.
        NodeGraph outGraph = new NodeGraphReplica((inGraph));
        for (Map.Entry<String,NodeDependencies> entry : inDependenciesMap.entrySet())
        {
            String waitTag = entry.getKey();
            TdBox waitTdBox = (TdBox)outGraph.getNodeByTag(waitTag);
            NodeDependencies curGives = entry.getValue();
            for (String giveTag : curGives.getDependencies())
            {
                List<String> newGiveTags = new ArrayList<String>();
                TdBox giveTdBox = (TdBox)outGraph.getNodeByTag(giveTag);
                List<Node> giveChildren = outGraph.getChildren(giveTdBox);
                for (Node child : giveChildren)
                {
                    newGiveTags.add(child.getTag());
                }
                // Example: a real giver G with one non-real child C yields [C], then recursion
                // adds G, and the remove below leaves [C]; remove drops only the first occurrence.
                recursiveFindGiveNodes(giveTdBox, outGraph, newGiveTags);
                if (newGiveTags.contains(giveTdBox.getTag()))
                    newGiveTags.remove(giveTdBox.getTag());
                NodeDependencies newGiveDep = new NodeDependencies();
                newGiveDep.addDependency(newGiveTags);
                List<String> waitList = new ArrayList<String>();
                recursiveFindWaitNodes(waitTdBox,outGraph,waitList);
                // When a waiting box has several givers, or several entries reach the same real
                // ancestor, the dependencies are merged into one entry.
                for (String curWaitTag : waitList)
                {
                    NodeDependencies curWaitDep = outDependenciesMap.get(curWaitTag);
                    if (curWaitDep == null)
                    {
                        curWaitDep = new NodeDependencies();
                        outDependenciesMap.put(curWaitTag,curWaitDep);
                    }
                    curWaitDep.addDependency(newGiveTags);
                }
            }
        }
        return outDependenciesMap;
    }
    /**
     * A real waiting box is its own target; otherwise the search climbs ancestors until it reaches
     * real engines, and a non-real box with no ancestors contributes nothing.
     */
    private static void recursiveFindWaitNodes(TdBox wait, NodeGraph graph, List<String> waitList)
    {
        if (wait.isRealEngine())
            waitList.add(wait.getTag());
        else
        {
            List<Node> nodes = graph.getAncestors(wait);
            for (Node node : nodes)
                recursiveFindWaitNodes((TdBox)node, graph, waitList);
        }
    }
    /**
     * Mirrors the wait search by descending through children; a real giver adds only itself and
     * stops.
     */
    private static void recursiveFindGiveNodes(TdBox give, NodeGraph graph, List<String> giveList)
    {
        if (give.isRealEngine())
            giveList.add(give.getTag());
        else
        {
            List<Node> nodes = graph.getChildren(give);
            for (Node node : nodes)
                recursiveFindGiveNodes((TdBox)node, graph, giveList);
        }
    }

}
