/*
 * Lowers group-coefficient uncompress nodes in two phases. generateSbGraph turns each uncompress
 * block into copy-mask and concat blocks, removes the placeholder nodes and stores the result in
 * sbGraph. generateTdbGraph must run afterwards; it converts sbGraph with Sb2TdbGen and keeps the
 * generator's dependency map.
 */
package converter.stages.fln.uncompressgrcoef;

import converter.stages.ConverterStage;
import converter.stages.fln.FlnConverter;
import converter.stages.sb.general.RemovePlaceHolder;
import converter.stages.sb2tdb.Sb2TdbGen;

import dsp.common.Calc;
import dsp.common.TestOptions;

import services.graph.basic.NodeGraph;

public class UncompressGroupCoeffFlnConvert extends FlnConverter{

	public final static String curStageName = "UncompressGroupCoefFln";
	
	@Override
	public void generateSbGraph(NodeGraph inGraph) {

		ConverterStage converterStage = new ConverterStage(curStageName+"_"+"genSbGraph");

		String prevDebugDir = TestOptions.getInstance().getDebugDir();

		// Change the debugdir to this stage dir
		converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));

		converterStage.writeInGraph(inGraph);

		// Flow for: UncompressGrCoeffSb to CopyMask/Concat Convertion
		NodeGraph afterFlnsbConvert   = converterStage.execStep(new CpMaskUncompressGroupCoeffConvert(), inGraph);

		// Removes the placeholder nodes from the converted graph before it is stored.
		NodeGraph afterRemovePlaceHolder = converterStage.execStep(new RemovePlaceHolder(), afterFlnsbConvert);
		sbGraph = afterRemovePlaceHolder;

		converterStage.writeOutGraph(sbGraph);
	}

	public void generateTdbGraph() {
		ConverterStage converterStage = new ConverterStage(curStageName+"_"+"genTdbGraph");
		
		String prevDebugDir = TestOptions.getInstance().getDebugDir();

		// Change the debugdir to this stage dir
		converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));

		converterStage.writeInGraph(sbGraph);
		
		// step: Sb2TdbGen
		Sb2TdbGen sb2TdbGen = new Sb2TdbGen();
		sb2TdbGen.memoriesManager = memoriesManager;
		// Gives the generator the converter's memories manager and turns on L2 allocation before
		// conversion; the dependency map is read only after execStep has run.
		sb2TdbGen.setL2AllocFlag(true);

		tdbGraph = converterStage.execStep(sb2TdbGen, sbGraph);
		dependencyMap = sb2TdbGen.getDependencyMap();

		
		converterStage.writeOutGraph(tdbGraph);		
	}

}
