/*
 * Builds the block graph for an unstack and then lowers it to the TDB graph. Each phase runs as a
 * named stage whose debug output goes to its own folder under the current debug dir.
 * generateSbGraph runs five steps in a fixed order, each on the previous step's result, and stores
 * the last result in sbGraph. generateTdbGraph reads that field, so it must be called afterwards.
 */
package converter.stages.fln.unstackfln;

import converter.stages.ConverterStage;
import converter.stages.fln.FlnConverter;
import converter.stages.fln.copyfln.CopyConvertion;
import converter.stages.fln.copyfln.CopyFlnSliceBigDimsConverter;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorConvert;
import converter.stages.sb2tdb.Sb2TdbGen;

import dsp.common.Calc;
import dsp.common.TestOptions;

import services.graph.basic.NodeGraph;

public class UnstackFlnConvert extends FlnConverter
{
  public static final String curStageName="UnstackFlnConvert";

  @Override
  public void generateSbGraph(NodeGraph inGraph)
  {
    ConverterStage converterStage = new ConverterStage(curStageName+"_genSbGraph");
    // set the convertion stage dir :
    String prevDebugDir = TestOptions.getInstance().getDebugDir(); // get parent dir
    converterStage.setStageDir(Calc.fullfile(prevDebugDir,converterStage.getStageName()));

    converterStage.writeInGraph(inGraph);
    // Unstack nodes become copy-size constraint blocks first; the next step reshapes blocks of
    // exactly that type, so it cannot run any earlier.
    NodeGraph afterFlnsbConvert = converterStage.execStep(new UnstackConvertion() ,inGraph);

    NodeGraph afterAddReshapeConvert = converterStage.execStep(new UnstackFlnReshapeBigNumOfDims(),afterFlnsbConvert);

    NodeGraph afterAddSlicesConvert = converterStage.execStep(new CopyFlnSliceBigDimsConverter(),afterAddReshapeConvert);

    NodeGraph afterFlnCopyCOnvertion = converterStage.execStep(new CopyConvertion(),afterAddSlicesConvert);

    NodeGraph outGraph = converterStage.execStep(new MaskSubTensorConvert(), afterFlnCopyCOnvertion);

    sbGraph = outGraph;
    converterStage.writeOutGraph(sbGraph);
  }

//----------------------------------------------------------------------------------------
//  convertion to TDB:
//----------------------------------------------------------------------------------------
  public void generateTdbGraph()
  {
    ConverterStage converterStage = new ConverterStage(curStageName+"_genTdbGraph");
    // set the convertion stage dir :
    String prevDebugDir = TestOptions.getInstance().getDebugDir(); // get parent dir
    converterStage.setStageDir(Calc.fullfile(prevDebugDir,converterStage.getStageName()));

    converterStage.writeInGraph(sbGraph);
    Sb2TdbGen sb2TdbGen = new Sb2TdbGen();
    // The converter shares this object's memory manager, and its dependency map is read back after
    // it runs.
    sb2TdbGen.memoriesManager = memoriesManager;
    sb2TdbGen.setL2AllocFlag(true);

    tdbGraph = converterStage.execStep(sb2TdbGen, sbGraph);

    dependencyMap = sb2TdbGen.getDependencyMap();

    converterStage.writeOutGraph(tdbGraph);
  }

}
