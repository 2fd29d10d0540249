/*
 * Converts a logic-level nonlinear activation node into physical form, mostly by building a lookup
 * table for the chosen function. exec stores the logic node and sizes an extra memory handler at
 * the advisor's LUT vector count plus 2. It then runs setInputs, setOutputs and setParams in that
 * order. setInputs chooses a LUT class from the nonLin param string, built from the first ML value
 * of the input and output. When a LUT results, it sets memory, the LUT constant and the LUT
 * exponents. setParams records the function name, ofmap signedness, SIMD index, padding and log2
 * exponents.
 */
package network.parser.logicToPhysical.flnL2P.common;

import evsaTec.advisors.common.Provider;

import const_names.flns.NonLinNames;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Tensor;
import dsp.common.Tuple2;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.general.FlnInfoFxp;
import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;

import services.lut.Abs16LUT;
import services.lut.GeluLUT;
import services.lut.HardSigmoidLUT;
import services.lut.HardSwishLUT;
import services.lut.RsqrtLUT;
import services.lut.SigmoidLUT;
import services.lut.SqrtLUT;
import services.lut.SwishLUT;
import services.lut.TanhLUT;
import services.lut.nlLut;

public class  NonLinActFuncL2P implements FlnLogic2Phy{
    public static final String  lutName = "lut";
    public static final String  ifmapName = NonLinNames.INSTANCE.getInputName();
    public static final String  ofmapName = NonLinNames.INSTANCE.getOutputName();
    public static final String  nonLinName = "nonLin";
    public static final String LutExpInName = "LutExpIn";
    public static final String LutExpOutName = "LutExpOut";
    public static final String  ofmapIsUnsignedName = "ofmapIsUnsigned";
    public static final String  paddingName = "padding";
    public static final String expInName = "expIn";
    public static final String expOutName = "expOut";
    public static final String nonLinAddValueName = "nonLinAddValue";
    public static final String simdIndexTdName = "simdIndexTd";
    /**
     * Protected and assigned in exec, so subclasses reuse the same node and memory handler.
     */
    protected FlnInfoLogic flnInfoLogicPtr;
    protected ExtraMemoryHandleL2P extraMemoryHandleL2P;

//************************************************************************
//***                           Public functions                       ***
//************************************************************************
    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;
        int noLutVectors = Provider.converterProvider.getServicesAdvisor().getLutNumOfVec();
        extraMemoryHandleL2P = new ExtraMemoryHandleL2P(flnInfoLogicPtr, ofmapName, noLutVectors + 2);
        // The type is taken from the logic node rather than fixed, so one converter serves every
        // activation handled by the switch below.
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(flnLogicInfo.getFlnType(), flnLogicInfo.getFlnId());
        // setInputs must run before setParams, because setParams reads the input SbData that
        // setInputs stores in flnInfoFxpPtr.
        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);
        return flnInfoFxpPtr;
    }

    public void setOutputs(FlnInfoFxp flnInfoFxpPtr){
        flnInfoFxpPtr.setOutput(ofmapName, transformOfmap(flnInfoLogicPtr.getOutput(ofmapName)));
    }

    public void setInputs(FlnInfoFxp flnInfoFxpPtr){
        flnInfoFxpPtr.setInput(ifmapName, transformIfmap(flnInfoLogicPtr.getInput(ifmapName)));
        // Only the first entry of each ML list is used as the scale handed to the LUT
        // constructors.
        double inML  = (double) flnInfoLogicPtr.getInput(ifmapName).getMl().get(0);
        double outML = (double) flnInfoLogicPtr.getOutput(ofmapName).getMl().get(0);
        nlLut lut = null;
        // Matches on the raw val field. An unknown name only fails at the assert when assertions
        // are enabled; otherwise lut stays null, and neither extra memory nor the LUT is set.
        switch(flnInfoLogicPtr.getParam(nonLinName).val){
            case "Sigmoid":
                lut = new SigmoidLUT(inML);
                break;
            case "Tanh":
                lut = new TanhLUT(inML);
                break;
            case "Gelu":
                boolean approx = flnInfoLogicPtr.getParam("geluApprox").getBoolean();
                lut = new GeluLUT(inML,outML, approx);
                break;
            case "Swish":
                double addValue = flnInfoLogicPtr.getParam(nonLinAddValueName).getDouble();
                // Besides the scales and add value, Swish receives the ofmap signedness, 16, and
                // the flag inML >= 8. For example, an ML of 8 gives true and an ML of 4 gives
                // false.
                lut = new SwishLUT(inML,outML, addValue, flnInfoLogicPtr.getOutput(ofmapName).getUnsigned(), 16, inML >= 8);
                break;
            case "HardSwish":
                double addValue2 = flnInfoLogicPtr.getParam(nonLinAddValueName).getDouble();
                lut = new HardSwishLUT(inML,outML, addValue2, flnInfoLogicPtr.getOutput(ofmapName).getUnsigned());
                break;
            case "Rsqrt":
                lut = new RsqrtLUT(inML, outML);
                break;
            case "Sqrt":
                lut = new SqrtLUT(inML);
                break;
            case "Abs":
                // Abs builds a LUT only when the input ML bit width is 16; any other width leaves
                // lut null. The ofmapIsUnsigned value set here is written again with the same
                // value by setParams.
                boolean input16Bits = flnInfoLogicPtr.getInput(ifmapName).getMlNBits() == 16;
                TensorDescFlp ofmapDesc = flnInfoLogicPtr.getOutput(ofmapName);
                Boolean isOfmapUnsigned = ofmapDesc.getUnsigned();
                flnInfoFxpPtr.setParam(ofmapIsUnsignedName, isOfmapUnsigned);
                if (input16Bits){
                    lut = new Abs16LUT(inML, outML);
                }
                break;
            case "HardSigmoid":
                double alpha = flnInfoLogicPtr.getParam("alpha").getDouble();
                double b = flnInfoLogicPtr.getParam(NonLinActFuncL2P.nonLinAddValueName).getDouble();
                lut = new HardSigmoidLUT(inML, alpha, b);
                break;
            default:
                assert false: "ERROR: no support input non linear function!!";
        }
        if(lut != null){
            // setMem runs before createLut reads getExtraStaticAddr, so the LUT constant is placed
            // at the address obtained after the memory is set.
            extraMemoryHandleL2P.setMem(flnInfoFxpPtr);
            flnInfoFxpPtr.setConst(lutName,Provider.converterProvider.getServicesAdvisor().createLut(lut, flnInfoFxpPtr.getExtraStaticAddr()));
            flnInfoFxpPtr.setParam(LutExpInName, lut.getExpIn());
            flnInfoFxpPtr.setParam(LutExpOutName, lut.getExpOut());
        }
    }

    public void setParams(FlnInfoFxp flnInfoFxpPtr){
        flnInfoFxpPtr.setParam(nonLinName, flnInfoLogicPtr.getParam(nonLinName).getString());
        TensorDescFlp ofmapDesc = flnInfoLogicPtr.getOutput(ofmapName);
        Boolean isOfmapUnsigned = ofmapDesc.getUnsigned();
        flnInfoFxpPtr.setParam(ofmapIsUnsignedName, isOfmapUnsigned);
        TensorDescFlp ifmapDesc = flnInfoLogicPtr.getInput(ifmapName);
        int simdAxis = FlnInfoFxp.getPhySimdIndex(ifmapDesc);
        // The physical SIMD axis is shifted by one to index the mantissa tensor's dimensions.
        int simdIndexTd = simdAxis + 1;
        flnInfoFxpPtr.setParam(simdIndexTdName, simdIndexTd);
        SbData ifmap = flnInfoFxpPtr.getInput(ifmapName).getSbData();
        // Padding is dim 0 times the SIMD dimension of the mantissa, minus the physical SIMD size.
        // For example, 2 * 16 - 30 gives 2.
        int padding = ifmap.mant.getDimSizes(0) * (ifmap.mant.getDimSizes(simdIndexTd)) - ifmapDesc.getPhysicalShape().get(simdAxis);
        // Exponents are log2 of the first ML value. For example, an ML of 256 gives 8.0.
        Double expIn = Calc.log2((double) ifmapDesc.getMl().get(0));
        Double expOut = Calc.log2((double) ofmapDesc.getMl().get(0));
        flnInfoFxpPtr.setParam(paddingName, padding);
        flnInfoFxpPtr.setParam(expInName, expIn);
        flnInfoFxpPtr.setParam(expOutName, expOut);
    }

//************************************************************************
//***                           Static functions                       ***
//************************************************************************
    public static Tuple2<EtensorDescriptor,Tensor> transformIfmap(TensorDescFlp inDescFlpOrig)
            throws RuntimeException {
        // Both transforms delegate to the serial-info transform; the ofmap keeps only the
        // descriptor and drops the exponent tensor.
        return FlnInfoFxp.transformDescUseSerInfo(inDescFlpOrig);
    }

    public static EtensorDescriptor transformOfmap(TensorDescFlp inDescFlpOrig) throws RuntimeException {
        return FlnInfoFxp.transformDescUseSerInfo(inDescFlpOrig).first;
    }

}
