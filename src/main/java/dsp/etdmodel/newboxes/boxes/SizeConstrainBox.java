/*
 * Holds the bookkeeping that size-constraint passes use to unite and slice a box's dims. It keeps
 * the groups of unitable dims, the sliceable dims, and the input and output shapes before slicing,
 * and re-indexes all of them after each unite. The multi-input type decides which port gives the
 * main shape and how every other input follows the main slices; inputs whose name contains "lut"
 * are kept whole in most cases. The dim limit is either set explicitly or taken from the chip's
 * copy limits, depending on padding.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Tuple2;
import dsp.common.chip.ChipSettings;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBoxMultipleInMultipleOut;
import dsp.etdmodel.newboxes.api.DSizeConstrainsTools;
import dsp.etdmodel.newboxes.api.NewShapeParams;
import dsp.etdmodel.newboxes.api.SliceParams;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Box whose dims can be united and sliced under size constraints. It keeps the unitable and
 * sliceable dim lists and the input and output shapes as they were before slicing.
 */
public class SizeConstrainBox extends DBoxMultipleInMultipleOut implements DSizeConstrainSliceInterface, DSizeConstrainShapeInterface {

    /**
     * Selects how getMainShapeToSliceBy picks the main shape and how
     * getInputSliceSizeInRelationToMainShape slices the other inputs.
     */
    public enum MultiInputsType {
        GENERIC,
        BROADCAST,
        CONCAT,
        LUT,
        LAYER_NORMAL
    }

    protected MultiInputsType multiInputsType = MultiInputsType.GENERIC;
    /**
     * Each inner list is a group of dims that may be merged; updateListsAfterUnite re-indexes the
     * groups after every merge.
     */
    protected List<List<Integer>> listOfUnitableDims = new ArrayList<>();
    protected List<Integer> listOfSliceableDims = new ArrayList<>();
    /**
     * Both before-slice shapes start empty; updateListsAfterUnite leaves an empty shape untouched.
     */
    protected List<Integer> inputShapeBeforeSlices = new ArrayList<>();
    protected List<Integer> outputShapeBeforeSlices = new ArrayList<>();
    protected boolean paddingFlag;
    /**
     * Null means no explicit limit, and getMaxNumOfDim then falls back to the chip settings.
     */
    protected Integer maxNumOfDim = null;

    public SizeConstrainBox(String tag, int nofInputs, int nofOutputs, boolean paddingFlag) {
        super(tag, nofInputs, nofOutputs);
        this.paddingFlag = paddingFlag;
    }

    public SizeConstrainBox(String tag, int nofInputs, int nofOutputs, MultiInputsType multiInputsType, boolean paddingFlag) {
        this(tag, nofInputs, nofOutputs, paddingFlag);
        this.multiInputsType = multiInputsType;
    }

    /**
     * Single-input, single-output box; the before-slice shapes are copies of the port shapes.
     */
    public SizeConstrainBox(String tag, DTensorDesc in, DTensorDesc out, boolean paddingFlag) {
        this(tag, 1, 1, paddingFlag);
        setInPort(getInPortName(), in);
        setOutPort(getOutPortName(), out);
        // Copies are taken, so the before-slice shapes are lists separate from the port
        // descriptors; the setters further down store the caller's list itself.
        inputShapeBeforeSlices = new ArrayList<>(in.getShape());
        outputShapeBeforeSlices = new ArrayList<>(out.getShape());
    }

    /**
     * Entry i of inputs is placed on port "input{i}".
     */
    public SizeConstrainBox(String tag, int nofInputs, int nofOutputs, List<DTensorDesc> inputs, MultiInputsType multiInputsType, boolean paddingFlag) {
        this(tag, nofInputs, nofOutputs, multiInputsType, paddingFlag);
        // inputs needs at least nofInputs entries; any extra entries are ignored.
        for (int idx = 0; idx < nofInputs; idx++) {
            setInPort(getInPortName(idx), inputs.get(idx));
        }
    }

    public SizeConstrainBox(SizeConstrainBox other) {
        super(other);
        multiInputsType = other.multiInputsType;
        // Only the outer list is copied, so the inner dim groups are shared with the source box.
        listOfUnitableDims = new ArrayList<>(other.listOfUnitableDims);
        listOfSliceableDims = new ArrayList<>(other.listOfSliceableDims);
        inputShapeBeforeSlices = new ArrayList<>(other.inputShapeBeforeSlices);
        outputShapeBeforeSlices = new ArrayList<>(other.outputShapeBeforeSlices);
        paddingFlag = other.paddingFlag;
        maxNumOfDim = other.maxNumOfDim;
    }

    /**
     * The first output takes the first input's shape and logic info, and its quantization when
     * keepQinfo.
     */
    protected DTensorDesc calcSameOutDesc(boolean keepQinfo) {
        return calcSameOutDesc(getInPortName(0), getOutPortName(), keepQinfo);
    }

    @Override
    public DBox getDBox() {
        return this;
    }

    @Override
    public boolean getPadding() {
        return paddingFlag;
    }

    public void setListOfUnitableDims(List<List<Integer>> listOfUnitableDims) {
        this.listOfUnitableDims = listOfUnitableDims;
    }

    @Override
    public List<List<Integer>> getListOfUnitableDims() {
        return listOfUnitableDims;
    }

    /**
     * One group holding every dim of the input before slicing except dim.
     */
    public void setListOfUnitableDimsAllBut1Dim(int dim) {
        // The dim count comes from inputShapeBeforeSlices, which must be set first. For 4 dims and
        // dim 2, the result is [[0, 1, 3]]; an empty shape gives one empty group.
        listOfUnitableDims = new ArrayList<>();
        listOfUnitableDims.add(allDimsBut(inputShapeBeforeSlices.size(), dim));
    }

    public void setListOfSliceableDims(List<Integer> listOfSliceableDims) {
        this.listOfSliceableDims = listOfSliceableDims;
    }

    @Override
    public List<Integer> getListOfSliceableDims() {
        return listOfSliceableDims;
    }

    public void setListOfSliceableDimsAllBut1Dim(int dim) {
        // For 3 dims and dim 0, the sliceable dims are [1, 2].
        listOfSliceableDims = allDimsBut(inputShapeBeforeSlices.size(), dim);
    }

    public void setListOfSliceableDimsAllDims() {
        // -1 matches no index, so every dim is kept; 3 dims give [0, 1, 2].
        listOfSliceableDims = allDimsBut(inputShapeBeforeSlices.size(), -1);
    }

    private static List<Integer> allDimsBut(int numOfDims, int dim) {
        List<Integer> dims = new ArrayList<>();
        for (int i = 0; i < numOfDims; i++) {
            if (i != dim) {
                dims.add(i);
            }
        }
        return dims;
    }

    public void setInputShapeBeforeSlices(List<Integer> inputShapeBeforeSlices) {
        this.inputShapeBeforeSlices = inputShapeBeforeSlices;
    }

    public void setOutputShapeBeforeSlices(List<Integer> outputShapeBeforeSlices) {
        this.outputShapeBeforeSlices = outputShapeBeforeSlices;
    }

    @Override
    public List<Integer> getInputShapeBeforeSlices() {
        return inputShapeBeforeSlices;
    }

    @Override
    public List<Integer> getOutputShapeBeforeSlices() {
        return outputShapeBeforeSlices;
    }

    public void setMaxNumOfDim(int maxNumOfDim) {
        this.maxNumOfDim = maxNumOfDim;
    }

    /**
     * The set limit, else the copy engine's limit for padded or unpadded tensors.
     */
    @Override
    public int getMaxNumOfDim() {
        // An explicit limit wins; SoftMaxBox, for example, sets 2.
        if (maxNumOfDim != null) {
            return maxNumOfDim;
        }
        return paddingFlag ? ChipSettings.COPY_MAX_NUM_OF_DIMS_PADDING : ChipSettings.COPY_MAX_NUM_OF_DIMS_NO_PADDING;
    }

    /**
     * LUT: the first input; broadcast: the output; otherwise the input of the largest total size
     * (the earliest on a tie).
     */
    @Override
    public Tuple2<String, List<Integer>> getMainShapeToSliceBy() {
        // Under LUT the first input is the main shape whatever its size.
        if (multiInputsType == MultiInputsType.LUT) {
            return new Tuple2<>(getInPortName(0), getInPortData(0).getShape());
        }
        if (multiInputsType == MultiInputsType.BROADCAST) {
            return new Tuple2<>(getOutPortName(), getOutPortData().getShape());
        }
        String mainPortName = getInPortName(0);
        // Starting at -1 means the first input is taken even when its size is 0. The strict
        // comparison keeps the earliest input on a tie: sizes 8, 16 and 16 pick input 1.
        int maxTotalSize = -1;
        for (int i = 0; i < getNofInputs(); i++) {
            int totalSize = getInPortData(i).getTotalVecSize();
            if (totalSize > maxTotalSize) {
                maxTotalSize = totalSize;
                mainPortName = getInPortName(i);
            }
        }
        return new Tuple2<>(mainPortName, getPortData(mainPortName).getShape());
    }

    @Override
    public DTensorDesc getMainDescToUniteBy() {
        // Uniting and slicing use the same main port, and the choice is recomputed on every call.
        return getPortData(getMainShapeToSliceBy().first);
    }

    @Override
    public List<Integer> getMainShapeToUniteBy() {
        return getMainShapeToSliceBy().second;
    }

    /**
     * Inputs whose name contains "lut" keep their shape; the others unite like the main input.
     */
    @Override
    public Tuple2<Integer, Integer> getInputsDimsToUniteInRelationToMainUnite(String inputName, Tuple2<Integer, Integer> mainDimsToUnite) {
        if (inputName.contains("lut")) {
            // The (-1, -1) pair gives a lut input no dims to unite, so its shape stays as it was.
            return new Tuple2<>(-1, -1);
        }
        return new Tuple2<>(mainDimsToUnite.first, mainDimsToUnite.second);
    }

    /**
     * Inputs whose name contains "lut" keep their shape; the others take a copy of the main
     * unites.
     */
    @Override
    public NewShapeParams getInputsDimsToUniteInRelationToMainUnite(String inputName, List<Integer> inputShape, NewShapeParams mainNewShape) {
        if (inputName.contains("lut")) {
            return new NewShapeParams(inputShape, new ArrayList<>());
        }
        // Each input gets its own copy of the main unites, so editing one list leaves the main's
        // list unchanged.
        return new NewShapeParams(inputShape, new ArrayList<>(mainNewShape.dimsToUniteList));
    }

    @Override
    public void updateListsAfterUnite(Tuple2<Integer, Integer> dimsToUnite) {
        // Merging two dims shifts the indices of later dims, so both dim lists are re-indexed by
        // DSizeConstrainsTools.
        listOfUnitableDims = DSizeConstrainsTools.updatelistOfUnitableDimListAfterUnite(listOfUnitableDims, dimsToUnite);
        listOfSliceableDims = DSizeConstrainsTools.updatelistOfSliceableDimListAfterUnite(listOfSliceableDims, dimsToUnite);
        // The before-slice shapes go through the same merge, so they keep matching the re-indexed
        // dim lists.
        List<Tuple2<Integer, Integer>> unites = List.of(dimsToUnite);
        if (!outputShapeBeforeSlices.isEmpty()) {
            outputShapeBeforeSlices = DSizeConstrainsTools.getShapeAfterUnitDims(outputShapeBeforeSlices, unites);
        }
        if (!inputShapeBeforeSlices.isEmpty()) {
            inputShapeBeforeSlices = DSizeConstrainsTools.getShapeAfterUnitDims(inputShapeBeforeSlices, unites);
        }
    }

    /**
     * CONCAT and LAYER_NORMAL inputs are sliced like the main shape. Under BROADCAST a dim of the
     * main size follows the main slices and a smaller (broadcast) dim gets as many slices of size
     * 1 from offset 0. A "lut" input is never sliced.
     */
    @Override
    public List<SliceParams> getInputSliceSizeInRelationToMainShape(String inputName, List<Integer> inputShape,
                                                                    Map<Integer, List<SliceParams>> mainInputSlice, int dim) {
        switch (multiInputsType) {
            case CONCAT:
            case LAYER_NORMAL:
                return getMainInputSlicePerDim(mainInputSlice, dim);
            case BROADCAST:
                if (inputName.contains("lut")) {
                    return new ArrayList<>();
                }
                // The main shape is recomputed on each call. With main [64, 8], input [64, 1] and
                // dim 1 cut into 4 slices, the input gets 4 slices of size 1 from offset 0.
                if (inputShape.get(dim).equals(getMainShapeToSliceBy().second.get(dim))) {
                    return getMainInputSlicePerDim(mainInputSlice, dim);
                }
                // If the main shape is not sliced on this dim, the broadcast dim gets no slices
                // either.
                return mainInputSlice.containsKey(dim)
                        ? SliceParams.getSliceParams(1, mainInputSlice.get(dim).size(), 1, true)
                        : new ArrayList<>();
            default:
                if (inputName.contains("lut")) {
                    return new ArrayList<>();
                }
                return getMainInputSlicePerDim(mainInputSlice, dim);
        }
    }

    protected List<SliceParams> getMainInputSlicePerDim(Map<Integer, List<SliceParams>> mainInputSlice, int dim) {
        // A copy is returned, so a caller that edits its slices leaves the main input's map
        // unchanged.
        if (!mainInputSlice.containsKey(dim)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(mainInputSlice.get(dim));
    }
}
