/*
 * Chains the stages that convert average pooling. Preprocessing runs AvgPoolingConversion, then
 * RemovePlaceHolder, then RemoveOneInputConcat, each on the graph the previous one returns. The
 * per-process step targets AvgPoolingNoDhBox and runs DataHolderSuplementConversion on that graph.
 */
package fenmeRa.converters.flns.avgPooling;

import fenmeRa.converters.flns.avgPooling.l1.DataHolderSuplementConversion;
import fenmeRa.converters.flns.avgPooling.l2.AvgPoolingConversion;

import converter.stages.newconverter.FlnConverter3;
import converter.stages.newconverter.RemoveOneInputConcat;
import converter.stages.newconverter.RemovePlaceHolder;

import dsp.etdmodel.newboxes.boxes.AvgPoolingNoDhBox;

import services.graph.basic.NodeGraph;

public class AvgPoolingFlnConvert extends FlnConverter3 {
    public AvgPoolingFlnConvert() {
        super(AvgPoolingFlnConvert.class.getSimpleName());
    }

    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        // Order matters: each step takes the graph the step before it produced.
        NodeGraph afterFlnsbConvert = sbConverterStage.execStep(new AvgPoolingConversion(), inGraph);
        NodeGraph removePh = sbConverterStage.execStep(new RemovePlaceHolder(), afterFlnsbConvert);
        NodeGraph removeConcat = sbConverterStage.execStep(new RemoveOneInputConcat(), removePh);
        return removeConcat;
    }

    @Override
    public void setSbPerProcessType() {
        // Per-process conversion is set up for this box type, which DataHolderSuplementConversion
        // replaces.
        setSbPerProcessType(AvgPoolingNoDhBox.class.getSimpleName());
    }

    @Override
    public NodeGraph perProcessConvert(NodeGraph sbGraph) {
        NodeGraph dataHolderSuplementConversion = sbConverterStage.execStep(new DataHolderSuplementConversion(),
                sbGraph);
        return dataHolderSuplementConversion;
    }
}
