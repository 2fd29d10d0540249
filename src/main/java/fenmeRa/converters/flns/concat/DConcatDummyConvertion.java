/*
 * Replaces each FlnBox with one ConcatSizeConstrainsBox carrying the concat dimension, the input
 * count, the dims that may be united or sliced, and the input and output shapes before slicing.
 * Each original input and the output are wired one to one onto the new box's ports. The graph is
 * then re-inferred, ready for the reshape and slicing stages that DConcatFlnConvert runs next.
 */
package fenmeRa.converters.flns.concat;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;
import converter.stages.sb.blocks.ConcatSizeConstrainsBox;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ConcatL2P;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.replacer.NodeReplacer;

public class DConcatDummyConvertion extends ConverterStage {
    /**
     * The constructor is protected, so the stage is created from this package, as
     * DConcatFlnConvert does.
     */
    protected DConcatDummyConvertion() {
        super("DConcatConvertion", FlnBox.class.getSimpleName());
    }

    /**
     * Every dim except dimIdx is put into one group: 4 dims with dimIdx 1 give [[0, 2, 3]]. A
     * dimIdx outside the range leaves all dims in the group.
     */
    private  List<List<Integer>> getListOfUnitableDims(int numOfinDims,int dimIdx){
        List<Integer> unitableList = new ArrayList<>();
        for (int i = 0; i < numOfinDims; i++){
            if(i!=dimIdx){
                unitableList.add(i);
            }
        }
        List<List<Integer>> listOfUnitableDims = new ArrayList<>();
        listOfUnitableDims.add(unitableList);
        return listOfUnitableDims;
    }

    /**
     * This returns the same dims as a flat list, so 4 dims with dimIdx 1 give [0, 2, 3]; the
     * concat dim is never sliceable.
     */
    private List<Integer> getListOfSliceableDims(int numOfinDims,int dimIdx) {
        List<Integer> unitableList = new ArrayList<>();
        for (int i = 0; i < numOfinDims; i++){
            if(i!=dimIdx){
                unitableList.add(i);
            }
        }
        return unitableList;
    }

    @Override
    public NodeGraph replaceOneNode(NodeGraph inGraph, DBox origBox) {
        if(origBox instanceof FlnBox origNode) {
            int nofInputs = (int) origNode.getParamData("nofInputs").getInt();
            int dimIdx = (int) origNode.getParamData("dimIdx").getInt();
            // Only input 0's shape sets the dim count and the recorded input shape before slicing.
            DTensorDesc ifmap = (DTensorDesc) origNode.getPortData(ConcatL2P.inputName+"0");
            DTensorDesc ofmap = (DTensorDesc) origNode.getPortData(ConcatL2P.outputName);

            NodeGraph sg = new NodeGraph();

            ConcatSizeConstrainsBox sizeConstrainsBox = new ConcatSizeConstrainsBox("ConcatSizeConstrainsSb", dimIdx, nofInputs);
            sizeConstrainsBox.setListOfUnitableDims(getListOfUnitableDims(ifmap.getShape().size(), dimIdx));
            sizeConstrainsBox.setListOfSliceableDims(getListOfSliceableDims(ifmap.getShape().size(), dimIdx));
            sizeConstrainsBox.setInputShapeBeforeSlices(ifmap.getShape());
            sizeConstrainsBox.setOutputShapeBeforeSlices(ofmap.getShape());
            sg.addNode(sizeConstrainsBox);

            Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
            // Each input port i takes the original port's descriptor, and the original port name
            // inputName + i maps to port i of the box.
            for (int i = 0; i < nofInputs; i++) {
                sizeConstrainsBox.setInPort(sizeConstrainsBox.getInPortName(i),(DTensorDesc) origNode.getPortData(ConcatL2P.inputName + i));
                portMap.put(ConcatL2P.inputName + i, new Tuple2<>(sizeConstrainsBox, sizeConstrainsBox.getInPortName(i)));
            }
            portMap.put(ConcatL2P.outputName, new Tuple2<>(sizeConstrainsBox, sizeConstrainsBox.getOutPortName()));


            NodeReplacer replaceNode = new NodeReplacer();
            NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, false, true);
            NodeGraph inferedGraph = InferenceBoxes.descInference(newGraph);
            return inferedGraph;
        }

        // Boxes that are not FlnBox are returned unchanged.
        return inGraph;

    }
}
