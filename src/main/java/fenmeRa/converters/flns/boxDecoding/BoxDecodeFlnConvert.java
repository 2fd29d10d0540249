package fenmeRa.converters.flns.boxDecoding;

import fenmeRa.converters.flns.boxDecoding.l1.CpPromoteBoxDecode2AxisConvert;
import fenmeRa.converters.flns.boxDecoding.l2.SliceTreeBoxDecodeChannel;
import fenmeRa.converters.generic.FlnConverter2;

import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.general.RemovePlaceHolder;

import services.graph.basic.NodeGraph;

/**
 * Converts each FlnSb box-decoding node in two phases: a graph-level slice-tree transform first,
 * then a per-node expansion into axis-wise decode blocks.
 */
public class BoxDecodeFlnConvert extends FlnConverter2 {

  public BoxDecodeFlnConvert() {
    super("BoxDecodingFlnConvert");
  }

  @Override
  public NodeGraph preProcessConvert(NodeGraph inGraph) {
    //first of all, let's do sliceTree,which is high level structure transform
    NodeGraph afterSliceTree = sbConverterStage.execStep(new SliceTreeBoxDecodeChannel(),inGraph);
    return afterSliceTree;
  }

 @Override
 public void setSbPerProcessType() {
    // Restricts the per-process phase to FlnSb nodes.
    setSbPerProcessType(FlnSb.class.getSimpleName());
 }

   //-------------------------------------
  //        ALL THE DAGSTEP are here
  //-------------------------------------

  @Override
  public NodeGraph perProcessConvert(NodeGraph sbGraph) {
    //now we have all tree-like Fln, we can call CpPromoteBoxDecode2AxisConvert call by call
    NodeGraph afterFlnsbConvert = sbConverterStage.execStep(new CpPromoteBoxDecode2AxisConvert(),sbGraph);

    // Must run after the expansion, because that step inserts the PlaceHolderSb nodes for anchors,
    // lut and ifmap.
    NodeGraph afterRemovePlaceHolder = sbConverterStage.execStep(new RemovePlaceHolder(),afterFlnsbConvert);

    return afterRemovePlaceHolder;
  }
}
