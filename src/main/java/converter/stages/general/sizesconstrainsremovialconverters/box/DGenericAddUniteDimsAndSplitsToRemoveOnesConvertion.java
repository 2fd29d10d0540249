/*
 * Reduces the number of dimensions of nodes of a given type by merging pairs of dimensions.
 * replaceAll works on a graph built from the input, calls replaceOne for each found node, and then
 * reruns descriptor inference. replaceOne uses getIdxToUnit to find the dimension pairs to merge
 * from the main input shape. It puts a chain of UniteDimBoxes before each input, gets from the
 * subclass a box that works on the merged shapes, and ends with a ReshapeDummyBox that restores
 * the original output descriptor. The subgraph is spliced in with NodeReplacer, and the reshape
 * boxes are then rewritten by DReplaceReshapeBoxConvert.
 */
package converter.stages.general.sizesconstrainsremovialconverters.box;

import converter.stages.ConverterStage;
import converter.stages.boxes.general.DReplaceReshapeBoxConvert;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DSizeConstrainsTools;
import dsp.etdmodel.newboxes.api.NewShapeParams;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainShapeInterface;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newboxes.boxes.ReshapeDummyBox;
import dsp.etdmodel.newboxes.boxes.UniteDimBox;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public abstract class DGenericAddUniteDimsAndSplitsToRemoveOnesConvertion extends ConverterStage {


    public DGenericAddUniteDimsAndSplitsToRemoveOnesConvertion() {
        super("GenericUnitAndSplitDimsConvertion");
    }


    /**
     * go over all flnTensorType nodes, and unite dims to reduce the number of dims
     *
     * @param inGraph
     * @return
     */
    @Override
    public  abstract NodeGraph exec(NodeGraph inGraph) ;

    public NodeGraph replaceAll(NodeGraph inGraph, String flnNameToReplace) {
		TestOptions.getInstance().logger.info("Starting Conversion of adding reshapes to reduce number of dims");

        // All replacements go into a NodeGraph constructed from inGraph.
        NodeGraph outGraph = new NodeGraph(inGraph);
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, flnNameToReplace);

        // Tags are collected once. Each node is looked up by tag in the latest graph, because
        // replaceOne returns the graph produced by replaceReshapeBox.
        for (int idx = 0; idx < foundTags.size(); idx++) {
            DSizeConstrainShapeInterface curNode = (DSizeConstrainShapeInterface) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode  );
        }
        // Descriptors are recomputed across the whole graph after all nodes have been rewritten.
        outGraph = InferenceBoxes.descInference(outGraph);
        return outGraph;
    }



    /**
     * Repeatedly asks findDimsToSqueez for a pair and stops when either index is -1. Each pair
     * merges at its larger index, so both (2,3) and (3,2) call uniteDimWithPrev with 3. Pairs are
     * recorded in the order found, and the unitable list is updated after each merge so the next
     * search sees the new indices.
     */
    protected NewShapeParams getIdxToUnit(Shape oldShape,List<List<Integer>> listOfUnitableDims) {
        Shape newShape = new Shape(oldShape);
        List<Tuple2<Integer, Integer>> dimsToUniteList = new ArrayList<> ();
        while (true) {

            Tuple2<Integer,Integer> dimsToUnite = DSizeConstrainsTools.findDimsToSqueez(newShape, listOfUnitableDims);
            if (dimsToUnite.first == -1 || dimsToUnite.second == -1) {
                break;
            }else{
                if (dimsToUnite.first > dimsToUnite.second) {
                    newShape = Shape.uniteDimWithPrev(newShape, dimsToUnite.first);
                }else {
                    newShape = Shape.uniteDimWithPrev(newShape, dimsToUnite.second);
                }
                dimsToUniteList.add(dimsToUnite);
                listOfUnitableDims = DSizeConstrainsTools.updatelistOfUnitableDimListAfterUnite(listOfUnitableDims, dimsToUnite);
            }
        }
        return new NewShapeParams(newShape, dimsToUniteList);
    }

    protected NewShapeParams getIdxToUnit(DSizeConstrainShapeInterface sizeConstrainShapeInterface, List<List<Integer>> listOfUnitableDims) {
        List<Integer> mainInputShape = sizeConstrainShapeInterface.getMainShapeToUniteBy();
        return getIdxToUnit(new Shape(mainInputShape), listOfUnitableDims);
    }

    /**
     * Returns a reversed copy, so the last merge comes first; the given list is left untouched.
     */
    protected List<Tuple2<Integer, Integer>> getDimsToSplit(DSizeConstrainShapeInterface sizeConstrainShapeInterface,List<Tuple2<Integer, Integer>> dimsToUniteList) {
        List<Tuple2<Integer, Integer> > dimsToSplitList = new ArrayList<>(dimsToUniteList);
        Collections.reverse(dimsToSplitList);
        return dimsToSplitList;
    }

    protected abstract DSizeConstrainShapeInterface getShapeBoxAfterUnits(DSizeConstrainShapeInterface sizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> dimsToUniteList);

    /**
     * replace 1 node that has size constrains with a sub graph:
     * unite dims of each input, apply the shape box on the united inputs
     * and reshape its output back to the original output desc.
     */
    public NodeGraph replaceOne(NodeGraph inGraph, DSizeConstrainShapeInterface sizeConstrainShapeInterface) {

        DBox origNode = sizeConstrainShapeInterface.getDBox();

        List<List<Integer>> listOfUnitableDims = sizeConstrainShapeInterface.getListOfUnitableDims();
        Map<String, DBox> uniteDimSbList = new HashMap<>();
        NodeGraph sg = new NodeGraph();
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();  // record the outer ports - used to connect them to the inflated node

        NewShapeParams newShapeParamsMainInput = getIdxToUnit(sizeConstrainShapeInterface, listOfUnitableDims);

        // If the main shape has nothing to merge, the graph is returned unchanged.
        if (newShapeParamsMainInput.dimsToUniteList.size() == 0) {
            return inGraph;
        }

        for (String inPortName : origNode.getInPortsMap().keySet()) {
            DTensorDesc input = (DTensorDesc) origNode.getPortData(inPortName);


            // Each input gets its own merge list, derived relative to the main input's merges.
            NewShapeParams newShapeParams = sizeConstrainShapeInterface.getInputsDimsToUniteInRelationToMainUnite(inPortName, input.getShape(), newShapeParamsMainInput);

            PlaceHolderBox inputPh = new PlaceHolderBox("inputPh" + inPortName, input);
            portMap.put(inPortName, new Tuple2(inputPh, inputPh.getInPortName()));

            sg.addNode(inputPh);

            DTensorDesc dataNodeToConcat = input;
            String nodeOutPort = inputPh.getOutPortName();
            DBox nodeToConcat = inputPh;

            // Builds a chain in which each UniteDimBox takes the previous output and merges at the
            // smaller index of its pair. For example, [(2,3),(0,1)] gives placeholder → uniteIdx 2
            // → uniteIdx 0.
            for (Tuple2<Integer, Integer> idxs : newShapeParams.dimsToUniteList) {
                int smalllerIdx = idxs.first < idxs.second ? idxs.first : idxs.second;
                UniteDimBox uniteDimSb = new UniteDimBox("uniteIdx " + smalllerIdx, smalllerIdx, dataNodeToConcat);
                uniteDimSb.calcOutDesc();
                sg.addNode(uniteDimSb);
                sg.addEdge( nodeToConcat, uniteDimSb, new EdgeInfo(nodeOutPort, uniteDimSb.getInPortName()));
                dataNodeToConcat = (DTensorDesc) uniteDimSb.getPortData(uniteDimSb.getOutPortName());
                nodeOutPort = uniteDimSb.getOutPortName();
                nodeToConcat = uniteDimSb;
            }
            // Stores the end of the chain, which is the box that will feed the new shape box.
            uniteDimSbList.put(inPortName, nodeToConcat);
        }

        DSizeConstrainShapeInterface sbAfterUnite = getShapeBoxAfterUnits(sizeConstrainShapeInterface, newShapeParamsMainInput.dimsToUniteList);

        // The output descriptor of the new box gets a fresh DMemInfo.
        String originOutportData = origNode.getOutPortsMap().keySet().iterator().next();
        ((DTensorDesc) sbAfterUnite.getDBox().getPortData(originOutportData)).setMemInfo(new DMemInfo());

        DBox sbAfterUniteNode = sbAfterUnite.getDBox();

        // The casts require each stored box to be a UniteDimBox, so every input must have at least
        // one pair to merge.
        for (Map.Entry<String, DBox> uniteDimSb : uniteDimSbList.entrySet()) {

            sg.addEdge(uniteDimSb.getValue(), sbAfterUniteNode, new EdgeInfo(((UniteDimBox) uniteDimSb.getValue()).getOutPortName(), uniteDimSb.getKey()));
            sbAfterUniteNode.setInPort(uniteDimSb.getKey(), ((UniteDimBox) uniteDimSb.getValue()).getOutPort());
            uniteDimSb.getValue().calcOutDesc();
        }


        sbAfterUnite.updateListsAfterUnite(newShapeParamsMainInput.dimsToUniteList.get(0));
        sbAfterUniteNode.calcOutDesc();
        sg.addNode(sbAfterUnite.getDBox());
        // Takes the first output port and its descriptor as the source of the reshape.
        DTensorDesc dataNodeToConcat = (DTensorDesc) sbAfterUniteNode.getOutPortsMap().values().iterator().next();
        String nodeOutPort = sbAfterUniteNode.getOutPortsMap().keySet().iterator().next();
        DBox nodeToConcat = sbAfterUniteNode;
        // Reshapes from the merged output back to the original node's descriptor on the same port,
        // so consumers still see the original shape.
        ReshapeDummyBox reshapeDummyBox = new ReshapeDummyBox("reshape", dataNodeToConcat, (DTensorDesc) sizeConstrainShapeInterface.getDBox().getPortData(nodeOutPort));

        sg.addEdge( nodeToConcat, reshapeDummyBox, new EdgeInfo(nodeOutPort, reshapeDummyBox.getInPortName()));
        // The original output port is mapped to the reshape's output, so outside consumers connect
        // to it.
        portMap.put(origNode.getOutPortsMap().keySet().iterator().next(), new Tuple2<>(reshapeDummyBox, reshapeDummyBox.getOutPortName()));
        NodeReplacer replaceNode = new NodeReplacer();
        replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);


        // The ReshapeDummyBoxes are rewritten after the splice, and the graph this returns becomes
        // replaceOne's result.
        DReplaceReshapeBoxConvert replaceReshape = new DReplaceReshapeBoxConvert();
        NodeGraph outGraph = replaceReshape.replaceReshapeBox(inGraph);
        return outGraph;
    }
}
