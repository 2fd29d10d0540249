/*
 * Describes a reduction block with one input tensor and a lut port. Its settings are stored as
 * named params, calcOutputShape derives the reduced output mantissa and exponent shapes from them,
 * and toTdBox hands the ports and settings to a ReduceTdb. Constructors must call setParams before
 * calcOutputShape, since the shape depends on the dims list, keepDims, function name and SIMD
 * index. The memory-constraint index from the superclass can reset the batch dim and rescale the
 * SIMD dim of the output.
 */
package converter.stages.sb.blocks;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.ReduceTdb;

import java.util.ArrayList;
import java.util.List;

public class ReduceSb extends SizeConstrainShapeBox {
    /**
     * These are param keys shared by setParams and the getters. The SIMD index and original SIMD
     * size use the literal keys "simdInIdx" and "simdInLogicSize".
     */
    public static String dimsList = "dimsList";
    public static String keepDims = "keepDims";
    public static String expIn = "expIn";
    public static String expOut = "expOut";
    public static String expNF = "expNF";
    public static String normFactor = "normFactor";
    public static String nofElementsSum = "nofElementsSum";
    public static String nofVectorsSum = "nofVectorsSum";
    public static String unsigned = "unsigned";
    public static String funcName = "funcName";

    public static String lutPort = "lut";
   

    public ReduceSb(String tag, SbData input, SbData lut, List<Integer> dimsList, boolean keepDims, int expIn, int expOut, int expNF,
            int normFactor, int nofElementsSum, int nofVectorsSum, boolean unsigned, String funcName, int simd, int origSimdSize) {
        super(tag, 1, 1, SizeConstrainShapeBox.MultiInputsType.GENERIC, false);
        setParams(dimsList, keepDims, expIn, expOut, expNF, normFactor, nofElementsSum, nofVectorsSum, unsigned, funcName,
                simd, origSimdSize);
        // Params are set before the ports because calcOutputShape below reads them. The output
        // starts as an empty SbData and is replaced there.
        setInPort(this.getInPortName(), input);
        setInPort(lutPort, lut);
        setOutPort(this.getOutPortName(), new SbData());
        calcOutputShape();
    }

    public ReduceSb(ReduceSb other) {
        super(other);
        // Copies the settings by storing each of other's getter values again under the same keys
        // after super(other).
        setParams(other.getDimsList(), other.getKeepDims(), other.getExpIn(), other.getExpOut(),
                other.getExpNF(), other.getNormFactor(), other.getNofElementsSum(),
                other.getNofVectorsSum(), other.getUnsigned(), other.getFuncName(), other.getSimdIdx(), other.getSimdOrigSize());
    }

    @Override
    public ReduceSb copy() {
        return new ReduceSb(this);
    }

    @Override
    public void calcOutputShape() {
        // Dim 0 is never reduced. With keepDims a reduced dim becomes 1; otherwise it is marked and
        // all marks are removed after the loop, so every entry indexes the input shape.
        List<Integer> outShape = new ArrayList<>(getInPortData(0).getMant().getDimSizes());
        // For input [1, 8, 8, 32] and dimsList [1, 2], keepDims gives [1, 1, 1, 32] and no
        // keepDims gives [1, 32]. A dim outside the input's rank makes set throw
        // IndexOutOfBoundsException.
        for (int dim : getDimsList()) {
            if (dim == 0)
                continue;
            if (getKeepDims()) {
                outShape.set(dim, 1);
            } else {
                outShape.set(dim, -1);
            }
        }
        outShape.removeIf(size -> size == -1);
        // The exponent shape has the output's rank, with 1 everywhere except dim 0.
        List<Integer> expDimSizes = Calc.getConstList(outShape.size(), 1);
        expDimSizes.set(0, getInPortData(0).getDimSizes(0)); // In case we keep the batch dim, the input exp batch dim is
                                                                   // different
        if (!getFuncName().equals("Max") && !getFuncName().equals("L2Norm")
                && getMemConstraintsIdx() == ReduceTdb.MEM_CONSTRAINTS_IN_L2_OUT_L1) {
            // Except for Max and L2Norm, the L2-in/L1-out constraint fixes the batch dim at 8 and
            // multiplies the SIMD dim by 4, e.g. 16 becomes 64. The SIMD index addresses the
            // output after the reduced dims were removed, so it must be below the new rank.
            outShape.set(0, 8);
            outShape.set(getSimdIdx(), outShape.get(getSimdIdx()) * 4);
            expDimSizes.set(0, 8);
        }
        if (!getFuncName().equals("Max") && !getFuncName().equals("L2Norm")
                && getMemConstraintsIdx() == ReduceTdb.MEM_CONSTRAINTS_IN_L1_OUT_L2) {
            // The L1-in/L2-out constraint fixes the batch dim at 32 and divides the SIMD dim by 4
            // with integer division and a floor of 1, so 16 becomes 4 and 2 becomes max(1, 0) = 1.
            outShape.set(0, 32);
            outShape.set(getSimdIdx(), Math.max(1, outShape.get(getSimdIdx()) / 4));
            expDimSizes.set(0, 32);
        }
        SbData output = new SbData(new Shape(outShape), new Shape(expDimSizes));
        setOutPort(getOutPortName(), output);
    }

    public List<Integer> getDimsList() {
        return getParamData(dimsList).getIntList();
    }

    public boolean getKeepDims() {
        return getParamData(keepDims).getBoolean();
    }

    public int getExpIn() {
        return getParamData(expIn).getInt();
    }

    public int getExpOut() {
        return getParamData(expOut).getInt();
    }

    public int getExpNF() {
        return getParamData(expNF).getInt();
    }

    public int getNormFactor() {
        return getParamData(normFactor).getInt();
    }

    public int getSimdIdx() {
        return getParamData("simdInIdx").getInt();
    }
    public int getSimdOrigSize() {
        return getParamData("simdInLogicSize").getInt();
    }

    public String getFuncName() {
        return getParamData(funcName).toString();
    }

    public int getNofElementsSum() {
        return getParamData(nofElementsSum).getInt();
    }

    public int getNofVectorsSum() {
        return getParamData(nofVectorsSum).getInt();
    }

    public boolean getUnsigned() {
        return getParamData(unsigned).getBoolean();
    }

    /**
     * Stores all settings under their keys. funcName and the two SIMD values are wrapped in Param
     * explicitly, and the rest are passed as they are.
     */
    public void setParams(List<Integer> dimsList, boolean keepDims, int expIn, int expOut, int expNF,
            int normFactor, int nofElementsSum, int nofVectorsSum, boolean unsigned, String funcName, int simdIdx, int simdInOrigSize) {
        setParamData(ReduceSb.dimsList, dimsList);
        setParamData(ReduceSb.keepDims, keepDims);
        setParamData(ReduceSb.expIn, expIn);
        setParamData(ReduceSb.expOut, expOut);
        setParamData(ReduceSb.expNF, expNF);
        setParamData(ReduceSb.normFactor, normFactor);
        setParamData(ReduceSb.nofElementsSum, nofElementsSum);
        setParamData(ReduceSb.nofVectorsSum, nofVectorsSum);
        setParamData(ReduceSb.unsigned, unsigned);
        setParamData(ReduceSb.funcName, new Param(funcName));
        setParamData("simdInIdx", new Param(simdIdx));

        setParamData("simdInLogicSize", new Param(simdInOrigSize));
    }

    /**
     * Changes only the list; the output shape follows only after calcOutputShape is called again.
     */
    public void setDimsList(List<Integer> dimsList) {
        setParamData(ReduceSb.dimsList, dimsList);
    }

    @Override
    public ReduceTdb toTdBox() {
        // Passes the lut port descriptor between input and output, plus the memory-constraint
        // index that the output shape was adjusted for.
        ReduceTdb ReduceTdb = new ReduceTdb(getTag(), new EtensorDescriptor(getInPortData(0)), new EtensorDescriptor((SbData)this.getPortData(lutPort)),
                new EtensorDescriptor(getOutPortData()), getDimsList(),
                getKeepDims(), getExpIn(), getExpOut(), getExpNF(), getNormFactor(),
                getNofElementsSum(), getNofVectorsSum(), getMemConstraintsIdx(),
                getFuncName(), getUnsigned(), getSimdIdx(), getSimdOrigSize());

        return ReduceTdb;
    }
}
