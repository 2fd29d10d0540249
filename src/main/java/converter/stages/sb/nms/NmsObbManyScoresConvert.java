/*
 * Splits each large, multi-class FindMaxVectorSb node whose unit type is "init" into per-class
 * FindMaxVectorSb branches, in the same way as the NmsManyScoresConvert stage. The one difference
 * is that the unit type given to the new branches is read with the NmsObbUnitSb.unitTypeParam key.
 * exec logs the graph before and after replaceAll. replaceAll runs replaceOne per qualifying node
 * and then runs shape inference. replaceOne builds the split subgraph and substitutes it through
 * NodeReplacer.
 */
package converter.stages.sb.nms;

import converter.stages.ConverterStage;
import converter.stages.fln.nms.nms;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.DataHolderSb;
import converter.stages.sb.blocks.FindMaxVectorSb;
import converter.stages.sb.blocks.NmsObbUnitSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class NmsObbManyScoresConvert extends ConverterStage {

    public NmsObbManyScoresConvert() {
        super("NmsObbManyScoresConvert");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * Each replaceOne result becomes the new outGraph, so the nodes are rewritten one after
     * another on an ever-updated copy of inGraph.
     */
    public static NodeGraph replaceAll(NodeGraph inGraph)
    {
        TestOptions.getInstance().logger.info("Starting Conversion of NmsObb Many Scores units");
        NodeGraph outGraph = new NodeGraph(inGraph);
        // The tag list is a snapshot taken before any rewrite, so newly inserted per-class nodes
        // are not revisited.
        List<String> allNms = FindNode.FindNodeTagsByType(outGraph, FindMaxVectorSb.class.getSimpleName());
        for (int i = 0; i < allNms.size(); i++) {
            FindMaxVectorSb curNode = (FindMaxVectorSb) outGraph.getNodeByTag(allNms.get(i));
            // The "init" check uses the FindMaxVectorSb.unitTypeParam key, while replaceOne reads
            // the value it passes on with the NmsObbUnitSb key.
            if(curNode.getParamData(FindMaxVectorSb.unitTypeParam).getString().equals("init")){
                outGraph = replaceOne(outGraph, curNode);
            }
            TestOptions.getInstance().logger.debug("converting nms unit idx=" + i);
        }
        // Shapes are inferred over the whole rewritten graph in one pass.
        NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);
        return inferedGraph;
    }

    /**
     * Leaves the graph untouched for small or single-class nodes; otherwise it edits inGraph by
     * removing DataHolderSb children before calling NodeReplacer.
     */
    public static NodeGraph replaceOne(NodeGraph inGraph, FindMaxVectorSb origNode)
    {
        SbData scoresInSbData = (SbData)origNode.getPortData(FindMaxVectorSb.inScoresPort);
        SbData classIdxInSbData = (SbData)origNode.getPortData(FindMaxVectorSb.inClassIndxPort);
        SbData IouCondInSbData = (SbData)origNode.getPortData(FindMaxVectorSb.inIOUConditionPort);
        SbData maxVecIdxInData = (SbData)origNode.getPortData(FindMaxVectorSb.maxVecIndxPort);

        int nofClasses = scoresInSbData.getMant().getDimSizes(2); // channels

        // Below 1,048,576 total elements, or with exactly one channel, there is nothing to split,
        // and the same inGraph object is returned.
        if (scoresInSbData.getMant().getTotalSize() < 1024*1024 || nofClasses == 1){
            return inGraph;
        }

        // This value is passed to every per-class FindMaxVectorSb built in the loop.
        String unitType = origNode.getParamData(NmsObbUnitSb.unitTypeParam).toString();

        NodeGraph sg = new NodeGraph();

        // The four placeholders carry the original input data and fan out to every branch.
        PlaceHolderSb classIdxInPh = new PlaceHolderSb("classesInPh", classIdxInSbData);
        PlaceHolderSb scoresInPh = new PlaceHolderSb("scoresInPh", scoresInSbData);
        PlaceHolderSb IOUCondInPh = new PlaceHolderSb("IOUCondInPh", IouCondInSbData);
        PlaceHolderSb maxVecIdxInPh = new PlaceHolderSb("maxVecIdxInPh", maxVecIdxInData);

        // Both output concats and the filtered-score concat have nofClasses inputs, indexed by
        // class.
        ConcatSb concatMaxVecOutSb = new ConcatSb("concat_max_vector_out", 2, nofClasses, false);
        ConcatSb concatMaxClassIdxOutSb = new ConcatSb("concat_max_class_idx_out", 2, nofClasses, false);
        sg.addNode(concatMaxVecOutSb);
        sg.addNode(concatMaxClassIdxOutSb);

        ConcatSb concatSbFindMaxClassVector = new ConcatSb("concatFindMaxClassVector", 2, nofClasses, false);
        sg.addNode(concatSbFindMaxClassVector);

        // With nofClasses = 4, this builds 4 slices, 4 FindMaxVectorSb nodes and 3 DataHolderSb
        // nodes, and fills inputs 0 to 3 of each concat.
        for (int classIdx = 0; classIdx < nofClasses; classIdx++){
            SliceSb sliceSb = new SliceSb("sliceClass" + classIdx, scoresInSbData, 2, classIdx,1,1);
            FindMaxVectorSb findMaxClassVector = new FindMaxVectorSb("findMaxClassVector_classIdx" + classIdx,
                    (SbData)sliceSb.getPortData(SliceSb.outPort),
                    maxVecIdxInData,
                    classIdxInSbData,
                    IouCondInSbData,
                    unitType);

            sg.addEdge(classIdxInPh, findMaxClassVector, new EdgeInfo(PlaceHolderSb.outPort, FindMaxVectorSb.inClassIndxPort));
            sg.addEdge(IOUCondInPh, findMaxClassVector, new EdgeInfo(PlaceHolderSb.outPort, FindMaxVectorSb.inIOUConditionPort));

            sg.addEdge(maxVecIdxInPh, findMaxClassVector, new EdgeInfo(PlaceHolderSb.outPort, FindMaxVectorSb.maxVecIndxPort));

            sg.addNode(sliceSb);
            sg.addNode(findMaxClassVector);
            sg.addEdge(scoresInPh, sliceSb, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
            sg.addEdge(sliceSb, findMaxClassVector, new EdgeInfo(SliceSb.outPort, FindMaxVectorSb.inScoresPort));

            // All three outputs of a branch go to the input with the same classIdx on their
            // concat.
            sg.addEdge(findMaxClassVector, concatMaxVecOutSb, new EdgeInfo(FindMaxVectorSb.outMaxVectorPort, concatMaxVecOutSb.getInPortName(classIdx)));
            sg.addEdge(findMaxClassVector, concatMaxClassIdxOutSb, new EdgeInfo(FindMaxVectorSb.outMaxClassIndexPort, concatMaxClassIdxOutSb.getInPortName(classIdx)));
            sg.addEdge(findMaxClassVector, concatSbFindMaxClassVector, new EdgeInfo(FindMaxVectorSb.outFilteredScoredPort, concatSbFindMaxClassVector.getInPortName(classIdx)));
            // Every branch except the last one gets a holder on its filtered-score output.
            if (classIdx < nofClasses - 1) {
                // there is another iteration, need to keep filtered score intact
                DataHolderSb dataHolderSb = new DataHolderSb("dhOutFilterScore" + classIdx, (SbData)findMaxClassVector.getPortData(FindMaxVectorSb.outFilteredScoredPort));
                sg.addEdge(findMaxClassVector, dataHolderSb, new EdgeInfo(FindMaxVectorSb.outFilteredScoredPort, DataHolderSb.inPort));
            }
        }

        // Keys are the original node's port names; values name the subgraph node and port that
        // take each one over when the node is replaced.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(FindMaxVectorSb.inScoresPort, new Tuple2(scoresInPh, PlaceHolderSb.inPort));
        portMap.put(FindMaxVectorSb.inClassIndxPort, new Tuple2(classIdxInPh, PlaceHolderSb.inPort));
        portMap.put(FindMaxVectorSb.inIOUConditionPort, new Tuple2(IOUCondInPh, PlaceHolderSb.inPort));
        portMap.put(FindMaxVectorSb.maxVecIndxPort, new Tuple2(maxVecIdxInPh, PlaceHolderSb.inPort));
        portMap.put(FindMaxVectorSb.outFilteredScoredPort, new Tuple2(concatSbFindMaxClassVector, ConcatSb.outPort));
        portMap.put(FindMaxVectorSb.outMaxVectorPort, new Tuple2(concatMaxVecOutSb, ConcatSb.outPort));
        portMap.put(FindMaxVectorSb.outMaxClassIndexPort, new Tuple2(concatMaxClassIdxOutSb, ConcatSb.outPort));

        // remove the data holder attached after the orig node outputs

        for (Node children : inGraph.getChildrenConnectedToPort(origNode, FindMaxVectorSb.outMaxVectorPort)){
            // Stops after the first DataHolderSb found on the port, so at most one is removed per
            // output.
            if (children.getNodeType().equals("DataHolderSb")){
                inGraph.removeNodeAndInEdges(children);
                break;
            }
        }
        for (Node children : inGraph.getChildrenConnectedToPort(origNode, FindMaxVectorSb.outMaxClassIndexPort)){
            if (children.getNodeType().equals("DataHolderSb")){
                inGraph.removeNodeAndInEdges(children);
                break;
            }
        }

        // Only the max-vector and max-class-index concats get this, matching the two ports whose
        // holders were just removed.
        nms.addDataHolderMemAlloc(sg, concatMaxVecOutSb, ConcatSb.outPort);
        nms.addDataHolderMemAlloc(sg, concatMaxClassIdxOutSb, ConcatSb.outPort);

        NodeReplacer replaceNode = new NodeReplacer();
        // The returned graph replaces origNode with sg, and replaceAll carries on with it.
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);

        return newGraph;
    }


}
