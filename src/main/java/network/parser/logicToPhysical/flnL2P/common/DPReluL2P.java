/*
 * Extends the ReLU conversion with PReLU specifics. setParams also forwards the add value. For
 * 16-bit inputs only, setInputs builds a PReLU LUT from the ml values, the first alpha value and
 * the add value, reserves extra memory for it, and records the LUT exponents, SIMD index, padding
 * and output signedness. Alpha is read from the alphaName const, marked unsigned and converted to
 * fixed point on every call, and the mantissa and exponent overrides return its first element.
 */
package network.parser.logicToPhysical.flnL2P.common;

import evsaTec.advisors.common.Provider;

import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.Etensor;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.etdmodel.newdesc.DTensorDesc;

import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;

import services.lut.PRelu16LUT;
import services.lut.nlLut;

public class DPReluL2P extends DReluL2P implements FlnLogic2Phy {

    /**
     * The same string serves as both the logical and the fixed param key; setInputs reads it by
     * the literal.
     */
    public static final String addValueName = "addValueName";// Logic param for the addValue
    private ExtraMemoryHandleL2P extraMemoryHandleL2P;

    @Override
    public void setParams(DFlnInfoFxp flnInfoFxpPtr){
        super.setParams(flnInfoFxpPtr);
        // Passes getParam's result as is, not converted to a double.
        flnInfoFxpPtr.setParam(addValueName,flnInfoLogicPtr.getParam(addValueName));
    }

    @Override
    public void setInputs(DFlnInfoFxp flnInfoFxpPtr){
        super.setInputs(flnInfoFxpPtr);

        TensorDescFlp ifmapDesc = flnInfoLogicPtr.getInput(ifmapName);
        boolean input16Bits = ifmapDesc.getMlNBits()==16;

        if (input16Bits) {
            double inML = flnInfoLogicPtr.getInput(ifmapName).getMl().get(0);
            double outML = flnInfoLogicPtr.getOutput(ofmapName).getMl().get(0);
            // Alpha must have a single value for all the channels!!
            double alpha = getFixedAlpha().getFloatData()[0];
            double addValue = flnInfoLogicPtr.getParam("addValueName").getDouble();

            nlLut lut = new PRelu16LUT(inML, outML, alpha, addValue);
            int noLutVectors = Provider.converterProvider.getServicesAdvisor().getLutNumOfVec();
            // Sized as in the non-linear activation conversion: the LUT vector count plus two.
            extraMemoryHandleL2P = new ExtraMemoryHandleL2P(flnInfoLogicPtr,ofmapName,noLutVectors + 2);
            // setMem must come before the LUT is created so that getExtraStaticAddr holds the
            // reserved address.
            extraMemoryHandleL2P.setMem(flnInfoFxpPtr);
            flnInfoFxpPtr.setConst("lut", Provider.converterProvider.getServicesAdvisor().createLutNewDesc(lut, flnInfoFxpPtr.getExtraStaticAddr()));
            flnInfoFxpPtr.setParam("LutExpIn", lut.getExpIn());
            flnInfoFxpPtr.setParam("LutExpOut", lut.getExpOut());

            int simdIndexTd = DFlnInfoFxp.getPhySimdIndex(ifmapDesc);
            flnInfoFxpPtr.setParam("simdIndexTd", simdIndexTd);
            DTensorDesc ifmap = flnInfoFxpPtr.getInput(ifmapName);
            // Padding is the SIMD capacity minus the physical size along the SIMD axis: for
            // example, a SIMD size of 32 times 2 vectors is 64, and minus a physical size of 50
            // gives 14.
            int padding = ifmap.getSimdSize() * ifmap.getShape().get(simdIndexTd) - ifmapDesc.getPhysicalShape().get(simdIndexTd);
            flnInfoFxpPtr.setParam("padding", padding);

            TensorDescFlp ofmapDesc = flnInfoLogicPtr.getOutput(ofmapName);
            Boolean isOfmapUnsigned = ofmapDesc.getUnsigned();
            flnInfoFxpPtr.setParam("ofmapIsUnsigned",isOfmapUnsigned);

            flnInfoFxpPtr.setParam("nonLin", "Prelu");
        }
    }

    private Etensor getFixedAlpha(){
        TensorFlp alpha = flnInfoLogicPtr.getConst("alphaName");
        TensorFlp fixedSignednessAlpha = new TensorFlp(alpha);
        fixedSignednessAlpha.getDesc().setUnsigned(true);
        return DFlnInfoFxp.transformTensorFlpToConstInfo(fixedSignednessAlpha).get(0).etensor;
    }

    @Override
    protected int getAlphaMant(){
        Etensor fixedAlpha = getFixedAlpha();
        return fixedAlpha.getMant().getDataElement(0);
    }

    @Override
    protected int getAlphaExp(){
        Etensor alpha = getFixedAlpha();
        return alpha.getExp().getDataElement(0);
    }

}
