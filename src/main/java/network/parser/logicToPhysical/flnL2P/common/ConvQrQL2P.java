/*
 * Converts a quantized conv-plus-relu logic layer into its fixed-point physical form. exec keeps a
 * copy of the layer, permutes a second copy from CHW to HWC, and derives a third from it with
 * updateCoeffAndBiasMls. It then fills a new FlnInfoFxp in a fixed order: extra memory, inputs,
 * outputs, optional scratch, nonlinear params, padding and params. The inherited layer fields and
 * convOutputExp are shared state that exec sets before the setters read them. After setParams,
 * flnInfoLogicPtr is pointed back at the unpermuted copy.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.RegConvNames;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.etdmodel.params.ConvQReluQParams;
import dsp.logic.FlnInfoLogic;

import java.util.List;

import network.parser.general.FlnInfoFxp;
import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;
import network.parser.logicToPhysical.ScratchHandleL2P;
import network.parser.logicToPhysical.flnL2P.common.services.conv.BiasReg;
import network.parser.logicToPhysical.flnL2P.common.services.conv.CoeffReg;
import network.parser.logicToPhysical.flnL2P.common.services.conv.DeltaQInfoReg;
import network.parser.logicToPhysical.flnL2P.common.services.tools.ChwToHwcflnLogicConvert;

import services.conv.ConvParams;

public class ConvQrQL2P extends ConvQrQBase implements FlnLogic2Phy {

    /**
     * Created in exec only when isSimdOnWChannel is true; otherwise it keeps whatever value it
     * already had.
     */
    protected ScratchHandleL2P scratchHandleL2P;
    /**
     * Ceiling of log2 of the conv output multiplier of the ml-changed layer, set in exec and read
     * by setInputs; for example, a multiplier of 0.1 gives log2 ≈ -3.32, so the exponent is -3.
     */
    protected int convOutputExp;

    /**
     * this function convert from quant fln logic format to a physical format
     * from a quant logic fln to fln fxp
     *
     * @param flnLogicInfo logic fln to convert
     * @return new fln fxp
     */
    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        //keep the orig layer
        flnInfoLogicPtrOrig = new FlnInfoLogic(flnLogicInfo);
        //change layout
        flnInfoLogicPtr = ChwToHwcflnLogicConvert.permuteCHWtoHWC(new FlnInfoLogic(flnLogicInfo), this);

        // From here on, extra memory, convOutputExp, the coefficient and bias registers and the
        // scratch read this ml-changed layer, while ifmap, ofmap and params read the permuted one.
        flnInfoLogicPtrPow2MlChanged = updateCoeffAndBiasMls(flnInfoLogicPtr);
        //new Fln info
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(FlnType.ConvQReluQ, flnLogicInfo.getFlnId());

        int extraMemForDeltaQInfo = getDeltaQInfoSize();
        int extraMemForLut = getLutSize();
        // The reserved extra memory is the delta-q-info block plus the LUT, sized as one region.
        int extraMemSize = extraMemForDeltaQInfo + extraMemForLut;

        //set extra memory
        ExtraMemoryHandleL2P extraMemoryHandleL2P =
                new ExtraMemoryHandleL2P(flnInfoLogicPtrPow2MlChanged, ofmapName, extraMemSize);
        // This must run before setInputs, because CoeffReg and DeltaQInfoReg take their address
        // from getExtraStaticAddr.
        extraMemoryHandleL2P.setMem(flnInfoFxpPtr);
        convOutputExp = (int) Math.ceil(Calc.log2(flnInfoLogicPtrPow2MlChanged.getParam(RegConvNames.INSTANCE.getConvOutputMl()).getDouble()));
        //set i/o params
        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);

        // This reads the output mantissa's SIMD index, so it needs setOutputs to have run first.
        if (isSimdOnWChannel(flnInfoFxpPtr)) {
            scratchHandleL2P = new ScratchHandleL2P(flnInfoLogicPtrPow2MlChanged);
            setScratch(flnInfoFxpPtr);
        }
        setNonLinearParams(flnInfoFxpPtr, extraMemForDeltaQInfo);
        setPadding(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);

        //restore orig fln info to fln info logic(change was only in current logical level)
        flnInfoLogicPtr = flnInfoLogicPtrOrig;

        return flnInfoFxpPtr;
    }

    /**
     * transform logic flnformat to physical format
     * FlnInfoFxp flnInfoFxpPtr - output fln params
     */
    protected void setOutputs(FlnInfoFxp flnInfoFxpPtr) {
        // The output descriptor comes from the permuted layer and passes through the
        // serialization-aware transform.
        flnInfoFxpPtr.setOutput(ofmapName, transformOfmap(flnInfoLogicPtr.getOutput(ofmapName)));
    }

    public void setScratch(FlnInfoFxp flnInfoFxpPtr) {
        scratchHandleL2P.setScratch(flnInfoFxpPtr);
    }
    /**
     * set inputs
     * TensorFlp biasFlp - biases logical
     * CoeffReg coeffReg - coefficients
     * DeltaQInfoReg deltaQInfo - delta q info
     * BiasReg biasReg - biases
     * FlnInfoFxp flnInfoFxpPtr - output fln params
     */

    protected void setInputs(FlnInfoFxp flnInfoFxpPtr) {

        TensorFlp biasFlp = flnInfoLogicPtrPow2MlChanged.getConst(biasName);
        // Integer division of 256 by the output bit width, e.g. 8-bit output gives 32 and 16-bit
        // gives 16; a width of zero would throw ArithmeticException.
        int coeffOchGranularity = 256 / flnInfoLogicPtrPow2MlChanged.getOutput(ofmapName).getNBits();
        CoeffReg coeffReg = new CoeffReg(flnInfoLogicPtrPow2MlChanged.getConst(coeffName), biasFlp, flnInfoLogicPtrPow2MlChanged.getInput(ifmapName),
                flnInfoFxpPtr.getExtraStaticAddr().intValue(), convOutputExp, coeffOchGranularity);
        // Takes the coefficient descriptor from the permuted layer, the bias descriptor from the
        // ml-changed layer, and the etensor CoeffReg just built, so CoeffReg must be built first.
        DeltaQInfoReg deltaQInfo = new DeltaQInfoReg(flnInfoLogicPtr.getConst(coeffName).getDesc(), flnInfoLogicPtrPow2MlChanged.getConst(biasName).getDesc(),
                coeffReg.coeff.getEtensor(), flnInfoFxpPtr.getExtraStaticAddr(), convOutputExp);
        BiasReg biasReg = new BiasReg(flnInfoLogicPtrPow2MlChanged.getConst(coeffName), flnInfoLogicPtrPow2MlChanged.getConst(biasName), flnInfoLogicPtrPow2MlChanged.getInput(ifmapName),
                convMLs.getPsumBackoffOpt(), flnInfoLogicPtrPow2MlChanged.getOutput(ofmapName));
        flnInfoFxpPtr.setConst(biasName, biasReg.getBiasConstInfo());
        flnInfoFxpPtr.setParam("coeffMlPowOf2", convMLs.isAllMlsPow2());
        flnInfoFxpPtr.setParam("backOffOptim", convMLs.getPsumBackoffOpt());
        flnInfoFxpPtr.setConst(coeffName, coeffReg.coeff);
        flnInfoFxpPtr.setConst("deltaQInfo", deltaQInfo.getDeltaQInfoConstInfo());
        // The ifmap and residual come from the permuted layer, not the ml-changed one.
        flnInfoFxpPtr.setInput(ifmapName, transformIfmap(flnInfoLogicPtr.getInput(ifmapName)));
        flnInfoFxpPtr.setInput(resName, transformResidual(flnInfoLogicPtr));
    }
    /**
     * fill the flinfo with all the other
     * FlnInfoFxp flnInfoFxpPtr -  flninfo that the function fills
     */
    protected void setParams(FlnInfoFxp flnInfoFxpPtr) {

        flnInfoFxpPtr.setParamMap(flnInfoFxpPtr.getParamMap());
        // The logic layer's parameter map is applied before the explicit setParam calls that
        // follow.
        flnInfoFxpPtr.setParamMap(flnInfoLogicPtr.getParamMap());
        flnInfoFxpPtr.setParam(reluThHighName, reluThrHigh);
        flnInfoFxpPtr.setParam("ifmapExp", flnInfoLogicPtr.getInput(ConvQrQBase.ifmapName).getExp()[0]);
        flnInfoFxpPtr.setParam("ofmapExp", flnInfoLogicPtr.getOutput(ofmapName).getExp()[0]);

        // Reads the input descriptor stored by setInputs, so setInputs must have run before
        // setParams.
        flnInfoFxpPtr.setParam("inputUnsigned",  flnInfoFxpPtr.getInput(ifmapName).getMant().unsigned.booleanValue());
        flnInfoFxpPtr.setParam(nonLinearName, flnInfoLogicPtr.getParam(nonLinearName));

        // The minimum-size padding adjustment is applied only to these two layer types.
        if (flnInfoLogicPtr.getFlnType().equals(FlnType.ConvQReluQ) ||
                flnInfoLogicPtr.getFlnType().equals(FlnType.ConvDynQReluQ)) {
            setIfmapPaddingValues(flnInfoFxpPtr);
        }

        double outMl = (Double) flnInfoLogicPtr.getOutput(ofmapName).getMl().get(0);
        // The int cast truncates toward zero instead of rounding up: 0.25 gives -2, and 0.3 (log2
        // ≈ -1.74) gives -1.
        int outExp = (int) Calc.log2(outMl);

        flnInfoFxpPtr.setParam("outExpValue", outExp);
        flnInfoFxpPtr.setParam("smallChannelsOptMode", isSimdOnWChannel(flnInfoFxpPtr));
        TensorDescFlp ofmapDesc = flnInfoLogicPtr.getOutput(ofmapName);
        TensorDescFlp newDescFlp = TensorDescFlp.physicalTransform(ofmapDesc);
        // Index 2 of the physical output shape is published as the SIMD input size.
        flnInfoFxpPtr.setParam("simdInLogicSize", newDescFlp.getShape().get(2).intValue());
        // The output size along its own SIMD axis.
        int outSimdSize = flnInfoLogicPtr.getOutput(ofmapName).getShape().get(flnInfoLogicPtr.getOutput(ofmapName).getSimdAxis());
        flnInfoFxpPtr.setParam("simdOutLogicSize", outSimdSize);

        int reluOutputExp = (int) Math.ceil(Calc.log2(flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getReluOutputMl()).getDouble()));
        flnInfoFxpPtr.setParam("reluOutputExp", reluOutputExp);

        // This local shadows the field and is computed from the permuted layer rather than the
        // ml-changed one.
        int convOutputExp = (int) Math.ceil(Calc.log2(flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getConvOutputMl()).getDouble()));
        flnInfoFxpPtr.setParam("convOutputExp", convOutputExp);

        flnInfoFxpPtr.setParam("resFlag", isRes(flnInfoLogicPtr));
        flnInfoFxpPtr.setParam("residualExp", flnInfoLogicPtr.getInput(resName).getExp()[0]);
        flnInfoFxpPtr.setParam("resBeforeReluFlag", flnInfoLogicPtr.getParam("resBeforeReluFlag"));

        int addOutputExp = (int) Math.ceil(Calc.log2(flnInfoLogicPtr.getParam(RegConvNames.INSTANCE.getAddOutputMl()).getDouble()));
        flnInfoFxpPtr.setParam("addOutputExp", addOutputExp);
        // getMaxCoeffExp reads the physical layer, so it relies on the coefficient constant set in
        // setInputs.
        List<Integer> maxCoeffExp = getMaxCoeffExp(flnInfoFxpPtr);
        flnInfoFxpPtr.setParam("maxCoeffExp", maxCoeffExp);
        flnInfoFxpPtr.setParam(ConvQReluQParams.coeffNbits, flnInfoLogicPtr.getConstOrInputDesc(coeffName).getNBits());

        setCoeffDecompLut(flnInfoFxpPtr);
    }

    protected boolean isSimdOnWChannel(FlnInfoFxp flnInfoFxpPtr) {
        // Any SIMD index other than 2 selects the scratch path in exec.
        return flnInfoFxpPtr.getOutput(ofmapName).getMant().getSimdIdx() != 2;
    }

    /**
     * Grows the bottom and right zero padding so the padded input is at least the minimum size
     * that yields the current output size. Top and left padding are never changed, and padding is
     * never reduced.
     */
    private void setIfmapPaddingValues(FlnInfoFxp flnInfoFxp) {
        int oH = flnInfoFxp.getOutput(ofmapName).getMant().getDimSize(0);
        int kH = getCoeffKernelSize(flnInfoFxp).first;
        int sH = flnInfoFxp.getParam("strideH").getInt();
        int H = flnInfoFxp.getInput(ifmapName).getMant().getDimSize(0);
        int dH = flnInfoFxp.getParam(dilationHName).getInt();
        int dW = flnInfoFxp.getParam(dilationWName).getInt();

        // Example: with a minimum of 10, zpHTop 1, H 7 and zpHLow 1, the padded height is 9, so
        // zpHLow becomes 1 + (10 - 9) = 2.
        int minIfmapH = ConvParams.getMinInputSize(oH, kH, sH, dH);
        int prePadH = flnInfoFxp.getParam("zpHTop").getInt();
        int postPadH = flnInfoFxp.getParam("zpHLow").getInt();
        int hPadded = prePadH + H + postPadH;
        if (minIfmapH > hPadded) {
            int newPostPadH = postPadH + (minIfmapH - hPadded);
            flnInfoFxp.setParam("zpHLow", newPostPadH);
        }

        int oW = flnInfoFxp.getOutput(ofmapName).getMant().getDimSize(1);
        int kW = getCoeffKernelSize(flnInfoFxp).second;
        int sW = flnInfoFxp.getParam("strideW").getInt();
        int W = flnInfoFxp.getInput(ifmapName).getMant().getDimSize(1);

        // Width follows the same rule as height, with the dilation read above.
        int minIfmapW = ConvParams.getMinInputSize(oW, kW, sW, dW);
        int prePadW = flnInfoFxp.getParam("zpWLeft").getInt();
        int postPadW = flnInfoFxp.getParam("zpWRight").getInt();
        int wPadded = prePadW + W + postPadW;
        if (minIfmapW > wPadded) {
            int newPostPadW = postPadW + (minIfmapW - wPadded);
            flnInfoFxp.setParam("zpWRight", newPostPadW);
        }
    }

    public EtensorDescriptor transformOfmap(TensorDescFlp descFlp) throws RuntimeException {
        // Only the first element of the returned pair is used, cast to EtensorDescriptor.
        return (EtensorDescriptor) FlnInfoFxp.transformDescUseSerInfo(descFlp).first;
    }

    /**
     * Returns the output area as H times W from ConvParams, with kernel and input sizes read at
     * shape indices 0 and 1 of the permuted layer.
     */
    private int getConvOfmapHW(ConvParams convParams) {

        int kH = flnInfoLogicPtr.getConst(coeffName).getDesc().getShape().get(0);
        int kW = flnInfoLogicPtr.getConst(coeffName).getDesc().getShape().get(1);
        int h = flnInfoLogicPtr.getInput(ifmapName).getShape().get(0);
        int w = flnInfoLogicPtr.getInput(ifmapName).getShape().get(1);
        Tuple2<Integer, Integer> ofmapHW = convParams.getOfmapHW(kH, kW, h, w);
        int ofmapH = ofmapHW.first;
        int ofmapW = ofmapHW.second;
        return ofmapH * ofmapW;
    }

    protected Tuple2<Integer, Integer> getCoeffKernelSize(FlnInfoFxp flnInfoFxp) {
        // Mantissa dimensions 0 and 1 of the physical coefficient are returned as (kernel height,
        // kernel width).
        return new Tuple2<>(flnInfoFxp.getConst(coeffName).getDescriptor().getMant().getDimSize(0),
                flnInfoFxp.getConst(coeffName).getDescriptor().getMant().getDimSize(1));
    }
}
