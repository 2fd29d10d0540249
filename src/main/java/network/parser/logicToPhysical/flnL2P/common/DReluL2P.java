/*
 * Converts a ReLU-style function's logic description (float tensor descriptors and params) into a
 * fixed-point DFlnInfoFxp. exec2 stores the logic info in flnInfoLogicPtr, then calls setInputs,
 * setOutputs and setParams in that order, and all of them read that field, so they only work after
 * exec2 has set it. setParams copies the logic param map, replaces the upper threshold with a
 * fixed-point value and derives shift amounts from the base-2 exponents of the input and output ml
 * values. Subclasses change the threshold and alpha by overriding getThHigh, getAlphaMant and
 * getAlphaExp.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.ReluNames;

import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.Calc;
import dsp.common.FixedPoint;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.logic.FlnInfoLogic;

import network.parser.logicToPhysical.FlnLogic2Phy;

public class DReluL2P implements FlnLogic2Phy {
    public static final String ifmapName = ReluNames.INSTANCE.getInputName();
    public static final String ofmapName = ReluNames.INSTANCE.getOutputName();
    public static final String reluThHighName = "reluThHighName";
    public static final String alphaName = "alphaName";
    public static final String alphaShiftName = "alphaShift";
    public static final String inputShiftName = "inputShift";
    public static final String funcName = "funcName";
    public static final String shiftMlOutName = "mlOutName";

    /**
     * Logic info of the function being converted. It is set at the start of each exec2 call and
     * read by the other methods, so an instance holds per-call state.
     */
    protected FlnInfoLogic flnInfoLogicPtr;

    @Override
    public DFlnInfoFxp exec2(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;
        DFlnInfoFxp flnInfoFxpPtr = new DFlnInfoFxp(flnLogicInfo.getFlnType(), flnLogicInfo.getFlnId());
        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);
        return flnInfoFxpPtr;
    }

    public void setOutputs(DFlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setOutput(ofmapName,transformOfmap(flnInfoLogicPtr.getOutput(ofmapName)));
    }

    public void setInputs(DFlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setInput(ifmapName,transformIfmap(flnInfoLogicPtr.getInput(ifmapName)));
    }

    public void setParams(DFlnInfoFxp flnInfoFxpPtr) {
	    // The logic map is copied first, so the check below sees the float threshold from the
	    // logic description, and setParam then overwrites it with the fixed-point value.
	    flnInfoFxpPtr.setParamMap( flnInfoLogicPtr.getParamMap() );
        if (flnInfoFxpPtr.getParam(reluThHighName) != null)  {
            TensorDescFlp ifmapFlp = flnInfoLogicPtr.getInput(ifmapName);
            // The threshold is converted using the first input ml, the input bit width and the
            // signedness of both tensors (see the five-argument getThHigh).
            int thresholdFxp = getThHigh(
                    flnInfoFxpPtr.getParam(reluThHighName).getDouble(),
                    ifmapFlp.getMl(0),
                    ifmapFlp.getNBits(),
                    ifmapFlp.getUnsigned(),
                    flnInfoLogicPtr.getOutput(ofmapName).getUnsigned());
            flnInfoFxpPtr.setParam(reluThHighName,thresholdFxp);
        } else {
            // With no threshold param, getThHigh() supplies one; in this class it is the full
            // 16-bit range.
            flnInfoFxpPtr.setParam(reluThHighName,getThHigh());
        }
        double mlIn = (Double)flnInfoLogicPtr.getInput(ifmapName).getMl().get(0);
        double mlOut = (Double)flnInfoLogicPtr.getOutput(ofmapName).getMl().get(0);
        // The (int) casts truncate the log2 results toward zero, so any fractional part of an
        // exponent is dropped.
        int expIn = (int)Calc.log2(mlIn);
        int expOut = (int)Calc.log2(mlOut);
		// For example, expIn -7 and expOut -5 give a shift of 2, while inputShift below gets the
		// opposite sign, -2.
		flnInfoFxpPtr.setParam(shiftMlOutName,expOut-expIn);
        int mantAlpha = getAlphaMant();
		int expAlpha = getAlphaExp();
		flnInfoFxpPtr.setParam(alphaName,mantAlpha);
		// alphaShift adds the alpha exponent to the input/output exponent difference. With the
		// default alpha exponent of 0 it equals inputShift, and with the default mantissa of 0 the
		// alpha term itself is zero.
		flnInfoFxpPtr.setParam(alphaShiftName,expIn+expAlpha-expOut);
		flnInfoFxpPtr.setParam(inputShiftName,expIn-expOut);
		flnInfoFxpPtr.setParam("expIn",expIn);
		flnInfoFxpPtr.setParam("expOut",expOut);
    }

	/**
	 * Gives the range maximum for the output, treated as unsigned when the output is unsigned or
	 * the input is constant.
	 */
	protected int getThHigh() {
        TensorDescFlp ofmapFlp = flnInfoLogicPtr.getOutput(ofmapName);
        int thHigh =  getThHighMax(ofmapFlp.getUnsigned() || flnInfoLogicPtr.getInput(ifmapName).getConstFlag());
        return thHigh;
	}

    /**
     * return alpha mantisse (not fixed point)
     */
    protected int getAlphaMant() {return 0;}

    /**
     * return alpha exponent (not fixed point)
     */
    protected int getAlphaExp() {return 0;}

    private DTensorDesc transformIfmap(TensorDescFlp inDescFlp) throws RuntimeException {
        return DFlnInfoFxp.transformDescUseSerInfo(inDescFlp);
    }

    private DTensorDesc transformOfmap(TensorDescFlp outDescFlp) throws RuntimeException {
        return DFlnInfoFxp.transformDescUseSerInfo(outDescFlp);
    }

    /**
     * Returns the 16-bit maxima: 0xFFFF (65535) when unsigned, 0x7FFF (32767) when signed.
     */
    protected int getThHighMax(Boolean isUnsigned) {
        if (isUnsigned) return 0xFFFF;
        return 0x7FFF;
    }

    /**
     * If ml is below the threshold, the result is 0xFFFF. For 8-bit input, the threshold is
     * converted at 8 bits and moved into the high byte (0x40 becomes 0x4000), except that unsigned
     * input with signed output is converted directly as signed 16-bit. For 16-bit input, a zero
     * threshold on unsigned input gives 2^15-1 = 32767; otherwise it is converted as signed
     * 16-bit. Any other width gives 0xFFFF.
     */
    protected int getThHigh(double thDbl,double ml, int nofBits, boolean inUnsigned, boolean outUnsigned) {
        if (ml<thDbl) {
            return 0xFFFF;
        } else if (nofBits==8) {
            if (inUnsigned && !outUnsigned) return FixedPoint.float2fxp(thDbl, ml, 16, false); // input unsigned but output signed
            int thr8Bit = FixedPoint.float2fxp(thDbl, ml, nofBits, inUnsigned);
            return (thr8Bit<<8);
        } else if  (nofBits==16) {
            if (thDbl == 0 && inUnsigned) {
                return  ((int)Math.pow(2, nofBits-1)) - 1;
            }
            return FixedPoint.float2fxp(thDbl, ml, nofBits, false);
        }
        return 0xFFFF;
    }

    /**
     * Takes the first ml, the bit width and the signedness from the descriptors, then defers to
     * the five-argument form.
     */
    protected int getThHigh(double thDbl, TensorDescFlp inDescFlp, TensorDescFlp outDescFlp) {
        return getThHigh(thDbl,inDescFlp.getMl().get(0), inDescFlp.getNBits(),
                inDescFlp.getUnsigned(),outDescFlp.getUnsigned());
    }

}
