package converter.stages.fln.broadcastfln;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddReshapeConvertion_1;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.api.DSizeConstrainsTools;
import dsp.etdmodel.newboxes.boxes.BroadcastSizeConstriansBox;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainShapeInterface;
import dsp.etdmodel.newboxes.boxes.UniteDimBox;

import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

/**
 * unites dimensions of broadcast size constraint nodes
 * and updates the output shape and broadcast shape accordingly
 */
public class DBroadcastFlnReshapeBigNumOfDims extends DGenericAddReshapeConvertion_1 {

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        // Every BroadcastSizeConstriansBox in the graph is processed, not just the first.
        NodeGraph outGraph = replaceAll(inGraph, BroadcastSizeConstriansBox.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }


    /**
     * Always true, so every requested pair of dims is united whatever the list holds.
     */
    protected boolean doReshape(List<Tuple2<Integer, Integer>> dimsToUniteList) {
        //do always reshape with this optimizer
        return true;
    }

    /**
     * calculate the new broadcast shape parameter and new out shape parameter after uniting the given dims,
     * and set the output logic info of the new node from a unite dim box
     *
     * @param reshapeInputsMap        map of the reshape inputs
     * @param sizeConstrainShapeInput the input size constraints node
     * @param listOfUnitedDims        the pair of dims to unite
     * @return the node after reshapes
     */
    @Override
    protected DSizeConstrainShapeInterface getDBoxAfterReshape(Map<String, DBox1In1Out> reshapeInputsMap, DSizeConstrainShapeInterface sizeConstrainShapeInput, Tuple2<Integer, Integer> listOfUnitedDims) {
        //original output shape and broadcast shape
        List<Integer> origOutputShape = ((BroadcastSizeConstriansBox) sizeConstrainShapeInput.getDBox()).getOutPortData().getShape();
        // The broadcast shape is kept in the "reshapeList" param. It is united with the same dims
        // as the output shape so that both keep equal rank.
        List<Integer> origBroadcastShape = sizeConstrainShapeInput.getDBox().getParamData("reshapeList").getIntList();

        List<Integer> newOutputShape = DSizeConstrainsTools.getShapeAfterUnitDims(
                origOutputShape,
                List.of(listOfUnitedDims)
        );

        List<Integer> newBroadcastShape = DSizeConstrainsTools.getShapeAfterUnitDims(
                origBroadcastShape,
                List.of(listOfUnitedDims)
        );

        // Changes go to a new node built from the input node.
        BroadcastSizeConstriansBox newNode = new BroadcastSizeConstriansBox((BroadcastSizeConstriansBox) sizeConstrainShapeInput);
        newNode.setParamData("outputShape", newOutputShape);
        newNode.setParamData("reshapeList", newBroadcastShape);
        // The united dim takes the smaller index of the pair, whatever their order, e.g. (3, 2)
        // gives 2.
        int leftDim = (((Integer) listOfUnitedDims.first < (Integer) listOfUnitedDims.second) ? (Integer) listOfUnitedDims.first : (Integer) listOfUnitedDims.second);
        // This UniteDimBox only serves to compute the logic info of the new node's output port.
        UniteDimBox uniteDimBox = new UniteDimBox("unitdim", leftDim, newNode.getOutPort(0));
        newNode.getOutPort(0).setLogicInfo(uniteDimBox.getOutPort().getLogicInfo());
        return newNode;
    }
}
