package converter.stages.sb.conv;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.general.MergeConcats;
import converter.stages.sb.general.RemoveOneInputConcat;
import converter.stages.sb.general.RemovePlaceHolder;
import converter.stages.sb.general.SameCopyReplacer;

import services.graph.basic.NodeGraph;

/**
 * Stage that splits depthwise convolutions into smaller channel groups and then simplifies the
 * graph this produces.
 */
public class ConvDwConvert extends ConverterStage {
    public ConvDwConvert() {
        super("ConvDwConvert");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = convert(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }
    /**
     * Each step consumes the previous step's graph, and every intermediate graph is written under
     * its own step name. Concat clean-up must follow the split, because the split is what creates
     * the concats it removes and merges.
     */
    public NodeGraph convert(NodeGraph inGraph){
        //convert to 32 out Ch for DW and change bias and coeff accordingly
        NodeGraph conv64Channels = ConvDw64Ch.replaceAll(inGraph);
        writeStepGraph("conv64Channels", conv64Channels);
        //Remove 1 input Concat -> e.g. PreviousConcat removed after converting 64 out channels for DW-conv
        NodeGraph conv64ChSplitConvDwSbafterRemove = RemoveOneInputConcat.replaceAll(conv64Channels);
        writeStepGraph("conv64ChSplitConvDwSbafterRemove", conv64ChSplitConvDwSbafterRemove);
        //Merge possible Concats
        NodeGraph mergedConcats = MergeConcats.mergeAll(conv64ChSplitConvDwSbafterRemove);
        writeStepGraph("mergedConcats", mergedConcats);
        //remove placeholders after merging Concats
        NodeGraph mergedConcatsRemovedPh = RemovePlaceHolder.replaceAll(mergedConcats);
        writeStepGraph("mergedConcatsRemovedPh", mergedConcatsRemovedPh);
        //replace CopyZpSb with same attributes with only one Instance
        NodeGraph removedSimilarCopies = SameCopyReplacer.replaceAll(mergedConcatsRemovedPh, CopyZpSb.class.getSimpleName());
        writeStepGraph("removedSimilarCopies",removedSimilarCopies);

        NodeGraph outGraph = removedSimilarCopies;
        return outGraph;
    }
}
