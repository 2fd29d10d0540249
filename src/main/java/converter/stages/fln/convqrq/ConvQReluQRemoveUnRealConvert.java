/*
 * Chains three cleanup stages through execStep, each working on the previous stage's output graph.
 * The order matters because residual removal can create QReluQSb nodes. The later LUT pass then
 * finds and rebuilds those nodes as well.
 */
package converter.stages.fln.convqrq;

import converter.stages.ConverterStage;
import converter.stages.sb.general.RemoveUnReal;

import dsp.common.TestOptions;

import services.graph.basic.NodeGraph;

/**
 *  Runs RemoveUnReal, then the residual removal and the LUT removal stages in sequence.
 * */
public class ConvQReluQRemoveUnRealConvert extends ConverterStage {

    public ConvQReluQRemoveUnRealConvert() {
        super("_RemoveUnRealConvert");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of RemoveUnRealConvert");
        writeInGraph(inGraph);

        NodeGraph outGraph = inGraph;
        // Unreal nodes are removed first, so the residual and LUT checks see only what remains.
        NodeGraph removeNoRealSb = execStep(new RemoveUnReal(), outGraph);
        NodeGraph removeResSb = execStep(new ConvQReluQRemoveResConvert(), removeNoRealSb);
        NodeGraph removeLutSb = execStep(new ConvQReluQRemoveLutConvert(), removeResSb);

        // Only the final graph is written out; the intermediate graphs are handled by execStep.
        writeOutGraph(removeLutSb);
        return removeLutSb;
    }


}
