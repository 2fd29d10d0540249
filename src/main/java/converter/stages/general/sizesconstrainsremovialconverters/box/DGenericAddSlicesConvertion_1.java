/*
 * Rewrites each node of a given type into a subgraph that splits its inputs along one dimension,
 * runs a new box on each slice and joins the results with a concat. replaceAll finds the nodes,
 * asks the subclass for slice and concat parameters, and visits the dims from last to first. For
 * each dim, replaceOne builds the subgraph: addSlices cuts each sliced input,
 * getInputsToCurrNewDBox groups slice i of every port, addFlnDBox creates one box per group
 * through the subclass hook, and addConcats joins them. BoxesReplacer then swaps the original node
 * for this subgraph inside the graph itself.
 */
package converter.stages.general.sizesconstrainsremovialconverters.box;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.BoxesReplacer;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.api.SliceParams;
import dsp.etdmodel.newboxes.boxes.ConcatBox;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newboxes.boxes.SliceBox;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

/**
 * convert a node with constrain of size to a node with less of those constrains:
 * slices the incoming inputs at dim D, feeds each slice (together with the matching
 * slices / unsliced inputs of the other ports) into a new DBox,
 * then concats the results.
 */
public  abstract class DGenericAddSlicesConvertion_1 extends ConverterStage{




	/**
	 * Passed unchanged to every ConcatBox built in addConcats; the no-argument constructor leaves
	 * it at Java's default of false.
	 */
	protected boolean sliceAndConcatExp;
    /**
     * Parameters of the node replaceAll is currently handling; each found node overwrites them,
     * and they are reused for all of that node's dims.
     */
    protected DSlicesAndConcatsParamsBase slicesAndConcatsParamsBase;



    public DGenericAddSlicesConvertion_1(String stageName, boolean sliceAndConcatExp) {
        super(stageName);
        this.sliceAndConcatExp  =sliceAndConcatExp;
    }
    public DGenericAddSlicesConvertion_1(String stageName) {
        super(stageName);
        this.sliceAndConcatExp = false;
    }
    /**
     * sliceAndConcatExp is not set here, so it stays false.
     */
    public DGenericAddSlicesConvertion_1() {
        super("genericAddSlicesToReduceDimSizeAndMemIncConvert");
    }

    @Override
    public abstract NodeGraph exec(NodeGraph inGraph);

    /**
     * iterate all flnType nodes ->
     * send to slices and concat on all needed dims ( some in all inputs) .
     *
     * @param inGraph
     * @return
     */
    public NodeGraph replaceAll(NodeGraph inGraph, String flnNameToReplace) {
		TestOptions.getInstance().logger.info("Starting Conversion to reduce dim size");

        // outGraph is the same object as inGraph rather than a copy, because replaceOne edits the
        // graph it receives and returns it.
        NodeGraph outGraph = inGraph;
        List<String> foundTagsInGraph = FindNode.FindNodeTagsByType(outGraph, flnNameToReplace);
        if (foundTagsInGraph.isEmpty()) {
            return outGraph;
        }
        for (int idxOfNodeInInGraph = 0; idxOfNodeInInGraph < foundTagsInGraph.size(); idxOfNodeInInGraph++) {

            // The parameters come from the originally found node and are also applied to the
            // per-slice boxes that later passes find for it.
            slicesAndConcatsParamsBase = getSlicesAndConcatsParams(((DSizeConstrainSliceInterface) outGraph.getNodeByTag(foundTagsInGraph.get(idxOfNodeInInGraph))));
            // The rank is read from each found node.
            int numOfDims = ((DSizeConstrainSliceInterface) outGraph.getNodeByTag(foundTagsInGraph.get(idxOfNodeInInGraph))).getMainShapeToSliceBy().second.size();

            // Dims go from highest to lowest, and each pass finds the nodes again because the
            // previous pass may have replaced the node with several per-slice boxes.
            for (int i = numOfDims - 1; i >= 0; i--) {
                // Matching on tag prefix and type also catches boxes derived from this node in
                // earlier passes, as long as their tags start with its tag; addFlnDBox appends the
                // slice index to their tags.
                List<String> foundTags = FindNode.FindNodeTagsByPrefixTagAndType(outGraph, foundTagsInGraph.get(idxOfNodeInInGraph), flnNameToReplace);

                for (int idx = 0; idx < foundTags.size(); idx++) {
                    DSizeConstrainSliceInterface curNode = (DSizeConstrainSliceInterface) outGraph.getNodeByTag(foundTags.get(idx));

                    // replaceOne returns the same graph object, or returns it unchanged when
                    // nothing is sliced at dim i.
                    outGraph = replaceOne(outGraph, curNode, i, slicesAndConcatsParamsBase);
                }
            }
        }
        return outGraph;
    }

    protected abstract DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface sizeConstrainSliceInterface);


    /**
     * Builds one SliceBox per SliceParams, each fed from the placeholder's output. With three
     * params the tags end in Num0, Num1 and Num2. With an empty list it returns the placeholder
     * alone, so the port behaves as unsliced.
     */
    private List<DBox1In1Out> addSlices(NodeGraph sg, int dim, String portName, PlaceHolderBox inputPh, List<SliceParams> slicesParams) {
        List<DBox1In1Out> sliceBoxes = new ArrayList<>();
        int sliceNum = 0;

        for (SliceParams sliceParams : slicesParams) {
            String tag = "input" + portName + " SliceInDim " + dim + " Num" + sliceNum;
            SliceBox slice = new SliceBox(tag, (DTensorDesc) inputPh.getPortData(inputPh.getOutPortName()), dim, sliceParams.offset, sliceParams.inc, sliceParams.len);
            sg.addNode(slice);
            sg.addEdge(inputPh, slice, new EdgeInfo(inputPh.getOutPortName(), slice.getInPortName()));
            sliceBoxes.add(slice);
            sliceNum++;
        }
        if (slicesParams.isEmpty()) { //no slice info in inputPortTensor
            sliceBoxes.add(inputPh);
        }
        return sliceBoxes;
    }

    protected abstract DBox getDBoxAfterSlices(Map<String, DBox1In1Out> currSliceFromAllInputs, DSizeConstrainSliceInterface sizeConstrainSliceInterface, int dim, int sliceIdx, int numOfSlices);

    /**
     * The count starts at 1, so a port with a single entry never replaces the default, which is
     * the map's first key in HashMap order. Ties keep the earlier port. With assertions enabled,
     * finding a second, larger count after a port with more than one slice fails. For example,
     * {A:1, B:4} gives B.
     */
    private String getPortNameWithMostSlices(Map<String, List<DBox1In1Out>> listOfslicesListToConcat) {
        int numOfSlices = 1;
        String portNameMax = (String) listOfslicesListToConcat.keySet().toArray()[0];
        for (Map.Entry<String, List<DBox1In1Out>> entry : listOfslicesListToConcat.entrySet()) {

            String portname = entry.getKey();
            List<DBox1In1Out> slicesList = entry.getValue();
            if (numOfSlices < slicesList.size()) {
                assert (numOfSlices == 1) : "slices in all inputs must be the same or no slices";

                numOfSlices = slicesList.size();
                portNameMax = portname;
            }
        }
        return portNameMax;
    }

    /**
     * For each slice index 0..n-1, maps every port to the box that feeds it. A port with one box
     * reuses it for every index. For example, if A is cut into 3 and B is unsliced, the result is
     * {0:{A:s0,B:ph}, 1:{A:s1,B:ph}, 2:{A:s2,B:ph}}. Every port needs either one box or n boxes.
     * calcOutDesc runs first so that each box's output descriptor is current.
     */
    protected Map<Integer, Map<String, DBox1In1Out>> getInputsToCurrNewDBox(Map<String, List<DBox1In1Out>> listOfslicesListToConcat) {
        int numOfSlicesInInput = listOfslicesListToConcat.get(getPortNameWithMostSlices(listOfslicesListToConcat)).size();
        Map<Integer, Map<String, DBox1In1Out>> mapOfSliceNumAndAllInputsToThisSlice = new HashMap<>();
        for (int i = 0; i < numOfSlicesInInput; i++) {
            Map<String, DBox1In1Out> currSliceFromAllInputs = new HashMap<>();
            for (Map.Entry<String, List<DBox1In1Out>> entry : listOfslicesListToConcat.entrySet()) {
                String inputName = entry.getKey();
                List<DBox1In1Out> slicesList = entry.getValue();
                if (slicesList.size() == 1) {
                    slicesList.get(0).calcOutDesc();
                    currSliceFromAllInputs.put(inputName, slicesList.get(0));

                }else {
                    slicesList.get(i).calcOutDesc();
                    currSliceFromAllInputs.put(inputName, slicesList.get(i));
                }
            }
            mapOfSliceNumAndAllInputsToThisSlice.put(i, currSliceFromAllInputs);
        }
        return mapOfSliceNumAndAllInputsToThisSlice;
    }

    protected List<DBox> addFlnDBox(NodeGraph sg, Map<String, List<DBox1In1Out>> listOfslicesListToConcat, int dim, DSizeConstrainSliceInterface sizeConstrainSliceInterface) {
        List<DBox> shapeBoxListToConcat = new ArrayList<>();
        Map<Integer, Map<String, DBox1In1Out>> mapOfSliceNumAndAllInputsToThisSlice = getInputsToCurrNewDBox(listOfslicesListToConcat);
        int numOfSlicesInInput = Collections.max(mapOfSliceNumAndAllInputsToThisSlice.keySet());
        // The order boxes are added here becomes the input order of the concat in addConcats.
        for (Map.Entry<Integer, Map<String, DBox1In1Out>> currSliceFromAllInputsEntry : mapOfSliceNumAndAllInputsToThisSlice.entrySet()) {
            Map<String, DBox1In1Out> currSliceFromAllInputs = currSliceFromAllInputsEntry.getValue();
            int i= currSliceFromAllInputsEntry.getKey();
            // The subclass builds the per-slice box; the slice index and count let it vary the box
            // by position.
            DBox shapeBox = getDBoxAfterSlices(currSliceFromAllInputs,sizeConstrainSliceInterface ,dim, i, numOfSlicesInInput);

            // Each output's memory info is replaced by a fresh DMemInfo that keeps only the memory
            // bank.
            for (String outPortName: shapeBox.getOutPortsMap().keySet()) {
                ((DTensorDesc) shapeBox.getPortData(outPortName)).setMemInfo(new DMemInfo(((DTensorDesc) shapeBox.getPortData(outPortName)).getMemInfo().getMemBank()));
            }
            // The slice index is appended to the tag, so "X" becomes "X0", "X1" and so on. The
            // original tag stays as a prefix for replaceAll's search.
            shapeBox.setTag(shapeBox.getTag() + i);

            // Input descriptors are set to the slice outputs before calcOutDesc, so the box's
            // output shape reflects the sliced sizes.
            for (Map.Entry<String, DBox1In1Out> entry : currSliceFromAllInputs.entrySet()) {
                String inputPortName = entry.getKey();
                DBox1In1Out currSlice = entry.getValue();
                String portName = currSlice.getOutPortName();
                shapeBox.setInPort(inputPortName, (DTensorDesc) currSlice.getPortData(portName));
            }
            shapeBox.calcOutDesc();
            sg.addNode(shapeBox);
            shapeBoxListToConcat.add(shapeBox);
            // Edge targets use the original node's input port names. An unsliced placeholder gets
            // an edge to every per-slice box.
            for (Map.Entry<String, DBox1In1Out> entry : currSliceFromAllInputs.entrySet()) {
                String inputName = entry.getKey();
                DBox1In1Out currSlice = entry.getValue();

                sg.addEdge(currSlice, shapeBox, new EdgeInfo(currSlice.getOutPortName(), inputName));

            }
        }
        return shapeBoxListToConcat;
    }


    /**
     * Reads the first output descriptor of each box, builds one ConcatBox from the dim and input
     * count in concatParam, and connects the i-th box to concat input i, so the list order sets
     * the concat order.
     */
    protected ConcatBox addConcats(NodeGraph sg, List<DBox> listToConcat, DSlicesAndConcatsParamsBase.ConcatParams concatParam) {
        List<DTensorDesc> dataToConcat = new ArrayList<>();

        for (DBox sizeConstrainDBox : listToConcat) {
            String outportData = sizeConstrainDBox.getOutPortsMap().keySet().iterator().next();
            dataToConcat.add((DTensorDesc) sizeConstrainDBox.getPortData(outportData));
        }

        ConcatBox concat = new ConcatBox("concatDim" + concatParam.dim, concatParam.dim, concatParam.numOfInputs, dataToConcat, this.sliceAndConcatExp);

        sg.addNode(concat);
        int i = 0;
        for (DBox sizeConstrainDBox : listToConcat) {

            String outportData = sizeConstrainDBox.getOutPortsMap().keySet().iterator().next();
            sg.addEdge(sizeConstrainDBox, concat, new EdgeInfo(outportData, concat.getInPortName(i++)));
        }
        return concat;
    }


    /**
     * replace 1 node that has size constrains to
     * slices from each input in dim:
     * @param inGraph
     * @param sizeConstrainSliceInterface
     * @param dim
     * @param dSlicesAndConcatsParamsBase
     * @return
     */
    public NodeGraph replaceOne(NodeGraph inGraph, DSizeConstrainSliceInterface sizeConstrainSliceInterface, int dim,
                                DSlicesAndConcatsParamsBase dSlicesAndConcatsParamsBase) {

        // The replacement is built in a separate subgraph and spliced in at the end.
        NodeGraph sg = new NodeGraph();

        DBox origNode = sizeConstrainSliceInterface.getDBox();

        Map<String, List<DBox1In1Out>> ListOfSliceinputs = new HashMap<>();
        // LinkedHashMap keeps the input ports first and the output port last, in insertion order.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();  // record the outer ports - used to connect them to the inflated node

        // If no input is sliced at this dim, the graph is returned unchanged.
        if (!dSlicesAndConcatsParamsBase.isIdxSlicedInAnyInput(dim)) {
            return inGraph;
        }
        for (String portName : origNode.getInPortsMap().keySet()) {
            DTensorDesc input = (DTensorDesc) origNode.getPortData(portName);
            PlaceHolderBox inputPh = new PlaceHolderBox("inputPh", input);
            sg.addNode(inputPh);

            // Maps the original input port to the placeholder's input, so the replacer can
            // reconnect the outside edge.
            portMap.put(portName, new Tuple2(inputPh, inputPh.getInPortName()));
            // An unsliced input feeds its placeholder directly to every per-slice box.
            if (!dSlicesAndConcatsParamsBase.isIdxSlicedInInput(portName, dim)) {
                ListOfSliceinputs.put(portName, Arrays.asList(new DBox1In1Out[]{inputPh}));
                continue;
            }
            List<DBox1In1Out> slicesListToConcat = addSlices(sg, dim, portName, inputPh, dSlicesAndConcatsParamsBase.getListOfSlicesPerInputPerIdx(portName, dim));
            ListOfSliceinputs.put(portName, slicesListToConcat);
        }

        // Only the first output port of the original node is mapped to the new output.
        String originOutportData = origNode.getOutPortsMap().keySet().iterator().next();

        List<DBox> listToConcat = addFlnDBox(sg, ListOfSliceinputs, dim, sizeConstrainSliceInterface);
        // A single resulting box needs no concat, and its first output stands in for the original
        // output.
        if (listToConcat.size() != 1) {
            ConcatBox concatBox = addConcats(sg, listToConcat, dSlicesAndConcatsParamsBase.getListOfConcatsPerInputPerIdx(dim));
            portMap.put(originOutportData, new Tuple2<>(concatBox, concatBox.getOutPortName()));
        } else {
            String outportData = listToConcat.get(0).getOutPortsMap().keySet().iterator().next();
            portMap.put(originOutportData, new Tuple2<>(listToConcat.get(0), outportData));
        }

        BoxesReplacer replaceNode = new BoxesReplacer();
        // Replaces origNode in inGraph itself, wiring the outside edges through portMap.
        replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true, getStepDir("subGraphs"));

        return inGraph;
    }

}
