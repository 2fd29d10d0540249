/*
 * Rewrites each FlnBox, read through the resize-bilinear port names, so that its input is
 * mirror-padded when half-pixel centers are combined with upsampling, and so that a rank-4 batched
 * input is processed without its batch axis. replaceAll fixes the list of FlnBox tags first and
 * passes each box to replaceOne. replaceOne either leaves the box alone or builds a chain: a
 * placeholder, an optional batch-removing UniteDimBox, an optional MirrorPadBothBox, a copy of the
 * FlnBox and an optional SplitDimBox that restores the batch axis. BoxesReplacer then splices that
 * chain into the same graph object, which is returned.
 */
package converter.stages.fln.resizebilinearfln;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.BoxesReplacer;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newboxes.boxes.MirrorPadBothBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newboxes.boxes.SplitDimBox;
import dsp.etdmodel.newboxes.boxes.UniteDimBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.DResizeBilinearL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class DMirrorPaddingBoth extends ConverterStage {

  public DMirrorPaddingBoth() {
    super("MirrorPaddingBoth");
  }

  @Override
  public NodeGraph exec(NodeGraph inGraph) {
    writeInGraph(inGraph);
    NodeGraph outGraph = replaceAll(inGraph);
    writeOutGraph(outGraph);
    return outGraph;
  }

  /**
   * Returns a list holding one empty list, so no dimensions are marked as unitable.
   */
  private List<List<Integer>> getListOfUnitableDims() {
    List<Integer> unitableList = new ArrayList<>();
    List<List<Integer>> listOfUnitableDims = new ArrayList<>();
    listOfUnitableDims.add(unitableList);
    return listOfUnitableDims;
  }

  /**
   * Marks only dimension 2 as sliceable.
   */
  private static List<Integer> getListOfSliceableDims() {
    List<Integer> sliceableList = new ArrayList<>();
    sliceableList.add(2);
    return sliceableList;
  }

  public NodeGraph replaceAll(NodeGraph inGraph) {
    TestOptions.getInstance().logger.info("Mirror padding of ifmap");
    NodeGraph outGraph = inGraph;
    List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnBox.class.getSimpleName());
    for (int idx = 0; idx < foundTags.size(); idx++) {
      FlnBox curNode = (FlnBox) outGraph.getNodeByTag(foundTags.get(idx));
      outGraph = replaceOne(outGraph, curNode);
    }
    return outGraph;
  }

  public NodeGraph replaceOne(NodeGraph inGraph, FlnBox origNode) {
    DTensorDesc ifmap = (DTensorDesc)origNode.getPortData(DResizeBilinearL2P.inputName);
    // A rank-4 input is treated as batched, which moves height and width to indices 1 and 2; any
    // other rank uses indices 0 and 1.
    boolean isBatchMode = ifmap.getShape().size() == 4;
    int hDimIdx = isBatchMode ? 1 : 0;
    int wDimIdx = isBatchMode ? 2 : 1;
    int ifmapHeight = ifmap.getShape().get(hDimIdx);
    int ifmapWidth = ifmap.getShape().get(wDimIdx);
    int nItemsOutX = ((DTensorDesc) origNode.getPortData(DResizeBilinearL2P.outputName)).getShape().get(hDimIdx);
    int nItemsOutY = ((DTensorDesc) origNode.getPortData(DResizeBilinearL2P.outputName)).getShape().get(wDimIdx);
    boolean halfPixelCenter = origNode.getParamData("halfPixelCenter").getBoolean();
    // An axis counts as upsampled when the output is longer along it or the input has length 1.
    // For an input height of 4 and an output height of 8 this is true and padH becomes 1, while a
    // width going from 6 to 6 leaves padW at 0.
    boolean upsamplingH = (nItemsOutX > ifmapHeight) || (ifmapHeight == 1);
    boolean upsamplingW = (nItemsOutY > ifmapWidth) || (ifmapWidth == 1);
    boolean requiredMirrorPadding = halfPixelCenter && (upsamplingH || upsamplingW);
    // With no padding needed and no batch axis there is nothing to rewrite, so the box stays as it
    // is.
    if (!requiredMirrorPadding && !isBatchMode) {
      return inGraph;
    }
    NodeGraph sg = new NodeGraph();
    Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
    PlaceHolderBox inPh = new PlaceHolderBox("ifmapPH", ifmap);
    sg.addNode(inPh);
    DBox inputBoxNoBatch = inPh;
    String inputBoxNoBatchOutPortName = inPh.getOutPortName();
    if (isBatchMode) {
      // Unites at index hDimIdx - 1, which is 0, since this branch only runs in batch mode.
      UniteDimBox removeBatchBox = new UniteDimBox("Remove Batch", hDimIdx - 1,
              (DTensorDesc)inPh.getPortData(inPh.getOutPortName()));
      sg.addNode(removeBatchBox);
      sg.addEdge(inPh, removeBatchBox,
              new EdgeInfo(inPh.getOutPortName(), removeBatchBox.getInPortName()));
      inputBoxNoBatch = removeBatchBox;
      inputBoxNoBatchOutPortName = removeBatchBox.getOutPortName();
    }
    DBox afterMirrorNode = inputBoxNoBatch;
    String afterMirrorPort = inputBoxNoBatchOutPortName;
    int padH = upsamplingH ? 1 : 0;
    int padW = upsamplingW ? 1 : 0;
    // Pads one element on both sides of each upsampled axis. The output shape before slices is
    // read from the box's own out port right after construction.
    if (requiredMirrorPadding) {
      MirrorPadBothBox mirrorPadBoth = new MirrorPadBothBox("mirrorPadBoth", padH, padH,
              padW, padW, false, (DTensorDesc)inputBoxNoBatch.getPortData(inputBoxNoBatchOutPortName));
      mirrorPadBoth.setListOfUnitableDims(getListOfUnitableDims());
      mirrorPadBoth.setListOfSliceableDims(getListOfSliceableDims());
      mirrorPadBoth.setInputShapeBeforeSlices(
          ((DTensorDesc)inputBoxNoBatch.getPortData(inputBoxNoBatchOutPortName)).getShape());
      mirrorPadBoth.setOutputShapeBeforeSlices(mirrorPadBoth.getOutPortData().getShape());
      sg.addNode(mirrorPadBoth);
      sg.addEdge((Node) inputBoxNoBatch, mirrorPadBoth,
          new EdgeInfo(inputBoxNoBatchOutPortName, mirrorPadBoth.getInPortName()));
      afterMirrorNode = mirrorPadBoth;
      afterMirrorPort = mirrorPadBoth.getOutPortName();
    }
    // The copy is wired to the last stage before it, and its input descriptor is replaced with
    // that stage's output, so it sees the padded, unbatched shape rather than the original one.
    FlnBox newFlnSb = new FlnBox(origNode);
    sg.addNode(newFlnSb);
    sg.addEdge((Node) afterMirrorNode, newFlnSb, new EdgeInfo(afterMirrorPort, DResizeBilinearL2P.inputName));
    newFlnSb.setInPort(DResizeBilinearL2P.inputName,
        (DTensorDesc)afterMirrorNode.getPortData(afterMirrorPort));
    if (isBatchMode) {
      // give the resize output the descriptor of its batch-united form
      UniteDimBox virtualUniteBox = new UniteDimBox("Virtual Unite", hDimIdx - 1,
          (DTensorDesc)newFlnSb.getPortData(DResizeBilinearL2P.outputName));
      newFlnSb.setOutPort(DResizeBilinearL2P.outputName, virtualUniteBox.getOutPort());
    }
    Node lastNode = newFlnSb;
    String finalBoxOutputPortName = DResizeBilinearL2P.outputName;
    if (isBatchMode) {
      DTensorDesc newResizeOutDesc = (DTensorDesc)newFlnSb.getPortData(DResizeBilinearL2P.outputName);
      // Splits at index hDimIdx - 1, which is 0, to restore on the output the batch axis that was
      // removed before padding.
      SplitDimBox splitToRestoreBatchAxis = new SplitDimBox(
          "splitToRestoreBatchAxis", hDimIdx - 1, 1, false, newResizeOutDesc);
      sg.addNode(splitToRestoreBatchAxis);
      sg.addEdge(newFlnSb, splitToRestoreBatchAxis, new EdgeInfo(
          DResizeBilinearL2P.outputName, splitToRestoreBatchAxis.getInPortName()));
      lastNode = splitToRestoreBatchAxis;
      finalBoxOutputPortName = splitToRestoreBatchAxis.getOutPortName();
    }

    // The port map is keyed by the resize port names, so the original box's edges attach to the
    // placeholder's input and to the last node of the chain.
    portMap.put(DResizeBilinearL2P.inputName, new Tuple2<>(inPh, inPh.getInPortName()));
    portMap.put(DResizeBilinearL2P.outputName, new Tuple2<>(lastNode, finalBoxOutputPortName));
    BoxesReplacer replaceNode = new BoxesReplacer();
    replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);
    return inGraph;
  }

}
