/*
 * Inserts a duplicate-element node in front of one input of each binary-op block whose
 * simdBroadcastIndicator is positive. replaceAll finds every BinaryOpSb tag and runs replaceOne on
 * each, feeding the graph from one replacement into the next. replaceOne builds a small subgraph:
 * a DuplicateElementSb feeding the binary op, plus an optional lut_div placeholder. It also sets
 * which input sits in L1 memory, then swaps the subgraph in with NodeReplacer through a port map.
 * exec wraps replaceAll with writes of the input and output graphs.
 */
package fenmeRa.converters.flns.binaryOp.l1;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.BinaryOpSb;
import converter.stages.sb.blocks.DuplicateElementSb;
import converter.stages.sb.blocks.PlaceHolderSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.BinaryOpTdb;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.BinaryOpL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class BinaryOpFlnDuplicateElementConverter extends ConverterStage {
    public BinaryOpFlnDuplicateElementConverter() {
        super("DuplicateElementConversion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);

        NodeGraph outGraph = replaceAll(inGraph);

        writeOutGraph(outGraph);

        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("BinaryOp: duplicate element conversion");
        NodeGraph outGraph = inGraph;

        String typeToSearch = new BinaryOpSb("").getNodeType();
        // Tags are collected once at the start, and each node is looked up again in the current
        // graph, since every replacement returns a new graph.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, typeToSearch);

        for(String foundTag : foundTags)
        {
            BinaryOpSb curNode = (BinaryOpSb)outGraph.getNodeByTag(foundTag);
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, BinaryOpSb binaryOpSb) {
        // A value of zero or less means no broadcast, and the graph is returned unchanged; 1
        // duplicates input0, and any other positive value, such as 2, duplicates input1.
        int simdBroadcastIndicator = binaryOpSb.getParamData("simdBroadcastIndicator").getInt();
        if (simdBroadcastIndicator > 0) {
            SbData input0Data = (SbData)binaryOpSb.getPortData(BinaryOpL2P.input0Name);
            SbData input1Data = (SbData)binaryOpSb.getPortData(BinaryOpL2P.input1Name);
            SbData lutData = (SbData)binaryOpSb.getPortData("lut_div");

            int vectorExponentIndicator = binaryOpSb.getParamData("vectorExponentIndicator").getInt();
            boolean simdBroadcastInputUnsigned = binaryOpSb.getParamData("simdBroadcastInputUnsigned").getBoolean();

            // portMap ties each external port name of the replaced node to the node and port
            // inside sg that now takes that connection.
            Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
            NodeGraph sg = new NodeGraph();

            DuplicateElementSb duplicateElementSb;
            String dupPortName;

            if (simdBroadcastIndicator == 1) {  // duplicate input0 to l1
                duplicateElementSb = new DuplicateElementSb(
                        "duplicateElement" , input0Data,
                        simdBroadcastIndicator, simdBroadcastInputUnsigned, vectorExponentIndicator);
                // The duplicated input 0 is placed in L1, while input 1 and the output stay in L2.
                binaryOpSb.setMemConstraintsIdx(BinaryOpTdb.MEM_CONSTRAINTS_IN0_L1_IN1_L2_OUTPUT_L2);

                dupPortName = binaryOpSb.getInPortName(0);

                // The outside edge into input0 now lands on the duplicate node, whose output is
                // wired to the binary op's first input.
                portMap.put(BinaryOpL2P.input0Name, new Tuple2(duplicateElementSb, DuplicateElementSb.inPort));
                portMap.put(BinaryOpL2P.input1Name, new Tuple2(binaryOpSb, binaryOpSb.getInPortName(1)));
            } else {
                duplicateElementSb = new DuplicateElementSb(
                        "duplicateElement" , input1Data,
                        simdBroadcastIndicator, simdBroadcastInputUnsigned, vectorExponentIndicator);
                // Mirrors the branch above: input 1 goes to L1, and input 0 keeps its direct
                // external connection.
                binaryOpSb.setMemConstraintsIdx(BinaryOpTdb.MEM_CONSTRAINTS_IN0_L2_IN1_L1_OUTPUT_L2);

                dupPortName = binaryOpSb.getInPortName(1);

                portMap.put(BinaryOpL2P.input0Name, new Tuple2(binaryOpSb, binaryOpSb.getInPortName(0)));
                portMap.put(BinaryOpL2P.input1Name, new Tuple2(duplicateElementSb, DuplicateElementSb.inPort));
            }

            sg.addNode(duplicateElementSb);
            // The original binaryOpSb, with its memory constraint already updated, is reused
            // inside the subgraph instead of a new node.
            sg.addNode(binaryOpSb);

            sg.addEdge(duplicateElementSb, binaryOpSb, new EdgeInfo(DuplicateElementSb.outPort, dupPortName));
            portMap.put(binaryOpSb.getOutPortName(), new Tuple2(binaryOpSb, binaryOpSb.getOutPortName()));

            // The lut_div input is optional; when present, a placeholder carries its data into the
            // binary op's lut port and takes over the external lut_div edge.
            if (lutData != null) {
                PlaceHolderSb lutPh = new PlaceHolderSb("lut_div", lutData);
                sg.addNode(lutPh);
                sg.addEdge(lutPh, binaryOpSb, new EdgeInfo(PlaceHolderSb.outPort, BinaryOpSb.lutPort));
                portMap.put("lut_div", new Tuple2(lutPh, PlaceHolderSb.inPort));
            }

            NodeReplacer replaceNode = new NodeReplacer();
            // NodeReplacer puts sg in place of binaryOpSb in inGraph and reconnects the outside
            // edges through portMap.
            NodeGraph newGraph = replaceNode.exec(inGraph, binaryOpSb, sg, portMap);

            return newGraph;
        } else {
             return inGraph;
        }
    }
}
