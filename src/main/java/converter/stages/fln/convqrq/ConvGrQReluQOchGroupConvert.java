/*
 * Sets a fixed 32 output channels per group for the group-convolution variant of the
 * output-channel grouping stage, whatever the node passed in.
 */
package converter.stages.fln.convqrq;

import converter.stages.sb.blocks.ConvQReluQTileSb;

import services.conv.ConvTypeEnum;

public class ConvGrQReluQOchGroupConvert extends ConvQreluQOchGroupConvert {

    public ConvGrQReluQOchGroupConvert(String stageName, ConvTypeEnum convType) {
        super(stageName, convType);
    }


    @Override
    protected void setChannelsPerGroupsParams(ConvQReluQTileSb node) {
        numOfChPerGroup = 32;
        // With 32 channels the SIMD counts come out as 4, 2 and 1 groups of 8, 16 and 32 channels.
        numOfChPerGroupSimd8 = numOfChPerGroup / 8;
        numOfChPerGroupSimd16 = numOfChPerGroup / 16;
        numOfChPerGroupSimd32 = numOfChPerGroup / 32;

    }


}
