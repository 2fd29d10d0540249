/*
 * Builds the fixed-point info for a non-linear activation. exec2 stores the logical info, prepares
 * an extra-memory handle sized for the LUT vectors plus two, then fills inputs, outputs and params
 * in that order. setInputs does most of the work: after transforming the input it chooses a LUT by
 * the nonLin param. Only when a LUT was built does it reserve the extra memory, attach the LUT as
 * a const at the extra static address and record the LUT input exponent. Outputs go through the
 * same descriptor conversion as the input.
 */
package network.parser.logicToPhysical.flnL2P.common;

import evsaTec.advisors.common.Provider;

import const_names.flns.NonLinNames;

import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.logic.FlnInfoLogic;

import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;

import services.lut.Abs16LUT;
import services.lut.CosineLUT;
import services.lut.GeluLUT;
import services.lut.HardSigmoidLUT;
import services.lut.HardSwishLUT;
import services.lut.RsqrtLUT;
import services.lut.SigmoidLUT;
import services.lut.SineLUT;
import services.lut.SqrtLUT;
import services.lut.SwishLUT;
import services.lut.TanhLUT;
import services.lut.nlLut;

/**
 * Base for building the FixedPointFlnInfo of non linear activation functions.
 * exec2 is responsible to:
 * 1. Transform input, output
 * 2. Create LUT according to params (nonLin) and the input and output tensor desc ml
 * 3. Allocate extra memory for the LUT in flnInfoFxp
 */
public class DNonLinActFuncL2P implements  FlnLogic2Phy {

    // common Fixed params names
    public static final String lutName = "lut"; // Lut name
    // common Logic port names
    public static final String ifmapName = NonLinNames.INSTANCE.getInputName();
    public static final String ofmapName = NonLinNames.INSTANCE.getOutputName();
    // common Logic params
    public static final String nonLinName = "nonLin"; // non linear function name
    // Fixed params names
    public static final String LutExpInName = "LutExpIn"; // Lut input exponent
    // member fields
    protected FlnInfoLogic flnInfoLogicPtr;
    /**
     * Rebuilt on every exec2 call and used by setInputs, so setInputs depends on exec2 having run
     * first.
     */
    protected ExtraMemoryHandleL2P extraMemoryHandleL2P;

    @Override
    public DFlnInfoFxp exec2(FlnInfoLogic flnLogicInfo) {

        flnInfoLogicPtr = flnLogicInfo;

        int noLutVectors = Provider.converterProvider.getServicesAdvisor().getLutNumOfVec();
        // Reserves the advisor's LUT vector count plus two; for example, 16 LUT vectors give 18.
        extraMemoryHandleL2P = new ExtraMemoryHandleL2P(flnInfoLogicPtr,ofmapName,noLutVectors + 2);

        DFlnInfoFxp flnInfoFxpPtr = new DFlnInfoFxp(flnLogicInfo.getFlnType(), flnLogicInfo.getFlnId());
        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);

        return flnInfoFxpPtr;
    }

    public void setOutputs (DFlnInfoFxp flnInfoFxpPtr) {

        flnInfoFxpPtr.setOutput(ofmapName, transformIOfmap(flnInfoLogicPtr.getOutput(ofmapName)));
    }

    public void setInputs (DFlnInfoFxp flnInfoFxpPtr) {

        flnInfoFxpPtr.setInput(ifmapName, transformIOfmap(flnInfoLogicPtr.getInput(ifmapName)));

        // create lut
        double inML = flnInfoLogicPtr.getInput(ifmapName).getMl().get(0);
        // Both ml values are read from the logical descriptors at index 0, so only the first ml
        // entry shapes the LUT.
        double outML = flnInfoLogicPtr.getOutput(ofmapName).getMl().get(0);
        nlLut lut = null;

        // Matching is exact and case-sensitive on the param's raw val; a null val throws
        // NullPointerException.
        switch (flnInfoLogicPtr.getParam(nonLinName).val) {
            case "Sigmoid": {
                lut = new SigmoidLUT(inML);
                break;
            }
            case "Tanh": {
                lut = new TanhLUT(inML);
                break;
            }
            case "Gelu": {
                boolean approx = flnInfoLogicPtr.getParam("geluApprox").getBoolean();
                lut = new GeluLUT(inML, outML, approx);
                break;
            }
            case "Swish": {
                double addValue = flnInfoLogicPtr.getParam("nonLinAddValue").getDouble();
                // Passes the output's unsigned flag, the literal 16, and whether the input ml is
                // at least 8; for example, inML 8.0 gives true and 4.0 gives false.
                lut = new SwishLUT(inML, outML, addValue, flnInfoLogicPtr.getOutput(ofmapName).getUnsigned(), 16, inML >= 8);
                break;
            }
            case "HardSwish": {
                double addValue = flnInfoLogicPtr.getParam("nonLinAddValue").getDouble();
                lut = new HardSwishLUT(inML, outML, addValue, flnInfoLogicPtr.getOutput(ofmapName).getUnsigned());
                break;
            }
            case "Rsqrt": {
                lut = new RsqrtLUT(inML, outML);
                break;
            }
            case "Sqrt": {
                lut = new SqrtLUT(inML);
                break;
            }
            case "Abs": {
                // Abs gets a LUT only for 16-bit input; for other widths lut stays null, so no
                // extra memory, LUT const or LutExpIn is added.
                boolean input16Bits = flnInfoLogicPtr.getInput(ifmapName).getMlNBits()==16;
                if (input16Bits) { lut = new Abs16LUT(inML, outML);}
                break;
            }
            case "Sin": {
                lut = new SineLUT(inML,flnInfoLogicPtr.getOutput(ofmapName).getUnsigned());
                break;
            }
            case "Cos": {
                lut = new CosineLUT(inML,flnInfoLogicPtr.getOutput(ofmapName).getUnsigned());
                break;
            }
            case "HardSigmoid": {
                double alpha = flnInfoLogicPtr.getParam("alpha").getDouble();
                double addValue = flnInfoLogicPtr.getParam("nonLinAddValue").getDouble();
                lut = new HardSigmoidLUT(inML, alpha, addValue);
                break;
            }
            default: {
                // With assertions disabled an unknown name falls through here, lut stays null and
                // the output has no LUT.
                assert false : "ERROR: no support input non linear function!!";
                break;
            }
        }
        if (lut != null) {
            // setMem runs before the LUT is created because getExtraStaticAddr, read on the next
            // line, supplies the address the LUT descriptor is built at.
            extraMemoryHandleL2P.setMem(flnInfoFxpPtr);
            flnInfoFxpPtr.setConst(lutName, Provider.converterProvider.getServicesAdvisor().createLutNewDesc(lut, flnInfoFxpPtr.getExtraStaticAddr()));
            flnInfoFxpPtr.setParam(LutExpInName, lut.getExpIn());
        }

    }

    public void setParams (DFlnInfoFxp flnInfoFxpPtr) {
        // Only the nonLin name is forwarded; no other logical param is copied here.
        flnInfoFxpPtr.setParam(nonLinName, flnInfoLogicPtr.getParam(nonLinName).getString());
    }

    public static DTensorDesc transformIOfmap(TensorDescFlp inDescFlpOrig) throws RuntimeException{
        return DFlnInfoFxp.transformDescUseSerInfo(inDescFlpOrig);
    }
}
