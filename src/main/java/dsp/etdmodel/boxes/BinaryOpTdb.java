package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;

/**
 * An element-wise operation (binaryOpType) on two inputs, each with its shift and quantization
 * scale, with broadcast of lanes or exponents, a Relu threshold and, for a division, a LUT. The
 * banks follow memConstraintsIdx: the generic table, plus 5 for input0 in L1_SDSPA and input1 and
 * the output in L2, and 6 for input1 in L1_SDSPA and input0 and the output in L2; with 0, an
 * output that names no bank yet (a box of the shape box graph) puts all ports in L1_SDSPA. A LUT
 * of a box with constraints is in L1_SDSPA.
 */
public class BinaryOpTdb extends TdBox {
    public static final int MEM_CONSTRAINTS_IN_L2_OUTPUT_L2 = 1;
    public static final int MEM_CONSTRAINTS_IN0_L2_IN1_L2_OUTPUT_L1 = 4;
    public static final int MEM_CONSTRAINTS_IN0_L1_IN1_L2_OUTPUT_L2 = 5;
    public static final int MEM_CONSTRAINTS_IN0_L2_IN1_L1_OUTPUT_L2 = 6;

    public static String input0Port = "input0";
    public static String input1Port = "input1";
    public static String outputPort = "output0";
    public static String lutPort = "lut_div";

    private String binaryOpType;
    private int input0Shift;
    private int input1Shift;
    private int outputShift;
    private int in0QinfoLog2Ml;
    private int in1QinfoLog2Ml;
    private int ofmapQinfoLog2Ml;
    private boolean outputUnsigned;
    private int vectorExponentIndicator;
    private int simdBroadcastIndicator;
    private double reluThHigh;
    private int maxExp;

    public BinaryOpTdb(String tag, String binaryOpType, int input0Shift, int input1Shift, int outputShift,
                       int in0QinfoLog2Ml, int in1QinfoLog2Ml, int ofmapQinfoLog2Ml, boolean outputUnsigned,
                       int vectorExponentIndicator, int simdBroadcastIndicator, double reluThHigh, int maxExp,
                       int memConstraintsIdx, EtensorDescriptor input0, EtensorDescriptor input1,
                       EtensorDescriptor output) {
        super(tag);
        this.binaryOpType = binaryOpType;
        this.input0Shift = input0Shift;
        this.input1Shift = input1Shift;
        this.outputShift = outputShift;
        this.in0QinfoLog2Ml = in0QinfoLog2Ml;
        this.in1QinfoLog2Ml = in1QinfoLog2Ml;
        this.ofmapQinfoLog2Ml = ofmapQinfoLog2Ml;
        this.outputUnsigned = outputUnsigned;
        this.vectorExponentIndicator = vectorExponentIndicator;
        this.simdBroadcastIndicator = simdBroadcastIndicator;
        this.reluThHigh = reluThHigh;
        this.maxExp = maxExp;
        this.memConstraintsIdx = memConstraintsIdx;
        setInPort(input0Port, input0);
        setInPort(input1Port, input1);
        setOutPort(outputPort, output);
    }

    public void setLut(EtensorDescriptor lut) {
        setInPort(lutPort, lut);
    }

    /**
     * Puts the ports in the banks of memConstraintsIdx; runs once all ports are set.
     */
    public void applyConstraints() {
        if (memConstraintsIdx == MEM_CONSTRAINTS_IN0_L1_IN1_L2_OUTPUT_L2
                || memConstraintsIdx == MEM_CONSTRAINTS_IN0_L2_IN1_L1_OUTPUT_L2) {
            boolean in0InL1 = memConstraintsIdx == MEM_CONSTRAINTS_IN0_L1_IN1_L2_OUTPUT_L2;
            setMemBank(input0Port, in0InL1 ? MemBankNames.L1_SDSPA : MemBankNames.L2);
            setMemBank(input1Port, in0InL1 ? MemBankNames.L2 : MemBankNames.L1_SDSPA);
            setMemBank(outputPort, MemBankNames.L2);
            memConstraint = true;
        } else if (memConstraintsIdx == 0 && !hasBank(getPortData(outputPort).getMant())) {
            applyMemConstraints(3);
            memConstraintsIdx = 0;
        } else {
            applyMemConstraints(memConstraintsIdx);
        }
        if (memConstraint) {
            setMemBank(lutPort, MemBankNames.L1_SDSPA);
        }
    }
}
