/*
 * Drives the conv-quantize-relu-quantize layer through the FlnConverter2 stages. preProcessConvert
 * rewrites the input graph through a chain of sb converter steps, and perProcessConvert turns
 * tiles into per-process blocks. The generate methods build TDB graphs from the sb graph using the
 * shared memoriesManager. The conv type is fixed in the constructor and steers the optional steps.
 * residualFlag starts as a null Boolean and is set only in preProcessConvert. generateL2TdbGraph
 * and setSbPerProcessType unbox it, so they throw NullPointerException if called first.
 */
package fenmeRa.converters.flns.convQrQ;

import fenmeRa.converters.generic.FlnConverter2;

import converter.stages.fln.convqrq.ConvQReluQProcessOChGroupConvertor;
import converter.stages.fln.convqrq.ConvQReluQRemoveUnRealConvert;
import converter.stages.fln.convqrq.ConvQReluQTileConvert;
import converter.stages.fln.convqrq.ConvQreluQEqualTiles;
import converter.stages.fln.convqrq.ConvTransposeConvert;
import converter.stages.fln.convqrq.DilatedConvConvert;
import converter.stages.fln.convqrqfirst.FirstLayerEqualTiles;
import converter.stages.sb.blocks.ConvQReluQTileResSb;
import converter.stages.sb.blocks.ConvQReluQTileSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.conv.ConvCoeffPad;
import converter.stages.sb.conv.ConvSliceIfmapConvert;
import converter.stages.sb.general.RemoveOneInputConcat;
import converter.stages.sb.general.RemovePlaceHolder;
import converter.stages.sb2tdb.convqrq.ConvQrqMemAlloc;
import converter.stages.sb2tdb.convqrq.Sb2TdbGenConvQrQ;
import converter.stages.sb2tdb.general.MemAllocGenAlg;
import converter.stages.sb2tdb.general.Sb2L2TdbGenAlg;
import converter.stages.sb2tdb.general.Sb2TdbGenAlg;

import java.util.List;

import services.conv.ConvTypeEnum;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class ConvQReluQFlnConvert extends FlnConverter2 {
  /**
   * Stage name passed to the superclass constructor.
   */
  public final static String curStageName = "ConvQrQFln";
  /**
   * Boxed and initially null until setResidualFlag runs.
   */
  private Boolean residualFlag;
  private boolean firstConvFlag = false;

  private ConvTypeEnum convType;

  public ConvQReluQFlnConvert() {
    this(false);
  }

  public ConvQReluQFlnConvert(boolean firstConvFlag) {
    this(firstConvFlag, false, false, false);
  }

  public ConvQReluQFlnConvert(boolean firstConvFlag, boolean convTrpFlag, boolean convDynFlag,
      boolean convGrFlag) {
    super(curStageName);
    this.firstConvFlag = firstConvFlag;
    // Later flags override earlier ones, so the precedence is grouped, then dynamic, then
    // transpose, then first, then plain CONV2D. For example, firstConvFlag and convTrpFlag both
    // true yield CONVTRANSPOSE. Even then, firstConvFlag still triggers the first-layer steps in
    // preProcessConvert.
    convType = ConvTypeEnum.CONV2D;
    if (firstConvFlag) {
      convType = ConvTypeEnum.FIRSTCONV;
    }
    if (convTrpFlag) {
      convType = ConvTypeEnum.CONVTRANSPOSE;
    }
    if (convDynFlag) {
      convType = ConvTypeEnum.CONVDYN;
    }
    if (convGrFlag) {
      convType = ConvTypeEnum.GRCONVOPT;
    }

  }

  private void setResidualFlag(NodeGraph inGraph, ConvTypeEnum convType) {

    // Candidates are FlnSb tags followed by ConvQReluQTileResSb tags. An FlnSb node therefore
    // decides the flag whenever one exists.
    List<String> foundTags = FindNode.FindNodeTagsByType(inGraph, FlnSb.class.getSimpleName());
    residualFlag = false;
    foundTags.addAll(FindNode.FindNodeTagsByType(inGraph, ConvQReluQTileResSb.class.getSimpleName()));
    // the flag is taken from the first found node only
    if (!foundTags.isEmpty()) {
      // Reads the boolean resFlag parameter; with no candidate node the flag stays false.
      residualFlag =
          inGraph.getNodeByTag(foundTags.get(0)).getParamData("resFlag").getBoolean();
    }

  }

  @Override
  public NodeGraph preProcessConvert(NodeGraph inGraph) {

    setResidualFlag(inGraph, convType);

    // Each step feeds the next. Each variable starts as the previous graph, so a skipped optional
    // step passes the graph through unchanged.
    NodeGraph sliceIfmapInput = inGraph;
    // Only the first conv layer gets first-layer equal tiling followed by placeholder removal.
    if (firstConvFlag) {
      FirstLayerEqualTiles firstLayerEqualTiles = new FirstLayerEqualTiles();
      NodeGraph layersGraph = sbConverterStage.execStep(firstLayerEqualTiles, inGraph);
      RemovePlaceHolder removePlaceHolder = new RemovePlaceHolder();
      sliceIfmapInput = sbConverterStage.execStep(removePlaceHolder, layersGraph);
    }

    NodeGraph coeffOchPadded = sliceIfmapInput;
    // Only dynamic conv pads its coefficients, and it does so before the ifmap is sliced.
    if (convType.equals(ConvTypeEnum.CONVDYN)) {
      ConvCoeffPad convCoeffPad = new ConvCoeffPad(ConvTypeEnum.CONVDYN, true);
      coeffOchPadded = sbConverterStage.execStep(convCoeffPad, sliceIfmapInput);
    }

    ConvSliceIfmapConvert convSliceIfmapConvert =
        new ConvSliceIfmapConvert(residualFlag, convType);
    convSliceIfmapConvert.setConvType(convType);
    NodeGraph ifmapSliced = sbConverterStage.execStep(convSliceIfmapConvert, coeffOchPadded);

    // Transpose conv gets an extra step on the sliced ifmap.
    if (convType.equals(ConvTypeEnum.CONVTRANSPOSE)) {
      ifmapSliced =
          sbConverterStage.execStep(new ConvTransposeConvert(residualFlag), ifmapSliced);
    }

    // The dilated-conv step runs for every conv type and receives the type as an argument.
    NodeGraph afterDilatedConv =
        sbConverterStage.execStep(new DilatedConvConvert(convType), ifmapSliced);

    // Equal tiling takes the residual flag and conv type, with the middle argument fixed to false
    // here.
    NodeGraph tilesGraph = sbConverterStage.execStep(
        new ConvQreluQEqualTiles(residualFlag, false, convType), afterDilatedConv);

    // The last pre-process step removes concats that have only one input.
    NodeGraph removedNotNeededConcat =
        sbConverterStage.execStep(new RemoveOneInputConcat(), tilesGraph);

    return removedNotNeededConcat;
  }

  @Override
  public NodeGraph perProcessConvert(NodeGraph sbGraph) {
    // Tiles become per-process blocks first, then the unreal blocks are removed from that result.
    NodeGraph sbConvertedGraph = sbConverterStage
        .execStep(new ConvQReluQTileConvert(convType, residualFlag), sbGraph);
    NodeGraph removeUnRealSb =
        sbConverterStage.execStep(new ConvQReluQRemoveUnRealConvert(), sbConvertedGraph);
    return removeUnRealSb;
  }

  @Override
  public Sb2TdbGenAlg generateTdbGraph(NodeGraph sbGraph) {
    // The generator is returned after it runs on the sb graph, so the caller gets the object that
    // did the work.
    Sb2TdbGenConvQrQ sb2TdbGen = new Sb2TdbGenConvQrQ(memoriesManager);
    tdbConverterStage.execStep(sb2TdbGen, sbGraph);
    return sb2TdbGen;
  }

  @Override
  public Sb2TdbGenAlg generateL2TdbGraph(NodeGraph sbGraph) {
    // Residual layers use ConvQReluQTileResSb and others use ConvQReluQTileSb. setSbPerProcessType
    // makes the same choice, so the two must stay in step.
    String sbPerProcessType =
        residualFlag ? ConvQReluQTileResSb.class.getSimpleName()
            : ConvQReluQTileSb.class.getSimpleName();
    MemAllocGenAlg memAllocGenAlg = new ConvQrqMemAlloc(memoriesManager);
    Sb2TdbGenAlg sb2TdbGen = new Sb2L2TdbGenAlg(memAllocGenAlg, sbPerProcessType);
    tdbConverterStage.execStep(sb2TdbGen, sbGraph);
    return sb2TdbGen;
  }

  @Override
  public NodeGraph processUtiliazationConvert(NodeGraph inGraph) {
    // The output-channel grouping step gets a fixed graph name and the conv type.
    NodeGraph processUtilConvert = sbConverterStage.execStep(
        new ConvQReluQProcessOChGroupConvertor("ochGroupPerProcessGraph", convType), inGraph);
    return processUtilConvert;
  }

  @Override
  public void setSbPerProcessType() {
    String sbPerProcessType =
        residualFlag ? ConvQReluQTileResSb.class.getSimpleName()
            : ConvQReluQTileSb.class.getSimpleName();
    // This stores the same block type that generateL2TdbGraph chooses.
    setSbPerProcessType(sbPerProcessType);
  }

}
