/*
 * Converts a box-decoding layer's logic description into fixed-point physical form. exec stores
 * the logic info in a field and creates an ExtraMemoryHandleL2P tied to the ofmap name. It then
 * fills the result in a fixed order: the input descriptor with a 32-lane exponent tensor, the
 * anchors constant padded and laid out as SIMD, the exponent lookup table, the output descriptor,
 * and the parameters. The lookup table's address is read from the result only after the memory
 * handle's setMem, so setLut keeps that order. The parameters carry scaling factors, log2-ceiling
 * exponents and four box thresholds, each clamped to the output ML and converted to 16-bit
 * mantissas by thrMantCalc.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.BoxDecodingNames;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.common.enums.EtensorType;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.logic.FlnInfoLogic;

import java.util.Arrays;
import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.DataType;
import network.parser.general.FlnInfoFxp;
import network.parser.general.Services;
import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;

import services.boxdecoding.ExpLUT;

public class BoxDecodeL2p implements FlnLogic2Phy {

    public static final String anchorsName = "anchors";
    public static final String lutName = "lut";
    public static final String ifmapName = BoxDecodingNames.INSTANCE.getInputName();
    public static final String ofmapName = BoxDecodingNames.INSTANCE.getOutputName();

    public static final String factorXName = "factorX";
    public static final String factorWXName = "factorWX";
    public static final String factorYName = "factorY";
    public static final String factorWYName = "factorWY";
    public static final String thrXlowName = "thrXlow";
    public static final String thrXhighName = "thrXhigh";
    public static final String thrYlowName = "thrYlow";
    public static final String thrYhighName = "thrYhigh";

    public static final String coordTypeName = "coorOrintName";
    public static final String expIn = "expIn";
    public static final String expDelta = "expDelta";

    /**
     * Both fields are set on each exec call, and every private helper reads them, so the helpers
     * rely on exec having run.
     */
    private FlnInfoLogic flnInfoLogicPtr;
    private ExtraMemoryHandleL2P extraMemoryHandleL2P;

    public BoxDecodeL2p() {
    }

    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;
        extraMemoryHandleL2P = new ExtraMemoryHandleL2P(flnInfoLogicPtr, BoxDecodeL2p.ofmapName, 17);
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(FlnType.BoxDecoding, flnLogicInfo.getFlnId());

        setInput(flnInfoFxpPtr);
        setAnchores(flnInfoFxpPtr);
        setLut(flnInfoFxpPtr);
        setOutput(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);

        return flnInfoFxpPtr;
    }

    private void setInput(FlnInfoFxp flnInfoFxp) throws RuntimeException {
        TensorDescFlp descFlp = flnInfoLogicPtr.getInput(ifmapName);
        EtensorDescriptor etensorDescriptor = Services.createDescriptor(
                descFlp, 0, 32, EtensorType.FLP_VIRTUAL, DataType.Dynamic);

        TensorDescriptor expDesc = etensorDescriptor.getExp();
        // The exponent tensor has shape (1,1,1) built from the input descriptor's exponents. It is
        // then repeated to shape (32,1,1), matching the 32 lanes given to the descriptor above.
        Tensor expTensor = new Tensor(Shape.of(1, 1, 1), descFlp.getExp(), expDesc.getBits());
        Tensor expTensorSimd = Tensor.rep(expTensor, Shape.of(32, 1, 1));

        flnInfoFxp.setInput(ifmapName, new Tuple2<>(etensorDescriptor, expTensorSimd));
    }

    private void setOutput(FlnInfoFxp flnInfoFxp) throws RuntimeException {
        TensorDescFlp inputFlp = flnInfoLogicPtr.getOutput(ofmapName);
        List<Integer> newShape = Calc.reorder(inputFlp.getShape(), Arrays.asList(0, 1));
        newShape.set(0, newShape.get(0));
        TensorDescFlp descFlpPermuted = new TensorDescFlp(inputFlp);
        descFlpPermuted.setShape(newShape);


        // The output uses SIMD axis 0 with 16 lanes, while the input uses 32.
        EtensorDescriptor etensorDescriptor = Services.createDescriptor(
                descFlpPermuted, 0, 16, EtensorType.FLP_VIRTUAL, DataType.Dynamic);
        flnInfoFxp.setOutput(ofmapName, etensorDescriptor);

    }

    private void setLut(FlnInfoFxp flnInfoFxpPtr) {
        // setMem must run before getExtraStaticAddr, because the table's byte address is taken
        // from the result afterwards.
        extraMemoryHandleL2P.setMem(flnInfoFxpPtr);
        flnInfoFxpPtr.setConst(lutName, createLut(flnInfoFxpPtr.getExtraStaticAddr()));
    }

    private void setParams(FlnInfoFxp flnInfoFxp) throws RuntimeException {

        flnInfoFxp.setParam(BoxDecodeL2p.coordTypeName, flnInfoLogicPtr.getParam(BoxDecodeL2p.coordTypeName));

        flnInfoFxp.setParam(BoxDecodeL2p.factorXName, flnInfoLogicPtr.getParam(BoxDecodeL2p.factorXName));
        flnInfoFxp.setParam(BoxDecodeL2p.factorWXName, flnInfoLogicPtr.getParam(BoxDecodeL2p.factorWXName));
        flnInfoFxp.setParam(BoxDecodeL2p.factorYName, flnInfoLogicPtr.getParam(BoxDecodeL2p.factorYName));
        flnInfoFxp.setParam(BoxDecodeL2p.factorWYName, flnInfoLogicPtr.getParam(BoxDecodeL2p.factorWYName));

        TensorDescFlp ifmapDesc = flnInfoLogicPtr.getInput(ifmapName);
        TensorDescFlp anchorsDesc = flnInfoLogicPtr.getConst(anchorsName).getDesc();
        TensorDescFlp ofmapDesc = flnInfoLogicPtr.getOutput(ofmapName);

        // Exponents are log2 ceilings of the first ML values. For example, an ofmap ML of 5 gives
        // 3, and an anchors ML of 8 then gives expDelta = 3 - 3 = 0.
        int expOut = log2ceil(ofmapDesc.getMl().get(0));
        flnInfoFxp.setParam(BoxDecodeL2p.expIn, log2ceil(ifmapDesc.getMl().get(0)));

        int expD = log2ceil(anchorsDesc.getMl().get(0)) - expOut;
        flnInfoFxp.setParam(BoxDecodeL2p.expDelta, expD);

        double outMl = ofmapDesc.getMl().get(0);

        // Each threshold is clamped to [-outMl, outMl]. For example, with outMl 4, a value of -10
        // becomes -4 and a value of 7 becomes 4. For a non-negative outMl, both min/max orderings
        // give the same result.
        double thrXlow = Math.min(outMl, Math.max(-outMl, flnInfoLogicPtr.getParam(BoxDecodeL2p.thrXlowName).getDouble()));
        double thrXhigh = Math.max(-outMl, Math.min(outMl, flnInfoLogicPtr.getParam(BoxDecodeL2p.thrXhighName).getDouble()));
        double thrYlow = Math.min(outMl, Math.max(-outMl, flnInfoLogicPtr.getParam(BoxDecodeL2p.thrYlowName).getDouble()));
        double thrYhigh = Math.max(-outMl, Math.min(outMl, flnInfoLogicPtr.getParam(BoxDecodeL2p.thrYhighName).getDouble()));
        // The thresholds are turned into mantissas relative to the anchors ML, not the output ML.
        double mlThrActual = anchorsDesc.getMl().get(0);

        // thrMantCalc is called once for each half of a pair. Its low and high results are
        // computed independently, so the repeated calls give consistent values.
        flnInfoFxp.setParam(BoxDecodeL2p.thrXlowName, thrMantCalc(thrXlow, thrXhigh, mlThrActual).first.intValue());
        flnInfoFxp.setParam(BoxDecodeL2p.thrXhighName, thrMantCalc(thrXlow, thrXhigh, mlThrActual).second.intValue());

        flnInfoFxp.setParam(BoxDecodeL2p.thrYlowName, thrMantCalc(thrYlow, thrYhigh, mlThrActual).first.intValue());
        flnInfoFxp.setParam(BoxDecodeL2p.thrYhighName, thrMantCalc(thrYlow, thrYhigh, mlThrActual).second.intValue());

    }


    private void setAnchores(FlnInfoFxp flnInfoFxp) throws RuntimeException {
        TensorFlp flp = flnInfoLogicPtr.getConst(anchorsName);

        // Axis 0 holds the anchor channels. It is padded using 32 as the multiple and then made
        // the SIMD axis by scalar2Simd.
        int groupIdx = 0; // Dim of channel in anchor tensor.
        int nofChs = flp.getDesc().getShape().get(groupIdx);

        Etensor etensor0 = Services.tensorFlpToEtensor(flp);
        int padRequired = Services.getPadRequired(nofChs, 32);
        Etensor etensor0Pad = Etensor.padding(etensor0, 0, 0, padRequired, 0, 0, false);


        Etensor coeffEtensorSimd = Services.scalar2Simd(etensor0Pad, 0);
        int mantAddr = flp.getDesc().getStaticAddr();
        EtensorDescriptor etensorDescriptor = Services.createDescriptor(
                coeffEtensorSimd, mantAddr, EtensorType.FLP_VIRTUAL, 1
        );
        ConstInfo constInfoMant = new ConstInfo(etensorDescriptor, coeffEtensorSimd);

        flnInfoFxp.setConst(anchorsName, constInfoMant);
    }

    /**
     * Builds the exponent lookup table as a 16×1×1×16 tensor of 16-bit mantissas taken from
     * ExpLUT. It adds one exponent per table line and describes the table as memory-resident at
     * the given byte address.
     */
    public ConstInfo createLut(int lutByteAddr) throws RuntimeException {
        int mantByteAddr = lutByteAddr;
        ExpLUT lut = new ExpLUT();
        final int NOF_LUT_LINES = 16;
        final int NOF_EXP_LUT_COL = 16;

        // first create a scalar
        Tensor T_lutMant = new Tensor(Shape.of(NOF_LUT_LINES, 1, 1, NOF_EXP_LUT_COL), lut.getLUT(),
                16);
        int[] lutExpData = new int[T_lutMant.getDimSize(0)];
        // The cast truncates the table's output ML toward zero before it is stored as each line's
        // exponent.
        Arrays.fill(lutExpData, (int) lut.getMLOut());
        Tensor T_lutExp = new Tensor(Shape.of(T_lutMant.getDimSize(0), 1, 1, 1), lutExpData,
                16);
        Etensor E_lut = new Etensor(T_lutMant, T_lutExp);

        EtensorDescriptor lutDesc =
                Services.createDescriptor(E_lut, mantByteAddr, EtensorType.FLP_MEMORY,
                        3);
        return new ConstInfo(lutDesc, E_lut);
    }

    /**
     * Computed through natural logarithms. For x equal to 0, the ceiling is -Infinity, which casts
     * to Integer.MIN_VALUE. For negative x, the result is NaN, which casts to 0.
     */
    public static int log2ceil(double x) {
        double log2 = Math.log(x) / Math.log(2);
        return (int) Math.ceil(log2);
    }

    /**
     * The int overload uses the same computation, e.g. 32 gives 5 and 33 gives 6.
     */
    public static int log2ceil(int x) {
        double log2 = Math.log(x) / Math.log(2);
        return (int) Math.ceil(log2);
    }

    /**
     * Scales each threshold by 2^15 / mlThrFinal and rounds it. The low result is then bounded
     * below by -32767 and the high result above by 32767. For example, with an ML of 2, a thrLow
     * of -1 gives -16384, and a thrHigh of 2 gives 32768, which is capped to 32767.
     */
    public static Tuple2<Integer, Integer> thrMantCalc(
            double thrLow, double thrHigh, double mlThrFinal
    ) {
        int NOF_BITS_16 = 16;
        int MAX_MANT = (int) Math.pow(2, (NOF_BITS_16 - 1)) - 1;
        int MIN_MANT = -MAX_MANT;

        Integer ThrlowMant = Math.max((int) Math.round((thrLow / mlThrFinal) * Math.pow(2, (NOF_BITS_16 - 1))), MIN_MANT);
        Integer ThrhighMant = Math.min((int) Math.round((thrHigh / mlThrFinal) * Math.pow(2, (NOF_BITS_16 - 1))), MAX_MANT);

        return new Tuple2<>(ThrlowMant, ThrhighMant);
    }

}
