package converter.stages.sb.conv;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.general.RemovePlaceHolder;
import converter.stages.sb.general.SameCopyReplacer;

import services.graph.basic.NodeGraph;

/**
 * Splits depthwise convs in two passes, first into 32-channel groups and then into 16-channel
 * groups.
 */
public class ConvDw2PathConvert  extends ConverterStage
{

    ////////////////////////////////////////// Constructors //////////////////////////////////////////
    public ConvDw2PathConvert()
    {
        super("ConvDw2PathConvert");
    }

    ////////////////////////////////////////// Public Functions //////////////////////////////////////////

    /**
     * @see converter.stages.ConverterStage#exec(services.graph.basic.NodeGraph)
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        // write input graph if it is required
        writeInGraph(inGraph);

        NodeGraph outGraph = convert(inGraph);

        // write output graph if it is required
        writeOutGraph(outGraph);
        return outGraph;
    }

    public NodeGraph convert(NodeGraph inGraph)
    {
        //group divide to 32 ch grp
        NodeGraph conv32Channels = ConvDw32Ch.replaceAll(inGraph);
        writeStepGraph("conv32Channels", conv32Channels);

        //remove used placeholder blocks
        NodeGraph removePh1 = RemovePlaceHolder.replaceAll(conv32Channels);
        // Placeholders left by the 32-channel split are removed before the 16-channel pass
        // searches the graph.
        writeStepGraph("removePh1", removePh1);

        //group divide to 16 ch grp
        NodeGraph conv16Channels = ConvDw16Ch.replaceAll(removePh1);
        writeStepGraph("conv16Channels", conv16Channels);

        //remove used placeholder blocks
        NodeGraph removePh2 = RemovePlaceHolder.replaceAll(conv16Channels);
        // The same cleanup runs after the 16-channel split.
        writeStepGraph("removePh2", removePh2);

        ///replace copies which can be done in a single cp
        NodeGraph removedSimilarCopies = SameCopyReplacer.replaceAll(removePh2, CopyZpSb.class.getSimpleName());
        // Identical CopyZpSb copies from both passes are merged into single copies.
        writeStepGraph("removedSimilarCopies", removedSimilarCopies);
        NodeGraph outGraph;
        outGraph = removedSimilarCopies;
        return outGraph;
    }

}
