/*
 * Wraps the graph library's node replacer so that realness flags are settled before a sub-graph is
 * spliced in. Both entry points first run InferenceUnReal on the sub-graph, which yields a
 * replica, then rebuild the port map to point at the replica's nodes and hand both to the library.
 * exec returns the graph the library builds, while changeInGraph returns nothing and passes
 * inGraph to the library's changeInGraph. The instance overloads default keepTag and
 * removePlaceHolders to false.
 */
package converter.stages.general.inferenceConvertor;

import converter.stages.sb.blocks.ShapeBox;

import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.Map;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.basic.NodeGraphReplica;

public class NodeReplacer
{
  public NodeGraph exec(NodeGraph inGraph, ShapeBox nodeToReplace, NodeGraph subGraph, Map<String, Tuple2<Node, String>> portMap)
  {
    return exec(inGraph, nodeToReplace, subGraph, portMap, false, false);
  }

  public NodeGraph exec(NodeGraph inGraph, ShapeBox nodeToReplace, NodeGraph subGraph, Map<String, Tuple2<Node, String>> portMap, boolean keepTag)
  {
    return exec(inGraph, nodeToReplace, subGraph, portMap, keepTag, false);
  }

  public static NodeGraph exec(NodeGraph inGraph, ShapeBox nodeToReplace, NodeGraph subGraph, Map<String, Tuple2<Node, String>> portMap, boolean keepTag, boolean removePlaceHolders)
  {
    NodeGraphReplica inferenceSg = InferenceUnReal.setUnRealSbInSubGraph(inGraph, subGraph, portMap, nodeToReplace);
    services.graph.replacer.NodeReplacer replaceNode = new services.graph.replacer.NodeReplacer();

    // The caller's port map refers to nodes of the original sub-graph; without this step the
    // library would be given nodes that are not in the replica being spliced.
    Map<String, Tuple2<Node, String>> newPortMap = portMapUpdate(inferenceSg, portMap);

    NodeGraph newGraph = replaceNode.exec(inGraph, nodeToReplace, inferenceSg, newPortMap, keepTag, removePlaceHolders);

    return newGraph;
  }

  public static void changeInGraph(NodeGraph inGraph, ShapeBox nodeToReplace, NodeGraph sg, Map<String, Tuple2<Node, String>> portMap, boolean keepTag, boolean removePlaceHolders)
  {
    NodeGraph inferenceSg = InferenceUnReal.setUnRealSbInSubGraph(inGraph, sg, portMap, nodeToReplace);

    services.graph.replacer.NodeReplacer replaceNode = new services.graph.replacer.NodeReplacer();

    Map<String, Tuple2<Node, String>> newPortMap = portMapUpdate(inferenceSg, portMap);

    replaceNode.changeInGraph(inGraph, nodeToReplace, inferenceSg, newPortMap, keepTag, removePlaceHolders);
  }

  private static Map<String, Tuple2<Node, String>> portMapUpdate(NodeGraph inGraph, Map<String, Tuple2<Node, String>> portMap)
  {
    Map<String, Tuple2<Node, String>> newPortMap = new LinkedHashMap<>(portMap);
    for (Map.Entry<String, Tuple2<Node, String>> entryPortMap : newPortMap.entrySet()) {
      // Nodes are matched by tag, so the replica must keep the sub-graph's tags; only the values
      // are replaced, leaving the keys and their order unchanged.
      String srcNodeTag = entryPortMap.getValue().first.getTag();
      Node updateNode = inGraph.getNodeByTag(srcNodeTag);
      entryPortMap.setValue(new Tuple2<>(updateNode, entryPortMap.getValue().second));
    }
    return newPortMap;
  }
}
