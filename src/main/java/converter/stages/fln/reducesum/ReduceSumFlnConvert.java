/*
 * Builds the ReduceSum kernel in two steps. generateSbGraph runs a fixed sequence of stages, each
 * consuming the previous output: FlnSb replacement, dim-count reshaping, reduce-dim decomposition,
 * big-dim slicing, total-size slicing, reduce-dim splitting, removal of unreal blocks and
 * tightening before the LUT. It stores the result in sbGraph. generateTdbGraph reads sbGraph, so
 * it must run afterwards. It converts the graph with Sb2TdbGen and fills tdbGraph and
 * dependencyMap.
 */
package converter.stages.fln.reducesum;

import converter.stages.ConverterStage;
import converter.stages.fln.FlnConverter;
import converter.stages.sb2tdb.Sb2TdbGen;

import dsp.common.Calc;
import dsp.common.TestOptions;

import services.graph.basic.NodeGraph;

public class ReduceSumFlnConvert extends FlnConverter {
  public static final String curStageName = "ReduceSumFlnConvert";

  @Override
  public void generateSbGraph(NodeGraph inGraph) {
    ConverterStage converterStage = new ConverterStage(curStageName + "_genSbGraph");
    String prevDebugDir = TestOptions.getInstance().getDebugDir();
    // Debug output goes to a subdirectory named after this stage, inside the current debug
    // directory.
    converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));
    converterStage.writeInGraph(inGraph);


    NodeGraph flnsbConvert = converterStage.execStep(new ReduceSumConvertion(), inGraph);
    NodeGraph nofDimConvert = converterStage.execStep(new ReduceSumFlnReshapeBigNumOfDims(), flnsbConvert);
    NodeGraph nofDimConvert2 = converterStage.execStep(new ReduceSumAddReshapesToDecompositeReduceDim(), nofDimConvert);

    NodeGraph bigDimConvert = converterStage.execStep(new ReduceSumFlnSliceBigDimsConverter(), nofDimConvert2);
    NodeGraph maxSizeConvert = converterStage.execStep(new ReduceSumFlnSlicesForTensorMaxTotalSizeConvertion(), bigDimConvert);
    NodeGraph splitTiles = converterStage.execStep(new ReduceSumSplitReduceDim(), maxSizeConvert);

    NodeGraph removeUnRealSb = converterStage.execStep(new ReduceSumRemoveUnRealConvert(), splitTiles);
    NodeGraph tightBeforLut = converterStage.execStep(new ReduceSumTightBeforLut(), removeUnRealSb);

    sbGraph = tightBeforLut;
    converterStage.writeOutGraph(sbGraph);
  }

  public void generateTdbGraph() {
    ConverterStage converterStage = new ConverterStage(curStageName + "_genTdbGraph");
    String prevDebugDir = TestOptions.getInstance().getDebugDir();
    converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));
    converterStage.writeInGraph(sbGraph);

    Sb2TdbGen sb2TdbGen = new Sb2TdbGen();
    // Shares this converter's memories manager with the generator, so allocations are made against
    // the same state.
    sb2TdbGen.memoriesManager = this.memoriesManager;
    sb2TdbGen.setL2AllocFlag(true);
    tdbGraph = converterStage.execStep(sb2TdbGen, sbGraph);
    dependencyMap = sb2TdbGen.getDependencyMap();
    converterStage.writeOutGraph(tdbGraph);
  }
}
