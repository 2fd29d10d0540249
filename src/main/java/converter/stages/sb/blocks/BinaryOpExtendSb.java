/*
 * Extends the binary-op box with an output shape that switches lane count by output bit width.
 * calcOutputShape takes the larger input mantissa and an exponent from an FLP_VIRTUAL input, then,
 * for 16-bit or 8-bit output, resets dim 0 to 256/bits and scales the SIMD dim to match. toTdBox
 * copies the SIMD index onto every tensor descriptor, builds a BinaryOpTdb from the stored
 * parameters, attaches the LUT port when present, and applies constraints before returning it.
 */
package converter.stages.sb.blocks;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.enums.EtensorType;
import dsp.etdmodel.boxes.BinaryOpTdb;

import java.util.ArrayList;
import java.util.List;

public class BinaryOpExtendSb extends BinaryOpSb {

    public BinaryOpExtendSb(String tag, String binaryOpType, int input0Shift, int input1Shift, int outputShift,
                            int in0QinfoLog2Ml, int in1QinfoLog2Ml, int outQinfoLog2Ml, boolean outputUnsigned,
                            SbData in0, SbData in1, int vectorExponentIndicator, int simdBroadcastIndicator,
                            boolean simdBroadcastInputUnsigned, int numOfBitsOut, int simdIndex, int maxExp) {
        super(tag, binaryOpType, input0Shift, input1Shift, outputShift, in0QinfoLog2Ml, in1QinfoLog2Ml, outQinfoLog2Ml,
                outputUnsigned, in0, in1, vectorExponentIndicator, simdBroadcastIndicator, simdBroadcastInputUnsigned,
                numOfBitsOut, simdIndex, maxExp);
    }

    public BinaryOpExtendSb(String tag, String binaryOpType, int input0Shift, int input1Shift, int outputShift,
                            int in0QinfoLog2Ml, int in1QinfoLog2Ml, int outQinfoLog2Ml, boolean outputUnsigned,
                            SbData in0, SbData in1, int vectorExponentIndicator, int simdBroadcastIndicator,
                            boolean simdBroadcastInputUnsigned, int numOfBitsOut, int simdIndex) {
        super(tag, binaryOpType, input0Shift, input1Shift, outputShift, in0QinfoLog2Ml, in1QinfoLog2Ml, outQinfoLog2Ml,
                outputUnsigned, in0, in1, vectorExponentIndicator, simdBroadcastIndicator, simdBroadcastInputUnsigned,
                numOfBitsOut, simdIndex);
    }

    public BinaryOpExtendSb(BinaryOpExtendSb other) {
        super(other);
    }

    @Override
    public BinaryOpExtendSb copy() {
        return new BinaryOpExtendSb(this);
    }

    @Override
    public void calcOutputShape() {
        SbData inSbData0 = getInPortData(0);
        SbData inSbData1 = getInPortData(1);
        // The stored SIMD index is one less than the dim index used here, while toTdBox passes the
        // stored value unchanged.
        int simdIndex = getParamData(simdIndexName).getInt()+1; // simd index shifted by one dimension
        int numOfBitsOut = getParamData(numOfBitsOutName).getInt();

        Shape mantOutShape, expOutShape;
        // The input with more total mantissa elements sets the mantissa shape; on a tie, input 0
        // wins.
        mantOutShape = inSbData1.getMant().getTotalSize() > inSbData0.getMant().getTotalSize()
                ? inSbData1.getMant() : inSbData0.getMant();
        // The exponent comes from input 1 only when input 1 is FLP_VIRTUAL, otherwise from input
        // 0, independent of which mantissa was chosen.
        expOutShape = inSbData1.getType() == EtensorType.FLP_VIRTUAL ? inSbData1.getExp() : inSbData0.getExp();

        List<Integer> outShapeMant = new ArrayList<>(mantOutShape.getDimSizes());
        List<Integer> outShapeExp = new ArrayList<>(expOutShape.getDimSizes());

        // 256 divided by the bit width gives 16 lines for 16-bit output and 32 lines for 8-bit
        // output.
        int simdSize = Calc.trustedDiv(256, numOfBitsOut);
        // Example for 16-bit output, SIMD param 1 (dim 2): [32,5,8] becomes [16,5,16]. Halving the
        // lines doubles the SIMD dim. The exponent changes only in dim 0.
        if (outShapeMant.get(0) != 16 && numOfBitsOut == 16) {
            outShapeMant.set(0, simdSize); // number of lines
            outShapeExp.set(0, simdSize); // number of lines
            outShapeMant.set(simdIndex, outShapeMant.get(simdIndex) << 1); //multiply by 2
        }
        // Example for 8-bit output: [16,5,7] becomes [32,5,3], because the right shift drops the
        // remainder. Only one of the two branches can apply, since they test different bit widths,
        // and any other width leaves the shapes unchanged.
        if (outShapeMant.get(0) != 32 && numOfBitsOut == 8) {
            outShapeMant.set(0, simdSize); // number of lines
            outShapeExp.set(0, simdSize); // number of lines
            outShapeMant.set(simdIndex, outShapeMant.get(simdIndex) >> 1); //divide by 2
        }
        setOutPort(getOutPortName(), new SbData(new Shape(outShapeMant), new Shape(outShapeExp), EtensorType.FLP_VIRTUAL));
    }

    @Override
    public BinaryOpTdb toTdBox() {
        // The raw stored index, not the shifted one used in calcOutputShape, goes onto all six
        // mantissa and exponent descriptors.
        int simdIndex = getParamData(simdIndexName).getInt();
        EtensorDescriptor ifmap0 = new EtensorDescriptor(getInPortData(0));
        ifmap0.getMant().simdIdx = simdIndex; // TODO: should be in setter (constructor) of SbData
        ifmap0.getExp().simdIdx = simdIndex; // TODO: should be in setter (constructor) of SbData
        EtensorDescriptor ifmap1 = new EtensorDescriptor(getInPortData(1));
        ifmap1.getMant().simdIdx = simdIndex; // TODO: should be in setter (constructor) of SbData
        ifmap1.getExp().simdIdx = simdIndex; // TODO: should be in setter (constructor) of SbData
        EtensorDescriptor ofmap = new EtensorDescriptor(getOutPortData());
        ofmap.getMant().simdIdx = simdIndex; // TODO: should be in setter (constructor) of SbData
        ofmap.getExp().simdIdx = simdIndex; // TODO: should be in setter (constructor) of SbData
        // Several parameters are read by literal names ("in0QinfoLog2Ml", "ofmapQinfoLog2Ml",
        // "reluThHigh", "maxExp"), so they must match the names the parent class stored.
        BinaryOpTdb binaryOpTdb = new BinaryOpTdb(getTag(),
                getParamData(binaryOpTypName).getString(),
                getParamData(input0Shift).getInt(),
                getParamData(input1Shift).getInt(),
                getParamData(outputShift).getInt(),
                getParamData("in0QinfoLog2Ml").getInt(),
                getParamData("in1QinfoLog2Ml").getInt(),
                getParamData("ofmapQinfoLog2Ml").getInt(),
                getParamData(outputUnsigned).getBoolean(),
                getParamData(vectorExponentIndicator).getInt(),
                getParamData(simdBroadcastIndicator).getInt(),
                getParamData("reluThHigh").getDouble(),
                getParamData("maxExp").getInt(),
                getMemConstraintsIdx(),
                ifmap0,
                ifmap1,
                ofmap);
        // The LUT port is optional and is attached only when it holds data.
        if (getPortData(lutPort) != null) {
            binaryOpTdb.setLut(new EtensorDescriptor((SbData) getPortData(lutPort)));
        }
        // Constraints are applied after the LUT is attached, so they see the complete box.
        binaryOpTdb.applyConstraints();
        return binaryOpTdb;
    }
}
