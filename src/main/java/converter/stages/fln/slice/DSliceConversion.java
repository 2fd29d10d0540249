/*
 * Lowers each CopySizeConstrainBox in a node graph into concrete data-movement boxes. exec logs
 * the incoming graph, runs replaceAll and logs the result. replaceAll gathers the matching tags
 * once, then picks one of three rewrites per node from its oneDFlag and first sliceInc: a
 * detach-then-slice pair for unit-step 1D slices, a StrideSlice1dBox for other 1D steps, or a
 * CopyZpBox carrying pads and negative-step parameters otherwise. Each rewrite builds a small
 * subgraph, maps the original node's ports onto it through NodeReplacer, and reruns descriptor
 * inference so later rewrites see updated descriptors.
 */
package converter.stages.fln.slice;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.boxes.CopySizeConstrainBox;
import dsp.etdmodel.newboxes.boxes.CopyZpBox;
import dsp.etdmodel.newboxes.boxes.DeAttachBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newboxes.boxes.SizeConstrainBox;
import dsp.etdmodel.newboxes.boxes.SliceBox;
import dsp.etdmodel.newboxes.boxes.StrideSlice1dBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class DSliceConversion extends ConverterStage {


  public DSliceConversion() {
    super("SliceConversion");
  }

  @Override
  public NodeGraph exec(NodeGraph inGraph) {
    writeInGraph(inGraph);
    NodeGraph outGraph = replaceAll(inGraph);
    writeOutGraph(outGraph);

    return outGraph;
  }

  /**
   * Works on a copy of the input graph. Tags are collected before any rewrite, and each one is
   * looked up again in the latest outGraph, because every rewrite hands back the graph the loop
   * continues from.
   */
  public NodeGraph replaceAll(NodeGraph inGraph) {
    TestOptions.getInstance().logger.info("Starting Conversion of Slice Fln");
    NodeGraph outGraph = new NodeGraph(inGraph);
    List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, CopySizeConstrainBox.class.getSimpleName());
    for (String foundTag : foundTags) {
      SizeConstrainBox curNode = (SizeConstrainBox) outGraph.getNodeByTag(foundTag);
      boolean slice1dFlag = curNode.getParamData("oneDFlag").getBoolean();
      if (slice1dFlag){
        TestOptions.getInstance().logger.info("Conversion of Slice1d");
        // Only the first axis increment picks the 1D path: exactly 1 takes the detach route, and
        // any other value, negative included, takes the stride route.
        int sliceInc = curNode.getParamData("sliceInc").getIntList().get(0);
        if (sliceInc == 1){
          outGraph = replaceOneSlice1D(outGraph, curNode);
        } else{
          outGraph= replaceStrideSlice1D(outGraph, curNode);
        }
      }else{
        outGraph = replaceOneSlice(outGraph, curNode);
      }
    }
    return outGraph;
  }

  /**
   * Builds placeholder, then DeAttachBox, then SliceBox. The detach works in whole SIMD vectors,
   * starting at the vector that holds the first wanted element and running to the end of the first
   * dimension; the trailing slice trims that result to the output's first-dimension length.
   */
  private NodeGraph replaceOneSlice1D(NodeGraph inGraph, SizeConstrainBox origNode) {

    DTensorDesc ifmap = origNode.getInPortData(0);
    DTensorDesc ofmap = origNode.getOutPortData();
    List<Integer> offsetList = origNode.getParamData("sliceOffset").getIntList();
    List<Integer> lengthList = origNode.getParamData("sliceLength").getIntList();
    List<Integer> incList = origNode.getParamData("sliceInc").getIntList();

    int begin = offsetList.get(0);
    int size = lengthList.get(0);
    int inc = incList.get(0);

    int elementsPerVec = ifmap.getSimdSize();

    // TODO : work with incList
    int offsetSimd = (int) Math.floor(Calc.trustedDiv((double) begin, (double) elementsPerVec));

    // lengthSimd is the full first dimension of the input. The detach starts at offsetSimd and
    // runs to the end of that dimension.
    int lengthSimd = ifmap.getShape().get(0);

    // Example with begin=10 and 8 elements per vector: offsetSimd=1, elementsRemainder=2, and with
    // a positive inc overlap=8-2=6, the wanted elements left in that first vector; with a negative
    // inc it counts lanes 0..2 instead, giving 3.
    int elementsRemainder = begin % elementsPerVec;
    int overlap = (inc < 0) ? elementsRemainder + 1 : elementsPerVec - elementsRemainder;

    List<Integer> offsetDetach = new ArrayList<>(List.of(offsetSimd));
    List<Integer> incDetach = new ArrayList<>(List.of(1));
    // Counts the vectors from offsetSimd to the end of the dimension, e.g. a 4-vector dimension
    // with offsetSimd=1 gives 3.
    List<Integer> lengthDetach = new ArrayList<>(List.of(lengthSimd - offsetSimd));

    // The first-axis zero-point flag is cleared only when the input spans exactly two vectors and
    // the requested size fits in one vector; every other case keeps it at 1.
    int addZpDim1 = (lengthSimd == 2 && size <= elementsPerVec)? 0 : 1;
    List<Integer> addZp = new ArrayList<>(List.of(addZpDim1));

    NodeGraph sg = new NodeGraph();
    PlaceHolderBox ifmapPh = new PlaceHolderBox("ifmapPh", ifmap);
    sg.addNode(ifmapPh);
    DeAttachBox detach = new DeAttachBox("slice1d", ifmap, offsetDetach, incDetach, lengthDetach, addZp, overlap);
    detach.getOutPort().setMemInfo(ofmap.getMemInfo());
    sg.addNode(detach);
    sg.addEdge(ifmapPh, detach, new EdgeInfo(ifmapPh.getOutPortName(), detach.getInPortName()));
    SliceBox sliceToRemoveLeftOver = new SliceBox("sliceToRemoveLeftOver", (DTensorDesc) detach.getPortData(detach.getOutPortName()), 0, 0, 1, ofmap.getShape().get(0));
    sg.addNode(sliceToRemoveLeftOver);
    sg.addEdge(detach, sliceToRemoveLeftOver, new EdgeInfo(detach.getOutPortName(), sliceToRemoveLeftOver.getInPortName()));

    Map<String, Tuple2<Node, String>> portMap = new HashMap<>();
    // The original input is attached to the placeholder's input and the original output to the
    // trimming slice's output; these pairs tell NodeReplacer where outside edges reconnect.
    portMap.put(origNode.getInPortName(0), new Tuple2<Node, String>(ifmapPh, ifmapPh.getInPortName()));
    portMap.put(origNode.getOutPortName(), new Tuple2<Node, String>(sliceToRemoveLeftOver, sliceToRemoveLeftOver.getOutPortName()));
    NodeReplacer replaceNode = new NodeReplacer();

    NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap);
    NodeGraph inferedGraph = InferenceBoxes.descInference(newGraph);

    return inferedGraph;
  }

  /**
   * Replaces a multi-dimensional slice with a single CopyZpBox. Padding is attached only when some
   * axis has a nonzero pre or post pad; otherwise the plain constructor is used. padExp holds one
   * false flag per axis.
   */
  private NodeGraph replaceOneSlice(NodeGraph inGraph, SizeConstrainBox origNode) {
    // Create CopyZp box
    DTensorDesc ifmap = origNode.getInPortData(0);
    List<Integer> prePad = origNode.getParamData("prePadAfter").getIntList();
    List<Integer> postPad = origNode.getParamData("postPadAfter").getIntList();
    List<Boolean> padExp = Calc.getConstList(postPad.size(), false);
    CopyZpBox copyZpBox;
    if(!Calc.isAllEqualTo(prePad, 0) || !Calc.isAllEqualTo(postPad, 0)) {
      copyZpBox = new CopyZpBox("copySliceZP", prePad, postPad, padExp, ifmap);
    } else {
      copyZpBox = new CopyZpBox("copySlice", ifmap);
    }
    //for negative slicing:
    List<Integer> sliceIncLogic = new ArrayList(origNode.getParamData("sliceInc").getIntList());
    List<Integer> sliceOffsetLogic = new ArrayList(origNode.getParamData("sliceOffset").getIntList());
    List<Integer> sliceLengthLogic = new ArrayList(origNode.getParamData("sliceLength").getIntList());
    List<Boolean> negativeInc = isNegativeInc(sliceIncLogic);
    List<Integer> newPrePad = new ArrayList<>(prePad);
    List<Integer> newPostPad = new ArrayList<>(postPad);
    // When any axis runs backwards, offsets and increments are rewritten per axis: forward axes
    // restart at offset 0 with step 1, backward axes swap their pads and start from the last
    // element of the padded axis with step -1. Example: length 5, prePad 1, postPad 2 give offset
    // 5+1+2-1=7, the last index of an 8-element padded axis, with 2 before and 1 after.
    if(negativeInc.contains(true)){
      for (int i = 0; i < negativeInc.size(); i++) {
        if (!negativeInc.get(i)){
          sliceOffsetLogic.set(i,0);
          sliceIncLogic.set(i,1);
        }else{
          int offset = sliceLengthLogic.get(i);
          int origPrePadCurAxis = prePad.get(i);
          int origPostPadCurAxis = postPad.get(i);

          newPrePad.set(i, origPostPadCurAxis);
          newPostPad.set(i, origPrePadCurAxis);
          // Reads the original pads rather than the swapped copies; their sum is the same either
          // way.
          sliceOffsetLogic.set(i, offset+prePad.get(i)+postPad.get(i)-1);
          sliceIncLogic.set(i,-1);
        }
      }
      copyZpBox.setParamData("sliceOffset", sliceOffsetLogic);
      copyZpBox.setParamData("sliceInc", sliceIncLogic);
    }
    // Pads are always set from the copies, which equal prePad and postPad unless a backward axis
    // swapped them.
    copyZpBox.setBeforePad(newPrePad);
    copyZpBox.setAfterPad(newPostPad);

    //set sg
    NodeGraph sg = new NodeGraph();
    sg.addNode(copyZpBox);

    Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
    portMap.put(origNode.getInPortName(0), new Tuple2<Node, String>(copyZpBox, copyZpBox.getInPortName()));
    portMap.put(origNode.getOutPortName(0), new Tuple2<Node, String>(copyZpBox, copyZpBox.getOutPortName()));
    NodeReplacer replaceNode = new NodeReplacer();

    NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap);
    NodeGraph inferedGraph = InferenceBoxes.descInference(newGraph);

    return inferedGraph;
  }


  /**
   * Acts only on CopySizeConstrainBox instances; any other box leaves the graph as it was. The new
   * StrideSlice1dBox keeps the original tag and output descriptor, and for a negative step its
   * offset is first rebased into the SIMD vectors the slice covers.
   */
  public static NodeGraph replaceStrideSlice1D(NodeGraph inGraph, SizeConstrainBox origNode) {
    if (origNode instanceof CopySizeConstrainBox) {
      CopySizeConstrainBox sliceBox = (CopySizeConstrainBox) origNode;
      DTensorDesc ifmap = origNode.getInPortData(0);
      List<Integer> sliceIncLogic = sliceBox.getParamData("sliceInc").getIntList();
      List<Integer> sliceOffsetLogic = sliceBox.getParamData("sliceOffset").getIntList();
      List<Integer> sliceLengthLogic = sliceBox.getParamData("sliceLength").getIntList();
      List<Boolean> negativeInc = isNegativeInc(sliceIncLogic);
      int simdSize = origNode.getInPortData(0).getSimdSize();

      if (negativeInc.contains(true)) {
        int inc1D = sliceIncLogic.get(0);
        int offset1D = sliceOffsetLogic.get(0);
        int length1D = sliceLengthLogic.get(0);
        // Example with offset 20, inc -2, length 4 and 8 lanes: the slice reads 20, 18, 16, 14;
        // the lowest index 14 sits at lane 6 of vector 1, and the span on the input is 3*2+1=7
        // elements.
        int offsetInFirstVector = (offset1D + (inc1D * (length1D - 1))) % simdSize;
        int sliceLengthOutToIn = (length1D - 1) * Math.abs(inc1D) + 1; // we get slice_length on our original tensor
        // rebase the start offset onto the simd vectors covered by the slice
        int offset = sliceOffsetLogic.get(0);
        // Continuing the example: 20%8 + (ceil((7+6)/8)-1)*8 = 4+8 = 12, which is element 20
        // measured from the start of vector 1, the first vector the slice touches.
        sliceOffsetLogic.set(0, (offset % simdSize) + ((int) Math.ceil((double) (sliceLengthOutToIn + offsetInFirstVector) / simdSize) - 1) * simdSize);
      }


      StrideSlice1dBox strideSlice1dBox = new StrideSlice1dBox(origNode.getTag(), sliceOffsetLogic, sliceIncLogic, sliceLengthLogic, ifmap);
      strideSlice1dBox.setOutPort(strideSlice1dBox.getOutPortName(), origNode.getOutPortData());


      NodeGraph sg = new NodeGraph();
      sg.addNode(strideSlice1dBox);

      Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
      portMap.put(origNode.getInPortName(0), new Tuple2<Node, String>(strideSlice1dBox, strideSlice1dBox.getInPortName()));
      portMap.put(origNode.getOutPortName(0), new Tuple2<Node, String>(strideSlice1dBox, strideSlice1dBox.getOutPortName()));
      NodeReplacer replaceNode = new NodeReplacer();

      NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap);
      NodeGraph inferedGraph = InferenceBoxes.descInference(newGraph);

      return inferedGraph;
    }
    return inGraph;
  }

  /**
   * Maps each increment to whether it is negative, keeping axis order; an empty list gives an
   * empty result.
   */
  private static List<Boolean> isNegativeInc(List<Integer> sliceInc){
    List<Boolean> negativeInc = new ArrayList<>();
    for (Integer inc : sliceInc){
      negativeInc.add(inc<0);
    }
    return negativeInc;
  }
}
