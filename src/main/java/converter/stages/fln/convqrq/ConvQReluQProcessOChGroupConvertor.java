/*
 * Picks how many output channels each group gets when a tile's output channels are split across
 * processes, and records whether a usable split exists. setChannelsPerGroupsParams derives the
 * size from the coefficient and ifmap shapes and sets runConverter. getRunConverterCond returns
 * that flag from the latest setup call.
 */
package converter.stages.fln.convqrq;

import evsaTec.advisors.common.Provider;

import converter.stages.sb.blocks.ConvQReluQTileSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.chip.ChipSettings;

import services.conv.ConvTypeEnum;

public class ConvQReluQProcessOChGroupConvertor extends ConvQreluQOchGroupConvert {

    /**
     * False until setChannelsPerGroupsParams finds a valid group count.
     */
    private boolean runConverter;

    public ConvQReluQProcessOChGroupConvertor(String stageName, ConvTypeEnum convType) {
        super(stageName, convType);
    }

    @Override
    protected  boolean getRunConverterCond(){
        return runConverter;
    }

    @Override
    protected void setChannelsPerGroupsParams(ConvQReluQTileSb node) {
        SbData coeff = (SbData)node.getPortData(ConvQReluQTileSb.coeffPort);
        SbData ifmap = (SbData)node.getPortData(ConvQReluQTileSb.ifmapPort);
        Shape coeffShape = coeff.getMant();
        int simdSize = coeffShape.getDimSizes(0);
        double ochBitsFactor = Provider.converterProvider.getConvQReluQAdvisor().coeffOchFactor(coeffShape.getDimSizes());
        // Output-channel count is the fifth coefficient dimension scaled by the advisor's bit
        // factor, truncated to int.
        int numOfOutCh = (int) (coeffShape.getDimSizes(4) * ochBitsFactor);
        int maxGroupNum;
        // The most groups tried is the process count divided by the number of found nodes, but at
        // least 1. At 1 the loop below never runs, leaving runConverter false and the size 0.
        maxGroupNum = Math.max(ChipSettings.NUM_OF_PROCESS / numOfFoundNodes,1);
        runConverter = false;
        int NumOfChPerGroupVectorRounded = 0;
        // Tries group counts from the maximum down to 2 and stops at the first valid one. A count
        // is valid when the per-group channel count, rounded down to a SIMD multiple, is nonzero
        // and divisible by the routine's output channels. Example: 128 channels, SIMD 16, 4 groups
        // and ochs8 of 2 give 32, which divides by 16.
        for (int groupNum = maxGroupNum; groupNum >1; groupNum--){
            int numOfOutChPerGroup = numOfOutCh / groupNum;
            NumOfChPerGroupVectorRounded = (int) (Math.floor(numOfOutChPerGroup / simdSize) * simdSize);
            int numOfRoutineOutCh = node.getConvRoutineParams().getOchs8() * 8;
            runConverter = (NumOfChPerGroupVectorRounded % numOfRoutineOutCh == 0) && NumOfChPerGroupVectorRounded != 0;
            if (runConverter){
                break;
            }
        }
        numOfChPerGroup = NumOfChPerGroupVectorRounded;
        // For GRCONVOPT the loop's size is replaced by 32, or 64 when both the coefficient SIMD
        // and the ifmap's first dimension are 64. runConverter keeps the loop's value.
        if (convType.equals(ConvTypeEnum.GRCONVOPT)) {
            numOfChPerGroup = 32;
            if (simdSize == 64 && ifmap.getDimSizes(0) == 64) {
                numOfChPerGroup = 64;
            }
        }
        numOfChPerGroupSimd8 = numOfChPerGroup / 8;
        numOfChPerGroupSimd16 = numOfChPerGroup / 16;
        numOfChPerGroupSimd32 = numOfChPerGroup / 32;
    }
}
