/*
 * Replaces every FlnSb node with a subgraph that copies the LUT, orders the input after that copy,
 * runs a ReduceSb and reshapes its result to the original output dims. replaceOne reads the reduce
 * parameters from the FlnSb and derives a vector count and a normalisation factor with exponent.
 * It also fills in the lists of dims that may later be sliced or united, and records the input and
 * output shapes before any slicing. replaceAll feeds the graph through replaceOne once per tag and
 * shape inference runs after each replacement.
 */
package converter.stages.fln.reducesum;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.ReduceSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.ScheduleSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.Calc;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ReduceSumL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

import static java.lang.Math.ceil;
import static java.lang.Math.min;
import static java.lang.Math.pow;

public class ReduceSumConvertion extends ConverterStage {

  public ReduceSumConvertion() {
    super("ReduceSumConvertion");
  }

  @Override
  public NodeGraph exec(NodeGraph inGraph) {
    writeInGraph(inGraph);

    NodeGraph outGraph = replaceAll(inGraph);

    writeOutGraph(outGraph);
    return outGraph;
  }


  public static NodeGraph replaceAll(NodeGraph inGraph) {
    TestOptions.getInstance().logger.info("Starting Convertion of ReduceSum Fln");

    NodeGraph outGraph = new NodeGraph(inGraph);
    List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
    FlnSb curNode;
    for (int idx = 0; idx < foundTags.size(); idx++) {
      curNode = (FlnSb) outGraph.getNodeByTag(foundTags.get(idx));
      outGraph = replaceOne(outGraph, curNode);
    }
    return outGraph;
  }

  /**
   * Returns two groups: the reduce dims, and the non-reduced dims other than 0.
   */
  private static List<List<Integer>> getListOfUnitableDims(String func, Shape inDims, List<Integer> dimsList, int simdIdx) {
    List<List<Integer>> listOfUnitableDims = new ArrayList<>();
    List<Integer> reduceDimsList = new ArrayList<>(dimsList);

    boolean simdIsReduceDims = dimsList.contains(0);
    // This applies only to Max when dim 0 is reduced; other functions keep the full reduce dims
    // list.
    if( func.equals("Max") && simdIsReduceDims){
      // the SIMD dim itself leaves the unitable dims; 0 stays
      reduceDimsList.remove(Integer.valueOf(simdIdx));
    }

    listOfUnitableDims.add(reduceDimsList);
    listOfUnitableDims.add(getListOfSliceableDims(inDims, dimsList));
    return listOfUnitableDims;
  }

  /**
   * Dim 0 is never sliceable. Example: four dims with dimsList [1] give [2,3].
   */
  private static List<Integer> getListOfSliceableDims(Shape inDims, List<Integer> dimsList) {
    List<Integer> sliceableList = new ArrayList<>();
    for (int i = 1; i < inDims.getNumOfDim(); i++) {
      if (!(dimsList.contains(i))) {
        sliceableList.add(i);
      }

    }
    return sliceableList;
  }


  public static NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {

    List<Integer> dimsList = origNode.getParamData("DimsListName").getIntList();
    int expIn = origNode.getParamData("expIn").getInt();
    int expOut = origNode.getParamData("expOut").getInt();
    int lutExpOut = origNode.getParamData("lutExpOut").getInt();
    String func = origNode.getParamData("funcName").toString();
    int nofElementsSum = origNode.getParamData("nofElementsSum").getInt();
    int simdIdx = origNode.getParamData("simdInIdx").getInt();
    boolean unsigned = origNode.getParamData("unsigned").getBoolean();
    int origSimdInSize = origNode.getParamData("simdInLogicSize").getInt();


    SbData ifmap = origNode.getPortData(ReduceSumL2P.ifmapName);
    SbData lut = origNode.getPortData("lut");
    SbData ofmap = origNode.getPortData(ReduceSumL2P.ofmapName);

    // Product of the reduced dim sizes, leaving out dim 0. Example: ifmap [16,4,5] with dims
    // [0,1,2] gives 20.
    int nofVectorsSum = 1;
	for (int dim: dimsList) {
		if (dim ==0) continue;
		nofVectorsSum *= ifmap.getDimSizes(dim);
	}

    Tuple2<Integer, Integer> nf = getNF(func, nofElementsSum, lutExpOut);
    int normFactor = nf.first;
    int expNF = nf.second;

    NodeGraph sg = new NodeGraph();
    Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

    // The LUT copy output feeds two places: scheduleLut's wait port, and the reduce's LUT port.
    CopyZpSb copyLut = new CopyZpSb("copyLut", lut);
    copyLut.setMemConstraintsIdx(2);
    sg.addNode(copyLut);

    // ifmap enters through scheduleLut, whose wait port is fed by the LUT copy, so the reduce
    // input is ordered after the copy.
    ScheduleSb scheduleLut = new ScheduleSb("schLut", ifmap, (SbData) copyLut.getPortData(CopyZpSb.outPort));
    sg.addNode(scheduleLut);

    ReduceSb reduceSb = new ReduceSb("reduceSum", ifmap, lut, dimsList, true, expIn, expOut, expNF, normFactor,
          nofElementsSum, nofVectorsSum, unsigned, func,    simdIdx, origSimdInSize);

    reduceSb.setListOfSliceableDims(getListOfSliceableDims(ifmap.getMant(), dimsList));
    reduceSb.setListOfUnitableDims(getListOfUnitableDims(func, ifmap.getMant(), dimsList, simdIdx));
    // Copies of the shapes are stored, so later changes to the port data do not alter these lists.
    reduceSb.setInputShapeBeforeSlices(new ArrayList<>(ifmap.mant.getDimSizes()));
    reduceSb.setOutputShapeBeforeSlices(new ArrayList<>(reduceSb.getOutPortData().mant.getDimSizes()));
    sg.addNode(reduceSb);

    ReshapeSb remove1s = new ReshapeSb("remove1s", reduceSb.getInPortData(0), ofmap.getMant().getDimSizes());
    sg.addNode(remove1s);

    sg.addEdge(reduceSb, remove1s, new EdgeInfo(reduceSb.getOutPortName(), ReshapeSb.inPort));
    sg.addEdge(copyLut, scheduleLut, new EdgeInfo(CopyZpSb.outPort, ScheduleSb.waitPort));
    sg.addEdge(scheduleLut, reduceSb, new EdgeInfo(ScheduleSb.outPort, reduceSb.getInPortName()));
    sg.addEdge(copyLut, reduceSb, new EdgeInfo(CopyZpSb.outPort, ReduceSb.lutPort));

    // External edges to ifmap, lut and ofmap are reattached to scheduleLut, copyLut and remove1s
    // respectively.
    portMap.put(ReduceSumL2P.ifmapName, new Tuple2<>(scheduleLut, ScheduleSb.inPort));
    portMap.put("lut", new Tuple2<>(copyLut, CopyZpSb.inPort));
    portMap.put(ReduceSumL2P.ofmapName, new Tuple2<>(remove1s, ReshapeSb.outPort));

    NodeReplacer replaceNode = new NodeReplacer();
    NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap);

    NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);

    return inferedGraph;
  }

  // Returns (normFactor, expNF) for the given reduce function
  private static Tuple2<Integer, Integer> getNF(String func, int nofElementsSum, int lutExpOut) {
    int expNF = 1;
    int normFactor = 128;
    // Mean example: n=10 gives log2(0.1)≈-3.32, so expNF=-3, mlNF=0.125 and
    // normFactor=(int)(0.8*256)=204. For n=8, log2 is exactly -3, so expNF becomes -2 and the
    // factor is 0.5*256=128 rather than 256.
    if (func.equals("Mean")) {
      expNF = (int) ceil(Calc.log2(Calc.trustedDiv(1.0, nofElementsSum)));
      if (expNF == Calc.log2(Calc.trustedDiv(1.0, nofElementsSum))) {
        expNF += 1;
      }
      double mlNF = pow(2, expNF);
      normFactor = min(255, (int) (Calc.trustedDiv(1.0, nofElementsSum) / mlNF * pow(2, 8)));
    } else if (func.equals("Sum")) {
      // With expNF=1, the factor is 0.5*256=128.
      double mlNF = pow(2, expNF);
      normFactor = min(255, (int) (1 / mlNF * pow(2, 8)));
    } else if (func.equals("L2Norm")){
      double mlNF = pow(2, expNF);
      normFactor = min(255, (int) (1 / mlNF * pow(2, 8)));
      // L2Norm uses the factor 128, but its exponent is the LUT output exponent in place of 1.
      expNF = lutExpOut;
    }
    return new Tuple2<>(normFactor, expNF);
  }

}
