/*
 * Replaces every FullyConnectedSb node with a subgraph that splits its coefficients along
 * dimension 4 into groups of at most two, runs one FullyConnectedSb per group on a shared copy of
 * the input, and concatenates the group outputs along dimension 3. replaceAll works on a copy of
 * the graph and calls replaceOne once for each node found. Each call returns a new graph, with the
 * node spliced out by NodeReplacer and shapes re-inferred.
 */
package converter.stages.sb.conv;

import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.blocks.FullyConnectedSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.Calc;
import dsp.common.SbData;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class ConvFC16Ch {

    public static NodeGraph replaceAll(NodeGraph inGraph) {
        NodeGraph outGraph = new NodeGraph(inGraph);
        Class<FullyConnectedSb> clsToSearch = FullyConnectedSb.class;
        List<Node> foundNodes = FindNode.FindNodeByClass( outGraph, clsToSearch );
        for (int idx = 0; idx < foundNodes.size(); idx++) {
            // The node is looked up by tag in the latest graph, because outGraph is replaced after
            // every replaceOne call while the found list came from the graph before any
            // replacement.
            FullyConnectedSb curNode = (FullyConnectedSb) outGraph.getNodeByTag(foundNodes.get(idx).getTag());
            outGraph = replaceOne( outGraph, curNode );
        }
        return outGraph;
    }

    public static NodeGraph replaceOne(NodeGraph inGraph, FullyConnectedSb origFC) {
        SbData ifmap = (SbData) origFC.getPortData(FullyConnectedSb.inPort );
        SbData coeff = (SbData) origFC.getPortData(FullyConnectedSb.coeffPort );
        // Number of two-channel groups, rounded up: a dimension-4 size of 5 gives ceil(2.5) = 3
        // groups, and a size of 4 gives 2.
        int nofActivations = (int) Math.ceil(coeff.getMant().getDimSizes(4) / 2.0);

        NodeGraph sg = new NodeGraph();

        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap );
        PlaceHolderSb coeffPh = new PlaceHolderSb("coeffPh", coeff );

        ConcatSb concatOfmap = new ConcatSb("concatOch", 3, nofActivations, true );

        sg.addNode( coeffPh );
        sg.addNode( ifmapPh );
        sg.addNode(concatOfmap);

        // One copy node, built with two all-zero lists and one all-false list as long as the input
        // rank, feeds the input port of every group node.
        CopyZpSb copyRegular = new CopyZpSb( "copyRegular", Calc.getConstList(ifmap.getNofDim(),
                0), Calc.getConstList(ifmap.getNofDim(), 0), Calc.getConstList(ifmap.getNofDim(), false),
                ifmap );
        copyRegular.setMemConstraintsIdx( 2 );
        sg.addNode(copyRegular);
        sg.addEdge(ifmapPh, copyRegular, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));

        // The last group takes the remaining channels: with 5 channels the groups start at 0, 2
        // and 4 with sizes 2, 2 and 1, and with 4 channels both groups have size 2.
        int lastCoutSplit = coeff.getDimSizes(4) % 2 == 0 ? 2 : 1;
        // The decomposition table is copied to each group node only when the original node has
        // one.
        boolean isDecompCoeff = origFC.getParams().containsKey("coeffDecompLut");
        for( int ochGrpIdx = 0 ; ochGrpIdx < nofActivations ; ochGrpIdx++ ){
            String coeffSliceTag = "coeffChGrp" + ochGrpIdx;
            SliceSb coeffSlice = new SliceSb( coeffSliceTag, coeff, 4, ochGrpIdx * 2, 1, ochGrpIdx == (nofActivations - 1) ? lastCoutSplit : 2);

            String curConvTag = "convFCChGrp" + ochGrpIdx;
            FullyConnectedSb curFC = new FullyConnectedSb( curConvTag );
            if (isDecompCoeff) {
                curFC.setParamData("coeffDecompLut", origFC.getParamData("coeffDecompLut") );
            }
            sg.addNode(coeffSlice);
            sg.addNode(curFC);
            sg.addEdge(coeffPh, coeffSlice, new EdgeInfo(PlaceHolderSb.outPort,
                    SliceSb.inPort));
            sg.addEdge(copyRegular, curFC, new EdgeInfo(CopyZpSb.outPort,
                    FullyConnectedSb.inPort));
            sg.addEdge(coeffSlice, curFC, new EdgeInfo(SliceSb.outPort,
                    FullyConnectedSb.coeffPort));
            // Group ochGrpIdx feeds concat input ochGrpIdx, so outputs keep channel order and each
            // of the nofActivations concat inputs is filled once.
            sg.addEdge(curFC, concatOfmap, new EdgeInfo(FullyConnectedSb.outPort,
                    (String) concatOfmap.getInPortNames().get(ochGrpIdx)));
        }
        // Maps each port of the replaced node to the subgraph node and port that takes over its
        // edges: both inputs go to placeholders, and the output comes from the concat.
        Map<String, Tuple2<Node,String>> portMap = new LinkedHashMap<>();
        portMap.put( FullyConnectedSb.inPort, new Tuple2(ifmapPh, PlaceHolderSb.inPort ));
        portMap.put( FullyConnectedSb.coeffPort, new Tuple2(coeffPh, PlaceHolderSb.inPort ));
        portMap.put( FullyConnectedSb.outPort, new Tuple2(concatOfmap, ConcatSb.outPort) );
        NodeReplacer replaceNode = new NodeReplacer( );
        NodeGraph newGraph = replaceNode.exec(inGraph, origFC, sg, portMap);
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;
    }
}
