/*
 * Completes a reduce by inserting a TightAndSqrtSb after an existing SumAbsSquaredSb and pointing
 * the reduce node's ports at it. The new block takes the sum block's outputs, the LUT, the
 * exponents and the original node's SIMD settings. It gets memory constraint index 1, computes its
 * output shape, copies the original params, and is then added to the graph.
 */
package evsaTec.advisors.lynx.flns.reduce;

import evsaTec.advisors.common.flns.reduce.AdvisorInterface;

import converter.stages.sb.blocks.ReduceSb;
import converter.stages.sb.blocks.SumAbsSquaredSb;
import converter.stages.sb.blocks.TightAndSqrtSb;

import dsp.common.SbData;
import dsp.common.Tuple2;

import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

public class Advisor implements AdvisorInterface {

  @Override
  public int getNumOfInternalEdges() {
    return 2;
  }

  @Override
  public void tightAndSqrt(
      NodeGraph sg, Map<String, Tuple2<Node, String>> portMap, ReduceSb origNode, SumAbsSquaredSb sumAbsSquared, SbData lut, int expIn,
      int expNF, boolean unsigned, String funcName, int nofElementsSum, int expOut) {
    Map<String, SbData> sumAbsSquaredOutputs = sumAbsSquared.getOutPortsMap();
    TightAndSqrtSb tightAndSqrt = new TightAndSqrtSb(
        "tightAndSqrt", sumAbsSquaredOutputs, lut, expIn, expNF, unsigned, funcName, origNode.getSimdIdx(),
        origNode.getParamData("simdInLogicSize").getInt(), nofElementsSum, expOut
    );

    tightAndSqrt.setMemConstraintsIdx(1);
    tightAndSqrt.calcOutputShape();
    tightAndSqrt.setParamData(origNode.getParams());
    sg.addNode(tightAndSqrt);
    // Wiring is positional: out port i feeds in port i, so both blocks must agree on port count
    // and order.
    for (int i = 0; i < sumAbsSquaredOutputs.size(); i++) {
      sg.addEdge(sumAbsSquared, tightAndSqrt, new EdgeInfo(sumAbsSquared.getOutPortName(i), tightAndSqrt.getInPortName(i)));
    }
    // Later wiring that looks up the original LUT or output port names lands on the new block's
    // LUT and mantissa output ports.
    portMap.put(ReduceSb.lutPort, new Tuple2(tightAndSqrt, TightAndSqrtSb.lutPort));
    portMap.put(origNode.getOutPortName(), new Tuple2<Node, String>(tightAndSqrt, TightAndSqrtSb.mantOutPort));
  }

}
