/*
 * Runs the same two-phase TopK conversion as the box-based driver, but on Sb node types. Four
 * preprocessing stages run in sequence through sbConverterStage, each fed the previous graph.
 * perProcessConvert then expands TopK1DSb nodes and removes placeholders, with TopK1DSb registered
 * as the per-process type.
 */
package fenmeRa.converters.flns.topk;

import fenmeRa.converters.flns.topk.l1.TopKConvertion;
import fenmeRa.converters.flns.topk.l2.TopKDummyConvertion;
import fenmeRa.converters.flns.topk.l2.TopKFlnAddReshape;
import fenmeRa.converters.flns.topk.l2.TopKFlnSliceCChToOnes;
import fenmeRa.converters.flns.topk.l2.TopkUniteDimsAndSplitsToRemoveOnesConvertion;
import fenmeRa.converters.generic.FlnConverter2;

import converter.stages.sb.blocks.TopK1DSb;
import converter.stages.sb.general.RemovePlaceHolder;

import services.graph.basic.NodeGraph;

public class TopKFlnConvert extends FlnConverter2 {

	public TopKFlnConvert() {
		super("TopKFln");
	}

	@Override
	public NodeGraph preProcessConvert(NodeGraph inGraph) {
		// Each step's output graph is the next step's input, so the sequence cannot be reordered
		// without changing what later steps see.
		NodeGraph afterDummyConvert = sbConverterStage.execStep(new TopKDummyConvertion(), inGraph);
		NodeGraph afterAddReshapeConvert = sbConverterStage.execStep(new TopKFlnAddReshape(), afterDummyConvert);
		NodeGraph afterAddSlicesConvert = sbConverterStage.execStep(new TopKFlnSliceCChToOnes(), afterAddReshapeConvert);
		NodeGraph afterUniteConvert = sbConverterStage.execStep(new TopkUniteDimsAndSplitsToRemoveOnesConvertion(),
				afterAddSlicesConvert);
		return afterUniteConvert;
	}

	@Override
	public NodeGraph perProcessConvert(NodeGraph sbGraph) {
		TopKConvertion topKConversion = new TopKConvertion();
		// This stage is called through exec directly, not through sbConverterStage.execStep as the
		// preprocessing stages are.
		NodeGraph afterFlnsbConvert = topKConversion.exec(sbGraph);
		NodeGraph removePH = RemovePlaceHolder.replaceAll(afterFlnsbConvert);		
		return removePH;
	}
	

	@Override
	public void setSbPerProcessType() {
		setSbPerProcessType(TopK1DSb.class.getSimpleName());
	}

}
