/*
 * Rewrites each non-L2Norm ReduceSb whose reduced dim has 2^14 or more elements. The node is
 * replaced by a reshape, a reduce and a second reshape. The first reshape splits dim 1 into two
 * factors, so the new reduce sums over two smaller dims in place of one large one. The second
 * reshape restores the original output shape. replaceAll walks the ReduceSb tags once and passes
 * the graph from one replaceOne call to the next. The replaced graph is then shape-inferred.
 */
package converter.stages.fln.reducesum;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.ReduceSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ReduceSumL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class ReduceSumAddReshapesToDecompositeReduceDim extends ConverterStage {

  /**
   * Set by replaceOne to record whether the input has a third dim; getNewShape reads it, so it
   * must be set before getNewShape is called.
   */
  private boolean notReduceDimExist;

  public ReduceSumAddReshapesToDecompositeReduceDim() {
    super("ReduceSumAddReshapesToDecompositeReduceDim");
  }

  @Override
  public NodeGraph exec(NodeGraph inGraph) {
    writeInGraph(inGraph);

    NodeGraph outGraph = replaceAll(inGraph);

    writeOutGraph(outGraph);
    return outGraph;
  }


  public NodeGraph replaceAll(NodeGraph inGraph) {
    TestOptions.getInstance().logger.info("Starting Convertion of ReduceSum Fln");

    NodeGraph outGraph = new NodeGraph(inGraph);
    List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, ReduceSb.class.getSimpleName());
    ReduceSb curNode;
    for (int idx = 0; idx < foundTags.size(); idx++) {
      curNode = (ReduceSb) outGraph.getNodeByTag(foundTags.get(idx));
      // L2Norm reduces are left untouched by this stage.
      if (curNode.getFuncName().equals("L2Norm"))  continue;

      outGraph = replaceOne(outGraph, curNode);
    }


    return outGraph;
  }

  /**
   * Returns divisors other than 1 and n, in pairs, unordered. Example: 12 gives [2,6,3,4]. A
   * prime, or any n below 4, gives an empty list.
   */
  public static List<Integer> getDivisors(int n) {
    List<Integer> divisors = new ArrayList<>();

    for (int i = 2; i <= Math.sqrt(n); i++) {
      if (n % i == 0) {
        divisors.add(i);
        if (n / i != i) {
          divisors.add(n / i);
        }
      }
    }

    return divisors;
  }

  // Splits reduce dim 1 into two factors, the first being the largest divisor below 2^14
  List<Integer> getNewShape(Shape origShape) {
    // Example: dim 1 of 20000 picks 10000 and 2. For a prime size no divisor qualifies, bestDiv
    // stays 1 and the second factor keeps the whole dim.
    List<Integer> divisors = getDivisors(origShape.getDimSizes(1));
    int bestDiv = 1;
    for (int divisor : divisors) {
      if (divisor < (1 << 14)) {
        bestDiv = Math.max(bestDiv, divisor);
      }
    }

    int simdSize = origShape.getDimSizes(0);
    int firstReducedim = bestDiv;
    int secReduceDim = origShape.getDimSizes(1) / bestDiv;
    if (!notReduceDimExist) {
      return Arrays.asList(simdSize, firstReducedim, secReduceDim);
    } else {
      // The third input dim is carried unchanged as dim 3 of the new shape.
      int notReduceDim = origShape.getDimSizes(2);
      return Arrays.asList(simdSize, firstReducedim, secReduceDim, notReduceDim);
    }
  }


  public NodeGraph replaceOne(NodeGraph inGraph, ReduceSb origNode) {
    SbData ifmap = origNode.getInPortData(0);
    SbData ofmap = origNode.getOutPortData();
    List<Integer> dimsList = origNode.getDimsList();
    // Must precede getNewShape, which reads this field.
    notReduceDimExist = ifmap.getMant().getNumOfDim() > 2;
    int nofElementsSum = origNode.getParamData(ReduceSb.nofElementsSum).getInt();
    int MAX_ELEMENTS_SUM = ReduceSumL2P.getMaxElementsSum();


    boolean needReshape = false;
    for (int dim : dimsList) {
      // Any reduced dim at or above 2^14 triggers the split, but getNewShape always splits dim 1.
      if (ifmap.getMant().getDimSizes(dim) >= (1 << 14) && nofElementsSum < MAX_ELEMENTS_SUM) {
        needReshape = true;
      }
    }
    if (!needReshape) return inGraph;

    NodeGraph sg = new NodeGraph();
    Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
    List<Integer> newShape = getNewShape(ifmap.getMant());

    ReshapeSb reshapeToDecompositeReduceIdices = new ReshapeSb("reshapeToDecompositeReduceIdices", ifmap, newShape);
    sg.addNode(reshapeToDecompositeReduceIdices);

    // Copies the original's parameters; the dims list, ports and shapes are then reset for the
    // four-dim layout.
    ReduceSb reduceSumSb = new ReduceSb(origNode);

    // After the split, the old reduce dim 1 becomes dims 1 and 2, and dim 0 stays reduced only if
    // it was reduced before.
    boolean sumSimd = dimsList.contains(0);
    if (sumSimd) {
      reduceSumSb.setDimsList(Arrays.asList(0, 1, 2));
    }else{
      reduceSumSb.setDimsList(Arrays.asList(1, 2));
    }

    reduceSumSb.setInPort(reduceSumSb.getInPortName(0), reshapeToDecompositeReduceIdices.getPortData(ReshapeSb.outPort));
    // Only the carried non-reduced dim (index 3) may be sliced later.
    if (notReduceDimExist) {
      reduceSumSb.setListOfSliceableDims(Arrays.asList(3));
    }else{
      reduceSumSb.setListOfSliceableDims(Arrays.asList());
    }
    // The shape fields are recorded after calcOutputShape, so they describe the split layout.
    reduceSumSb.calcOutputShape();
    reduceSumSb.setInputShapeBeforeSlices(reduceSumSb.getInPortData(0).getMant().getDimSizes());
    reduceSumSb.setOutputShapeBeforeSlices(reduceSumSb.getOutPortData().getMant().getDimSizes());


    sg.addEdge(reshapeToDecompositeReduceIdices, reduceSumSb,
            new EdgeInfo(ReshapeSb.outPort, reduceSumSb.getInPortName(0)));
    sg.addNode(reduceSumSb);


    // Reshapes the reduce output back to ofmap's dim sizes, so consumers see the original shape.
    ReshapeSb reshapeToOrig = new ReshapeSb("reshapeToOrig", reduceSumSb.getInPortData(0), ofmap.getMant().getDimSizes());
    sg.addNode(reshapeToOrig);

    sg.addEdge(reduceSumSb, reshapeToOrig, new EdgeInfo(reduceSumSb.getOutPortName(), ReshapeSb.inPort));

    // Maps the original node's input, LUT and output ports onto the subgraph entry and exit ports
    // for NodeReplacer.
    portMap.put(origNode.getInPortName(0), new Tuple2<>(reshapeToDecompositeReduceIdices, ReshapeSb.inPort));
    portMap.put(ReduceSb.lutPort, new Tuple2<>(reduceSumSb, ReduceSb.lutPort));
    portMap.put(origNode.getOutPortName(0), new Tuple2<>(reshapeToOrig, ReshapeSb.outPort));

    NodeReplacer replaceNode = new NodeReplacer();
    NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);

    NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);

    return inferedGraph;
  }


}
