/*
 * Replaces each FlnSb node with an unrolled non-maximum-suppression subgraph. The subgraph holds
 * placeholders for boxes, scores and two zero constants, and a CalcSqrSb node whose output every
 * unit reads. It chains maxTotalBoxes NmsUnitSb nodes, each passing its state to the next and
 * giving one result per output tensor. Four ConcatSb nodes gather those per-unit results, and copy
 * and reshape nodes then produce padded outputs. NodeReplacer splices the subgraph in through a
 * port map, and shape inference runs once after every replacement is done.
 */
package converter.stages.sb.nms;

import converter.stages.ConverterStage;
import converter.stages.fln.nms.nms;
import converter.stages.sb.blocks.CalcSqrSb;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.CopyZpIntSb;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.blocks.DataHolderSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.NmsUnitSb;
import converter.stages.sb.blocks.NumOfScoresAboveThrSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.UniteDimSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.EtensorType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.general.Services;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

/**
 * A converter stage whose exec writes the input graph, rewrites it through replaceAll and writes
 * the result.
 */
public class NmsConvert extends ConverterStage {

    /**
     * Passes the stage name "NmsConvert" to ConverterStage.
     */
    public NmsConvert() {
        super("NmsConvert");
    }

    /**
     * @param inGraph a pointer to the input graph
     * @return a pointer to the transformed graph
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        // The input graph is written before any change, and the returned graph is written after
        // all replacements and inference.
        writeInGraph(inGraph);

        NodeGraph outGraph = replaceAll(inGraph);

        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * Replaces every FlnSb node in the graph by its chain of NMS units, then runs shape inference.
     */
    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of Nms to Units");
        NodeGraph outGraph = new NodeGraph(inGraph);
        // Tags are collected once, before the loop, so nodes that a replacement adds are not
        // scanned again. Each node is looked up by tag in the current outGraph, because replaceOne
        // returns a new graph that the next pass must work on.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
        for (int idx = 0; idx < foundTags.size(); idx++) {
            FlnSb curNode = (FlnSb) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }
        // Inference runs once, after the loop, on the final graph; it still runs when no FlnSb
        // node is found.
        NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);
        return inferedGraph;
    }

    /**
     * Builds the NMS subgraph (one unit per output box) and puts it in place of the given node.
     */
    public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {
        // The four port data objects become the SbData of the subgraph's placeholders and unit
        // inputs. The port names must match the keys of portMap below.
        SbData boxesInSbData = (SbData) origNode.getPortData("boxes");
        SbData scoresInSbData = (SbData) origNode.getPortData("scores");
        SbData const0InSbData = (SbData) origNode.getPortData("const0");
        SbData const0In16BitSbData = (SbData) origNode.getPortData("const016Bit");
        // Both thresholds are read as ints and passed on unchanged: thrIOU goes to every unit and
        // thrScore to NumOfScoresAboveThrSb.
        int thrIOU = origNode.getParamData("iouThd").getInt();
        int thrScore = origNode.getParamData("scoreThd").getInt();
        int maxTotalBoxes = origNode.getParamData("maxTotalBoxes").getInt();
        NodeGraph sg = new NodeGraph();
        PlaceHolderSb boxesInPh = new PlaceHolderSb("NmsInit.boxesInPh", boxesInSbData);
        PlaceHolderSb scoresInPh = new PlaceHolderSb("NmsInit.scoresInPh", scoresInSbData);
        PlaceHolderSb const0Ph = new PlaceHolderSb("NmsInit.const0Ph", const0InSbData);
        PlaceHolderSb const0Ph16Bit = new PlaceHolderSb("NmsInit.const0Ph16Bit", const0In16BitSbData);
        // Each zero constant goes through its own CopyZpSb before it reaches the units. Both
        // copies get the same memory-constraint index 2.
        CopyZpSb copyConst08b = new CopyZpSb("NmsInit.copyConst08b", (SbData) const0Ph.getPortData(PlaceHolderSb.outPort));
        copyConst08b.setMemConstraintsIdx(2);
        CopyZpSb copyConst016b = new CopyZpSb("NmsInit.copyConst016b", (SbData) const0Ph16Bit.getPortData(PlaceHolderSb.outPort));
        copyConst016b.setMemConstraintsIdx(2);
        CalcSqrSb calcSqr = new CalcSqrSb("NmsInit.calcSqr", (SbData) boxesInPh.getPortData(PlaceHolderSb.outPort));
        SbData calcSqrOutSbData = (SbData) calcSqr.getPortData(CalcSqrSb.outSqrPort);
        // The "init" unit takes its state inputs straight from the constants. The third argument,
        // the max-vector-index slot, gets the 16-bit zero and the other state slots get the 8-bit
        // zero. Steady-state units take the previous unit's outputs in these same positions.
        NmsUnitSb NmsUnitFirst = new NmsUnitSb("NmsInit", scoresInSbData, boxesInSbData, const0In16BitSbData, const0InSbData, const0InSbData, const0InSbData, const0InSbData, const0InSbData, calcSqrOutSbData, thrIOU, "init");
        // Each concat has maxTotalBoxes inputs, one per unit. Classes use 2 where the other three
        // use 1, which matches the classes output shape having maxTotalBoxes as its third
        // dimension rather than its second.
        ConcatSb concatScores = new ConcatSb("NmsFinit.concatScores", 1, maxTotalBoxes, false);
        ConcatSb concatClasses = new ConcatSb("NmsFinit.concatClasses", 2, maxTotalBoxes, false);
        ConcatSb concatBoxes = new ConcatSb("NmsFinit.concatBoxes", 1, maxTotalBoxes, false);
        ConcatSb concatScoresIndices = new ConcatSb("NmsFinit.concatScoresIndices", 1, maxTotalBoxes, false);
        // The count reads the concatenated scores. Its outScoresPort passes the scores on to
        // copyScoresOut, and its count goes out separately.
        NumOfScoresAboveThrSb numOfScoresAboveThr = new NumOfScoresAboveThrSb("NmsFinit.numOfScoresAboveThr",(SbData) concatScores.getPortData(ConcatSb.outPort), thrScore);
        //todo - out sizes should be according to out parament
        int boxesSimd = 16;
        // The int type given to each output copy equals that output's SIMD width: 16 for boxes and
        // classes, 32 for scores and 8 for indices.
        int boxesIntType = boxesSimd;
        // Each output pads maxTotalBoxes to its own SIMD width, so the four pad values can differ
        // for the same box count.
        int padBoxesRequired = Services.getPadRequired(maxTotalBoxes,boxesSimd);
        // With maxTotalBoxes = 100, the boxes output is shaped (16, 100, 4) with a (16, 1, 1)
        // block, while scores would be (32, 100, 1).
        SbData concatBoxesOut = new SbData(Shape.of(boxesSimd,maxTotalBoxes,4), Shape.of(boxesSimd,1,1), EtensorType.FLP_VIRTUAL);
        CopyZpIntSb copyBoxesOut = new CopyZpIntSb("NmsFinit.copyBoxesOut", 1, 0, padBoxesRequired,1,1,boxesIntType,1, concatBoxesOut);

        int scoresSimd = 32;
        int scoresIntType = scoresSimd;
        int padScoresRequired = Services.getPadRequired(maxTotalBoxes,scoresSimd);
        //todo - out sizes should be according to out parament
        SbData concatScoresOut = new SbData(Shape.of(scoresSimd,maxTotalBoxes,1), Shape.of(scoresSimd,1,1), EtensorType.FLP_VIRTUAL);
        CopyZpIntSb copyScoresOut = new CopyZpIntSb("NmsFinit.copyScoresOut", 1, 0, padScoresRequired,1,1,scoresIntType,1, concatScoresOut);


        int classesSimd = 16;
        int classesIntType = classesSimd;
        //todo - out sizes should be according to out parament
        SbData concatClassesOut = new SbData(Shape.of(classesSimd,1,maxTotalBoxes), Shape.of(classesSimd,1,1), EtensorType.FLP_VIRTUAL);
        UniteDimSb uniteDimClasses = new UniteDimSb("NmsFinit.uniteDimScores",1,concatClassesOut);
        int padClassesRequired = Services.getPadRequired(maxTotalBoxes,classesSimd);
        CopyZpIntSb copyClassesOut = new CopyZpIntSb("NmsFinit.copyClassesOut", 1, 0, padClassesRequired,1,1,classesIntType,1,1, (SbData) uniteDimClasses.getPortData(UniteDimSb.outPort));

        int scoresIndicesSimd = 8;
        int padScoresIndicesRequired = Services.getPadRequired(maxTotalBoxes,scoresIndicesSimd);
        //todo - out sizes should be according to out parament
        SbData concatScoresIndicesOut = new SbData(Shape.of(scoresIndicesSimd,maxTotalBoxes,1), Shape.of(scoresIndicesSimd,1,1), EtensorType.FLP_VIRTUAL);
        UniteDimSb uniteDimScoresIndices = new UniteDimSb("NmsFinit.uniteDimScoresIndices",1,concatScoresIndicesOut);
        CopyZpIntSb copyScoresIndicesOut = new CopyZpIntSb("NmsFinit.copyScoresIndicesOut",1, 0, padScoresIndicesRequired,1,1,scoresIndicesSimd,1, concatScoresIndicesOut);


        // Nodes are registered before any edge refers to them.
        sg.addNode(boxesInPh);
        sg.addNode(scoresInPh);
        sg.addNode(const0Ph);
        sg.addNode(const0Ph16Bit);
        sg.addNode(copyConst08b);
        sg.addNode(copyConst016b);
        sg.addNode(NmsUnitFirst);
        sg.addNode(concatScores);
        sg.addNode(concatClasses);
        sg.addNode(concatBoxes);
        sg.addNode(concatScoresIndices);
        sg.addNode(copyBoxesOut);
        sg.addNode(copyScoresOut);
        sg.addNode(uniteDimClasses);
        sg.addNode(copyClassesOut);
        sg.addNode(numOfScoresAboveThr);
        sg.addNode(uniteDimScoresIndices);
        sg.addNode(copyScoresIndicesOut);


        // The first unit takes scores and boxes straight from the placeholders; later units get
        // them from the unit before.
        sg.addEdge(scoresInPh, NmsUnitFirst, new EdgeInfo(PlaceHolderSb.outPort, NmsUnitSb.inScoresPort));

        sg.addEdge(boxesInPh, calcSqr, new EdgeInfo(PlaceHolderSb.outPort, CalcSqrSb.cordinatePort));

        sg.addEdge(boxesInPh, NmsUnitFirst, new EdgeInfo(PlaceHolderSb.outPort, NmsUnitSb.inBoxesPort));


        // The 8-bit zero copy feeds the class index, max scores, const0 and max-element inputs.
        // The IOU condition vector reads const0Ph directly, without the copy, and the max vector
        // index reads the 16-bit copy.
        sg.addEdge(copyConst08b, NmsUnitFirst, new EdgeInfo(CopyZpSb.outPort, NmsUnitSb.inClassesIndexPort));
        sg.addEdge(const0Ph, NmsUnitFirst, new EdgeInfo(PlaceHolderSb.outPort, NmsUnitSb.inIOUConditionVecPort));
        sg.addEdge(copyConst08b, NmsUnitFirst, new EdgeInfo(CopyZpSb.outPort, NmsUnitSb.inMaxScoresVecPort));
        sg.addEdge(copyConst08b, NmsUnitFirst, new EdgeInfo(CopyZpSb.outPort, NmsUnitSb.inConst0Port));
        sg.addEdge(const0Ph, copyConst08b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(const0Ph16Bit, copyConst016b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(copyConst016b, NmsUnitFirst, new EdgeInfo(CopyZpSb.outPort, NmsUnitSb.inMaxVecIdxPort));
        sg.addEdge(copyConst08b, NmsUnitFirst, new EdgeInfo(CopyZpSb.outPort, NmsUnitSb.inMaxElIPort));
        sg.addEdge(calcSqr, NmsUnitFirst, new EdgeInfo(CalcSqrSb.outSqrPort, NmsUnitSb.inSqrPort));

        // The first unit's four results go into input 0 of each concat. Unit n uses input n in the
        // loop, so the concat order follows the unit order.
        sg.addEdge(NmsUnitFirst, concatBoxes, new EdgeInfo(NmsUnitSb.outBoxPort, concatBoxes.getInPortName(0)));
        sg.addEdge(NmsUnitFirst, concatScores, new EdgeInfo(NmsUnitSb.outScorePort, concatScores.getInPortName(0)));
        sg.addEdge(NmsUnitFirst, concatClasses, new EdgeInfo(NmsUnitSb.outClassIndexPort, concatClasses.getInPortName(0)));
        sg.addEdge(NmsUnitFirst, concatScoresIndices, new EdgeInfo(NmsUnitSb.outScoresIndicesPort, concatScoresIndices.getInPortName(0)));
        // Boxes are copied straight out. Scores pass through the threshold count first, and
        // classes and indices pass through UniteDimSb before their copies.
        sg.addEdge(concatBoxes, copyBoxesOut, new EdgeInfo(ConcatSb.outPort, CopyZpIntSb.inPort));
        sg.addEdge(concatScores, numOfScoresAboveThr, new EdgeInfo(ConcatSb.outPort, NumOfScoresAboveThrSb.inScoresPort));
        sg.addEdge(numOfScoresAboveThr, copyScoresOut, new EdgeInfo(NumOfScoresAboveThrSb.outScoresPort, CopyZpIntSb.inPort));
        sg.addEdge(concatClasses, uniteDimClasses, new EdgeInfo(ConcatSb.outPort, UniteDimSb.inPort));
        sg.addEdge(uniteDimClasses, copyClassesOut, new EdgeInfo(UniteDimSb.outPort, CopyZpIntSb.inPort));

        sg.addEdge(concatScoresIndices, uniteDimScoresIndices, new EdgeInfo(ConcatSb.outPort, UniteDimSb.inPort));
        sg.addEdge(uniteDimScoresIndices, copyScoresIndicesOut, new EdgeInfo(UniteDimSb.outPort, CopyZpIntSb.inPort));

        // chain the remaining units, each fed by the state of the previous one
        ShapeBox prevUnit = NmsUnitFirst;
        // Starting at 1 makes the total unit count equal maxTotalBoxes. For example, 3 gives
        // NmsInit, NmsUnit1 and NmsUnit2 on concat inputs 0 to 2. With 1, the loop body never runs
        // and prevUnit stays the init unit.
        for (int unitIdx = 1; unitIdx < maxTotalBoxes; unitIdx++) {
            // The SbData passed here are the previous unit's output objects, the same ports the
            // edges below connect. The constructor data and the graph edges must stay in step.
            NmsUnitSb curUnit = new NmsUnitSb("NmsSteadyState.NmsUnit" + unitIdx, scoresInSbData, boxesInSbData, (SbData) prevUnit.getPortData(NmsUnitSb.outMaxVecIdxPort), (SbData) prevUnit.getPortData(NmsUnitSb.outMaxElIPort), (SbData) prevUnit.getPortData(NmsUnitSb.outClassIndexPort), (SbData) prevUnit.getPortData(NmsUnitSb.outMaxScoresVecPort), (SbData) prevUnit.getPortData(NmsUnitSb.outIOUConditionVecPort), const0InSbData, calcSqrOutSbData, thrIOU, "steadyS");
            sg.addNode(curUnit);
            // Every unit reads the single CalcSqrSb output instead of computing its own.
            sg.addEdge(calcSqr, curUnit, new EdgeInfo(CalcSqrSb.outSqrPort, NmsUnitSb.inSqrPort));
            sg.addEdge(prevUnit, curUnit, new EdgeInfo(NmsUnitSb.outClassIndexPort, NmsUnitSb.inClassesIndexPort));
            sg.addEdge(prevUnit, curUnit, new EdgeInfo(NmsUnitSb.outMaxScoresVecPort, NmsUnitSb.inMaxScoresVecPort));
            sg.addEdge(prevUnit, curUnit, new EdgeInfo(NmsUnitSb.outIOUConditionVecPort, NmsUnitSb.inIOUConditionVecPort));
            // Scores and boxes come from the previous unit's filtered-scores and boxes outputs, so
            // each unit works on what the earlier units left.
            sg.addEdge(prevUnit, curUnit, new EdgeInfo(NmsUnitSb.outFilteredScoresPort, NmsUnitSb.inScoresPort));
            sg.addEdge(prevUnit, curUnit, new EdgeInfo(NmsUnitSb.outBoxesPort, NmsUnitSb.inBoxesPort));
            sg.addEdge(prevUnit, curUnit, new EdgeInfo(NmsUnitSb.outConst0Port, NmsUnitSb.inConst0Port));
            sg.addEdge(curUnit, concatBoxes, new EdgeInfo(NmsUnitSb.outBoxPort, concatBoxes.getInPortName(unitIdx)));
            sg.addEdge(curUnit, concatScores, new EdgeInfo(NmsUnitSb.outScorePort, concatScores.getInPortName(unitIdx)));
            sg.addEdge(curUnit, concatClasses, new EdgeInfo(NmsUnitSb.outClassIndexPort, concatClasses.getInPortName(unitIdx)));
            sg.addEdge(curUnit, concatScoresIndices, new EdgeInfo(NmsUnitSb.outScoresIndicesPort, concatScoresIndices.getInPortName(unitIdx)));
            sg.addEdge(prevUnit, curUnit, new EdgeInfo(NmsUnitSb.outMaxVecIdxPort, NmsUnitSb.inMaxVecIdxPort));
            sg.addEdge(prevUnit, curUnit, new EdgeInfo(NmsUnitSb.outMaxElIPort, NmsUnitSb.inMaxElIPort));
            // After the loop, prevUnit is the last unit in the chain, and the data holders below
            // attach to it.
            prevUnit = curUnit;
        }
        // The last unit's state outputs have no unit to feed, so each gets its own DataHolderSb.
        // outConst0Port gets no holder.
        DataHolderSb dhMaxScoresVecOut = new DataHolderSb("dhMaxScoresVecOut", (SbData) prevUnit.getPortData(NmsUnitSb.outMaxScoresVecPort));
        DataHolderSb dhIouOut = new DataHolderSb("dhIouOut", (SbData) prevUnit.getPortData(NmsUnitSb.outIOUConditionVecPort));
        DataHolderSb dhScoresFiltered = new DataHolderSb("dhScoresFiltered", (SbData) prevUnit.getPortData(NmsUnitSb.outFilteredScoresPort));
        DataHolderSb dhMaxVecIdx = new DataHolderSb("dhMaxVecIdx", (SbData) prevUnit.getPortData(NmsUnitSb.outMaxVecIdxPort));
        DataHolderSb dhMaxElIdx = new DataHolderSb("dhMaxElIdx", (SbData) prevUnit.getPortData(NmsUnitSb.outMaxElIPort));

        sg.addNode(dhMaxScoresVecOut);
        sg.addNode(dhIouOut);
        sg.addNode(dhScoresFiltered);
        sg.addNode(dhMaxVecIdx);
        sg.addNode(dhMaxElIdx);

        sg.addEdge(prevUnit, dhMaxScoresVecOut, new EdgeInfo(NmsUnitSb.outMaxScoresVecPort, DataHolderSb.inPort));
        sg.addEdge(prevUnit, dhScoresFiltered, new EdgeInfo(NmsUnitSb.outFilteredScoresPort, DataHolderSb.inPort));
        sg.addEdge(prevUnit, dhIouOut, new EdgeInfo(NmsUnitSb.outIOUConditionVecPort, DataHolderSb.inPort));
        sg.addEdge(prevUnit, dhMaxVecIdx, new EdgeInfo(NmsUnitSb.outMaxVecIdxPort, DataHolderSb.inPort));
        sg.addEdge(prevUnit, dhMaxElIdx, new EdgeInfo(NmsUnitSb.outMaxElIPort, DataHolderSb.inPort));


        // The keys name the FlnSb ports. Inputs map to placeholder inPorts, and outputs map to the
        // tail nodes' out ports. The NofScoresAboveThr output comes directly from the count node,
        // not from a copy.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put("scores", new Tuple2(scoresInPh, PlaceHolderSb.inPort));
        portMap.put("boxes", new Tuple2(boxesInPh, PlaceHolderSb.inPort));
        portMap.put("const0", new Tuple2(const0Ph, PlaceHolderSb.inPort));
        portMap.put("const016Bit", new Tuple2(const0Ph16Bit, PlaceHolderSb.inPort));
        portMap.put("ofmapBoxes", new Tuple2(copyBoxesOut, CopyZpIntSb.outPort));
        portMap.put("ofmapClasses", new Tuple2(copyClassesOut, CopyZpIntSb.outPort));
        portMap.put("ofmapScore", new Tuple2(copyScoresOut, CopyZpIntSb.outPort));
        portMap.put("ofmapNofScoresAboveThr", new Tuple2(numOfScoresAboveThr, NumOfScoresAboveThrSb.outNofScoresAboveThrPort));
        portMap.put("ofmapIndices", new Tuple2(copyScoresIndicesOut, CopyZpIntSb.outPort));

        // Called for each intermediate output: the two constant copies, calcSqr, the four concats
        // and both outputs of numOfScoresAboveThr.
        nms.addDataHolderMemAlloc(sg, copyConst08b, CopyZpSb.outPort);
        nms.addDataHolderMemAlloc(sg, copyConst016b, CopyZpSb.outPort);
        nms.addDataHolderMemAlloc(sg, calcSqr, CalcSqrSb.outSqrPort);
        nms.addDataHolderMemAlloc(sg, concatBoxes, ConcatSb.outPort);
        nms.addDataHolderMemAlloc(sg, concatClasses, ConcatSb.outPort);
        nms.addDataHolderMemAlloc(sg, concatScores, ConcatSb.outPort);
        nms.addDataHolderMemAlloc(sg, concatScoresIndices, ConcatSb.outPort);
        nms.addDataHolderMemAlloc(sg, numOfScoresAboveThr, NumOfScoresAboveThrSb.outScoresPort);
        nms.addDataHolderMemAlloc(sg, numOfScoresAboveThr, NumOfScoresAboveThrSb.outNofScoresAboveThrPort);

        NodeReplacer replaceNode = new NodeReplacer();
        // Puts sg in place of origNode in inGraph, wired through portMap. replaceAll continues
        // from the returned graph.
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, false, true);

        return newGraph;
    }
}
