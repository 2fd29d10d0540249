/*
 * Replaces each QReluQSb node with positive padding by a subgraph in which a copy of the node
 * feeds a MaskSubTensorSb. replaceAll collects all matching tags first, then calls replaceOne for
 * each. replaceOne builds placeholders for the inputs, the copy and the mask, wires them, and
 * passes the subgraph and a port map to NodeReplacer, which edits the given graph in place. Nodes
 * with zero or negative padding stay as they are.
 */
package converter.stages.sb.relu;

import converter.stages.sb.blocks.MaskSubTensorSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.QReluQSb;
import converter.stages.sb.general.SimdAddZpConvert;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class Q32NLQ16_AddSubMask {
    /**
     * Returns the graph object it was given; tags are listed before any change, so each lookup
     * uses a tag from that initial list.
     */
    public NodeGraph replaceAll(NodeGraph inGraph){
        TestOptions.getInstance().logger.info("Convertion Q32NLQ16 MaskSubTensor");
        NodeGraph outGraph=inGraph;
        String typeToSearch = new QReluQSb("").getNodeType();
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, typeToSearch);
        for (int idx = 0; idx < foundTags.size(); idx++) {
            QReluQSb curNode=(QReluQSb)outGraph.getNodeByTag(foundTags.get(idx));
            outGraph=replaceOne(outGraph,curNode);
        }
        return outGraph;
    }
    public NodeGraph replaceOne(NodeGraph inGraph, QReluQSb currNode){
        int padding = currNode.getPadding();
        if (padding > 0){
            NodeGraph subGraph = new NodeGraph();
            Map<String, Tuple2<Node, String>> portMap =new LinkedHashMap<>();
            
            SbData ifmap = (SbData)currNode.getPortData(QReluQSb.ifmapPort);
            SbData coeffExp = (SbData)currNode.getPortData(QReluQSb.deltaQInfoPort);
            SbData ofmap = (SbData)currNode.getPortData(QReluQSb.ofmapPort);
            SbData lut = (SbData)currNode.getPortData(QReluQSb.lutPort);

            // One placeholder per input port gives the subgraph its entry points; their inPorts
            // are what portMap links to the original incoming edges.
            PlaceHolderSb ifmapPh = new PlaceHolderSb ("ifmapPh", ifmap);
            PlaceHolderSb coeffExpPh = new PlaceHolderSb ("coeffExpPh", coeffExp);
            PlaceHolderSb lutPh = new PlaceHolderSb("lutPh", lut);

            // All three inputs are set before calcOutputShape so the copy's shape follows the
            // placeholder outputs.
            QReluQSb qReluQSb = new QReluQSb(currNode);
            qReluQSb.setInPort(QReluQSb.deltaQInfoPort, (SbData)coeffExpPh.getPortData(PlaceHolderSb.outPort));
            qReluQSb.setInPort(QReluQSb.ifmapPort, (SbData)ifmapPh.getPortData(PlaceHolderSb.outPort));
            qReluQSb.setInPort(QReluQSb.lutPort, (SbData)lutPh.getPortData(PlaceHolderSb.outPort));
            qReluQSb.calcOutputShape();

            subGraph.addNode(qReluQSb);

            // mask out the padded part of the output along the SIMD axis
            int maskVal = SimdAddZpConvert.calcMask(padding, ofmap.getMant().getDimSizes(0));
            int simdAxis = 2;
            MaskSubTensorSb maskSubTensorSb = new MaskSubTensorSb("MaskSubTensor", ofmap, maskVal, 1, simdAxis + 1);
            subGraph.addNode(maskSubTensorSb);

            subGraph.addEdge(qReluQSb, maskSubTensorSb, new EdgeInfo(QReluQSb.ofmapPort, MaskSubTensorSb.inPort));
            // The input must be set before calcOutputShape so the mask's shape follows the copy's
            // ofmap.
            maskSubTensorSb.setInPort(MaskSubTensorSb.inPort, (SbData)qReluQSb.getPortData(QReluQSb.ofmapPort));
            maskSubTensorSb.calcOutputShape();

            subGraph.addEdge(coeffExpPh, qReluQSb,
                    new EdgeInfo(PlaceHolderSb.outPort, QReluQSb.deltaQInfoPort));
            subGraph.addEdge(ifmapPh, qReluQSb,
                    new EdgeInfo(PlaceHolderSb.outPort, QReluQSb.ifmapPort));
            subGraph.addEdge(lutPh, qReluQSb,
                    new EdgeInfo(PlaceHolderSb.outPort, QReluQSb.lutPort));

            // Keys are the original node's port names; ofmap routes to the mask's outPort, so
            // downstream nodes receive the masked tensor.
            portMap.put(QReluQSb.deltaQInfoPort, new Tuple2<Node, String>(coeffExpPh, PlaceHolderSb.inPort));
            portMap.put(QReluQSb.ifmapPort, new Tuple2<Node, String>(ifmapPh, PlaceHolderSb.inPort));
            portMap.put(QReluQSb.lutPort, new Tuple2<Node, String>(lutPh, PlaceHolderSb.inPort));
            portMap.put(QReluQSb.ofmapPort, new Tuple2<Node, String>(maskSubTensorSb, MaskSubTensorSb.outPort));

            NodeReplacer replaceNode = new NodeReplacer();
            replaceNode.changeInGraph(inGraph, currNode, subGraph, portMap,true,true);
        }        
        return inGraph;
    }


}
