/*
 * Lowers each BroadcastSizeConstriansSb node to one CopyAguSrcSnkSb copy block. The block's source
 * increments are zero along broadcast dimensions, so the same input elements are read again while
 * the output is written with normal strides. replaceAll collects the matching tags first, then
 * calls replaceOne for each tag, threading the graph through the loop, and runs shape inference
 * once at the end. replaceOne splices the block in with NodeReplacer.changeInGraph and returns the
 * same graph object it was given.
 */
package converter.stages.fln.broadcastfln;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.BroadcastSizeConstriansSb;
import converter.stages.sb.blocks.CopyAguSrcSnkSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.general.InferenceSb;

import dsp.common.Calc;
import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class BroadcastConvertion extends ConverterStage  {

    public BroadcastConvertion() {
        super("BroadcastConvertion");

    }
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }
    public static NodeGraph replaceAll(NodeGraph inGraph)  {

        TestOptions.getInstance().logger.info("Starting Conversion of Broadcast Fln");

        NodeGraph outGraph = new NodeGraph(inGraph);
        // Tags are collected before any replacement, so nodes added by replaceOne are not picked
        // up by this loop.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, BroadcastSizeConstriansSb.class.getSimpleName());
        for (int idx = 0; idx < foundTags.size(); idx++)  {
           BroadcastSizeConstriansSb curNode = (BroadcastSizeConstriansSb) outGraph.getNodeByTag(foundTags.get(idx));
           outGraph = replaceOne(outGraph, curNode);
        }
       NodeGraph inferedGraph =  InferenceSb.shapeInference(outGraph);

        return inferedGraph;
    }

    public static NodeGraph replaceOne(NodeGraph inGraph, BroadcastSizeConstriansSb origNode)   {
        SbData ifmap = origNode.getInPortData(0);
        SbData ofmap = origNode.getOutPortData();
        NodeGraph sg = new NodeGraph();

        List<Integer> offsetSrc = Calc.getSeries(0, 0, ifmap.getNofDim() - 1) ; // All zeros;
        List<Integer> offsetSnk = Calc.getSeries(0, 0, ofmap.getNofDim() - 1) ; // All zeros;
        List<Integer> incSrc = new ArrayList<>();
        List<Integer> incSnk = new ArrayList<>();
        int mulSrc = 1;  int mulSnk = 1;
        // dimension 0 is not handled by this AGU kernel

        for (int i = 1 ; i < ifmap.getNofDim(); i++) {
            incSnk.add(mulSnk);
            mulSnk *= ofmap.getDimSizes(i);
            if (ifmap.getDimSizes(i) == ofmap.getDimSizes(i)) {
                incSrc.add(mulSrc);
                mulSrc *= ifmap.getDimSizes(i);
            }
            else {
                incSrc.add(0);
            }
        }


        // Source and sink share the output's loop lengths for dimensions 1 onward, so the copy
        // walks every output element. The zero source increments make it revisit input data along
        // broadcast axes.
        List<Integer> legSrc = ofmap.getMant().getDimSizes().subList(1,ofmap.getMant().getNumOfDim()) ;
        List<Integer> legSnk = ofmap.getMant().getDimSizes().subList(1,ofmap.getMant().getNumOfDim()) ;
        CopyAguSrcSnkSb copyAguSb = new CopyAguSrcSnkSb("broadcast", ifmap, offsetSrc, incSrc, legSrc,
                offsetSnk, incSnk,legSnk);
        if (origNode.getParamData("fullBroadcastMode").getBoolean()) {
            copyAguSb.setMemConstraintsIdx(7);
        } else {
            copyAguSb.setMemConstraintsIdx(1);
        }
        copyAguSb.calcOutputShape();
        sg.addNode(copyAguSb);

        String portMapOutPort = CopyAguSrcSnkSb.outPort;
        ShapeBox portMapOutNode = copyAguSb;


        /* ------------------------------------------------------------ in graph - portmap -------------------------------------------------------------------------------
         */
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();
        // The original node's ports map onto the copy block's input and output, so NodeReplacer
        // can reconnect the surrounding edges to the new block.
        portMap.put(origNode.getInPortName(), new Tuple2<Node,String>(copyAguSb,CopyAguSrcSnkSb.inPort));
        portMap.put(origNode.getOutPortName(), new Tuple2<Node,String>(portMapOutNode,portMapOutPort));

        NodeReplacer replaceNode = new NodeReplacer();

        // The return value of changeInGraph is not used, and inGraph is returned unchanged as a
        // reference. The replacement therefore reaches the caller only through changes this call
        // makes to inGraph.
        replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);

       return inGraph;
    }
}
