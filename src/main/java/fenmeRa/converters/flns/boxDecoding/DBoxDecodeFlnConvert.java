package fenmeRa.converters.flns.boxDecoding;

import fenmeRa.converters.flns.boxDecoding.l1.DCpPromoteBoxDecode2AxisConvert;
import fenmeRa.converters.flns.boxDecoding.l2.DSliceTreeBoxDecodeChannel;

import converter.stages.boxes.general.DRemovePlaceHolder;
import converter.stages.newconverter.FlnConverter3;

import dsp.etdmodel.newboxes.boxes.FlnBox;

import services.graph.basic.NodeGraph;

/**
 * Same two-phase flow as BoxDecodeFlnConvert, but built on FlnConverter3 and FlnBox nodes.
 */
public class DBoxDecodeFlnConvert extends FlnConverter3 {

  public DBoxDecodeFlnConvert() {
    // Uses the same stage name as BoxDecodeFlnConvert.
    super("BoxDecodingFlnConvert");
  }

  @Override
  public NodeGraph preProcessConvert(NodeGraph inGraph) {
    //first of all, let's do sliceTree,which is high level structure transform
    NodeGraph afterSliceTree = sbConverterStage.execStep(new DSliceTreeBoxDecodeChannel(),inGraph);
    return afterSliceTree;
  }

  @Override
  public void setSbPerProcessType() {
    // Restricts the per-process phase to FlnBox nodes.
    setSbPerProcessType(FlnBox.class.getSimpleName());
  }

  //-------------------------------------
  //        ALL THE DAGSTEP are here
  //-------------------------------------

  @Override
  public NodeGraph perProcessConvert(NodeGraph sbGraph) {
    //now we have all tree-like Fln, we can call DCpPromoteBoxDecode2AxisConvert call by call
    NodeGraph afterFlnsbConvert = sbConverterStage.execStep(new DCpPromoteBoxDecode2AxisConvert(),sbGraph);

    // Must follow the expansion step, which is where the placeholder nodes are added.
    NodeGraph afterRemovePlaceHolder = sbConverterStage.execStep(new DRemovePlaceHolder(),afterFlnsbConvert);

    return afterRemovePlaceHolder;
  }

}
