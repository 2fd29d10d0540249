/*
 * Expands each BinaryFusedSb into a subgraph that computes input0 times input1 plus input2. Three
 * placeholders stand in for the fused node's inputs, and a Mul node feeds the first input of an
 * Add node. replaceAll walks the fused nodes by tag and passes the returned graph into the next
 * replaceOne call. replaceOne picks a common log2 scale for the product and input2, splices the
 * subgraph in with NodeReplacer, and reruns shape inference.
 */
package fenmeRa.converters.flns.binaryFused.l1;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.BinaryFusedSb;
import converter.stages.sb.blocks.BinaryOpExtendSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.BinaryOpTdb;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class BinaryFusedConvertion extends ConverterStage {
    public BinaryFusedConvertion() {
        super("BinaryFusedConvertion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of BinaryFused Fln");
        NodeGraph outGraph = new NodeGraph(inGraph);
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, BinaryFusedSb.class.getSimpleName());
        // outGraph is reassigned on every pass. For that reason each node is fetched by tag from
        // the current graph instead of being kept from the first search.
        for(int idx=0; idx < foundTags.size(); idx++) {
            BinaryFusedSb curNode = (BinaryFusedSb) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, BinaryFusedSb origNode) {
        SbData input0Data = origNode.getInPortData(0);
        SbData input1Data = origNode.getInPortData(1);
        SbData input2Data = origNode.getInPortData(2);

        int simdIndex = origNode.getParamData("simdIndex").getInt();
        boolean outputUnsigned = origNode.getParamData("outputUnsigned").getBoolean();
        int vectorExponentIndicatorOp0 = origNode.getParamData("vectorExponentIndicatorOp0").getInt();
        int vectorExponentIndicatorOp1 = origNode.getParamData("vectorExponentIndicatorOp1").getInt();

        NodeGraph sg = new NodeGraph();
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();

        PlaceHolderSb input0Ph = new PlaceHolderSb("input0Ph",input0Data);
        PlaceHolderSb input1Ph = new PlaceHolderSb("input1Ph", input1Data);
        PlaceHolderSb input2Ph = new PlaceHolderSb("input2Ph", input2Data);

        sg.addNode(input0Ph);
        sg.addNode(input1Ph);
        sg.addNode(input2Ph);

        // These are the log2 scales of the data input, the output, alpha (paired with input1 in
        // the Mul) and beta (the scale of input2 in the Add).
        int ifmapQinfoLog2Ml = origNode.getParamData("ifmapQinfoLog2Ml").getInt();
        int ofmapQinfoLog2Ml = origNode.getParamData("ofmapQinfoLog2Ml").getInt();
        int alphaQinfoLog2Ml = origNode.getParamData("alphaQinfoLog2Ml").getInt();
        int betaQinfoLog2Ml = origNode.getParamData("betaQinfoLog2Ml").getInt();


        // The product's own scale is alpha+ifmap, and the max with beta is the common scale for
        // the Add. Example: ifmap 3, alpha 2, beta 7, ofmap 4 gives mulOutp 7, mulOutDelta 2,
        // addIn1Delta 0 and addOutDelta -3. With beta 4 instead, it gives mulOutp 5, mulOutDelta
        // 0, addIn1Delta 1 and addOutDelta -1.
        int mulOutpLog2Ml = Math.max(alphaQinfoLog2Ml + ifmapQinfoLog2Ml, betaQinfoLog2Ml);
        int mulIn0DeltaLog2Ml = 0;
        int mulIn1DeltaLog2Ml = 0;
        // This is never negative, because mulOutpLog2Ml is at least alpha+ifmap.
        int mulOutDeltaLog2Ml = mulOutpLog2Ml - (alphaQinfoLog2Ml + ifmapQinfoLog2Ml);

        int in0Log2Ml = mulOutpLog2Ml;
        int addIn0DeltaLog2Ml = 0;
        // This is never negative, because in0Log2Ml is at least beta. It bridges input2's scale to
        // the product's scale.
        int addIn1DeltaLog2Ml = in0Log2Ml - betaQinfoLog2Ml;
        // It is negative whenever the output scale is below the Add's working scale, as in the
        // example above (4 - 7 = -3).
        int addOutDeltaLog2Ml = ofmapQinfoLog2Ml - in0Log2Ml;

        // Mul reads input0 at the ifmap scale and input1 at the alpha scale, and writes at
        // mulOutpLog2Ml. All three of its deltas are passed negated.
        BinaryOpExtendSb mulOpSb = new BinaryOpExtendSb("mulOpSb", "Mul", -mulIn0DeltaLog2Ml, -mulIn1DeltaLog2Ml, -mulOutDeltaLog2Ml, ifmapQinfoLog2Ml, alphaQinfoLog2Ml, mulOutpLog2Ml, false, (SbData)input0Ph.getPortData(PlaceHolderSb.outPort), (SbData)input1Ph.getPortData(PlaceHolderSb.outPort), vectorExponentIndicatorOp0, 0, false, 16, simdIndex);
        // The product is kept in L1, and the Add reads its first input from L1, so these two
        // memory-constraint choices go together.
        mulOpSb.setMemConstraintsIdx(BinaryOpTdb.MEM_CONSTRAINTS_IN0_L2_IN1_L2_OUTPUT_L1);
        // Its first operand is the Mul output data, which is already at in0Log2Ml. outputUnsigned
        // applies only to this final node.
        BinaryOpExtendSb addOpSb = new BinaryOpExtendSb("addOpSb", "Add", -addIn0DeltaLog2Ml, addIn1DeltaLog2Ml, addOutDeltaLog2Ml, in0Log2Ml, betaQinfoLog2Ml, ofmapQinfoLog2Ml, outputUnsigned, mulOpSb.getOutPortData() , (SbData)input2Ph.getPortData(PlaceHolderSb.outPort), vectorExponentIndicatorOp1, 0, false, 8, simdIndex);
        addOpSb.setMemConstraintsIdx(BinaryOpTdb.MEM_CONSTRAINTS_IN0_L1_IN1_L2_OUTPUT_L2);

        sg.addNode(mulOpSb);
        sg.addNode(addOpSb);

        sg.addEdge(input0Ph, mulOpSb, new EdgeInfo(PlaceHolderSb.outPort, mulOpSb.getInPortName(0)));
        sg.addEdge(input1Ph, mulOpSb, new EdgeInfo(PlaceHolderSb.outPort, mulOpSb.getInPortName(1)));
        sg.addEdge(input2Ph, addOpSb, new EdgeInfo(PlaceHolderSb.outPort, addOpSb.getInPortName(1)));
        sg.addEdge(mulOpSb, addOpSb, new EdgeInfo(mulOpSb.getOutPortName(), addOpSb.getInPortName(0)));

        // The port map ties each outer input of the fused node to a placeholder, and the fused
        // output to the Add output. This lets NodeReplacer reconnect the surrounding edges.
        portMap.put(origNode.getInPortName(0), new Tuple2<Node, String>(input0Ph, PlaceHolderSb.inPort));
        portMap.put(origNode.getInPortName(1), new Tuple2<Node, String>(input1Ph, PlaceHolderSb.inPort));
        portMap.put(origNode.getInPortName(2), new Tuple2<Node, String>(input2Ph, PlaceHolderSb.inPort));
        portMap.put(origNode.getOutPortName(), new Tuple2<Node, String>(addOpSb, addOpSb.getOutPortName()));

        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph =  replaceNode.exec(inGraph, origNode, sg, portMap, true, true);
        // Shape inference runs after every single replacement, and its result is the graph that
        // replaceAll passes to the next call.
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;
    }

}
