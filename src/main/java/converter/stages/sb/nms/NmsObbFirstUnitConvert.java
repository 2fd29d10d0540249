/*
 * Converts every NmsObbUnitSb node in a graph into a subgraph of smaller blocks that carries out
 * the same oriented-box selection step. replaceAll collects the tags of all such nodes, hands each
 * to replaceOne, and then runs shape inference once over the rewritten graph. replaceOne reads
 * each port's SbData and parameters from the original node and builds a private NodeGraph. In that
 * graph placeholders feed a chain of FindMaxVectorSb, BestElementSb, FindMaxVector2ndSb,
 * MaxVecPrepObbSb, four SliceSb blocks and ThrIOUValueObbSb. A port map joins the original node's
 * port names to placeholder inputs and internal outputs, and NodeReplacer uses it to splice the
 * subgraph into the input graph in place.
 */
package converter.stages.sb.nms;

import converter.stages.ConverterStage;
import converter.stages.fln.nms.nms;
import converter.stages.sb.blocks.BestElementSb;
import converter.stages.sb.blocks.FindMaxVector2ndSb;
import converter.stages.sb.blocks.FindMaxVectorSb;
import converter.stages.sb.blocks.MaxVecPrepObbSb;
import converter.stages.sb.blocks.MaxVecPrepSb;
import converter.stages.sb.blocks.NmsObbUnitSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.blocks.ThrIOUValueObbSb;
import converter.stages.sb.blocks.ThrIOUValueSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

/**
 * Stateless converter stage, so one instance can run over any number of graphs; all the work is in
 * the two static methods.
 */
public class NmsObbFirstUnitConvert extends ConverterStage {

    /**
     * The string passed to the base class is the stage name and matches the class's simple name.
     */
    public NmsObbFirstUnitConvert() {
        super("NmsObbFirstUnitConvert");
    }

    /**
     * Calls the inherited writeInGraph hook before conversion and writeOutGraph after it, so the
     * two hooks see the graph before and after every NmsObb unit is replaced.
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * Rewrites all NmsObbUnitSb nodes and returns the shape-inferred result. A graph with no such
     * node still goes through shape inference.
     */
    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of NmsObb units");
        NodeGraph outGraph = inGraph;
        // Tags are gathered once, before any replacement, so the loop does not pick up nodes added
        // by earlier rewrites.
        var foundTags = FindNode.FindNodeTagsByType(outGraph, NmsObbUnitSb.class.getSimpleName());
        for (var idx = 0; idx < foundTags.size(); ++idx) {
            // Each node is fetched again by tag on each pass rather than held from the search,
            // because the graph changes between passes. The cast holds only while the type search
            // returns NmsObbUnitSb tags.
            var curNode = (NmsObbUnitSb) outGraph.getNodeByTag(foundTags.get(idx));
            // replaceOne edits the graph it is given and returns that same object, so outGraph
            // stays the caller's inGraph for the whole loop.
            outGraph = replaceOne(outGraph, curNode);
            TestOptions.getInstance().logger.debug("converting nmsobb unit idx=" + idx);
        }
        // Shape inference runs once, after every unit is replaced, and its result rather than
        // outGraph is what the caller gets back.
        var inferedGraph = InferenceSb.shapeInference(outGraph);
        return inferedGraph;
    }

    /**
     * Builds the replacement subgraph for one NmsObbUnitSb, splices it into inGraph in place of
     * origNode, and returns inGraph. The same SbData objects read from origNode go both to the
     * placeholders and to the block constructors. Each block is therefore built from the data
     * descriptors of the original node's ports, and the edges added later carry that same data.
     */
    public static NodeGraph replaceOne(NodeGraph inGraph, NmsObbUnitSb origNode) {
        var boxesInSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inBoxesPort);
        var scoresInSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inScoresPort);
        var classIdxInSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inClassesIndexPort);
        var IOUCondInSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inIOUConditionVecPort);
        var maxScoresInSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inMaxScoresVecPort);
        var const0InSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inConst0Port);
        var maxVecIdxData = (SbData) origNode.getPortData(NmsObbUnitSb.inMaxVecIdxPort);
        var maxElIData = (SbData) origNode.getPortData(NmsObbUnitSb.inMaxElIPort);
        var sqrData_a = (SbData) origNode.getPortData(NmsObbUnitSb.inSqrPort_a);
        var sqrData_b = (SbData) origNode.getPortData(NmsObbUnitSb.inSqrPort_b);
        var sqrData_c = (SbData) origNode.getPortData(NmsObbUnitSb.inSqrPort_c);
        var sqrData_scov = (SbData) origNode.getPortData(NmsObbUnitSb.inSqrPort_scov);
        var anglesInSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inAnglesPort);

        // thrIOU is read as an int and goes straight into ThrIOUValueObbSb. unitType is taken with
        // toString here, while the "init" check further down reads the same parameter again with
        // getString.
        var thrIOU = origNode.getParamData(NmsObbUnitSb.inThrIOUParam).getInt();
        var unitType = origNode.getParamData(NmsObbUnitSb.unitTypeParam).toString();

        // mlBoxes is looked up by a literal key, not by an NmsObbUnitSb constant, and is passed to
        // ThrIOUValueObbSb as a double.
        var mlBoxes = origNode.getParamData("mlBoxes").getDouble();

        // sg holds only the new nodes and their internal edges. It stays separate from inGraph
        // until NodeReplacer merges it.
        var sg = new NodeGraph();
        
        // One placeholder per data input of the original unit. Each one is added to sg, wired to
        // the blocks that read that input, and listed in portMap under the unit's port name.
        var boxesInPh = new PlaceHolderSb("boxesInPh", boxesInSbData);
        var scoresInPh = new PlaceHolderSb("scoresInPh", scoresInSbData);
        var classIdxInPh = new PlaceHolderSb("classIdxInPh", classIdxInSbData);
        var IOUCondInPh = new PlaceHolderSb("IOUCondInPh", IOUCondInSbData);
        var anglesInPh = new PlaceHolderSb("anglesInPh", anglesInSbData);
        var maxScoresInPh = new PlaceHolderSb("maxScoresInPh", maxScoresInSbData);
        var const0InPh = new PlaceHolderSb("const0InPh", const0InSbData);
        var maxVecIdxPh = new PlaceHolderSb("maxVecIdxPh", maxVecIdxData);
        var maxElIPh = new PlaceHolderSb("maxElIPh", maxElIData);
        var sqrPh_a = new PlaceHolderSb("sqrPh_a", sqrData_a);
        var sqrPh_b = new PlaceHolderSb("sqrPh_b", sqrData_b);
        var sqrPh_c = new PlaceHolderSb("sqrPh_c", sqrData_c);
        var sqrPh_scov = new PlaceHolderSb("sqrPh_scov", sqrData_scov);

        // The constant and lookup-table placeholders below are created here but added to sg only
        // near the end of the method, next to their edges and port-map entries.
        var const1InSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inConst1Port);
        var const1InPh = new PlaceHolderSb("const1InPh", const1InSbData);

        var const016BitInSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inConst016Port);
        var const016BitInPh = new PlaceHolderSb("const016BitInPh", const016BitInSbData);

        var const1e7InSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inConst1e7Port);
        var const1e7InPh = new PlaceHolderSb("const1e7InPh", const1e7InSbData);

        var constminus2InSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inConstminus2Port);
        var constminus2InPh = new PlaceHolderSb("constminus2InPh", constminus2InSbData);

        var const4InSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inConst4Port);
        var const4InPh = new PlaceHolderSb("const4InPh", const4InSbData);

        var constminus23InSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inConstminus23Port);
        var constminus23InPh = new PlaceHolderSb("constminus23InPh", constminus23InSbData);

        var constswh8InSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inConstswh8Port);
        var constswh8InPh = new PlaceHolderSb("constswh8InPh", constswh8InSbData);

        var constswh4InSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inConstswh4Port);
        var constswh4InPh = new PlaceHolderSb("constswh4InPh", constswh4InSbData);

        var constswh4_1InSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inConstswh4_1Port);
        var constswh4_1InPh = new PlaceHolderSb("constswh4_1InPh", constswh4_1InSbData);

        var const7InSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inConst7Port);
        var const7InPh = new PlaceHolderSb("const7InPh", const7InSbData);

        var const0x4000InSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inConst0x4000Port);
        var const0x4000InPh = new PlaceHolderSb("const0x4000InPh", const0x4000InSbData);

        var constlog2InSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inConstlog2Port);
        var constlog2InPh = new PlaceHolderSb("constlog2InPh", constlog2InSbData);

        var const2InSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inConst2Port);
        var const2InPh = new PlaceHolderSb("const2InPh", const2InSbData);

        var constsxy4InSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inConstsxy4Port);
        var constsxy4InPh = new PlaceHolderSb("constsxy4InPh", constsxy4InSbData);

        var lutSqrt1SbData = (SbData) origNode.getPortData(NmsObbUnitSb.inLutSqrt1Port);
        var lutSqrt1Ph = new PlaceHolderSb("lutSqrt1Ph", lutSqrt1SbData);

        var lutExpMsbSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inLutExpMsbPort);
        var lutExpMsbPh = new PlaceHolderSb("lutExpMsbPh", lutExpMsbSbData);

        var lutExpLsbSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inLutExpLsbPort);
        var lutExpLsbPh = new PlaceHolderSb("lutExpLsbPh", lutExpLsbSbData);

        var lutDiv1SbData = (SbData) origNode.getPortData(NmsObbUnitSb.inLutDiv1Port);
        var lutDiv1Ph = new PlaceHolderSb("lutDiv1Ph", lutDiv1SbData);

        var lutLogSbData = (SbData) origNode.getPortData(NmsObbUnitSb.inLutLogPort);
        var lutLogPh = new PlaceHolderSb("lutLogPh", lutLogSbData);

        var iouTempSbData = (SbData) origNode.getPortData(NmsObbUnitSb.iouTempPort);
        var iouTempPh = new PlaceHolderSb("iouTempPh", iouTempSbData);

        // First search over the class scores. It takes the scores, the running max-vector index,
        // the class indices and the incoming IOU condition vector, and it is built with the unit
        // type.
        var findMaxClassVector = new FindMaxVectorSb("findMaxClassVector", scoresInSbData, maxVecIdxData, classIdxInSbData, IOUCondInSbData, unitType);
        // Picks the best element from the first search's max vector. It also uses the max-element
        // index input, the running max scores and the class indices.
        var bestEl = new BestElementSb(
                "BestElement",
                (SbData) findMaxClassVector.getPortData(FindMaxVectorSb.outMaxVectorPort),
                maxElIData,
                maxScoresInSbData,
                classIdxInSbData,
                unitType);
        // Second search, run on the best element's output. const0 data is passed for both its
        // IOU-condition and class-index inputs, and the edges below feed const0InPh into those two
        // ports.
        var findMaxScoreVector = new FindMaxVector2ndSb(
                "findMaxScoreVector", (SbData) bestEl.getPortData(BestElementSb.outMaxElementPort), const0InSbData, const0InSbData, unitType);

        // Gathers what the IOU step needs: the class indices from both searches, the best
        // element's index, the boxes, the angles and the four sqr inputs. Its max-coordinate
        // output is the box exported as the unit's outBoxPort.
        var maxVecPrep = new MaxVecPrepObbSb(
                "MaxVecPrepObb",
                (SbData) findMaxScoreVector.getPortData(FindMaxVectorSb.outMaxClassIndexPort),
                (SbData) findMaxClassVector.getPortData(FindMaxVectorSb.outMaxClassIndexPort),
                (SbData) bestEl.getPortData(BestElementSb.outMaxElementIndexPort),
                sqrData_a,
                boxesInSbData,
                anglesInSbData,
                sqrData_b,
                sqrData_c,
                sqrData_scov);
        // The boxes tensor is sliced with first numeric argument 3, and the prepared max
        // coordinate below is sliced with 2. In each pair the X and Y slices differ only in the
        // second numeric argument, 0 versus 1, and feed the X and Y ports of the IOU block
        // respectively.
        var sliceX = new SliceSb("sliceX", boxesInSbData, 3, 0, 1, 1);
        var sliceY = new SliceSb("sliceY", boxesInSbData, 3, 1, 1, 1);
        var sliceMaxScoreX = new SliceSb("sliceMaxScoreX", (SbData) maxVecPrep.getPortData(MaxVecPrepObbSb.outMaxCordinatePort), 2, 0, 1, 1);
        var sliceMaxScoreY = new SliceSb("sliceMaxScoreY", (SbData) maxVecPrep.getPortData(MaxVecPrepObbSb.outMaxCordinatePort), 2, 1, 1, 1);

        // Computes the IOU condition vector that this unit outputs. Its inputs are the X/Y slices
        // of the best box and of all boxes, the max SQR from maxVecPrep, the threshold, and every
        // constant and lookup table read above. The arguments are positional, so this order has to
        // match the ThrIOUValueObbSb constructor exactly.
        var thrIOUValue = new ThrIOUValueObbSb(
                "thrIOUValueObb",
                (SbData) sliceMaxScoreX.getPortData(SliceSb.outPort),
                (SbData) sliceMaxScoreY.getPortData(SliceSb.outPort),
                (SbData) sliceX.getPortData(SliceSb.outPort),
                (SbData) sliceY.getPortData(SliceSb.outPort),
                sqrData_a,
                (SbData) maxVecPrep.getPortData(MaxVecPrepSb.outMaxSQRPort),
                thrIOU,
                boxesInSbData,
                const1InSbData,
                const016BitInSbData,
                const1e7InSbData,
                lutSqrt1SbData,
                lutExpMsbSbData,
                lutExpLsbSbData,
                lutDiv1SbData,
                lutLogSbData,
                iouTempSbData,
                sqrData_b,
                sqrData_c,
                mlBoxes,
                constminus2InSbData,
                const4InSbData,
                constminus23InSbData,
                constswh8InSbData,
                constswh4InSbData,
                const7InSbData,
                const0x4000InSbData,
                constlog2InSbData,
                const2InSbData,
                sqrData_scov,
                constsxy4InSbData,
                constswh4_1InSbData);
        // The nodes used by the edges below are added here. The constant and lookup-table
        // placeholders are added later, each right before its own edge.
        sg.addNode(boxesInPh);
        sg.addNode(scoresInPh);
        sg.addNode(classIdxInPh);
        sg.addNode(anglesInPh);
        sg.addNode(IOUCondInPh);
        sg.addNode(maxScoresInPh);
        sg.addNode(const0InPh);
        sg.addNode(maxVecIdxPh);
        sg.addNode(maxElIPh);
        sg.addNode(sqrPh_a);
        sg.addNode(sqrPh_b);
        sg.addNode(sqrPh_c);
        sg.addNode(sqrPh_scov);
        sg.addNode(findMaxClassVector);
        sg.addNode(bestEl);
        sg.addNode(findMaxScoreVector);
        sg.addNode(maxVecPrep);
        sg.addNode(sliceX);
        sg.addNode(sliceY);
        sg.addNode(sliceMaxScoreX);
        sg.addNode(sliceMaxScoreY);
        sg.addNode(thrIOUValue);
        // The internal dataflow runs scores, IOU condition and class index into the first search,
        // then its max vector into bestEl, bestEl's max element into the second search, and the
        // outputs of both searches and bestEl into maxVecPrep.
        sg.addEdge(scoresInPh, findMaxClassVector, new EdgeInfo(PlaceHolderSb.outPort, FindMaxVectorSb.inScoresPort));
        sg.addEdge(IOUCondInPh, findMaxClassVector, new EdgeInfo(PlaceHolderSb.outPort, FindMaxVectorSb.inIOUConditionPort));
        sg.addEdge(classIdxInPh, findMaxClassVector, new EdgeInfo(PlaceHolderSb.outPort, FindMaxVectorSb.inClassIndxPort));
        sg.addEdge(findMaxClassVector, bestEl, new EdgeInfo(FindMaxVectorSb.outMaxVectorPort, BestElementSb.inMaxVectorPort));
        sg.addEdge(
                findMaxClassVector, maxVecPrep, new EdgeInfo(FindMaxVectorSb.outMaxClassIndexPort, MaxVecPrepObbSb.inMaxVectorIndexPort));
        // The running max-vector index reaches the first search through its own placeholder, so a
        // value exported by one unit can be fed into this one.
        sg.addEdge(maxVecIdxPh, findMaxClassVector, new EdgeInfo(PlaceHolderSb.outPort, FindMaxVectorSb.maxVecIndxPort));
        sg.addEdge(bestEl, maxVecPrep, new EdgeInfo(BestElementSb.outMaxElementIndexPort, MaxVecPrepObbSb.inMaxElementIndexPort));
        sg.addEdge(maxScoresInPh, bestEl, new EdgeInfo(PlaceHolderSb.outPort, BestElementSb.inMaxScoresPort));
        sg.addEdge(classIdxInPh, bestEl, new EdgeInfo(PlaceHolderSb.outPort, BestElementSb.inClassIndxPort));
        sg.addEdge(maxElIPh, bestEl, new EdgeInfo(PlaceHolderSb.outPort, BestElementSb.inMaxElIPort));
        // Both edges come from the single const0 placeholder, fanned out to two ports of the
        // second search. This matches the const0 data given to its constructor.
        sg.addEdge(const0InPh, findMaxScoreVector, new EdgeInfo(PlaceHolderSb.outPort, FindMaxVectorSb.inIOUConditionPort));
        sg.addEdge(const0InPh, findMaxScoreVector, new EdgeInfo(PlaceHolderSb.outPort, FindMaxVectorSb.inClassIndxPort));
        sg.addEdge(bestEl, findMaxScoreVector, new EdgeInfo(BestElementSb.outMaxElementPort, FindMaxVectorSb.inScoresPort));
        sg.addEdge(boxesInPh, sliceX, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
        sg.addEdge(boxesInPh, sliceY, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
        sg.addEdge(
                findMaxScoreVector,
                maxVecPrep,
                new EdgeInfo(FindMaxVectorSb.outMaxClassIndexPort, MaxVecPrepObbSb.inMaxClassIndexPort));
        // maxVecPrep receives the full boxes tensor and the angles through these edges, and from
        // them produces the selected box and angle.
        sg.addEdge(boxesInPh, maxVecPrep, new EdgeInfo(PlaceHolderSb.outPort, MaxVecPrepObbSb.inCordinatePort));
        sg.addEdge(maxVecPrep, sliceMaxScoreX, new EdgeInfo(MaxVecPrepObbSb.outMaxCordinatePort, SliceSb.inPort));
        sg.addEdge(maxVecPrep, sliceMaxScoreY, new EdgeInfo(MaxVecPrepObbSb.outMaxCordinatePort, SliceSb.inPort));
        sg.addEdge(anglesInPh, maxVecPrep, new EdgeInfo(PlaceHolderSb.outPort, MaxVecPrepObbSb.inAnglesPort));
        sg.addEdge(sliceMaxScoreX, thrIOUValue, new EdgeInfo(SliceSb.outPort, ThrIOUValueObbSb.maxXPort));
        sg.addEdge(sliceX, thrIOUValue, new EdgeInfo(SliceSb.outPort, ThrIOUValueObbSb.targetXPort));
        sg.addEdge(sliceMaxScoreY, thrIOUValue, new EdgeInfo(SliceSb.outPort, ThrIOUValueObbSb.maxYPort));
        sg.addEdge(sliceY, thrIOUValue, new EdgeInfo(SliceSb.outPort, ThrIOUValueObbSb.targetYPort));
        // Each sqr placeholder fans out to both maxVecPrep and thrIOUValue. Each pair of edges
        // must stay together, since both blocks were built with that input.
        sg.addEdge(sqrPh_a, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.inSqrPort_a));
        sg.addEdge(sqrPh_a, maxVecPrep, new EdgeInfo(PlaceHolderSb.outPort, MaxVecPrepObbSb.inSQRPort_a));
        sg.addEdge(sqrPh_b, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.inSqrPort_b));
        sg.addEdge(sqrPh_b, maxVecPrep, new EdgeInfo(PlaceHolderSb.outPort, MaxVecPrepObbSb.inSQRPort_b));
        sg.addEdge(sqrPh_c, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.inSqrPort_c));
        sg.addEdge(sqrPh_c, maxVecPrep, new EdgeInfo(PlaceHolderSb.outPort, MaxVecPrepObbSb.inSQRPort_c));
        sg.addEdge(sqrPh_scov, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.inSqrPort_scov));
        sg.addEdge(sqrPh_scov, maxVecPrep, new EdgeInfo(PlaceHolderSb.outPort, MaxVecPrepObbSb.inSQRPort_scov));

        // The max-score SQR value prepared for the selected box feeds the IOU block's
        // inMaxScoreSqrPort.
        sg.addEdge(maxVecPrep, thrIOUValue, new EdgeInfo(MaxVecPrepObbSb.outMaxSQRPort, ThrIOUValueObbSb.inMaxScoreSqrPort));

        // Keys are the original unit's port names. Values name the node and port inside sg that
        // take over that port: input ports map to a placeholder's inPort, output ports to an
        // internal block's output port. LinkedHashMap keeps entries in the order they are added.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(NmsObbUnitSb.inScoresPort, new Tuple2(scoresInPh, PlaceHolderSb.inPort));
        portMap.put(NmsObbUnitSb.inBoxesPort, new Tuple2(boxesInPh, PlaceHolderSb.inPort));
        portMap.put(NmsObbUnitSb.inAnglesPort, new Tuple2(anglesInPh, PlaceHolderSb.inPort));
        portMap.put(NmsObbUnitSb.inClassesIndexPort, new Tuple2(classIdxInPh, PlaceHolderSb.inPort));
        portMap.put(NmsObbUnitSb.inIOUConditionVecPort, new Tuple2(IOUCondInPh, PlaceHolderSb.inPort));
        portMap.put(NmsObbUnitSb.inMaxScoresVecPort, new Tuple2(maxScoresInPh, PlaceHolderSb.inPort));
        portMap.put(NmsObbUnitSb.inConst0Port, new Tuple2(const0InPh, PlaceHolderSb.inPort));
        portMap.put(NmsObbUnitSb.inMaxVecIdxPort, new Tuple2(maxVecIdxPh, PlaceHolderSb.inPort));
        portMap.put(NmsObbUnitSb.inMaxElIPort, new Tuple2(maxElIPh, PlaceHolderSb.inPort));

        portMap.put(NmsObbUnitSb.inSqrPort_a, new Tuple2(sqrPh_a, PlaceHolderSb.inPort));
        portMap.put(NmsObbUnitSb.inSqrPort_b, new Tuple2(sqrPh_b, PlaceHolderSb.inPort));
        portMap.put(NmsObbUnitSb.inSqrPort_c, new Tuple2(sqrPh_c, PlaceHolderSb.inPort));
        portMap.put(NmsObbUnitSb.inSqrPort_scov, new Tuple2(sqrPh_scov, PlaceHolderSb.inPort));

        // Outputs of the unit: the filtered scores from the first search, the best element, the
        // selected box, its angle and class index, the score indices, the second search's max
        // vector as the score, and the new IOU condition vector.
        portMap.put(NmsObbUnitSb.outFilteredScoresPort, new Tuple2(findMaxClassVector, FindMaxVectorSb.outFilteredScoredPort));
        portMap.put(NmsObbUnitSb.outMaxScoresVecPort, new Tuple2(bestEl, BestElementSb.outMaxElementPort));
        portMap.put(NmsObbUnitSb.outBoxPort, new Tuple2(maxVecPrep, MaxVecPrepObbSb.outMaxCordinatePort));
        portMap.put(NmsObbUnitSb.outMaxAnglePort, new Tuple2(maxVecPrep, MaxVecPrepObbSb.outMaxAnglePort));
        portMap.put(NmsObbUnitSb.outClassIndexPort, new Tuple2(maxVecPrep, MaxVecPrepObbSb.outMaxClassIndexPort));
        portMap.put(NmsObbUnitSb.outScoresIndicesPort, new Tuple2(maxVecPrep, MaxVecPrepSb.outScoresIndicesPort));
        portMap.put(NmsObbUnitSb.outScorePort, new Tuple2(findMaxScoreVector, FindMaxVectorSb.outMaxVectorPort));
        portMap.put(NmsObbUnitSb.outIOUConditionVecPort, new Tuple2(thrIOUValue, ThrIOUValueSb.outIOUCondPort));
        // Boxes, angles and const0 are passed straight through from their placeholders' outputs,
        // unchanged.
        portMap.put(NmsObbUnitSb.outBoxesPort, new Tuple2(boxesInPh, PlaceHolderSb.outPort));
        portMap.put(NmsObbUnitSb.outAnglesPort, new Tuple2(anglesInPh, PlaceHolderSb.outPort));
        portMap.put(NmsObbUnitSb.outConst0Port, new Tuple2(const0InPh, PlaceHolderSb.outPort));
        // The max-vector index from the first search and the max-element index from bestEl are
        // exported, so a later unit can take them back in through its own index inputs.
        portMap.put(NmsObbUnitSb.outMaxVecIdxPort, new Tuple2(findMaxClassVector, FindMaxVectorSb.outMaxClassIndexPort));
        portMap.put(NmsObbUnitSb.outMaxElIPort, new Tuple2(bestEl, BestElementSb.outMaxElementIndexPort));

        // The IOU block also reads the full boxes tensor through its coordinate port.
        sg.addEdge(boxesInPh, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.cordinatePort));
        // Each remaining constant and lookup table follows the same three steps: add the
        // placeholder, wire it into thrIOUValue, and map the unit's input port to it. Keep all
        // three together when adding or removing one.
        sg.addNode(const1InPh);
        sg.addEdge(const1InPh, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.const1Port));
        portMap.put(NmsObbUnitSb.inConst1Port, new Tuple2(const1InPh, PlaceHolderSb.inPort));

        sg.addNode(const016BitInPh);
        // The const016 placeholder feeds the IOU block's port named const0Port, not the const0InPh
        // placeholder used by the second search.
        sg.addEdge(const016BitInPh, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.const0Port));
        portMap.put(NmsObbUnitSb.inConst016Port, new Tuple2(const016BitInPh, PlaceHolderSb.inPort));

        sg.addNode(const1e7InPh);
        sg.addEdge(const1e7InPh, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.const1e7Port));
        portMap.put(NmsObbUnitSb.inConst1e7Port, new Tuple2(const1e7InPh, PlaceHolderSb.inPort));

        sg.addNode(constminus2InPh);
        sg.addEdge(constminus2InPh, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.constminus2Port));
        portMap.put(NmsObbUnitSb.inConstminus2Port, new Tuple2(constminus2InPh, PlaceHolderSb.inPort));

        sg.addNode(const4InPh);
        sg.addEdge(const4InPh, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.const4Port));
        portMap.put(NmsObbUnitSb.inConst4Port, new Tuple2(const4InPh, PlaceHolderSb.inPort));

        sg.addNode(constminus23InPh);
        sg.addEdge(constminus23InPh, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.constminus23Port));
        portMap.put(NmsObbUnitSb.inConstminus23Port, new Tuple2(constminus23InPh, PlaceHolderSb.inPort));

        sg.addNode(constswh8InPh);
        sg.addEdge(constswh8InPh, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.constswh8Port));
        portMap.put(NmsObbUnitSb.inConstswh8Port, new Tuple2(constswh8InPh, PlaceHolderSb.inPort));

        sg.addNode(constswh4InPh);
        sg.addEdge(constswh4InPh, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.constswh4Port));
        portMap.put(NmsObbUnitSb.inConstswh4Port, new Tuple2(constswh4InPh, PlaceHolderSb.inPort));

        sg.addNode(constswh4_1InPh);
        sg.addEdge(constswh4_1InPh, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.constswh4_1Port));
        portMap.put(NmsObbUnitSb.inConstswh4_1Port, new Tuple2(constswh4_1InPh, PlaceHolderSb.inPort));

        sg.addNode(const7InPh);
        sg.addEdge(const7InPh, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.const7Port));
        portMap.put(NmsObbUnitSb.inConst7Port, new Tuple2(const7InPh, PlaceHolderSb.inPort));

        sg.addNode(const0x4000InPh);
        sg.addEdge(const0x4000InPh, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.const0x4000Port));
        portMap.put(NmsObbUnitSb.inConst0x4000Port, new Tuple2(const0x4000InPh, PlaceHolderSb.inPort));

        sg.addNode(constlog2InPh);
        sg.addEdge(constlog2InPh, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.constlog2Port));
        portMap.put(NmsObbUnitSb.inConstlog2Port, new Tuple2(constlog2InPh, PlaceHolderSb.inPort));

        sg.addNode(const2InPh);
        sg.addEdge(const2InPh, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.const2Port));
        portMap.put(NmsObbUnitSb.inConst2Port, new Tuple2(const2InPh, PlaceHolderSb.inPort));

        sg.addNode(constsxy4InPh);
        sg.addEdge(constsxy4InPh, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.constsxy4Port));
        portMap.put(NmsObbUnitSb.inConstsxy4Port, new Tuple2(constsxy4InPh, PlaceHolderSb.inPort));

        // Lookup tables reach the IOU block the same way as the constants, one placeholder and one
        // edge per table.
        sg.addNode(lutSqrt1Ph);
        sg.addEdge(lutSqrt1Ph, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.lutSqrt1Port));
        portMap.put(NmsObbUnitSb.inLutSqrt1Port, new Tuple2(lutSqrt1Ph, PlaceHolderSb.inPort));

        sg.addNode(lutExpMsbPh);
        sg.addEdge(lutExpMsbPh, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.lutExpMsbPort));
        portMap.put(NmsObbUnitSb.inLutExpMsbPort, new Tuple2(lutExpMsbPh, PlaceHolderSb.inPort));

        sg.addNode(lutExpLsbPh);
        sg.addEdge(lutExpLsbPh, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.lutExpLsbPort));
        portMap.put(NmsObbUnitSb.inLutExpLsbPort, new Tuple2(lutExpLsbPh, PlaceHolderSb.inPort));

        sg.addNode(lutDiv1Ph);
        sg.addEdge(lutDiv1Ph, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.lutDiv1Port));
        portMap.put(NmsObbUnitSb.inLutDiv1Port, new Tuple2(lutDiv1Ph, PlaceHolderSb.inPort));

        sg.addNode(lutLogPh);
        sg.addEdge(lutLogPh, thrIOUValue, new EdgeInfo(PlaceHolderSb.outPort, ThrIOUValueObbSb.lutLogPort));
        portMap.put(NmsObbUnitSb.inLutLogPort, new Tuple2(lutLogPh, PlaceHolderSb.inPort));

        // The IOU block's iouTempPort is fed by maxVecPrep's IoU temp output, not by the iouTemp
        // placeholder.
        sg.addEdge(maxVecPrep, thrIOUValue, new EdgeInfo(MaxVecPrepObbSb.outIoUTempPort, ThrIOUValueObbSb.iouTempPort));

        // Only units whose type parameter is "init" get extra data-holder allocations, on bestEl's
        // two outputs and on the first search's class-index output. Units of any other type leave
        // these out.
        if (origNode.getParamData(NmsObbUnitSb.unitTypeParam).getString().equals("init")) {
            nms.addDataHolderMemAlloc(sg, bestEl, BestElementSb.outMaxElementPort);
            nms.addDataHolderMemAlloc(sg, bestEl, BestElementSb.outMaxElementIndexPort);
            nms.addDataHolderMemAlloc(sg, findMaxClassVector, FindMaxVectorSb.outMaxClassIndexPort);
        }
        // These four allocations are added for every unit type. They cover maxVecPrep's SQR
        // output, the first search's max vector, the second search's class index and the IOU
        // condition output.
        nms.addDataHolderMemAlloc(sg, maxVecPrep, MaxVecPrepObbSb.outMaxSQRPort);
        nms.addDataHolderMemAlloc(sg, findMaxClassVector, FindMaxVectorSb.outMaxVectorPort);
        nms.addDataHolderMemAlloc(sg, findMaxScoreVector, FindMaxVector2ndSb.outMaxClassIndexPort);

        nms.addDataHolderMemAlloc(sg, thrIOUValue, ThrIOUValueObbSb.outIOUCondPort);
        // Removes origNode from inGraph, inserts sg, and reconnects the outside edges through
        // portMap. inGraph is changed in place and then returned.
        var replaceNode = new NodeReplacer();
        replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);

        return inGraph;
    }
}
