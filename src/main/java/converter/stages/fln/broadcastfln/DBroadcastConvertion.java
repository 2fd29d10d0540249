/*
 * Lowers each BroadcastSizeConstriansBox into one CopyAguSrcSnkBox that walks the output shape on
 * both sides. It reads the input with a stride of zero along broadcast dimensions, so the same
 * elements are copied again. replaceAll finds the boxes by type name in a copy of the graph,
 * replaces them one at a time in place, and runs descriptor inference once on the result.
 */
package converter.stages.fln.broadcastfln;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.boxes.BroadcastSizeConstriansBox;
import dsp.etdmodel.newboxes.boxes.CopyAguSrcSnkBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class DBroadcastConvertion extends ConverterStage {

    public DBroadcastConvertion() {
        super("BroadcastConvertion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of Broadcast Fln");
        NodeGraph outGraph = new NodeGraph(inGraph);
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, BroadcastSizeConstriansBox.class.getSimpleName());
        //For each node find its tag and replace it
        for (int idx = 0; idx < foundTags.size(); idx++) {
            BroadcastSizeConstriansBox curNode = (BroadcastSizeConstriansBox) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }
        NodeGraph inferedGraph = InferenceBoxes.descInference(outGraph);
        return inferedGraph;
    }

    public static NodeGraph replaceOne(NodeGraph inGraph, BroadcastSizeConstriansBox origNode) {
        DTensorDesc ifmap = (DTensorDesc) origNode.getInPortData(0);
        DTensorDesc ofmap = origNode.getOutPortData();

        NodeGraph sg = new NodeGraph();

        List<Integer> offsetSrc = Calc.getSeries(0,0,ifmap.getShape().size());
        List<Integer> offsetSnk = Calc.getSeries(0,0,ofmap.getShape().size());
        List<Integer> incSrc = new ArrayList<>();
        List<Integer> incSnk = new ArrayList<>();
        int mulSrc = 1;
        int mulSnk = 1;
        // Dim 0 is the fastest, since strides build up from index 0. For example, input [4,1,3]
        // and output [4,5,3] give incSnk [1,4,20] and incSrc [1,0,4]; the broadcast dim gets 0 and
        // does not grow mulSrc. Both shapes are indexed up to the input's rank, so the output must
        // have at least that rank.
        for (int i =0; i < ifmap.getShape().size(); i++){
            incSnk.add(mulSnk);
            mulSnk *= ofmap.getShape().get(i);
            if (ifmap.getShape().get(i).equals(ofmap.getShape().get(i))){
                incSrc.add(mulSrc);
                mulSrc *= ifmap.getShape().get(i);
            }
            else{
                incSrc.add(0);
            }
        }

        // Both lengths are the output shape, so source and sink step through the same number of
        // elements in each dim.
        List<Integer> legSrc = ofmap.getShape();
        List<Integer> legSnk = ofmap.getShape();

        CopyAguSrcSnkBox copyAguSb = new CopyAguSrcSnkBox("broadcast", ifmap, offsetSrc, incSrc, legSrc, offsetSnk, incSnk, legSnk);
        // The new box keeps the original output's logical info.
        copyAguSb.getOutPort().setLogicInfo(origNode.getOutPortData().getLogicInfo());
        sg.addNode(copyAguSb);

        String portMapOutPort = copyAguSb.getOutPortName();
        CopyAguSrcSnkBox box = copyAguSb;

        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        // Both original ports map to the copy box, which is the only node in the subgraph and so
        // serves as both its in end and its out end.
        portMap.put(origNode.getInPortName(),new Tuple2<Node, String>(copyAguSb,copyAguSb.getInPortName()));
        portMap.put(origNode.getOutPortName(),new Tuple2<Node, String>(box,portMapOutPort));

        NodeReplacer replaceNode = new NodeReplacer();
        // changeInGraph edits inGraph in place, so the same graph object is returned.
        replaceNode.changeInGraph(inGraph,origNode, sg, portMap, true,true);
        return inGraph;
    }
}
