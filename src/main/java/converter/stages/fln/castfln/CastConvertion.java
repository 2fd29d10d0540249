/*
 * Replaces every FlnSb node found in the graph with a one-node subgraph holding a CastSb built
 * from that node's cast parameters. exec writes the input graph, runs replaceAll and writes the
 * result. replaceAll collects the FlnSb tags once, then calls replaceOne for each tag in turn.
 * Each replaceOne call swaps in the CastSb, rewires the ifmap and ofmap ports to it, and reruns
 * shape inference. Each call returns a new graph, which the next call takes as its input.
 */
package converter.stages.fln.castfln;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.CastSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.CastL2P;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class CastConvertion extends ConverterStage {

    public CastConvertion()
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

        // Tags are gathered before any replacement, and each node is looked up again by tag in the
        // current graph, because every replaceOne call returns a different graph object.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());

        for (int idx = 0 ; idx < foundTags.size() ; idx++)
        {
            FlnSb curNode = (FlnSb) outGraph.getNodeByTag(foundTags.get(idx));

            // outGraph is reassigned so that each replacement builds on the graph produced by the
            // previous one.
            outGraph = replaceOne(outGraph, curNode);
        }

        return outGraph;
    }

    /**
     * Puts every input dimension index except simdIdx+1 into a single group, since the cast
     * block's SIMD index is shifted by one. For example, 4 dims with simdIdx 1 give [[0, 2, 3]].
     */
    private List<List<Integer>> getListOfUnitableDims(Shape inDims, int simdIdx)
    {
        List<Integer> unitableList = new ArrayList<Integer>();
        for (int i =0;i<inDims.getNumOfDim();i++)
        {
            // the cast block gets the SIMD index shifted by one
            if ( i != simdIdx+1)
            {
                unitableList.add(i);
            }
        }
        List<List<Integer>> listOfUnitableDims = new ArrayList<List<Integer>> ();
        listOfUnitableDims.add(unitableList);
        return listOfUnitableDims;
    }
    /**
     * Returns every dimension index from 0 to getNumOfDim()-1 regardless of simdIdx. For example,
     * 3 dims give [0, 1, 2].
     */
    private List<Integer> getListOfSliceableDims(Shape inDims, int simdIdx)
    {
        List<Integer> sliceableList = new ArrayList<Integer>();
        for (int i =0;i<inDims.getNumOfDim();i++)
        {
            sliceableList.add(i);
        }
        return sliceableList;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode)
    {
        // Every cast setting comes from the FlnSb's parameters by name, and each is read as an int
        // or a boolean.
        int expIn = origNode.getParamData("expin").getInt();
        int expOut = origNode.getParamData("expout").getInt();
        int castThHigh = origNode.getParamData("castThHighName").getInt();
        int castThLow = origNode.getParamData("castThLowName").getInt();
        boolean outputUnsigned = origNode.getParamData("outputUnsigned").getBoolean();
        int simdIndex = origNode.getParamData("simdOutIdx").getInt();
        int outputSimdDimSizeName = origNode.getParamData("simdOutPhySize").getInt();
        int simdOut = origNode.getParamData("simdOutSize").getInt();
        boolean vectorExp = origNode.getParamData("vectorExp").getBoolean();

        SbData ifmap = (SbData)  origNode.getPortData(CastL2P.ifmapName);
        SbData ofmap = (SbData)  origNode.getPortData(CastL2P.ofmapName);


        NodeGraph sg = new NodeGraph();

        // The SIMD index passed to the CastSb is simdIndex+1, the same shift that
        // getListOfUnitableDims applies.
        CastSb cast = new CastSb(
                "cast",
                expIn, expOut,
                outputUnsigned,
                outputSimdDimSizeName,
                simdIndex+1, simdOut,
                castThLow, castThHigh, vectorExp);

        // The unitable and sliceable dims and the input shape before slicing all come from the
        // ifmap mantissa shape, while the output shape comes from the ofmap mantissa shape.
        cast.setListOfUnitableDims(getListOfUnitableDims(ifmap.mant, simdIndex));
        cast.setListOfSliceableDims(getListOfSliceableDims(ifmap.mant, simdIndex));
        cast.setInputShapeBeforeSlices(ifmap.mant.getDimSizes());
        cast.setOutputShapeBeforeSlices(ofmap.mant.getDimSizes());

        sg.addNode(cast);

        // The map ties each of the FlnSb's port names to the CastSb and the port that replaces it,
        // so that NodeReplacer can reconnect the outside edges.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();
        portMap.put(CastL2P.ifmapName, new Tuple2<Node, String>(cast, cast.getInPortName()));
        portMap.put(CastL2P.ofmapName, new Tuple2<Node, String>(cast, cast.getOutPortName()));

        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);
        // Shape inference runs on the whole graph after each replacement, so that later lookups
        // see updated port shapes.
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;

    }

}
