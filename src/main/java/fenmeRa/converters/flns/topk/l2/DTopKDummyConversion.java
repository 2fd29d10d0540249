/*
 * Replaces each FlnBox node in the graph with a single TopK1DBox. replaceAll collects the FlnBox
 * tags once, then calls replaceOne for each tag. Each replacement returns a new graph, and the
 * next lookup and swap are made on that graph. replaceOne reads the ifmap and ofmap descriptors
 * and the kSize parameter, keeps dimension 0 out of slicing, wires the box to the original port
 * names and reruns descriptor inference.
 */
package fenmeRa.converters.flns.topk.l2;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newboxes.boxes.TopK1DBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.TopKL2P;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class DTopKDummyConversion extends ConverterStage {

    public DTopKDummyConversion(){
        super("TopKConversion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {

        // The base stage's writeInGraph and writeOutGraph receive the graph before and after the
        // conversion.
        writeInGraph(inGraph);
        NodeGraph outGraph;

        outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    private NodeGraph replaceAll(NodeGraph inGraph){
        TestOptions.getInstance().logger.info("Starting Conversion of Top1DK Fln");

        NodeGraph outGraph = new NodeGraph(inGraph);

        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnBox.class.getSimpleName());
        for( String tag: foundTags)
        {
            FlnBox curNode = (FlnBox)outGraph.getNodeByTag(tag);
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    private NodeGraph replaceOne(NodeGraph inGraph, FlnBox origNode){
        DTensorDesc ifmap = (DTensorDesc) origNode.getPortData(TopKL2P.ifmapName);
        DTensorDesc ofmap = (DTensorDesc) origNode.getPortData(TopKL2P.ofmapName);
        // kSize is read from the node's parameters; kDim 0 is the one dimension that
        // listOfSliceableDims leaves out.
        int kSize = origNode.getParamData("kSize").getInt();
        int kDim = 0;

        TopK1DBox topK1DBox = new TopK1DBox("topK1DBox", ifmap, kSize);

        topK1DBox.setInputShapeBeforeSlices(ifmap.getShape());
        topK1DBox.setOutputShapeBeforeSlices(ofmap.getShape());

        List<Integer> sliceableDims =listOfSliceableDims( ifmap.getShape().size(), kDim );

        topK1DBox.setListOfSliceableDims(sliceableDims);
        // The unitable dimensions are the same indices wrapped as one group: a list whose single
        // element is the sliceable list.
        topK1DBox.setListOfUnitableDims(  new ArrayList<>( List.of(sliceableDims)));

        NodeGraph sg = new NodeGraph();
        sg.addNode(topK1DBox);

        // Assign top-K box input port
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(network.parser.logicToPhysical.flnL2P.common.TopKL2P.ifmapName, new Tuple2<>(topK1DBox, topK1DBox.getInPortName(0)));

        //Assign top-K box outport
        portMap.put(network.parser.logicToPhysical.flnL2P.common.TopKL2P.ofmapName, new Tuple2<>(topK1DBox, topK1DBox.getOutPortName()));

        NodeReplacer replaceNode = new NodeReplacer();
        // NodeReplacer puts the one-node subgraph in place of origNode and links the original
        // ifmap and ofmap port names to the box ports given in portMap.
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);
        NodeGraph inferedGraph = InferenceBoxes.descInference(newGraph);
        return inferedGraph;
    }

    /**
     * Returns every index from 0 to numOfDims - 1 except kDimIdx, in ascending order; for example,
     * 3 dimensions with kDimIdx 0 give [1, 2]. Zero dimensions give an empty list, and an index
     * outside the range removes nothing.
     */
    private List<Integer> listOfSliceableDims(int numOfDims,int kDimIdx) {
        List<Integer> dimsList = new ArrayList<>();
        for (int i = 0; i < numOfDims; i++) {
            if (i!=kDimIdx)
                dimsList.add(i);
        }
        return dimsList;
    }

}
