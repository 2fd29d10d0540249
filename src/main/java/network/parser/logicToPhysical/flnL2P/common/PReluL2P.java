/*
 * Extends ReluL2P with PRelu handling. setParams adds the add value after the parent's params, and
 * setInputs adds extra work only for 16-bit inputs. For those it builds a PRelu LUT with its extra
 * memory, exponents, SIMD index, padding, ofmap signedness and the nonLin name "Prelu". Alpha is
 * read from the const "alphaName", set unsigned on a new TensorFlp and converted to an Etensor.
 * The mantissa and exponent overrides take its first element.
 */
package network.parser.logicToPhysical.flnL2P.common;

import evsaTec.advisors.common.Provider;

import dsp.common.Etensor;
import dsp.common.SbData;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;

import network.parser.general.FlnInfoFxp;
import network.parser.general.Services;
import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;

import services.lut.PRelu16LUT;
import services.lut.nlLut;

public class PReluL2P extends ReluL2P implements FlnLogic2Phy {
    public static final String addValueName = "addValueName";
    /**
     * Assigned only in the 16-bit branch of setInputs and null before then.
     */
    private ExtraMemoryHandleL2P extraMemoryHandleL2P;

    @Override
    public void setParams(FlnInfoFxp flnInfoFxpPtr) {
        super.setParams(flnInfoFxpPtr);
        // Stores the param object as returned, not a converted double.
        flnInfoFxpPtr.setParam(addValueName, flnInfoLogicPtr.getParam(addValueName));
    }
    @Override
    public void setInputs(FlnInfoFxp flnInfoFxpPtr){
        super.setInputs(flnInfoFxpPtr);
        TensorDescFlp ifmapDesc = flnInfoLogicPtr.getInput(ifmapName);

        boolean input16Bits = ifmapDesc.getMlNBits() == 16;
        if (input16Bits){
            double inML = (double) flnInfoLogicPtr.getInput(ifmapName).getMl().get(0);
            double outML = (double) flnInfoLogicPtr.getOutput(ofmapName).getMl().get(0);
            // Only the first alpha value is used for the LUT.
            double alpha = getFixedAlpha().getFloatData()[0];
            double addValue = flnInfoLogicPtr.getParam(addValueName).getDouble();
            nlLut lut = new PRelu16LUT(inML, outML, alpha, addValue);
            int noLutVectors = Provider.converterProvider.getServicesAdvisor().getLutNumOfVec();
            // Sized like the nonlinear converter's memory: LUT vector count plus 2.
            extraMemoryHandleL2P = new ExtraMemoryHandleL2P(flnInfoLogicPtr, ofmapName, noLutVectors + 2);

            extraMemoryHandleL2P.setMem(flnInfoFxpPtr);
            flnInfoFxpPtr.setConst("lut",Provider.converterProvider.getServicesAdvisor().createLut(lut, flnInfoFxpPtr.getExtraStaticAddr()));
            flnInfoFxpPtr.setParam("LutExpIn", lut.getExpIn());
            flnInfoFxpPtr.setParam("LutExpOut", lut.getExpOut());

            int simdAxis = FlnInfoFxp.getPhySimdIndex(ifmapDesc);
            int simdIndexTd = simdAxis + 1;
            flnInfoFxpPtr.setParam("simdIndexTd", simdIndexTd);
            SbData ifmap = flnInfoFxpPtr.getInput(ifmapName).getSbData();
            // Same padding formula as NonLinActFuncL2P. For example, 2 * 16 - 30 gives 2.
            int padding = ifmap.mant.getDimSizes(0) * (ifmap.mant.getDimSizes(simdIndexTd)) - ifmapDesc.getPhysicalShape().get(simdAxis);
            flnInfoFxpPtr.setParam("padding", padding);

            TensorDescFlp ofmapDesc = flnInfoLogicPtr.getOutput(ofmapName);
            Boolean isOfmapUnsigned = ofmapDesc.getUnsigned();
            flnInfoFxpPtr.setParam("ofmapIsUnsigned", isOfmapUnsigned);

            flnInfoFxpPtr.setParam("nonLin", "Prelu");
        }
    }

    private Etensor getFixedAlpha() {
        // Rebuilt on every call; the unsigned flag is set on the new TensorFlp before conversion
        // to an Etensor.
        TensorFlp alpha = flnInfoLogicPtr.getConst("alphaName");
        TensorFlp sfixedSignednessAlpha = new TensorFlp(alpha);
        sfixedSignednessAlpha.getDesc().setUnsigned(true);
        return Services.tensorFlpToEtensor(sfixedSignednessAlpha);
    }

    @Override
    protected int getAlphaMant(){
        // Only element 0 is returned, so any further alpha entries are ignored; getAlphaExp does
        // the same for the exponent.
        return getFixedAlpha().getMant().getDataElement(0);
    }

    @Override
    protected int getAlphaExp(){
        return getFixedAlpha().getExp().getDataElement(0);
    }
}
