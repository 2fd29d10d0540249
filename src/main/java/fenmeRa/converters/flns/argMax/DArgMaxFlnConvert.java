package fenmeRa.converters.flns.argMax;

import fenmeRa.converters.flns.argMax.l2.DArgMaxConvertion;
import fenmeRa.converters.flns.argMax.l2.DArgMaxFlnReshapeBigNumOfDims;
import fenmeRa.converters.flns.argMax.l2.DArgMaxFlnSliceBigDimsConverter;
import fenmeRa.converters.flns.argMax.l2.DArgMaxFlnSlicesForTensorMaxTotalSizeConvertion;

import converter.stages.newconverter.FlnConverter3;

import dsp.etdmodel.newboxes.boxes.ArgMaxBox;

import services.graph.basic.NodeGraph;

/**
 * Same chain as ArgMaxFlnConvert but for the newer box model. It ends after the max-total-size
 * split, with no unite/split-to-remove-ones step.
 */
public class DArgMaxFlnConvert extends FlnConverter3 {
    public DArgMaxFlnConvert() {
        super("ArgMaxFln");
    }

    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        // Convert FLN + DUMMY_ARGMAX to ARGMAX
        NodeGraph changeFlnSbToArgmaxdummySbConvert = sbConverterStage.execStep(new DArgMaxConvertion(), inGraph);

        // Convert the argmax of (* , *, *, *, *) inputs into (1, * , *, *, * )
        NodeGraph nofDimConvert = sbConverterStage.execStep(new DArgMaxFlnReshapeBigNumOfDims(), changeFlnSbToArgmaxdummySbConvert);

        // Convert (1, *, *, *, * ) into (1, *, *, 1, *) - combine dims 0,1,2 and slice inputs to [X, 1, *, 1, Y] format
        // (1 , * , * , * , 1 ) will stay as is
        NodeGraph bigDimConvert = sbConverterStage.execStep(new DArgMaxFlnSliceBigDimsConverter(), nofDimConvert);

        // Split slice will split it to multiple slices if the input and output values in combined sizes are greater than the max total size
        NodeGraph maxSizeConvert = sbConverterStage.execStep(new DArgMaxFlnSlicesForTensorMaxTotalSizeConvertion(), bigDimConvert);

        // The output of the size-limit step is returned directly, so the slices may still differ
        // in size.
        return maxSizeConvert;
    }

    @Override
    public void setSbPerProcessType() {
        // Process grouping is keyed by the simple class name of ArgMaxBox.
        setSbPerProcessType(ArgMaxBox.class.getSimpleName());
    }

    @Override
    public NodeGraph processUtiliazationConvert(NodeGraph inGraph) {

        //Create multiple processes
        NodeGraph graphAfterProcessUtil = sbConverterStage.execStep(new DArgMaxMultiProcessSliceConverter(sbPerProcessType), inGraph);

        return graphAfterProcessUtil;
    }
}
