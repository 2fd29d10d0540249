/*
 * For each BroadcastSizeConstriansBox in full-broadcast mode, as judged by
 * DBroadcastDummyConvertion.isFullBroadcast, puts a DuplicateElementBox in front of a copy of the
 * box and swaps both in for the original. Other boxes are left as they are. replaceAll works on a
 * copy of the graph, edits it in place box by box, and runs descriptor inference once at the end.
 */
package converter.stages.fln.broadcastfln;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newboxes.boxes.BroadcastSizeConstriansBox;
import dsp.etdmodel.newboxes.boxes.DuplicateElementBox;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class  DBroadcastDuplicateConvertion extends ConverterStage {

    public DBroadcastDuplicateConvertion() {
        super("BroadcastDuplicateConvertion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of Duplicate Broadcast ");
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

    public static NodeGraph replaceOne(NodeGraph inGraph, BroadcastSizeConstriansBox origNode){
        DTensorDesc input =  (DTensorDesc) origNode.getPortData(origNode.getInPortName());
        DTensorDesc output =  (DTensorDesc) origNode.getPortData(origNode.getOutPortName());
        boolean fullBroadCastMode = DBroadcastDummyConvertion.isFullBroadcast(input,output);
        // Only full broadcasts get the duplicate step; otherwise the graph comes back unchanged.
        if(fullBroadCastMode){
            return replaceFullBroadcastMode(inGraph,origNode);
        }else{
            return inGraph;
        }
    }

    private static NodeGraph replaceFullBroadcastMode(NodeGraph inGraph, BroadcastSizeConstriansBox origNode){
        DTensorDesc ifmap = (DTensorDesc) origNode.getInPortData(0);
        NodeGraph sg = new NodeGraph();

        int vectorExponentIndicator = 0;

        // The duplicate box takes its signedness from the input's quantization info.
        boolean unsignedMode= ifmap.getQinfo().isUnsigned();
        DuplicateElementBox duplicateElementSb = new DuplicateElementBox("duplicateElement", ifmap,1, unsignedMode,vectorExponentIndicator);
        // The original box is rebuilt from itself so it can sit behind the duplicate box in the
        // new subgraph. Its input is then placed in the L1_SDSPA memory bank.
        BroadcastSizeConstriansBox newFlnSb = new BroadcastSizeConstriansBox(origNode);
        newFlnSb.getInPortData(0).setMemInfo(new DMemInfo(MemBankNames.L1_SDSPA));

        sg.addNode(duplicateElementSb);
        sg.addNode(newFlnSb);
        // The edge targets the copy by the original's in-port name, so the copy must keep the
        // original's port names.
        sg.addEdge(duplicateElementSb,newFlnSb,new EdgeInfo(duplicateElementSb.getOutPortName(),origNode.getInPortName()));

        Map<String,Tuple2<Node,String>> portMap = new LinkedHashMap<>();
        // External input now enters the duplicate box, while the original output port maps to the
        // copy, which keeps downstream edges on the same port name.
        portMap.put(origNode.getInPortName(),new Tuple2<Node, String>(duplicateElementSb,duplicateElementSb.getInPortName()));
        portMap.put(origNode.getOutPortName(),new Tuple2<Node, String>(newFlnSb,origNode.getOutPortName()));

        NodeReplacer replaceNode = new NodeReplacer();
        // changeInGraph edits inGraph in place, so it is returned as is.
        replaceNode.changeInGraph(inGraph,origNode, sg, portMap, true,true);

        return inGraph;
    }



}
