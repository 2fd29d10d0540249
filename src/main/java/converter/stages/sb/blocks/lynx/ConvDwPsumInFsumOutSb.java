/*
 * Describes a depthwise convolution block that ends in a full sum, as a variant of
 * ConvPsumInFsumOutSb. Construction is delegated to the parent, which sets the ports and computes
 * the output shape. This class then copies kernelH and kernelW from the source ConvSb. toTdBox
 * always emits a ConvDwFsumOutTdb, whatever the psum port's type, and passes it the stored
 * kernelH.
 */
package converter.stages.sb.blocks.lynx;

import converter.stages.sb.blocks.ConvSb;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.etdmodel.boxes.lynx.ConvDwFsumOutTdb;
import dsp.etdmodel.general.TdBox;

public class ConvDwPsumInFsumOutSb extends ConvPsumInFsumOutSb {
    public ConvDwPsumInFsumOutSb(String tag, ConvSb convSb, SbData deltaQInfo, int convOutputExp, int dW) {
        super(tag,convSb,deltaQInfo,convOutputExp,dW);

        // The kernel sizes come from convSb, not from the coefficient shape. They are stored here
        // because toTdBox later reads kernelH back from the parameters.
        setParamData("kernelH", convSb.getParamData("kernelH"));
        setParamData("kernelW", convSb.getParamData("kernelW"));
    }

    private void setConvOutputExp(int convOutputExp) {
        setParamData(convOutputExpParam, convOutputExp);
    }

    /**
     * Copies through the parent copy constructor and then sets the bias again from other, so a
     * copy keeps the same bias input.
     */
    public ConvDwPsumInFsumOutSb(ConvDwPsumInFsumOutSb other) {
        super(other);
        this.setBiasIn(other.getBiasIn());
    }


    @Override
    public ConvDwPsumInFsumOutSb copy() {
        return new ConvDwPsumInFsumOutSb(this);
    }

    @Override
    public TdBox toTdBox() {
        boolean pipeSupported = getPipeSupportedParam();
        // Unlike the parent, there is no FLP_NONE check on the psum port and no psum descriptor,
        // so this box always has the full-sum-only form.
        ConvDwFsumOutTdb tdbox = new ConvDwFsumOutTdb(getTag(),
                new EtensorDescriptor((SbData) getPortData(coeffPort)),
                new EtensorDescriptor((SbData) getPortData(ifmapPort)),
                new EtensorDescriptor((SbData) getPortData(ofmapPort)),
                new EtensorDescriptor((SbData) getPortData(deltaQInfoPort)),
                new EtensorDescriptor((SbData) getPortData(biasPort)),
                getParamData(numOfShifts).getInt(),
                getParamData(backOffOptim).getInt(),
                getParamData(convOutputExpParam).getInt(), pipeSupported,getParamData("kernelH").getInt());


        // The decompression LUT is attached only when a coeffDecompLut parameter exists. Boxes
        // without it keep uncompressed coefficients.
        boolean isDecompCoeff = getParams().containsKey(coeffDecompLut);
        if (isDecompCoeff)
            tdbox.setDecompressionLut(getCoeffDecompLut());

        return tdbox;
    }

    @Override
    public void setPipeSupportedParam(boolean pipeSupported) {
        setParamData(pipeSupportedParam,new Param(pipeSupported));
    }


    @Override
    public boolean getPipeSupportedParam() {
        return getParamData(pipeSupportedParam).getBoolean();
    }
}
