/*
 * Declares the reduce advisor: a count of internal edges and one builder, tightAndSqrt. The
 * builder receives the main graph, the reduce and sum-of-squares boxes, the shared resultsSaves
 * map, and the LUT and bias exponents.
 */
package evsaTec.advisors.common.flns.reduce;

import converter.stages.sb.blocks.ReduceSb;
import converter.stages.sb.blocks.SumAbsSquaredSb;

import dsp.common.SbData;
import dsp.common.Tuple2;

import java.util.Map;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

public interface AdvisorInterface {
    int getNumOfInternalEdges();
    void tightAndSqrt(NodeGraph mainGraph, Map<String, Tuple2<Node, String>> resultsSaves, ReduceSb reduceSb, SumAbsSquaredSb sumAbsSquaredSb, SbData sbData, int flnPortNum, int lutOutExp, boolean isIfmapUnsigned, String reduceTableOutName, int biasOutExp, int reduceTableOutBits);
}
