/*
 * Slices concat boxes along their concat index and joins every slice of every input into a single
 * new concat box. getSlicesAndConcatsParams builds the slicing params while the box's
 * sliceable-dims list is briefly replaced. getInputsToCurrNewShapeBox puts all slices into one
 * group. getShapeBoxAfterSlices copies the original box, sets its input count to the number of
 * slices, and rebuilds the per-input parameter lists so that there is one entry per slice instead
 * of one per original input.
 */
package fenmeRa.converters.flns.concat;

import converter.stages.general.sizesconstrainsremovialconverters.GenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.GenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.SlicesAndConcatsParamsBase;
import converter.stages.sb.blocks.ConcatSizeConstrainsSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainShapeBox;
import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class ConcatSliceForConcatIdxConvertion extends GenericAddSlicesConvertion_1 {
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph, ConcatSizeConstrainsSb.class.getSimpleName());
        writeOutGraph(outGraph);
        return outGraph;
    }


    @Override
    protected SlicesAndConcatsParamsBase getSlicesAndConcatsParams(SizeConstrainSliceInterface curNode){
        // The original sliceable-dims list is saved here and put back after the params are built,
        // so the box itself keeps its list and only the params see the replacement.
        List<Integer> oldSliceableDims = ((ConcatSizeConstrainsSb)curNode.getShapeBox()).getListOfSliceableDims();
        ((ConcatSizeConstrainsSb)curNode.getShapeBox()).setListOfSliceableDims(new ArrayList<>(((ConcatSizeConstrainsSb)curNode.getShapeBox()).getDimIndex()));
        // The params are built while the replacement list is in place; moving this after the
        // restore would change what they are built from.
        SlicesAndConcatsParamsBase slicesAndConcatsParamsBase = new GenericSliceAndConcatParams(curNode, GenericSliceAndConcatParams.MAX_DIM_SIZE_PADDING-32, GenericSliceAndConcatParams.MAX_INC_SIZE);
        ((ConcatSizeConstrainsSb)curNode.getShapeBox()).setListOfSliceableDims(oldSliceableDims);

        return slicesAndConcatsParamsBase;
    }

    // All slices of all inputs are fed into a single new shape box
    @Override
    protected Map<Integer, Map<String, ShapeBox>> getInputsToCurrNewShapeBox(Map<String, List<ShapeBox>> listOfslicesListToConcat) {
        Map<Integer, Map<String, ShapeBox>> mapOfSliceNumAndAllInputsToThisSlice = new HashMap<>();
        Map<String, ShapeBox> allSlicesFromAllInputsInSameList = new HashMap<>();

        // The counter i is not reset between inputs, so keys stay distinct across inputs: inputs
        // "a" with two slices and "b" with one give "a0", "a1", "b2".
        int i = 0;
        for (Map.Entry<String, List<ShapeBox>> slicesList : listOfslicesListToConcat.entrySet()) {
            for (ShapeBox slice : slicesList.getValue()) {
                allSlicesFromAllInputsInSameList.put(slicesList.getKey() + i++, slice);
            }
        }
        // A single entry under key 0 makes one group that holds every slice.
        mapOfSliceNumAndAllInputsToThisSlice.put(0, allSlicesFromAllInputsInSameList);
        return mapOfSliceNumAndAllInputsToThisSlice;
    }

    @Override
    protected ShapeBox getShapeBoxAfterSlices(Map<String, ShapeBox> sliceSbList, SizeConstrainSliceInterface origNode, int dim, int shapeBoxNum,int totalNumOfShapeboxs) {
        ConcatSizeConstrainsSb newNode = new ConcatSizeConstrainsSb((ConcatSizeConstrainsSb) origNode);
        // The input count becomes the slice count: two original inputs of three slices each give
        // 6.
        newNode.setNofInputs(sliceSbList.size());

        // Each helper reads the copied node's current per-input list before the setter overwrites
        // it with the list expanded per slice.
        newNode.setParamData("unsigned2SignedListName", getUnsigned2SignedList(sliceSbList, newNode));
        newNode.setParamData("mantShiftList", getMantShiftList(sliceSbList, newNode));
        newNode.setParamData("overlapList", getOverlapShiftList(sliceSbList, newNode));

        return newNode;
    }

    public ConcatSliceForConcatIdxConvertion() {
        super("ConcatSliceForConcatIdxConvertion");
    }

    private List<Integer> getOverlapShiftList(Map<String, ShapeBox> listOfslicesListToConcat, SizeConstrainShapeBox newNode) {
        List<Integer> ovarlapList = newNode.getParamData("overlapList").getIntList();
        // Overlaps are remapped only when the concat dim is the SIMD output dim; otherwise the
        // original list, one entry per original input, is returned unchanged.
        if (newNode.getParamData("dimIdx").getInt() == newNode.getParamData("simdOutIdx").getInt()) {
            List<Integer> newovarlapList = new ArrayList<>();
            int numOfOriginInputs = ovarlapList.size();
            // The slices per input come from integer division of the slice count by the original
            // input count, e.g. 6 / 2 = 3; an empty overlap list throws ArithmeticException here.
            int numOfSlicesPerOriginInput = listOfslicesListToConcat.size() / numOfOriginInputs;
            for (int i = 0; i < numOfOriginInputs; i++) {
                for (int j = 0; j < numOfSlicesPerOriginInput; j++) {
                    // Slices of input i take the overlap of input i-1, and input 0 starts at 0.
                    // Slices of the last input take its own overlap.
                    int prevOverload = i == 0 ? 0 : ovarlapList.get(i - 1);
                    // With overlaps [4, 2, 7] and 2 slices per input the result is [0, 0, 4, 4, 7,
                    // 7].
                    if (i ==numOfOriginInputs-1) {
                        newovarlapList.add(ovarlapList.get(i));

                    } else {
                        newovarlapList.add(prevOverload);
                    }
                }
            }
            return newovarlapList;
        } else {
            return ovarlapList;
        }
    }

    private List<Integer> getMantShiftList(Map<String, ShapeBox> listOfslicesListToConcat, SizeConstrainShapeBox newNode) {
        List<Integer> mantShiftList = newNode.getParamData("mantShiftList").getIntList();
        List<Integer> newMantShiftList = new ArrayList<>();

        // Each original entry is repeated once per slice: [1, -2] with 3 slices per input becomes
        // [1, 1, 1, -2, -2, -2].
        int numOfOriginInputs = mantShiftList.size();
        int numOfSlicesPerOriginInput = listOfslicesListToConcat.size() / numOfOriginInputs;
        for (int i = 0; i < numOfOriginInputs; i++) {
            for (int j = 0; j < numOfSlicesPerOriginInput; j++) {
                newMantShiftList.add(mantShiftList.get(i));
            }
        }
        return newMantShiftList;
    }

    private List<Integer> getUnsigned2SignedList(Map<String, ShapeBox> listOfslicesListToConcat, SizeConstrainShapeBox newNode) {
        List<Integer> unsigned2SignedList = newNode.getParamData("unsigned2SignedListName").getIntList();
        List<Integer> newUnsigned2SignedList = new ArrayList<>();

        // The unsigned-to-signed flags are expanded in the same way, one copy per slice of each
        // original input, in input order.
        int numOfOriginInputs = unsigned2SignedList.size();
        int numOfSlicesPerOriginInput = listOfslicesListToConcat.size() / numOfOriginInputs;
        for (int i = 0; i < numOfOriginInputs; i++) {
            for (int j = 0; j < numOfSlicesPerOriginInput; j++) {
                newUnsigned2SignedList.add(unsigned2SignedList.get(i));
            }
        }
        return newUnsigned2SignedList;

    }

}
