package fenmeRa.converters.flns.boxDecoding.l1;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.BoxDecode1AxisSb;
import converter.stages.sb.blocks.DataHolderSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.MixerSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.PromoteShiftSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.EtensorType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.BoxDecodeL2p;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

/**
 * Replaces every FlnSb with a subgraph. The ifmap is promoted, and the x and y elements of
 * anchors, ifmap and ofmap are sliced apart. Each axis is decoded by its own BoxDecode1AxisSb, and
 * a MixerSb merges the two results back into the ofmap port.
 */
public  class  CpPromoteBoxDecode2AxisConvert extends ConverterStage{

    public CpPromoteBoxDecode2AxisConvert() {
        super("CpPromoteBoxDecode2AxisConvert");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);// write input graph

        NodeGraph outGraph = replaceAll(inGraph);

        writeOutGraph(outGraph);// write result graph

        return outGraph;
    }

    //--------------------------------------------------------------
    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info(
                "Starting Conversion of Boxdecoding :  Reshape + Promote8->16bit + BoxDecode axis:X,Y");

        NodeGraph outGraph = new NodeGraph(inGraph);

        // Tags are collected once, before any replacement. Each node is then looked up by tag in
        // the current graph, because every replaceOne call returns a new graph.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());

        //for every FlnSb node, replace it
        for (int idx = 0; idx < foundTags.size(); idx++) {
            FlnSb curNode = (FlnSb) outGraph.getNodeByTag(foundTags.get(idx));
            // Each replacement builds on the previous result, so the nodes already replaced stay
            // replaced.
            outGraph = replaceOne(outGraph, curNode);
        }

        return outGraph;
    }

    //-------------------------------------------------------
    public static NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {

        //get the necessary infor from fln
        SbData anchors = (SbData) origNode.getPortData("anchors");
        // These port names must match the keys used in portMap below, or the splice cannot
        // reconnect the outer edges.
        SbData ifmap= (SbData) origNode.getPortData(BoxDecodeL2p.ifmapName);
        SbData ofmap= (SbData) origNode.getPortData(BoxDecodeL2p.ofmapName);
        SbData lut= (SbData) origNode.getPortData("lut");

        // Params of DSP & postProcess
        int factorX= origNode.getParamData("factorX").getInt();
        int factorWX= origNode.getParamData("factorWX").getInt();
        int factorY= origNode.getParamData("factorY").getInt();
        int factorWY= origNode.getParamData("factorWY").getInt();
        int thrXlow= origNode.getParamData("thrXlow").getInt();
        int thrXhigh= origNode.getParamData("thrXhigh").getInt();
        int thrYlow= origNode.getParamData("thrYlow").getInt();
        int thrYhigh= origNode.getParamData("thrYhigh").getInt();
        int coordType= origNode.getParamData("coorOrintName").getInt();
        int expIn=origNode.getParamData("expIn").getInt();
        int expDelta=origNode.getParamData("expDelta").getInt();

        //hard code support coordType: 0 (x-y order) or  1(y-x order)

        //Statically define the slice.
        int sliceBdDimBreak = 2;
        int slicecoordDim = 1; //this is 2 actually, here will be simplified
        int sliceBdLength = 2;
        int sliceBdOffsetY = 0;
        int sliceBdOffsetX = 1;
        int sliceBdInc = 2;
        // coordType decides which element of each innermost pair holds x. For 0, x is element 1
        // and y is element 0; for 1 it is the reverse. Any other value keeps the x-y defaults, and
        // the assert stops it only when assertions are enabled.
        if (coordType == 0){
            sliceBdOffsetX = 1; sliceBdOffsetY = 0;
        } else if  (coordType == 1) {
            sliceBdOffsetX = 0; sliceBdOffsetY = 1; // assume indexor_x is fastest changed port
        } else {
            assert  coordType ==1 || coordType==0: "coordType of box decoding is invalid";
        }

        NodeGraph sg = new NodeGraph();

        //Step 0: annchors, lut, promote8->16 , place holder for dataholder
        PlaceHolderSb anchorsPh =new PlaceHolderSb("anchorsPh",anchors);
        sg.addNode(anchorsPh);
        PlaceHolderSb lutPh =new PlaceHolderSb("lutPh",lut);
        sg.addNode(lutPh);

        PlaceHolderSb ifmapPh =new PlaceHolderSb("ifmapPh",ifmap);
        sg.addNode(ifmapPh);
        PromoteShiftSb Promote8to16 = new PromoteShiftSb("Promote8to16", ifmap, false, 1); // since we don't diff the leftData/rightData, so dont care the orderInMerge
        sg.addNode(Promote8to16);
        sg.addEdge(ifmapPh,Promote8to16,new EdgeInfo(PlaceHolderSb.outPort,PromoteShiftSb.inPort));

        //Step1: slice spatial dim x, and generatate boxdecodeX

        int lengthBox = ofmap.getMant().getDimSizes(1);
        Shape incShape = Shape.of(new int[] { 1, 1,sliceBdInc});
        // Worked example with coordType 0: offset 1, increment 2 and length 2 on the last
        // dimension pick elements 1 and 3 for x. The y slice, at offset 0, picks elements 0 and 2.
        Shape lengthShape = Shape.of(new int[] { 16,lengthBox,sliceBdLength}); // writting slice in order like 16,n,2 for ease of processing ZBT etc
        Shape xOffsetShape = Shape.of(new int[] { 0, 0, sliceBdOffsetX });
        // sliceAnchorsX: slice and generate anchors for x
        SliceSb sliceAnchorsX = new SliceSb("sliceAnchorsX",xOffsetShape, incShape, lengthShape, anchors);
        sg.addNode(sliceAnchorsX);
        // sliceInAxisX: slice ifmap for x
        SliceSb sliceInAxisX = new SliceSb("sliceInAxisX",xOffsetShape, incShape, lengthShape,
                (SbData) Promote8to16.getPortData(PromoteShiftSb.outPort));
        sg.addNode(sliceInAxisX);
        SbData sliceInAxisXOut = (SbData) sliceInAxisX.getPortData(SliceSb.outPort);
        SbData sliceAnchorsXout = (SbData) sliceAnchorsX.getPortData(SliceSb.outPort);

        // sliceOutAxisX: slice ofmap for x
        SliceSb sliceOutAxisX = new SliceSb("sliceOutAxisX",ofmap,sliceBdDimBreak, sliceBdOffsetX, sliceBdInc,sliceBdLength);
        SbData sliceOutAxisXout = (SbData) sliceOutAxisX.getPortData(SliceSb.outPort);


        //boxdecodeX: boxdecode specific on x aixs
        //receive slice for anchros for x, ifmap for x, and ofmap for x

        BoxDecode1AxisSb boxdecodeX = new BoxDecode1AxisSb("boxdecodeX", factorX, factorWX, thrXlow, thrXhigh, expIn,expDelta,
                sliceAnchorsXout,sliceInAxisXOut,sliceOutAxisXout, lut);
        sg.addNode(boxdecodeX);
        // Port data was already passed to the constructors; these edges give the graph its
        // matching topology.
        sg.addEdge(Promote8to16,sliceInAxisX,new EdgeInfo(PromoteShiftSb.outPort,SliceSb.inPort)); //ifmap->slicein
        sg.addEdge(anchorsPh,sliceAnchorsX,new EdgeInfo(PlaceHolderSb.outPort,SliceSb.inPort)); //anchors PH ->slice
        // Both axes read the same lut placeholder.
        sg.addEdge(lutPh,boxdecodeX, new EdgeInfo(PlaceHolderSb.outPort,BoxDecode1AxisSb.lutPort));
        sg.addEdge(sliceAnchorsX,boxdecodeX,new EdgeInfo(SliceSb.outPort,BoxDecode1AxisSb.anchorsPort));
        sg.addEdge(sliceInAxisX,boxdecodeX,new EdgeInfo(SliceSb.outPort,BoxDecode1AxisSb.ifmapPort));

        //Step2: slice spatial  dim y, and generatate boxdecodeY
        Shape yOffsetShape = Shape.of(new int[] { 0, 0, sliceBdOffsetY });

        // sliceAnchorsY: slice and generate anchors for y
        SliceSb sliceAnchorsY = new SliceSb("sliceInAxisY",yOffsetShape, incShape, lengthShape, anchors);
        sg.addNode(sliceAnchorsY);
        // Reads the same promoted output as the x slice, so the promotion runs once for both axes.
        SliceSb sliceInAxisY = new SliceSb("sliceInAxisY",yOffsetShape, incShape, lengthShape,
                (SbData) Promote8to16.getPortData(PromoteShiftSb.outPort));
        sg.addNode(sliceInAxisY);
        SbData sliceInAxisYOut = (SbData) sliceInAxisY.getPortData(SliceSb.outPort);
        SbData sliceAnchorsYout = (SbData) sliceAnchorsY.getPortData(SliceSb.outPort);
        SliceSb sliceOutAxisY = new SliceSb("sliceOutAxisY",ofmap,sliceBdDimBreak, sliceBdOffsetY, sliceBdInc,sliceBdLength);
        SbData sliceOutAxisYout = (SbData) sliceOutAxisY.getPortData(SliceSb.outPort);

        //boxdecodeY: boxdecode specific on y aixs
        BoxDecode1AxisSb boxdecodeY = new BoxDecode1AxisSb("boxdecodeY", factorY, factorWY, thrYlow, thrYhigh, expIn,expDelta,
                sliceAnchorsYout,sliceInAxisYOut,sliceOutAxisYout, lut);
        sg.addNode(boxdecodeY);

        sg.addEdge(Promote8to16,sliceInAxisY,new EdgeInfo(PromoteShiftSb.outPort,SliceSb.inPort)); //ifmap->slicein
        sg.addEdge(anchorsPh,sliceAnchorsY,new EdgeInfo(PlaceHolderSb.outPort,SliceSb.inPort)); //anchors PH ->slice
        sg.addEdge(lutPh,boxdecodeY, new EdgeInfo(PlaceHolderSb.outPort,BoxDecode1AxisSb.lutPort));
        sg.addEdge(sliceAnchorsY,boxdecodeY,new EdgeInfo(SliceSb.outPort,BoxDecode1AxisSb.anchorsPort));
        sg.addEdge(sliceInAxisY,boxdecodeY,new EdgeInfo(SliceSb.outPort,BoxDecode1AxisSb.ifmapPort));

        //Step3: Add Mixer to combine the x and y dime
        List<Integer> mixOrder = Arrays.asList(new Integer[]{1, 1, 2});
        MixerSb mixerBD = new MixerSb("mixer",
                mixOrder);
        sg.addNode(mixerBD);
        // Each axis feeds the mixer input whose index equals its slice offset. This puts x and y
        // back where they were taken from; with coordType 0, y goes to input 0 and x to input 1.
        sg.addEdge(boxdecodeY,mixerBD,
                new EdgeInfo(BoxDecode1AxisSb.ofmapPort, mixerBD.getInPortNames().get(sliceBdOffsetY)));
        sg.addEdge(boxdecodeX,mixerBD,
                new EdgeInfo(BoxDecode1AxisSb.ofmapPort, mixerBD.getInPortNames().get(sliceBdOffsetX)));

        //output
        // Step4: Generate virtualData for the four loop outports of each boxdecode node
        Shape loopMant = Shape.setByIndexList(Arrays.asList(0,1,2),
                new Integer[]{16,anchors.getMant().getDimSizes(1),1});
        Shape loopExp = Shape.setByIndexList(Arrays.asList(0,1,2),
                new Integer[]{16,1,1});
        // loops1W3W
        // it is the data to send 1w3w to DSP
        DataHolderSb Xloops1w3w = new DataHolderSb("Xloops1w3w",
                new SbData(loopMant, loopExp, EtensorType.FLP_VIRTUAL));
        sg.addEdge(boxdecodeX,Xloops1w3w,new EdgeInfo(BoxDecode1AxisSb.loops1w3wPort,DataHolderSb.inPort));

        // loops1c3c
        // it is the data to send loops1c3c to DSP
        DataHolderSb Xloops1c3c = new DataHolderSb("Xloop1c3c",
                new SbData(loopMant, loopExp, EtensorType.FLP_VIRTUAL));
        sg.addEdge(boxdecodeX,Xloops1c3c,new EdgeInfo(BoxDecode1AxisSb.loops1c3cPort,DataHolderSb.inPort));

        // loops2Qtx4low
        // this is the data to send to DSP loops2Qtx4low
        DataHolderSb Xloops2Qtx4Blow = new DataHolderSb("Xloops2Qtx4Blow",
                new SbData(loopMant, loopExp, EtensorType.FLP_VIRTUAL));
        sg.addEdge(boxdecodeX,Xloops2Qtx4Blow,new EdgeInfo(BoxDecode1AxisSb.loops2Qtx4lowPort,DataHolderSb.inPort));

        // loos2ExpLut4hgh
        // it is the data to send loops2expLut4hgh to dsp
        DataHolderSb Xloops2ExpLut4Bhgh = new DataHolderSb("Xloops2ExpLut4Bhgh",
                new SbData(loopMant, loopExp, EtensorType.FLP_VIRTUAL));
        sg.addEdge(boxdecodeX,Xloops2ExpLut4Bhgh
                ,new EdgeInfo(BoxDecode1AxisSb.loops2ExpLut4hghPort,DataHolderSb.inPort));

        //do the same thing for different spatial dimension y
        DataHolderSb Yloops1w3w = new DataHolderSb("Yloops1w3w",
                new SbData(loopMant, loopExp, EtensorType.FLP_VIRTUAL));
        sg.addEdge(boxdecodeY,Yloops1w3w,new EdgeInfo(BoxDecode1AxisSb.loops1w3wPort,DataHolderSb.inPort));

        // loops1c3c
        DataHolderSb Yloops1c3c = new DataHolderSb("Yloop1c3c",
                new SbData(loopMant, loopExp, EtensorType.FLP_VIRTUAL));
        sg.addEdge(boxdecodeY,Yloops1c3c,new EdgeInfo(BoxDecode1AxisSb.loops1c3cPort,DataHolderSb.inPort));

        // loops2Qtx4low
        DataHolderSb Yloops2Qtx4Blow = new DataHolderSb("Yloops2Qtx4Blow",
                new SbData(loopMant, loopExp, EtensorType.FLP_VIRTUAL));
        sg.addEdge(boxdecodeY,Yloops2Qtx4Blow,new EdgeInfo(BoxDecode1AxisSb.loops2Qtx4lowPort,DataHolderSb.inPort));

        // loos2ExpLut4hgh
        DataHolderSb Yloops2ExpLut4Bhgh = new DataHolderSb("Yloops2ExpLut4Bhgh",
                new SbData(loopMant, loopExp, EtensorType.FLP_VIRTUAL));
        sg.addEdge(boxdecodeY,Yloops2ExpLut4Bhgh
                ,new EdgeInfo(BoxDecode1AxisSb.loops2ExpLut4hghPort,DataHolderSb.inPort));
        //Step5: descrbe the portMap
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        portMap.put("anchors", new Tuple2<>(anchorsPh, PlaceHolderSb.inPort));
        portMap.put("lut", new Tuple2<>(lutPh, PlaceHolderSb.inPort));
        portMap.put(BoxDecodeL2p.ifmapName, new Tuple2<>(ifmapPh, PlaceHolderSb.inPort));
        portMap.put(BoxDecodeL2p.ofmapName, new Tuple2<>(mixerBD, MixerSb.outPort));

        //Step6: connect, and push down the shape
        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap);

        // Shape inference runs over the whole spliced graph, so the new nodes get their shapes
        // from the outer inputs.
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);

        return inferedGraph;
    }

}
