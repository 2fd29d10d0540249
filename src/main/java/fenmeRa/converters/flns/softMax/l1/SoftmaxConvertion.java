/*
 * Expands each SoftMaxSb block of a graph into a subgraph of Sb blocks. replaceAll finds the
 * blocks by type name and calls replaceOne for each, feeding the graph returned by one call into
 * the next. replaceOne reads the block's input, two LUT ports and seven parameters, and folds the
 * channel and SIMD indices into a two-index space. It builds the chain, maps the original ports
 * onto the new blocks, splices them in with NodeReplacer and reruns shape inference. exec wraps
 * replaceAll with graph writes.
 */
package fenmeRa.converters.flns.softMax.l1;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.blocks.MaxVectorSb;
import converter.stages.sb.blocks.OneDivXOutFloatSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SoftMaxPrepSb;
import converter.stages.sb.blocks.SoftMaxSb;
import converter.stages.sb.blocks.YMultXSb;
import converter.stages.sb.general.InferenceSb;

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

// Replaces each softmax block by: max per channel, exp(x - max) with sum, 1/sum and exp * (1/sum)
public class SoftmaxConvertion extends ConverterStage {
    /**
     * Registers the stage under the name SoftmaxConvertion, the same name DSoftmaxConvertion uses.
     */
    public SoftmaxConvertion() {
        super("SoftmaxConvertion");
    }

    /**
     * Called by SoftmaxFlnConvert.perProcessConvert; all the rewriting happens in replaceAll.
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * Also writes the graphs itself, so a direct call still records input and output. With no
     * SoftMaxSb present, the graph built from inGraph comes back unchanged.
     */
    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of Softmax Fln");
        // Write Graph to file
        writeInGraph(inGraph);
        NodeGraph outGraph = new NodeGraph(inGraph);
        // Tags are gathered once, before any replacement. Each tag is then looked up in the latest
        // graph, because replaceOne returns a new graph object.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, SoftMaxSb.class.getSimpleName());
        for (int idx = 0; idx < foundTags.size(); idx++){
            SoftMaxSb curNode = (SoftMaxSb) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }
        // Write Graph to file
        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * Expects origNode to carry the ifmap on input 0, both LUT ports, and all seven named
     * parameters read below.
     */
    public static NodeGraph replaceOne(NodeGraph inGraph, SoftMaxSb origNode){
        SbData ifmap = origNode.getInPortData(0);
        SbData lutExpX = (SbData)origNode.getPortData(SoftMaxSb.lutExpXPort);
        SbData lutOneDivX = (SbData)origNode.getPortData(SoftMaxSb.lutOneDivXPort);
        // Parameters are read by name. inUnsignedFlag and ifmapExp go only to the prep block,
        // ofmapExp only to YMultXSb, and simdInLogicalSize to MaxVectorSb and SoftMaxPrepSb.
        boolean inUnsignedFlag = origNode.getParamData("inUnsignedFlag").getBoolean();
        int ifmapExp = origNode.getParamData("ifmapExp").getInt();
        int ofmapExp = origNode.getParamData("ofmapExp").getInt();
        int powLutExpIn = origNode.getParamData("powLutExpIn").getInt();
        int channelDimIdx = origNode.getParamData("channelDimIdx").getInt();
        int simdIdx = origNode.getParamData("simdIdx").getInt();
        int simdInLogicalSize = origNode.getParamData("simdInLogicSize").getInt();
        //**************************************************************************************************************/
        NodeGraph sg = new NodeGraph();
        // set to hard coded by number
        int channelDimIdxAfterReshape = channelDimIdx >= 1 ? 1 : 0;
        // simdIdx is moved into the same 0 or 1 space as the channel. It follows the channel when
        // it equals channelDimIdx; otherwise it takes the other index. With channelDimIdx 3 and
        // simdIdx 3 the result is 1, and with simdIdx 2 it is (1 + 1) % 2 = 0. With channelDimIdx
        // 0 and simdIdx 1 it is (0 + 1) % 2 = 1.
        if (simdIdx == channelDimIdx){
            simdIdx = channelDimIdxAfterReshape;
        } else {
            simdIdx = (channelDimIdxAfterReshape + 1) % 2;
        }
        // These placeholders stand in for the original block's three inputs and are tied to its
        // incoming edges through portMap.
        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);
        PlaceHolderSb lutExpXPh = new PlaceHolderSb("lutExpXPh", lutExpX);
        PlaceHolderSb lutOneDivXPh = new PlaceHolderSb("lutOneDivX", lutOneDivX);
        sg.addNode(ifmapPh);
        sg.addNode(lutExpXPh);
        sg.addNode(lutOneDivXPh);
        //**************************************************************************************************************/
        CopyZpSb lutExpCopySb = new CopyZpSb("lutExpCopy", (SbData)lutExpXPh.getPortData(PlaceHolderSb.outPort));
        // Both LUT copies get memory-constraint index 2; the exp LUT reaches the prep block only
        // through this copy.
        lutExpCopySb.setMemConstraintsIdx(2);
        sg.addNode(lutExpCopySb);
        sg.addEdge(lutExpXPh, lutExpCopySb, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        //**************************************************************************************************************/
        MaxVectorSb maxVectorSb = new MaxVectorSb("MaxPerChDim",
                                          (SbData)ifmapPh.getPortData(PlaceHolderSb.outPort),
                                          channelDimIdxAfterReshape,
                                                simdIdx,
                                                simdInLogicalSize);
        // Blocks are built in data-flow order because each constructor reads the SbData on the
        // output port of the block feeding it.
        sg.addNode(maxVectorSb);
        sg.addEdge(ifmapPh, maxVectorSb, new EdgeInfo(PlaceHolderSb.outPort, MaxVectorSb.inputPort));
        //**************************************************************************************************************/
        SoftMaxPrepSb maxPerpSb = new SoftMaxPrepSb("expPowerOfInputMinusMaxPerCh",
                                                (SbData)ifmapPh.getPortData(PlaceHolderSb.outPort),
                                        (SbData)lutExpCopySb.getPortData(CopyZpSb.outPort),
                                        (SbData)maxVectorSb.getPortData(MaxVectorSb.outputPort),
                                        powLutExpIn,
                                                ifmapExp,
                                                inUnsignedFlag,
                                                channelDimIdxAfterReshape,
                                                simdIdx,
                                                simdInLogicalSize);
        // The prep block receives the ifmap, the copied exp LUT and the max output, together with
        // powLutExpIn, ifmapExp, inUnsignedFlag and the remapped indices.
        sg.addNode(maxPerpSb);
        sg.addEdge(maxVectorSb, maxPerpSb, new EdgeInfo(MaxVectorSb.outputPort, SoftMaxPrepSb.maxPerChDimPort));
        sg.addEdge(ifmapPh, maxPerpSb, new EdgeInfo(PlaceHolderSb.outPort, SoftMaxPrepSb.ifmapPort));
        // All three edges into the prep block use its named ports, matching the SbData passed to
        // its constructor.
        sg.addEdge(lutExpCopySb, maxPerpSb, new EdgeInfo(CopyZpSb.outPort, SoftMaxPrepSb.lutPort));
        //**************************************************************************************************************/
        CopyZpSb lutOneDivXCopySb = new CopyZpSb("lutOneDivXCopy", (SbData)lutOneDivXPh.getPortData(PlaceHolderSb.outPort));
        lutOneDivXCopySb.setMemConstraintsIdx(2);
        sg.addNode(lutOneDivXCopySb);
        sg.addEdge(lutOneDivXPh, lutOneDivXCopySb, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        //**************************************************************************************************************/
        OneDivXOutFloatSb oneDivXOutFloatSb = new OneDivXOutFloatSb("OneDixX",
                (SbData)maxPerpSb.getPortData(SoftMaxPrepSb.accOutputPort),
                (SbData)lutOneDivXCopySb.getPortData(CopyZpSb.outPort),
                channelDimIdxAfterReshape,
                simdIdx);
        // The 1/x block gets the prep block's accumulated output and the copied 1/x LUT, plus the
        // remapped channel and simd indices.
        sg.addNode(oneDivXOutFloatSb);
        sg.addEdge(maxPerpSb, oneDivXOutFloatSb, new EdgeInfo(SoftMaxPrepSb.accOutputPort, OneDivXOutFloatSb.inputPort));
        sg.addEdge(lutOneDivXCopySb, oneDivXOutFloatSb, new EdgeInfo(CopyZpSb.outPort, OneDivXOutFloatSb.lutPort));
        //**************************************************************************************************************/
        YMultXSb yMulXSb = new YMultXSb("expPowXdivSumOfX",
                                            (SbData)oneDivXOutFloatSb.getPortData(OneDivXOutFloatSb.outputPort),
                                                (SbData)maxPerpSb.getPortData(SoftMaxPrepSb.expOutputPort),
                                                ofmapExp,
                                            channelDimIdxAfterReshape,
                                                simdIdx);
        // YMultXSb multiplies the prep block's exp output by the single 1/x output and also takes
        // ofmapExp.
        sg.addNode(yMulXSb);
        sg.addEdge(maxPerpSb, yMulXSb, new EdgeInfo(SoftMaxPrepSb.expOutputPort, YMultXSb.inputYPort));
        sg.addEdge(oneDivXOutFloatSb, yMulXSb, new EdgeInfo(OneDivXOutFloatSb.outputPort, YMultXSb.inputXPort));
        //**************************************************************************************************************/
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        // Keys are ports of the original softmax block, and values name the subgraph block and
        // port that take over. The three inputs go to PlaceHolderSb.inPort, and the output comes
        // from YMultXSb.outputPort.
        portMap.put(origNode.getInPortName(), new Tuple2<>(ifmapPh, PlaceHolderSb.inPort));
        portMap.put(SoftMaxSb.lutExpXPort, new Tuple2<>(lutExpXPh, PlaceHolderSb.inPort));
        portMap.put(SoftMaxSb.lutOneDivXPort, new Tuple2<>(lutOneDivXPh, PlaceHolderSb.inPort));
        portMap.put(origNode.getOutPortName(), new Tuple2<>(yMulXSb, YMultXSb.outputPort));

        NodeReplacer replaceNode = new NodeReplacer();
        // Swaps origNode for sg inside inGraph, rewiring its edges according to portMap.
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, false, true);

        // Infer shapes (tensor dimensions)
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);

        // Inference covers the whole graph after every replacement, so the next replaceOne call in
        // replaceAll starts from updated shapes.
        return inferedGraph;
    }
}
