/*
 * Describes an arg-max step as a shape box. It stores its axis and SIMD sizing in named params,
 * derives the output shape from its single input port, and turns into an ArgMaxTdb that carries
 * the same params. The constructor stores the params and ports before calling calcOutputShape,
 * because that method reads both. When the SIMD dimension is sliced, setSlicedSbCalcOutputParams
 * rewrites the per-slice physical output size and the logical input size.
 */
package converter.stages.sb.blocks;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.ArgMaxTdb;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ArgMaxSb extends SizeConstrainShapeBox {

    /**
     * Param key for the arg-max axis; the other params use literal keys that are shared by the
     * getters and setParams.
     */
    static public String argMaxDimName = "argMaxDim";

    public ArgMaxSb(String tag, SbData input, int argMaxDim, int simdIdx, int originSize, int inSimdDimOriginSize) {
        // argMaxDim and simdIdx are given without the leading SIMD dim
        super(tag, 1, 1, SizeConstrainShapeBox.MultiInputsType.GENERIC, false);
        setParams(argMaxDim, simdIdx, originSize, inSimdDimOriginSize);
        setInPort(getInPortName(), input);
        setOutPort(getOutPortName(), new SbData());
        calcOutputShape();
    }

    public ArgMaxSb(ArgMaxSb other) {
        super(other);
        setParams(other.getArgMaxDim(), other.getsimdIdx(), other.getsimdDimOriginSize(),
                other.getInSimdDimOriginSize());
    }

    @Override
    public ArgMaxSb copy() {
        return new ArgMaxSb(this);
    }

    /**
     * Copies the input mantissa dims, sets the leading SIMD dim to 16, and collapses the arg-max
     * axis to 1, shifting indices by one for the leading dim. When the SIMD axis is a different
     * axis, it is set to simdOutPhySize. For example, input [32, 10, 64] with argMaxDim 0, simdIdx
     * 1 and size 128 gives mantissa [16, 1, 128] and exponent [16, 1, 1].
     */
    @Override
    public void calcOutputShape() {
        List<Integer> outShape = new ArrayList<>(getInPortData(0).getMant().getDimSizes());
        outShape.set(0, 16);
        outShape.set(getArgMaxDim() + 1, 1);
        if (getArgMaxDim() != getsimdIdx())
            outShape.set(getsimdIdx() + 1, getsimdDimOriginSize());

        List<Integer> expDimSizes = Calc.getConstList(outShape.size(), 1);
        expDimSizes.set(0, 16);
        SbData output = new SbData(new Shape(outShape), new Shape(expDimSizes));
        setOutPort(getOutPortName(), output);
    }

    public int getArgMaxDim() {
        return getParamData(argMaxDimName).getInt();
    }

    public int getsimdIdx() {
        return getParamData("simdInIdx").getInt();
    }

    public int getsimdDimOriginSize() {
        return getParamData("simdOutPhySize").getInt();
    }

    public int getInSimdDimOriginSize() {
        return getParamData("simdInLogicSize").getInt();
    }

    public void setParams(int argMaxDim, int simdIdx, int simdDimOriginSize, int inSimdDimOriginSize) {
        setParamData("simdInLogicSize", inSimdDimOriginSize);
        setParamData(argMaxDimName, argMaxDim);
        setParamData("simdInIdx", simdIdx);
        setParamData("simdOutPhySize", simdDimOriginSize);
    }

    public void setSlicedSbCalcOutputParams(Map<String, ShapeBox> sliceSbList, int dim, int shapeBoxNum,
            int totalNumOfShapboxs, int newSliceSize, int newOutputSimdDimSizeNonLast) {

        // Only a slice along the SIMD axis, offset by the leading dim, changes these params;
        // slicing any other dim leaves them as they are.
        if (dim == getsimdIdx() + 1) {

            // Vector length of the sliced input, read from the slice box that feeds this box's
            // input port.
            int inSimdSize = ((SbData) sliceSbList.get(getInPortName()).getPortData(SliceSb.outPort)).getDimSizes(0);
            int newInSimdOrigSize = getParamData("simdInLogicSize").getInt();
            int newOutputSimdDimSize;

            // Non-last slices take the caller's output size, clear the 8b-to-16b correction and
            // take their newSliceSize full vectors as their logical size.
            if (shapeBoxNum < totalNumOfShapboxs) {
                newOutputSimdDimSize = newOutputSimdDimSizeNonLast;
                setParamData("numToAddWhenMovingFrom8bTo16b", 0);
                newInSimdOrigSize = newSliceSize * inSimdSize;
            } else {
                int res = getParamData("numToAddWhenMovingFrom8bTo16b").getInt();
                newOutputSimdDimSize = newSliceSize * 2 - res;
                // the number of full vectors
                int numOfFullVectors = ((newInSimdOrigSize % inSimdSize) == 0) ? newSliceSize : newSliceSize - 1;
                newInSimdOrigSize = (numOfFullVectors * inSimdSize) + (newInSimdOrigSize % inSimdSize);
            }
            // Update new size
            setParamData("simdOutPhySize", newOutputSimdDimSize);
            setParamData("simdInLogicSize", newInSimdOrigSize);

        }

    }

    @Override
    public ArgMaxTdb toTdBox() {
        ArgMaxTdb tdbox = new ArgMaxTdb(getTag(), new EtensorDescriptor(getInPortData(0)),
                new EtensorDescriptor(getOutPortData()), getArgMaxDim(), getsimdIdx(), getsimdDimOriginSize(),
                getInSimdDimOriginSize());
        return tdbox;
    }

}
