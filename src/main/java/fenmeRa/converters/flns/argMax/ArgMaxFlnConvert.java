package fenmeRa.converters.flns.argMax;

import fenmeRa.converters.flns.argMax.l2.ArgMaxConvertion;
import fenmeRa.converters.flns.argMax.l2.ArgMaxFlnReshapeBigNumOfDims;
import fenmeRa.converters.flns.argMax.l2.ArgMaxFlnSliceBigDimsConverter;
import fenmeRa.converters.flns.argMax.l2.ArgMaxFlnSlicesForTensorMaxTotalSizeConvertion;
import fenmeRa.converters.flns.argMax.l2.ArgMaxFlnUniteDimsAndSplitsToRemoveOnesConvertion;
import fenmeRa.converters.generic.FlnConverter2;

import converter.stages.sb.blocks.ArgMaxSb;

import services.graph.basic.NodeGraph;

/**
 * Converts argmax FLN nodes through a fixed chain of graph steps. Each step consumes the graph
 * produced by the one before, so the order below must be kept.
 */
public class ArgMaxFlnConvert extends FlnConverter2 {
    public ArgMaxFlnConvert() {
        super("ArgMaxFln");
    }

    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        // Convert FLN + DUMMY_ARGMAX to ARGMAX
        NodeGraph changeFlnSbToArgmaxdummySbConvert = sbConverterStage.execStep(new ArgMaxConvertion(), inGraph);

        // Convert the argmax of (* , *, *, *, *) inputs into (1, * , *, *, * )
        NodeGraph nofDimConvert = sbConverterStage.execStep(new ArgMaxFlnReshapeBigNumOfDims(), changeFlnSbToArgmaxdummySbConvert);

        // Convert (1, *, *, *, * ) into (1, *, *, 1, *) - combine dims 0,1,2 and slice inputs to [X, 1, *, 1, Y] format
        // (1 , * , * , * , 1 ) will stay as is
        NodeGraph bigDimConvert = sbConverterStage.execStep(new ArgMaxFlnSliceBigDimsConverter(), nofDimConvert);

        // Split slice will split it to multiple slices if the input and output values in combined sizes are greater than the max total size
        NodeGraph maxSizeConvert = sbConverterStage.execStep(new ArgMaxFlnSlicesForTensorMaxTotalSizeConvertion(), bigDimConvert);

        //split all outputs and inputs to be the same size.
        // Make from the sliced argmaxs which now can be one long slice of all the dimensions to a combined slice case.
        // example :
        // [[4,32], [4,32], [4,32], [4,16]] will be split to [[4,32], [4,32], [4,32], [4,16], [4,16], [4,16]]
        NodeGraph unitAndSplit1Convert = sbConverterStage.execStep(new ArgMaxFlnUniteDimsAndSplitsToRemoveOnesConvertion(), maxSizeConvert);

        // This graph, reshaped, sliced to the size limit and split into equal-sized parts, is what
        // the process-utilization stage receives.
        return unitAndSplit1Convert;
    }

    @Override
    public void setSbPerProcessType() {
        // Process grouping is keyed by the simple class name of ArgMaxSb.
        setSbPerProcessType(ArgMaxSb.class.getSimpleName());
    }



    @Override
    public NodeGraph processUtiliazationConvert(NodeGraph inGraph) {

        //Create multiple processes
        NodeGraph graphAfterProcessUtil = sbConverterStage.execStep(new ArgMaxMultiProcessSliceConverter(sbPerProcessType), inGraph);

        return graphAfterProcessUtil;
    }
}
