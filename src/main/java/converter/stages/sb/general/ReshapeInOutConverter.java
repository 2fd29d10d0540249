/*
 * Wraps one node, by default the first FlnSb in the graph, between two reshapes. Its ifmap input
 * is reshaped to a squeezed shape before the node, and its output is reshaped back to the original
 * input shape after it, with an optional mask step at the end. initConverterParams fills the
 * protected fields that describe the rewrite and replaceOne reads them, so exec calls it first.
 * replaceOne builds a small subgraph around a copy of the node and hands it to NodeReplacer with a
 * map from the old node's ports to the subgraph's ports. It then reruns shape inference.
 */
package converter.stages.sb.general;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.MaskSubTensorSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.ShapeBox;

import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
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
import services.graph.replacer.NodeReplacer;
import services.math.general.GeneralCalc;

public class ReshapeInOutConverter extends ConverterStage {
    /**
     * This value from SimdAddZpConvert.calcMask means that no mask node is added.
     */
    private static final int NoMask = -1;

    /**
     * These fields are set by initConverterParams and read by replaceOne; a subclass that
     * overrides initConverterParams can set them differently.
     */
    protected ShapeBox origNode;
    protected String inPortName;
    protected List<String> paramsToSqeeze;
    protected Map<String, Param> paramsToChange;
    protected List<Integer> reshapeInShape;
    protected List<Integer> reshapeOutShape;
    protected boolean outShapeEqualInShape;
    protected boolean enableMask;
    protected int origDimSizeInSimd;
    protected int simdIndex;


    public ReshapeInOutConverter () {
        super("ReshapeInOutConverter");
    }

    /**
     * Fails when the graph has no FlnSb node, because the tag list is indexed at 0.
     */
    protected void initConverterParams (NodeGraph origNodeGraph) {
        String nodeTag = (String)FindNode.FindNodeTagsByType(origNodeGraph, FlnSb.class.getSimpleName()).get(0);
        origNode = (ShapeBox) origNodeGraph.getNodeByTag(nodeTag);
        inPortName = "ifmap";
        paramsToSqeeze = new ArrayList<>();
        paramsToChange = new LinkedHashMap<>();

        List<Integer> inDimSizes = ((SbData) ((ShapeBox) origNodeGraph.getNodeByTag(origNode.getTag())).getPortData(inPortName)).getMant().getDimSizes();

        // Dimension 0 is left as it is when squeezing; the out shape keeps every original
        // dimension.
        List<Integer> untouchableDims = Arrays.asList(0);
        reshapeInShape = GeneralCalc.getSqueezedShape(inDimSizes, untouchableDims);
        reshapeOutShape = new ArrayList<>(inDimSizes);
        outShapeEqualInShape = true;
        enableMask = false;
        origDimSizeInSimd = 32;
        simdIndex = 1;
    }


 

    public NodeGraph exec(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Converting ReshapeInOutConverter");
        this.writeInGraph(inGraph);
        this.initConverterParams(inGraph);
        NodeGraph outGraph = inGraph;
        Node nodeInOutGraph = outGraph.getNodeByTag(origNode.getTag());
        ShapeBox shapeBox = (ShapeBox)nodeInOutGraph;

        outGraph = this.replaceOne(outGraph, shapeBox, inPortName);

        this.writeOutGraph(outGraph);
        return outGraph;
    }


    public NodeGraph replaceOne (NodeGraph graph, ShapeBox shapeBox, String inPortName) {
        SbData origInSbData = (SbData)shapeBox.getPortData(inPortName);
        Shape origMantShape =  ((SbData)shapeBox.getPortData(inPortName)).getMant();
        // The first key of the out ports map is taken as the output port, so the node needs at
        // least one out port.
        String outPortName = (String)shapeBox.getOutPortsMap().keySet().toArray()[0];

        // When the input already has the target shape and no mask is wanted, the graph is returned
        // unchanged and no inference runs.
        if (origMantShape.getDimSizes().equals(reshapeInShape) && !enableMask) {
            return graph;
        }

        NodeGraph sg = new NodeGraph();
        Map<String, Tuple2<Node, String>> replacerPortMap = new LinkedHashMap<>();
        Map<String, PlaceHolderSb> placeHolderMap = new LinkedHashMap<>();
        // Each input other than the reshaped one gets its own placeholder, wired directly to the
        // same port of the copied node. It is also recorded in replacerPortMap so NodeReplacer can
        // reconnect the outer edges.
        for (Map.Entry<String, SbData> inPortEntry: shapeBox.getInPortsMap().entrySet()) {
            String curInPortName = inPortEntry.getKey();
            if (!curInPortName.equals(inPortName)) {
                SbData curInPortSbData = inPortEntry.getValue();
                PlaceHolderSb ph = new PlaceHolderSb ("ph_" + curInPortName, curInPortSbData);
                sg.addNode(ph);
                placeHolderMap.put(curInPortName, ph);
                replacerPortMap.put(curInPortName, new Tuple2<>(ph, PlaceHolderSb.inPort));
            }
        }


        PlaceHolderSb phReshapePortNode = new PlaceHolderSb ("ph_" + inPortName, origInSbData);
        sg.addNode(phReshapePortNode);



        ReshapeSb reshapeSbIn = new ReshapeSb("reshapeIn", origInSbData, reshapeInShape);
        sg.addNode(reshapeSbIn);

        // The copy, not the original node, goes into the subgraph. Its reshaped input takes the
        // reshape output data, and its output port either mirrors that data or is dropped when the
        // out shape differs.
        ShapeBox newShapeBox = shapeBox.copy();
        SbData inSbDataAfterReshape = (SbData)(reshapeSbIn.getPortData(ReshapeSb.outPort));
        newShapeBox.setInPort(inPortName, inSbDataAfterReshape);
        if (outShapeEqualInShape) {
            newShapeBox.setOutPort(outPortName, inSbDataAfterReshape);
        } else {
            newShapeBox.removeOutPort(outPortName);
        }

        sg.addNode(newShapeBox);

        // Parameter overrides apply only to the copy.
        for (Map.Entry<String, Param> paramEntry :  this.paramsToChange.entrySet()) {
            String paramName = paramEntry.getKey();
            Param newValue = paramEntry.getValue();
            newShapeBox.setParamData(paramName, newValue);
        }

        ReshapeSb reshapeSbOut = new ReshapeSb("reshapeOut", reshapeOutShape);
        // The restored output's mant shape is reshapeOutShape, while its exp shape and type are
        // copied from the original input.
        SbData reshapeOutOutput = new SbData(new Shape(reshapeOutShape), new Shape(origInSbData.getExp()), origInSbData.getType());
        reshapeSbOut.setOutPort(ReshapeSb.outPort, reshapeOutOutput);
        sg.addNode(reshapeSbOut);

        sg.addEdge(phReshapePortNode, reshapeSbIn, new EdgeInfo(PlaceHolderSb.outPort, ReshapeSb.inPort));
        sg.addEdge(reshapeSbIn, newShapeBox, new EdgeInfo(ReshapeSb.outPort, inPortName));
        sg.addEdge(newShapeBox, reshapeSbOut, new EdgeInfo(outPortName, ReshapeSb.inPort));

        for (Map.Entry<String, PlaceHolderSb> phEntry: placeHolderMap.entrySet()) {
            String curInPortName = phEntry.getKey();
            PlaceHolderSb curPh = phEntry.getValue();
            sg.addEdge(curPh, newShapeBox, new EdgeInfo(PlaceHolderSb.outPort, curInPortName));
        }

        ShapeBox lastShapeBox = reshapeSbOut;
        String lastShapeBoxOutPort = ReshapeSb.outPort;

        if (enableMask) {
            // The SIMD size is the first out dimension. For example, with simdSize 24 and
            // origDimSizeInSimd 32, 32 % 24 = 8, so calcMask gets 24 - 8 = 16; with simdSize 32 it
            // gets 32.
            int simdSize = reshapeOutShape.get(0);
            int maskVal = SimdAddZpConvert.calcMask(simdSize - (origDimSizeInSimd % simdSize), simdSize);
            if (maskVal != NoMask) {
                MaskSubTensorSb maskSubTensorSb = new MaskSubTensorSb("MaskOut", (SbData)reshapeSbOut.getPortData(ReshapeSb.outPort), maskVal, 1,simdIndex);
                sg.addNode(maskSubTensorSb);
                sg.addEdge(reshapeSbOut, maskSubTensorSb, new EdgeInfo(ReshapeSb.outPort, MaskSubTensorSb.inPort));
                lastShapeBox = maskSubTensorSb;
                lastShapeBoxOutPort = MaskSubTensorSb.outPort;
            }
        }

        // Outer edges into the reshaped port now end at its placeholder. Outer consumers of the
        // old output read from the last node of the chain: the mask node when one was added,
        // otherwise reshapeOut.
        replacerPortMap.put(inPortName, new Tuple2<>(phReshapePortNode, PlaceHolderSb.inPort));
        replacerPortMap.put(outPortName, new Tuple2<>(lastShapeBox, lastShapeBoxOutPort));

        NodeReplacer replaceNode = new NodeReplacer();
        replaceNode.changeInGraph(graph, shapeBox, sg, replacerPortMap, true, true);
        NodeGraph outGraph = InferenceSb.shapeInference(graph);
        return outGraph;
    }

}
