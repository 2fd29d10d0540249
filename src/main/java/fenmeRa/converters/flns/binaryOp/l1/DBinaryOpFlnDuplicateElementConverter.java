/*
 * Rewrites every BinaryOpBox whose simdBroadcastIndicator is positive so that its broadcast input
 * first passes through a DuplicateElementBox. exec logs the graph and calls replaceAll, which
 * finds the boxes by node type and hands each one to replaceOne. replaceOne builds a small
 * replacement subgraph and a port map, then splices them in place of the original box. The
 * subgraph holds the duplicate box, a copy of the binary op, and optional LUT and exponent
 * placeholders. An indicator of 1 duplicates input 0 and its exponent, any larger value duplicates
 * input 1 and its exponent, and zero or less leaves the box untouched.
 */
package fenmeRa.converters.flns.binaryOp.l1;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.BoxesReplacer;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.BinaryOpBox;
import dsp.etdmodel.newboxes.boxes.DuplicateElementBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.DBinaryOpL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class DBinaryOpFlnDuplicateElementConverter extends ConverterStage {
    public DBinaryOpFlnDuplicateElementConverter() {
        super("DuplicateElementConversion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * Loop over all Binary_op_Fln/Binary_op_DSPA boxes in the graph and make sure all inputs have the required vec-exp alignment (aligned SIMD size)
     * this conversion done by adding Duplicate_Element boxes before inputs of different SIMD sizes
     * which should match
     */
    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("BinaryOp: duplicate element conversion");
        // No copy is made, and replaceOne returns the same graph object it was given.
        NodeGraph outGraph = inGraph;
        // The type string comes from a throwaway BinaryOpBox, so the search matches whatever node
        // type that class reports.
        String typeToSearch = new BinaryOpBox("").getNodeType();
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, typeToSearch);

        for (String foundTag : foundTags) {
            // Tags are collected before any replacement, and each node is then looked up by tag in
            // the current graph.
            BinaryOpBox curNode = (BinaryOpBox) outGraph.getNodeByTag(foundTag);
            outGraph = replaceOne(outGraph, curNode);
        }

        return outGraph;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, BinaryOpBox originNode) {
        // Read first because zero or less skips all of the work below and returns the graph as it
        // is.
        int simdBroadcastIndicator = originNode.getParamData("simdBroadcastIndicator").getInt();

        if (simdBroadcastIndicator > 0) {
            DTensorDesc input0Data = (DTensorDesc) originNode.getPortData(originNode.getInPortName(0));
            DTensorDesc input1Data = (DTensorDesc) originNode.getPortData(originNode.getInPortName(1));
            // lut_div and the two exponent ports may be missing; a null descriptor leaves its
            // placeholder out of the subgraph.
            DTensorDesc lutData = (DTensorDesc) originNode.getPortData("lut_div");
            DTensorDesc input0Exp = (DTensorDesc) originNode.getPortData(DBinaryOpL2P.input0ExpName);
            DTensorDesc input1Exp = (DTensorDesc) originNode.getPortData(DBinaryOpL2P.input1ExpName);
            int vectorExponentIndicator = originNode.getParamData("vectorExponentIndicator").getInt();
            boolean simdBroadcastInputUnsigned = originNode.getParamData("simdBroadcastInputUnsigned").getBoolean();
            Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
            NodeGraph sg = new NodeGraph();
            // This copy of the original op is the core of the subgraph, and its ports are rewired
            // below.
            BinaryOpBox binaryOpSb = new BinaryOpBox(originNode, false);
            DuplicateElementBox duplicateElementSb;
            String dupPortName;

            if (simdBroadcastIndicator == 1) {
                // Indicator 1 makes input 0 the broadcast side: its descriptor feeds the duplicate
                // box, whose output replaces the op's input 0 and sits in L1_SDSPA, while input 1
                // and the output stay in L2.
                duplicateElementSb = new DuplicateElementBox("duplicateElement", input0Data, simdBroadcastIndicator, simdBroadcastInputUnsigned, vectorExponentIndicator);
                binaryOpSb.setInPort(binaryOpSb.getInPortName(0), duplicateElementSb.getOutPort());
                binaryOpSb.setMemBank(binaryOpSb.getInPortName(0), MemBankNames.L1_SDSPA);
                binaryOpSb.setMemBank(binaryOpSb.getInPortName(1), MemBankNames.L2);
                // Runs after input 0 is rewired to the duplicate output, so the output descriptor
                // is computed from the duplicated tensor rather than the original input.
                binaryOpSb.calcOutDesc();
                binaryOpSb.setMemBank(binaryOpSb.getOutPortName(0), MemBankNames.L2);
                dupPortName = binaryOpSb.getInPortName(0);
                // The outer input0Name port now enters at the duplicate box, while input1Name goes
                // straight to the op.
                portMap.put(DBinaryOpL2P.input0Name, new Tuple2<>(duplicateElementSb, duplicateElementSb.getInPortName()));
                portMap.put(DBinaryOpL2P.input1Name, new Tuple2<>(binaryOpSb, binaryOpSb.getInPortName(1)));
            } else {
                // Any indicator above 1, for example 2, mirrors the branch above: input 1 is
                // duplicated and placed in L1_SDSPA, and input 0 stays in L2.
                duplicateElementSb = new DuplicateElementBox("duplicateElement", input1Data, simdBroadcastIndicator, simdBroadcastInputUnsigned, vectorExponentIndicator);
                binaryOpSb.setInPort(binaryOpSb.getInPortName(1), duplicateElementSb.getOutPort());
                binaryOpSb.setMemBank(binaryOpSb.getInPortName(0), MemBankNames.L2);
                binaryOpSb.setMemBank(binaryOpSb.getInPortName(1), MemBankNames.L1_SDSPA);
                binaryOpSb.calcOutDesc();
                binaryOpSb.setMemBank(binaryOpSb.getOutPortName(0), MemBankNames.L2);
                dupPortName = binaryOpSb.getInPortName(1);
                portMap.put(DBinaryOpL2P.input0Name, new Tuple2<>(binaryOpSb, binaryOpSb.getInPortName(0)));
                portMap.put(DBinaryOpL2P.input1Name, new Tuple2<>(duplicateElementSb, duplicateElementSb.getInPortName()));
            }

            sg.addNode(duplicateElementSb);
            sg.addNode(binaryOpSb);
            // The edge targets whichever op input the branch above replaced, as recorded in
            // dupPortName.
            sg.addEdge(duplicateElementSb, binaryOpSb, new EdgeInfo(duplicateElementSb.getOutPortName(), dupPortName));
            // The output is keyed by the copied op's own output port name, so outer edges on that
            // name reconnect to the new op.
            portMap.put(binaryOpSb.getOutPortName(), new Tuple2<>(binaryOpSb, binaryOpSb.getOutPortName()));

            if (lutData != null) {
                PlaceHolderBox lutPh = new PlaceHolderBox("lut_div", lutData);
                sg.addNode(lutPh);
                sg.addEdge(lutPh, binaryOpSb, new EdgeInfo(lutPh.getOutPortName(), BinaryOpBox.lutPort));
                // Outer lut_div edges reconnect to the placeholder's input, and the placeholder's
                // output drives the op's LUT port.
                portMap.put("lut_div", new Tuple2<>(lutPh, lutPh.getInPortName()));
            }

            if (input0Exp != null) {
                PlaceHolderBox input0ExpPh = new PlaceHolderBox(DBinaryOpL2P.input0ExpName, input0Exp);
                sg.addNode(input0ExpPh);
                DBox1In1Out binaryIn = input0ExpPh;

                // The input 0 exponent is duplicated only when input 0 itself is; otherwise the
                // placeholder feeds the exponent port directly.
                if (simdBroadcastIndicator == 1) {
                    DuplicateElementBox duplicateElementExpSb = new DuplicateElementBox("duplicateElementExp", input0ExpPh.getOutPort(), simdBroadcastIndicator, simdBroadcastInputUnsigned, vectorExponentIndicator);
                    sg.addNode(duplicateElementExpSb);
                    sg.addEdge(input0ExpPh, duplicateElementExpSb, new EdgeInfo(input0ExpPh.getOutPortName(), duplicateElementExpSb.getInPortName()));
                    binaryIn = duplicateElementExpSb;
                    binaryOpSb.setInPort(BinaryOpBox.input0ExpPort, binaryIn.getOutPort());
                    binaryOpSb.setMemBank(BinaryOpBox.input0ExpPort, MemBankNames.L1_SDSPA);
                }
                // binaryIn is either the placeholder or its duplicate box, so exactly one edge
                // reaches input0ExpPort.
                sg.addEdge(binaryIn, binaryOpSb, new EdgeInfo(binaryIn.getOutPortName(), BinaryOpBox.input0ExpPort));
                portMap.put(DBinaryOpL2P.input0ExpName, new Tuple2<>(input0ExpPh, input0ExpPh.getInPortName()));
            }

            if (input1Exp != null) {
                PlaceHolderBox input1ExpPh = new PlaceHolderBox(DBinaryOpL2P.input1ExpName, input1Exp);
                sg.addNode(input1ExpPh);
                DBox1In1Out binaryIn = input1ExpPh;

                // This mirrors the input 0 case: with indicator 2 the input 1 exponent goes
                // through its own duplicate box, and with indicator 1 it connects directly.
                if (simdBroadcastIndicator > 1) {
                    DuplicateElementBox duplicateElementExpSb = new DuplicateElementBox("duplicateElementExp", input1ExpPh.getOutPort(), simdBroadcastIndicator, simdBroadcastInputUnsigned, vectorExponentIndicator);
                    sg.addNode(duplicateElementExpSb);
                    sg.addEdge(input1ExpPh, duplicateElementExpSb, new EdgeInfo(input1ExpPh.getOutPortName(), duplicateElementExpSb.getInPortName()));
                    binaryIn = duplicateElementExpSb;
                    binaryOpSb.setInPort(BinaryOpBox.input1ExpPort, binaryIn.getOutPort());
                    binaryOpSb.setMemBank(BinaryOpBox.input1ExpPort, MemBankNames.L1_SDSPA);
                }
                sg.addEdge(binaryIn, binaryOpSb, new EdgeInfo(binaryIn.getOutPortName(), BinaryOpBox.input1ExpPort));
                portMap.put(DBinaryOpL2P.input1ExpName, new Tuple2<>(input1ExpPh, input1ExpPh.getInPortName()));
            }
            BoxesReplacer replaceNode = new BoxesReplacer();
            // Splices sg into inGraph in place of originNode, using portMap to reconnect each
            // outer port to its inner node and port.
            replaceNode.changeInGraph(inGraph, originNode, sg, portMap, false, true);
        }

        return inGraph;
    }
}
