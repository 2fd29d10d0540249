package converter.stages.fln.resizebilinearfln;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.BoxesReplacer;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.boxes.ConcatBox;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newboxes.boxes.ResizeBilinear1ChBox;
import dsp.etdmodel.newboxes.boxes.SliceBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.DResizeBilinearL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

/**
 * Replaces every FlnBox with a subgraph. The subgraph slices the ifmap into single channels,
 * resizes each channel on its own and concatenates the results back on the channel dimension.
 */
public class DSplitChannels extends ConverterStage {

    /**
     * The ifmap and output shapes are read as [H, W, C] through these indices.
     */
    private static final int
            H_DIM_IDX = 0,
            W_DIM_IDX = 1,
            C_DIM_IDX = 2;

    public DSplitChannels() {
        super("SplitChannels");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        var outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }


    public static NodeGraph replaceAll(NodeGraph inGraph) {

        var logger = TestOptions.getInstance().logger;
        logger.info("Splitting ifmap into channels");

        var outGraph = inGraph;

        // First, find all relevant nodes
        var foundTags = FindNode.FindNodeTagsByType(outGraph, FlnBox.class.getSimpleName());
        // Tags are collected once, before any replacement. Each replaceOne changes the same graph
        // object and returns it.
        for (int idx=0; idx< foundTags.size(); ++idx) {
            // Get relevant node
            var curNode = (FlnBox) outGraph.getNodeByTag(foundTags.get(idx));

            // Replace box
            outGraph = replaceOne(outGraph, curNode);
        }

        return outGraph;
    }




    public static NodeGraph replaceOne(NodeGraph inGraph, FlnBox origNode) {

        // Extract ifmap dimensions
        var ifmap = (DTensorDesc) origNode.getPortData(DResizeBilinearL2P.inputName);

        var ifmapHeight = ifmap.getShape().get(H_DIM_IDX);
        var ifmapWidth = ifmap.getShape().get(W_DIM_IDX);
        var ifmapNofIchGrp = ifmap.getShape().get(C_DIM_IDX);

        // Derive other required inputs
        var nItemsOutX = ((DTensorDesc) origNode.getPortData(DResizeBilinearL2P.outputName)).getShape().get(H_DIM_IDX);
        // The X output size comes from the output's H dimension and Y from its W dimension. The
        // tile stage keeps this same pairing.
        var nItemsOutY = ((DTensorDesc) origNode.getPortData(DResizeBilinearL2P.outputName)).getShape().get(W_DIM_IDX);
        var halfPixelCenter = origNode.getParamData("halfPixelCenter").getBoolean();

        var originalH = origNode.getParamData("originalH").getInt();
        var originalW = origNode.getParamData("originalW").getInt();

        var modeNearest = origNode.getParamData("modeNearest").getBoolean();

        // Prepare an empty graph for the substitute graph
        var sg = new NodeGraph();

        // Associative array of the input/output graph's ports that will be remapped to the substitute graph's ports
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        //Create PlaceHolder node
        var placeHolderSb = new PlaceHolderBox("ifmapPH", ifmap);
        sg.addNode(placeHolderSb);

        // The node's outer input port feeds the placeholder, so every slice reads from one shared
        // input.
        portMap.put(DResizeBilinearL2P.inputName, new Tuple2<>(placeHolderSb, placeHolderSb.getInPortName()));

        // List of per-channel resize boxes
        List<DBox> resizeBilinearList = new ArrayList<>();
        // Create a merge node: concat on the channel dimension
        var concatSb = new ConcatBox("ConcatChannels", C_DIM_IDX, ifmapNofIchGrp, false);
        sg.addNode(concatSb);

        // Create split of ifmap and number of resize
        for(int c=0; c < ifmapNofIchGrp; c++) {
            // For channel c the slice takes offset (0, 0, c) and length (H, W, 1). For example, c
            // = 2 of a 4x6x3 ifmap gives a 4x6x1 slice. With zero channels no slices are made and
            // the concat gets no inputs.
            var ifmapSliceTag = "ifmapSliceC"+c;
            List<Integer> ifmapOffset = List.of(0, 0, c);
            List<Integer> ifmapInc = List.of(1, 1, 1);
            List<Integer> ifmapLength = List.of(ifmapHeight, ifmapWidth, 1);
            // Create ifmap slice
            var sliceSb = new SliceBox(ifmapSliceTag, ifmapOffset, ifmapInc, ifmapLength, ifmap);
            // Since DescOut was created at null, we calculate shape at calcOutDesc
            sliceSb.calcOutDesc();
            // Add node to graph
            sg.addNode(sliceSb);
            // Add edge: from placeholder to slice
            sg.addEdge(placeHolderSb, sliceSb, new EdgeInfo(placeHolderSb.getOutPortName(), sliceSb.getInPortName()));

            // create one channel resize
            var resizeBilinear1ChSb = new ResizeBilinear1ChBox(
                    "ResizeBilinearC"+c,
                    (DTensorDesc) sliceSb.getPortData(sliceSb.getOutPortName()),
                    nItemsOutX, nItemsOutY,
                    halfPixelCenter, originalH, originalW,
                    modeNearest);
            sg.addNode(resizeBilinear1ChSb);
            // Add edge: from slice to resize
            sg.addEdge(sliceSb, resizeBilinear1ChSb, new EdgeInfo(sliceSb.getOutPortName(), resizeBilinear1ChSb.getInPortName()));

            // Add resize to resizeBilinearList
            resizeBilinearList.add(resizeBilinear1ChSb);

            // Add edge: from resize to channel concat
            sg.addEdge(resizeBilinearList.get(c), concatSb, new EdgeInfo(resizeBilinear1ChSb.getOutPortName(), "input"+c));
        }

        // Add Concat output name
        portMap.put(DResizeBilinearL2P.outputName, new Tuple2<>(concatSb, concatSb.getOutPortName()));

        var replaceNode = new BoxesReplacer();
        // remove original node, add sg, inject portMap, clone attributes and descriptors
        replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);
        // inGraph itself is modified and returned.
        return inGraph;
    }
}
