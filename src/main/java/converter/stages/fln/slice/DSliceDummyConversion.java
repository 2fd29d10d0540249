/*
 * Turns each FlnBox slice node into a CopySizeConstrainBox, the box type DSliceConversion searches
 * for, optionally followed by a mask box. exec logs the graph around replaceAll, which rewrites
 * the collected FlnBox tags one at a time against the latest graph. replaceOne copies the slice
 * parameters across, picks the sliced axis with getSliceIdx, derives the mergeable and sliceable
 * axes from it and from the input padding, and adds a MaskSubTensorForBigConvertorBox for rank-1
 * inputs needing a pad mask. Each replacement ends with descriptor inference.
 */
package converter.stages.fln.slice;

import converter.stages.ConverterStage;
import converter.stages.boxes.general.DSimdAddZpConvert;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.Shape;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.boxes.CopySizeConstrainBox;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newboxes.boxes.MaskSubTensorForBigConvertorBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.DSliceL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class DSliceDummyConversion extends ConverterStage {

  /**
   * Returned by getSliceIdx when no axis is sliced, and also compared against the value from
   * DSimdAddZpConvert.calcMask.
   */
  private final static int NoMask = -1;

  public DSliceDummyConversion() {
    super("SliceConversion");
  }

  @Override
  public NodeGraph exec(NodeGraph inGraph) {
    writeInGraph(inGraph);
    NodeGraph outGraph = replaceAll(inGraph);
    writeOutGraph(outGraph);

    return outGraph;
  }

  public NodeGraph replaceAll(NodeGraph inGraph) {
    NodeGraph outGraph = new NodeGraph(inGraph);
    List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnBox.class.getSimpleName());
    for (String tag : foundTags) {
      FlnBox curNode = (FlnBox) outGraph.getNodeByTag(tag);
      outGraph = replaceOne(outGraph, curNode);
    }

    return outGraph;
  }

  /**
   * Collects every axis other than dimIdx that has neither pre nor post pad, as the only group in
   * the outer list. With dimIdx equal to NoMask no axis is excluded, so a rank-3 input without
   * pads gives [[0,1,2]].
   */
  private List<List<Integer>> getListOfUnitableDims(Shape inDims, int dimIdx, List<Integer> prePad, List<Integer> postPad) {
    List<Integer> unitableList = new ArrayList<>();
    for (int i = 0; i < inDims.getNumOfDim(); i++) {
      if ((i != dimIdx && prePad.get(i)==0 && postPad.get(i)==0)) {
        unitableList.add(i);
      }
    }
    List<List<Integer>> listOfUnitableDims = new ArrayList<>();
    listOfUnitableDims.add(unitableList);
    return listOfUnitableDims;
  }

  private List<Integer> getListOfSliceableDims(Shape inDims, int dimIdx, List<Integer> prePad, List<Integer> postPad) {
    List<Integer> sliceableList = new ArrayList<>();
    // A rank-1 input is always sliceable along its single axis, even when that axis is the sliced
    // or padded one; higher ranks use the same rule as the unitable axes.
    boolean sliceOneDim = inDims.getNumOfDim() == 1;
    for (int i = 0; i < inDims.getNumOfDim(); i++) {
      if ((sliceOneDim || (i != dimIdx && prePad.get(i)==0 && postPad.get(i)==0))) {
        sliceableList.add(i);
      }
    }
    return sliceableList;
  }

  /**
   * Picks the slice axis by priority: the first axis with a nonzero offset, else the first whose
   * step is not 1, else the first whose length is shorter than the input. Example: offsets [0,0],
   * incs [1,1], lengths [4,2] on shape [4,5] give axis 1.
   */
  public static int getSliceIdx(List<Integer> sliceOffset,
                                List<Integer> sliceInc,
                                List<Integer> sliceLength,
                                List<Integer> inShape) {
    // Return the axis of slice
    for (int i = 0; i < sliceOffset.size(); ++i) {
      int offset = sliceOffset.get(i);
      if (offset != 0) return i;
    }
    for (int i = 0; i < sliceInc.size(); ++i) {
      int inc = sliceInc.get(i);
      if (inc != 1) return i;
    }
    for (int i = 0; i < sliceLength.size(); ++i) {
      int len = sliceLength.get(i);
      if (len < inShape.get(i)) return i;
    }
    return NoMask;
  }

  public NodeGraph replaceOne(NodeGraph inGraph, FlnBox origNode) {
    NodeGraph sg = new NodeGraph();

    DTensorDesc input = (DTensorDesc) origNode.getPortData(DSliceL2P.ifmapName);
    DTensorDesc output = (DTensorDesc) origNode.getPortData(DSliceL2P.ofmapName);

    CopySizeConstrainBox sizeConstrainBox = new CopySizeConstrainBox("sizeConstrainBox",
                origNode.getParamData("prePadAfter").getIntList(),
                origNode.getParamData("postPadAfter").getIntList(),
                origNode.getParamData("sliceOffset").getIntList(),
                origNode.getParamData("sliceInc").getIntList(),
                origNode.getParamData("sliceLength").getIntList(),
                input,
                true, true);
    // Every Fln parameter is copied onto the new box, first as a whole map and then by name, so
    // oneDFlag, sliceInc and the other values DSliceConversion reads travel with it.
    sizeConstrainBox.setParamData(origNode.getParams());
    sizeConstrainBox.setOutputShapeBeforeSlices(output.getShape());
    for (String paramName : origNode.getParams().keySet()) {
      sizeConstrainBox.setParamData(paramName, origNode.getParamData(paramName));
    }
    int dimIdx = getSliceIdx(origNode.getParamData("sliceOffset").getIntList(),
                                       origNode.getParamData("sliceInc").getIntList(),
                                       origNode.getParamData("sliceLength").getIntList(),
                                       input.getShape());

    sizeConstrainBox.setParamData("postPadAfter", origNode.getParamData("postPadAfter"));
    sizeConstrainBox.setParamData("prePadAfter", origNode.getParamData("prePadAfter"));
    // Padding for the axis lists comes from the input descriptor's logic info, not from the
    // prePadAfter and postPadAfter parameters.
    List<Integer> prePad = sizeConstrainBox.getInPortData(0).getLogicInfo().getPrePad();
    List<Integer> postPad = sizeConstrainBox.getInPortData(0).getLogicInfo().getPostPad();

    sizeConstrainBox.setListOfUnitableDims(getListOfUnitableDims(new Shape(input.getShape()), dimIdx, prePad, postPad));

    // For 1D-flagged slices no axis is offered as sliceable.
    if(origNode.getParamData("oneDFlag").getBoolean()){
      sizeConstrainBox.setListOfSliceableDims(List.of());
    } else {
      sizeConstrainBox.setListOfSliceableDims(getListOfSliceableDims(new Shape(input.getShape()), dimIdx, prePad, postPad));
    }

    sg.addNode(sizeConstrainBox);

    int simdSize = input.getSimdSize();
    // Example with 8 lanes and a physical first dimension of 13: 13%8=5, so calcMask gets 3; a
    // multiple of 8 passes 8.
    List<Integer> origInShape = origNode.getParamData("simdInPhySize").getIntList();
    int origDimSizeInSimd = origInShape.get(0);
    int maskVal = DSimdAddZpConvert.calcMask((simdSize - origDimSizeInSimd % simdSize), simdSize);

    String outDataPort = sizeConstrainBox.getOutPortName();
    DBox outShapeBox = sizeConstrainBox;

    boolean slice1Dim = input.getShape().size() == 1;
    // The mask box is added only for rank-1 inputs with a mask, and it then supplies the output
    // port mapped below.
    if (maskVal != NoMask && slice1Dim) {
      // A pad mask need to be configured
      int simdIdx = origNode.getParamData("simdInIdx").getInt();
      MaskSubTensorForBigConvertorBox maskSubTensorBox = new MaskSubTensorForBigConvertorBox("MaskSubTensor",
              sizeConstrainBox.getOutPortData(), output, maskVal, 1, simdIdx);
      sg.addNode(maskSubTensorBox);
      sg.addEdge(sizeConstrainBox, maskSubTensorBox, new EdgeInfo(sizeConstrainBox.getOutPortName(), maskSubTensorBox.getInPortName()));
      outDataPort = maskSubTensorBox.getOutPortName();
      outShapeBox = maskSubTensorBox;
    }

    // The input maps to the size-constrain box and the output to whichever box ends the chain.
    Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
    portMap.put(DSliceL2P.ifmapName, new Tuple2(sizeConstrainBox, sizeConstrainBox.getInPortName(0)));
    portMap.put(DSliceL2P.ofmapName, new Tuple2(outShapeBox, outDataPort));
    NodeReplacer replaceNode = new NodeReplacer();

    NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);
    NodeGraph inferedGraph = InferenceBoxes.descInference(newGraph);

    return inferedGraph;
  }
}
