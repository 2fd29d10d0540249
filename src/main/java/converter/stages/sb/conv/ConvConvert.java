package converter.stages.sb.conv;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.blocks.CpRgbPolyphaseSb;
import converter.stages.sb.general.SameCopyReplacer;

import services.conv.ConvTypeEnum;
import services.graph.basic.NodeGraph;

/**
 * Runs the conv conversion sub-steps in a fixed order. Each step takes the graph produced by the
 * previous one.
 */
public class ConvConvert extends ConverterStage
{

	////////////////////////////////////////// Members //////////////////////////////////////////
	private ConvTypeEnum convType = ConvTypeEnum.CONV2D;

	////////////////////////////////////////// Constructors //////////////////////////////////////////
	public ConvConvert(ConvTypeEnum convType)
	{
		super("ConvConvert");
		this.convType  = convType;
	}

	////////////////////////////////////////// Public Functions //////////////////////////////////////////

	/**
	 * @see converter.stages.ConverterStage#exec(services.graph.basic.NodeGraph)
	 */
	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		// write input graph if it is required
		writeInGraph(inGraph);

		NodeGraph outGraph = convert(inGraph);

		// write output graph if it is required
		writeOutGraph(outGraph);
		return outGraph;
	}

	public NodeGraph convert(NodeGraph inGraph)
	{
		NodeGraph outGraph;

		// Conv output channel convert
		ConvOch convOch = new ConvOch(convType);
		// The output-channel conversion runs first, so both input-channel paths see its result.
		NodeGraph convOchGrp = convOch.replaceAll(inGraph);
		writeStepGraph("convOchGrp", convOchGrp);

		// Conv input channel convert (first conv gets ifmap copies instead)
		NodeGraph convBeforeBigKConverter;
		// FIRSTCONV replaces the input-channel conversion with ifmap copies. Identical
		// CpRgbPolyphaseSb copies are then merged.
		if (convType.equals(ConvTypeEnum.FIRSTCONV))
		{

			NodeGraph firstConvIfmapCopy = FirstConvIfmapCopyConvert.replaceAll(convOchGrp);
			writeStepGraph("FirstConvIfmapCopy", firstConvIfmapCopy);

			///replace copies which can be done in a single cp
			NodeGraph removedSimilarCpRgbPolyphaseSb = SameCopyReplacer.replaceAll(firstConvIfmapCopy, CpRgbPolyphaseSb.class.getSimpleName());
			writeStepGraph("removedSimilarCopies", removedSimilarCpRgbPolyphaseSb);

			convBeforeBigKConverter = removedSimilarCpRgbPolyphaseSb;
		}
		else
		{
			ConvIch convIchConverter = new ConvIch(convType);
			NodeGraph convIchGrp = convIchConverter.replaceAll(convOchGrp,convType);
			writeStepGraph("convIchGrp", convIchGrp);

			convBeforeBigKConverter = convIchGrp;
		}


		// split big kernels
		NodeGraph convBigK = ConvBigKernelConvert.replaceAll(convBeforeBigKConverter, convType);
		writeStepGraph("convBigK", convBigK);

		//split coeff copies to small kernels
		CoeffCopySplitToSmallKernelsConvert coeffCopySplit = new CoeffCopySplitToSmallKernelsConvert();
		// This works on the graph after big kernels have been split.
		NodeGraph coeffCopySplitToSmallKernel = coeffCopySplit.replaceAll(convBigK);
		writeStepGraph("coeffCopySplitToSmallKernel", coeffCopySplitToSmallKernel);

		// Schedule identification is requested only for MATRIXMUL when merging CopyZpSb copies.
		boolean scheduleIdentify = convType.equals(ConvTypeEnum.MATRIXMUL);
		///replace copies which can be done in a single cp
		NodeGraph removedSimilarCopyZpSb = SameCopyReplacer.replaceAll(coeffCopySplitToSmallKernel, CopyZpSb.class.getSimpleName(), scheduleIdentify);
		writeStepGraph("removedSimilarCopies", removedSimilarCopyZpSb);

		outGraph = removedSimilarCopyZpSb;

		return outGraph;
	}

}
