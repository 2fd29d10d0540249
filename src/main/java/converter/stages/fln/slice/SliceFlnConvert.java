/*
 * Drives the slice FLN conversion. generateSbGraph runs a fixed chain of converter stages, each
 * taking the previous stage's output, and stores the result in sbGraph. generateTdbGraph reads
 * sbGraph, so it must be called afterwards; it produces tdbGraph and dependencyMap. The chain
 * branches on the oneDFlag of the first FlnSb found. Multi-dim slices take a dim-uniting and
 * total-size slicing path, and one-dim slices take a mask-sub-tensor path.
 */
package converter.stages.fln.slice;

import converter.stages.ConverterStage;
import converter.stages.fln.FlnConverter;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.MaskSubTensorForBigConvertorSb;
import converter.stages.sb.general.RemovePlaceHolder;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorConvert;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorFlnSliceBigDimsConverter;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorReshapeBigNumOfDims;
import converter.stages.sb2tdb.Sb2TdbGen;

import dsp.common.Calc;
import dsp.common.TestOptions;

import java.util.List;

import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class SliceFlnConvert extends FlnConverter {
	public static final String curStageName = "SliceFlnConvert";

	@Override
	public void generateSbGraph(NodeGraph inGraph) {
		ConverterStage converterStage = new ConverterStage(curStageName + "_genSbGraph");

		String prevDebugDir = TestOptions.getInstance().getDebugDir();
		converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));
		converterStage.writeInGraph(inGraph);

		// oneDFlag is read before any stage runs because SliceDummyConvertion replaces the FlnSb
		// nodes. get(0) requires at least one FlnSb in the graph.
		List<String> foundTags = FindNode.FindNodeTagsByType(inGraph, FlnSb.class.getSimpleName());
		FlnSb curNode = (FlnSb) inGraph.getNodeByTag(foundTags.get(0));
		boolean isSliceOneDim = curNode.getParamData("oneDFlag").getBoolean();

		// Order matters here: the dummy conversion creates the CopySizeConstriansSb nodes that the
		// reshape and logic-slice stages search for.
		NodeGraph afterdummyConvert = converterStage.execStep(new SliceDummyConvertion(), inGraph);
		NodeGraph afterAddReshapeConvert = converterStage.execStep(new SliceFlnReshapeBigNumOfDims(), afterdummyConvert);
		NodeGraph afterAddLogicSlice = converterStage.execStep(new SliceFlnAddLogicSliceConverter(), afterAddReshapeConvert);
		NodeGraph afterAddSlicesConvert = converterStage.execStep(new SliceFlnSliceBigDimsConverter(), afterAddLogicSlice);
		NodeGraph outGraph = null;
		if (!isSliceOneDim) {
			NodeGraph afterAddUniteDims = converterStage.execStep(new SliceFlnUniteDimsAndSplitsToRemoveOnesConvertion(), afterAddSlicesConvert);
			outGraph = converterStage.execStep(new SliceFlnSlicesForTensorMaxTotalSizeConvertion(), afterAddUniteDims);
		} else {
			NodeGraph maskSubTensorReshapeBigNumOfDims = converterStage.execStep(new MaskSubTensorReshapeBigNumOfDims(), 
					afterAddSlicesConvert);
			NodeGraph maskSubTensorFlnSliceBigDims = converterStage.execStep(
					new MaskSubTensorFlnSliceBigDimsConverter(), maskSubTensorReshapeBigNumOfDims);
			outGraph = converterStage.execStep(new MaskSubTensorConvert(MaskSubTensorForBigConvertorSb.class.getSimpleName()), maskSubTensorFlnSliceBigDims);
		}

		NodeGraph afterFlnsbConvert = converterStage.execStep(new SliceConvertion(), outGraph);

		// Placeholders are removed only after SliceConvertion, and this runs on both branches.
		NodeGraph removePH = RemovePlaceHolder.replaceAll(afterFlnsbConvert);

		sbGraph = removePH;
		converterStage.writeOutGraph(sbGraph);
	}

	public void generateTdbGraph() {

		ConverterStage converterStage = new ConverterStage(curStageName + "_genTdbGraph");

		String prevDebugDir = TestOptions.getInstance().getDebugDir();
		converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));
		converterStage.writeInGraph(sbGraph);

		Sb2TdbGen sb2TdbGen = new Sb2TdbGen();
		sb2TdbGen.memoriesManager = memoriesManager;
		sb2TdbGen.setL2AllocFlag(true);
		tdbGraph = converterStage.execStep(sb2TdbGen, sbGraph);
		// The dependency map is taken from the same Sb2TdbGen instance that produced tdbGraph.
		dependencyMap = sb2TdbGen.getDependencyMap();

		converterStage.writeOutGraph(tdbGraph);

	}
}
