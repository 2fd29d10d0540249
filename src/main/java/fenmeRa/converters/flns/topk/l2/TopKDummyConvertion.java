/*
 * Replaces each FlnSb node in the graph with a single TopK1DSb block, building the result on a new
 * graph made from the input. replaceAll gathers the FlnSb tags once and calls replaceOne for each,
 * and every returned graph feeds the next lookup. replaceOne reads the input and output SbData and
 * the kSize and simdInLogicSize parameters. It builds the block with dimension 1 kept out of
 * slicing and uniting, binds its ports to the original port data, swaps it in and reruns shape
 * inference.
 */
package fenmeRa.converters.flns.topk.l2;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.TopK1DSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.TopKL2P;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class TopKDummyConvertion extends ConverterStage {

    public TopKDummyConvertion(){
        super("TopKConvertion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {

        writeInGraph(inGraph);
        NodeGraph outGraph;

        outGraph = replaceAll(inGraph);

        writeOutGraph(outGraph);

        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph inGraph){
        TestOptions.getInstance().logger.info("Starting Convertion of Top1DK Fln");

        NodeGraph outGraph = new NodeGraph(inGraph);

        // Tags are gathered before the loop, so nodes added by a replacement are not visited.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
        for( String tag: foundTags)
        {
            FlnSb curNode = (FlnSb)outGraph.getNodeByTag(tag);
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode){
        NodeGraph sg = new NodeGraph();
        SbData input = (SbData) origNode.getPortData(TopKL2P.ifmapName);
        SbData output = (SbData) origNode.getPortData(TopKL2P.ofmapName);
        int  kSize = origNode.getParamData("kSize").getInt();
        int simdInLogicSize =  origNode.getParamData("simdInLogicSize").getInt();
        int kDim = 1;

        TopK1DSb top1dKSb = new TopK1DSb("topK1DSb", input,
                kSize, simdInLogicSize);

        // The shapes before slicing come from the dimension sizes of each SbData's mant field.
        top1dKSb.setInputShapeBeforeSlices(input.mant.getDimSizes());
        top1dKSb.setOutputShapeBeforeSlices(output.mant.getDimSizes());
        // The original node's whole parameter set is carried to the new block, not only the two
        // values read above.
        top1dKSb.setParamData(origNode.getParams());
        top1dKSb.setListOfSliceableDimsAllBut1Dim(kDim);
        top1dKSb.setListOfUnitableDimsAllBut1Dim(kDim);

        sg.addNode(top1dKSb);

        // Assign top-K Sb Input port
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        // Before the subgraph is inserted, the new block's ports are set to the same SbData
        // objects as the original node's ports.
        top1dKSb.setInPort(top1dKSb.getInPortName(0), ((SbData) origNode.getPortData(TopKL2P.ifmapName)));
        portMap.put(network.parser.logicToPhysical.flnL2P.common.TopKL2P.ifmapName, new Tuple2<>(top1dKSb, top1dKSb.getInPortName(0)));

        top1dKSb.setOutPort(top1dKSb.getOutPortName(), ((SbData) origNode.getPortData(TopKL2P.ofmapName)));
        portMap.put(network.parser.logicToPhysical.flnL2P.common.TopKL2P.ofmapName, new Tuple2<>(top1dKSb, top1dKSb.getOutPortName()));

        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);
        // Shape inference runs over the whole replaced graph after each swap.
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;
    }

}
