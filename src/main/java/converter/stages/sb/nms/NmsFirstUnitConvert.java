/*
 * Rewrites every NmsUnitSb node of a graph into a subgraph of smaller blocks, then runs shape
 * inference over the whole result. exec hands the graph to writeInGraph, converts it with
 * replaceAll and hands the result to writeOutGraph. replaceAll collects the unit tags once and
 * calls replaceOne for each of them. replaceOne builds the blocks from the unit's own port data,
 * wires them into a new graph, maps the unit's ports onto inner nodes and splices the subgraph in
 * place of the unit. The input graph object is changed in place and returned.
 */
package converter.stages.sb.nms;

import converter.stages.ConverterStage;
import converter.stages.fln.nms.nms;
import converter.stages.sb.blocks.BestElementSb;
import converter.stages.sb.blocks.FindMaxVector2ndSb;
import converter.stages.sb.blocks.FindMaxVectorSb;
import converter.stages.sb.blocks.InterSTwoLinesSb;
import converter.stages.sb.blocks.MaxVecPrepSb;
import converter.stages.sb.blocks.NmsUnitSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.blocks.ThrIOUValueSb;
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

/**
 * A converter stage whose only stage-specific work is the NmsUnitSb replacement below.
 */
public class NmsFirstUnitConvert extends ConverterStage {

    /**
     * The stage is named after the class's simple name, passed to the superclass.
     */
    public NmsFirstUnitConvert() {
        super(NmsFirstUnitConvert.class.getSimpleName());
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        // The input graph and the converted graph are passed to writeInGraph and writeOutGraph on
        // either side of the conversion.
        writeInGraph(inGraph);
        NodeGraph outGraph = NmsFirstUnitConvert.replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * The tags are gathered before the loop and each node is looked up again by tag in the current
     * graph. Because replaceOne returns the graph it was given, outGraph remains the same object
     * throughout. With no units the loop is skipped, but shape inference still runs.
     */
    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of Nms units");
        NodeGraph outGraph = inGraph;
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, NmsUnitSb.class.getSimpleName());
        for(int idx=0; idx<foundTags.size(); idx++) {
            NmsUnitSb curNode = (NmsUnitSb) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
            TestOptions.getInstance().logger.debug("converting nms unit idx=" + idx);
        }

        // Inference runs once, after all units have been replaced, rather than after each
        // replacement.
        NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);
        return inferedGraph;
    }

    /**
     * Reads the unit's port data and parameters, builds the replacement subgraph sg, then calls
     * NodeReplacer to swap origNode for sg inside inGraph. Returns inGraph itself, not a copy.
     */
    public static NodeGraph replaceOne(NodeGraph inGraph, NmsUnitSb origNode) {

        // get in/Out variables
        SbData boxesInSbData = (SbData)origNode.getPortData(NmsUnitSb.inBoxesPort);
        // Each new block is constructed from these same SbData objects, so the inner blocks start
        // with the unit's port data.
        SbData scoresInSbData = (SbData)origNode.getPortData(NmsUnitSb.inScoresPort);
        SbData classIdxInSbData = (SbData)origNode.getPortData(NmsUnitSb.inClassesIndexPort);
        SbData IOUCondInSbData = (SbData)origNode.getPortData(NmsUnitSb.inIOUConditionVecPort);
        SbData maxScoresInSbData = (SbData)origNode.getPortData(NmsUnitSb.inMaxScoresVecPort);
        SbData const0InSbData = (SbData)origNode.getPortData(NmsUnitSb.inConst0Port);
        SbData maxVecIdxData = (SbData)origNode.getPortData(NmsUnitSb.inMaxVecIdxPort);
        SbData maxElIData = (SbData)origNode.getPortData(NmsUnitSb.inMaxElIPort);
        SbData sqrData = (SbData)origNode.getPortData(NmsUnitSb.inSqrPort);
        // The integer threshold is passed only to ThrIOUValueSb.
        int thrIOU = origNode.getParamData(NmsUnitSb.inThrIOUParam).getInt();
        // unitType is passed to three of the blocks. The "init" check further down reads the same
        // parameter through getString instead.
        String unitType = origNode.getParamData(NmsUnitSb.unitTypeParam).toString();

        NodeGraph sg = new NodeGraph();
        // There is one placeholder for each input port of the unit. portMap later routes each
        // outer input into that placeholder's inPort, and the placeholder's outPort feeds the
        // inner blocks.
        PlaceHolderSb boxesInPh = new PlaceHolderSb("boxesInPh", boxesInSbData);//placeHolderSb
        PlaceHolderSb scoresInPh = new PlaceHolderSb("scoresInPh", scoresInSbData);//placeHolderSb
        PlaceHolderSb classIdxInPh = new PlaceHolderSb("classIdxInPh", classIdxInSbData);//placeHolderSb
        PlaceHolderSb IOUCondInPh = new PlaceHolderSb("IOUCondInPh", IOUCondInSbData);//placeHolderSb
        PlaceHolderSb maxScoresInPh = new PlaceHolderSb("maxScoresInPh", maxScoresInSbData);//placeHolderSb
        PlaceHolderSb const0InPh = new PlaceHolderSb("const0InPh", const0InSbData);//placeHolderSb
        PlaceHolderSb maxVecIdxPh = new PlaceHolderSb("maxVecIdxPh", maxVecIdxData);//placeHolderSb
        PlaceHolderSb maxElIPh = new PlaceHolderSb("maxElIPh", maxElIData);//placeHolderSb
        PlaceHolderSb sqrPh = new PlaceHolderSb("sqrPh", sqrData);//placeHolderSb

        // This is the first block of the chain, fed by the scores, maximum-vector index, class
        // indices and IOU condition.
        FindMaxVectorSb findMaxClassVector = new FindMaxVectorSb("findMaxClassVector", scoresInSbData, maxVecIdxData, classIdxInSbData, IOUCondInSbData, unitType);

        // Consumes the max-vector output data of findMaxClassVector together with the max-element
        // index, max scores and class indices.
        BestElementSb bestEl = new BestElementSb("BestElement", (SbData)findMaxClassVector.getPortData(FindMaxVectorSb.outMaxVectorPort), maxElIData, maxScoresInSbData, classIdxInSbData, unitType);

        // Takes bestEl's max element as its scores. const0 fills both remaining inputs, matching
        // the two const0 edges below. Its ports are addressed with FindMaxVectorSb's port
        // constants.
        FindMaxVector2ndSb findMaxScoreVector = new FindMaxVector2ndSb("findMaxScoreVector", (SbData)bestEl.getPortData(BestElementSb.outMaxElementPort), const0InSbData, const0InSbData, unitType);

        // Gathers the class index from both max-vector blocks, bestEl's element index, sqr and the
        // boxes. Its max-coordinate output feeds both max slices.
        MaxVecPrepSb maxVecPrep = new MaxVecPrepSb("MaxVecPrep", (SbData)findMaxScoreVector.getPortData(FindMaxVectorSb.outMaxClassIndexPort), (SbData)findMaxClassVector.getPortData(FindMaxVectorSb.outMaxClassIndexPort), (SbData)bestEl.getPortData(BestElementSb.outMaxElementIndexPort), sqrData, boxesInSbData);

        // sliceX and sliceY take the same boxes with identical arguments except the fourth, which
        // is 0 for X and 1 for Y.
        SliceSb sliceX = new SliceSb("sliceX", boxesInSbData, 3, 0, 2, 2);
        SliceSb sliceY = new SliceSb("sliceY", boxesInSbData, 3, 1, 2, 2);

        // Slices the selected coordinate the same way. The third argument here is 2, against 3 for
        // the box slices.
        SliceSb sliceMaxScoreX = new SliceSb("sliceMaxScoreX", (SbData)maxVecPrep.getPortData(MaxVecPrepSb.outMaxCordinatePort), 2, 0, 2, 2);
        SliceSb sliceMaxScoreY = new SliceSb("sliceMaxScoreY", (SbData)maxVecPrep.getPortData(MaxVecPrepSb.outMaxCordinatePort), 2, 1, 2, 2);

        // in this phase X and Y separately.

        InterSTwoLinesSb interOfAxisX = new InterSTwoLinesSb("interOfAxisX", (SbData)sliceX.getPortData(SliceSb.outPort), (SbData)sliceMaxScoreX.getPortData(SliceSb.outPort));
        // Each axis gets its own intersection block. X feeds ThrIOUValueSb's length port and Y
        // feeds its height port.
        InterSTwoLinesSb interOfAxisY = new InterSTwoLinesSb("interOfAxisY", (SbData)sliceY.getPortData(SliceSb.outPort), (SbData)sliceMaxScoreY.getPortData(SliceSb.outPort));

        // Combines both axis intersections with sqr and maxVecPrep's max-sqr output under the
        // threshold, producing the new IOU condition vector.
        ThrIOUValueSb thrIOUValue = new ThrIOUValueSb("thrIOUValue", (SbData)interOfAxisX.getPortData(InterSTwoLinesSb.outIntersectionPort), (SbData)interOfAxisY.getPortData(InterSTwoLinesSb.outIntersectionPort), sqrData, (SbData)maxVecPrep.getPortData(MaxVecPrepSb.outMaxSQRPort), thrIOU);

        // Every node is added to sg before any edge refers to it.
        sg.addNode(boxesInPh);
        sg.addNode(scoresInPh);
        sg.addNode(classIdxInPh);
        sg.addNode(IOUCondInPh);
        sg.addNode(maxScoresInPh);
        sg.addNode(const0InPh);
        sg.addNode(maxVecIdxPh);
        sg.addNode(maxElIPh);
        sg.addNode(sqrPh);

        sg.addNode(findMaxClassVector);
        sg.addNode(bestEl);
        sg.addNode(findMaxScoreVector);
        sg.addNode(maxVecPrep);
        sg.addNode(sliceX);
        sg.addNode(sliceY);
        sg.addNode(sliceMaxScoreX);
        sg.addNode(sliceMaxScoreY);
        sg.addNode(interOfAxisX);
        sg.addNode(interOfAxisY);
        sg.addNode(thrIOUValue);

        // The edges repeat the data flow already passed into the constructors above. Rewiring one
        // without the other leaves the two out of step.
        sg.addEdge(scoresInPh, findMaxClassVector, new EdgeInfo(PlaceHolderSb.outPort, FindMaxVectorSb.inScoresPort));
        sg.addEdge(IOUCondInPh, findMaxClassVector, new EdgeInfo(PlaceHolderSb.outPort, FindMaxVectorSb.inIOUConditionPort));
        sg.addEdge(classIdxInPh, findMaxClassVector, new EdgeInfo(PlaceHolderSb.outPort, FindMaxVectorSb.inClassIndxPort));

        sg.addEdge(findMaxClassVector, bestEl, new EdgeInfo(FindMaxVectorSb.outMaxVectorPort, BestElementSb.inMaxVectorPort));
        sg.addEdge(findMaxClassVector, maxVecPrep, new EdgeInfo(FindMaxVectorSb.outMaxClassIndexPort, MaxVecPrepSb.inMaxVectorIndexPort));

        // The maximum-vector index reaches findMaxClassVector only through this edge and the
        // constructor argument.
        sg.addEdge(maxVecIdxPh, findMaxClassVector, new EdgeInfo(PlaceHolderSb.outPort, FindMaxVectorSb.maxVecIndxPort));

        sg.addEdge(bestEl, maxVecPrep, new EdgeInfo(BestElementSb.outMaxElementIndexPort, MaxVecPrepSb.inMaxElementIndexPort));

        sg.addEdge(maxScoresInPh, bestEl, new EdgeInfo(PlaceHolderSb.outPort, BestElementSb.inMaxScoresPort));

        sg.addEdge(classIdxInPh, bestEl, new EdgeInfo(PlaceHolderSb.outPort, BestElementSb.inClassIndxPort));

        sg.addEdge(maxElIPh, bestEl, new EdgeInfo(PlaceHolderSb.outPort, BestElementSb.inMaxElIPort));
        // The one const0 placeholder drives two ports of findMaxScoreVector.
        sg.addEdge(const0InPh, findMaxScoreVector, new EdgeInfo(PlaceHolderSb.outPort, FindMaxVectorSb.inIOUConditionPort));

        sg.addEdge(const0InPh, findMaxScoreVector, new EdgeInfo(PlaceHolderSb.outPort, FindMaxVectorSb.inClassIndxPort));

        sg.addEdge(bestEl, findMaxScoreVector, new EdgeInfo(BestElementSb.outMaxElementPort, FindMaxVectorSb.inScoresPort));

        sg.addEdge(boxesInPh, sliceX, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

        sg.addEdge(boxesInPh, sliceY, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
        
        // maxVecPrep receives a class index from each max-vector block, on two different input
        // ports.
        sg.addEdge(findMaxScoreVector, maxVecPrep, new EdgeInfo(FindMaxVectorSb.outMaxClassIndexPort, MaxVecPrepSb.inMaxClassIndexPort));

        // The raw boxes also reach maxVecPrep, in addition to the two slices.
        sg.addEdge(boxesInPh, maxVecPrep, new EdgeInfo(PlaceHolderSb.outPort, MaxVecPrepSb.inCordinatePort));

        sg.addEdge(maxVecPrep, sliceMaxScoreX, new EdgeInfo(MaxVecPrepSb.outMaxCordinatePort, SliceSb.inPort));

        sg.addEdge(maxVecPrep, sliceMaxScoreY, new EdgeInfo(MaxVecPrepSb.outMaxCordinatePort, SliceSb.inPort));

        sg.addEdge(sliceMaxScoreX, interOfAxisX, new EdgeInfo(SliceSb.outPort, InterSTwoLinesSb.inMaxCordinatePort));

        sg.addEdge(sliceX, interOfAxisX, new EdgeInfo(SliceSb.outPort, InterSTwoLinesSb.inCordinatePort));

        sg.addEdge(interOfAxisX, thrIOUValue, new EdgeInfo(InterSTwoLinesSb.outIntersectionPort, ThrIOUValueSb.lengthIntersPort));

        sg.addEdge(sliceMaxScoreY, interOfAxisY, new EdgeInfo(SliceSb.outPort, InterSTwoLinesSb.inMaxCordinatePort));

        sg.addEdge(sliceY, interOfAxisY, new EdgeInfo(SliceSb.outPort, InterSTwoLinesSb.inCordinatePort));

        sg.addEdge(interOfAxisY, thrIOUValue, new EdgeInfo(InterSTwoLinesSb.outIntersectionPort, ThrIOUValueSb.heightIntersPort));

        // The sqr placeholder is shared by thrIOUValue and maxVecPrep.
        sg.addEdge(sqrPh, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueSb.inSqrPort));
        sg.addEdge(sqrPh, maxVecPrep, new EdgeInfo(PlaceHolderSb.outPort, MaxVecPrepSb.inSQRPort));

        sg.addEdge(maxVecPrep, thrIOUValue, new EdgeInfo(MaxVecPrepSb.outMaxSQRPort, ThrIOUValueSb.inMaxScoreSqrPort));

        // Keys are the unit's port names and values are an inner node and its port. LinkedHashMap
        // keeps insertion order, so the inputs come before the outputs.
        Map<String, Tuple2<Node, String> > portMap = new LinkedHashMap<>();
        // Outer inputs go into the placeholders' inPort.
        portMap.put(NmsUnitSb.inScoresPort, new Tuple2<>(scoresInPh, PlaceHolderSb.inPort));
        portMap.put(NmsUnitSb.inBoxesPort, new Tuple2<>(boxesInPh, PlaceHolderSb.inPort));
        portMap.put(NmsUnitSb.inClassesIndexPort, new Tuple2<>(classIdxInPh, PlaceHolderSb.inPort));
        portMap.put(NmsUnitSb.inIOUConditionVecPort, new Tuple2<>(IOUCondInPh, PlaceHolderSb.inPort));
        portMap.put(NmsUnitSb.inMaxScoresVecPort, new Tuple2<>(maxScoresInPh, PlaceHolderSb.inPort));
        portMap.put(NmsUnitSb.inConst0Port, new Tuple2<>(const0InPh, PlaceHolderSb.inPort));
        portMap.put(NmsUnitSb.inMaxVecIdxPort, new Tuple2<>(maxVecIdxPh, PlaceHolderSb.inPort));
        portMap.put(NmsUnitSb.inMaxElIPort, new Tuple2<>(maxElIPh, PlaceHolderSb.inPort));
        portMap.put(NmsUnitSb.inSqrPort, new Tuple2<>(sqrPh, PlaceHolderSb.inPort));

        // These are computed outputs. Three of them come from maxVecPrep, each on a different
        // port.
        portMap.put(NmsUnitSb.outFilteredScoresPort, new Tuple2<>(findMaxClassVector, FindMaxVectorSb.outFilteredScoredPort));
        portMap.put(NmsUnitSb.outMaxScoresVecPort, new Tuple2<>(bestEl, BestElementSb.outMaxElementPort));
        portMap.put(NmsUnitSb.outBoxPort, new Tuple2<>(maxVecPrep, MaxVecPrepSb.outMaxCordinatePort));
        portMap.put(NmsUnitSb.outClassIndexPort, new Tuple2<>(maxVecPrep, MaxVecPrepSb.outMaxClassIndexPort));
        portMap.put(NmsUnitSb.outScoresIndicesPort, new Tuple2<>(maxVecPrep, MaxVecPrepSb.outScoresIndicesPort));
        portMap.put(NmsUnitSb.outScorePort, new Tuple2<>(findMaxScoreVector, FindMaxVectorSb.outMaxVectorPort));
        portMap.put(NmsUnitSb.outIOUConditionVecPort, new Tuple2<>(thrIOUValue, ThrIOUValueSb.outIOUCondPort));

        // Boxes and const0 are passed straight out of their placeholders. The max-vector index and
        // max-element index leave as freshly computed values, not as the values that came in.
        portMap.put(NmsUnitSb.outBoxesPort, new Tuple2<>(boxesInPh, PlaceHolderSb.outPort));
        portMap.put(NmsUnitSb.outConst0Port, new Tuple2<>(const0InPh, PlaceHolderSb.outPort));
        portMap.put(NmsUnitSb.outMaxVecIdxPort, new Tuple2<>(findMaxClassVector, FindMaxVectorSb.outMaxClassIndexPort));
        portMap.put(NmsUnitSb.outMaxElIPort, new Tuple2<>(bestEl, BestElementSb.outMaxElementIndexPort));

        // Only "init" units allocate data holders for bestEl's two outputs and for
        // findMaxClassVector's class index.
        if(origNode.getParamData(NmsUnitSb.unitTypeParam).getString().equals("init")) {
            nms.addDataHolderMemAlloc(sg, bestEl, BestElementSb.outMaxElementPort);
            nms.addDataHolderMemAlloc(sg, bestEl, BestElementSb.outMaxElementIndexPort);
            nms.addDataHolderMemAlloc(sg, findMaxClassVector, FindMaxVectorSb.outMaxClassIndexPort);
        }
        // These six allocations are made for every unit type.
        nms.addDataHolderMemAlloc(sg, interOfAxisX, InterSTwoLinesSb.outIntersectionPort);
        nms.addDataHolderMemAlloc(sg, interOfAxisY, InterSTwoLinesSb.outIntersectionPort);
        nms.addDataHolderMemAlloc(sg, maxVecPrep, MaxVecPrepSb.outMaxSQRPort);
        nms.addDataHolderMemAlloc(sg, findMaxClassVector, FindMaxVectorSb.outMaxVectorPort);
        nms.addDataHolderMemAlloc(sg, findMaxScoreVector, FindMaxVector2ndSb.outMaxClassIndexPort);
        nms.addDataHolderMemAlloc(sg, thrIOUValue, ThrIOUValueSb.outIOUCondPort);

        // Replaces origNode in inGraph with sg, connecting outer edges through portMap. The two
        // boolean flags are passed as true.
        NodeReplacer replaceNode = new NodeReplacer();
        replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);
        return inGraph;
    }

}
