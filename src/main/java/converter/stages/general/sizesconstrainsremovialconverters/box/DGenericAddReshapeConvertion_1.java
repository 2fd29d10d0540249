/*
 * Converter stage base that brings size-constrained boxes within their dim limit by replacing each
 * one with a subgraph. The subgraph holds placeholders for the box's inputs, an optional
 * UniteDimBox per input, a new box built by the subclass on the united shape, and a SplitDimBox
 * that splits the output again using the original output's size. replaceAll first unites one dim
 * pair per round until the excess over getMaxNumOfDim is spent, then keeps squeezing size-1 dims
 * while the padding allows. Each replacement goes through BoxesReplacer on the graph passed in,
 * and that same graph object is returned.
 */
package converter.stages.general.sizesconstrainsremovialconverters.box;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.BoxesReplacer;

import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.api.DBoxMultipleInMultipleOut;
import dsp.etdmodel.newboxes.api.DSizeConstrainsTools;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainShapeInterface;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newboxes.boxes.SplitDimBox;
import dsp.etdmodel.newboxes.boxes.UniteDimBox;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public abstract class DGenericAddReshapeConvertion_1 extends ConverterStage {

    public DGenericAddReshapeConvertion_1(String stageName) {
        super(stageName);
    }

    public DGenericAddReshapeConvertion_1() {
        super("genericReshapeConvert");
    }

    @Override
    public abstract NodeGraph exec(NodeGraph inGraph);

    /**
     * The round count comes from each found node's main shape before any change: its dim count
     * minus getMaxNumOfDim, which is zero when the shape is already within the limit. For 6 dims
     * and a limit of 4 there are two rounds. Tags are looked up again each round by prefix and
     * type, because each replacement changes the graph.
     */
    public NodeGraph replaceAll(NodeGraph inGraph, String flnNameToReplace) {
        TestOptions.getInstance().logger.info("Starting Conversion to reduce dim size");
        //region converting dim sizes.
        NodeGraph outGraph = inGraph;
        List<String> foundTagsInGraph = FindNode.FindNodeTagsByType(outGraph, flnNameToReplace);
        if (foundTagsInGraph.isEmpty())
            return outGraph;
        for (String nodeName : foundTagsInGraph) {
            DSizeConstrainShapeInterface curNode = (DSizeConstrainShapeInterface) outGraph.getNodeByTag(nodeName);
            int numOfDims = curNode.getMainShapeToUniteBy().size();
            int maxNumOfDims = curNode.getMaxNumOfDim();
            for (int i = maxNumOfDims; i < numOfDims; i++) {
                List<String> foundTags = FindNode.FindNodeTagsByPrefixTagAndType(outGraph, nodeName, flnNameToReplace);
                for (String foundTag : foundTags) {
                    curNode = (DSizeConstrainShapeInterface) outGraph.getNodeByTag(foundTag);
                    outGraph = replaceOne(outGraph, curNode);
                }
            }
            //region squeeze dims of size 1
            List<String> foundTags = FindNode.FindNodeTagsByPrefixTagAndType(outGraph, nodeName, flnNameToReplace);
            for (String foundTag : foundTags)
                outGraph = uniteOneDims(outGraph, foundTag);
            //endregion
        }
        //endregion
        return outGraph;
    }

    /**
     * Gets, for each original in-port name, the last box of that input's chain (placeholder or
     * UniteDimBox). The returned DBox must accept those same port names. After calcOutDesc, it
     * must also hold a DTensorDesc on the original's first out-port name, because the split box
     * reads it.
     */
    protected abstract DSizeConstrainShapeInterface getDBoxAfterReshape(Map<String, DBox1In1Out> inputs, DSizeConstrainShapeInterface sizeConstrainShapeInterface, Tuple2<Integer, Integer> dimsToUnite);

    /**
     * Unites only when a pair is found and the main shape still has more dims than allowed;
     * otherwise inGraph comes back untouched.
     */
    protected NodeGraph replaceOne(NodeGraph inGraph, DSizeConstrainShapeInterface sizeConstrainShapeInterface) {
        List<List<Integer>> listOfUnitableDims = sizeConstrainShapeInterface.getListOfUnitableDims();
        DTensorDesc newDesc = new DTensorDesc(sizeConstrainShapeInterface.getMainDescToUniteBy());
        Shape newShape = new Shape(newDesc.getShape());
        Tuple2<Integer, Integer> dimsToUnite = DSizeConstrainsTools.findSmallestDimsToUnite(newDesc, listOfUnitableDims);
        boolean uniteDims = checkIfUniteDims(dimsToUnite) && newShape.getNumOfDim() > sizeConstrainShapeInterface.getMaxNumOfDim(); //check if we need to unite
        if (uniteDims) {
            return addUnitDimToGraph(inGraph, sizeConstrainShapeInterface, dimsToUnite, false);
        }
        return inGraph;
    }

    protected NodeGraph uniteOneDims(NodeGraph graph, String foundTag) {
        // keeps uniting a size-1 dim with its neighbour as long as one is found and the padding allows it
        boolean continueUnite = true;
        // Stops when the tag no longer resolves, when no pair is found, or when the padding
        // forbids the pair. The result of addUnitDimToGraph can be dropped because that method
        // returns the graph object it was given, and each round re-reads the node by its tag.
        while (continueUnite) {
            DSizeConstrainShapeInterface curNode = (DSizeConstrainShapeInterface) graph.getNodeByTag(foundTag);
            if (curNode == null) {
                continueUnite = false;
                continue;
            }
            List<List<Integer>> listOfUnitableDims = curNode.getListOfUnitableDims();
            DTensorDesc newDesc = new DTensorDesc(curNode.getMainDescToUniteBy());
            Shape newShape = new Shape(newDesc.getShape());
            Tuple2<Integer, Integer> dimsToUnite = DSizeConstrainsTools.findDimsToSqueez(newShape, listOfUnitableDims); //check if we need to unite
            boolean uniteDims = checkIfUniteDims(dimsToUnite);

            if (uniteDims) {
                boolean legalPadding = checkLegalPadding(newDesc, dimsToUnite);
                if (legalPadding)
                    addUnitDimToGraph(graph, curNode, dimsToUnite, true);
                else
                    continueUnite = false;
            } else
                continueUnite = false;
        }
        return graph;
    }

    public boolean checkLegalPadding(DTensorDesc inputDesc, Tuple2<Integer, Integer> dimsToUnite) {
        /*
        checks that there is no padding between the two dims to unite,
        unless one of them is of size 1.
         */
        int leftDim = Math.min(dimsToUnite.first, dimsToUnite.second);
        // rightDim is taken as leftDim+1, so the pair must be adjacent. With sizes 3 and 4, a left
        // post-pad of 0 and a right pre-pad of 2 give false.
        int rightDim = leftDim + 1;
        if (inputDesc.getShape().get(leftDim) != 1 && inputDesc.getShape().get(rightDim) != 1) //if one of those dims is one than u can always remove at least the 1 dim
            return inputDesc.getLogicInfo().getPostPad().get(leftDim) == 0 && inputDesc.getLogicInfo().getPrePad().get(rightDim) == 0;
        return true;
    }


    private boolean checkIfUniteDims(Tuple2<Integer, Integer> dimsToUnite) {
        // A -1 in either element means no pair was found.
        return dimsToUnite.first != -1 && dimsToUnite.second != -1;
    }

    /**
     * portMap links each original port to its subgraph counterpart, in insertion order: in-ports
     * to the placeholders' in-ports, then the first out-port to the split box's out-port.
     * BoxesReplacer uses it to put sg in place of origNode. leftDim, the smaller index of the
     * pair, is where the split puts the dim back.
     */
    private NodeGraph addUnitDimToGraph(NodeGraph inGraph, DSizeConstrainShapeInterface sizeConstrainShapeInterface, Tuple2<Integer, Integer> dimsToUnite, boolean isUniteOneDim) {
        NodeGraph sg = new NodeGraph();
        DBoxMultipleInMultipleOut origNode = (DBoxMultipleInMultipleOut) sizeConstrainShapeInterface.getDBox();
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        Map<String, DBox1In1Out> inputs = new HashMap<>();
        int leftDim = dimsToUnite.first < dimsToUnite.second ? dimsToUnite.first : dimsToUnite.second;

        /////// add inputs and unitedims
        for (String portName : origNode.getInPortsMap().keySet()) {
            DTensorDesc input = (DTensorDesc) origNode.getPortData(portName);
            PlaceHolderBox inputPh = new PlaceHolderBox("inputPh", input);
            sg.addNode(inputPh);
            portMap.put(portName, new Tuple2<>(inputPh, inputPh.getInPortName()));
            // Each input is asked for its own pair relative to the main one; a pair containing -1
            // leaves the input unchanged, fed straight from its placeholder.
            Tuple2<Integer, Integer> uniteDim = sizeConstrainShapeInterface.getInputsDimsToUniteInRelationToMainUnite(portName, dimsToUnite);
            DBox box = inputPh;
            if (checkIfUniteDims(uniteDim)) { //if this inputs should be unite as well
                UniteDimBox uniteDimBox = new UniteDimBox("unitdim" + Math.min(uniteDim.first, uniteDim.second) + "inShape" + String.valueOf(inputPh.getOutPort().getShape()), Math.min(uniteDim.first, uniteDim.second), inputPh.getOutPort());
                sg.addNode(uniteDimBox);
                sg.addEdge(inputPh, uniteDimBox, new EdgeInfo(inputPh.getOutPortName(), uniteDimBox.getInPortName())); //add edge between inputPh and uniteDim
                box = uniteDimBox;
            }
            ((Map) inputs).put(portName, box);
        }

        /////// create new node of the same type as origNode

        DSizeConstrainShapeInterface shapeBox = getDBoxAfterReshape(inputs, sizeConstrainShapeInterface, dimsToUnite);

        // Only the first out-port name is used, so only one output is rewired through the split.
        String originOutportData = origNode.getOutPortsMap().keySet().iterator().next();
        if (shapeBox.getDBox().getPortData(originOutportData) != null)
            ((DTensorDesc) shapeBox.getDBox().getPortData(originOutportData)).setMemInfo(new DMemInfo());
        shapeBox.updateListsAfterUnite(dimsToUnite);

        // connect to edges the inputs
        for (String portName : origNode.getInPortsMap().keySet()) {
            // Every in-port is set before calcOutDesc runs, and the split below reads the output
            // desc only after that.
            shapeBox.getDBox().setInPort(portName, inputs.get(portName).getOutPort());
            sg.addEdge(inputs.get(portName), shapeBox.getDBox(), new EdgeInfo(inputs.get(portName).getOutPortName(), portName));
        }
        shapeBox.getDBox().calcOutDesc();
        sg.addNode(shapeBox.getDBox());
        //// split output

        int newDimSize = ((DTensorDesc) origNode.getPortData(originOutportData)).getShape().get(leftDim + 1);
        SplitDimBox splitDimBox = new SplitDimBox("splitDim" + leftDim, leftDim, newDimSize , (DTensorDesc) shapeBox.getDBox().getPortData(originOutportData));
        sg.addNode(splitDimBox);
        sg.addEdge(shapeBox.getDBox(), splitDimBox, new EdgeInfo(originOutportData, splitDimBox.getInPortName()));
        portMap.put(originOutportData, new Tuple2<>(splitDimBox, splitDimBox.getOutPortName()));

        BoxesReplacer replaceNode = new BoxesReplacer();
        replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true, getStepDir("subGraphs"));
        return inGraph;
    }
}
