/*
 * Splits each depthwise convolution whose ifmap has size 4 on dim 3 into two half-width
 * convolutions. replaceAll finds the matching ConvDwSb nodes and passes each to replaceOne.
 * replaceOne builds a subgraph: placeholders feed coeff, bias and ifmap slices per channel group,
 * each group runs its own ConvDwSb with the original strides and zero pads, and the group ofmaps
 * are concatenated on dim 3. NodeReplacer then splices the subgraph in place of the original node,
 * and shape inference runs on the result.
 */
package converter.stages.sb.conv;

import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.ConvDwSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class ConvDw16Ch {
    public static NodeGraph replaceAll(NodeGraph inGraph) {
        NodeGraph outGraph = new NodeGraph(inGraph);
        Class<ConvDwSb> clsToSearch = ConvDwSb.class;
        List<Node> foundNodes = FindNode.FindNodeByClass(outGraph, clsToSearch);
        for (int idx = 0; idx != foundNodes.size(); ++idx) {
            // Each replaceOne returns a new graph, so the node is looked up again by tag in the
            // current outGraph rather than taken from the list found in the first copy.
            ConvDwSb curNode = (ConvDwSb)outGraph.getNodeByTag(foundNodes.get(idx).getTag());
            // Only ifmaps with exactly 4 on dim 3 are split; other depthwise convs are left
            // unchanged.
            if (((SbData)curNode.getPortData(ConvDwSb.ifmapPort)).mant.getDimSizes(3) == 4) {
                outGraph = replaceOne(outGraph, curNode);
            }
        }
        return outGraph;
    }
    
    public static NodeGraph replaceOne(NodeGraph inGraph, ConvDwSb origConv) {
        SbData coeff = (SbData)origConv.getPortData(ConvDwSb.coeffPort);
        SbData bias = (SbData)origConv.getPortData(ConvDwSb.biasPort);
        SbData ifmap = (SbData)origConv.getPortData(ConvDwSb.ifmapPort);
        int nofBoxes = 2;
        NodeGraph sg = new NodeGraph();
        PlaceHolderSb coeffPh = new PlaceHolderSb("coeffPh", coeff);
        PlaceHolderSb biasPh = new PlaceHolderSb("biasPh", bias);
        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);
        ConcatSb concatOfmap = new ConcatSb("concatOch", 3, nofBoxes, true);
        ConcatSb concatMinmax = new ConcatSb("concatMinMax", 3, nofBoxes, true);
        sg.addNode(coeffPh);
        sg.addNode(ifmapPh);
        sg.addNode(biasPh);
        sg.addNode(concatOfmap);
        sg.addNode(concatMinmax);
        // one depthwise conv per channel group, outputs concatenated on dim 3
        for (int ochGrpIdx = 0; ochGrpIdx < nofBoxes; ++ochGrpIdx) {
            String coeffSliceTag = "coeffOchGrp" + ochGrpIdx;
            SliceSb coeffSlice = new SliceSb(coeffSliceTag, coeff, 4, ochGrpIdx * 16, 1, 16);
            String biasSliceTag = "biasChGrp" + ochGrpIdx;
            SliceSb biasSlice = new SliceSb(biasSliceTag, bias, 3, ochGrpIdx * 2, 1, 2);
            String ifmapSliceTag = "ifmapChGrp" + ochGrpIdx;
            // Start and size are half of ifmap dim 3. With size 4, group 0 starts at 0 and group 1
            // at 1*4/2 = 2, each taking 2.
            SliceSb ifmapSlice = new SliceSb(ifmapSliceTag, ifmap, 3, ochGrpIdx * ifmap.getDimSizes(3) / 2, 1, ifmap.getDimSizes(3) / 2);
            String curConvTag = "convDwChGrp" + ochGrpIdx;
            ConvDwSb curConv = new ConvDwSb(curConvTag, 
                    origConv.getStrideH(), 
                    origConv.getStrideW(), 
                    origConv.getZpHT(), 
                    origConv.getZpHL(), 
                    origConv.getZpWL(), 
                    origConv.getZpWR());
            sg.addNode(coeffSlice);
            sg.addNode(biasSlice);
            sg.addNode(ifmapSlice);
            sg.addNode(curConv);
            sg.addEdge(coeffPh, coeffSlice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
            sg.addEdge(biasPh, biasSlice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
            sg.addEdge(ifmapPh, ifmapSlice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
            sg.addEdge(coeffSlice, curConv, new EdgeInfo(SliceSb.outPort, ConvDwSb.coeffPort));
            sg.addEdge(biasSlice, curConv, new EdgeInfo(SliceSb.outPort, ConvDwSb.biasPort));
            sg.addEdge(ifmapSlice, curConv, new EdgeInfo(SliceSb.outPort, ConvDwSb.ifmapPort));
            sg.addEdge(curConv, concatOfmap, new EdgeInfo(ConvDwSb.ofmapPort, (String)concatOfmap.getInPortNames().get(ochGrpIdx)));
        }
        // Routes the original conv's input ports to the placeholders and its ofmap port to the
        // concat output, so existing outside edges reconnect to the subgraph.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(ConvDwSb.coeffPort, new Tuple2(coeffPh, PlaceHolderSb.inPort));
        portMap.put(ConvDwSb.biasPort, new Tuple2(biasPh, PlaceHolderSb.inPort));
        portMap.put(ConvDwSb.ifmapPort, new Tuple2(ifmapPh, PlaceHolderSb.inPort));
        portMap.put(ConvDwSb.ofmapPort, new Tuple2(concatOfmap, ConcatSb.outPort));
        NodeReplacer replacer = new NodeReplacer();
        NodeGraph newGraph = replacer.exec(inGraph, origConv, sg, portMap, true, true);
        // Recomputes shapes so the new slice, conv and concat nodes carry consistent data sizes.
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;
    }
}
