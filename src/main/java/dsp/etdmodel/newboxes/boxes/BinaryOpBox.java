/*
 * Computes the output descriptor of an element-wise binary operation on two broadcast inputs. It
 * sits on SizeConstrainBox with two inputs and one output. The full constructor stores all shift,
 * quantization and broadcast parameters before calling calcOutDesc. The LUT and the exponent ports
 * are attached later through setters. toTdbox builds a BinaryOpTdb from the parameters and port
 * descriptors, adds the LUT if one is present, and applies the memory constraints last.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.boxes.BinaryOpTdb;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import network.parser.logicToPhysical.flnL2P.common.DBinaryOpL2P;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Element-wise binary operation of input0 and input1 with broadcast: each output dim is the
 * larger of the two inputs' dims. Optional ports: a division LUT and per-vector exponents of each
 * input.
 */
public class BinaryOpBox extends SizeConstrainBox {
    public static String input0Shift = "input0Shift";
    public static String input1Shift = "input1Shift";
    public static String lutPort = "lut_div";
    public static String input0ExpPort = DBinaryOpL2P.input0ExpName;
    public static String input1ExpPort = DBinaryOpL2P.input1ExpName;
    public static String outputShift = "outputShift";
    public static String binaryOpTypName = "binaryOpType";
    public static String vectorExponentIndicator = "vectorExponentIndicator";
    public static String simdBroadcastIndicator = "simdBroadcastIndicator";
    public static String simdBroadcastInputUnsigned = "simdBroadcastInputUnsigned";
    public static final String in0QinfoLog2MlName = "in0QinfoLog2Ml";
    public static final String in1QinfoLog2MlName = "in1QinfoLog2Ml";
    public static final String outQinfoLog2MlName = "ofmapQinfoLog2Ml";
    public static final String reluThHighName = "reluThHigh";
    public static final String maxExpName = "maxExp";

    /**
     * This constructor creates no input descriptors and sets only input1Shift and outputShift to
     * 0. The output is not computed here, and the other parameters stay unset until set elsewhere.
     */
    public BinaryOpBox(String tag) {
        super(tag, 2, 1, MultiInputsType.BROADCAST, false);
        setParamData(input1Shift, 0);
        setParamData(outputShift, 0);
    }

    public BinaryOpBox(String tag, String binaryOpType, int input0Shift, int input1Shift, int outputShift,
                       int in0QinfoLog2Ml, int in1QinfoLog2Ml, int outQinfoLog2Ml, DTensorDesc in0, DTensorDesc in1,
                       int vectorExponentIndicator, int simdBroadcastIndicator, boolean simdBroadcastInputUnsigned,
                       double reluThHigh, int maxExp) {
        super(tag, 2, 1, Arrays.asList(in0, in1), MultiInputsType.BROADCAST, false);
        setParamData(binaryOpTypName, new Param(binaryOpType));
        setParamData(BinaryOpBox.input0Shift, input0Shift);
        setParamData(BinaryOpBox.input1Shift, input1Shift);
        setParamData(BinaryOpBox.outputShift, outputShift);
        setParamData(in0QinfoLog2MlName, in0QinfoLog2Ml);
        setParamData(in1QinfoLog2MlName, in1QinfoLog2Ml);
        setParamData(outQinfoLog2MlName, outQinfoLog2Ml);
        setParamData(BinaryOpBox.vectorExponentIndicator, vectorExponentIndicator);
        setParamData(BinaryOpBox.simdBroadcastIndicator, simdBroadcastIndicator);
        setParamData(BinaryOpBox.simdBroadcastInputUnsigned, simdBroadcastInputUnsigned);
        setParamData(reluThHighName, new Param(reluThHigh));
        setParamData(maxExpName, new Param(maxExp));
        calcOutDesc();
    }

    /**
     * A deep copy; the callers pass shareDescs false.
     */
    public BinaryOpBox(BinaryOpBox other, boolean shareDescs) {
        super(other);
    }

    @Override
    public BinaryOpBox copy() {
        return new BinaryOpBox(this, false);
    }

    public void setLut(DTensorDesc lut) {
        setInPort(lutPort, lut);
    }

    public void setInput0Exp(DTensorDesc input0Exp) {
        setInPort(input0ExpPort, input0Exp);
    }

    public void setInput1Exp(DTensorDesc input1Exp) {
        setInPort(input1ExpPort, input1Exp);
    }

    /**
     * The shape of the larger input along each dim; the logic info of the input that has the
     * larger SIMD axis.
     */
    @Override
    public void calcOutDesc() {
        if (isUnset(getInPortData(0), getInPortData(1))) {
            return;
        }
        DTensorDesc in0 = getInPortData(0);
        DTensorDesc in1 = getInPortData(1);
        // Example: in0 [1, 8, 32] and in1 [4, 8] give [4, 8, 32]. Dims beyond in1's rank keep
        // in0's size.
        List<Integer> outShape = new ArrayList<>(in0.getShape());
        for (int dim = 0; dim < outShape.size() && dim < in1.getShape().size(); dim++) {
            outShape.set(dim, Math.max(outShape.get(dim), in1.getShape().get(dim)));
        }
        // A negative index means in0 has no SIMD axis. In that case in0's logic info is used.
        int simdIdx = in0.getSimdFirstDim();
        // in1's layout wins only if it has the SIMD dim and a strictly larger logic size there.
        // Example: in0 holds 1 element and in1 holds 64 along that dim, so in1's layout is used;
        // on a tie in0 is used.
        DTensorDesc logicSource = simdIdx >= 0 && in1.getShape().size() > simdIdx
                && in1.getLogicSize(simdIdx) > in0.getLogicSize(simdIdx) ? in1 : in0;
        setOutDesc(getOutPortName(), outShape, new DLogicInfo(logicSource.getLogicInfo()), null);
    }

    /**
     * The output sign comes from the output's quantization.
     */
    @Override
    public BinaryOpTdb toTdbox() {
        // getMemConstraintsIdx comes from SizeConstrainBox. It is passed along with the parameters
        // so that applyConstraints can use it.
        BinaryOpTdb binaryOpTdb = new BinaryOpTdb(getTag(), getParamData(binaryOpTypName).getString(),
                getParamData(input0Shift).getInt(), getParamData(input1Shift).getInt(),
                getParamData(outputShift).getInt(), getParamData(in0QinfoLog2MlName).getInt(),
                getParamData(in1QinfoLog2MlName).getInt(), getParamData(outQinfoLog2MlName).getInt(),
                Boolean.TRUE.equals(getOutPortData().getQinfo().isUnsigned()), getParamData(vectorExponentIndicator).getInt(),
                getParamData(simdBroadcastIndicator).getInt(), getParamData(reluThHighName).getDouble(),
                getParamData(maxExpName).getInt(), getMemConstraintsIdx(), etensorDesc(getInPortName(0)),
                etensorDesc(getInPortName(1)), etensorDesc(getOutPortName()));
        if (getPortData(lutPort) != null) {
            binaryOpTdb.setLut(etensorDesc(lutPort));
        }
        // Constraints are applied only after every port, including the optional LUT, has been set
        // on the tdb.
        binaryOpTdb.applyConstraints();
        return binaryOpTdb;
    }
}
