/*
 * Specialises the ifmap-slicing conversion for group convolution by supplying the original kernel
 * and stride sizes through two overrides. The kernel height and width come from the group-conv
 * advisor reading the node's coeff data. The strides come from the node's origStrideH and
 * origStrideW params, and each pair is returned as (H, W).
 */
package converter.stages.fln.convgrqrq;

import evsaTec.advisors.common.Provider;

import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.conv.ConvSliceIfmapConvert;

import dsp.common.SbData;
import dsp.common.Tuple2;

import network.parser.logicToPhysical.flnL2P.common.ConvQrQL2P;

import services.conv.ConvTypeEnum;

public class ConvSliceIfmapForGroupConvConvert extends ConvSliceIfmapConvert{

    public ConvSliceIfmapForGroupConvConvert() {
    }

    public ConvSliceIfmapForGroupConvConvert(boolean residualFlag, ConvTypeEnum convType) {
        super(residualFlag, convType);
    }

    public ConvSliceIfmapForGroupConvConvert(ConvTypeEnum convType) {
        super(convType);
    }

    /**
     * The kernel sizes are derived from the coeff data passed to the advisor, not from the node's
     * params.
     */
    @Override
    protected Tuple2<Integer,Integer> getOrigKHAndKW(FlnSb origNode)
    {
        SbData coeff = (SbData) origNode.getPortData(ConvQrQL2P.coeffName);
        int origKernelHPaddad  = Provider.converterProvider.getConvGrQReluQAdvisor().getOrigKernelH(coeff);
        int origKernelWPaddad  = Provider.converterProvider.getConvGrQReluQAdvisor().getOrigKernelW(coeff);
        return new Tuple2<>(origKernelHPaddad,origKernelWPaddad);
    }

    @Override
    protected Tuple2<Integer,Integer> getOrigSHAndSW(FlnSb origNode)
    {
        int origStrideH = origNode.getParamData("origStrideH").getInt();
        int origStrideW = origNode.getParamData("origStrideW").getInt();

        return new Tuple2<>(origStrideH,origStrideW);
    }
}
