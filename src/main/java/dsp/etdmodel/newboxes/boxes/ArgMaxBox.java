/*
 * Reads the input descriptor once at construction to set the params that describe the SIMD axis
 * before and after the arg max. calcOutDesc turns these params into the output shape and logic
 * info. After slicing, setSlicedSbCalcOutputParams rewrites the same params, and toTdbox passes
 * them to ArgMaxTdb, so the params are the state all these steps share.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.etdmodel.boxes.ArgMaxTdb;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Index of the maximum along argMaxDim. The indices are 16-bit, so along the SIMD axis the
 * output holds the input's elements in vectors of 16; the reduced dim becomes 1.
 */
public class ArgMaxBox extends SizeConstrainBox {
    public static String argMaxDimName = "argMaxDim";
    private static final int OUT_SIMD = 16;

    public ArgMaxBox(String tag, DTensorDesc in, int argMaxDim) {
        super(tag, 1, 1, MultiInputsType.GENERIC, false);
        // The descriptor is held itself, not copied. The SIMD params come from its shape at this
        // point and change later only through setSlicedSbCalcOutputParams.
        setInPort(getInPortName(), in);
        int simdIdx = in.getSimdFirstDim();
        int inSimdLogicSize = in.getLogicSize(simdIdx);
        setParamData("simdInLogicSize", inSimdLogicSize);
        setParamData(argMaxDimName, argMaxDim);
        setParamData("simdInIdx", simdIdx);
        // For 100 lanes, ceil(100 / 16) gives 7 output vectors.
        setParamData("simdOutPhySize", (int) Math.ceil((double) inSimdLogicSize / OUT_SIMD));
        // two 16-bit vectors per 8-bit input vector, less the vectors of the indices: 8 - 7 = 1
        // for 100 lanes
        setParamData("numToAddWhenMovingFrom8bTo16b",
                (int) (2 * Math.ceil(inSimdLogicSize / 32.) - Math.ceil(inSimdLogicSize / 16.)));
        // This must run last, because calcOutDesc reads the params set above.
        calcOutDesc();
    }

    public ArgMaxBox(ArgMaxBox other) {
        super(other);
    }

    @Override
    public ArgMaxBox copy() {
        return new ArgMaxBox(this);
    }

    public int getArgMaxDim() {
        return getParamData(argMaxDimName).getInt();
    }

    private int getSimdIdx() {
        return getParamData("simdInIdx").getInt();
    }

    private int getSimdDimOriginSize() {
        return getParamData("simdOutPhySize").getInt();
    }

    private int getInSimdDimOriginSize() {
        return getParamData("simdInLogicSize").getInt();
    }

    @Override
    public void calcOutDesc() {
        // With no input shape yet, the output is left as it is.
        if (isUnset(getInPortData(0))) {
            return;
        }
        DTensorDesc in = getInPortData(0);
        int simdIdx = getSimdIdx();
        List<Integer> outShape = new ArrayList<>(in.getShape());
        outShape.set(getArgMaxDim(), 1);
        int lastVecNofElements = 1;
        // When the reduction runs along the SIMD axis, that dim stays 1 with one element.
        // Otherwise it holds simdOutPhySize vectors, the last holding what is left: 100 lanes in 7
        // vectors gives 100 - 6*16 = 4.
        if (getArgMaxDim() != simdIdx) {
            outShape.set(simdIdx, getSimdDimOriginSize());
            lastVecNofElements = getInSimdDimOriginSize() - (getSimdDimOriginSize() - 1) * OUT_SIMD;
        }
        List<DSimdAxis> simdAxes = new ArrayList<>();
        simdAxes.add(new DSimdAxis(simdIdx, lastVecNofElements, OUT_SIMD, outShape.get(simdIdx)));
        List<Integer> zeros = Collections.nCopies(outShape.size(), 0);
        // With a null quantization source, only an unset bit width is filled, as 256 / 16 = 16.
        setOutDesc(getOutPortName(), outShape, new DLogicInfo(simdAxes, zeros, zeros), null);
    }

    /**
     * After slicing along the SIMD axis: the output vectors and the logic size of the input of
     * this slice. The last slice takes what is left.
     */
    public void setSlicedSbCalcOutputParams(Map<String, DBox1In1Out> sliceList, int dim, int shapeBoxNum,
                                            int totalNumOfShapeBoxes, int newSliceSize, int newOutputSimdDimSizeNonLast) {
        // Slicing along any other dim leaves the SIMD params unchanged.
        if (dim != getSimdIdx()) {
            return;
        }
        // The input's vector size is read from the out port of the slice box feeding this box's
        // input.
        int inSimdSize = sliceList.get(getInPortName()).getOutPort().getSimdSize();
        int newInSimdOrigSize = getInSimdDimOriginSize();
        int newOutputSimdDimSize;
        // A slice that is not the last takes the given output size, no correction, and only full
        // input vectors. For the last slice of 2 vectors of 32 lanes out of 100: the correction is
        // 2*4 - 7 = 1, the output is 2*2 - 1 = 3 vectors, and the logic size is 1*32 + 4 = 36.
        if (shapeBoxNum < totalNumOfShapeBoxes) {
            newOutputSimdDimSize = newOutputSimdDimSizeNonLast;
            setParamData("numToAddWhenMovingFrom8bTo16b", 0);
            newInSimdOrigSize = newSliceSize * inSimdSize;
        } else {
            int res = getParamData("numToAddWhenMovingFrom8bTo16b").getInt();
            newOutputSimdDimSize = newSliceSize * 2 - res;
            int numOfFullVectors = (newInSimdOrigSize % inSimdSize == 0) ? newSliceSize : newSliceSize - 1;
            newInSimdOrigSize = numOfFullVectors * inSimdSize + newInSimdOrigSize % inSimdSize;
        }
        setParamData("simdOutPhySize", newOutputSimdDimSize);
        setParamData("simdInLogicSize", newInSimdOrigSize);
    }

    @Override
    public ArgMaxTdb toTdbox() {
        // Because toTdbox is overridden, the inherited toTdboxSg yields a single ArgMaxTdb built
        // from the current params.
        return new ArgMaxTdb(getTag(), etensorDesc(getInPortName()), etensorDesc(getOutPortName()), getArgMaxDim(),
                getSimdIdx(), getSimdDimOriginSize(), getInSimdDimOriginSize());
    }
}
