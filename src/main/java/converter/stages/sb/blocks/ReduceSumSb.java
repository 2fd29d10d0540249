/*
 * Describes a sum-type reduction block with one input tensor. Its settings live as named params,
 * calcOutputShape derives the reduced output mantissa and exponent shapes, and toTdBox passes the
 * ports and settings to a ReduceSumTdb. setParams must run before calcOutputShape, which reads the
 * dims list, keepDims, function name and SIMD index. The block mirrors ReduceSb without the lut
 * port, and here only Max, not L2Norm, skips the memory-constraint reshaping.
 */
package converter.stages.sb.blocks;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.ReduceSumTdb;

import java.util.ArrayList;
import java.util.List;

public class ReduceSumSb extends SizeConstrainShapeBox {
    /**
     * These are param keys shared by setParams and the getters. The SIMD index and original SIMD
     * size use "simdInIdx" and "simdInLogicSize" directly.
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

    public ReduceSumSb(String tag, SbData input, List<Integer> dimsList, boolean keepDims, int expIn, int expOut, int expNF,
            int normFactor, int nofElementsSum, int nofVectorsSum, boolean unsigned, String funcName, int simd, int origSimdSize) {
        super(tag, 1, 1, SizeConstrainShapeBox.MultiInputsType.GENERIC, false);
        setParams(dimsList, keepDims, expIn, expOut, expNF, normFactor, nofElementsSum, nofVectorsSum, unsigned, funcName, simd, origSimdSize);
        // Params are stored before the ports because calcOutputShape reads them, and that call
        // replaces the empty output SbData.
        setInPort(this.getInPortName(), input);
        setOutPort(this.getOutPortName(), new SbData());
        calcOutputShape();
    }

    public ReduceSumSb(ReduceSumSb other) {
        super(other);
        // Copies the settings by storing other's getter values again under the same keys after
        // super(other).
        setParams(other.getDimsList(), other.getKeepDims(), other.getExpIn(), other.getExpOut(),
                other.getExpNF(), other.getNormFactor(), other.getNofElementsSum(),
                other.getNofVectorsSum(), other.getUnsigned(), other.getFuncName(), other.getSimdIdx(), other.getSimdOrigSize());
    }

    @Override
    public ReduceSumSb copy() {
        return new ReduceSumSb(this);
    }

    @Override
    public void calcOutputShape() {
        // The batch dim (0) is skipped. keepDims leaves a reduced dim as 1; otherwise it is marked
        // and all marks are dropped after the loop, so each entry refers to the input shape.
        List<Integer> outShape = new ArrayList<>(getInPortData(0).getMant().getDimSizes());
        // Example: for input [1, 4, 6, 64], dimsList [0, 3] and keepDims false, dim 0 is skipped
        // and dim 3 is marked, giving [1, 4, 6].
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
        // The exponent shape has the output's rank, with 1 everywhere except the batch dim.
        List<Integer> expDimSizes = Calc.getConstList(outShape.size(), 1);
        expDimSizes.set(0, getInPortData(0).getDimSizes(0)); // In case we keep the batch dim, the input exp batch dim is different

        // Unless the function is Max, the L2-in/L1-out constraint sets the batch dim to 8 and
        // multiplies the SIMD dim by 4, e.g. 3 becomes 12. getSimdIdx indexes the output after the
        // reduced dims were removed, so it must be below that rank.
        if (!getFuncName().equals("Max") && getMemConstraintsIdx() == ReduceSumTdb.MEM_CONSTRAINTS_IN_L2_OUT_L1) {
            outShape.set(0, 8);
            outShape.set(getSimdIdx(), outShape.get(getSimdIdx()) * 4);
            expDimSizes.set(0, 8);
        }
        // The L1-in/L2-out constraint sets the batch dim to 32 and divides the SIMD dim by 4,
        // rounding down but never below 1, so 12 becomes 3 and 3 becomes 1.
        if (!getFuncName().equals("Max") && getMemConstraintsIdx() == ReduceSumTdb.MEM_CONSTRAINTS_IN_L1_OUT_L2) {
            outShape.set(0, 32);
            outShape.set(getSimdIdx(), Math.max(1, outShape.get(getSimdIdx()) / 4));
            expDimSizes.set(0, 32);
        }
        
        SbData output = new SbData(new Shape(outShape),new Shape(expDimSizes));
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
     * nofESums and nofVSums go to the nofElementsSum and nofVectorsSum keys. funcName and both
     * SIMD values are wrapped in Param, and the rest are passed as they are.
     */
    public void setParams(List<Integer> dimsList, boolean keepDims, int expIn, int expOut, int expNF,
            int normFactor, int nofESums, int nofVSums, boolean unsigned, String funcName, int simdIdx, int simdInOrigSize) {
        setParamData(ReduceSumSb.dimsList, dimsList);
        setParamData(ReduceSumSb.keepDims, keepDims);
        setParamData(ReduceSumSb.expIn, expIn);
        setParamData(ReduceSumSb.expOut, expOut);
        setParamData(ReduceSumSb.expNF, expNF);
        setParamData(ReduceSumSb.normFactor, normFactor);
        setParamData(ReduceSumSb.nofElementsSum, nofESums);
        setParamData(ReduceSumSb.nofVectorsSum, nofVSums);
        setParamData(ReduceSumSb.unsigned, unsigned);
        setParamData(ReduceSumSb.funcName, new Param(funcName));
        setParamData("simdInIdx", new Param(simdIdx));
        setParamData("simdInLogicSize", new Param(simdInOrigSize));
    }

    /**
     * Only updates the param; call calcOutputShape afterwards for the output shape to follow.
     */
    public void setDimsList(List<Integer> dimsList) {
        setParamData(ReduceSumSb.dimsList, dimsList);
    }

    @Override
    public ReduceSumTdb toTdBox() {
        // Unlike ReduceSb, no LUT descriptor is passed. The memory-constraint index is passed
        // along with the output shape it was applied to.
        ReduceSumTdb ReduceSumTdb = new ReduceSumTdb(getTag(), new EtensorDescriptor(getInPortData(0)),
                new EtensorDescriptor(getOutPortData()), getDimsList(),
                getKeepDims(), getExpIn(), getExpOut(), getExpNF(), getNormFactor(),
                getNofElementsSum(), getNofVectorsSum(), getMemConstraintsIdx(),
                getFuncName(), getUnsigned(), getSimdIdx(), getSimdOrigSize());

        return ReduceSumTdb;
    }
}
