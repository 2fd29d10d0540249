/*
 * Splits each tiled depthwise convolution in a graph into groups of 32 channels. replaceAll
 * collects the tags of every ConvTileSb node, then passes the current graph to replaceOne for each
 * node in turn. replaceOne builds a subgraph: coefficients, bias and input feature map enter
 * through placeholders and are sliced per group. Each input slice goes through a copy interleaver,
 * and each group gets its own ConvDwSb whose output is concatenated along dimension 3.
 * NodeReplacer then splices this subgraph in place of the original node, and shape inference runs
 * on the result.
 */
package converter.stages.sb.conv;

import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.ConvDwSb;
import converter.stages.sb.blocks.ConvTileSb;
import converter.stages.sb.blocks.CopyInterleaverDwSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class ConvDw32Ch {

    /**
     * Tags are gathered once before any replacement, and each iteration looks its node up in the
     * graph returned by the previous replacement, so the remaining tags must still resolve after
     * earlier splices.
     */
    static public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of DW Conv output Channels");

        NodeGraph outGraph = new NodeGraph(inGraph);

        // A throwaway ConvTileSb instance is created only to read the node type string to search
        // for.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, new ConvTileSb("").getNodeType());

        for (int idx = 0; idx < foundTags.size(); idx += 1) {
            ConvTileSb curNode = (ConvTileSb) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }

        return outGraph;
    }

    /**
     * Reads data shapes, convolution parameters and tile parameters from the original node before
     * building the replacement, because the node is removed by NodeReplacer.exec afterwards.
     */
    static public NodeGraph replaceOne(NodeGraph inGraph, ConvTileSb origConv) {

        SbData coeff = (SbData) origConv.getPortData(ConvTileSb.coeffPort);
        SbData bias = (SbData) origConv.getPortData(ConvTileSb.biasPort);
        SbData ifmap = (SbData) origConv.getPortData(ConvTileSb.ifmapPort);

        int ifmapSimd = ifmap.getDimSizes(0);
        int biasSimd = bias.getDimSizes(0);
        // Dimension 0 holds the SIMD width and dimension 3 the channel groups of that width, so
        // with ifmapSimd 8 and dimension 3 equal to 8 the total is 64 channels.
        int nofChs = ifmap.getDimSizes(3) * ifmap.getDimSizes(0);

        int sH = origConv.getConvParams().getStrideH();
        int sW = origConv.getConvParams().getStrideW();
        int zpHL = origConv.getConvParams().getZpHLow();
        int zpHT = origConv.getConvParams().getZpHTop();
        int zpWL = origConv.getConvParams().getZpWLeft();
        int zpWR = origConv.getConvParams().getZpWRight();

        int hOffset = origConv.getTileParams().gethOffset();
        int hInc = origConv.getTileParams().gethInc();
        int hLength = origConv.getTileParams().gethLength();
        int wOffset = origConv.getTileParams().getwOffset();
        int wInc = origConv.getTileParams().getwInc();
        int wLength = origConv.getTileParams().getwLength();
       
        int nofChsPerBox = 32;
        // Integer division, so 64 channels give 2 boxes.
        int nofBoxes = nofChs / nofChsPerBox;

        NodeGraph sg = new NodeGraph();

        PlaceHolderSb coeffPh = new PlaceHolderSb("coeffPh", coeff);
        PlaceHolderSb biasPh = new PlaceHolderSb("biasPh", bias);
        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);
        // Concatenates the per-group outputs along dimension 3, with one input port per box.
        ConcatSb concatOfmap = new ConcatSb("concatOch", 3, nofBoxes, true);
        ConcatSb concatMinmax = new ConcatSb("concatMinMax", 3, nofBoxes, true);

        sg.addNode(coeffPh);
        sg.addNode(ifmapPh);
        sg.addNode(biasPh);
        sg.addNode(concatOfmap);
        sg.addNode(concatMinmax);

        for (int ochGrpIdx = 0; ochGrpIdx < nofBoxes; ochGrpIdx += 1) {

            String coeffSliceTag = "coeffOchGrp" + ochGrpIdx;
            // Coefficients are sliced on dimension 4 in whole channels, so group 1 starts at
            // channel 32 and takes 32.
            SliceSb coeffSlice = new SliceSb(coeffSliceTag, coeff, 4, ochGrpIdx * nofChsPerBox, 1, nofChsPerBox);

            String biasSliceTag = "biasChGrp" + ochGrpIdx;
            // Bias is laid out in SIMD-wide units on dimension 3, so the offset and length are
            // divided by biasSimd; with biasSimd 8, group 1 starts at 4 and takes 4.
            SliceSb biasSlice = new SliceSb(biasSliceTag, bias, 3, ochGrpIdx * nofChsPerBox / biasSimd, 1,
                    nofChsPerBox / biasSimd);

            String ifmapSliceTag = "ifmapChGrp" + ochGrpIdx;
            SliceSb ifmapSlice = new SliceSb(ifmapSliceTag, ifmap, 3, ochGrpIdx * nofChsPerBox / ifmapSimd, 1,
                    nofChsPerBox / ifmapSimd);

            String copyInterleaverTag = "CopyInterleaverDw" + ochGrpIdx;

            // Output dimension order 0, 2, 1, 3 swaps dimensions 1 and 2 of the interleaved input.
            ArrayList<Integer> outDimMap = new ArrayList<Integer>();
            outDimMap.add(0);
            outDimMap.add(2);
            outDimMap.add(1);
            outDimMap.add(3);

            // The tile window from the original node is applied in H and W, while the SIMD and
            // channel-group dimensions are taken whole from the already sliced input.
            List<Integer> offsetIfmap = Arrays.asList(0, hOffset, wOffset, 0);
            List<Integer> incIfmap = Arrays.asList(1, hInc, wInc, 1);
            List<Integer> lengthIfmap = Arrays.asList(ifmapSimd, hLength, wLength, nofChsPerBox / ifmapSimd);

            // The interleaver receives the slice's output data directly so it knows its input
            // shape before edges are wired.
            CopyInterleaverDwSb copyInterleaverSb = new CopyInterleaverDwSb(copyInterleaverTag, 4, 8, outDimMap, sW, zpHT,
                    zpHL, zpWL, zpWR, offsetIfmap, incIfmap, lengthIfmap, (SbData) ifmapSlice.getPortData(SliceSb.outPort));

            String curConvTag = "convDwChGrp" + ochGrpIdx;
            ConvDwSb curConv = new ConvDwSb(curConvTag, sH, sW, zpHT, zpHL, zpWL, zpWR);

            sg.addNode(coeffSlice);
            sg.addNode(biasSlice);
            sg.addNode(ifmapSlice);

            sg.addNode(curConv);

            // connect Placeholders
            sg.addEdge(coeffPh, coeffSlice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
            sg.addEdge(biasPh, biasSlice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
            sg.addEdge(ifmapPh, ifmapSlice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

            // Push data to conv
            sg.addEdge(coeffSlice, curConv, new EdgeInfo(SliceSb.outPort, ConvDwSb.coeffPort));
            sg.addEdge(biasSlice, curConv, new EdgeInfo(SliceSb.outPort, ConvDwSb.biasPort));
            
            sg.addEdge(ifmapSlice, copyInterleaverSb, new EdgeInfo(SliceSb.outPort, CopyInterleaverDwSb.inPort));
            sg.addEdge(copyInterleaverSb, curConv, new EdgeInfo(CopyInterleaverDwSb.outPort, ConvDwSb.ifmapPort)); 
                        
            // Output Concatenation
            sg.addEdge(curConv, concatOfmap, new EdgeInfo(ConvDwSb.ofmapPort, concatOfmap.getInPortNames().get(ochGrpIdx)));
        }
        // Maps the original node's port names to the subgraph's boundary ports, so the edges that
        // reached the original convolution are reconnected to the placeholders and the
        // concatenation.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();
        portMap.put(ConvDwSb.coeffPort, new Tuple2<Node, String>(coeffPh, PlaceHolderSb.inPort));
        portMap.put(ConvDwSb.biasPort, new Tuple2<Node, String>(biasPh, PlaceHolderSb.inPort));
        portMap.put(ConvDwSb.ifmapPort, new Tuple2<Node, String>(ifmapPh, PlaceHolderSb.inPort));
        portMap.put(ConvDwSb.ofmapPort, new Tuple2<Node, String>(concatOfmap, ConcatSb.outPort));

        new NodeReplacer();

        NodeGraph newGraph = NodeReplacer.exec(inGraph, origConv, sg, portMap, true, true);

        // Shapes of the new slice, conv and concat nodes are recomputed over the whole spliced
        // graph.
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;
    }
}
