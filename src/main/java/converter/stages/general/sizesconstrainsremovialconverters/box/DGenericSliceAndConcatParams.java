/*
 * Works out how a box's tensors are cut into slices that fit the chip's copy limits, and records
 * how the pieces are joined back. Each constructor first stores three limits: the per-dimension
 * size limit, the limit on the product of earlier dimensions, and the total-size cap. It then runs
 * initSliceParams and initConcatParamsDefault, and the limits must come first because slicing
 * reads them. Slicing is decided once on the main shape given by the size constraint. Every input
 * and output port then gets per-dimension slices derived from that main plan by the size
 * constraint.
 */
package converter.stages.general.sizesconstrainsremovialconverters.box;

import dsp.common.Calc;
import dsp.common.Tuple2;
import dsp.common.chip.ChipSettings;
import dsp.etdmodel.newboxes.api.SliceParams;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DGenericSliceAndConcatParams extends DSlicesAndConcatsParamsBase {

    static final public int MAX_DIM_SIZE_PADDING = ChipSettings.COPY_MAX_DIM_SIZE_PADDING;
    static final public int MAX_DIM_SIZE_NO_PADDING = ChipSettings.COPY_MAX_DIM_SIZE_NO_PADDING;
    static final public int MAX_INC_SIZE = ChipSettings.COPY_MAX_INC_SIZE;
    static final public int MAX_TOTAL_SIZE = ChipSettings.COPY_MAX_TOTAL_SIZE;
    /**
     * Not read in this class; the total-size subclass uses it as its element-count cap.
     */
    protected int maxTotalSize;
    /**
     * Either one value shared by every dimension or one value per dimension index; readers choose
     * by list size, so a one-entry list always acts as a shared limit.
     */
    protected List<Integer> maxIncSizePerDim, maxDimSizePerDim;
    /**
     * Stays null unless the Integer constructor sets it; the multi-process subclass spends it as a
     * slice budget during construction.
     */
    protected Integer numOfRequiredSlices;


    public DGenericSliceAndConcatParams(DSizeConstrainSliceInterface sizeConstrainSliceInterface) {
        super(sizeConstrainSliceInterface.getDBox(),
                sizeConstrainSliceInterface);
        setMaxDimSize(getMaxDimSizeDefualt(sizeConstrainSliceInterface.getPadding()));
        setMaxIncSize(getMaxIncSizeDefualt());
        setMaxTotalSize(MAX_TOTAL_SIZE);
        initSliceParams();
        initConcatParamsDefault(sizeConstrainSliceInterface);
    }

    public DGenericSliceAndConcatParams(DSizeConstrainSliceInterface sizeConstrain, Integer numOfRequiredSlices) {
        super(sizeConstrain.getDBox(), sizeConstrain);
        setMaxDimSize(getMaxDimSizeDefualt(sizeConstrain.getPadding()));
        setMaxIncSize(getMaxIncSizeDefualt());
        setMaxTotalSize(MAX_TOTAL_SIZE);
        // Assigned before initSliceParams because an overriding getMainInputSlicesParams may read
        // it while the object is still being built.
        this.numOfRequiredSlices = numOfRequiredSlices;
        initSliceParams();
        initConcatParamsDefault(sizeConstrain);
    }

    /**
     * Only the total-size cap differs from the defaults here.
     */
    protected DGenericSliceAndConcatParams(DSizeConstrainSliceInterface sizeConstrain, int maxTotalSize) {
        super(sizeConstrain.getDBox(), sizeConstrain);
        setMaxDimSize(getMaxDimSizeDefualt(sizeConstrain.getPadding()));
        setMaxIncSize(getMaxIncSizeDefualt());
        setMaxTotalSize(maxTotalSize);
        initSliceParams();
        initConcatParamsDefault(sizeConstrain);
    }

    public DGenericSliceAndConcatParams(DSizeConstrainSliceInterface sizeConstrain, int maxDimSize, int maxIncSize) {
        super(sizeConstrain.getDBox(), sizeConstrain);
        setMaxDimSize(maxDimSize);
        setMaxIncSize(maxIncSize);
        setMaxTotalSize(MAX_TOTAL_SIZE);
        initSliceParams();
        initConcatParamsDefault(sizeConstrain);
    }

    public DGenericSliceAndConcatParams(DSizeConstrainSliceInterface sizeConstrain, List<Integer> maxDimSize,
                                        int maxIncSize) {
        super(sizeConstrain.getDBox(), sizeConstrain);
        setMaxDimSize(maxDimSize);
        setMaxIncSize(maxIncSize);
        setMaxTotalSize(MAX_TOTAL_SIZE);
        initSliceParams();
        initConcatParamsDefault(sizeConstrain);
    }

    public DGenericSliceAndConcatParams(DSizeConstrainSliceInterface sizeConstrain, int maxDimSize,
                                        List<Integer> maxIncSize) {
        super(sizeConstrain.getDBox(), sizeConstrain);
        setMaxDimSize(maxDimSize);
        setMaxIncSize(maxIncSize);
        setMaxTotalSize(MAX_TOTAL_SIZE);
        initSliceParams();
        initConcatParamsDefault(sizeConstrain);
    }

    public DGenericSliceAndConcatParams(DSizeConstrainSliceInterface sizeConstrain, List<Integer> maxDimSize,
                                        List<Integer> maxIncSize) {
        super(sizeConstrain.getDBox(), sizeConstrain);
        setMaxDimSize(maxDimSize);
        setMaxIncSize(maxIncSize);
        setMaxTotalSize(MAX_TOTAL_SIZE);
        initSliceParams();
        initConcatParamsDefault(sizeConstrain);
    }

    protected void initSliceParams() {
        boolean padding = this.sizeConstrain.getPadding();
        Tuple2<String, List<Integer>> mainPortShape = this.sizeConstrain.getMainShapeToSliceBy();
        Map<Integer, List<SliceParams>> mainInputSlicesParams =
                getMainInputSlicesParams(mainPortShape.first, mainPortShape.second, padding,
                        this.sizeConstrain.getListOfSliceableDims());
        // No dimension needs slicing, so the slice map stays empty and initConcatParamsDefault
        // later returns without adding concats.
        if (mainInputSlicesParams.isEmpty()) {
            return;
        }
        // Every port gets an entry, including ports whose shape differs from the main one; the
        // size constraint decides how each port's dims follow the main plan.
        for (String portName : this.origNode.getInPortsMap().keySet()) {
            DTensorDesc input = (DTensorDesc) this.origNode.getPortData(portName);
            listOfSlicesPerIdxPerInput.put(portName, getInputSlicesParams(portName, mainInputSlicesParams,
                    input.getShape()));
        }
        // Outputs share the map with inputs, keyed by port name, so a name used by both an input
        // and an output keeps only the output's entry.
        for (String portName : this.origNode.getOutPortsMap().keySet()) {
            DTensorDesc output = (DTensorDesc) this.origNode.getPortData(portName);
            listOfSlicesPerIdxPerInput.put(portName, getInputSlicesParams(portName, mainInputSlicesParams,
                    output.getShape()));
        }
    }

    protected List<SliceParams> getSliceParams(int dimIdx, int dimSize, int numOfSlices, int sliceSize,
                                               boolean startSliceFromZero) {
        return SliceParams.getSliceParams(dimSize, numOfSlices, sliceSize, startSliceFromZero);
    }

    /**
     * Walks the dims in order while carrying the products of earlier dims of the pre-slice input
     * and output shapes. A sliceable dim is cut into ones when that product is too large;
     * otherwise it is split into near-equal chunks when it exceeds the size limit or is long
     * enough to share between processes. Dims absent from the result stay whole.
     */
    protected Map<Integer, List<SliceParams>> getMainInputSlicesParams(String mainInputName, List<Integer> mainInputShape
            , boolean padding, List<Integer> sliceableDims) {
        Map<Integer, List<SliceParams>> sliceIdxParamsList = new HashMap<>();
        int currInInc = 1;
        int currOutInc = 1;
        for (int i = 0; i < mainInputShape.size(); i++) {
            // Non-sliceable dims are never cut but still multiply into the running products, so
            // later dims see them.
            if (sliceableDims.indexOf(i) < 0) {
                currInInc *= this.sizeConstrain.getInputShapeBeforeSlices().get(i);
                currOutInc *= this.sizeConstrain.getOutputShapeBeforeSlices().get(i);
                continue;
            }
            int currDim = mainInputShape.get(i);
            int maxDimSize = maxDimSizePerDim.size() > 1 ? maxDimSizePerDim.get(i) : maxDimSizePerDim.get(0);
            boolean sliceDimToOnesCond = sliceDimToOnesCond(i, mainInputShape, currInInc, currOutInc);
            boolean sliceBigDimToSmallerCond = sliceBigDimToSmallerCond(i, mainInputShape);
            boolean sliceForMultyProcessesCond = sliceForMultiProcessesCond(i, mainInputShape);

            int numOfSlices;
            int sliceSize;
            List<SliceParams> sliceIdxParam;
            // Cutting into ones takes priority over the size-based split; for example, a dim of 6
            // becomes 6 slices of size 1.
            if (sliceDimToOnesCond) {
                numOfSlices = currDim;
                sliceSize = currDim / numOfSlices;
                sliceIdxParam = getSliceParams(i, currDim, numOfSlices, sliceSize, false);
                sliceIdxParamsList.put(i, sliceIdxParam);
            } else if (sliceBigDimToSmallerCond || sliceForMultyProcessesCond) {
                int simdSize = ((DTensorDesc) this.origNode.getPortData(mainInputName)).getSimdSize();
                numOfSlices = calcNumOfSlices(maxDimSize, simdSize, currDim);
                // The ceiling keeps every element covered, and the next line trims the count so no
                // slice is empty: 12 slices of a 50-long dim give sliceSize ceil(50/12) = 5, and
                // the count drops to ceil(50/5) = 10.
                sliceSize = (int) Math.ceil(currDim / (double) numOfSlices);
                numOfSlices = Math.min(numOfSlices, (int) Math.ceil(Calc.trustedDiv((double) currDim, sliceSize)));
                sliceIdxParam = getSliceParams(i, currDim, numOfSlices, sliceSize, false);
                sliceIdxParamsList.put(i, sliceIdxParam);
            }
            // The products use the full pre-slice sizes, even for the dim just sliced.
            currInInc *= this.sizeConstrain.getInputShapeBeforeSlices().get(i);
            currOutInc *= this.sizeConstrain.getOutputShapeBeforeSlices().get(i);

        }
        return sliceIdxParamsList;
    }

    /**
     * True when the larger of the input and output products of earlier dims exceeds the increment
     * limit and the dim is not already 1. For example, with a limit of 1000, earlier dims 4 and
     * 300 give 1200, which forces a dim of 6 into six ones.
     */
    protected boolean sliceDimToOnesCond(int dim, List<Integer> InShape, int inInc, int outInc) {
        int maxIncSize = maxIncSizePerDim.size() > 1 ? maxIncSizePerDim.get(dim) : maxIncSizePerDim.get(0);
        int currDim = InShape.get(dim);
        int currInc = Math.max(inInc, outInc);
        return currInc > maxIncSize && currDim != 1;
    }

    protected boolean sliceBigDimToSmallerCond(int dim, List<Integer> inShape) {
        int maxDimSize = maxDimSizePerDim.size() > 1 ? maxDimSizePerDim.get(dim) : maxDimSizePerDim.get(0);
        int currDim = inShape.get(dim);
        return currDim > maxDimSize;
    }

    /**
     * Fires only for dims longer than 40 and only when the chip runs more than one process.
     */
    protected boolean sliceForMultiProcessesCond(int dim, List<Integer> inShape) {
        int numOfProcesses = ChipSettings.NUM_OF_PROCESS;
        int minThresholdForMultiProcess = 40;
        int currDim = inShape.get(dim);
        return currDim > minThresholdForMultiProcess && numOfProcesses > 1;
    }

    /**
     * Puts a key for every dim index of the port shape, sliced or not; each list comes from the
     * size constraint given the main plan.
     */
    protected Map<Integer, List<SliceParams>> getInputSlicesParams(String inputName,
                                                                   Map<Integer, List<SliceParams>> mainInputSlicesParams,
                                                                   List<Integer> inputShape) {
        Map<Integer, List<SliceParams>> sliceIdxParamsList = new HashMap<>();
        for (int i = 0; i < inputShape.size(); i++) {
            sliceIdxParamsList.put(i,
                    sizeConstrain.getInputSliceSizeInRelationToMainShape(inputName, inputShape, mainInputSlicesParams,
                            i));
        }
        return sliceIdxParamsList;
    }

    /**
     * A one-entry list, so the default limit applies to every dim.
     */
    public static List<Integer> getMaxIncSizeDefualt() {
        List<Integer> maxIncSizePerDim = new ArrayList<>();
        maxIncSizePerDim.add(MAX_INC_SIZE);
        return maxIncSizePerDim;
    }

    /**
     * Copies the caller's list, so later changes to it do not affect this object.
     */
    protected void setMaxIncSize(List<Integer> maxIncSize) {
        this.maxIncSizePerDim = new ArrayList<>(maxIncSize);
    }

    protected void setMaxTotalSize(int maxTotalSize) {
        this.maxTotalSize = maxTotalSize;
    }

    protected void setMaxDimSize(List<Integer> maxDimSize) {
        this.maxDimSizePerDim = new ArrayList<>(maxDimSize);
    }

    public void setMaxDimSize(int maxDimSize) {
        this.maxDimSizePerDim = new ArrayList<>();
        this.maxDimSizePerDim.add(maxDimSize);
    }

    void setMaxIncSize(int maxIncSize) {
        this.maxIncSizePerDim = new ArrayList<>();
        this.maxIncSizePerDim.add(maxIncSize);
    }

    /**
     * Padding selects the padded limit; the single entry is shared by all dims.
     */
    public static List<Integer> getMaxDimSizeDefualt(boolean padding) {
        List<Integer> maxDimSizePerDim = new ArrayList<>();
        maxDimSizePerDim.add(padding ? MAX_DIM_SIZE_PADDING : MAX_DIM_SIZE_NO_PADDING);
        return maxDimSizePerDim;
    }

    public static int calcNumOfSlices(final int maxDimSize, final int simdSize, final int currDimSize) {
        // the number of slices is the smallest multiple of numOfProcesses
        // for which each slice fits within maxSliceSize
        int numOfProcesses = ChipSettings.NUM_OF_PROCESS;
        int numOfSlices = numOfProcesses;
        // Keeps simdSize of headroom when the limit allows it. With maxDimSize 32, simdSize 8,
        // currDimSize 100 and 4 processes, maxSliceSize is 24; 4 slices give 25 > 24, 8 slices
        // give 13, so 8 is returned.
        int maxSliceSize = maxDimSize > simdSize ? maxDimSize - simdSize : maxDimSize;
        while (Math.ceil(currDimSize / (double) numOfSlices) > maxSliceSize) {
            numOfSlices += numOfProcesses;
        }
        return numOfSlices;
    }
}
