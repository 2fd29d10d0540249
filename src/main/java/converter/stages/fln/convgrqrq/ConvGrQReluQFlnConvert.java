/*
 * Runs the chain of graph rewrites that turn a grouped convolution FLN node into a stage-block
 * graph, then converts that graph into a TDB graph. generateSbGraph reads the original stride,
 * output size and kernel size from the first FlnSb node. It then applies, in order, ifmap slicing,
 * dilation, uncompressed-group insertion, coefficient uncompression, tiling, cleanup, single-tile
 * conversion, stride support, optional big-kernel splitting and removal of unreal blocks. Its
 * result is stored in sbGraph, which generateTdbGraph reads, so the SB step has to run first.
 */
package converter.stages.fln.convgrqrq;

import converter.stages.ConverterStage;
import converter.stages.fln.FlnConverter;
import converter.stages.fln.convqrq.ConvQReluQRemoveUnRealConvert;
import converter.stages.fln.convqrq.ConvQReluQTileConvert;
import converter.stages.fln.convqrq.DilatedConvConvert;
import converter.stages.fln.uncompressgrcoef.CpMaskUncompressGroupCoeffConvert;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.general.RemoveOneInputConcat;
import converter.stages.sb.general.RemovePlaceHolder;
import converter.stages.sb2tdb.convqrq.Sb2TdbGenConvGroupQrQ;

import dsp.common.Calc;
import dsp.common.TestOptions;

import java.util.List;

import services.conv.ConvTypeEnum;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class ConvGrQReluQFlnConvert extends FlnConverter {
	/**
	 * Used both as the FLN name and as the prefix of each debug stage directory.
	 */
	static final public String curStageName = "ConvGrQrQFln";

	private static final boolean treePathSolutionFlag = true;

	@Override
	public String getFlnName() {
		return curStageName;
	}

	/**
	 * Takes resFlag from the first FlnSb node; when there is none, residualFlag keeps its default
	 * of false.
	 */
	private void setResidualFlag(NodeGraph inGraph) {
		List<String> foundTags = FindNode.FindNodeTagsByType(inGraph, FlnSb.class.getSimpleName());
		if (foundTags.isEmpty() == false) {
			residualFlag = inGraph.getNodeByTag(foundTags.get(0)).getParamData("resFlag").getBoolean();
		}
	}
	private boolean residualFlag = false;

	@Override
	public void generateSbGraph(NodeGraph inGraph) {
		/**** Print input graph ***/
		ConverterStage converterStage = new ConverterStage(curStageName + "_genSbGraph");
		// Each generation step writes its graphs into its own subdirectory of the current debug
		// directory.
		String prevDebugDir = TestOptions.getInstance().getDebugDir();
		converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));
		converterStage.writeInGraph(inGraph);

		setResidualFlag(inGraph);

		/** End of print input graph **/
		List<String> foundTags = FindNode.FindNodeTagsByType(inGraph, FlnSb.class.getSimpleName());
		// Needs at least one FlnSb node in the graph; with none, get(0) throws.
		FlnSb curNode = (FlnSb) inGraph.getNodeByTag(foundTags.get(0));

		ConvTypeEnum convGrType = ConvTypeEnum.GRCONV2D;

		// Recreating the original coeff Sliceing, Dilation and zeroStuffing port
		// data
		int origStrideH = curNode.getParamData("origStrideH").getInt();
		int origStrideW = curNode.getParamData("origStrideW").getInt();
		int origOutH = curNode.getParamData("origOutH").getInt();
		int origOutW = curNode.getParamData("origOutW").getInt();
		int origKernelH = curNode.getParamData("origKernelH").getInt();
		int origKernelW = curNode.getParamData("origKernelW").getInt();

		NodeGraph ifmapSliced = converterStage.execStep(new ConvSliceIfmapForGroupConvConvert(true, convGrType), inGraph);
		NodeGraph ifmapSlicedAndDilated = converterStage.execStep(new DilatedConvConvert(convGrType), ifmapSliced);
		NodeGraph afterAddingUncompressGrConvert = converterStage.execStep(new ConvGrQreluQAddUncomprassGroup(true), ifmapSlicedAndDilated);
		NodeGraph afterFlnsbConvert = converterStage.execStep(new CpMaskUncompressGroupCoeffConvert(), afterAddingUncompressGrConvert);

		// Tiling is followed by removal of placeholders and of concats with a single input, before
		// the single-tile conversion runs.
		NodeGraph tilesGraph = converterStage.execStep(new ConvGrQreluQEqualTiles(true), afterFlnsbConvert);
		NodeGraph removePlaceHoldersAfterTiles = converterStage.execStep(new RemovePlaceHolder(), tilesGraph);
		NodeGraph removedNotNeededConcat = converterStage.execStep(new RemoveOneInputConcat(), removePlaceHoldersAfterTiles);

		ConvQReluQTileConvert convOneTileConverter = new ConvQReluQTileConvert(true);
		convOneTileConverter.setConvType(convGrType);
		NodeGraph convOneTile = converterStage.execStep(convOneTileConverter, removedNotNeededConcat);

		NodeGraph supportInStride = converterStage.execStep(
				new ConvGrQreluQAddSliceToSupportStrides(origStrideH, origStrideW, origKernelH, origKernelW, origOutH, origOutW)
				, convOneTile);
		sbGraph = supportInStride;

		// Splitting applies only when a kernel side exceeds 6; otherwise sbGraph stays the
		// stride-support output.
		if(origKernelH > 6 || origKernelW > 6) {
			NodeGraph bigKernelsConvert = converterStage.execStep(new ConvGrForBigKernels(origKernelH, origKernelW), supportInStride);
			sbGraph = bigKernelsConvert;
		}

		NodeGraph removeUnRealSb = converterStage.execStep(new ConvQReluQRemoveUnRealConvert(), sbGraph);
		sbGraph = removeUnRealSb;

		converterStage.writeOutGraph(sbGraph);

	}

	@Override
	public void generateTdbGraph(String curStageName) {

		ConverterStage converterStage = new ConverterStage(curStageName + "_genTdbGraph");
		String prevDebugDir = TestOptions.getInstance().getDebugDir();
		converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));
		converterStage.writeInGraph(sbGraph);

		// The converter gets the stage's memoriesManager, and its dependency map is kept alongside
		// the resulting TDB graph.
		Sb2TdbGenConvGroupQrQ sb2TdbGen = new Sb2TdbGenConvGroupQrQ(memoriesManager);
		tdbGraph = converterStage.execStep(sb2TdbGen, sbGraph);
		dependencyMap = sb2TdbGen.getDependencyMap();

		converterStage.writeOutGraph(tdbGraph);

	}

}
