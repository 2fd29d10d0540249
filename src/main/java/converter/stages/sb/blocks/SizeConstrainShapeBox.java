/*
 * Describes a shape box with numbered input and output ports that records which dimensions may be
 * sliced or united, so its tensors can be split or merged. The constructors create ports named
 * input0, input1, … and output0, … with empty data unless shapes are passed in. They also keep a
 * before-slices copy of the input and output dims. The multi-input type picks the main shape that
 * slicing and uniting are measured against. Each other input's slices and unites are then derived
 * from the main one. updateListsAfterUnite rewrites the dim lists and the before-slices shapes for
 * each united pair.
 */
package converter.stages.sb.blocks;

import converter.stages.general.sizesconstrainsremovialconverters.SizeConstrainsTools;

import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.NewShapeParams;
import dsp.etdmodel.newboxes.api.SliceParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SizeConstrainShapeBox extends ShapeBox implements SizeConstrainSliceInterface, SizeConstrainShapeInterface {

    /**
     * Chooses how the main shape is picked in getMainShapeToSliceBy and how each input's slices
     * follow the main input's slices.
     */
    public enum MultiInputsType {
        GENERIC,
        BROADCAST,
        CONCAT,
        LUT,
        LAYER_NORMAL
    }

    protected MultiInputsType multiInputsType;
    protected int nofInputs;
    /**
     * Holds "input0" … "input{n-1}"; rebuilt by setNofInputs, and the index into it is the input
     * index used by getInPortName(int).
     */
    protected List<String> inPortNames;
    protected int nofOutputs;
    protected List<String> outPortNames;
    /**
     * Groups of dimension indices, where each inner list is one group of dims that may be united.
     */
    protected List<List<Integer>> ListOfUnitableDims;
    protected List<Integer> ListOfSliceableDims;
    /**
     * Dims recorded before any slicing; kept in step with unites by updateListsAfterUnite, and
     * read by the AllBut1Dim setters for the rank.
     */
    protected List<Integer> inputShapeBeforeSlices;
    protected List<Integer> outputShapeBeforeSlices;
    protected boolean paddingFlag;

    public SizeConstrainShapeBox(String tag, int nofInputs, int nofOutputs, boolean paddingFlag) {
        super(tag);
        // Creates the empty input ports and records the nofInputs param before the fields below
        // are set; the field assignment that follows stores the same value again.
        setNofInputs(nofInputs);
        this.outPortNames = new ArrayList<>();
        for (int idx = 0; idx < nofOutputs; idx++) {
            String portName = "output" + idx;
            this.outPortNames.add(portName);
            this.setOutPort(portName, new SbData());
        }
        this.multiInputsType = MultiInputsType.GENERIC;
        this.nofInputs = nofInputs;
        this.nofOutputs = nofOutputs;
        this.paddingFlag = paddingFlag;
        this.inputShapeBeforeSlices = new ArrayList<>();
        this.outputShapeBeforeSlices = new ArrayList<>();
        this.ListOfUnitableDims = new ArrayList<>();
        this.ListOfSliceableDims = new ArrayList<>();
    }

    public SizeConstrainShapeBox(String tag, int nofInputs, int nofOutputs, MultiInputsType multiInputsType, boolean paddingFlag) {
        // Runs the base constructor first so ports exist, then replaces the GENERIC type it set.
        this(tag, nofInputs, nofOutputs, paddingFlag);
        this.multiInputsType = multiInputsType;
        this.inputShapeBeforeSlices = new ArrayList<>();
        this.outputShapeBeforeSlices = new ArrayList<>();
        this.ListOfUnitableDims = new ArrayList<>();
        this.ListOfSliceableDims = new ArrayList<>();
    }

    public SizeConstrainShapeBox(String tag, SbData inShape, SbData outShape, boolean paddingFlag) {
        // Single input and single output: the shapes go to input0 and output0, and their mantissa
        // dims are copied into the before-slices lists.
        this(tag, 1, 1, paddingFlag);
        this.setInPort(this.getInPortName(), inShape);
        this.setOutPort(this.getOutPortName(), outShape);
        this.multiInputsType = MultiInputsType.GENERIC;
        this.inputShapeBeforeSlices = new ArrayList<>(inShape.getMant().getDimSizes());
        this.outputShapeBeforeSlices = new ArrayList<>(outShape.getMant().getDimSizes());
        this.ListOfUnitableDims = new ArrayList<>();
        this.ListOfSliceableDims = new ArrayList<>();
    }

    /**
     * inShape must hold at least nofInputs entries; entry i goes to port "input" + i.
     */
    public SizeConstrainShapeBox(String tag, int nofInputs, int nofOutputs, List<SbData> inShape, MultiInputsType multiInputsType, boolean paddingFlag) {
        this(tag, nofInputs, nofOutputs, paddingFlag);
        for (int idx = 0; idx < nofInputs; idx++) {
            this.setInPort(this.inPortNames.get(idx), inShape.get(idx));
        }
        this.multiInputsType = multiInputsType;
        this.inputShapeBeforeSlices = new ArrayList<>();
        this.outputShapeBeforeSlices = new ArrayList<>();
        this.ListOfUnitableDims = new ArrayList<>();
        this.ListOfSliceableDims = new ArrayList<>();
    }

    public SizeConstrainShapeBox(SizeConstrainShapeBox other) {
        super(other);
        this.nofOutputs = other.nofOutputs;
        this.nofInputs = other.nofInputs;
        // Port-name lists are the same list objects as in other, while the dim lists below get new
        // outer lists; the inner unitable groups are still shared.
        this.inPortNames = other.inPortNames;
        this.outPortNames = other.outPortNames;
        this.multiInputsType = other.multiInputsType;
        this.ListOfUnitableDims = new ArrayList<>(other.getListOfUnitableDims());
        this.ListOfSliceableDims = new ArrayList<>(other.getListOfSliceableDims());
        this.inputShapeBeforeSlices = new ArrayList<>(other.inputShapeBeforeSlices);
        this.outputShapeBeforeSlices = new ArrayList<>(other.outputShapeBeforeSlices);
        this.paddingFlag = other.paddingFlag;
    }

    @Override
    public SizeConstrainShapeBox copy() {
        return new SizeConstrainShapeBox(this);
    }

    public int getNofInputs() {
        return this.nofInputs;
    }

    /**
     * Replaces the port-name list and gives every port input0 … input{n-1} fresh empty SbData,
     * dropping any shape set before.
     */
    public void setNofInputs(int nofInputs) {
        this.setParamData("nofInputs", new Param(Integer.valueOf(nofInputs)));
        this.nofInputs = nofInputs;
        this.inPortNames = new ArrayList<>();
        for (int idx = 0; idx < nofInputs; idx++) {
            String portName = "input" + idx;
            this.inPortNames.add(portName);
            this.setInPort(portName, new SbData());
        }
    }

    public List<String> getInPortNames() {
        return this.inPortNames;
    }

    public String getInPortName(int index) {
        return this.getInPortNames().get(index);
    }

    public String getInPortName() {
        return this.getInPortNames().get(0);
    }

    public List<String> getOutPortNames() {
        return this.outPortNames;
    }

    public String getOutPortName(int index) {
        return this.getOutPortNames().get(index);
    }

    public String getOutPortName() {
        return this.getOutPortNames().get(0);
    }

    public void setListOfUnitableDims(List<List<Integer>> listOfUnitableDims) {
        this.ListOfUnitableDims = listOfUnitableDims;
    }

    /**
     * Example: with a 4-dim before-slices input and dim 1, the result is one group [[0, 2, 3]];
     * call setInputShapeBeforeSlices first, since an empty shape gives [[]].
     */
    public void setListOfUnitableDimsAllBut1Dim(int dim) {
        this.ListOfUnitableDims = this.getListOfUnitableDims(this.getInputShapeBeforeSlices().size(), dim);
    }

    @Override
    public List<List<Integer>> getListOfUnitableDims() {
        return this.ListOfUnitableDims;
    }

    public void setListOfSliceableDims(List<Integer> listOfSliceableDims) {
        this.ListOfSliceableDims = listOfSliceableDims;
    }

    /**
     * Example: a 4-dim before-slices input with dim 1 gives [0, 2, 3].
     */
    public void setListOfSliceableDimsAllBut1Dim(int dim) {
        this.ListOfSliceableDims = this.getListOfSliceableDims(this.getInputShapeBeforeSlices().size(), dim);
    }

    public void setListOfSliceableDimsAllDims() {
        // Passes 0 as the excluded dim, so a 3-dim before-slices input gives [1, 2].
        this.ListOfSliceableDims = this.getListOfSliceableDims(this.getInputShapeBeforeSlices().size(), 0);
    }

    /**
     * Collects every index in [0, numOfDims) except dim and wraps it as a single group.
     */
    private List<List<Integer>> getListOfUnitableDims(int numOfDims, int dim) {
        List<Integer> sliceableList = new ArrayList<>();
        for (int i = 0; i < numOfDims; i++) {
            if (i != dim) {
                sliceableList.add(i);
            }
        }
        List<List<Integer>> listOfUnitableDims = new ArrayList<>();
        listOfUnitableDims.add(sliceableList);
        return listOfUnitableDims;
    }

    private List<Integer> getListOfSliceableDims(int numOfDims, int dim) {
        List<Integer> unitableList = new ArrayList<>();
        for (int i = 0; i < numOfDims; i++) {
            if (i != dim) {
                unitableList.add(i);
            }
        }
        return unitableList;
    }

    @Override
    public List<Integer> getListOfSliceableDims() {
        return this.ListOfSliceableDims;
    }

    public MultiInputsType getMultiInputsType() {
        return this.multiInputsType;
    }

    @Override
    public boolean getPadding() {
        return this.paddingFlag;
    }

    //help functions to get SbData of ports
    public SbData getOutPortData() {
        return (SbData) this.getPortData(this.getOutPortName());
    }

    public SbData getInPortData(int portIdx) {
        return (SbData) this.getPortData(this.getInPortName(portIdx));
    }

    public void setOutputShapeBeforeSlices(List<Integer> outputShapeBeforeSlices) {
        this.outputShapeBeforeSlices = outputShapeBeforeSlices;
    }

    public void setInputShapeBeforeSlices(List<Integer> inputShapeBeforeSlices) {
        this.inputShapeBeforeSlices = inputShapeBeforeSlices;
    }

    @Override
    public List<Integer> getInputShapeBeforeSlices() {
        return this.inputShapeBeforeSlices;
    }

    @Override
    public List<Integer> getOutputShapeBeforeSlices() {
        return this.outputShapeBeforeSlices;
    }

    /**
     * Input 0's shape is the starting value. Because the comparison is strict, ties keep the
     * earliest input: totals 24, 24, 12 give input0's shape.
     */
    @Override
    public List<Integer> getMainShapeToSliceBy() {
        // lut: main shape == first input shape
        if (this.getMultiInputsType() == MultiInputsType.LUT) {
            return this.getInPortData(0).getMant().getDimSizes();
        }
        // broadcast: main shape == output shape
        if (this.getMultiInputsType() == MultiInputsType.BROADCAST) {
            return this.getOutPortData().getMant().getDimSizes();
        }
        // otherwise: shape of the input with the largest total size
        int numOfInputs = this.getNofInputs();
        // Starts at -1 so the first input, even with total size 0, becomes the current maximum.
        int maxTotalSize = -1;
        int currMaxTotalSize;
        List<Integer> maxTotalSizeShape = this.getInPortData(0).getMant().getDimSizes();
        for (int i = 0; i < numOfInputs; i++) {
            SbData input = (SbData) this.getPortData(this.getInPortName(i));
            currMaxTotalSize = input.getMant().getTotalSize();
            if (currMaxTotalSize > maxTotalSize) {
                maxTotalSize = currMaxTotalSize;
                maxTotalSizeShape = this.getInPortData(i).getMant().getDimSizes();
            }
        }
        return maxTotalSizeShape;
    }

    @Override
    public List<Integer> getMainShapeToUniteBy() {
        return this.getMainShapeToSliceBy();
    }

    /**
     * Inputs whose name contains "lut" are never merged; every other input gets a copy of the main
     * input's pairs, so changing the result leaves mainNewShape intact.
     */
    @Override
    public NewShapeParams getInputsDimsToUniteInRelationToMainUnite(String inputName, List<Integer> inputShape, NewShapeParams mainNewShape) {
        if (inputName.contains("lut")) {
            return new NewShapeParams(new Shape(inputShape), new ArrayList<>());
        }
        return new NewShapeParams(inputShape, new ArrayList<>(mainNewShape.dimsToUniteList));
    }

    /**
     * Applies pairs in list order, each to the lists and shapes left by the previous pair. The
     * larger of the two indices is always the one passed to Shape.uniteDimWithPrev: a pair (2, 1)
     * or (1, 2) both pass 2.
     */
    @Override
    public void updateListsAfterUnite(NewShapeParams newShapeParams) {
        for (Tuple2<Integer, Integer> dimsToUnite : newShapeParams.dimsToUniteList) {
            this.ListOfUnitableDims = SizeConstrainsTools.updatelistOfUnitableDimListAfterUnite(this.ListOfUnitableDims, dimsToUnite);
            this.ListOfSliceableDims = SizeConstrainsTools.updatelistOfSliceableDimListAfterUnite(this.ListOfSliceableDims, dimsToUnite);

            if (dimsToUnite.first > dimsToUnite.second) {
                this.outputShapeBeforeSlices = Shape.uniteDimWithPrev(new Shape(this.outputShapeBeforeSlices), dimsToUnite.first).getDimSizes();
                this.inputShapeBeforeSlices = Shape.uniteDimWithPrev(new Shape(this.inputShapeBeforeSlices), dimsToUnite.first).getDimSizes();
            } else {
                this.outputShapeBeforeSlices = Shape.uniteDimWithPrev(new Shape(this.outputShapeBeforeSlices), dimsToUnite.second).getDimSizes();
                this.inputShapeBeforeSlices = Shape.uniteDimWithPrev(new Shape(this.inputShapeBeforeSlices), dimsToUnite.second).getDimSizes();
            }
        }
    }

    @Override
    public ShapeBox getShapeBox() {
        return this;
    }

    /**
     * Gives this input's slices along dim, based on the main input's slices keyed by dim. An empty
     * list means the input is not sliced along that dim.
     */
    @Override
    public List<SliceParams> getInputSliceSizeInRelationToMainShape(String inputName,
            List<Integer> inputShape,
            Map<Integer, List<SliceParams>> mainInputSlice,
            int dim) {
        switch (this.multiInputsType) {
            // Concat and layer-normal inputs take the main slices as they are, with no check on
            // name or size.
            case CONCAT:
            case LAYER_NORMAL:
                return this.getMainInputSlicePerDim(mainInputSlice, dim);
            case BROADCAST:
                if (inputName.contains("lut")) {
                    return new ArrayList<>();
                }
                // equals compares the boxed Integer values; the input follows the main slicing
                // only when its size along dim matches the main shape.
                if (inputShape.get(dim).equals(this.getMainShapeToSliceBy().get(dim))) { //full dim size
                    return this.getMainInputSlicePerDim(mainInputSlice, dim);
                }
                // A size that differs from the main shape (such as 1 against 8) gets as many
                // params as the main input has slices: 4 main slices give getSliceParams(1, 4, 1,
                // true).
                return mainInputSlice.containsKey(dim)
                        ? SliceParams.getSliceParams(1, mainInputSlice.get(dim).size(), 1, true)
                        : new ArrayList<>();
            // GENERIC and LUT both land here, so on these types only a "lut" name skips slicing.
            default: //generic
                if (inputName.contains("lut")) {
                    return new ArrayList<>();
                }
                return this.getMainInputSlicePerDim(mainInputSlice, dim);
        }
    }

    /**
     * Returns a new list so callers can change it without touching the main input's map.
     */
    protected List<SliceParams> getMainInputSlicePerDim(Map<Integer, List<SliceParams>> mainInputSlice, int dim) {
        if (!mainInputSlice.containsKey(dim)) {
            // no slices for this dim
            return new ArrayList<>();
        }
        return new ArrayList<>(mainInputSlice.get(dim));
    }
} //SizeConstrainShapeBox
