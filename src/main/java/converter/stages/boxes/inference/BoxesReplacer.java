/*
 * Wraps NodeReplacer so that, before a node is swapped for a subgraph, the subgraph's boundary
 * ports take the original node's port descriptors and the subgraph is run through descriptor
 * inference. The shorter overload passes an empty graphDir, which turns off the debug dump.
 */
package converter.stages.boxes.inference;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.Map;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.replacer.NodeReplacer;
import services.graph.vis.GraphVis;

public class BoxesReplacer {


    public void changeInGraph(NodeGraph inGraph, Node nodeToReplace, NodeGraph subGraph,
                              Map<String, Tuple2<Node, String>> portMap, boolean keepTag,
                              boolean removePlaceHolders){
        changeInGraph(inGraph, nodeToReplace, subGraph,  portMap, keepTag, removePlaceHolders, "");
    }


    public void changeInGraph(NodeGraph inGraph, Node nodeToReplace, NodeGraph subGraph,
                              Map<String, Tuple2<Node, String>> portMap, boolean keepTag,
                              boolean removePlaceHolders, String graphDir){
        // pass the orig inPort and outPort data to subgraph node, that
        // correspond this orig port
        NodeReplacer replaceNode = new NodeReplacer();
        // Keys that are input ports of the replaced node set an input port on the mapped subgraph
        // node; every other key sets an output port. The node is looked up by tag in subGraph so
        // the instance held there is the one changed.
        for (Map.Entry<String, Tuple2<Node, String>> portMapEntry : portMap.entrySet()) {
            DTensorDesc originPort = ((DTensorDesc) nodeToReplace.getPortData(portMapEntry.getKey()));

            if (nodeToReplace.getInPortsMap().containsKey(portMapEntry.getKey()))
                ((DBox)subGraph.getNodeByTag(portMapEntry.getValue().first.getTag()))
                        .setInPort(portMapEntry.getValue().second, originPort);
            else
                ((DBox)subGraph.getNodeByTag(portMapEntry.getValue().first.getTag()))
                        .setOutPort(portMapEntry.getValue().second, originPort);
        }

        // Dumped only when a directory is given and debug mode is on.
        if (!graphDir.isEmpty() && TestOptions.getInstance().isDebugMode()) {
            GraphVis.writeGraph(subGraph, graphDir, "subGraph_" + nodeToReplace);
        }

        // make data inference for subgraph and connect each port separately
        subGraph = InferenceBoxes.descInference(subGraph);
        replaceNode.changeInGraph(inGraph, nodeToReplace, subGraph, portMap, keepTag, removePlaceHolders);
    }

}
