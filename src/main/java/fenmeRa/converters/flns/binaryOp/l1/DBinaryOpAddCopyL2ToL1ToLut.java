/*
 * Routes the lookup table of each binary-op box through a copy node so the op reads it from L1.
 * replaceAll finds every BinaryOpBox tag and applies replaceOne in turn. replaceOne skips boxes
 * without lut data. Otherwise it builds a subgraph in which a placeholder feeds a CopyZpBox, which
 * feeds the lut port of a new copy of the binary op. It adds placeholders for optional exponent
 * inputs and applies the subgraph with BoxesReplacer through a port map. exec wraps replaceAll
 * with writes of the input and output graphs.
 */
package fenmeRa.converters.flns.binaryOp.l1;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.BoxesReplacer;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newboxes.boxes.BinaryOpBox;
import dsp.etdmodel.newboxes.boxes.CopyZpBox;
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

public class DBinaryOpAddCopyL2ToL1ToLut extends ConverterStage {
    public DBinaryOpAddCopyL2ToL1ToLut() {
        super("DuplicateElementConversion"); //TODO: Should this string be "AddCopyL2ToL1ToLut" instead?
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

        String typeToSearch = new BinaryOpBox("").getNodeType();
        // Tags are gathered before any change, and each box is fetched again from the current
        // graph.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, typeToSearch);

        for(String foundTag : foundTags)
        {
            BinaryOpBox curNode = (BinaryOpBox) outGraph.getNodeByTag(foundTag);
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, BinaryOpBox originNode) {
        NodeGraph sg = new NodeGraph();
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        // Boxes with no lut data are left as they are, so ops without a table pass through
        // untouched.
        if (null == originNode.getPortData(BinaryOpBox.lutPort))
        {
            return inGraph;
        }

        // The subgraph uses a new box built from the original, while the original is the node
        // being replaced.
        BinaryOpBox binaryOpSb = new BinaryOpBox(originNode, false);

        PlaceHolderBox lutPh = new PlaceHolderBox("lutPH", (DTensorDesc) originNode.getPortData(BinaryOpBox.lutPort));

        CopyZpBox copyZpBox = new CopyZpBox("copyLut", lutPh.getOutPort());
        sg.addNode(copyZpBox);

        sg.addEdge(lutPh, copyZpBox, new EdgeInfo(lutPh.getOutPortName(), copyZpBox.getInPortName()));
        sg.addEdge(copyZpBox, binaryOpSb, new EdgeInfo(copyZpBox.getOutPortName(), BinaryOpBox.lutPort));

        // The new box's lut is set to the copy's output and placed in the L1_SDSPA bank, so the op
        // reads the copied table while the placeholder keeps the external lut connection.
        binaryOpSb.setLut(copyZpBox.getOutPort());
        binaryOpSb.setMemBank(BinaryOpBox.lutPort, MemBankNames.L1_SDSPA);

        DTensorDesc input0Exp = (DTensorDesc) originNode.getPortData(DBinaryOpL2P.input0ExpName);
        DTensorDesc input1Exp = (DTensorDesc) originNode.getPortData(DBinaryOpL2P.input1ExpName);
        // Each exponent input is optional; when present, a placeholder passes it to the matching
        // exponent port and takes over the external edge for that port.
        if (input0Exp != null) {
            PlaceHolderBox input0ExpPh = new PlaceHolderBox(DBinaryOpL2P.input0ExpName, input0Exp);
            sg.addNode(input0ExpPh);
            sg.addEdge(input0ExpPh, binaryOpSb, new EdgeInfo(input0ExpPh.getOutPortName(), BinaryOpBox.input0ExpPort));

            portMap.put(BinaryOpBox.input0ExpPort, new Tuple2(input0ExpPh, input0ExpPh.getInPortName()));
        }
        if (input1Exp != null) {
            PlaceHolderBox input1ExpPh = new PlaceHolderBox(DBinaryOpL2P.input1ExpName, input1Exp);
            sg.addNode(input1ExpPh);
            sg.addEdge(input1ExpPh, binaryOpSb, new EdgeInfo(input1ExpPh.getOutPortName(), BinaryOpBox.input1ExpPort));

            portMap.put(BinaryOpBox.input1ExpPort, new Tuple2(input1ExpPh, input1ExpPh.getInPortName()));
        }
        portMap.put(originNode.getInPortName(0), new Tuple2(binaryOpSb, binaryOpSb.getInPortName(0)));
        portMap.put(originNode.getInPortName(1), new Tuple2(binaryOpSb, binaryOpSb.getInPortName(1)));
        // External edges on the lut port land on lutPH, which feeds the copy chain instead of the
        // binary op.
        portMap.put(BinaryOpBox.lutPort, new Tuple2(lutPh, lutPh.getInPortName()));

        portMap.put(originNode.getOutPortName(), new Tuple2(binaryOpSb, binaryOpSb.getOutPortName()));

        BoxesReplacer replaceNode = new BoxesReplacer();
        // The method returns inGraph itself, so the replacement takes effect only through
        // changeInGraph acting on that graph.
        replaceNode.changeInGraph(inGraph, originNode, sg, portMap, false, true);

        return inGraph;
    }
}
