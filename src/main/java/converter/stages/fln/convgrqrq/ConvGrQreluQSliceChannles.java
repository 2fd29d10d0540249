/*
 * Replaces every quantized group-convolution node in a graph with a subgraph that splits the work
 * along the input-channel axis. replaceAll collects the matching nodes and hands each to
 * replaceOne. replaceOne builds placeholders for the node's inputs and slices ifmap, coeff, bias
 * and deltaQInfo once per input channel. It feeds each set of slices to a new tile of the same
 * node type and joins the tile outputs with a concat on axis 3. NodeReplacer splices that subgraph
 * in place of the original node, and shape inference runs once on the final graph.
 */
package converter.stages.fln.convgrqrq;

import converter.stages.ConverterStage;
import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.ConvQReluQForGrSb;
import converter.stages.sb.blocks.ConvQReluQTileSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ConvGrQrQL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class ConvGrQreluQSliceChannles extends ConverterStage {

    public ConvGrQreluQSliceChannles() {
        super("ConvGrQreluQSliceChannles");
    }

    /**
     * main function of SliceChannles.
     *
     * @param inGraph -- the graph to process.
     * @return - the new graph
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        // The replaced graph is written out as the stage's output graph and returned.
        NodeGraph outGraph = replaceAll(inGraph); // find all group conv in graph and slice them by channel
        writeInOutGraph(inGraph, outGraph);
        return outGraph;
    }

    /**
     * Find all group conv nodes in a graph and replace each with per-channel-group tiles
     *
     * @param inGraph -- Graph containing one or more group convolution nodes
     * @return -- A new graph with each group convolution replaced with sliced tiles and a concat
     */
    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of Tiles");
        NodeGraph outGraph;
        outGraph = new NodeGraph(inGraph);
        // The node list is taken once, before any replacement, so the tiles that replaceOne
        // inserts are not visited again in this loop, even though they have the same node type.
        List<Node> foundNodes = FindNode.FindNodeByType(outGraph, new ConvQReluQForGrSb("").getNodeType());
        for (int idx = 0; idx < foundNodes.size(); idx++) {
            // Each replaceOne call returns a new graph. The node is therefore looked up again by
            // tag in the current graph, rather than taken from the list, whose nodes come from the
            // graph the search ran on.
            ConvQReluQForGrSb curNode = (ConvQReluQForGrSb) outGraph.getNodeByTag(foundNodes.get(idx).getTag());
            outGraph = replaceOne(outGraph, curNode);
        }
        // Shape inference runs once, after every replacement, on the graph that now holds all the
        // new slices, tiles and concats.
        NodeGraph infredGraph = InferenceSb.shapeInference(outGraph);
        return infredGraph;
    }

    /**
     * Builds the channel-sliced subgraph for one group-convolution node, splices it into the graph
     * in place of that node and returns the resulting graph.
     */
    private NodeGraph replaceOne(NodeGraph inGraph, ConvQReluQForGrSb origNode) {
        SbData coeff = (SbData) origNode.getPortData("coeff");
        SbData bias = (SbData) origNode.getPortData("bias");
        SbData ifmap = (SbData) origNode.getPortData("ifmap");
        SbData deltaQInfo = (SbData) origNode.getPortData("deltaQInfo");
        SbData lut = (SbData) origNode.getPortData("lut");
        String nonLinear = origNode.getParamData(ConvGrQrQL2P.nonLinearName).getString();
        // The slice count equals ifmap dimension 3, so each tile gets exactly one input channel,
        // and every other tensor's slice size is its channel-group count divided by that count.
        // For example, ifmap dim 3 of 4 with coeff dim 4 of 8 and dim 0 of 32 gives ochGrp 8*32/32
        // = 8 and coeff slices of 2, so tile 1 takes coeff indices 2 and 3 on dim 4.
        int ichGrp = ifmap.getDimSizes(3);
        int ochGrp = coeff.getDimSizes(4) * coeff.getDimSizes(0) / 32;
        int ochGrpBias = bias.getDimSizes(3);
        int ocGrpdeltaQInfo = deltaQInfo.getDimSizes(4);
        int numOfSlicesInChannelDim = ichGrp;
        int coeffChGrpSliceVal = ochGrp / numOfSlicesInChannelDim;
        int ochGrpBiasSliceVal = ochGrpBias / numOfSlicesInChannelDim;
        int ocGrpDeltaQInfoSliceVal = ocGrpdeltaQInfo / numOfSlicesInChannelDim;

        NodeGraph sg = new NodeGraph();
        // Maps each port name of the original node to the subgraph node and port that stands in
        // for it, and is passed to NodeReplacer together with the subgraph; insertion order is
        // kept.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        // place holders
        PlaceHolderSb coeffPh = new PlaceHolderSb("coeffPh", coeff);
        sg.addNode(coeffPh);
        PlaceHolderSb biasPh = new PlaceHolderSb("biasPh", bias);
        sg.addNode(biasPh);
        PlaceHolderSb deltaQInfoPh = new PlaceHolderSb("deltaQInfoPh", deltaQInfo);
        sg.addNode(deltaQInfoPh);
        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);
        sg.addNode(ifmapPh);

        // This placeholder without data is only a default: it is added to the subgraph, the port
        // map and the tiles only in the non-Relu branch, and for Relu it stays outside the
        // subgraph.
        PlaceHolderSb lutPh = new PlaceHolderSb("lutPh");
        int activationOutExp = 0;
        int activationInExp = 0;
        int padding = 0;

        // Only non-Relu activations read activationInExp, activationOutExp and padding from the
        // original params and expose a lut input; for Relu these stay 0 and are not passed to the
        // tiles.
        if (!nonLinear.equals("Relu")) {
            activationInExp = origNode.getParamData("activationInExp").getInt();
            activationOutExp = origNode.getParamData("activationOutExp").getInt();
            padding = origNode.getParamData("padding").getInt();
            lutPh = new PlaceHolderSb("lutPh", lut);
            sg.addNode(lutPh);
            portMap.put("lut", new Tuple2<Node, String>(lutPh, PlaceHolderSb.inPort));
        }

        // conv calls
        List<ShapeBox> listOfTiles = new ArrayList<>();

        for (int cIdx = 0; cIdx < numOfSlicesInChannelDim; cIdx++) {
            // create slice (get the bgIch slice only)
            int length = 1;
            int inc = 1;
            // Slice cIdx takes a single element of ifmap dimension 3, starting at index cIdx.
            SliceSb ifmapSlice = new SliceSb("ifmapSlice" + cIdx , ifmap, 3, cIdx*length, inc, length);
            sg.addNode(ifmapSlice);
            sg.addEdge(ifmapPh, ifmapSlice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

            // coeffs slice
            SliceSb coefSlice = new SliceSb("coefSlice" + cIdx , coeff, 4, cIdx*coeffChGrpSliceVal, inc, coeffChGrpSliceVal);
            sg.addNode(coefSlice);
            sg.addEdge(coeffPh, coefSlice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

            // bias slice
            SliceSb biasSlice = new SliceSb("biasSlice" + cIdx , bias, 3, cIdx*ochGrpBiasSliceVal, inc, ochGrpBiasSliceVal);
            sg.addNode(biasSlice);
            sg.addEdge(biasPh, biasSlice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

            // deltaQInfo slice
            SliceSb slicedeltaQInfo = new SliceSb("deltaQInfoPhSlice" + cIdx , deltaQInfo, 4, cIdx*ocGrpDeltaQInfoSliceVal, inc, ocGrpDeltaQInfoSliceVal);
            sg.addNode(slicedeltaQInfo);
            sg.addEdge(deltaQInfoPh, slicedeltaQInfo, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

            // Tile tags are the original tag with the slice index appended, so a node tagged conv
            // gets tiles conv0, conv1 and so on.
            String tag = origNode.getTag() + cIdx;
            ConvQReluQForGrSb curTile;
            // Both constructors take the slice outputs for coeff, bias, ifmap and deltaQInfo. The
            // Relu one adds the original input signedness and ofmap exponent, while the other adds
            // the conv params, activation exponents, non-linearity, lut placeholder output and
            // padding, and also gets a lut edge.
            if (nonLinear.equals("Relu")) {
                curTile = new ConvQReluQForGrSb(
                        tag,
                        (SbData) coefSlice.getPortData(SliceSb.outPort),
                        (SbData) biasSlice.getPortData(SliceSb.outPort),
                        (SbData) ifmapSlice.getPortData(SliceSb.outPort),
                        (SbData) slicedeltaQInfo.getPortData(SliceSb.outPort),
                        origNode.getInputUnsigned(),
                        origNode.getOfmapExp()
                );
                curTile.setParamData(origNode.getParams());
            } else {
                curTile = new ConvQReluQForGrSb(
                        tag,
                        origNode.getConvParams(),
                        (SbData) coefSlice.getPortData(SliceSb.outPort),
                        (SbData) biasSlice.getPortData(SliceSb.outPort),
                        (SbData) ifmapSlice.getPortData(SliceSb.outPort),
                        (SbData) slicedeltaQInfo.getPortData(SliceSb.outPort),
                        activationInExp,
                        activationOutExp,
                        nonLinear,
                        (SbData) lutPh.getPortData(PlaceHolderSb.outPort),
                        padding
                );
                curTile.setParamData(origNode.getParams());
                sg.addEdge(lutPh, curTile, new EdgeInfo(PlaceHolderSb.outPort, ConvQReluQTileSb.lutPort));
            }
            // The slices are wired as edges into the tile's named ports as well as passed to its
            // constructor as data.
            sg.addEdge(ifmapSlice, curTile, new EdgeInfo(SliceSb.outPort, "ifmap"));
            sg.addEdge(coefSlice, curTile, new EdgeInfo(SliceSb.outPort, "coeff"));
            sg.addEdge(biasSlice, curTile, new EdgeInfo(SliceSb.outPort, "bias"));
            sg.addEdge(slicedeltaQInfo, curTile, new EdgeInfo(SliceSb.outPort, "deltaQInfo"));

            listOfTiles.add(curTile);
        }

        // concatenate the results
        ConcatSb concatCpGr = new ConcatSb("concatGrCh_", 3, numOfSlicesInChannelDim, false);
        // Tile i feeds the concat's i-th input port, so the output channel order follows the slice
        // order.
        connectListOfSBToConcat(sg,listOfTiles, ConvQReluQTileSb.ofmapPort, concatCpGr);

        // The original node's input ports map to the placeholders' in ports, and its ofmap port
        // maps to the concat output.
        portMap.put(ConvQReluQTileSb.coeffPort, new Tuple2<Node, String>(coeffPh, PlaceHolderSb.inPort));
        portMap.put(ConvQReluQTileSb.biasPort, new Tuple2<Node, String>(biasPh, PlaceHolderSb.inPort));
        portMap.put(ConvQReluQTileSb.ifmapPort, new Tuple2<Node, String>(ifmapPh, PlaceHolderSb.inPort));
        portMap.put(ConvQReluQTileSb.deltaQInfoPort, new Tuple2<Node, String>(deltaQInfoPh, PlaceHolderSb.inPort));
        portMap.put(ConvQReluQTileSb.ofmapPort, new Tuple2<Node, String>(concatCpGr, ConcatSb.outPort));

        new NodeReplacer();
        NodeGraph newGraph = NodeReplacer.exec(inGraph, origNode, sg, portMap, true, true);
        return newGraph;

    }

    /**
     * Adds an edge from each box's given output port to the next concat input name, in list order,
     * and adds each box to the graph. The list must not be longer than the concat's input names,
     * or the index runs past them.
     */
    private void connectListOfSBToConcat(NodeGraph sg, List<ShapeBox> shapeBoxes, String outPortShapeBox, ConcatSb concat)
    {
        int concatInPort = 0;
        for (ShapeBox shapeBox : shapeBoxes) {
            sg.addEdge(shapeBox, concat, new EdgeInfo(outPortShapeBox, (String) concat.getInPortNames().get(concatInPort)));
            sg.addNode(shapeBox);
            concatInPort = concatInPort + 1;
        }
    }

}
