/*
 * Merges duplicate nodes of a given type. Nodes that share an ancestor, have identical parameter
 * strings and equal ports are collapsed onto the first of them, which takes over the consumers of
 * each removed duplicate. removeSimilarCopies first groups candidates by CopyKey and, optionally,
 * looks through ScheduleSb and ScheduleAllocationSb ancestors to group by the node feeding the
 * schedule. It then compares each pair within a group and rewires. In schedule mode, each consumer
 * moved onto the kept node gets a new ScheduleAllocationSb in between, so the old schedule's wait
 * input is kept.
 */
package converter.stages.sb.general;

import converter.stages.sb.blocks.MixerSb;
import converter.stages.sb.blocks.ScheduleAllocationSb;
import converter.stages.sb.blocks.ScheduleSb;
import converter.stages.sb.blocks.ShapeBox;

import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.TestOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class SameCopyReplacer {

    /**
     * The grouping key is an ancestor node plus the toString of a copy's parameter map. Two copies
     * therefore group only when their parameter maps print identically, including entry order;
     * equals and hashCode use both parts.
     */
    private static class CopyKey {
        Node ancessorNode;
        String nodeParams;

        public CopyKey(Node ancessorNode, String nodeParams) {
            this.ancessorNode = ancessorNode;
            this.nodeParams = nodeParams;
        }
        public boolean equals(Object obj) {
            boolean isEqual = false;
            if (obj instanceof CopyKey) {
                CopyKey keyObj = (CopyKey) obj;
                return keyObj.ancessorNode.equals(this.ancessorNode) && keyObj.nodeParams.equals(this.nodeParams);
            }
            return isEqual;
        }
        public int hashCode() {
            return Objects.hash(this.ancessorNode, this.nodeParams);
        }
    }



    /**
     * Works on the given graph in place and returns that same object.
     */
    public static NodeGraph replaceAll(NodeGraph inGraph, String nodeType, boolean scheduleIdentify) {
        TestOptions.getInstance().logger.info("Convertion SameCopyReplacer");
        NodeGraph outGraph = inGraph;
        removeSimilarCopies(outGraph, nodeType, scheduleIdentify);
        return outGraph;
    }

    /**
     * Same as the three-argument form with schedule handling turned off.
     */
    public static NodeGraph replaceAll(NodeGraph inGraph, String nodeType) {
        return replaceAll(inGraph, nodeType, false);
    }

    private static void removeSimilarCopies(NodeGraph outGraph, String nodeType, boolean scheduleIdentify) {
        List<String> allCpZpTags = FindNode.FindNodeTagsByType(outGraph, nodeType);
        Map<CopyKey, List<Node>> ancesorsMapStep0 = new LinkedHashMap<CopyKey, List<Node>>();
        for (String cpZpTag: allCpZpTags) {
            Node curCp = outGraph.getNodeByTag(cpZpTag);
            Map<String, Param> p = curCp.getParams();
            String paramsStr = p.toString();
            // A copy with several ancestors is listed under a key for each of them, so it can be
            // compared in more than one group.
            List<Node> curAncestors = outGraph.getAncestors(curCp);
                for (Node ancestor : curAncestors) {
                    CopyKey key = new CopyKey(ancestor, paramsStr);
                    if (!ancesorsMapStep0.containsKey(key)) {
                        List<Node> cpNodes = new ArrayList<>();
                        cpNodes.add(curCp);
                        ancesorsMapStep0.put(key, cpNodes);
                    } else {
                        List<Node> cpNodes = ancesorsMapStep0.get(key);
                        cpNodes.add(curCp);
                        ancesorsMapStep0.put(key, cpNodes);
                    }
            }
        }

        Map<CopyKey, List<Node>> ancesorsMap = new LinkedHashMap<CopyKey, List<Node>>();
        Map<String, Node> copyConnectedToScheduleMap = new LinkedHashMap<String, Node>();
        if (scheduleIdentify) {
            for (Map.Entry<CopyKey, List<Node>> entry: ancesorsMapStep0.entrySet()) {
                CopyKey key = entry.getKey();
                CopyKey newKey = new CopyKey(key.ancessorNode, key.nodeParams);
                List<Node> newCpList = entry.getValue();
                List<String> schIds = Arrays.asList(ScheduleSb.class.getSimpleName(), ScheduleAllocationSb.class.getSimpleName());
                // A copy behind a schedule is regrouped by the node feeding the schedule's inPort,
                // so copies of one source group together whether or not a schedule sits between
                // them. The schedule each copy came through is recorded by copy tag for the
                // rewiring step.
                if (schIds.contains(key.ancessorNode.getNodeType())) {
                    Node ancestorOfSchdule = outGraph.getSrcConnectedToInPort(key.ancessorNode, ScheduleSb.inPort);
                    newKey = new CopyKey(ancestorOfSchdule, key.nodeParams);
                    for (Node cpListNode : newCpList) {
                        copyConnectedToScheduleMap.put(cpListNode.getTag(), key.ancessorNode);
                    }
                }
                    // Groups that end up with the same new key are merged by appending their
                    // lists.
                    if (!ancesorsMap.containsKey(newKey)) {
                        ancesorsMap.put(newKey, newCpList);
                    } else {
                        List<Node> cpNodes = ancesorsMap.get(newKey);
                        cpNodes.addAll(newCpList);
                        ancesorsMap.put(newKey, cpNodes);
                    }

            }
        } else {
            // Without schedule handling, the first grouping is used as it is.
            ancesorsMap = ancesorsMapStep0;
        }

        // When identifying schedules, a copy is kept if any of its consumers depends on the
        // first copy within the graph's max depth
        int maxDepth = 0;
        // maxDepth limits the dependency search below; it stays 0 when schedule handling is off,
        // and in that case it is not read.
        if (scheduleIdentify) {
            outGraph.getNodesDfsLogicSorted();
            maxDepth = outGraph.getMaxDepth();
        }

        for (Map.Entry<CopyKey, List<Node>> entry: ancesorsMap.entrySet()) {
            CopyKey key = entry.getKey();
            // Groups whose ancestor has already been removed, or that hold a single copy, are
            // skipped.
            ShapeBox root = (ShapeBox) key.ancessorNode;
            if (!outGraph.isNodeTagExist(root.getTag())) {
                continue;
            }
            List<Node> children = entry.getValue();
            if (children.size() < 2) {
                continue;
            }
            // Each pair is compared once and the earlier copy is kept. A second copy already
            // deleted through another pair or group is skipped.
            for (int firstIdx = 0; firstIdx < children.size(); firstIdx++) {
                ShapeBox firstChild = (ShapeBox) children.get(firstIdx);
                for (int secondIdx = firstIdx + 1; secondIdx < children.size(); secondIdx++) {
                    ShapeBox secondChild = (ShapeBox) children.get(secondIdx);
                    if (!outGraph.isNodeTagExist(secondChild.getTag())) {
                        continue;
                    }
                    // A copy that feeds any MixerSb is never merged away.
                    boolean connectedToMixer = false;
                    for (Node child: outGraph.getChildren(secondChild)) {
                        if (child.getNodeType().equals(MixerSb.class.getSimpleName())) {
                            connectedToMixer = true;
                            break;
                        }
                    }
                    if (!connectedToMixer && firstChild.checkEqualPorts(secondChild)) {
                        List<EdgeInfo> secondCopyOutEdges = outGraph.getOutEdges(secondChild);
                        // The copy must have at least one in edge, or get(0) throws.
                        EdgeInfo inEdgeInfo = outGraph.getInEdges(secondChild).get(0);
                        boolean removeSecondCopy = true;

                        if (scheduleIdentify) {
                            for (EdgeInfo outedge : secondCopyOutEdges) {
                                Node dstNode = (Node) outGraph.getDstNode(outedge);
                                if (outGraph.isGraphDependantLimitDepth(dstNode, firstChild, 0, maxDepth)) {
                                    removeSecondCopy = false;
                                    break;
                                }
                            }
                        }

                        if (!removeSecondCopy) {
                            continue;
                        }
                        for (EdgeInfo outedge: secondCopyOutEdges) {

                            // Each consumer keeps its source and destination port names; only the
                            // source node changes to firstChild.
                            EdgeInfo newEdgeInfo = new EdgeInfo(outedge.getSrcPort(), outedge.getDstPort());
                            Node dstNode = (Node) outGraph.getDstNode(outedge);
                            if (scheduleIdentify) {
                                if (copyConnectedToScheduleMap.containsKey(secondChild.getTag())) {
                                    ShapeBox schduleNode = (ShapeBox) copyConnectedToScheduleMap.get(secondChild.getTag());
                                    //Replace FirstChild --> ChildNode to FirstChild --> schedule --> ChildNode
                                    Node newSchduleNode = new ScheduleAllocationSb("schedule_" + dstNode.getTag(), (SbData) firstChild.getPortData(outedge.getSrcPort()),
                                            (SbData) schduleNode.getPortData(ScheduleSb.waitPort));
                                    // The new schedule is named after the consumer's tag and built
                                    // from firstChild's data on the moved port and the old
                                    // schedule's waitPort data.
                                    outGraph.addNode(newSchduleNode);
                                    outGraph.addEdge(newSchduleNode, dstNode, new EdgeInfo(ScheduleSb.outPort, outedge.getDstPort()));
                                    outGraph.addEdge(firstChild, newSchduleNode, new EdgeInfo(outedge.getSrcPort(), ScheduleSb.inPort));
                                    //Connect schedule->waitPort as previous schedule node did
                                    Node giveNode = outGraph.getSrcConnectedToInPort(schduleNode, ScheduleSb.waitPort);
                                    String givePortName = outGraph.getInEdgeByPortName(schduleNode, ScheduleSb.waitPort).getSrcPort();
                                    outGraph.addEdge(giveNode, newSchduleNode, new EdgeInfo(givePortName, ScheduleSb.waitPort));
                                    //schduleNode removal
                                    if (outGraph.getOutEdges(schduleNode).size() == 1
                                            && outedge == secondCopyOutEdges.get(secondCopyOutEdges.size() - 1)) {
                                        // The old schedule is removed only while handling this
                                        // copy's last out edge, and only if it has a single out
                                        // edge left. Its inPort edge is cut before the node is
                                        // removed.
                                        EdgeInfo inEdgeInfoSchedule = outGraph.getInEdgeByPortName(schduleNode, ScheduleSb.inPort);
                                        outGraph.removeEdge(inEdgeInfoSchedule);
                                        outGraph.removeNode(schduleNode);
                                    }
                                } else {
                                    outGraph.addEdge(firstChild, dstNode, newEdgeInfo);
                                }
                            } else {
                                outGraph.addEdge(firstChild, dstNode, newEdgeInfo);
                            }
                            // The old edge is dropped only after its replacement is in place.
                            outGraph.removeEdge(outedge);
                        }
                        // Once all consumers have been moved, the copy's first in edge and the
                        // copy itself are removed.
                        outGraph.removeEdge(inEdgeInfo);
                        outGraph.removeNode(secondChild);
                    }
                }
            }
        }
    }

    

}
