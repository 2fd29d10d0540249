/*
 * Runs two passes in order on a copy of the input graph: RemoveUnReal first, then
 * ReduceSumRemoveLutConvert on its result. Both run through execStep, and the graph is dumped
 * before and after.
 */
package converter.stages.fln.reducesum;

import converter.stages.ConverterStage;
import converter.stages.sb.general.RemoveUnReal;

import dsp.common.TestOptions;

import services.graph.basic.NodeGraph;

public class ReduceSumRemoveUnRealConvert extends ConverterStage {


	public ReduceSumRemoveUnRealConvert() {
		super("_RemoveUnRealConvert");
	}

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		TestOptions.getInstance().logger.info("Starting Conversion of RemoveUnRealConvert");
		
		writeInGraph(inGraph);
		NodeGraph outGraph = new NodeGraph(inGraph);
		
		NodeGraph removeNoRealSb = execStep(new RemoveUnReal(), outGraph);
		NodeGraph removeLutSb = execStep(new ReduceSumRemoveLutConvert(), removeNoRealSb);
		
		writeOutGraph(removeLutSb);
		return removeLutSb;
	}

}
