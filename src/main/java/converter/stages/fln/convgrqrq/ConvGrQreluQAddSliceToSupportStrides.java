/*
 * Finds every relu-family block of four node types in the graph and rebuilds each one so that its
 * ifmap passes through a SliceSb before reaching a copy of the block. The slice can step over rows
 * and columns to make up an original stride. replaceAll drives the loop and calls replaceOne once
 * per found node. replaceOne builds a small subgraph of placeholders, the slice and the copied
 * block, then swaps it in with NodeReplacer. createSlice reads the stride and offset fields set in
 * the constructor. A single shape inference pass runs after all replacements.
 */
package converter.stages.fln.convgrqrq;

import converter.stages.ConverterStage;
import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.QReluQResSb;
import converter.stages.sb.blocks.QReluQSb;
import converter.stages.sb.blocks.ReluCommonSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.blocks.lynx.ReluQResSb;
import converter.stages.sb.blocks.lynx.ReluQSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ConvQrQBase;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class ConvGrQreluQAddSliceToSupportStrides extends ConverterStage {
    /**
     * The original strides are read only by createSlice, to decide whether the slice skips rows
     * and columns and by how much.
     */
    private int origStrideH;
    private int origStrideW;
    private int origOutH;
    private int origOutW;
    private int origKernelH;
    private int origKernelW;
    /**
     * Start offsets of the slice along H and W; both start at zero, so the slice begins at the
     * first row and column.
     */
    private int offsetH;
    private int offsetW;

    public ConvGrQreluQAddSliceToSupportStrides(int origStrideH, int origStrideW, int origKernelH, int origKernelW, int origOutH, int origOutW) {
        super("ConvGrQreluQSupportStride");
        this.origStrideH = origStrideH;
        this.origStrideW = origStrideW;
        this.origOutH = origOutH;
        this.origOutW = origOutW;
        this.origKernelH = origKernelH;
        this.origKernelW = origKernelW;
        this.offsetH = 0;
        this.offsetW = 0;
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        NodeGraph outGraph = replaceAll(inGraph);
        this.writeInOutGraph(inGraph, outGraph);
        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of Tiles");
        // outGraph is the input object itself, and changeInGraph edits it in place, so the
        // caller's graph is changed too.
        NodeGraph outGraph = inGraph;

        List<Node> foundNodes = FindNode.FindNodeByType(outGraph, new QReluQSb("").getNodeType());
        foundNodes.addAll(FindNode.FindNodeByType(outGraph, new QReluQResSb("").getNodeType()));
        foundNodes.addAll(FindNode.FindNodeByType(outGraph, ReluQResSb.class.getSimpleName()));
        foundNodes.addAll(FindNode.FindNodeByType(outGraph, ReluQSb.class.getSimpleName()));

        for (int idx = 0; idx < foundNodes.size(); idx++) {
            // Each node is fetched again by tag from the current graph instead of being used from
            // the list, because earlier replacements have already edited it; the cast throws
            // ClassCastException for any node that is not a ReluCommonSb.
            ReluCommonSb curNode = (ReluCommonSb) outGraph.getNodeByTag(foundNodes.get(idx).getTag());
            outGraph = replaceOne(outGraph, curNode);
        }

        // shape inference after addition of all the nodes
        NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);
        return inferedGraph;
    }

    private SliceSb createSlice(ReluCommonSb origNode, SbData ifmapPhout) {
        SbData ifmap = (SbData) origNode.getPortData(ReluCommonSb.ifmapPort);
        // inc and offset are fixed-size lists from Arrays.asList, so set works on them but add
        // would throw; Len is a fresh ArrayList holding the ifmap mantissa sizes.
        List<Integer> inc = Arrays.asList(new Integer[]{1, 1, 1, 1});
        List<Integer> offset = Arrays.asList(new Integer[]{0, offsetH, offsetW, 0});
        List<Integer> Len = new ArrayList<>(ifmap.getMant().getDimSizes());

        // Strides are applied only when they differ, or when both equal a value other than 1 or 2;
        // when both are even each is halved. For example, 4,4 gives steps 2,2; 3,3 gives 3,3; 1,2
        // gives 1,2; and 2,2 skips this block, leaving a full pass-through slice.
        if(origStrideH != origStrideW || (origStrideH != 1 && origStrideH != 2) ){
            int strideH = origStrideH % 2 == 0 && origStrideW % 2 ==0 ? origStrideH / 2 : origStrideH;
            int stridew = origStrideH % 2 == 0 && origStrideW % 2 ==0 ? origStrideW / 2: origStrideW;
            inc.set(1, strideH);
            inc.set(2, stridew);
            // The kept length is rounded up, so a partial last step still counts. For example, a
            // height of 15 with step 2 gives ceil(7.5) = 8 rows.
            int LenH = (int) Math.ceil((double) Len.get(1)/ strideH);
            int LenW = (int) Math.ceil((double) Len.get(2)/ stridew);
            Len.set(1, LenH);
            Len.set(2, LenW);
        }

        return new SliceSb("AddSliceToSupportStride", new Shape(offset), new Shape(inc), new Shape(Len), ifmapPhout);
    }

    /**
     * Builds ifmap placeholder -> slice -> copy of the node. Optional residual and deltaQInfo go
     * through placeholders, and lut maps straight onto the copy.
     */
    private NodeGraph replaceOne(NodeGraph inGraph, ReluCommonSb origNode) {
        SbData ifmap = (SbData) origNode.getPortData(ReluCommonSb.ifmapPort);

        // create sub-graph for the new strides
        NodeGraph sg = new NodeGraph();
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);
        sg.addNode(ifmapPh);

        boolean hasResidual = origNode.containsPort(QReluQResSb.resPort);
        PlaceHolderSb residualPh = null;
        if (hasResidual) {
            SbData residual = (SbData) origNode.getPortData(ConvQrQBase.resName);
            residualPh = new PlaceHolderSb(ConvQrQBase.resName, residual);
            sg.addNode(residualPh);
        }

        // The copy keeps the original's settings, and its lut, residual, ifmap and deltaQInfo
        // inputs are rewired below.
        ReluCommonSb newQReluQ = origNode.copy();

        SbData lut = (SbData) origNode.getPortData(ReluCommonSb.lutPort);
        // The lut placeholder is never added to sg and gets no edge; only its output data is set
        // on the copy.
        newQReluQ.setInPort(ReluCommonSb.lutPort,
                (SbData) new PlaceHolderSb("lutPh", lut).getPortData(PlaceHolderSb.outPort));
        portMap.put(ReluCommonSb.lutPort, new Tuple2<>(newQReluQ, ReluCommonSb.lutPort));

        // connect residual to add
        if (hasResidual) {
            // residualPh is non-null here because it was built under the same hasResidual test.
            newQReluQ.setInPort(QReluQResSb.resPort, (SbData) residualPh.getPortData(PlaceHolderSb.outPort));
            sg.addEdge(residualPh, newQReluQ,
                    new EdgeInfo(PlaceHolderSb.outPort, QReluQResSb.resPort));
        }

        SliceSb sliceSb = createSlice(origNode, (SbData) ifmapPh.getPortData(PlaceHolderSb.outPort));

        // The slice's output shape is computed before the copy takes the slice output as its
        // ifmap, so the copy's later shape calculation sees the strided size.
        sliceSb.calcOutputShape();
        sg.addEdge(sliceSb, newQReluQ, new EdgeInfo(SliceSb.outPort, ReluCommonSb.ifmapPort));

        sg.addEdge(ifmapPh, sliceSb, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
        newQReluQ.setInPort(ReluCommonSb.ifmapPort, (SbData) sliceSb.getPortData(SliceSb.outPort));

        // deltaQInfo is wired only when the copied block has that port, and its placeholder then
        // becomes the outside entry point for the port.
        if(newQReluQ.containsPort(ReluCommonSb.deltaQInfoPort)){
            SbData deltaQInfo = (SbData) origNode.getPortData(ReluCommonSb.deltaQInfoPort);
            PlaceHolderSb deltaQInfoPh = new PlaceHolderSb("coeffExpPh", deltaQInfo);
            sg.addNode(deltaQInfoPh);
            newQReluQ.setInPort(ReluCommonSb.deltaQInfoPort, (SbData) deltaQInfoPh.getPortData(PlaceHolderSb.outPort));
            sg.addEdge(deltaQInfoPh, newQReluQ, new EdgeInfo(PlaceHolderSb.outPort, ReluCommonSb.deltaQInfoPort));
            portMap.put(ReluCommonSb.deltaQInfoPort, new Tuple2<>(deltaQInfoPh, PlaceHolderSb.inPort));
        }

        // This runs only after every input of the copy has been set, so the output shape reflects
        // the sliced ifmap.
        newQReluQ.calcOutputShape();
        sg.addNode(sliceSb);
        sg.addNode(newQReluQ);

        portMap.put(ReluCommonSb.ifmapPort, new Tuple2<>(ifmapPh, PlaceHolderSb.inPort));
        portMap.put(ReluCommonSb.ofmapPort, new Tuple2<>(newQReluQ, ReluCommonSb.ofmapPort));
        if (hasResidual) {
            portMap.put(QReluQResSb.resPort, new Tuple2<>(residualPh, PlaceHolderSb.inPort));
        }

        NodeReplacer nodeReplacer = new NodeReplacer();

        // change in graph
        nodeReplacer.changeInGraph(inGraph, origNode, sg, portMap, true, true);
        return inGraph;
    }

}
