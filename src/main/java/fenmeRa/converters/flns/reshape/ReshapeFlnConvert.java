/*
 * Lowers a reshape layer in four chained steps, each taking the graph the previous step returned:
 * ReshapeConvertion swaps each FlnSb node for a subgraph of reshape, slice and pad blocks, then
 * the SimdRemoveZp, SimdAddZp and RemovePlaceHolder steps run in turn.
 */
package fenmeRa.converters.flns.reshape;

import fenmeRa.converters.generic.FlnConverter2;

import converter.stages.sb.general.RemovePlaceHolder;
import converter.stages.sb.general.SimdAddZpConvert;
import converter.stages.sb.general.SimdRemoveZpConvert;

import services.graph.basic.NodeGraph;

public class ReshapeFlnConvert extends FlnConverter2 {
	public ReshapeFlnConvert() {
		super("ReshapeFln", true);
	}

	// do chain of steps for conversion
	@Override
	public NodeGraph preProcessConvert(NodeGraph inGraph) {
		// Must run first, since it is the step that inserts the SimdRemoveZpSb, SimdAddZpSb and
		// PlaceHolderSb blocks into the graph.
		NodeGraph afterFlnsbConvert = sbConverterStage.execStep(new ReshapeConvertion(), inGraph);
		NodeGraph afterSimdRemoveZpsbConvert= sbConverterStage.execStep(new SimdRemoveZpConvert(), afterFlnsbConvert);
		NodeGraph afterSimdAddZpsbConvert = sbConverterStage.execStep(new SimdAddZpConvert(), afterSimdRemoveZpsbConvert);
		NodeGraph afterRemovePlaceHolder = sbConverterStage.execStep(new RemovePlaceHolder(), afterSimdAddZpsbConvert);
		return afterRemovePlaceHolder;
	}

	@Override
	public void setSbPerProcessType() {	setSbPerProcessType(""); }
}
