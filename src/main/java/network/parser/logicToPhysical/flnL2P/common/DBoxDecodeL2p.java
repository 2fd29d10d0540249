/*
 * Converts a box-decoding logic descriptor into a fixed-point DSP descriptor. exec2 stores the
 * logic descriptor in a field and sizes an extra-memory handle for the LUT. It then fills input,
 * anchors, LUT, output and params, in that order, on a new DFlnInfoFxp. Every private setter reads
 * flnInfoLogicPtr, so exec2 has to run before any of them. The four thresholds are clamped to the
 * output range and then turned into signed 16-bit mantissas by thrMantCalc, scaled by the anchors'
 * ML.
 */
package network.parser.logicToPhysical.flnL2P.common;

import evsaTec.advisors.common.Provider;

import const_names.flns.BoxDecodingNames;

import converter.stages.boxes.api.DConstInfo;
import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.Tuple2;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.logic.FlnInfoLogic;

import java.util.Arrays;
import java.util.List;

import network.parser.general.Services;
import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;

import services.boxdecoding.ExpLUT;

/**
 * BoxDecode_layer logic descriptor to DSP descriptor
 * return descriptor with simd that comes from the SerCollector
 */
public class DBoxDecodeL2p implements FlnLogic2Phy {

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

    private FlnInfoLogic flnInfoLogicPtr;
    private ExtraMemoryHandleL2P extraMemoryHandleL2P;

    @Override
    public DFlnInfoFxp exec2(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;
        int numOfLutVectors = Provider.converterProvider.getServicesAdvisor().getLutNumOfVec();
        // The memory handle is keyed to the output map and asks for one vector more than the
        // advisor's LUT vector count.
        this.extraMemoryHandleL2P = new ExtraMemoryHandleL2P(flnInfoLogicPtr, ofmapName, numOfLutVectors + 1);

        DFlnInfoFxp flnInfoFxpPtr = new DFlnInfoFxp(FlnType.BoxDecoding, flnLogicInfo.getFlnId());

        setInput(flnInfoFxpPtr);
        setAnchores(flnInfoFxpPtr);
        setLut(flnInfoFxpPtr);
        setOutput(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);

        return flnInfoFxpPtr;
    }

    private void setInput(DFlnInfoFxp flnInfoFxp) throws RuntimeException {
        TensorDescFlp descFlp = flnInfoLogicPtr.getInput(ifmapName);
        flnInfoFxp.setInput(ifmapName, DFlnInfoFxp.transformDescUseSerInfo(descFlp));
    }

    private void setOutput(DFlnInfoFxp flnInfoFxp) throws RuntimeException {
        TensorDescFlp descFlpPermuted = flnInfoLogicPtr.getOutput(ofmapName);
        // The output shape is rebuilt through Calc.reorder with order [0, 1], and the SIMD axis is
        // then forced to 0 on a new descriptor made from the logic output.
        List<Integer> newShape = Calc.reorder(descFlpPermuted.getShape(), Arrays.asList(0, 1));
        newShape.set(0, newShape.get(0));
        descFlpPermuted = new TensorDescFlp(descFlpPermuted);
        descFlpPermuted.setShape(newShape);
        descFlpPermuted.setSimdAxis(0);
        flnInfoFxp.setOutput(ofmapName, DFlnInfoFxp.transformDescUseSerInfo(descFlpPermuted));
    }

    private void setLut(DFlnInfoFxp flnInfoFxpPtr) {
        // setMem has to run before createLut, because the LUT is placed at getExtraStaticAddr,
        // which this call fills in.
        this.extraMemoryHandleL2P.setMem(flnInfoFxpPtr); // set addresses
        flnInfoFxpPtr.setConst(lutName,
                createLut(flnInfoFxpPtr.getExtraStaticAddr()));
    }

    private void setParams(DFlnInfoFxp flnInfoFxp) throws RuntimeException {
        flnInfoFxp.setParam(coordTypeName, flnInfoLogicPtr.getParam(coordTypeName));

        flnInfoFxp.setParam(factorXName, flnInfoLogicPtr.getParam(factorXName));
        flnInfoFxp.setParam(factorWXName, flnInfoLogicPtr.getParam(factorWXName));
        flnInfoFxp.setParam(factorYName, flnInfoLogicPtr.getParam(factorYName));
        flnInfoFxp.setParam(factorWYName, flnInfoLogicPtr.getParam(factorWYName));

        // The anchors descriptor is read after setAnchores has already set its shape, but only its
        // ML is used here.
        TensorDescFlp anchorsDesc = flnInfoLogicPtr.getConst(anchorsName).getDesc();
        TensorDescFlp ofmapDesc = flnInfoLogicPtr.getOutput(ofmapName);
        double outMl = ofmapDesc.getMl().get(0);
        // Each threshold is clamped into [-outMl, outMl]; for example, with outMl=4, a low of -10
        // becomes max(-4,-10)=-4, and a high of 10 becomes min(4,10)=4.
        double thrXlow = Math.min(outMl, Math.max(-outMl, flnInfoLogicPtr.getParam(thrXlowName).getDouble()));
        double thrXhigh = Math.max(-outMl, Math.min(outMl, flnInfoLogicPtr.getParam(thrXhighName).getDouble()));
        double thrYlow = Math.min(outMl, Math.max(-outMl, flnInfoLogicPtr.getParam(thrYlowName).getDouble()));
        double thrYhigh = Math.max(-outMl, Math.min(outMl, flnInfoLogicPtr.getParam(thrYhighName).getDouble()));
        // The mantissas are scaled by the anchors' first ML, not by the output ML that the clamp
        // used.
        double mlThrActual = anchorsDesc.getMl().get(0);

        // thrMantCalc returns both the low and the high mantissa; each setParam call takes one
        // side of it.
        flnInfoFxp.setParam(thrXlowName, (int) thrMantCalc(thrXlow, thrXhigh, mlThrActual).first);
        flnInfoFxp.setParam(thrXhighName, (int) thrMantCalc(thrXlow, thrXhigh, mlThrActual).second);
        flnInfoFxp.setParam(thrYlowName, (int) thrMantCalc(thrYlow, thrYhigh, mlThrActual).first);
        flnInfoFxp.setParam(thrYhighName, (int) thrMantCalc(thrYlow, thrYhigh, mlThrActual).second);
    }

    private void setAnchores(DFlnInfoFxp flnInfoFxp) throws RuntimeException {
        TensorFlp tensorFlp = flnInfoLogicPtr.getConst(anchorsName);
        // The anchors constant is converted to an Etensor and padded along its physical SIMD axis
        // by the amount Services.getPadRequired gives for that dimension size against 32.
        Etensor etensor = Services.tensorFlpToEtensor(tensorFlp, true);
        int simdAxis = DFlnInfoFxp.getPhySimdIndex(tensorFlp.getDesc());
        int padForSimdRequired = Services.getPadRequired(etensor.getMant().getDimSize(simdAxis),
                32);

        boolean padExponentInSimdAxis = false;
        // The exponent is padded along the SIMD axis only when the anchors carry more than one ML
        // value and the ML axis is at or before the SIMD axis.
        if (tensorFlp.getDesc().getMl().size() > 1) {
            if (tensorFlp.getDesc().getMlAxis() <= tensorFlp.getDesc().getSimdAxis()) {
                padExponentInSimdAxis = true;
            }
        }
        Etensor paddedEtensor = Etensor.padding(etensor, simdAxis, 0, padForSimdRequired, 0, 0,
                padExponentInSimdAxis);
        Etensor coeffEtensorSimd = Services.scalar2Simd(paddedEtensor, simdAxis);

        List<Integer> origShape = tensorFlp.getDesc().getShape();
        // The shape is set on the descriptor that getDesc returns, with the first dimension grown
        // by the pad amount, so the constant descriptor matches the padded data.
        tensorFlp.getDesc().setShape(List.of(origShape.get(0) + padForSimdRequired, origShape.get(1)));
        DTensorDesc dTensorDesc = DFlnInfoFxp.transformDescUseSerInfo(tensorFlp.getDesc(), tensorFlp.getNBits());
        flnInfoFxp.setConst(anchorsName, new DConstInfo(dTensorDesc, coeffEtensorSimd));
    }

    /**
     * create lutTensor, lutDesc -> mantToExp
     */
    public DConstInfo createLut(int lutByteAddr) throws RuntimeException {
        // The LUT is built as a new ExpLUT, and the services advisor lays it out at the given byte
        // address.
        int mantByteAddr = lutByteAddr;
        ExpLUT lut = new ExpLUT();

        return Provider.converterProvider.getServicesAdvisor().createLutNewDesc(lut, mantByteAddr);

    }

    /**
     * Divides each threshold by the ML, multiplies by 2^15, rounds, and clamps to ±32767. For
     * example, with ml=4: low -2 gives -16384, and high 4 gives 32768, which clamps to 32767. The
     * low side stops at -32767, not -32768.
     */
    public static Tuple2<Integer, Integer> thrMantCalc (double thrLow, double thrHigh, double mlThrFinal) {

        final int NOF_BITS_16 = 16;
        final int MAX_MANT = (int)Math.pow(2,NOF_BITS_16-1) - 1;
        final int MIN_MANT = -MAX_MANT;

        Integer ThrlowMant = Math.max((int) Math.round((thrLow / mlThrFinal) * Math.pow(2, NOF_BITS_16-1)), MIN_MANT);
        Integer ThrhighMant = Math.min((int) Math.round((thrHigh / mlThrFinal) * Math.pow(2, NOF_BITS_16-1)), MAX_MANT);

        return new Tuple2<Integer, Integer>(ThrlowMant, ThrhighMant);
    }

}
