/*
 * Drives TopK graph conversion in two phases. preProcessConvert chains four stages through
 * sbConverterStage, and each stage takes the graph returned by the stage before it.
 * perProcessConvert then expands TopK1DBox nodes and strips placeholders. setSbPerProcessType
 * registers the TopK1DBox type name for the per-process phase.
 */
package fenmeRa.converters.flns.topk;

import fenmeRa.converters.flns.topk.l1.DTopKConversion;
import fenmeRa.converters.flns.topk.l2.DTopKDummyConversion;
import fenmeRa.converters.flns.topk.l2.DTopKFlnAddReshape;
import fenmeRa.converters.flns.topk.l2.DTopKFlnSliceCChToOnes;
import fenmeRa.converters.flns.topk.l2.DTopkUniteDimsAndSplitsToRemoveOnesConversion;

import converter.stages.boxes.general.DRemovePlaceHolder;
import converter.stages.newconverter.FlnConverter3;

import dsp.etdmodel.newboxes.boxes.TopK1DBox;

import services.graph.basic.NodeGraph;

public class DTopKFlnConvert extends FlnConverter3 {

	public DTopKFlnConvert() {
		super("TopKFln");
	}

	@Override
	public NodeGraph preProcessConvert(NodeGraph inGraph) {
		// The order is fixed because each stage consumes the previous stage's output graph.
		// Reordering the stages changes what the later ones find to rewrite.
		NodeGraph afterDummyConvert = sbConverterStage.execStep(new DTopKDummyConversion(), inGraph);
		NodeGraph afterAddReshapeConvert = sbConverterStage.execStep(new DTopKFlnAddReshape(),
				afterDummyConvert);
		NodeGraph afterAddSlicesConvert = sbConverterStage.execStep(new DTopKFlnSliceCChToOnes(),
				afterAddReshapeConvert);
		NodeGraph afterUniteConvert = sbConverterStage.execStep(new DTopkUniteDimsAndSplitsToRemoveOnesConversion(),
				afterAddSlicesConvert);
		return afterUniteConvert;
	}

	@Override
	public NodeGraph perProcessConvert(NodeGraph boxGraph) {
		NodeGraph afterSingleBoxConvert = sbConverterStage.execStep(new DTopKConversion(),boxGraph);
		// Placeholder removal runs after the box expansion, directly on the returned graph rather
		// than through sbConverterStage.execStep.
		NodeGraph removePH = DRemovePlaceHolder.replaceAll(afterSingleBoxConvert);		
		return removePH;
	}

	@Override
	public void setSbPerProcessType() {
		// The simple class name is what identifies the node type, matching how the conversion
		// stages look nodes up by type.
		setSbPerProcessType(TopK1DBox.class.getSimpleName());
	}

}
