/*
 * Rewrites every FlnBox node in a graph as a subgraph: the input map passes through a
 * PromoteShiftBox, then the anchors, the promoted input and the output map are each sliced into
 * two interleaved column pairs. Each pair is decoded by its own BoxDecode1AxisBox, and a MixerBox
 * merges the two results. exec wraps replaceAll with the stage's graph writes, and replaceAll
 * calls replaceOne once per FlnBox, passing each returned graph into the next call. replaceOne
 * builds the subgraph, binds the original node's four ports to it, splices it in with NodeReplacer
 * and reruns descriptor inference. log2ceil supplies the exponent difference between the anchors
 * and output ranges.
 */
package fenmeRa.converters.flns.boxDecoding.l1;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.Calc;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newboxes.boxes.BoxDecode1AxisBox;
import dsp.etdmodel.newboxes.boxes.CopyZpBox;
import dsp.etdmodel.newboxes.boxes.DataHolderBox;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newboxes.boxes.MixerBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newboxes.boxes.PromoteShiftBox;
import dsp.etdmodel.newboxes.boxes.SliceBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.DBoxDecodeL2p;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

/**
 * Conversion stage with no fields; all graph work is in static methods, so replaceAll and
 * replaceOne can also be called without an instance.
 */
public class DCpPromoteBoxDecode2AxisConvert extends ConverterStage {

    public DCpPromoteBoxDecode2AxisConvert() {
        // Passes the stage name to ConverterStage.
        super("CpPromoteBoxDecode2AxisConvert");
    }

    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public static NodeGraph replaceAll(NodeGraph inGraph) {

        TestOptions.getInstance().logger.info("Starting Conversion of Boxdecoding :  Reshape + Promote8->16bit + BoxDecode axis:X,Y" );
        // outGraph starts as a NodeGraph built from inGraph and is then replaced by the graph each
        // replaceOne call returns.
        NodeGraph outGraph = new NodeGraph(inGraph);
        // Tags are collected once, before any replacement; an empty result returns the graph
        // unchanged.
        var foundTags = FindNode.FindNodeTagsByType(outGraph , FlnBox.class.getSimpleName());

        for ( int idx=0 ; idx < foundTags.size() ; idx++) {
            // The node is looked up by tag in the current outGraph on each pass, because every
            // replaceOne returns a different graph object from descriptor inference.
            FlnBox curNode = (FlnBox) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph , curNode);
        }

        return outGraph;
    }



    public static NodeGraph replaceOne(NodeGraph inGraph , FlnBox origNode) {
        // The four ports of the original node become the subgraph's boundary; each cast assumes
        // the port holds a DTensorDesc.
        DTensorDesc anchors = (DTensorDesc) origNode.getPortData("anchors");
        DTensorDesc ifmap = (DTensorDesc) origNode.getPortData(DBoxDecodeL2p.ifmapName);
        DTensorDesc ofmap = (DTensorDesc) origNode.getPortData(DBoxDecodeL2p.ofmapName);
        DTensorDesc lut = (DTensorDesc) origNode.getPortData("lut");

        int factorX = origNode.getParamData("factorX").getInt();
        int factorWX = origNode.getParamData("factorWX").getInt();
        int factorY = origNode.getParamData("factorY").getInt();
        int factorWY= origNode.getParamData("factorWY").getInt();;
        int thrXlow = origNode.getParamData("thrXlow").getInt();;
        int thrXhigh= origNode.getParamData("thrXhigh").getInt();;
        int thrYlow= origNode.getParamData("thrYlow").getInt();;
        int thrYhigh= origNode.getParamData("thrYhigh").getInt();;
        // coorOrintName selects which interleaved column pair is decoded as X and which as Y.
        int coordType = origNode.getParamData("coorOrintName").getInt();;


        // Only the first min/max entry of the output quantisation is read, e.g. a max of 100 gives
        // ceil(6.64) = 7.
        int expOut = log2ceil(((DMinMax) ofmap.getQinfo().getMinMaxList().get(0)).max);
        // With an anchors max of 1000, ceil(9.97) = 10, so expDelta = 10 - 7 = 3; both X and Y
        // decoders receive this same value.
        int expDelta = log2ceil(((DMinMax) anchors.getQinfo().getMinMaxList().get(0)).max) - expOut;

        //Overwrite Params
        int sliceBdDimBreak = 1;
        // Along dimension 1 each slice starts at its axis offset, steps by 2 and takes 2 entries,
        // so offset 0 picks columns 0 and 2 and offset 1 picks columns 1 and 3.
        int sliceBdLength = 2;
        int sliceBdOffsetY = 0;
        int sliceBdOffsetX = 1;
        int sliceBdInc = 2;
        // Type 0 gives X the odd columns (offset 1) and Y the even ones (offset 0); type 1 swaps
        // them.
        if (coordType == 0) {
            sliceBdOffsetX = 1;
            sliceBdOffsetY = 0;
        }
        else if (coordType == 1) {
            sliceBdOffsetX = 0;
            sliceBdOffsetY = 1;
        }
        else {
            // This condition is false in this branch, so with assertions enabled any other
            // coordType throws; with them disabled the defaults X = 1, Y = 0 stay in force.
            assert (coordType == 1 || coordType == 0) :  "coordType of box decoding is invalid";
        }


        NodeGraph sg = new NodeGraph();

        // lut and ifmap enter the subgraph through CopyZpBox nodes, which later receive the outer
        // ports, with placeholders behind them; anchors enters directly through a placeholder.
        CopyZpBox lutCopy = new CopyZpBox("lutCopy", lut);
        sg.addNode(lutCopy);

        CopyZpBox ifmapCopy = new CopyZpBox("ifmapCopy", ifmap);
        sg.addNode(ifmapCopy);

        PlaceHolderBox anchorsPh = new PlaceHolderBox("anchorsPh", anchors);
        sg.addNode(anchorsPh);

        PlaceHolderBox lutPh = new PlaceHolderBox("lutPh", (DTensorDesc) lutCopy.getPortData(lutCopy.getOutPortName()));
        sg.addNode(lutPh);

        PlaceHolderBox ifmapPh = new PlaceHolderBox("ifmapPh", (DTensorDesc) ifmapCopy.getPortData(ifmapCopy.getOutPortName()));
        sg.addNode(ifmapPh);

        sg.addEdge(lutCopy, lutPh, new EdgeInfo(lutCopy.getOutPortName(), lutPh.getInPortName()));
        sg.addEdge(ifmapCopy, ifmapPh, new EdgeInfo(ifmapCopy.getOutPortName(), ifmapPh.getInPortName()));

        // The promote node's descriptor comes from ifmapCopy's output, so the promoted tensor's
        // description follows the copied input.
        PromoteShiftBox Promote8to16 = new PromoteShiftBox("Promote8to16",(DTensorDesc) ifmapCopy.getPortData(ifmapCopy.getOutPortName()),false,0);
        sg.addNode(Promote8to16);
        sg.addEdge(ifmapPh, Promote8to16, new EdgeInfo(ifmapPh.getOutPortName(),PromoteShiftBox.inPort));

        // Dimension 0 of the output map sets the slice length on dimension 0, so all rows are kept
        // and only dimension 1 is split.
        int lengthBox = (Integer) ofmap.getShape().get(0);
        SliceBox sliceAnchorsX;
        // The lists give per-dimension offset, increment and length; dimension 0 uses offset 0,
        // step 1.
        List<Integer> incShape = List.of(1, sliceBdInc);
        List<Integer> lengthShape = List.of(lengthBox, sliceBdLength);
        List<Integer> xOffsetShape = List.of(0, sliceBdOffsetX);
        sliceAnchorsX = new SliceBox("sliceAnchorsX", xOffsetShape, incShape, lengthShape, anchors);
        sliceAnchorsX.calcOutDesc();
        sg.addNode(sliceAnchorsX);

        // The input slice reuses the anchors' lists so both decoder inputs cover the same columns.
        SliceBox sliceInAxisX = new SliceBox("sliceInAxisX", xOffsetShape,
                incShape, lengthShape, (DTensorDesc) Promote8to16.getPortData(PromoteShiftBox.outPort));
        sliceInAxisX.calcOutDesc();
        sg.addNode(sliceInAxisX);
        DTensorDesc sliceInAxisXOut = (DTensorDesc) sliceInAxisX.getPortData(sliceInAxisX.getOutPortName());
        DTensorDesc sliceAnchorsXout = (DTensorDesc) sliceAnchorsX.getPortData(sliceAnchorsX.getOutPortName());

        // This output slice uses the dim-break constructor on ofmap; only its output descriptor is
        // read, as the decoder's output description, and it is never added to the subgraph.
        SliceBox sliceOutAxisX = new SliceBox("sliceOutAxisX", ofmap,sliceBdDimBreak,
                sliceBdOffsetX, sliceBdInc, sliceBdLength);
        sliceOutAxisX.calcOutDesc();
        DTensorDesc sliceOutAxisXout =  (DTensorDesc) sliceOutAxisX.getPortData(sliceOutAxisX.getOutPortName());

        // The sliced anchors go through a CopyZpBox before reaching the decoder's anchors port.
        CopyZpBox sliceAnchorsXCopy = new CopyZpBox("anchorsCopy", sliceAnchorsXout);
        sg.addNode(sliceAnchorsXCopy);

        // The X decoder takes the X factors and thresholds, the shared expDelta, and descriptors
        // for anchors, input, output and the copied lut.
        BoxDecode1AxisBox boxdecodeX = new BoxDecode1AxisBox("boxdecodeX", factorX,
                factorWX, thrXlow,thrXhigh, expDelta,sliceAnchorsXCopy.getOutPort(),
                sliceInAxisXOut, sliceOutAxisXout, (DTensorDesc) lutCopy.getPortData(lutCopy.getOutPortName()));
        sg.addNode(boxdecodeX);

        //sliceInAxis->sliceOutAxis->boxdecodeX
        sg.addEdge(Promote8to16, sliceInAxisX, new EdgeInfo(PromoteShiftBox.outPort, sliceInAxisX.getInPortName()));
        sg.addEdge(anchorsPh, sliceAnchorsX, new EdgeInfo(anchorsPh.getOutPortName(), sliceAnchorsX.getInPortName()));

        sg.addEdge(lutPh, boxdecodeX, new EdgeInfo(lutPh.getOutPortName(), BoxDecode1AxisBox.lutPort));

        sg.addEdge(sliceAnchorsX, sliceAnchorsXCopy, new EdgeInfo(sliceAnchorsX.getOutPortName(), sliceAnchorsXCopy.getInPortName()));
        sg.addEdge(sliceAnchorsXCopy , boxdecodeX, new EdgeInfo(sliceAnchorsXCopy.getOutPortName(), BoxDecode1AxisBox.anchorsPort));

        sg.addEdge(sliceInAxisX , boxdecodeX, new EdgeInfo(sliceInAxisX.getOutPortName(), BoxDecode1AxisBox.ifmapPort));

        //SliceAxisY-> slice in-> slice anchors->
        SliceBox sliceAnchorsY;
        // Only the offset list changes for Y; incShape and lengthShape are shared with X.
        xOffsetShape = List.of(0, sliceBdOffsetY);
        sliceAnchorsY = new SliceBox("sliceInAxisY", xOffsetShape, incShape, lengthShape, anchors);
        sliceAnchorsY.calcOutDesc();
        sg.addNode(sliceAnchorsY);

        //SliceIn
        SliceBox sliceInAxisY = new SliceBox("sliceInAxisY", xOffsetShape,
                incShape, lengthShape, (DTensorDesc) Promote8to16.getPortData(PromoteShiftBox.outPort));
        sliceInAxisY.calcOutDesc();
        sg.addNode(sliceInAxisY);
        DTensorDesc sliceInAxisYOut = (DTensorDesc) sliceInAxisY.getPortData(sliceInAxisY.getOutPortName());
        DTensorDesc sliceAnchorsYout = (DTensorDesc) sliceAnchorsY.getPortData(sliceAnchorsY.getOutPortName());
        //SliceOut
        SliceBox sliceOutAxisY = new SliceBox("sliceOutAxisY", ofmap,sliceBdDimBreak,
                sliceBdOffsetY, sliceBdInc, sliceBdLength);
        sliceOutAxisY.calcOutDesc();
        DTensorDesc sliceOutAxisYout =  (DTensorDesc) sliceOutAxisY.getPortData(sliceOutAxisY.getOutPortName());

        //Boxdecode
        CopyZpBox sliceAnchorsYCopy = new CopyZpBox("anchorsCopy", sliceAnchorsYout);
        sg.addNode(sliceAnchorsYCopy);

        BoxDecode1AxisBox boxdecodeY = new BoxDecode1AxisBox("boxdecodeY", factorY,
                factorWY, thrYlow,thrYhigh, expDelta,sliceAnchorsYCopy.getOutPort(),
                sliceInAxisYOut, sliceOutAxisYout, (DTensorDesc) lutCopy.getPortData(lutCopy.getOutPortName()));
        sg.addNode(boxdecodeY);

        //sliceInAxis->sliceOutAxis->boxdecodeY
        sg.addEdge(Promote8to16, sliceInAxisY, new EdgeInfo(PromoteShiftBox.outPort, sliceInAxisY.getInPortName()));
        sg.addEdge(anchorsPh, sliceAnchorsY, new EdgeInfo(anchorsPh.getOutPortName(), sliceAnchorsY.getInPortName()));

        sg.addEdge(lutPh, boxdecodeY, new EdgeInfo(lutPh.getOutPortName(), BoxDecode1AxisBox.lutPort));

        sg.addEdge(sliceAnchorsY, sliceAnchorsYCopy, new EdgeInfo(sliceAnchorsY.getOutPortName(), sliceAnchorsYCopy.getInPortName()));
        sg.addEdge(sliceAnchorsYCopy , boxdecodeY, new EdgeInfo(sliceAnchorsYCopy.getOutPortName(), BoxDecode1AxisBox.anchorsPort));

        sg.addEdge(sliceInAxisY , boxdecodeY, new EdgeInfo(sliceInAxisY.getOutPortName(), BoxDecode1AxisBox.ifmapPort));


        // The mixer's slot for each decoder is the axis's slice offset, so the merged output puts
        // each axis back into the column order it was sliced from; e.g. coordType 0 puts Y in slot
        // 0 and X in slot 1.
        MixerBox mixerBD = new MixerBox("mixer", Arrays.asList(1,2));
        sg.addNode(mixerBD);
        sg.addEdge(boxdecodeY, mixerBD, new EdgeInfo(BoxDecode1AxisBox.ofmapPort, mixerBD.getInPortName(sliceBdOffsetY)));
        sg.addEdge(boxdecodeX, mixerBD, new EdgeInfo(BoxDecode1AxisBox.ofmapPort, mixerBD.getInPortName(sliceBdOffsetX)));

        // The output descriptor is computed only after both inputs are connected, and its memory
        // info is then overwritten.
        mixerBD.calcOutDesc();
        // The output memory increments are the Y decoder's output increments divided by the
        // mixer's stride list through Calc.vecDivide, placed in bank L2.
        List<Integer> outMemInc = Calc.vecDivide(new ArrayList<>(((DTensorDesc) boxdecodeY.getPortData(BoxDecode1AxisBox.ofmapPort)).getMemInfo().getMemInc()), new ArrayList<>(mixerBD.getStrideList()));
        DMemInfo mixerOutMemInfo = new DMemInfo(false, MemBankNames.L2, outMemInc, -1);
        ((DTensorDesc) mixerBD.getPortData(mixerBD.getOutPortName())).setMemInfo(mixerOutMemInfo);

        // Each loop descriptor gets shape (N, 1), where N is dimension 0 of the X input slice,
        // i.e. the row count of the output map.
        Shape loopMant = Shape.setByIndexList(List.of(0,1) , new Integer[] {(Integer) sliceInAxisX.getOutPort().getShape().get(0),1});

        //Spec L2p Loops
        DTensorDesc loops1w3wPortxOutDesc = (DTensorDesc) boxdecodeX.getPortData(BoxDecode1AxisBox.loops1w3wPort);
        // Each of the four loop ports of the X decoder feeds a DataHolderBox whose descriptor
        // keeps the port's quantisation, memory and logic info but uses the loopMant shape.
        DataHolderBox Xloops1w3w = new DataHolderBox("Xloops1w3w", new DTensorDesc(loopMant.getDimSizes() , loops1w3wPortxOutDesc.getQinfo(),
                loops1w3wPortxOutDesc.getMemInfo(),loops1w3wPortxOutDesc.getLogicInfo()));
        sg.addEdge(boxdecodeX , Xloops1w3w, new EdgeInfo(BoxDecode1AxisBox.loops1w3wPort, DataHolderBox.inPort) );

        DTensorDesc loops1c3cPortXOutDesc = (DTensorDesc) boxdecodeX.getPortData(BoxDecode1AxisBox.loops1c3cPort);
        DataHolderBox Xloops1c3c = new DataHolderBox("Xloop1c3c", new DTensorDesc(loopMant.getDimSizes() , loops1c3cPortXOutDesc.getQinfo(),
                loops1c3cPortXOutDesc.getMemInfo(),loops1c3cPortXOutDesc.getLogicInfo()));
        sg.addEdge(boxdecodeX , Xloops1c3c, new EdgeInfo(BoxDecode1AxisBox.loops1c3cPort, DataHolderBox.inPort) );

        DTensorDesc loops2Qtx4lowPortXOutDesc = (DTensorDesc) boxdecodeX.getPortData(BoxDecode1AxisBox.loops2Qtx4lowPort);
        DataHolderBox Xloops2Qtx4Blow = new DataHolderBox("Xloops2Qtx4Blow", new DTensorDesc(loopMant.getDimSizes() , loops2Qtx4lowPortXOutDesc.getQinfo(),
                loops2Qtx4lowPortXOutDesc.getMemInfo(),loops2Qtx4lowPortXOutDesc.getLogicInfo()));
        sg.addEdge(boxdecodeX , Xloops2Qtx4Blow, new EdgeInfo(BoxDecode1AxisBox.loops2Qtx4lowPort, DataHolderBox.inPort) );

        DTensorDesc loops2ExpLut4hghPortXOutDesc = (DTensorDesc) boxdecodeX.getPortData(BoxDecode1AxisBox.loops2ExpLut4hghPort);
        DataHolderBox Xloops2ExpLut4Bhgh = new DataHolderBox("Xloops2ExpLut4Bhgh", new DTensorDesc(loopMant.getDimSizes() , loops2ExpLut4hghPortXOutDesc.getQinfo(),
                loops2ExpLut4hghPortXOutDesc.getMemInfo(),loops2ExpLut4hghPortXOutDesc.getLogicInfo()));
        sg.addEdge(boxdecodeX , Xloops2ExpLut4Bhgh, new EdgeInfo(BoxDecode1AxisBox.loops2ExpLut4hghPort, DataHolderBox.inPort) );

        DTensorDesc loops1w3wPortYOutDesc = (DTensorDesc) boxdecodeY.getPortData(BoxDecode1AxisBox.loops1w3wPort);
        // The Y decoder gets the same four holders; here the info objects are passed through the
        // DQinfo, DMemInfo and DLogicInfo constructors rather than handed over as returned.
        DataHolderBox Yloops1w3w = new DataHolderBox("Yloops1w3w", new DTensorDesc(loopMant.getDimSizes() , new DQinfo(loops1w3wPortYOutDesc.getQinfo()),
                new DMemInfo(loops1w3wPortYOutDesc.getMemInfo()),new DLogicInfo(loops1w3wPortYOutDesc.getLogicInfo()) ));
        sg.addEdge(boxdecodeY , Yloops1w3w, new EdgeInfo(BoxDecode1AxisBox.loops1w3wPort, DataHolderBox.inPort) );

        DTensorDesc loops1c3cPortYOutDesc = (DTensorDesc) boxdecodeY.getPortData(BoxDecode1AxisBox.loops1c3cPort);
        DataHolderBox Yloops1c3c = new DataHolderBox("Yloop1c3c",new DTensorDesc(loopMant.getDimSizes() , new DQinfo(loops1c3cPortYOutDesc.getQinfo()),
                new DMemInfo(loops1c3cPortYOutDesc.getMemInfo()),new DLogicInfo(loops1c3cPortYOutDesc.getLogicInfo()) ));
        sg.addEdge(boxdecodeY , Yloops1c3c, new EdgeInfo(BoxDecode1AxisBox.loops1c3cPort, DataHolderBox.inPort) );

        DTensorDesc loops2Qtx4lowPortOutDesc = (DTensorDesc) boxdecodeY.getPortData(BoxDecode1AxisBox.loops2Qtx4lowPort);
        DataHolderBox Yloops2Qtx4Blow = new DataHolderBox("Yloops2Qtx4Blow",new DTensorDesc(loopMant.getDimSizes() , new DQinfo(loops2Qtx4lowPortOutDesc.getQinfo()),
                new DMemInfo(loops2Qtx4lowPortOutDesc.getMemInfo()),new DLogicInfo(loops2Qtx4lowPortOutDesc.getLogicInfo())) );
        sg.addEdge(boxdecodeY , Yloops2Qtx4Blow, new EdgeInfo(BoxDecode1AxisBox.loops2Qtx4lowPort, DataHolderBox.inPort) );

        DTensorDesc loops2ExpLut4hghPortOutDesc = (DTensorDesc) boxdecodeY.getPortData(BoxDecode1AxisBox.loops2ExpLut4hghPort);
        DataHolderBox Yloops2ExpLut4Bhgh = new DataHolderBox("Yloops2ExpLut4Bhgh", new DTensorDesc(loopMant.getDimSizes() , new DQinfo(loops2ExpLut4hghPortOutDesc.getQinfo()),
                new DMemInfo(loops2ExpLut4hghPortOutDesc.getMemInfo()),new DLogicInfo(loops2ExpLut4hghPortOutDesc.getLogicInfo())) );
        sg.addEdge(boxdecodeY , Yloops2ExpLut4Bhgh, new EdgeInfo(BoxDecode1AxisBox.loops2ExpLut4hghPort, DataHolderBox.inPort) );



        //mapping
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put("anchors", new Tuple2<>(anchorsPh, anchorsPh.getInPortName()));
        portMap.put("lut", new Tuple2<>(lutCopy, lutCopy.getInPortName()));
        portMap.put(DBoxDecodeL2p.ifmapName, new Tuple2<>(ifmapCopy, ifmapCopy.getInPortName()));
        portMap.put(DBoxDecodeL2p.ofmapName, new Tuple2<>(mixerBD, mixerBD.getOutPortName()));

        NodeReplacer replaceNode = new NodeReplacer();
        // The subgraph replaces origNode in inGraph using portMap, so edges on those four ports
        // are reconnected to the mapped nodes.
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap);

        // Descriptor inference runs on the whole new graph so that tensor descriptions are
        // recomputed after the splice.
        NodeGraph inferedGraph = InferenceBoxes.descInference(newGraph);

        return inferedGraph;
    }

    /**
     * Rounds log base 2 of x up to an int, e.g. 100 gives 7 and 1 gives 0; values between 0 and 1
     * give zero or a negative result. Zero yields negative infinity, which the cast turns into
     * Integer.MIN_VALUE, and a negative x yields NaN, which casts to 0.
     */
    public static int log2ceil(double x)
    {
        double log2 = Math.log(x)/Math.log(2);
        return (int) Math.ceil(log2);
    }


}
