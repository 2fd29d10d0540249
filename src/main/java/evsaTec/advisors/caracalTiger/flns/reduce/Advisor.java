/*
 * Expands a reduce node into two new graph nodes. A TightAndSqrt node takes every output of an
 * existing SumAbsSquared node. A FloatToFix node then turns its mantissa and exponent outputs into
 * a fixed-point result with exponent expOut. The sumAbsSquared node must already be in the graph.
 * portMap is filled so that later wiring of the original node's LUT input and output lands on the
 * new nodes.
 */
package evsaTec.advisors.caracalTiger.flns.reduce;

import evsaTec.advisors.common.flns.reduce.AdvisorInterface;

import converter.stages.sb.blocks.FloatToFixSb;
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
    /*
        returns the number of the node internal edges
    */
    @Override
    public int getNumOfInternalEdges(){
        return 1;
    }

    @Override
    public void tightAndSqrt(NodeGraph sg, Map<String, Tuple2<Node, String>> portMap, ReduceSb origNode, SumAbsSquaredSb sumAbsSquared,
                             SbData lut, int expIn, int expNF, boolean unsigned, String funcName, int nofElementsSum, int expOut){
        //Create the TightAndSqrt node
        Map<String, SbData> sumAbsSquaredOutputs = sumAbsSquared.getOutPortsMap();
        // The SIMD index and the simdInLogicSize parameter come from the original node, so
        // origNode must carry that parameter.
        TightAndSqrtSb tightAndSqrt = new TightAndSqrtSb("tightAndSqrt", sumAbsSquaredOutputs, lut, expIn, expNF,
                unsigned, funcName, origNode.getSimdIdx(), origNode.getParamData("simdInLogicSize").getInt(), nofElementsSum);
        tightAndSqrt.setMemConstraintsIdx(2);
        // The shape is computed before FloatToFix is built, because FloatToFix copies its inputs
        // from the mantissa and exponent port data.
        tightAndSqrt.calcOutputShape();
        tightAndSqrt.setParamData(origNode.getParams());
        sg.addNode(tightAndSqrt);

        // connect the SumAbsSquared output to the tightAndSqrt node
        for(int i=0; i<sumAbsSquaredOutputs.size(); i++){
            // Output i of SumAbsSquared feeds input i of TightAndSqrt, pairing the ports by
            // position.
            sg.addEdge(sumAbsSquared, tightAndSqrt, new EdgeInfo(sumAbsSquared.getOutPortName(i), tightAndSqrt.getInPortName(i)));
        }

        FloatToFixSb floatToFix = new FloatToFixSb("floatToFix",
                new SbData((SbData)tightAndSqrt.getPortData(TightAndSqrtSb.mantOutPort)),
                new SbData((SbData)tightAndSqrt.getPortData(TightAndSqrtSb.expOutPort)),
                expOut);

        floatToFix.setMemConstraintsIdx(origNode.getMemConstraintsIdx());
        floatToFix.calcOutputShape();
        floatToFix.setParamData(origNode.getParams());
        sg.addNode(floatToFix);

        sg.addEdge(tightAndSqrt, floatToFix, new EdgeInfo(TightAndSqrtSb.mantOutPort, FloatToFixSb.inPort));
        sg.addEdge(tightAndSqrt, floatToFix, new EdgeInfo(TightAndSqrtSb.expOutPort, FloatToFixSb.shiftPort));

        portMap.put(ReduceSb.lutPort, new Tuple2<>(tightAndSqrt, TightAndSqrtSb.lutPort));
        portMap.put(FloatToFixSb.inPort, new Tuple2<>(floatToFix, TightAndSqrtSb.mantOutPort));
        portMap.put(FloatToFixSb.shiftPort, new Tuple2<>(floatToFix, TightAndSqrtSb.expOutPort));
        // The original reduce node's output port now resolves to the FloatToFix output.
        portMap.put(origNode.getOutPortName(), new Tuple2<>(floatToFix, FloatToFixSb.outPort));
    }
}
