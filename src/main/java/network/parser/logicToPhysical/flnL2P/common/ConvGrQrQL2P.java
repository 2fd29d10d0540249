/*
 * Converts a logical grouped, quantized convolution node, with an optional residual input and
 * nonlinearity, into its fixed-point physical description. exec holds three logical views in
 * inherited fields: an untouched copy, a copy permuted from CHW to HWC, and a copy with updated
 * coefficient and bias multipliers. It asks the advisor for a node type, sizes and assigns extra
 * memory, then fills inputs, outputs, nonlinear params, padding, params and scratch in that order.
 * Later steps read values earlier ones stored, such as the extra static address, convOutputExp and
 * the ifmap descriptor.
 */
package network.parser.logicToPhysical.flnL2P.common;

import evsaTec.advisors.common.Provider;

import const_names.flns.ConvGroup;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Tuple2;
import dsp.common.enums.EtensorType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorDescFlpAfterPhy;
import dsp.common.tensorflp.TensorFlp;
import dsp.etdmodel.params.ConvQReluQParams;
import dsp.logic.FlnInfoLogic;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import network.parser.general.DataType;
import network.parser.general.FlnInfoFxp;
import network.parser.general.Services;
import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;
import network.parser.logicToPhysical.ScratchHandleL2P;
import network.parser.logicToPhysical.flnL2P.common.services.conv.BiasReg;
import network.parser.logicToPhysical.flnL2P.common.services.conv.CoeffGr;
import network.parser.logicToPhysical.flnL2P.common.services.conv.DeltaQInfoReg;
import network.parser.logicToPhysical.flnL2P.common.services.tools.ChwToHwcflnLogicConvert;

public class ConvGrQrQL2P extends ConvQrQBase implements FlnLogic2Phy{
    /**
     * Keys for the physical parameter map; several strings differ from their constant names, e.g.
     * groupSizeName is "groupSiz" and origzpWRightName is "origzpWRightName".
     */
    public final static String groupSizeName="groupSiz";
    public final static String dilatedHName ="dilationH";
    public final static String dilatedWName ="dilationW";
    public final static String DecompositionTypeName ="DecompositionTypeName";
    public final static String paddingName ="padding";
    public final static String origStrideH="origStrideH";
    public final static String origStrideW="origStrideW";
    public final static String origKernelH="origKernelH";
    public final static String origKernelW="origKernelW";
    public final static String origOutH="origOutH";
    public final static String origOutW="origOutW";
    public final static String origzpHLowName="origzpHLow";
    public final static String origzpWRightName="origzpWRightName";
    public final static String padOfKhName="padOfKh";
    public final static String padOfKwName="padOfKw";
    public final static String coeffPadding="coeffPadding";
    /**
     * Built in exec from the permuted view and only used by setScratch, so it stays null until
     * exec has run.
     */
    private ScratchHandleL2P scratchHandleL2P;
    /**
     * Ceiling of log2 of the conv output multiplier, e.g. 0.3 gives log2 about -1.74 and so -1;
     * exec sets it before setInputs and setParams read it.
     */
    protected int convOutputExp;

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        // The untouched copy lets flnInfoLogicPtr be restored at the end, and the permutation is
        // given its own fresh copy.
        flnInfoLogicPtrOrig = new FlnInfoLogic(flnLogicInfo);
        flnInfoLogicPtr = ChwToHwcflnLogicConvert.permuteCHWtoHWC(new FlnInfoLogic(flnLogicInfo), this);
        // Coefficient shape and bit widths for type selection and decomposition are read from this
        // multiplier-changed view.
        flnInfoLogicPtrPow2MlChanged = updateCoeffAndBiasMls(flnInfoLogicPtr);

        scratchHandleL2P = new ScratchHandleL2P(flnInfoLogicPtr);
        // The advisor picks the node type from the first three physical coefficient dimensions and
        // the coefficient and ifmap bit widths.
        FlnInfoFxp flnInfoFxpPtr=new FlnInfoFxp(
                Provider.converterProvider.getConvGrQReluQAdvisor().getFlnType(
                        (Integer) flnInfoLogicPtrPow2MlChanged.getConst(coeffName).getDesc().getPhysicalShape().get(0),
                        (Integer) flnInfoLogicPtrPow2MlChanged.getConst(coeffName).getDesc().getPhysicalShape().get(1),
                        (Integer) flnInfoLogicPtrPow2MlChanged.getConst(coeffName).getDesc().getPhysicalShape().get(2),
                        flnInfoLogicPtrPow2MlChanged.getConst(coeffName).getNBits(),
                        flnInfoLogicPtrPow2MlChanged.getInput(ifmapName).getNBits()),flnLogicInfo.getFlnId());

        int extraMemForDeltaQInfo=getDeltaQInfoSize();
        int extraMemForLut=getLutSize();
        // Extra memory holds the delta-Q info followed by the LUT, e.g. 64 plus 128 gives 192
        // units.
        int extraMemSize=extraMemForDeltaQInfo+extraMemForLut;
        ExtraMemoryHandleL2P extraMemoryHandleL2P=new ExtraMemoryHandleL2P(
                flnInfoLogicPtrPow2MlChanged,
                ofmapName, extraMemSize);
        // This must run before setInputs, because CoeffGr and DeltaQInfoReg both take
        // getExtraStaticAddr from the physical node.
        extraMemoryHandleL2P.setMem(flnInfoFxpPtr);
        convOutputExp = (int) Math.ceil(Calc.log2(flnInfoLogicPtrPow2MlChanged.getParam(ConvGroup.INSTANCE.getConvOutputMl()).getDouble()));

        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        // Only the delta-Q part of the extra memory size is passed here, not the LUT part.
        setNonLinearParams(flnInfoFxpPtr,extraMemForDeltaQInfo);
        setPadding(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);
        setScratch(flnInfoFxpPtr);
        // The field is reset to the untouched copy, so after exec returns it no longer holds the
        // permuted view.
        flnInfoLogicPtr=flnInfoLogicPtrOrig;
        return flnInfoFxpPtr;
    }

    /**
     * The ofmap descriptor comes from the permuted view and goes through transformOfmap.
     */
    public void setOutputs(FlnInfoFxp flnInfoFxpPtr){
        flnInfoFxpPtr.setOutput(ofmapName,transformOfmap(flnInfoLogicPtr.getOutput(ofmapName)));
       }

    public void setInputs(FlnInfoFxp flnInfoFxpPtr){
        // Indices 0, 1 and 2 of the coefficient shape are read as kernel height, kernel width and
        // group size.
        int kernelH=(Integer)flnInfoLogicPtrPow2MlChanged.getConst(coeffName).getShape().get(0);
        int kernelW=(Integer)flnInfoLogicPtrPow2MlChanged.getConst(coeffName).getShape().get(1);
        int groupSize=(Integer)flnInfoLogicPtrPow2MlChanged.getConst(coeffName).getShape().get(2);
        int coeffNbits=flnInfoLogicPtrPow2MlChanged.getConst(coeffName).getNBits();
        int ifmapNbits=flnInfoLogicPtrPow2MlChanged.getInput(ifmapName).getNBits();
        int strideH=flnInfoLogicPtrPow2MlChanged.getParam("strideH").getInt();
        int strideW=flnInfoLogicPtrPow2MlChanged.getParam("strideW").getInt();
        int dilatedH=flnInfoLogicPtrPow2MlChanged.getParam("dilationH").getInt();
        int dilatedW=flnInfoLogicPtrPow2MlChanged.getParam("dilationW").getInt();
        int numOfGroups=flnInfoLogicPtrPow2MlChanged.getParam("numOfGroups").getInt();

        // The dilations are passed as stored, so a 1-wide kernel with dilation 2 may get a
        // different type here than in setParams, which forces such dilations to 1.
        DecompositionType decompositionType=Provider.converterProvider.getConvGrQReluQAdvisor().getDecompositionType(
                coeffNbits,ifmapNbits,strideH,strideW,kernelH,kernelW,groupSize,dilatedH,dilatedW);
        CoeffGr coeffGr=getCoeffGr(decompositionType,numOfGroups,flnInfoFxpPtr);
        flnInfoFxpPtr.setParam(coeffPadding,coeffGr.getCoefOchPadding());
        // Although named for the changed view, this reads the permuted view; deltaQInfo thus mixes
        // a coefficient descriptor from the permuted view with a bias descriptor from the
        // multiplier-changed view.
        TensorFlp coeffFlpMlPow2Changed=flnInfoLogicPtr.getConst(coeffName);
        DeltaQInfoReg deltaQInfo=new DeltaQInfoReg(flnInfoLogicPtr.getConst(coeffName).getDesc(),flnInfoLogicPtrPow2MlChanged.getConst(biasName).getDesc(),
                Services.tensorFlpToEtensor(coeffFlpMlPow2Changed),flnInfoFxpPtr.getExtraStaticAddr(),convOutputExp);

        // Bias registers depend on the psum back-off option held in convMLs along with
        // coefficient, ifmap and ofmap data.
        BiasReg biasReg=new BiasReg(flnInfoLogicPtrPow2MlChanged.getConst(coeffName), flnInfoLogicPtrPow2MlChanged.getConst(biasName),
                flnInfoLogicPtrPow2MlChanged.getInput(ifmapName),convMLs.getPsumBackoffOpt(),flnInfoLogicPtrPow2MlChanged.getOutput(ofmapName));
        // These flags record whether every multiplier is a power of two and which back-off option
        // was used.
        flnInfoFxpPtr.setParam("coeffMlPowOf2",convMLs.isAllMlsPow2());
        flnInfoFxpPtr.setParam("backOffOptim",convMLs.getPsumBackoffOpt());

        flnInfoFxpPtr.setConst(biasName, biasReg.getBiasConstInfo());
        flnInfoFxpPtr.setConst(coeffName,coeffGr.coeff);
        flnInfoFxpPtr.setConst("deltaQInfo",deltaQInfo.getDeltaQInfoConstInfo());

        // Ifmap and residual are transformed from the permuted view; setParams later reads the
        // ifmap's unsigned flag from this descriptor.
        flnInfoFxpPtr.setInput(ifmapName, transformIfmap(flnInfoLogicPtr.getInput(ifmapName)));
        flnInfoFxpPtr.setInput(resName,transformResidual(flnInfoLogicPtr));
    }

    /**
     * Protected so subclasses can change how coefficients are grouped and padded.
     */
    protected CoeffGr getCoeffGr(DecompositionType decompositionType, int numOfGroups, FlnInfoFxp flnInfoFxpPtr){
        // 256-bit SIMD width divided by the output element width
        int coeffOchGranularity=256/flnInfoLogicPtrPow2MlChanged.getOutput(ofmapName).getNBits();
        // Example of the granularity: an 8-bit ofmap gives 32 output channels and a 16-bit one
        // gives 16.
        return new CoeffGr(flnInfoLogicPtrPow2MlChanged.getConst(coeffName),flnInfoLogicPtrPow2MlChanged.getConst(biasName),flnInfoLogicPtrPow2MlChanged.getInput(ifmapName),decompositionType,
                numOfGroups,flnInfoFxpPtr.getExtraStaticAddr(),convOutputExp,coeffOchGranularity);
    }

    /**
     * Delegates to the scratch handle made in exec from the permuted view.
     */
    public void setScratch(FlnInfoFxp flnInfoFxpPtr) {
        scratchHandleL2P.setScratch(flnInfoFxpPtr);
    }

    /**
     * Reads the permuted view, not the multiplier-changed one, and must follow setInputs, which
     * stores the ifmap it reads.
     */
    public void setParams(FlnInfoFxp flnInfoFxpPtr) {
        int kernelH=(Integer)flnInfoLogicPtr.getConst(coeffName).getShape().get(0);
        int kernelW=(Integer)flnInfoLogicPtr.getConst(coeffName).getShape().get(1);
        int coeffNbits=flnInfoLogicPtr.getConst(coeffName).getNBits();
        flnInfoFxpPtr.setParam("kernelH",kernelH);
        flnInfoFxpPtr.setParam("kernelW",kernelW);
        int groupSize=(Integer)flnInfoLogicPtr.getConst(coeffName).getShape().get(2);

        int origStrideH=flnInfoLogicPtr.getParam("strideH").getInt();
        int origStrideW=flnInfoLogicPtr.getParam("strideW").getInt();
        int dilatedH=flnInfoLogicPtr.getParam("dilationH").getInt();
        int dilatedW=flnInfoLogicPtr.getParam("dilationW").getInt();
        // Dilation has no effect on a kernel of size 1, so it is forced to 1 there, e.g. kernelH 1
        // with dilationH 2 stores dilationH 1.
        if(kernelH==1)dilatedH=1;
        if(kernelW==1)dilatedW=1;
        int origOutH=(Integer)flnInfoLogicPtr.getOutput(ofmapName).getShape().get(0);
        int origOutW=(Integer)flnInfoLogicPtr.getOutput(ofmapName).getShape().get(1);
        int strideH=flnInfoLogicPtr.getParam("strideH").getInt();
        int strideW=flnInfoLogicPtr.getParam("strideW").getInt();
        int ifmapNbits=flnInfoLogicPtr.getInput(ifmapName).getNBits();
        DecompositionType decompositionType=Provider.converterProvider.getConvGrQReluQAdvisor().getDecompositionType(
                coeffNbits,ifmapNbits,strideH,strideW,kernelH,kernelW,groupSize,dilatedH,dilatedW);
        // The advisor maps logical strides to physical ones; the logical values stay under the
        // origStride keys.
        Tuple2<Integer, Integer> newStrides=Provider.converterProvider.getConvGrQReluQAdvisor().getStridesFromOrigStrides(strideH,strideW);
        strideH=newStrides.first;
        strideW=newStrides.second;
        // The whole logical param map is copied first, so the setParam calls after it overwrite
        // keys such as strideH, zpHLow and zpWRight.
        flnInfoFxpPtr.setParamMap(flnInfoLogicPtr.getParamMap());
        flnInfoFxpPtr.setParam("origStrideH",origStrideH);
        flnInfoFxpPtr.setParam("origStrideW",origStrideW);
        flnInfoFxpPtr.setParam(origKernelH,kernelH);
        flnInfoFxpPtr.setParam(origKernelW,kernelW);
        flnInfoFxpPtr.setParam("origOutH",origOutH);
        flnInfoFxpPtr.setParam("origOutW",origOutW);
        flnInfoFxpPtr.setParam("strideH",strideH);
        flnInfoFxpPtr.setParam("strideW",strideW);
        flnInfoFxpPtr.setParam(dilatedHName,dilatedH);
        flnInfoFxpPtr.setParam(dilatedWName,dilatedW);
        // The unpadded bottom and right zero-padding values are kept before they are enlarged
        // below.
        flnInfoFxpPtr.setParam(origzpHLowName,flnInfoLogicPtr.getParam("zpHLow").getInt());
        flnInfoFxpPtr.setParam(origzpWRightName,flnInfoLogicPtr.getParam("zpWRight").getInt());

        flnInfoFxpPtr.setParam(ConvQReluQParams.coeffNbits,flnInfoLogicPtr.getConst(coeffName).getNBits());


        // Kernel padding is added to the bottom and right zero-padding, scaled by dilation, e.g. 1
        // padding column with dilationW 2 adds 2 to zpWRight.
        Tuple2<Integer, Integer> kerelsPadding=CoeffGr.getKernelPadding(kernelH, kernelW);
        int addPadToIfmapH=kerelsPadding.first;
        int addPadToIfmapW=kerelsPadding.second;
        flnInfoFxpPtr.setParam(padOfKhName,addPadToIfmapH);
        flnInfoFxpPtr.setParam(padOfKwName,addPadToIfmapW);

        flnInfoFxpPtr.setParam("zpHTop",flnInfoLogicPtr.getParam("zpHTop").getInt());
        flnInfoFxpPtr.setParam("zpHLow",flnInfoLogicPtr.getParam("zpHLow").getInt()+addPadToIfmapH*dilatedH);
        flnInfoFxpPtr.setParam("zpWLeft",flnInfoLogicPtr.getParam("zpWLeft").getInt());
        flnInfoFxpPtr.setParam("zpWRight",flnInfoLogicPtr.getParam("zpWRight").getInt()+addPadToIfmapW*dilatedW);
        flnInfoFxpPtr.setParam(DecompositionTypeName,decompositionType.getValue());
        flnInfoFxpPtr.setParam(groupSizeName,((Integer)flnInfoLogicPtr.getConst(coeffName).getShape().get(2)).intValue());

        flnInfoFxpPtr.setParam(ConvQrQL2P.nonLinearName,flnInfoLogicPtr.getParam(ConvGroup.INSTANCE.getNonLinearName()));
        flnInfoFxpPtr.setParam(reluThHighName,reluThrHigh);
        // Only the first exponent entry of each tensor is stored.
        flnInfoFxpPtr.setParam("ifmapExp",flnInfoLogicPtr.getInput(ifmapName).getExp()[0]);
        flnInfoFxpPtr.setParam("ofmapExp",flnInfoLogicPtr.getOutput(ofmapName).getExp()[0]);
        flnInfoFxpPtr.setParam("inputUnsigned",flnInfoFxpPtr.getInput(ifmapName).getMant().unsigned.booleanValue());
        flnInfoFxpPtr.setParam("resFlag",isRes(flnInfoLogicPtr));

        // Calculated like convOutputExp but from the relu output multiplier.
        int reluOutputExp = (int) Math.ceil(Calc.log2(flnInfoLogicPtr.getParam(ConvGroup.INSTANCE.getReluOutputMl()).getDouble()));
        flnInfoFxpPtr.setParam("reluOutputExp", reluOutputExp);
        flnInfoFxpPtr.setParam("convOutputExp", convOutputExp);

        // Residual exponent, add-output exponent and per-coefficient max exponents are written
        // only when the node has a residual input.
        if(isRes(flnInfoLogicPtr)) {
            flnInfoFxpPtr.setParam("residualExp",flnInfoLogicPtr.getInput(resName).getExp()[0]);
            flnInfoFxpPtr.setParam("resBeforeReluFlag",flnInfoLogicPtr.getParam("resBeforeReluFlag"));
            int addOutputExp = (int) Math.ceil(Calc.log2(flnInfoLogicPtr.getParam(ConvGroup.INSTANCE.getAddOutputMl()).getDouble()));
            flnInfoFxpPtr.setParam("addOutputExp", addOutputExp);

            List<Integer> maxCoeffExp = getMaxCoeffExp(flnInfoFxpPtr);
            flnInfoFxpPtr.setParam("maxCoeffExp", maxCoeffExp);
        }

        // The decomposition LUT is set last, after all other params are in the map.
        setCoeffDecompLut(flnInfoFxpPtr);
    }

    /**
     * Lane count is 256 divided by the element width, e.g. 16 lanes for 16-bit data; the result is
     * a virtual floating-point descriptor with dynamic data type.
     */
    public EtensorDescriptor transformOfmap(TensorDescFlp descFlp)throws RuntimeException {
        TensorDescFlpAfterPhy descFlpAfterPhy=new TensorDescFlpAfterPhy(descFlp);
        int simd=256/descFlp.getNBits();
        EtensorDescriptor etensorDescriptor = Services.createDescriptor(descFlpAfterPhy, descFlpAfterPhy.getSimdAxis(), simd,
                EtensorType.FLP_VIRTUAL, DataType.Dynamic);
        return etensorDescriptor;
    }


    /**
     * Each constant carries the integer code written under DecompositionTypeName; valueOf(int)
     * maps such a code back and overloads the enum's valueOf(String).
     */
    public enum DecompositionType{
        POLY_PHASE(0),
        BIG_KERNEL(1),
        DW_3x3_8B(2),
        DW_5x5_8B(3),
        DW_3x3_4B(4),
        DW_5x5_4B(5),
        DW_3x3_4Bx8B(6),
        DW_5x5_4Bx8B(7),
        NONE(8);
        private final int value;
        /**
         * A raw map from Integer codes to constants, filled in the static block; that block runs
         * after every constant exists, so values() is complete.
         */
        private static Map map = new HashMap<>();
        private DecompositionType(int value) {
            this.value = value;
        }
        static {
            for (DecompositionType decompositionType : DecompositionType.values()) {
                map.put(decompositionType.value, decompositionType);
            }
        }
        public static DecompositionType valueOf(int decompositionType) {
            // Returns null for a code with no constant, e.g. 9.
            return (DecompositionType) map.get(decompositionType);
        }

        public int getValue() {
            return value;
        }
    }
}
