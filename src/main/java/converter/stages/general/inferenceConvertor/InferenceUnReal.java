/*
 * Decides, for each node of a replacement sub-graph, whether it is a real block, and writes the
 * flags on a replica of that sub-graph. When the node being replaced is not real, every replica
 * node is marked not real. Otherwise nodes are visited in topological order, so each node's
 * sources are settled before it is checked. Nodes fed by other sub-graph nodes inherit realness
 * from them, while nodes with no in-edges take it from the outer graph's sources wired to the
 * matching ports of the replaced node.
 */
package converter.stages.general.inferenceConvertor;

import converter.stages.sb.blocks.ScheduleSb;
import converter.stages.sb.blocks.ShapeBox;

import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.basic.NodeGraphReplica;

public class InferenceUnReal
{
  public static NodeGraphReplica setUnRealSbInSubGraph(NodeGraph inGraph,
                                                       NodeGraph inSubGraph,
                                                       Map<String, Tuple2<Node, String>> portMap,
                                                       ShapeBox nodeToReplace)
  {
    if (TestOptions.getInstance().isDebugMode())
      TestOptions.getInstance().logger.debug("unReal Inference");

    NodeGraphReplica outSubGraph = new NodeGraphReplica(inSubGraph);
    List<Node> sortedNodes = outSubGraph.getNodesTopoSorted();

    if (!nodeToReplace.getIsRealSb()) {
      for (Node node : sortedNodes) {
        ((ShapeBox) outSubGraph.getNodeByTag(node.getTag())).setRealSb(false);
      }
      return outSubGraph;

    } else {

      for (int nodeIdx = 0; nodeIdx < sortedNodes.size(); nodeIdx++) {
        Node dstNode = sortedNodes.get(nodeIdx);

        List<EdgeInfo> curInEdges = new ArrayList<>(outSubGraph.getInEdges(dstNode));

        boolean isSrcNodeReal = false;

        // Check indegree 0 connected, which is not a place holder connection:
        if (curInEdges.size() == 0) {
          // The returned strings are port-map keys, meaning port names of the replaced node, not
          // node tags. With none mapped to this node it counts as real; otherwise it is real if
          // any outer source on those ports is real.
          List<String> srcNodeTags = getSrcTags(portMap, dstNode);
          if (srcNodeTags.size() == 0) {
            isSrcNodeReal = true;
          }
          for (int i = 0; i < srcNodeTags.size(); i++) {
            if (((ShapeBox) inGraph.getSrcConnectedToInPort(nodeToReplace, srcNodeTags.get(i))).getIsRealSb())
              isSrcNodeReal = true;
          }
          ((ShapeBox) outSubGraph.getNodeByTag(dstNode.getTag())).setRealSb(isSrcNodeReal);
        } else {
          ((ShapeBox) outSubGraph.getNodeByTag(dstNode.getTag())).setRealSb(isRealNode(dstNode, outSubGraph));
        }
      }
    }
    return outSubGraph;
  }

  private static boolean isRealNode(Node dstNode, NodeGraph graph)
  {
    // A ScheduleSb takes realness only from the source on its inPort; any other node is real as
    // soon as one in-edge source is real.
    if (dstNode.getNodeType().equals(ScheduleSb.class.getSimpleName())) {
      return ((ShapeBox) graph.getSrcConnectedToInPort(dstNode, ScheduleSb.inPort)).getIsRealSb();
    }

    for (EdgeInfo phInEdge : graph.getInEdges(dstNode)) {
      boolean dstIsReal = ((ShapeBox) graph.getSrcNode(phInEdge)).getIsRealSb();
      if (dstIsReal) {
        return true;
      }
    }
    return false;
  }

  private static List<String> getSrcTags(Map<String, Tuple2<Node, String>> portMap, Node dstNode)
  {
    List<String> srcTags = new ArrayList<>();
    for (Map.Entry<String, Tuple2<Node, String>> entryPortMap : portMap.entrySet()) {
      String srcNodeTag = entryPortMap.getValue().first.getTag();
      // Only entries that point at this node through a port that is not one of its out ports are
      // kept, so output mappings are skipped.
      if (srcNodeTag.equals(dstNode.getTag()) && !(dstNode.getOutPortsMap().containsKey(entryPortMap.getValue().second))) {
        srcTags.add(entryPortMap.getKey());
      }
    }
    return srcTags;
  }
}
