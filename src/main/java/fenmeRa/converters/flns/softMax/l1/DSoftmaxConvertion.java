/*
 * Expands each SoftMaxBox node of a graph into a subgraph of boxes. replaceAll finds the softmax
 * nodes by type name and calls replaceOne for each, feeding the graph returned by one call into
 * the next. replaceOne reads the node's input, its two lookup-table ports and two integer
 * parameters, and builds the chain in a fresh graph. It then maps the original ports onto the new
 * nodes, splices the subgraph in with NodeReplacer and reruns descriptor inference. exec wraps
 * replaceAll with graph writes.
 */
package fenmeRa.converters.flns.softMax.l1;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newboxes.boxes.CopyZpBox;
import dsp.etdmodel.newboxes.boxes.MaxVectorBox;
import dsp.etdmodel.newboxes.boxes.OneDivXOutFloatBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newboxes.boxes.SoftMaxBox;
import dsp.etdmodel.newboxes.boxes.SoftMaxPrepBox;
import dsp.etdmodel.newboxes.boxes.YMultXBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

// Replaces each softmax box by: max per channel, exp(x - max) with sum, 1/sum and exp * (1/sum)
public class DSoftmaxConvertion extends ConverterStage {
    /**
     * Registers the stage under the name SoftmaxConvertion, the same name the SbData-based
     * SoftmaxConvertion uses.
     */
    public DSoftmaxConvertion() {
        super("SoftmaxConvertion");
    }

    /**
     * Called by DSoftmaxFlnConvert.perProcessConvert; all the rewriting happens in replaceAll.
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * Also writes the graphs itself, so calling it directly still records input and output. With
     * no SoftMaxBox present, the loop is skipped and the graph built from inGraph is returned.
     */
    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of Softmax Fln");
        // Write Graph to file
        writeInGraph(inGraph);
        NodeGraph outGraph = new NodeGraph(inGraph);
        // Tags are collected once, before any replacement. Each tag is then looked up in the
        // latest graph, because replaceOne returns a new graph object.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, SoftMaxBox.class.getSimpleName());
        for (int idx = 0; idx < foundTags.size(); idx++){
            SoftMaxBox curNode = (SoftMaxBox) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }
        // Write Graph to file
        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * Expects origNode to have the ifmap on input 0, both LUT ports, and the integer parameters
     * channelDimIdx and powLutExpIn.
     */
    public static NodeGraph replaceOne(NodeGraph inGraph, SoftMaxBox origNode){
        DTensorDesc ifmap = origNode.getInPortData(0);
        DTensorDesc lutExpX = (DTensorDesc)origNode.getPortData(SoftMaxBox.lutExpXPort);
        DTensorDesc lutOneDivX = (DTensorDesc)origNode.getPortData(SoftMaxBox.lutOneDivXPort);
        // Only these two parameters are read; powLutExpIn goes only to the prep box.
        int channelDimIdx = origNode.getParamData("channelDimIdx").getInt();
        int powLutExpIn = origNode.getParamData("powLutExpIn").getInt();
        //**************************************************************************************************************/
        NodeGraph sg = new NodeGraph();
        // set to hard coded by number
        int channelDimIdxAfterReshape = channelDimIdx >= 1 ? 1 : 0;
        // The child boxes index the channel as 0 or 1: channelDimIdx 3 or 1 becomes 1, and 0
        // becomes 0. The three placeholders stand in for the original node's inputs and are wired
        // to its incoming edges through portMap.
        PlaceHolderBox ifmapPh = new PlaceHolderBox("ifmapPh", ifmap);
        PlaceHolderBox lutExpXPh = new PlaceHolderBox("lutExpXPh", lutExpX);
        PlaceHolderBox lutOneDivXPh = new PlaceHolderBox("lutOneDivX", lutOneDivX);
        sg.addNode(ifmapPh);
        sg.addNode(lutExpXPh);
        sg.addNode(lutOneDivXPh);
        //**************************************************************************************************************/
        CopyZpBox lutExpCopySb = new CopyZpBox("lutExpCopy", (DTensorDesc)lutExpXPh.getPortData(lutExpXPh.getOutPortName()));
        // The exp LUT reaches the prep box only through this copy, whose output is pinned to bank
        // L1_SDSPA; the 1/x LUT gets the same treatment below.
        lutExpCopySb.setHardCoddedMemInfo(lutExpCopySb.getOutPortName(), MemBankNames.L1_SDSPA);
        sg.addNode(lutExpCopySb);
        sg.addEdge(lutExpXPh, lutExpCopySb, new EdgeInfo(lutExpXPh.getOutPortName(), lutExpCopySb.getInPortName()));
        //**************************************************************************************************************/
        MaxVectorBox maxVectorSb = new MaxVectorBox("MaxPerChDim",
                                          ifmapPh.getOutPort(),
                                          channelDimIdxAfterReshape);
        // Boxes are created in data-flow order because each constructor reads the output port or
        // descriptor of the box feeding it. MaxVectorBox needs ifmapPh, and SoftMaxPrepBox needs
        // the max box and the LUT copy.
        sg.addNode(maxVectorSb);
        sg.addEdge(ifmapPh, maxVectorSb, new EdgeInfo(ifmapPh.getOutPortName(), maxVectorSb.getInPortName()));
        //**************************************************************************************************************/
        SoftMaxPrepBox maxPerpSb = new SoftMaxPrepBox("expPowerOfInputMinusMaxPerCh",
                                                ifmapPh.getOutPort(),
                                        lutExpCopySb.getOutPort(),
                                        maxVectorSb.getOutPort(),
                                        powLutExpIn,
                                                channelDimIdxAfterReshape);
        sg.addNode(maxPerpSb);
        // The prep box has three named inputs: the per-channel max, the ifmap and the copied exp
        // LUT.
        sg.addEdge(maxVectorSb, maxPerpSb, new EdgeInfo(maxVectorSb.getOutPortName(), SoftMaxPrepBox.maxPerChDimPort));
        sg.addEdge(ifmapPh, maxPerpSb, new EdgeInfo(ifmapPh.getOutPortName(), SoftMaxPrepBox.ifmapPort));
        sg.addEdge(lutExpCopySb, maxPerpSb, new EdgeInfo(lutExpCopySb.getOutPortName(), SoftMaxPrepBox.lutPort));
        //**************************************************************************************************************/
        CopyZpBox lutOneDivXCopySb = new CopyZpBox("lutOneDivXCopy", (DTensorDesc)lutOneDivXPh.getPortData(lutOneDivXPh.getOutPortName()));
        lutOneDivXCopySb.setHardCoddedMemInfo(lutOneDivXCopySb.getOutPortName(), MemBankNames.L1_SDSPA);
        sg.addNode(lutOneDivXCopySb);
        sg.addEdge(lutOneDivXPh, lutOneDivXCopySb, new EdgeInfo(lutOneDivXPh.getOutPortName(), lutOneDivXCopySb.getInPortName()));
        //**************************************************************************************************************/
        OneDivXOutFloatBox oneDivXOutFloatSb = new OneDivXOutFloatBox("OneDixX",
                (DTensorDesc)maxPerpSb.getPortData(SoftMaxPrepBox.accOutputPort),
                lutOneDivXCopySb.getOutPort(),
                channelDimIdxAfterReshape);
        sg.addNode(oneDivXOutFloatSb);
        // Input 0 of the 1/x box is the prep box's accOutputPort, and input 1 is the copied 1/x
        // LUT.
        sg.addEdge(maxPerpSb, oneDivXOutFloatSb, new EdgeInfo(SoftMaxPrepBox.accOutputPort, oneDivXOutFloatSb.getInPortName(0)));
        sg.addEdge(lutOneDivXCopySb, oneDivXOutFloatSb, new EdgeInfo(lutOneDivXCopySb.getOutPortName(), oneDivXOutFloatSb.getInPortName(1)));
        //**************************************************************************************************************/
        YMultXBox yMulXSb = new YMultXBox("expPowXdivSumOfX",
                                            (DTensorDesc)oneDivXOutFloatSb.getPortData(oneDivXOutFloatSb.getOutPortName(0)),
                                                (DTensorDesc)oneDivXOutFloatSb.getPortData(oneDivXOutFloatSb.getOutPortName(1)),
                                                    (DTensorDesc)maxPerpSb.getPortData(SoftMaxPrepBox.expOutputPort),
                                            channelDimIdxAfterReshape);
        sg.addNode(yMulXSb);
        // The multiply box takes the prep box's exp output as Y. It takes both outputs of the 1/x
        // box: output 0 goes to inputXPort and output 1 to inputXExpPort, matching the descriptors
        // passed to its constructor.
        sg.addEdge(maxPerpSb, yMulXSb, new EdgeInfo(SoftMaxPrepBox.expOutputPort, YMultXBox.inputYPort));
        sg.addEdge(oneDivXOutFloatSb, yMulXSb, new EdgeInfo(oneDivXOutFloatSb.getOutPortName(0), YMultXBox.inputXPort));
        sg.addEdge(oneDivXOutFloatSb, yMulXSb, new EdgeInfo(oneDivXOutFloatSb.getOutPortName(1), YMultXBox.inputXExpPort));
        //**************************************************************************************************************/
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        // Keys are ports of the original softmax node, and values name the subgraph node and port
        // that take over. All three inputs land on placeholder input ports, and the output comes
        // from YMultXBox.outputPort.
        portMap.put(origNode.getInPortName(), new Tuple2<>(ifmapPh, ifmapPh.getInPortName()));
        portMap.put(SoftMaxBox.lutExpXPort, new Tuple2<>(lutExpXPh, lutExpXPh.getInPortName()));
        portMap.put(SoftMaxBox.lutOneDivXPort, new Tuple2<>(lutOneDivXPh, lutOneDivXPh.getInPortName()));
        portMap.put(origNode.getOutPortName(), new Tuple2<>(yMulXSb, YMultXBox.outputPort));

        NodeReplacer replaceNode = new NodeReplacer();
        // Swaps origNode for sg inside inGraph, rewiring its edges according to portMap.
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, false, true);

        // Infer tensor descriptors
        NodeGraph inferedGraph = InferenceBoxes.descInference(newGraph);

        // Inference runs on the whole graph after every replacement, so the next replaceOne call
        // in replaceAll starts from inferred descriptors.
        return inferedGraph;
    }
}
