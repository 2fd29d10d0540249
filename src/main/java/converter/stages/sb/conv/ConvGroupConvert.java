package converter.stages.sb.conv;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.general.InferenceSb;
import converter.stages.sb.general.RemovePlaceHolder;
import converter.stages.sb.general.SameCopyReplacer;

import services.graph.basic.NodeGraph;

/**
 * function:
 * converting grouped convs to series of slices, convs and concats
 * at output channel and input channel dimensions.
 * inputs:
 * grouped convs at compile time
 * outputs:
 * the same grouped conv but in series of slices + convs + concat as described above
 */
public class ConvGroupConvert extends ConverterStage {

    public ConvGroupConvert() {
        super("ConvGroupConvert");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph( inGraph );
        NodeGraph outGraph = convert( inGraph );
        writeOutGraph( outGraph );
        return outGraph;
    }

    /**
     * The order matters: the output-channel split creates ConvTileSb sub-convs that the
     * input-channel step then replaces. Placeholders left by each replacement are removed before
     * the next step searches the graph.
     */
    public NodeGraph convert( NodeGraph inGraph ) {

        //convert grouped conv over output channels
        NodeGraph convOutChannels = ConvGrOCh.replaceAll(inGraph);
        writeStepGraph( "convOutChannels", convOutChannels );

        // remove placeHolders
        NodeGraph removePh1 = RemovePlaceHolder.replaceAll(convOutChannels);
        writeStepGraph( "removePh1", removePh1 );

        //convert grouped conv over input channels
        NodeGraph conv32Ichannels = ConvGr32Ich.replaceAll(removePh1);
        writeStepGraph( "conv32Ichannels", conv32Ichannels );

        // remove placeHolders
        NodeGraph removePh2 = RemovePlaceHolder.replaceAll(conv32Ichannels);
        writeStepGraph( "removePh2", removePh2 );

        // Only CopyZpSb nodes are handled here.
        NodeGraph removedSimilarCopies = SameCopyReplacer.replaceAll(removePh2, CopyZpSb.class.getSimpleName());
        writeStepGraph( "removedSimilarCopies", removedSimilarCopies );

        // shape infer new Nodes
        NodeGraph outGraph = InferenceSb.shapeInference(removedSimilarCopies);

        // The final inference covers the nodes added or merged by the steps above.
        return outGraph;
    }
}
