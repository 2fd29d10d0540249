/*
 * Describes a batch-norm shape box with one input tensor, five constant tensors (gamma, beta,
 * mulShift, betaShift, ststMlShift) and three integer parameters, whose output takes its mantissa
 * and exponent shapes from the input. The constructor wires the ports, records the input and
 * output dim sizes as given, then recomputes the output port from the input. Uniting splits the
 * input dims after dim 0 into a leading run where gamma has size 1 and the rest, and keeps both
 * recorded size lists in step with each unite. Slicing offers every input dim and uses either the
 * input or the ststMlShift shape as the main shape, depending on a flag. toTdBox packs every port
 * descriptor and parameter into a BatchNormOptTdb.
 */
package converter.stages.sb.blocks;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.BatchNormOptTdb;
import dsp.etdmodel.newboxes.api.NewShapeParams;
import dsp.etdmodel.newboxes.api.SliceParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class BatchNormOptSb extends ShapeBox implements SizeConstrainSliceInterface, SizeConstrainShapeInterface {

    // port defines
    public static final String inputPort = "input";
    public static final String gammaPort = "gamma";
    public static final String betaPort = "beta";
    public static final String mulShiftPort = "mulShift";
    public static final String betaShiftPort = "betaShift";
    public static final String ststMlShiftPort = "ststMlShift";
    public static final String outputPort = "output";
    // parameters defines
    public static final String reluThrParam = "reluThr";
    public static final String ofmapExpParam = "ofmapExp";
    public static final String ifmapExpParam = "ifmapExp";
    /**
     * Taken from the input mantissa at construction and replaced on each updateListsAfterUnite
     * call; slicing here never changes it.
     */
    private List<Integer> inputShapeBeforeSlices;
    private List<Integer> outputShapeBeforeSlices;
    /**
     * When true, getMainShapeToSliceBy returns the ststMlShift port's shape instead of the
     * input's, which changes how every other input is compared in
     * getInputSliceSizeInRelationToMainShape.
     */
    private boolean sliceMainShapeToStsShift = false;


    public BatchNormOptSb(String tag, SbData input, SbData gammaConst, SbData betaConst, SbData mulShiftConst,
                          SbData betaShiftConst, SbData ststMlShiftConst, SbData output,
                          int reluThr, int ifmapExp, int ofmapExp) {
        super(tag);
        setInPort(gammaPort, gammaConst);
        setInPort(betaPort, betaConst);
        setInPort(inputPort, input);
        setInPort(mulShiftPort, mulShiftConst);
        setInPort(betaShiftPort, betaShiftConst);
        setInPort(ststMlShiftPort, ststMlShiftConst);
        setOutPort(outputPort, output);
        inputShapeBeforeSlices = input.getMant().getDimSizes();
        // Recorded from the output passed in, before calcOutputShape at the end of the constructor
        // replaces the output port with one derived from the input.
        outputShapeBeforeSlices = output.getMant().getDimSizes();
        setParamData(reluThrParam, reluThr);
        setParamData(ifmapExpParam, ifmapExp);
        setParamData(ofmapExpParam, ofmapExp);
        calcOutputShape();
    }

    public BatchNormOptSb(BatchNormOptSb other) {
        super(other);
        // New lists, so the copy and the original do not hold the same list objects.
        this.inputShapeBeforeSlices = new ArrayList<>(other.getInputShapeBeforeSlices());
        this.outputShapeBeforeSlices = new ArrayList<>(other.getOutputShapeBeforeSlices());
        this.sliceMainShapeToStsShift = other.sliceMainShapeToStsShift;
    }

    @Override
    public BatchNormOptSb copy() {
        return new BatchNormOptSb(this);
    }

    @Override
    public void calcOutputShape() {
        SbData input = (SbData) getPortData(inputPort);
        // The output reuses the input's mantissa and exponent Shape objects, so batch norm never
        // changes the tensor shape here.
        SbData output = new SbData(input.getMant(), input.getExp());
        setOutPort(outputPort, output);
    }

    @Override
    public BatchNormOptTdb toTdBox() {
        BatchNormOptTdb tdbox = new BatchNormOptTdb(getTag(),
                new EtensorDescriptor((SbData) getPortData(inputPort)),
                new EtensorDescriptor((SbData) getPortData(gammaPort)),
                new EtensorDescriptor((SbData) getPortData(betaPort)),
                new EtensorDescriptor((SbData) getPortData(mulShiftPort)),
                new EtensorDescriptor((SbData) getPortData(betaShiftPort)),
                new EtensorDescriptor((SbData) getPortData(ststMlShiftPort)),
                new EtensorDescriptor((SbData) getPortData(outputPort)),
                getParamData(reluThrParam).getInt(), getParamData(ifmapExpParam).getInt(),
                getParamData(ofmapExpParam).getInt());
        return tdbox;
    }

    @Override
    public List<Integer> getInputShapeBeforeSlices() {
        return this.inputShapeBeforeSlices;
    }

    @Override
    public List<Integer> getOutputShapeBeforeSlices() {
        return this.outputShapeBeforeSlices;
    }

    @Override
    public boolean getPadding() {
        return false;
    }

    @Override
    public ShapeBox getShapeBox() {
        return this;
    }

    @Override
    public List<List<Integer>> getListOfUnitableDims() {
        int numOfDims = ((SbData) getPortData(inputPort)).getMant().getNumOfDim();
        Shape gammaShape = ((SbData) getPortData(gammaPort)).getMant();
        int i = 1;
        List<Integer> bcDimsList = new ArrayList<>();
        // Example: a 4-dim input with gamma sizes [C,1,1,W] adds dims 1 and 2, stops at dim 3, and
        // returns [[1,2],[3]]; dim 0 is never offered for uniting.
        while (i < numOfDims && gammaShape.getDimSizes(i) == 1) { //starting from dim-idx 1 because channel-1st layouts are expected
            bcDimsList.add(i++);
        }
        List<Integer> fullDimsList = new ArrayList<>();
        for (; i < numOfDims; i++) {
            fullDimsList.add(i);
        }
        return Arrays.asList(bcDimsList, fullDimsList);
    }

    @Override
    public List<Integer> getMainShapeToUniteBy() {
        return ((SbData) getPortData(inputPort)).getMant().getDimSizes();
    }

    @Override
    public NewShapeParams getInputsDimsToUniteInRelationToMainUnite(String inputName, List<Integer> inputShape, NewShapeParams mainInputUnite) {
        // Only the main input takes the main unite params as a copy; the others keep their own
        // shape but receive the same dim pairs.
        if (inputName.equals(inputPort)) {
            return new NewShapeParams(mainInputUnite);
        }
        return new NewShapeParams(inputShape, mainInputUnite.dimsToUniteList);
    }

    @Override
    public void updateListsAfterUnite(NewShapeParams newShapeParams) {
        outputShapeBeforeSlices = updateListAfterUnite(newShapeParams.dimsToUniteList, outputShapeBeforeSlices);
        inputShapeBeforeSlices = updateListAfterUnite(newShapeParams.dimsToUniteList, inputShapeBeforeSlices);
    }

    /**
     * Each pair unites its larger index with the dim before it, and the pairs are applied in list
     * order, so each later index refers to the shape produced by the earlier unions.
     */
    private List<Integer> updateListAfterUnite(List<Tuple2<Integer, Integer>> dimsToUniteList, List<Integer> listToUpdate) {
        List<Integer> updatedList = listToUpdate;
        for (Tuple2<Integer, Integer> dimsToUnite : dimsToUniteList) {
            if (dimsToUnite.first > dimsToUnite.second) {
                updatedList = Shape.uniteDimWithPrev(new Shape(updatedList), dimsToUnite.first).getDimSizes();
            } else {
                updatedList = Shape.uniteDimWithPrev(new Shape(updatedList), dimsToUnite.second).getDimSizes();
            }
        }
        return updatedList;
    }

    @Override
    public List<Integer> getListOfSliceableDims() {
        int numOfDims = ((SbData) getPortData(inputPort)).getMant().getNumOfDim();
        // Every dim of the input is sliceable, with the index list built by Calc.getSequencedList
        // from the input rank.
        return Calc.getSequencedList(numOfDims);
    }

    @Override
    public List<Integer> getMainShapeToSliceBy() {
        if (sliceMainShapeToStsShift) {
            return ((SbData) getPortData(ststMlShiftPort)).getMant().getDimSizes();
        }
        return ((SbData) getPortData(inputPort)).getMant().getDimSizes();
    }

    @Override
    public List<SliceParams> getInputSliceSizeInRelationToMainShape(String inputName, List<Integer> inputShape, Map<Integer, List<SliceParams>> mainInputSlice, int dim) {
        // An input whose size on this dim equals the main shape's follows the main slicing
        // exactly. Otherwise, for a size-1 gamma dim with the main dim split into 4, it gets
        // getSliceParams(1, 4, 1, true). It gets an empty list when the main input is not sliced
        // on that dim.
        if (inputShape.get(dim).equals(getMainShapeToSliceBy().get(dim))) {
            return getMainInputSlicePerDim(mainInputSlice, dim);
        }
        return mainInputSlice.containsKey(dim) ? SliceParams.getSliceParams(1, mainInputSlice.get(dim).size(), 1, true) : new ArrayList<>();
    }

    /**
     * Returns a new list, so a caller that edits the result does not change the main slice map; a
     * dim that is absent gives an empty list.
     */
    protected List<SliceParams> getMainInputSlicePerDim(Map<Integer, List<SliceParams>> mainInputSlice, int dim) {
        if (!mainInputSlice.containsKey(dim)) {
            return new ArrayList<>();
        }
        return new ArrayList<>(mainInputSlice.get(dim));
    }

    /**
     * Must be set before the slicing queries run, because getMainShapeToSliceBy reads the flag on
     * every call.
     */
    public void setSliceMainShapeToStsShift(boolean sliceMainShapeToStsShift) {
        this.sliceMainShapeToStsShift = sliceMainShapeToStsShift;
    }

}
