/*
 * Converts a logic-level Relu node into its fixed-point form. exec stores the logic node in
 * flnInfoLogicPtr, then builds the input descriptor, the output descriptor and finally the
 * parameters, all read from that stored node. setParams copies the logic parameter map, then
 * overwrites it or adds fixed-point values: the high threshold, the SIMD index, the output
 * signedness, and the shifts derived from the input and output ml exponents. The protected
 * threshold and alpha hooks let subclasses change those values.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.ReluNames;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.FixedPoint;
import dsp.common.Param;
import dsp.common.Tensor;
import dsp.common.Tuple2;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.general.FlnInfoFxp;
import network.parser.logicToPhysical.FlnLogic2Phy;

public class ReluL2P implements FlnLogic2Phy {

    public static final String ifmapName = ReluNames.INSTANCE.getInputName();
    public static final String ofmapName = ReluNames.INSTANCE.getOutputName();

    public static final String reluThHighName = "reluThHighName";
    public static final String alphaName = "alphaName";
    public static final String alphaShiftName = "alphaShift";
    public static final String inputShiftName = "inputShift";
    public static final String funcName = "funcName";
    public static final String isOutputUnsignedName = "isOutputUnsignedName";
    public static final String simdIdxName = "simdIdx";
    public static final String shiftMlOutName = "mlOutName";

    /**
     * Set at the start of exec; the set* methods read it, so calling them before exec has run
     * finds it unset.
     */
    protected FlnInfoLogic flnInfoLogicPtr;

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {

        this.flnInfoLogicPtr = flnLogicInfo;

        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(flnLogicInfo.getFlnType(), flnLogicInfo.getFlnId());

        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);

        return flnInfoFxpPtr;
    }

    public void setOutputs(FlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setOutput(ofmapName, transformOfmap(flnInfoLogicPtr.getOutput(ofmapName)));
    }

    public void setInputs(FlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setInput(ifmapName, transformIfmap(flnInfoLogicPtr.getInput(ifmapName)));
    }

    public void setParams(FlnInfoFxp flnInfoFxpPtr) {
        // Copying the logic map first lets the check below see the logic threshold, which is then
        // replaced by its fixed-point integer.
        flnInfoFxpPtr.setParamMap(flnInfoLogicPtr.getParamMap());

        if (flnInfoFxpPtr.getParam(reluThHighName) != null) {
            TensorDescFlp ifmapFlp = flnInfoLogicPtr.getInput(ifmapName);
            int thresholdFxp = getThHigh(flnInfoFxpPtr.getParam(reluThHighName).getDouble(),
                    ifmapFlp.getMl(0), ifmapFlp.getNBits(),
                    ifmapFlp.getUnsigned(), flnInfoLogicPtr.getOutput(ofmapName).getUnsigned());
            flnInfoFxpPtr.setParam(reluThHighName, thresholdFxp);
        } else {
            // Without a logic threshold, the default from getThHigh() is used; in this class that
            // is the type's maximum.
            flnInfoFxpPtr.setParam(reluThHighName, getThHigh());
        }

        //SIMD index
        int phySimdIdx = FlnInfoFxp.getPhySimdIndex(flnInfoLogicPtr.getInput(ifmapName));
        flnInfoFxpPtr.setParam(simdIdxName, new Param(phySimdIdx));

        boolean unsignedOutput = flnInfoLogicPtr.getOutput(ofmapName).getUnsigned();
        flnInfoFxpPtr.setParam(isOutputUnsignedName, unsignedOutput);

        double mlIn = (double) flnInfoLogicPtr.getInput(ifmapName).getMl().get(0);
        double mlOut = (double) flnInfoLogicPtr.getOutput(ofmapName).getMl().get(0);
        // Exponents are truncated to int; e.g. expIn 3 and expOut 5 give mlOutName 2 and
        // inputShift -2.
        int expIn = (int) Calc.log2(mlIn);
        int expOut = (int) Calc.log2(mlOut);
        flnInfoFxpPtr.setParam(shiftMlOutName, expOut - expIn);

        // Both hooks return 0 here, so alpha is 0 and alphaShift equals inputShift; subclasses can
        // override them.
        int mantAlpha = getAlphaMant();
        int expAlpha = getAlphaExp();

        flnInfoFxpPtr.setParam(alphaName, mantAlpha);
        flnInfoFxpPtr.setParam(alphaShiftName, expIn + expAlpha - expOut);

        flnInfoFxpPtr.setParam(inputShiftName, expIn - expOut);

        flnInfoFxpPtr.setParam("expIn", expIn);
        flnInfoFxpPtr.setParam("expOut", expOut);
    }

    protected int getThHigh() {
        TensorDescFlp ofmapFlp = flnInfoLogicPtr.getOutput(ofmapName);

        // A constant input is treated like an unsigned output and gets the unsigned maximum.
        int thHigh = getThHighMax(ofmapFlp.getUnsigned() || flnInfoLogicPtr.getInput(ifmapName).getConstFlag());
        return thHigh;
    }

    protected int getAlphaMant() {
        return 0;
    }

    protected int getAlphaExp() {
        return 0;
    }

    private Tuple2<EtensorDescriptor, Tensor> transformIfmap(TensorDescFlp inDescFlp) throws RuntimeException {
        return FlnInfoFxp.transformDescUseSerInfo(inDescFlp);
    }

    private EtensorDescriptor transformOfmap(TensorDescFlp outDescFlp) throws RuntimeException {
        return FlnInfoFxp.transformDescUseSerInfo(outDescFlp).first;
    }

    protected int getThHighMax(Boolean isUnsigned) {
        if (isUnsigned) {
            // 0xFFFF is 65535, the unsigned 16-bit maximum; 0x7FFF is 32767, the signed one.
            return 0xFFFF;
        } else {
            return 0x7FFF;
        }
    }

    protected int getThHigh(double thDbl, double ml, int nofBits, boolean inUnsigned, boolean outUnsigned) {
        // An ml below the threshold skips conversion and returns 0xFFFF.
        if (ml < thDbl) {
            return 0xFFFF;
        }

        if (nofBits == 8) {

            // Unsigned input feeding a signed output is converted directly at 16 bits, signed.
            if (inUnsigned && (!outUnsigned)) {
                return FixedPoint.float2fxp(thDbl, ml, 16, false);
            }

            int thr8Bit = FixedPoint.float2fxp(thDbl, ml, nofBits, inUnsigned);
            // Other 8-bit cases convert at 8 bits and move the result into the upper byte, e.g.
            // 0x40 becomes 0x4000.
            return (thr8Bit << 8);

        } else if (nofBits == 16) {
            // A zero threshold on unsigned 16-bit input gives 2^15 - 1 = 32767 instead of a
            // conversion.
            if ((thDbl == 0) && inUnsigned) {
                return (int) Math.pow(2, nofBits - 1) - 1;
            }
            return FixedPoint.float2fxp(thDbl, ml, nofBits, false);
        } else {

            //Unsupported bit width: return a coherent default value
            return 0xFFFF;
        }
    }

    /**
     * Convenience overload that pulls ml, bit width and signedness from the two descriptors, using
     * the first ml entry.
     */
    protected int getThHigh(double thDbl, TensorDescFlp inDescFlp, TensorDescFlp outDescFlp) {
        return getThHigh(thDbl, inDescFlp.getMl().get(0), inDescFlp.getNBits(), inDescFlp.getUnsigned(), outDescFlp.getUnsigned());
    }
}
