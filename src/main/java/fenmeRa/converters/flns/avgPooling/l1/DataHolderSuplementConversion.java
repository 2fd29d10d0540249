/*
 * Prepares a graph holding AvgPoolingNoDhBox nodes. A CopyZpBox is first placed after each
 * StartBox whose output is 16-bit. Each AvgPoolingNoDhBox is then replaced by an AvgPoolingBox,
 * whose two normalization-factor outputs feed new DataHolderBox nodes. Description inference runs
 * last, over the changed graph. addCopyLut and replaceOne both change the graph they are given and
 * return it, and replaceAll chains their results.
 */
package fenmeRa.converters.flns.avgPooling.l1;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.BoxesReplacer;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newboxes.boxes.AvgPoolingBox;
import dsp.etdmodel.newboxes.boxes.AvgPoolingNoDhBox;
import dsp.etdmodel.newboxes.boxes.CopyZpBox;
import dsp.etdmodel.newboxes.boxes.DataHolderBox;
import dsp.etdmodel.newboxes.boxes.StartBox;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class DataHolderSuplementConversion extends ConverterStage {

    public DataHolderSuplementConversion() {
        super(DataHolderSuplementConversion.class.getSimpleName());
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting conversion of data holder suplement");

        // copy start data holders (in case of 16 bit only)
        NodeGraph outGraph = new NodeGraph(inGraph);
        // Tags are gathered once, before the loop adds any nodes.
        List<String> foundPh = FindNode.FindNodeTagsByType(outGraph, StartBox.class.getSimpleName());
        for (int idx = 0; idx < foundPh.size(); idx++) {
            StartBox curNode = (StartBox) outGraph.getNodeByTag(foundPh.get(idx));
            outGraph = addCopyLut(outGraph, curNode);
        }

        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, AvgPoolingNoDhBox.class.getSimpleName());
        for (int idx = 0; idx < foundTags.size(); idx++) {
            AvgPoolingNoDhBox curNode = (AvgPoolingNoDhBox) outGraph.getNodeByTag(foundTags.get(idx));
            // The returned graph is carried into the next step, so each replacement builds on the
            // previous one.
            outGraph = replaceOne(outGraph, curNode);
        }

        // Runs after both loops, so the new copy and pooling boxes get their descriptions too.
        outGraph = InferenceBoxes.descInference(outGraph); // need to infer lut output format
        return outGraph;
    }

    public static NodeGraph addCopyLut(NodeGraph inGraph, StartBox origNode) {

        DTensorDesc startDesc = (DTensorDesc) origNode.getPortData(StartBox.outPort);

        // only 16 bit start data is copied
        boolean do8bit = false;
        // Any other width, such as 8-bit, leaves the graph unchanged.
        if (startDesc.getQinfo().getnBits() == 16)
            do8bit = true;

        if (do8bit) {

            // The copy box gets its own description, built from the start node's output
            // description.
            DTensorDesc inDesc = new DTensorDesc((DTensorDesc) origNode.getPortData(StartBox.outPort));
            // Tag is "copy" plus the start tag: a start tagged "in0" gives "copyin0".
            CopyZpBox copyZpBox = new CopyZpBox("copy" + origNode.getTag(), inDesc);
            inGraph.addNode(copyZpBox);
            // Each outgoing edge is moved: a new edge runs from the copy's out port to the same
            // destination port, and the old edge is removed.
            for (EdgeInfo startOutEdge : inGraph.getOutEdges(origNode)) {
                Node dstNode = inGraph.getDstNode(startOutEdge);
                EdgeInfo copyOutEdge = new EdgeInfo(copyZpBox.getOutPortName(), startOutEdge.getDstPort());
                inGraph.addEdge(copyZpBox, dstNode, copyOutEdge);
                inGraph.removeEdge(startOutEdge);
            }
            // Added only after the loop, so this edge is not among those moved off the start node.
            inGraph.addEdge(origNode, copyZpBox, new EdgeInfo(StartBox.outPort, copyZpBox.getInPortName()));
        }


        return inGraph;
    }

    public static NodeGraph replaceOne(NodeGraph inGraph, AvgPoolingNoDhBox origNode) {

        // Subgraph holding the nodes that take the old box's place.
        NodeGraph sg = new NodeGraph();
        //set lut memory banks
        AvgPoolingBox avgPoolingSb = new AvgPoolingBox(origNode);
        ((DTensorDesc) avgPoolingSb.getPortData(AvgPoolingBox.lutHPort)).setMemInfo(new DMemInfo(MemBankNames.L1_SDSPA));
        ((DTensorDesc) avgPoolingSb.getPortData(AvgPoolingBox.lutWPort)).setMemInfo(new DMemInfo(MemBankNames.L1_SDSPA));
        ((DTensorDesc) origNode.getPortData(AvgPoolingNoDhBox.lutHPort)).setMemInfo(new DMemInfo(MemBankNames.L1_SDSPA));
        ((DTensorDesc) origNode.getPortData(AvgPoolingNoDhBox.lutWPort)).setMemInfo(new DMemInfo(MemBankNames.L1_SDSPA));

        // add avgPoolingSb
        sg.addNode(avgPoolingSb);

        //add normFactor data holders
        DataHolderBox normFactorHDataHolder = new DataHolderBox("normFactorH", (DTensorDesc) avgPoolingSb.getPortData(AvgPoolingBox.nfHoutPort));
        // Each data holder takes its description from the matching normalization-factor output
        // port.
        DataHolderBox normFactorWDataHolder = new DataHolderBox("normFactorW", (DTensorDesc) avgPoolingSb.getPortData(AvgPoolingBox.nfWoutPort));
        sg.addEdge(avgPoolingSb, normFactorHDataHolder, new EdgeInfo(AvgPoolingBox.nfHoutPort, DataHolderBox.inPort));
        sg.addEdge(avgPoolingSb, normFactorWDataHolder, new EdgeInfo(AvgPoolingBox.nfWoutPort, DataHolderBox.inPort));

        // now replace avgPoolingNoDHsb
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();  // Map: OldName: <new node, new name>
        // Old port names map to the new node and port, in insertion order. The
        // normalization-factor ports are not in the map, so their edges stay inside the subgraph.
        portMap.put(AvgPoolingNoDhBox.lutHPort, new Tuple2(avgPoolingSb, AvgPoolingBox.lutHPort));
        portMap.put(AvgPoolingNoDhBox.lutWPort, new Tuple2(avgPoolingSb, AvgPoolingBox.lutWPort));
        portMap.put(AvgPoolingNoDhBox.inPort, new Tuple2(avgPoolingSb, AvgPoolingBox.inPort));
        portMap.put(AvgPoolingNoDhBox.outPort, new Tuple2(avgPoolingSb, AvgPoolingBox.outPort));
        BoxesReplacer replaceNode = new BoxesReplacer();

        // Swaps origNode for the subgraph in inGraph, reconnecting edges through portMap, and
        // inGraph is returned as the result.
        replaceNode.changeInGraph(inGraph, (Node) origNode, sg, portMap,
                true, true);

        return inGraph;
    }

}
