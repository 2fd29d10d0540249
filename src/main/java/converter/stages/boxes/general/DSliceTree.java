/*
 * Splits each node of the first FlnBox's type along chosen dimensions into several smaller copies
 * whose results are concatenated back together. exec takes its settings from initConverterParams,
 * then for each entry of sliceDims replaces every matching node through replaceOne, pairing
 * sliceDims with sliceSizes by position. replaceOne builds a subgraph of placeholders, SliceBox
 * nodes, one copy of the node per slice and a single ConcatBox. It swaps that subgraph in for the
 * node with NodeReplacer and reruns descriptor inference on the whole graph. The protected fields
 * are set in initConverterParams and read by exec and replaceOne.
 */
package converter.stages.boxes.general;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.boxes.ConcatBox;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newboxes.boxes.SliceBox;
import dsp.etdmodel.newdesc.DTensorDesc;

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

public class DSliceTree extends ConverterStage {
    /**
     * The first FlnBox in the graph. Its node type selects which nodes exec replaces, and
     * replaceOne reads the descriptors of additional sliced ports from it rather than from the
     * node being replaced.
     */
    protected DBox origNode;
    protected String inPortName;

    /**
     * Parallel to sliceSizes: the i-th dimension is cut into pieces of at most the i-th size, one
     * dimension after another.
     */
    protected List<Integer> sliceDims;
    protected List<Integer> sliceSizes;

    protected boolean expCatFlag = false;
    /**
     * Parameters holding one int per dimension; in each copy the entry at the slice dimension is
     * overwritten with that slice's size.
     */
    protected List<String> paramsToSliceNames = new ArrayList<>();
    /**
     * When true, each copy gets an output shaped like its sliced input, and the last copy absorbs
     * any shrink the original node applied to the dimension; when false, the copies' output port
     * is removed.
     */
    protected boolean outShapeEqualInShape = true;

    /**
     * Input ports sliced alongside the main one, scaled by the ratio of their extent to the main
     * input's extent along the slice dimension.
     */
    protected List<String> additionalSlicePorts = new ArrayList<>();
    protected boolean outLogicInfoEqualAdditionalSlicePort = false;


    public DSliceTree() {
        super("SliceTree");
    }


    /**
     * Resets the settings on each call so an earlier exec does not carry over; with these
     * defaults, dimension 1 of the ifmap input is cut into pieces of 32.
     */
    protected void initConverterParams(NodeGraph nodeGraph){
        String nodeTag = (String) FindNode.FindNodeTagsByType(nodeGraph, FlnBox.class.getSimpleName()).get(0);
        origNode = (DBox)nodeGraph.getNodeByTag(nodeTag);

        inPortName = "ifmap";
        sliceDims = Arrays.asList(1);
        sliceSizes = Arrays.asList(32);
        expCatFlag = false;
        paramsToSliceNames = new ArrayList<>();
        outShapeEqualInShape = true;
        additionalSlicePorts = new ArrayList<>();
    }


    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Converting " + "sliceTree");
        writeInGraph(inGraph);
        // Must run before the loop, which reads sliceDims, sliceSizes and origNode set here.
        initConverterParams(inGraph);
        NodeGraph outGraph = inGraph;

        int dimIdx = 0;
        for (Integer sliceDim: sliceDims){
            // Searched again for each dimension so it sees the graph left by the previous
            // dimension's replacements.
            List<Node> foundNodes = FindNode.FindNodeByType(outGraph, origNode.getNodeType());
            for (Node node: foundNodes) {
                // Looked up by tag in the current graph so the node passed on is the instance held
                // by the graph returned from the previous replaceOne.
                Node nodeInOutGraph = (Node)outGraph.getNodeByTag(node.getTag());
                DBox shapeBox = (DBox) nodeInOutGraph;
                int sliceSize = sliceSizes.get(dimIdx);
                outGraph = replaceOne(outGraph, shapeBox, inPortName, sliceDim,
                                      sliceSize, expCatFlag, paramsToSliceNames);
            }
            dimIdx += 1;
        }

        writeOutGraph(outGraph);
        return outGraph;
    }


    /**
     * Replaces one node with a slice, compute and concat subgraph along sliceDim, returning the
     * graph unchanged when the input already fits in one slice; expCatFlag is only forwarded to
     * the ConcatBox.
     */
    public NodeGraph replaceOne(NodeGraph graph, DBox shapeBox, String inPortName, int sliceDim,
                                int sliceMaxSize, boolean expCatFlag,
                                List<String> paramsToSliceNames){
        DTensorDesc origSbData = (DTensorDesc) shapeBox.getPortData(inPortName);
        List<Integer> origMantShape = ((DTensorDesc) shapeBox.getPortData(inPortName)).getShape();

        int nofDims = origMantShape.size();
        int inTotalDimSize = ((DTensorDesc) shapeBox.getPortData(inPortName)).getShape().get(sliceDim);
        // Only the first output port is rewired to the concat.
        String outPortName = (String)(shapeBox.getOutPortsMap().keySet().toArray()[0]);
        int outTotalDimSize = ((DTensorDesc) shapeBox.getPortData(outPortName)).getShape().get(sliceDim);

        int curSliceSize = Math.min(inTotalDimSize, sliceMaxSize);
        // Nothing to split when the dimension is no larger than the maximum, e.g. 20 against 32.
        if (inTotalDimSize == curSliceSize){
            return graph;
        }
        int curSliceOffset = 0;
        int sliceIdx = 0;

        NodeGraph sg = new NodeGraph();
        Map<String, Tuple2<Node, String>> replacerPortMap = new LinkedHashMap<>();

        // make map of the placeholders for all not sliced input ports
        Map<String, PlaceHolderBox> placeHolderMap = new LinkedHashMap<>();
        // Each unsliced port gets one placeholder, which later feeds every copy unchanged.
        for (Map.Entry<String, DTensorDesc> inPortEntry : shapeBox.getInPortsMap().entrySet()) {
            String curInPortName = inPortEntry.getKey();
            if (curInPortName.equals(inPortName) || additionalSlicePorts.contains(curInPortName) ){
                continue;
            }
            DTensorDesc curInPortSbData = inPortEntry.getValue();
            PlaceHolderBox ph = new PlaceHolderBox("ph_" + curInPortName, curInPortSbData);
            sg.addNode(ph);
            placeHolderMap.put(curInPortName, ph);
            replacerPortMap.put(curInPortName, new Tuple2(ph, ph.getInPortName()));
        }

        Map<String, PlaceHolderBox> additionalplaceHolderMap = new LinkedHashMap<String, PlaceHolderBox>();
        // Additional sliced ports get their own placeholder, which feeds a per-copy SliceBox
        // instead of the copies directly.
        for (Map.Entry<String, DTensorDesc> inPortEntry : shapeBox.getInPortsMap().entrySet()) {
            String curInPortName = inPortEntry.getKey();
            if (!additionalSlicePorts.contains(curInPortName)){
                continue;
            }
            DTensorDesc curInPortSbData = inPortEntry.getValue();
            PlaceHolderBox ph = new PlaceHolderBox("ph_" + curInPortName, curInPortSbData);
            sg.addNode(ph);
            additionalplaceHolderMap.put(curInPortName, ph);
            replacerPortMap.put(curInPortName, new Tuple2(ph, ph.getInPortName()));
        }

        // make placeholder for first input sliced port
        PlaceHolderBox phSlicePortNode = new PlaceHolderBox("ph_"+inPortName, origSbData);
        sg.addNode(phSlicePortNode);

        // make concat node
        int nofSlices = (int)Math.ceil((double) inTotalDimSize / sliceMaxSize);
        ConcatBox concatSb = new ConcatBox("concatDim" + sliceDim, sliceDim, nofSlices,
                                                  expCatFlag);
        sg.addNode(concatSb);


        DBox curShapeBox = new DBox("");
        int i = 0;
        // For 70 and 32 the slices are offset 0 size 32, offset 32 size 32 and offset 64 size 6;
        // the loop stops at offset 70.
        while (curSliceOffset < inTotalDimSize){
            i += 1;

            // make slice node
            String sliceTag = "slice_" + inPortName + "_Dim" + sliceDim + "_" + sliceIdx;
            // Offsets are zero and strides one in every dimension; lengths keep the original shape
            // except along the sliced dimension.
            List<Integer> sliceOffset = Calc.getConstList(nofDims, 0);
            sliceOffset.set(sliceDim, curSliceOffset);
            List<Integer> sliceInc = Calc.getConstList(nofDims, 1);
            List<Integer> sliceLength = new ArrayList<>(origMantShape);
            sliceLength.set(sliceDim, curSliceSize);

            SliceBox sliceSb = new SliceBox(sliceTag, sliceOffset, sliceInc, sliceLength, origSbData);
            // Computed here because the copy's sliced input takes this output descriptor.
            sliceSb.calcOutDesc();

            // copy orig node and replace port
            curShapeBox = shapeBox.copy();
            DTensorDesc inSbDataAfterSlice = (DTensorDesc)sliceSb.getPortData(sliceSb.getOutPortName());
            curShapeBox.setInPort(inPortName, inSbDataAfterSlice);
            if (outShapeEqualInShape == true){
                curShapeBox.setOutPort(outPortName, new DTensorDesc());
                ((DTensorDesc)curShapeBox.getPortData(outPortName)).setShape(
                        new ArrayList(inSbDataAfterSlice.getShape()));
            }
            else
                curShapeBox.removeOutPort(outPortName);


            for (String paramName : paramsToSliceNames){
                List<Integer> paramsVal = curShapeBox.getParamData(paramName).getIntList();
                paramsVal.set(sliceDim, curSliceSize);
                curShapeBox.setParamData(paramName, paramsVal);
            }


            sg.addNode(sliceSb);
            sg.addNode(curShapeBox);

            sg.addEdge(phSlicePortNode, sliceSb,
                       new EdgeInfo(phSlicePortNode.getOutPortName(), sliceSb.getInPortName()));
            sg.addEdge(sliceSb, curShapeBox,
                       new EdgeInfo(sliceSb.getOutPortName(), inPortName));

            // Copies feed concat inputs in slice order, so the concatenation restores the original
            // ordering.
            sg.addEdge(curShapeBox, concatSb,
                    new EdgeInfo(outPortName, concatSb.getInPortName(sliceIdx)));
            // fill input edges for not sliced ports
            for (Map.Entry<String, PlaceHolderBox> phEntry : placeHolderMap.entrySet()) {
                String curInPortName = phEntry.getKey();
                PlaceHolderBox curPh = phEntry.getValue();
                sg.addEdge(curPh, curShapeBox, new EdgeInfo(curPh.getOutPortName(), curInPortName));
            }

            for (String additionalPort: additionalSlicePorts){
                DTensorDesc curInPortSbData = (DTensorDesc)origNode.getPortData(additionalPort);
                List<Integer> mantDims = curInPortSbData.getShape();
                int additionalNofDims = mantDims.size();
                // Scales the slice to the port's own extent: with 35 against a main extent of 70
                // the factor is 0.5, so the slice at offset 32 of size 32 becomes offset 16 of
                // size 16; results are truncated toward zero.
                double dimFactor = (double)mantDims.get(sliceDim) /(double)inTotalDimSize;
                int additionalSliceSize = (int)(dimFactor * curSliceSize);
                int additionalSliceOffset = (int)(dimFactor * curSliceOffset);

                PlaceHolderBox additionalPh = additionalplaceHolderMap.get(additionalPort);

                String additionalSliceTag = "slice_" + additionalPort + "_Dim" + sliceDim + "_" + sliceIdx;
                List<Integer> additionalSliceOffsetList = Calc.getConstList(additionalNofDims, 0);
                additionalSliceOffsetList.set(sliceDim, additionalSliceOffset);
                List<Integer> additionalSliceIncList = Calc.getConstList(additionalNofDims, 1);
                List<Integer> additionalSliceLengthList = new ArrayList<>(mantDims);
                additionalSliceLengthList.set(sliceDim, additionalSliceSize);

                SliceBox additionalSliceSb = new SliceBox(additionalSliceTag, additionalSliceOffsetList,
                        additionalSliceIncList, additionalSliceLengthList, curInPortSbData);

                sg.addNode(additionalSliceSb);
                sg.addEdge(additionalPh, additionalSliceSb,
                             new EdgeInfo(additionalPh.getOutPortName(), additionalSliceSb.getInPortName()));

                sg.addEdge(additionalSliceSb, curShapeBox,
                        new EdgeInfo(additionalSliceSb.getOutPortName(), additionalPort));


                // The copy's port takes the descriptor held on the SliceBox output, matching the
                // edge just added.
                curShapeBox.setInPort(additionalPort, (DTensorDesc)additionalSliceSb.getPortData(additionalSliceSb.getOutPortName()));
            }


            curSliceOffset = curSliceOffset + curSliceSize;
            // The last step takes what remains, so the slice sizes add up to inTotalDimSize.
            curSliceSize = Math.min(sliceMaxSize, inTotalDimSize - curSliceOffset);
            sliceIdx = sliceIdx + 1;
        }
        // The difference between the original input and output extents is taken off the last copy
        // only: input 70 and output 68 turn the last slice's output from 6 into 4.
        if (outShapeEqualInShape == true){
            DTensorDesc origSbOutData = (DTensorDesc) curShapeBox.getPortData(outPortName);
            List<Integer> outShapeNew = origSbOutData.getShape();
            outShapeNew.set(sliceDim, outShapeNew.get(sliceDim) -
                                                          (inTotalDimSize - outTotalDimSize));
            curShapeBox.setOutPort(outPortName, new DTensorDesc(outShapeNew, origSbOutData.getQinfo(),
                    origSbOutData.getMemInfo(), origSbOutData.getLogicInfo()));
        }

        // give concat out port the data of the original node out port
        concatSb.setOutPort(concatSb.getOutPortName(), (DTensorDesc)shapeBox.getPortData(outPortName));

        // add input and output connection to replacer variable
        replacerPortMap.put(inPortName, new Tuple2(phSlicePortNode, phSlicePortNode.getInPortName()));
        replacerPortMap.put(outPortName, new Tuple2(concatSb, concatSb.getOutPortName()));

        // change origin node to subgraph
        NodeReplacer replaceNode = new NodeReplacer();
        // The two true flags sit in the positions that BoxesReplacer forwards as keepTag and
        // removePlaceHolders.
        replaceNode.changeInGraph(graph, shapeBox, sg, replacerPortMap, true, true);

        // Inference covers the whole graph, so the new nodes have derived descriptors before the
        // next replacement reads them.
        NodeGraph outGraph = InferenceBoxes.descInference(graph);
        return outGraph;
    }
}
