/*
 * Replaces every FlnBox node in the graph with a one-node subgraph holding a CastBox built from
 * DTensorDesc port descriptors. The flow matches CastConvertion: tags are collected once, each
 * node is replaced in turn on the latest graph, and inference runs after each replacement. Here
 * the inference is descriptor inference, the SIMD index comes from the ofmap descriptor without a
 * shift, and only the two cast thresholds are read from node parameters. The stage name given to
 * the base class is the same one CastConvertion uses.
 */
package converter.stages.fln.castfln;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.boxes.CastBox;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.DCastL2P;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class DCastConvertion extends ConverterStage {

    public DCastConvertion()
    {
        super("CastConvertion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {

        writeInGraph(inGraph);

        NodeGraph outGraph = replaceAll(inGraph);

        writeOutGraph(outGraph);

        return outGraph;
    }


    public NodeGraph replaceAll(NodeGraph inGraph)
    {
        TestOptions.getInstance().logger.info("Starting Conversion of Cast Fln");

        NodeGraph outGraph = new NodeGraph(inGraph);

        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnBox.class.getSimpleName());

        for (int idx = 0 ; idx < foundTags.size() ; idx++)
        {
            // Each node is fetched by tag from the current outGraph, because every replaceOne call
            // returns a new graph.
            FlnBox curNode = (FlnBox) outGraph.getNodeByTag(foundTags.get(idx));

            outGraph = replaceOne(outGraph, curNode);
        }

        return outGraph;
    }

    /**
     * Puts every dimension except simdIdx itself into one group, with no +1 shift. For example, 3
     * dims with simdIdx 2 give [[0, 1]].
     */
    private List<List<Integer>> getListOfUnitableDims(List<Integer> inDims, int simdIdx)
    {
        List<Integer> unitableList = new ArrayList<Integer>();
        for (int i =0;i<inDims.size();i++)
        {
            if (i != simdIdx)
            {
                unitableList.add(i);
            }
        }
        List<List<Integer>> listOfUnitableDims = new ArrayList<List<Integer>> ();
        listOfUnitableDims.add(unitableList);
        return listOfUnitableDims;
    }
    /**
     * Returns every index of inDims whatever simdIdx is. For example, a shape of size 4 gives [0,
     * 1, 2, 3].
     */
    private List<Integer> getListOfSliceableDims(List<Integer> inDims, int simdIdx)
    {
        List<Integer> sliceableList = new ArrayList<Integer>();
        for (int i =0;i<inDims.size();i++)
        {
            sliceableList.add(i);
        }
        return sliceableList;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, FlnBox origNode)
    {
        // Only the thresholds come from named parameters, while the SIMD size and index come from
        // the ofmap descriptor.
        int castThHigh = origNode.getParamData("castThHighName").getInt();
        int castThLow = origNode.getParamData("castThLowName").getInt();

        DTensorDesc ifmap = (DTensorDesc)  origNode.getPortData(DCastL2P.ifmapName);
        DTensorDesc ofmap = (DTensorDesc)  origNode.getPortData(DCastL2P.ofmapName);

        NodeGraph sg = new NodeGraph();

        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();
        // The first SIMD dim of the ofmap serves both as the CastBox's SIMD index and as the dim
        // kept out of the unitable group.
        int simdIndex = ofmap.getSimdFirstDim();
        CastBox cast = new CastBox(
                "cast",
                ifmap,
                ofmap.getSimdSize(),
                ofmap.getSimdFirstDim(),
                castThLow, castThHigh);

        cast.setListOfUnitableDims(getListOfUnitableDims(ifmap.getShape(), simdIndex));
        cast.setListOfSliceableDims(getListOfSliceableDims(ifmap.getShape(), simdIndex));
        // The shapes before slicing are the ifmap and ofmap descriptor shapes, taken before any
        // later reshape or slice stage.
        cast.setInputShapeBeforeSlices(ifmap.getShape());
        cast.setOutputShapeBeforeSlices(ofmap.getShape());

        sg.addNode((Node) cast);


        // Each FlnBox port name maps to the CastBox and its replacement port. CastBox is cast to
        // Node, since the graph API works with Node.
        portMap.put(DCastL2P.ifmapName, new Tuple2<Node, String>((Node) cast, cast.getInPortName()));
        portMap.put(DCastL2P.ofmapName, new Tuple2<Node, String>((Node) cast, cast.getOutPortName()));

        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, (Node) origNode, sg, portMap, true, true);
        // Descriptor inference reruns on the whole graph after each replacement.
        NodeGraph inferedGraph = InferenceBoxes.descInference(newGraph);
        return inferedGraph;

    }

}
