package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.NonLinActFuncTdb;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;

/**
 * Non-linear activation, computed or read from a LUT; the output has the input's shape. The
 * output ranges of a LUT box are those of the LUT.
 */
public class NonLinActFuncBox extends SizeConstrainBox {
    public static String lutPort = "lut";
    public static String nonLinType = "nonLinType";
    public static String lutInExp = "lutInExp";
    public static String outputExp = "outputExp";
    public static String lutMask = "lutMask";

    private NonLinActFuncBox(String tag, DTensorDesc in, String nonLinTypeVal, int memConstraintsIdx) {
        super(tag, 1, 1, MultiInputsType.LUT, false);
        setInPort(getInPortName(), in);
        setParamData(nonLinType, new Param(nonLinTypeVal));
        setMemConstraintsIdx(memConstraintsIdx);
    }

    /**
     * A LUT activation; lutExpIn is the exponent of the LUT's input.
     */
    public NonLinActFuncBox(String tag, DTensorDesc in, DTensorDesc lut, Double lutExpIn, String nonLinTypeVal, int memConstraintsIdx) {
        this(tag, in, nonLinTypeVal, memConstraintsIdx);
        setInPort(lutPort, lut);
        setParamData(lutInExp, new Param(lutExpIn));
        calcOutDesc();
    }

    /**
     * A LUT activation reading the LUT entries selected by lutMask; lutInMl is the exponent of
     * the LUT's input.
     */
    public NonLinActFuncBox(String tag, DTensorDesc in, DTensorDesc lut, double lutInMl, int lutMaskVal, String nonLinTypeVal,
                            int memConstraintsIdx) {
        this(tag, in, lut, Double.valueOf(lutInMl), nonLinTypeVal, memConstraintsIdx);
        setParamData(lutMask, new Param(lutMaskVal));
    }

    /**
     * A computed activation with output exponent outExp.
     */
    public NonLinActFuncBox(String tag, DTensorDesc in, Double outExp, String nonLinTypeVal, int memConstraintsIdx) {
        this(tag, in, nonLinTypeVal, memConstraintsIdx);
        setParamData(outputExp, new Param(outExp));
        calcOutDesc();
    }

    public NonLinActFuncBox(NonLinActFuncBox other) {
        super(other);
    }

    @Override
    public NonLinActFuncBox copy() {
        return new NonLinActFuncBox(this);
    }

    public String getLutPortName() {
        return lutPort;
    }

    @Override
    public void calcOutDesc() {
        boolean outBankSet = isMemInfoSet(getOutPortName());
        DTensorDesc out = calcSameOutDesc(false);
        if (!outBankSet && getMemConstraintsIdx() == 2) {
            // 2 reads the input where it is and writes to L1_SDSPA (see NonLinActFuncTdb)
            setHardCoddedMemInfo(getOutPortName(), MemBankNames.L1_SDSPA);
        }
        DTensorDesc lut = getPortData(lutPort);
        if (lut != null && out.getQinfo().getMinMaxList().isEmpty()) {
            out.getQinfo().setMinMaxList(lut.getQinfo().getMinMaxList());
        }
    }

    /**
     * The exponents come from the quantization of the ports and the LUT input exponent.
     */
    @Override
    public NonLinActFuncTdb toTdbox() {
        DTensorDesc out = getOutPortData();
        Boolean ofmapUnsigned = Boolean.TRUE.equals(out.getQinfo().isUnsigned());
        String type = getParamData(nonLinType).toString();
        int inExp = log2Max(getInPortData(0));
        int outExp = getParamData(outputExp) != null ? (int) getParamData(outputExp).getDouble() : log2Max(out);
        if (getPortData(lutPort) != null) {
            NonLinActFuncTdb tdbox = new NonLinActFuncTdb(getTag(), inExp, (int) getParamData(lutInExp).getDouble(),
                    log2Max(getPortData(lutPort)), outExp, etensorDesc(getInPortName()), etensorDesc(lutPort),
                    etensorDesc(getOutPortName()), getMemConstraintsIdx(), type, false, new ArrayList<>(), ofmapUnsigned);
            if (getParamData(lutMask) != null) {
                tdbox.setLutMask(getParamData(lutMask).getInt());
            }
            return tdbox;
        }
        return new NonLinActFuncTdb(getTag(), inExp, outExp, etensorDesc(getInPortName()), etensorDesc(getOutPortName()),
                getMemConstraintsIdx(), type, false, new ArrayList<>(), ofmapUnsigned);
    }
}
