/*
 * Splits an oversized shape box along one or more dimensions into slice nodes, one copy of the box
 * per slice, and a concat node, then re-runs shape inference. exec loads the configuration from
 * initConverterParams. For each entry of sliceDims it then replaces every node of the configured
 * type through replaceOne, which builds a replacement subgraph and splices it in with
 * NodeReplacer. Unsliced in ports reach each copy through shared placeholders, while ports in
 * additionalSlicePorts are sliced in proportion to the main port. replaceOne reads several of
 * these fields, so they must be set before it is called.
 */
package converter.stages.sb.general;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SliceSb;

import dsp.common.Calc;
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

public class SliceTree extends ConverterStage {
    /**
     * Node used as a type template: exec replaces every node sharing its node type, and replaceOne
     * reads the additional slice port shapes from it rather than from the box being replaced.
     */
    protected ShapeBox origNode;
    protected String inPortName;
    protected List<Integer> sliceDims;
    protected List<Integer> sliceSizes;
    protected boolean expCatFlag = false;
    protected List<String> paramsToSliceNames = new ArrayList<>();
    /**
     * When true, each copy's out port takes the sliced input shape and the last copy's out size is
     * trimmed after the loop; when false, the out port is removed from each copy.
     */
    protected boolean outShapeEqualInShape = true;
    /**
     * In ports sliced together with inPortName, each by the ratio of its own size on the slice
     * dimension to the main port's size.
     */
    protected List<String> additionalSlicePorts = new ArrayList<>();

    public SliceTree() {
        super("SliceTree");
    };

    /**
     * Resets all configuration for one run; sliceDims and sliceSizes are paired by position, so
     * here dimension 1 is cut into pieces of at most 32.
     */
    protected void initConverterParams(NodeGraph nodeGraph){
        // Takes the first FlnSb tag found; get(0) throws when the graph has none.
        String nodeTag = FindNode.FindNodeTagsByType(nodeGraph, FlnSb.class.getSimpleName()).get(0);
        origNode = (ShapeBox) nodeGraph.getNodeByTag(nodeTag);

        inPortName = "ifmap";
        sliceDims = Arrays.asList(1);
        sliceSizes = Arrays.asList(32);
        expCatFlag = false;
        paramsToSliceNames = new ArrayList<String>();
        outShapeEqualInShape = true;
        additionalSlicePorts = new ArrayList<String>();
    };

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Converting sliceTree");
        writeInGraph(inGraph);
        initConverterParams(inGraph);
        NodeGraph outGraph = inGraph;

        // dimIdx selects the size in sliceSizes that matches the current entry of sliceDims.
        int dimIdx = 0;
        for (Integer sliceDim : sliceDims) {
            // Searched again for each dimension, so the copies made by the previous pass, which
            // have the same type, are sliced further.
            List<Node> foundNodes = FindNode.FindNodeByType(outGraph, origNode.getNodeType());
            for (Node node : foundNodes) {
                // outGraph is reassigned after every replacement, so the node is looked up by tag
                // in the current graph.
                Node nodeInOutGraph = outGraph.getNodeByTag(node.getTag());
                ShapeBox shapeBox = (ShapeBox) nodeInOutGraph;
                int sliceSize = sliceSizes.get(dimIdx);
                outGraph = replaceOne(outGraph, shapeBox, inPortName, sliceDim, sliceSize, expCatFlag, paramsToSliceNames);
            }
            dimIdx++;
        }
        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * Replaces shapeBox with slices of inPortName along sliceDim of at most sliceMaxSize, one box
     * copy per slice, and a concat of the copies' outputs, then returns the inferred graph; a box
     * that already fits is left alone and the graph is returned unchanged.
     */
    public NodeGraph replaceOne(
            NodeGraph graph,
            ShapeBox shapeBox,
            String inPortName,
            int sliceDim,
            int sliceMaxSize,
            boolean expCatFlag,
            List<String> paramsToSliceNames
    ) {
        SbData origSbData = (SbData)shapeBox.getPortData(inPortName);
        Shape origMantShape = ((SbData) shapeBox.getPortData(inPortName)).getMant();
        int nofDims = origMantShape.getNumOfDim();
        int inTotalDimSize = ((SbData)shapeBox.getPortData(inPortName)).getDimSizes(sliceDim);
        // Only the first out port is handled.
        String outPortName = (String)shapeBox.getOutPortsMap().keySet().toArray()[0];
        int outTotalDimSize = ((SbData)shapeBox.getPortData(outPortName)).getDimSizes(sliceDim);

        // Example: a size of 70 with a maximum of 32 gives a first slice of 32; a size of 20 gives
        // 20, equal to the total, so nothing is changed.
        int curSliceSize = Math.min(inTotalDimSize, sliceMaxSize);
        if (inTotalDimSize == curSliceSize){
            return graph;
        }
        int curSliceOffset = 0;
        int sliceIdx = 0;

        NodeGraph sg = new NodeGraph();
        Map<String, Tuple2<Node, String>> replacerPortMap = new LinkedHashMap<>();

        Map<String, PlaceHolderSb> placeHolderMap = new LinkedHashMap<>();
        // Ports that are neither sliced nor additional get one placeholder each, shared by all
        // copies.
        for (Map.Entry<String, SbData> inPortEntry : shapeBox.getInPortsMap().entrySet()) { //Create phs
            String curInPortName = inPortEntry.getKey();
            if (!curInPortName.equals(inPortName) && !additionalSlicePorts.contains(curInPortName)) {
                SbData curInPortSbData = inPortEntry.getValue();
                PlaceHolderSb ph = new PlaceHolderSb("ph_" + curInPortName, curInPortSbData);
                sg.addNode(ph);
                placeHolderMap.put(curInPortName, ph);
                replacerPortMap.put(curInPortName, new Tuple2<>(ph, PlaceHolderSb.inPort));
            }
        }

        // Additional slice ports get their own placeholders, which feed per-slice SliceSb nodes
        // rather than the copies directly.
        Map<String, PlaceHolderSb> additionalplaceHolderMap = new LinkedHashMap<>();
        for (Map.Entry<String, SbData> inPortEntry : shapeBox.getInPortsMap().entrySet()) { //Create phs
            String curInPortName = inPortEntry.getKey();
            if (additionalSlicePorts.contains(curInPortName)) {
                SbData curInPortSbData = inPortEntry.getValue();
                PlaceHolderSb ph = new PlaceHolderSb("ph_" + curInPortName, curInPortSbData);
                sg.addNode(ph);
                additionalplaceHolderMap.put(curInPortName, ph);
                replacerPortMap.put(curInPortName, new Tuple2<>(ph, PlaceHolderSb.inPort));
            }
        }

        PlaceHolderSb phSlicePortNode = new PlaceHolderSb("ph_"+inPortName, origSbData);
        sg.addNode(phSlicePortNode);
        // Ceiling division: 70 with a maximum of 32 gives 3 concat inputs.
        int nofSlices = (int)Math.ceil(((double)inTotalDimSize / sliceMaxSize));
        ConcatSb concatSb = new ConcatSb("concatDim"+sliceDim, sliceDim, nofSlices, expCatFlag);
        sg.addNode(concatSb);
        // Holds the latest copy once the loop ends, which the output trim below relies on.
        ShapeBox curShapeBox = new ShapeBox("");

        // For 70 by 32 the loop runs with offsets 0, 32 and 64 and sizes 32, 32 and 6.
        while (curSliceOffset < inTotalDimSize) {
            //Add slice
            String sliceTag = "slice_" + inPortName + "_Dim" + sliceDim + "_" + sliceIdx;
            List<Integer> sliceOffset = Calc.getConstList(nofDims, 0);
            sliceOffset.set(sliceDim, curSliceOffset);
            List<Integer> sliceInc = Calc.getConstList(nofDims, 1);
            List<Integer> sliceLength = new ArrayList<>(origMantShape.getDimSizes());
            sliceLength.set(sliceDim, curSliceSize);
            SliceSb sliceSb = new SliceSb(sliceTag, new Shape(sliceOffset), new Shape(sliceInc), new Shape(sliceLength), origSbData);
            // Each slice gets its own copy of the original box, whose in port is then narrowed to
            // the slice shape.
            curShapeBox = (ShapeBox) shapeBox.copy();
            //Fix inPorts and Param to reflect slice
            SbData inSbDataAfterSlice = (SbData)sliceSb.getPortData(SliceSb.outPort);
            curShapeBox.setInPort(inPortName, inSbDataAfterSlice);
            if (outShapeEqualInShape){
                curShapeBox.setOutPort(outPortName, inSbDataAfterSlice);
            }
            else{
                curShapeBox.removeOutPort(outPortName);
            }

            // Named params are integer lists indexed by dimension; their sliceDim entry is set to
            // this slice's size.
            for (String paramName : paramsToSliceNames){
                List<Integer> paramsVal = curShapeBox.getParamData(paramName).getIntList();
                paramsVal.set(sliceDim, curSliceSize);
                curShapeBox.setParamData(paramName, paramsVal);
            }

            sg.addNode(sliceSb);
            sg.addNode((Node)curShapeBox);
            sg.addEdge(phSlicePortNode, sliceSb, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

            sg.addEdge(sliceSb, curShapeBox, new EdgeInfo(SliceSb.outPort, inPortName));
            // Copy i feeds concat input i, so the slices are concatenated in offset order.
            sg.addEdge(curShapeBox, concatSb, new EdgeInfo(outPortName, concatSb.getInPortName(sliceIdx)));

            for (Map.Entry<String,PlaceHolderSb> phEntry : placeHolderMap.entrySet()){
                String curInPortName = phEntry.getKey();
                PlaceHolderSb curPh = phEntry.getValue();
                sg.addEdge(curPh, curShapeBox, new EdgeInfo(PlaceHolderSb.outPort, curInPortName));
            }

            for (String additionalPort : additionalSlicePorts) {
                SbData curInPortSbData = (SbData) origNode.getPortData(additionalPort);

                List<Integer> mantDims = curInPortSbData.getMant().getDimSizes();
                int additionalNofDims = mantDims.size();
                // Additional ports are cut in proportion: with 140 along the dimension against an
                // input of 70 the factor is 2, so the slice at offset 64 of size 6 becomes offset
                // 128 of size 12; the int casts truncate any fraction.
                double dimFactor = ((double)mantDims.get(sliceDim) / inTotalDimSize);
                int additionalSliceSize = (int)(dimFactor * curSliceSize);
                int additionalSliceOffset = (int)(dimFactor * curSliceOffset);

                PlaceHolderSb additionalPh = additionalplaceHolderMap.get(additionalPort);

                String additionalSliceTag = "slice_" + additionalPort + "_Dim" + sliceDim + "_" + sliceIdx;
                List<Integer> additionalSliceOffsetList = Calc.getConstList(additionalNofDims,0);
                additionalSliceOffsetList.set(sliceDim, additionalSliceOffset);
                List<Integer> additionalSliceIncList = Calc.getConstList(additionalNofDims,1);
                List<Integer> additionalSliceLengthList = new ArrayList<>(mantDims);
                additionalSliceLengthList.set(sliceDim, additionalSliceSize);
                SliceSb additionalSliceSb = new SliceSb(additionalSliceTag, new Shape(additionalSliceOffsetList),
                        new Shape(additionalSliceIncList), new Shape(additionalSliceLengthList), curInPortSbData);

                sg.addNode(additionalSliceSb);
                sg.addEdge(additionalPh, additionalSliceSb, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
                sg.addEdge(additionalSliceSb, curShapeBox,
                        new EdgeInfo(SliceSb.outPort, additionalPort));
                curShapeBox.setInPort(additionalPort, (SbData) additionalSliceSb.getPortData(SliceSb.outPort));
            }

            // Advances the offset and clips the next size to what remains, which ends the loop
            // once the offset reaches the total.
            curSliceOffset += curSliceSize;
            curSliceSize = Math.min(sliceMaxSize, inTotalDimSize-curSliceOffset);

            sliceIdx++;
        }

        // Copies mirror their input shape, so the whole output shrink along sliceDim is taken from
        // the last copy: with input 70 and output 68, the last copy's output goes from 6 to 4.
        if (outShapeEqualInShape){
            SbData origSbOutData = (SbData)curShapeBox.getPortData(outPortName);
            List<Integer> outShapeNew = origSbOutData.getMant().getDimSizes();
            outShapeNew.set(sliceDim, outShapeNew.get(sliceDim) - (inTotalDimSize - outTotalDimSize));
            curShapeBox.setOutPort(outPortName, new SbData(new Shape(outShapeNew), origSbOutData.getExp(), origSbOutData.getType()));
        }

        // Maps the original box's ports onto the subgraph: the sliced input enters through its
        // placeholder and the output leaves from the concat.
        replacerPortMap.put(inPortName, new Tuple2<>(phSlicePortNode, PlaceHolderSb.inPort));
        replacerPortMap.put(outPortName, new Tuple2<>(concatSb, concatSb.outPort));

        NodeReplacer replaceNode = new NodeReplacer();
        // Splices sg into graph in place of shapeBox; shape inference then recomputes port shapes
        // across the changed graph.
        replaceNode.changeInGraph(graph, shapeBox, sg, replacerPortMap, true, true);


        NodeGraph outGraph = InferenceSb.shapeInference(graph);

        return outGraph;
    }
}
