/*
 * Converts resize-bilinear FLN nodes by leaving the graph unchanged in preprocessing and then
 * running a fixed chain of converter stages on FlnBox nodes.
 */
package converter.stages.fln.resizebilinearfln;

import converter.stages.boxes.general.DMirrorPadConvert;
import converter.stages.boxes.general.DRemoveOneInputConcat;
import converter.stages.boxes.general.DRemovePlaceHolder;
import converter.stages.newconverter.FlnConverter3;

import dsp.etdmodel.newboxes.boxes.FlnBox;

import services.graph.basic.NodeGraph;

public class DResizeBilinearFlnConvert extends FlnConverter3 {

	public DResizeBilinearFlnConvert() {
		super("ResizeBilinearFlnConvert");
	}

	@Override
	public NodeGraph preProcessConvert(NodeGraph inGraph) {
		return inGraph;
	}

	@Override
	public void setSbPerProcessType() {
		
		// Per-process conversion is applied to nodes of type FlnBox.
		setSbPerProcessType(FlnBox.class.getSimpleName());
	}

	@Override
	public NodeGraph perProcessConvert(NodeGraph inGraph) {
		
		// Steps run strictly in sequence, each taking the previous step's graph: padding and
		// slicing of big dimensions, then channel and tile splitting, then the tile conversion,
		// then clean-up. DRemovePlaceHolder comes after DResizeBilinearConvertion, which adds
		// PlaceHolderBox nodes.
		NodeGraph mirrorPadBothGraph = sbConverterStage.execStep(new DMirrorPaddingBoth(), inGraph);
		NodeGraph mirrorPadSliceCGraph = sbConverterStage.execStep(new DResizeBlFlnSliceBigDimsConverter(), mirrorPadBothGraph);
		NodeGraph mirrorPadGraph = sbConverterStage.execStep(new DMirrorPadding(), mirrorPadSliceCGraph);
		NodeGraph mirrorPadOpenedGraph = sbConverterStage.execStep(new DMirrorPadConvert(), mirrorPadGraph);
		NodeGraph splitChannels = sbConverterStage.execStep(new DSplitChannels(), mirrorPadOpenedGraph);
		NodeGraph splitTiles = sbConverterStage.execStep(new DSplitTiles(), splitChannels);
		NodeGraph afterFlnsbConvert = sbConverterStage.execStep(new DResizeBilinearConvertion(), splitTiles);
		NodeGraph removeConcat = sbConverterStage.execStep(new DRemoveOneInputConcat(), afterFlnsbConvert);
		NodeGraph removePh = sbConverterStage.execStep(new DRemovePlaceHolder(), removeConcat);		
		return removePh;
	}

}
