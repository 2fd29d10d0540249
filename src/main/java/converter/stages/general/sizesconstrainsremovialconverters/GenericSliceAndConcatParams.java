/*
 * Works out, for a node whose tensors break chip copy limits, which dims to slice and how, keyed
 * by port name and then by dim index. Each constructor first fixes the limits: max dim size, max
 * increment and max total size, each given per dim or as one value for all dims. Only then does it
 * call initSliceParams. That method derives slices for the main shape and maps them onto every in
 * and out port through the size constraint. Subclasses replace getMainInputSlicesParams to choose
 * slices differently while keeping this flow.
 */
package converter.stages.general.sizesconstrainsremovialconverters;

import converter.stages.sb.blocks.SizeConstrainSliceInterface;

import dsp.common.SbData;
import dsp.common.chip.ChipSettings;
import dsp.etdmodel.newboxes.api.SliceParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GenericSliceAndConcatParams extends SlicesAndConcatsParamsBase {

  /**
   * Default limits come from ChipSettings; which dim limit applies depends on whether the
   * constraint pads.
   */
  public static final int MAX_DIM_SIZE_PADDING = ChipSettings.COPY_MAX_DIM_SIZE_PADDING;
  public static final int MAX_DIM_SIZE_NO_PADDING = ChipSettings.COPY_MAX_DIM_SIZE_NO_PADDING;
  public static final int MAX_INC_SIZE = ChipSettings.COPY_MAX_INC_SIZE;
  public static final int MAX_TOTAL_SIZE = ChipSettings.COPY_MAX_TOTAL_SIZE;

  protected int maxTotalSize;
  /**
   * In both per-dim limit lists, one element means that value holds for every dim; a longer list
   * is indexed by dim.
   */
  protected List<Integer> maxIncSizePerDim;
  protected List<Integer> maxDimSizePerDim;
  /**
   * The slice budget is set only by the constructor that takes it and stays null in the others; an
   * override may read it during initSliceParams.
   */
  protected Integer numOfRequiredSlices;

  public GenericSliceAndConcatParams(SizeConstrainSliceInterface sizeConstrainSliceInterface) {
    super(sizeConstrainSliceInterface.getShapeBox(), sizeConstrainSliceInterface);

    setMaxDimSize(getMaxDimSizeDefualt(sizeConstrainSliceInterface.getPadding()));
    setMaxIncSize(getMaxIncSizeDefualt());
    setMaxTotalSize(MAX_TOTAL_SIZE);
    // The limits must already be set here, because the slice computation reads them.
    initSliceParams();
    initConcatParamsDefault(sizeConstrainSliceInterface);
  }

  public GenericSliceAndConcatParams(
      SizeConstrainSliceInterface sizeConstrain, Integer numOfRequiredSlices) {
    super(sizeConstrain.getShapeBox(), sizeConstrain);

    setMaxDimSize(getMaxDimSizeDefualt(sizeConstrain.getPadding()));
    setMaxIncSize(getMaxIncSizeDefualt());
    setMaxTotalSize(MAX_TOTAL_SIZE);
    // This is assigned before initSliceParams so that an override reading the budget sees it
    // during construction.
    this.numOfRequiredSlices = numOfRequiredSlices;
    initSliceParams();
    initConcatParamsDefault(sizeConstrain);
  }

  protected GenericSliceAndConcatParams(
      SizeConstrainSliceInterface sizeConstrain, int maxTotalSize) {
    super(sizeConstrain.getShapeBox(), sizeConstrain);

    setMaxDimSize(getMaxDimSizeDefualt(sizeConstrain.getPadding()));
    setMaxIncSize(getMaxIncSizeDefualt());
    setMaxTotalSize(maxTotalSize);
    initSliceParams();
    initConcatParamsDefault(sizeConstrain);
  }

  public GenericSliceAndConcatParams(
      SizeConstrainSliceInterface sizeConstrain, int maxDimSize, int maxIncSize) {
    super(sizeConstrain.getShapeBox(), sizeConstrain);

    setMaxDimSize(maxDimSize);
    setMaxIncSize(maxIncSize);
    setMaxTotalSize(MAX_TOTAL_SIZE);
    initSliceParams();
    initConcatParamsDefault(sizeConstrain);
  }

  public GenericSliceAndConcatParams(
      SizeConstrainSliceInterface sizeConstrain, List<Integer> maxDimSize, int maxIncSize) {
    super(sizeConstrain.getShapeBox(), sizeConstrain);

    setMaxDimSize(maxDimSize);
    setMaxIncSize(maxIncSize);
    setMaxTotalSize(MAX_TOTAL_SIZE);
    initSliceParams();
    initConcatParamsDefault(sizeConstrain);
  }

  public GenericSliceAndConcatParams(
      SizeConstrainSliceInterface sizeConstrain, int maxDimSize, List<Integer> maxIncSize) {
    super(sizeConstrain.getShapeBox(), sizeConstrain);

    setMaxDimSize(maxDimSize);
    setMaxIncSize(maxIncSize);
    setMaxTotalSize(MAX_TOTAL_SIZE);
    initSliceParams();
    initConcatParamsDefault(sizeConstrain);
  }

  public GenericSliceAndConcatParams(
      SizeConstrainSliceInterface sizeConstrain,
      List<Integer> maxDimSize,
      List<Integer> maxIncSize) {
    super(sizeConstrain.getShapeBox(), sizeConstrain);

    setMaxDimSize(maxDimSize);
    setMaxIncSize(maxIncSize);
    setMaxTotalSize(MAX_TOTAL_SIZE);
    initSliceParams();
    initConcatParamsDefault(sizeConstrain);
  }

  protected void initSliceParams() {
    boolean padding = sizeConstrain.getPadding();
    List<Integer> mainPortShape = sizeConstrain.getMainShapeToSliceBy();
    Map<Integer, List<SliceParams>> mainInputSlicesParams =
        getMainInputSlicesParams(
            mainPortShape, padding, sizeConstrain.getListOfSliceableDims());
    // When there is nothing to slice, the per-port map is left untouched.
    if (mainInputSlicesParams.isEmpty()) {
      return;
    }

    // Each port gets an entry for every dim from 1, mapped from the main slices by the size
    // constraint; the cast assumes the port data is SbData.
    for (String portName : origNode.getInPortsMap().keySet()) {
      SbData input = (SbData) origNode.getPortData(portName);
      this.listOfSlicesPerIdxPerInput.put(
          portName,
          getInputSlicesParams(
              portName, mainInputSlicesParams, input.getMant().getDimSizes()));
    }

    // Outputs go into the same map as inputs, keyed by port name, so an output named like an input
    // would replace its entry.
    for (String portName : origNode.getOutPortsMap().keySet()) {
      SbData output = (SbData) origNode.getPortData(portName);
      this.listOfSlicesPerIdxPerInput.put(
          portName,
          getInputSlicesParams(
              portName, mainInputSlicesParams, output.getMant().getDimSizes()));
    }
  }

  protected List<SliceParams> getSliceParams(
      int dimIdx,
      int dimSize,
      int numOfSlices,
      int sliceSize,
      boolean startSliceFromZero) {

    return SliceParams.getSliceParams(dimSize, numOfSlices, sliceSize, startSliceFromZero);
  }

  protected Map<Integer, List<SliceParams>> getMainInputSlicesParams(
      List<Integer> mainInputShape, boolean padding, List<Integer> sliceableDims) {

    // Dim 0 holds the SIMD width and is never sliced. currInInc and currOutInc hold the product of
    // dims 1..i-1 of the pre-slice input and output shapes, which is the increment of dim i.
    Map<Integer, List<SliceParams>> sliceIdxParamsList = new HashMap<Integer, List<SliceParams>>();
    int currInInc = 1;
    int currOutInc = 1;

    for (int i = 1; i < mainInputShape.size(); i++) {
      // A non-sliceable dim only grows the increments.
      if (sliceableDims.indexOf(i) < 0) {
        currInInc *= sizeConstrain.getInputShapeBeforeSlices().get(i);
        currOutInc *= sizeConstrain.getOutputShapeBeforeSlices().get(i);

      } else {

        int currDim = mainInputShape.get(i);
        int maxDimSize =
            (maxDimSizePerDim.size() > 1) ? maxDimSizePerDim.get(i) : maxDimSizePerDim.get(0);
        boolean sliceDimToOnesCond = sliceDimToOnesCond(i, mainInputShape, currInInc, currOutInc);
        boolean sliceBigDimToSmallerCond = sliceBigDimToSmallerCond(i, mainInputShape);

        // When the increment already exceeds the limit, the dim is cut into size-1 slices, and
        // this case wins over the big-dim case; for example, currDim 4 gives 4 slices of size 1.
        if (sliceDimToOnesCond) {
          int numOfSlices = currDim;
          int sliceSize = currDim / numOfSlices;
          List<SliceParams> sliceIdxParam =
              getSliceParams(i, currDim, numOfSlices, sliceSize, false);
          sliceIdxParamsList.put(i, sliceIdxParam);

        } else if (sliceBigDimToSmallerCond) {
          int simdSize = mainInputShape.get(0);
          // The slice leaves room for one SIMD width when the limit allows it: maxDimSize 64,
          // simdSize 16 and currDim 100 give sliceSize 48 and ceil(100/48) = 3 slices.
          int sliceSize = (maxDimSize > simdSize) ? maxDimSize - simdSize : maxDimSize;
          int numOfSlices = (int) Math.ceil(currDim / (double) sliceSize);
          List<SliceParams> sliceIdxParam =
              getSliceParams(i, currDim, numOfSlices, sliceSize, false);
          sliceIdxParamsList.put(i, sliceIdxParam);
        }

        // The increments are updated after the decision, so each dim is judged only by the
        // pre-slice sizes of the dims before it.
        currInInc *= sizeConstrain.getInputShapeBeforeSlices().get(i);
        currOutInc *= sizeConstrain.getOutputShapeBeforeSlices().get(i);
      }
    }
    return sliceIdxParamsList;
  }

  /**
   * True when the larger of the input and output increments exceeds this dim's max increment and
   * the dim is not already 1.
   */
  protected boolean sliceDimToOnesCond(int dim, List<Integer> InShape, int inInc, int outInc) {

    int maxIncSize = (maxIncSizePerDim.size() > 1) ? maxIncSizePerDim.get(dim) : maxIncSizePerDim.get(0);
    int currDim = InShape.get(dim);
    int currInc = Math.max(inInc, outInc);

    return (currInc > maxIncSize && currDim != 1);
  }

  /**
   * True when this dim of the main shape is larger than its max dim size.
   */
  protected boolean sliceBigDimToSmallerCond(int dim, List<Integer> inShape) {

    int maxDimSize = (maxDimSizePerDim.size() > 1) ? maxDimSizePerDim.get(dim) : maxDimSizePerDim.get(0);
    int currDim = inShape.get(dim);

    return (currDim > maxDimSize);
  }

  /**
   * Returns one entry per dim from 1 of this port's own shape, including dims the main map leaves
   * unsliced; the size constraint supplies each entry.
   */
  protected Map<Integer, List<SliceParams>> getInputSlicesParams(
      String inputName,
      Map<Integer, List<SliceParams>> mainInputSlicesParams,
      List<Integer> inputShape) {

    Map<Integer, List<SliceParams>> sliceIdxParamsList = new HashMap<Integer, List<SliceParams>>();

    for (int i = 1; i < inputShape.size(); i++) {
      sliceIdxParamsList.put(
          i,
          sizeConstrain.getInputSliceSizeInRelationToMainShape(
              inputName, inputShape, mainInputSlicesParams, i));
    }
    return sliceIdxParamsList;
  }

  /**
   * A single-element list, so the default increment limit applies to every dim.
   */
  public static List<Integer> getMaxIncSizeDefualt() {
    List<Integer> maxIncSizePerDim = new ArrayList<Integer>();
    maxIncSizePerDim.add(MAX_INC_SIZE);
    return maxIncSizePerDim;
  }

  /**
   * Copies the list, so later changes to the caller's list do not alter the limits.
   */
  protected void setMaxIncSize(List<Integer> maxIncSize) {
    this.maxIncSizePerDim = new ArrayList<Integer>(maxIncSize);
  }

  protected void setMaxTotalSize(int maxTotalSize) {
    this.maxTotalSize = maxTotalSize;
  }

  protected void setMaxDimSize(List<Integer> maxDimSize) {
    this.maxDimSizePerDim = new ArrayList<Integer>(maxDimSize);
  }

  /**
   * The scalar forms wrap the value in a one-element list, meaning the same limit for every dim.
   */
  public void setMaxDimSize(int maxDimSize) {
    this.maxDimSizePerDim = new ArrayList<Integer>();
    this.maxDimSizePerDim.add(maxDimSize);
  }

  void setMaxIncSize(int maxIncSize) {
    this.maxIncSizePerDim = new ArrayList<Integer>();
    this.maxIncSizePerDim.add(maxIncSize);
  }

  /**
   * Picks the padded or unpadded dim limit as one value for all dims.
   */
  public static List<Integer> getMaxDimSizeDefualt(boolean padding) {
    List<Integer> maxDimSizePerDim = new ArrayList<Integer>();
    maxDimSizePerDim.add(padding ? MAX_DIM_SIZE_PADDING : MAX_DIM_SIZE_NO_PADDING);
    return maxDimSizePerDim;
  }
}
