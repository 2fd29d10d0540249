/*
 * Describes an activation of the relu family whose output has the input's shape. The constructor
 * stores the thresholds, alpha, shifts, function name, output exponent and unsigned flag as
 * parameters. It derives the output and then forces its signedness from isOutputUnsigned. toTdbox
 * passes all of these parameters with the memory constraint index to ReluTdb.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.boxes.ReluTdb;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.Arrays;

/**
 * Activation (relu family) with requantization; the output has the input's shape.
 */
public class ReluBox extends SizeConstrainBox {
    public static String funcName = "funcName";
    public static String alpha = "alpha";
    public static String alphaShift = "alphaShift";
    public static String inputShift = "inputShift";
    public static String reluThHigh = "reluThHigh";
    public static String isOutput8U = "isOutput8U";
    public static String shiftMlOut = "mlOut";

    public ReluBox(String tag, DTensorDesc in, int reluThHighVal, int alphaVal, int alphaShiftVal, int inputShiftVal,
                   String funcNameVal, int mlOfmap, Boolean isOutputUnsigned) {
        // One generic input and one output; the input is given here, not through setInPort.
        super(tag, 1, 1, Arrays.asList(in), MultiInputsType.GENERIC, false);
        setParamData(funcName, new Param(funcNameVal));
        setParamData(reluThHigh, new Param(reluThHighVal));
        setParamData(alpha, new Param(alphaVal));
        setParamData(alphaShift, new Param(alphaShiftVal));
        setParamData(inputShift, new Param(inputShiftVal));
        setParamData(isOutput8U, new Param(isOutputUnsigned));
        // mlOfmap is stored under the key "mlOut", through the shiftMlOut name.
        setParamData(shiftMlOut, new Param(mlOfmap));
        calcOutDesc();
        // Must follow calcOutDesc, because the output descriptor it reads is derived there. The
        // given flag then replaces whatever signedness calcOutDesc left.
        getOutPortData().getQinfo().setUnsigned(isOutputUnsigned);
    }

    public ReluBox(ReluBox other) {
        super(other);
    }

    @Override
    public ReluBox copy() {
        return new ReluBox(this);
    }

    @Override
    public void calcOutDesc() {
        // The output keeps the input's shape.
        calcSameOutDesc(false);
    }

    @Override
    public ReluTdb toTdbox() {
        // The unsigned flag comes from the isOutput8U parameter, not from the output port's
        // quantization info.
        return new ReluTdb(getTag(), etensorDesc(getInPortName()), etensorDesc(getOutPortName()),
                getParamData(reluThHigh).getInt(), getParamData(alpha).getInt(), getParamData(alphaShift).getInt(),
                getParamData(inputShift).getInt(), getParamData(funcName).toString(),
                getParamData(isOutput8U).getBoolean(), getParamData(shiftMlOut).getInt(), getMemConstraintsIdx());
    }
}
