package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

import java.util.List;

/**
 * A nonlinear activation (nonLinType) from exponent inExp to outExp, through a LUT between the LUT
 * exponents when one is given, optionally padding the output shape. The banks follow the generic
 * table of memConstraintsIdx, except that 1 keeps all ports in L1_SDSPA and 2 reads L2 and writes
 * L1_SDSPA (the LUT steps of Exp, whose product goes to L2).
 */
public class NonLinActFuncTdb extends TdBox {
    public static String inPort = "input0";
    public static String lutPort = "lut";
    public static String outPort = "output0";

    private Integer inExp;
    private Integer inLutExp;
    private Integer outLutExp;
    private Integer outExp;
    private String nonLinType;
    private Boolean isExtShapePad;
    private List<Integer> extShapePad;
    private Boolean isOfmapUnsigned;
    private Integer lutMask;

    public NonLinActFuncTdb(String tag, Integer inExp, Integer outExp, EtensorDescriptor in, EtensorDescriptor out,
                            int memConstraintsIdx, String nonLinType, Boolean isExtShapePad,
                            List<Integer> extShapePad, Boolean isOfmapUnsigned) {
        super(tag);
        this.inExp = inExp;
        this.outExp = outExp;
        this.nonLinType = nonLinType;
        this.isExtShapePad = isExtShapePad;
        this.extShapePad = extShapePad;
        this.isOfmapUnsigned = isOfmapUnsigned;
        setInPort(inPort, in);
        setOutPort(outPort, out);
        applyMemConstraints(memConstraintsIdx == 1 ? 3 : memConstraintsIdx == 2 ? 4 : memConstraintsIdx);
        this.memConstraintsIdx = memConstraintsIdx;
    }

    public NonLinActFuncTdb(String tag, Integer inExp, Integer inLutExp, Integer outLutExp, Integer outExp,
                            EtensorDescriptor in, EtensorDescriptor lut, EtensorDescriptor out, int memConstraintsIdx,
                            String nonLinType, Boolean isExtShapePad, List<Integer> extShapePad,
                            Boolean isOfmapUnsigned) {
        this(tag, inExp, outExp, in, out, memConstraintsIdx, nonLinType, isExtShapePad, extShapePad, isOfmapUnsigned);
        this.inLutExp = inLutExp;
        this.outLutExp = outLutExp;
        setInPortIfReal(lutPort, lut);
        if (isMemConstraint()) {
            setMemBank(lutPort, MemBankNames.L1_SDSPA);
        }
    }

    public void setLutMask(Integer lutMask) {
        this.lutMask = lutMask;
    }
}
