/*
 * Describes a convolution block that takes an optional partial sum input and produces a full sum
 * output. The constructor builds on a ConvSb, adds a deltaQInfo input port, sets a SIMD width of
 * 16, stores the output exponent and dilation, and then computes the output shape. toTdBox picks
 * one of two TdBox kinds, depending on whether the psum port has data type FLP_NONE. Port and
 * parameter names are public static fields so that subclasses such as ConvDwPsumInFsumOutSb use
 * the same keys.
 */
package converter.stages.sb.blocks.lynx;

import converter.stages.sb.blocks.ConvCommonSb;
import converter.stages.sb.blocks.ConvSb;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.enums.EtensorType;
import dsp.etdmodel.boxes.lynx.ConvFsumOutTdb;
import dsp.etdmodel.boxes.lynx.ConvPsumInFsumOutTdb;
import dsp.etdmodel.general.TdBox;

public class ConvPsumInFsumOutSb extends ConvCommonSb {
    /**
     * These are the key names under which the delta-Q input port and the output exponent and pipe
     * parameters are stored and read back.
     */
    public static String deltaQInfoPort = "deltaQInfo";
    public static String convOutputExpParam = "convOutputExp";
    public static String pipeSupportedParam = "pipeSupported";
    /**
     * Passed to setOchSimd by both constructors that set it.
     */
    public static int OCH_SIMD = 16;

    public ConvPsumInFsumOutSb(String tag, ConvSb convSb, SbData deltaQInfo, int convOutputExp, int dW) {
        super(convSb);
        setInPort(deltaQInfoPort, deltaQInfo);
        setTag(tag);
        setNodeType(this.getClass().getSimpleName());
        setOchSimd(OCH_SIMD);
        setConvOutputExp(convOutputExp);
        setDilationW(dW);

        // Runs after the port, SIMD width, output exponent and dilation are set, so the shape
        // calculation sees this box's final settings.
        calcOutputShape();
    }

    private void setConvOutputExp(int convOutputExp) {
        setParamData(convOutputExpParam, convOutputExp);
    }

    public ConvPsumInFsumOutSb(ConvPsumInFsumOutSb other) {
        super(other);
        // The bias is set again from other after the parent copy, so the copy keeps the same bias
        // input.
        setBiasIn(other.getBiasIn());
    }

    /**
     * Sets only the tag, the deltaQInfo port taken from other, and the SIMD width. Other ports,
     * parameters and the output shape are not filled here.
     */
    public ConvPsumInFsumOutSb(String tag, ConvPsumInFsumOutSb other) {
        super(tag);
        setInPort(deltaQInfoPort, (SbData) other.getPortData(deltaQInfoPort));
        setOchSimd(OCH_SIMD);
    }


    @Override
    public ConvPsumInFsumOutSb copy() {
        return new ConvPsumInFsumOutSb(this);
    }

    @Override
    public TdBox toTdBox() {
        // Reads the pipeSupported parameter, which must have been set through
        // setPipeSupportedParam before toTdBox is called.
        boolean pipeSupported = getPipeSupportedParam();
        SbData psum = (SbData) getPortData(psumPort);
        TdBox box;                                           //FsumOut only
        // An FLP_NONE psum means there is no partial sum to add. That case builds ConvFsumOutTdb
        // without a psum descriptor, and any other type builds ConvPsumInFsumOutTdb with the psum
        // descriptor.
        if (psum.getType() == EtensorType.FLP_NONE) {
            box = new ConvFsumOutTdb(getTag(),
                    new EtensorDescriptor((SbData) getPortData(coeffPort)),
                    new EtensorDescriptor((SbData) getPortData(ifmapPort)),
                    new EtensorDescriptor((SbData) getPortData(ofmapPort)),
                    new EtensorDescriptor((SbData) getPortData(deltaQInfoPort)),
                    new EtensorDescriptor((SbData) getPortData(biasPort)),
                    getParamData(numOfShifts).getInt(),
                    getParamData(backOffOptim).getInt(),
                    getParamData(convOutputExpParam).getInt(), pipeSupported);
        } else {                                               //PsumIn FsumOut
            box = new ConvPsumInFsumOutTdb(getTag(),
                    new EtensorDescriptor((SbData) getPortData(coeffPort)),
                    new EtensorDescriptor((SbData) getPortData(ifmapPort)),
                    new EtensorDescriptor((SbData) getPortData(ofmapPort)),
                    new EtensorDescriptor((SbData) getPortData(psumPort)),
                    new EtensorDescriptor((SbData) getPortData(deltaQInfoPort)),
                    new EtensorDescriptor((SbData) getPortData(biasPort)),
                    getParamData(numOfShifts).getInt(),
                    getParamData(backOffOptim).getInt(),
                    getParamData(convOutputExpParam).getInt(), pipeSupported);
        }


        // The LUT is attached only when a coeffDecompLut parameter exists, and it goes to
        // whichever box was built above.
        boolean isDecompCoeff = getParams().containsKey(coeffDecompLut);
        if (isDecompCoeff)
            ((ConvFsumOutTdb) box).setDecompressionLut(getCoeffDecompLut());

        return box;
    }

    /**
     * The boolean is wrapped in a Param under pipeSupportedParam, the same key that
     * getPipeSupportedParam reads.
     */
    public void setPipeSupportedParam(boolean pipeSupported) {
        setParamData(pipeSupportedParam,new Param(pipeSupported));
    }

    public boolean getPipeSupportedParam() {
        return getParamData(pipeSupportedParam).getBoolean();
    }

}
