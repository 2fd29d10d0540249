/*
 * Lowers a stack operation through the concat pipeline. generateSbGraph first replaces each stack
 * FLN node with a concat size-constraint block using StackDummyConvertion, then passes each step's
 * output graph to the next concat pass, finishes with sub-tensor masking and stores the result in
 * sbGraph. generateTdbGraph reads sbGraph, so it must run after generateSbGraph; it fills tdbGraph
 * and dependencyMap.
 */
package converter.stages.fln.stackfln;

import fenmeRa.converters.flns.concat.ConcatConvertion;
import fenmeRa.converters.flns.concat.ConcatFlnReshapeBigNumOfDims;
import fenmeRa.converters.flns.concat.ConcatFlnSliceBigDimsConverter;
import fenmeRa.converters.flns.concat.ConcatFlnSlicesForTensorMaxTotalSizeConvertion;
import fenmeRa.converters.flns.concat.ConcatFlnUniteDimsAndSplitsToRemoveOnesConvertion;
import fenmeRa.converters.flns.concat.ConcatSliceForConcatIdxConvertion;

import converter.stages.ConverterStage;
import converter.stages.fln.FlnConverter;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorConvert;
import converter.stages.sb2tdb.Sb2TdbGen;

import dsp.common.Calc;
import dsp.common.TestOptions;

import services.graph.basic.NodeGraph;

public class StackFlnConvert extends FlnConverter
{

	/**
	 * Prefix of both stage folder names, for example "StackFlnConvert_genSbGraph".
	 */
	public final static String curStageName = "StackFlnConvert";

	@Override
	public void generateSbGraph(NodeGraph inGraph)
	{
		ConverterStage converterStage = new ConverterStage(curStageName + "_" + "genSbGraph");
		String prevDebugDir = TestOptions.getInstance().getDebugDir();
		// Puts this stage's folder under the debug directory that is active at call time, so the
		// graphs written below go into their own subfolder.
		converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));
		converterStage.writeInGraph(inGraph);
		NodeGraph afterdummyConvert;
		// convert the stack FLN node to a concat size constrains node

		afterdummyConvert = converterStage.execStep(new StackDummyConvertion(), inGraph);

		// Each concat pass takes the graph returned by the previous step, so the order of these
		// calls is the order in which the rewrites apply.
		NodeGraph afterAddReshapeConvert = converterStage.execStep(new ConcatFlnReshapeBigNumOfDims(), afterdummyConvert);
		NodeGraph afterAddSlicesConvert = converterStage.execStep(new ConcatFlnSliceBigDimsConverter(), afterAddReshapeConvert);

		NodeGraph afterAddUniteDims = converterStage.execStep(new ConcatFlnUniteDimsAndSplitsToRemoveOnesConvertion(), afterAddSlicesConvert);
		NodeGraph afterAddSlicesSimd = converterStage.execStep(new ConcatSliceForConcatIdxConvertion(), afterAddUniteDims);
		NodeGraph afterAddSlicesForMaxTotalSize = converterStage.execStep(new ConcatFlnSlicesForTensorMaxTotalSizeConvertion(), afterAddSlicesSimd);
		NodeGraph afterFlnsbConvert = converterStage.execStep(new ConcatConvertion(), afterAddSlicesForMaxTotalSize);

		NodeGraph outGraph = converterStage.execStep(new MaskSubTensorConvert(), afterFlnsbConvert);
		// Kept in the inherited field so that generateTdbGraph can read it later.
		sbGraph = outGraph;
		converterStage.writeOutGraph(sbGraph);
	}

	public void generateTdbGraph()
	{
		ConverterStage converterStage = new ConverterStage(curStageName + "_" + "genTdbGraph");
		String prevDebugDir = TestOptions.getInstance().getDebugDir();
		converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));
		converterStage.writeInGraph(sbGraph);
		Sb2TdbGen sb2TdbGen = new Sb2TdbGen();
		sb2TdbGen.memoriesManager = memoriesManager;
		sb2TdbGen.setL2AllocFlag(true);

		tdbGraph = converterStage.execStep(sb2TdbGen, sbGraph);
		// Read from the generator after execStep, so it reflects the conversion that just ran.
		dependencyMap = sb2TdbGen.getDependencyMap();
		converterStage.writeOutGraph(tdbGraph);
	}

}
