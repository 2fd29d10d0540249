/*
 * Replaces each FlnSb node found in a graph with an expanded subgraph of placeholders, constant
 * copies, a CalcCMatrixSb, a chain of NmsObbUnitSb nodes and concatenation and output nodes. exec
 * runs replaceAll between writeInGraph and writeOutGraph. replaceAll collects the matching tags
 * first, calls replaceOne for each tag on the graph returned by the previous replacement, and then
 * runs shape inference once. replaceOne reads port data and parameters from the matched node and
 * builds the subgraph sg. It chains maxTotalBoxes units, each taking its state from the one
 * before, and gathers their per-unit results into concat nodes. It then hands sg and a port-name
 * map to NodeReplacer; the port names it reads from the node are the same names used as keys in
 * that map.
 */
package converter.stages.sb.nms;

import converter.stages.ConverterStage;
import converter.stages.fln.nms.nms;
import converter.stages.sb.blocks.CalcCMatrixSb;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.CopyZpIntSb;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.blocks.DataHolderSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.NmsObbUnitSb;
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

public class NmsObbConvert extends ConverterStage {

    /**
     * The string passed up is this stage's name in ConverterStage.
     */
    public NmsObbConvert() {
        super("NmsObbConvert");
    }

    /**
     * writeInGraph sees the graph before any replacement, and writeOutGraph sees the graph that
     * replaceAll returns, which is also what the stage returns.
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);

        NodeGraph outGraph = replaceAll(inGraph);

        writeOutGraph(outGraph);

        return outGraph;
    }

    /**
     * Returns a shape-inferred graph in which each FlnSb node present at the start has gone
     * through replaceOne. If no FlnSb node is found, the loop does nothing and only shape
     * inference is applied to the copied graph.
     */
    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of NmsObb to Units");
        // Replacement works on a NodeGraph constructed from inGraph rather than on the inGraph
        // reference itself.
        NodeGraph outGraph = new NodeGraph(inGraph);
        // Tags are gathered once, by the simple class name "FlnSb", before anything is replaced.
        // Nodes added by a replacement are therefore never searched for in this pass.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
        for(int idx=0;idx<foundTags.size();++idx) {
            FlnSb curNode = (FlnSb)outGraph.getNodeByTag(foundTags.get(idx));
            // outGraph is reassigned on each iteration, so the next tag is looked up in the graph
            // produced by the previous replacement.
            outGraph = replaceOne(outGraph, curNode);
        }
        // Shape inference runs once, after every replacement, so it covers all the newly inserted
        // nodes at the same time.
        NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);
        return inferedGraph;
    }

    /**
     * Builds a standalone subgraph sg for one matched node and splices it into inGraph through
     * NodeReplacer, returning the resulting graph. Constants and lookup tables follow a
     * placeholder, then CopyZpSb, then consumer pattern, with one copy shared by every consumer.
     * The units form a chain of length maxTotalBoxes. Their per-unit outputs fan into concat
     * nodes, which pass through copy nodes to become the subgraph outputs.
     */
    public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {
        //get the relevant SB Data from the discovered node
        SbData boxesInSbData = (SbData)origNode.getPortData("boxes");
        // Each port name read from origNode also appears as a portMap key further down, where it
        // maps to the placeholder created for that data.
        SbData scoresInSbData = (SbData)origNode.getPortData("scores");
        SbData const0InSbData = (SbData)origNode.getPortData("const0");
        SbData const0In16BitSbData = (SbData)origNode.getPortData("const016Bit");
        SbData anglesInSbData = (SbData)origNode.getPortData("angles");

        //retrieve the parameters values from the discovered node
        int thrIOU = origNode.getParamData("iouThd").getInt();
        // thrScore is used only by NumOfScoresAboveThrSb, while thrIOU goes to every unit.
        // maxTotalBoxes sets the number of units, the number of concat inputs and the padded
        // output shapes.
        int thrScore = origNode.getParamData("scoreThd").getInt();
        int maxTotalBoxes = origNode.getParamData("maxTotalBoxes").getInt();
        // mlAngle is passed only to CalcCMatrixSb, while mlBoxes is passed to every NmsObbUnitSb.
        double mlAngle = origNode.getParamData("mlAngles").getDouble();
        double mlBoxes = origNode.getParamData("mlBoxes").getDouble();

        // sg holds only the replacement nodes; it is connected to the surrounding graph solely
        // through portMap when NodeReplacer runs.
        NodeGraph sg = new NodeGraph();

        //place holders creation
        PlaceHolderSb boxesInPh = new PlaceHolderSb("NmsObbInit.boxesInPh",boxesInSbData);
        // Each placeholder wraps the SbData of the same-named port on origNode, so the entry
        // points of the subgraph carry the data description of the ports they stand in for.
        PlaceHolderSb scoresInPh = new PlaceHolderSb("NmsObbInit.scoresInPh",scoresInSbData);
        PlaceHolderSb const0Ph = new PlaceHolderSb("NmsObbInit.const0Ph",const0InSbData);
        PlaceHolderSb const0Ph16Bit = new PlaceHolderSb("NmsObbInit.const0Ph16Bit",const0In16BitSbData);
        PlaceHolderSb anglesInPh = new PlaceHolderSb("NmsObbInit.anglesInPh",anglesInSbData);

        // Each CopyZpSb takes its data description from the output of its placeholder. Every
        // CopyZpSb in this method is given memory-constraint index 2.
        CopyZpSb copyConst08b = new CopyZpSb("NmsObbInit.copyConst08b",(SbData) const0Ph.getPortData(PlaceHolderSb.outPort));
        copyConst08b.setMemConstraintsIdx(2);
        CopyZpSb copyConst016b = new CopyZpSb("NmsObbInit.copyConst016b",(SbData) const0Ph16Bit.getPortData(PlaceHolderSb.outPort));
        copyConst016b.setMemConstraintsIdx(2);

        // The blocks below repeat the same three steps for each remaining constant and lookup
        // table: read the port data, wrap it in a placeholder, and copy it with index 2.
        SbData const0833_In16BitSbData = (SbData)origNode.getPortData("const0833_16Bit");
        PlaceHolderSb const0833_Ph16Bit = new PlaceHolderSb("NmsObbInit.const0833_Ph16Bit",const0833_In16BitSbData);
        CopyZpSb copyConst0833_16b = new CopyZpSb("NmsObbInit.copyConst0833_16b",(SbData) const0833_Ph16Bit.getPortData(PlaceHolderSb.outPort));
        copyConst0833_16b.setMemConstraintsIdx(2);
        
        // The sin and cos tables, together with the 0833 constant, feed only calcCMatrix. The
        // const2 copy feeds both calcCMatrix and every unit.
        SbData lutSinSbData = (SbData)origNode.getPortData("lutSin");
        PlaceHolderSb lutSinPh = new PlaceHolderSb("NmsObbInit.lutSinPh",lutSinSbData);
        CopyZpSb copyLutSin_16b = new CopyZpSb("NmsObbInit.copyLutSin_16b",(SbData) lutSinPh.getPortData(PlaceHolderSb.outPort));
        copyLutSin_16b.setMemConstraintsIdx(2);

        SbData lutCosSbData = (SbData)origNode.getPortData("lutCos");
        PlaceHolderSb lutCosPh = new PlaceHolderSb("NmsObbInit.lutCosPh",lutCosSbData);
        CopyZpSb copyLutCos_16b = new CopyZpSb("NmsObbInit.copyLutCos_16b",(SbData) lutCosPh.getPortData(PlaceHolderSb.outPort));
        copyLutCos_16b.setMemConstraintsIdx(2);
        
        // From here on, the constants and tables feed the NmsObbUnitSb chain through edges added
        // later. The first unit is wired near the middle of the method and the others inside the
        // loop.
        SbData const1In16BitSbData = (SbData)origNode.getPortData("const1_16Bit");
        PlaceHolderSb const1Ph16Bit = new PlaceHolderSb("NmsObbInit.const1Ph16Bit",const1In16BitSbData);
        CopyZpSb copyConst1_16b = new CopyZpSb("NmsObbInit.copyConst116b",(SbData) const1Ph16Bit.getPortData(PlaceHolderSb.outPort));
        copyConst1_16b.setMemConstraintsIdx(2);

        SbData const1e7_In16BitSbData = (SbData)origNode.getPortData("const1e7_16Bit");
        PlaceHolderSb const1e7_Ph16Bit = new PlaceHolderSb("NmsObbInit.const1e7_Ph16Bit",const1e7_In16BitSbData);
        CopyZpSb copyConst1e7_16b = new CopyZpSb("NmsObbInit.copyConst1e7_16b",(SbData) const1e7_Ph16Bit.getPortData(PlaceHolderSb.outPort));
        copyConst1e7_16b.setMemConstraintsIdx(2);

        SbData const2_In16BitSbData = (SbData)origNode.getPortData("const2_16Bit");
        PlaceHolderSb const2_Ph16Bit = new PlaceHolderSb("NmsObbInit.const2_Ph16Bit",const2_In16BitSbData);
        CopyZpSb copyConst2_16b = new CopyZpSb("NmsObbInit.copyConst2_16b",(SbData) const2_Ph16Bit.getPortData(PlaceHolderSb.outPort));
        copyConst2_16b.setMemConstraintsIdx(2);

        SbData constminus2_In16BitSbData = (SbData)origNode.getPortData("constminus2_16Bit");
        PlaceHolderSb constminus2_Ph16Bit = new PlaceHolderSb("NmsObbInit.constminus2_Ph16Bit",constminus2_In16BitSbData);
        CopyZpSb copyConstminus2_16b = new CopyZpSb("NmsObbInit.copyConstminus2_16b",(SbData) constminus2_Ph16Bit.getPortData(PlaceHolderSb.outPort));
        copyConstminus2_16b.setMemConstraintsIdx(2);

        SbData const4_In16BitSbData = (SbData)origNode.getPortData("const4_16Bit");
        PlaceHolderSb const4_Ph16Bit = new PlaceHolderSb("NmsObbInit.const4_Ph16Bit",const4_In16BitSbData);
        CopyZpSb copyConst4_16b = new CopyZpSb("NmsObbInit.copyConst4_16b",(SbData) const4_Ph16Bit.getPortData(PlaceHolderSb.outPort));
        copyConst4_16b.setMemConstraintsIdx(2);

        SbData constminus23_In16BitSbData = (SbData)origNode.getPortData("constminus23_16Bit");
        PlaceHolderSb constminus23_Ph16Bit = new PlaceHolderSb("NmsObbInit.constminus23_Ph16Bit",constminus23_In16BitSbData);
        CopyZpSb copyConstminus23_16b = new CopyZpSb("NmsObbInit.copyConstminus23_16b",(SbData) constminus23_Ph16Bit.getPortData(PlaceHolderSb.outPort));
        copyConstminus23_16b.setMemConstraintsIdx(2);

        SbData constswh8_In16BitSbData = (SbData)origNode.getPortData("constswh8_16Bit");
        PlaceHolderSb constswh8_Ph16Bit = new PlaceHolderSb("NmsObbInit.constswh8_Ph16Bit",constswh8_In16BitSbData);
        CopyZpSb copyConstswh8_16b = new CopyZpSb("NmsObbInit.copyConstswh8_16b",(SbData) constswh8_Ph16Bit.getPortData(PlaceHolderSb.outPort));
        copyConstswh8_16b.setMemConstraintsIdx(2);

        SbData constswh4_In16BitSbData = (SbData)origNode.getPortData("constswh4_16Bit");
        PlaceHolderSb constswh4_Ph16Bit = new PlaceHolderSb("NmsObbInit.constswh4_Ph16Bit",constswh4_In16BitSbData);
        CopyZpSb copyConstswh4_16b = new CopyZpSb("NmsObbInit.copyConstswh4_16b",(SbData) constswh4_Ph16Bit.getPortData(PlaceHolderSb.outPort));
        copyConstswh4_16b.setMemConstraintsIdx(2);

        SbData constswh4_1_In16BitSbData = (SbData)origNode.getPortData("constswh4_1_16Bit");
        PlaceHolderSb constswh4_1_Ph16Bit = new PlaceHolderSb("NmsObbInit.constswh4_1_Ph16Bit",constswh4_1_In16BitSbData);
        CopyZpSb copyConstswh4_1_16b = new CopyZpSb("NmsObbInit.copyConstswh4_1_16b",(SbData) constswh4_1_Ph16Bit.getPortData(PlaceHolderSb.outPort));
        copyConstswh4_1_16b.setMemConstraintsIdx(2);

        SbData const7_In16BitSbData = (SbData)origNode.getPortData("const7_16Bit");
        PlaceHolderSb const7_Ph16Bit = new PlaceHolderSb("NmsObbInit.const7_Ph16Bit",const7_In16BitSbData);
        CopyZpSb copyConst7_16b = new CopyZpSb("NmsObbInit.copyConst7_16b",(SbData) const7_Ph16Bit.getPortData(PlaceHolderSb.outPort));
        copyConst7_16b.setMemConstraintsIdx(2);

        SbData const0x4000_In16BitSbData = (SbData)origNode.getPortData("const0x4000_16Bit");
        PlaceHolderSb const0x4000_Ph16Bit = new PlaceHolderSb("NmsObbInit.const0x4000_Ph16Bit",const0x4000_In16BitSbData);
        CopyZpSb copyConst0x4000_16b = new CopyZpSb("NmsObbInit.copyConst0x4000_16b",(SbData) const0x4000_Ph16Bit.getPortData(PlaceHolderSb.outPort));
        copyConst0x4000_16b.setMemConstraintsIdx(2);

        SbData constlog2_In16BitSbData = (SbData)origNode.getPortData("constlog2_16Bit");
        PlaceHolderSb constlog2_Ph16Bit = new PlaceHolderSb("NmsObbInit.constlog2_Ph16Bit",constlog2_In16BitSbData);
        CopyZpSb copyConstlog2_16b = new CopyZpSb("NmsObbInit.copyConstlog2_16b",(SbData) constlog2_Ph16Bit.getPortData(PlaceHolderSb.outPort));
        copyConstlog2_16b.setMemConstraintsIdx(2);

        SbData constsxy4_In16BitSbData = (SbData)origNode.getPortData("constsxy4_16Bit");
        PlaceHolderSb constsxy4_Ph16Bit = new PlaceHolderSb("NmsObbInit.constsxy4_Ph16Bit",constsxy4_In16BitSbData);
        CopyZpSb copyConstsxy4_16b = new CopyZpSb("NmsObbInit.copyConstsxy4_16b",(SbData) constsxy4_Ph16Bit.getPortData(PlaceHolderSb.outPort));
        copyConstsxy4_16b.setMemConstraintsIdx(2);

        SbData lutSqrt1SbData = (SbData)origNode.getPortData("lutSqrt1");
        PlaceHolderSb lutSqrt1Ph = new PlaceHolderSb("NmsObbInit.lutSqrt1Ph",lutSqrt1SbData);
        CopyZpSb copyLutSqrt1_16b = new CopyZpSb("NmsObbInit.copyLutSqrt1_16b",(SbData) lutSqrt1Ph.getPortData(PlaceHolderSb.outPort));
        copyLutSqrt1_16b.setMemConstraintsIdx(2);

        SbData lutExpMsbSbData = (SbData)origNode.getPortData("lutExpMsb");
        PlaceHolderSb lutExpMsbPh = new PlaceHolderSb("NmsObbInit.lutExpMsbPh",lutExpMsbSbData);
        CopyZpSb copyLutExpMsb_16b = new CopyZpSb("NmsObbInit.copyLutExpMsb_16b",(SbData) lutExpMsbPh.getPortData(PlaceHolderSb.outPort));
        copyLutExpMsb_16b.setMemConstraintsIdx(2);

        SbData lutExpLsbSbData = (SbData)origNode.getPortData("lutExpLsb");
        PlaceHolderSb lutExpLsbPh = new PlaceHolderSb("NmsObbInit.lutExpLsbPh",lutExpLsbSbData);
        CopyZpSb copyLutExpLsb_16b = new CopyZpSb("NmsObbInit.copyLutExpLsb_16b",(SbData) lutExpLsbPh.getPortData(PlaceHolderSb.outPort));
        copyLutExpLsb_16b.setMemConstraintsIdx(2);

        SbData lutDiv1SbData = (SbData)origNode.getPortData("lutDiv1");
        PlaceHolderSb lutDiv1Ph = new PlaceHolderSb("NmsObbInit.lutDiv1Ph",lutDiv1SbData);
        CopyZpSb copyLutDiv1_16b = new CopyZpSb("NmsObbInit.copyLutDiv1_16b",(SbData) lutDiv1Ph.getPortData(PlaceHolderSb.outPort));
        copyLutDiv1_16b.setMemConstraintsIdx(2);

        SbData lutLogSbData = (SbData)origNode.getPortData("lutLog");
        PlaceHolderSb lutLogPh = new PlaceHolderSb("NmsObbInit.lutLogPh",lutLogSbData);
        CopyZpSb copyLutLog_16b = new CopyZpSb("NmsObbInit.copyLutLog_16b",(SbData) lutLogPh.getPortData(PlaceHolderSb.outPort));
        copyLutLog_16b.setMemConstraintsIdx(2);


        //calc box rotated function init units creation
        CalcCMatrixSb calcCMatrix = new CalcCMatrixSb("NmsObbInit.calcCMatrix",(SbData) boxesInPh.getPortData(PlaceHolderSb.outPort),(SbData) anglesInPh.getPortData(PlaceHolderSb.outPort),(SbData) copyConst0833_16b.getPortData(CopyZpSb.outPort),(SbData) copyLutSin_16b.getPortData(CopyZpSb.outPort),(SbData) copyLutCos_16b.getPortData(CopyZpSb.outPort),mlAngle,(SbData) copyConst2_16b.getPortData(CopyZpSb.outPort));
        // These four outputs are computed once and passed, as both constructor data and edges, to
        // every unit in the chain, rather than recomputed per unit.
        SbData calcSqrOutSbData_a = (SbData)calcCMatrix.getPortData(CalcCMatrixSb.outSqrPort_a);
        SbData calcSqrOutSbData_b = (SbData)calcCMatrix.getPortData(CalcCMatrixSb.outSqrPort_b);
        SbData calcSqrOutSbData_c = (SbData)calcCMatrix.getPortData(CalcCMatrixSb.outSqrPort_c);
        SbData calcSqrOutSbData_scov = (SbData)calcCMatrix.getPortData(CalcCMatrixSb.outSqrPort_scov);

        //NmsObbUnit creation
        NmsObbUnitSb NmsObbUnitFirst = new NmsObbUnitSb("NmsObbInit",
        scoresInSbData, //input scores
        boxesInSbData, //input boxes
        const0In16BitSbData, //maxVecIdx
        const0InSbData, //maxElIdx
        const0InSbData, //classesIndex
        const0InSbData, //maxScoresVec
        const0InSbData, //iouConditionVec
        const0InSbData, //const0
        calcSqrOutSbData_a, //sqrPortData_a
        thrIOU, //IOU Threshold
        "init", //run type
        anglesInSbData, //input angle
        const1In16BitSbData, //const1Port,
        const0In16BitSbData, //const016Port,
        const1e7_In16BitSbData, //const1e7Port,
        lutSqrt1SbData, //lutSqrt1Port,
        lutExpMsbSbData, //lutExpMsbPort,
        lutExpLsbSbData, //lutExpLsbPort,
        lutDiv1SbData, //lutDiv1Port,
        lutLogSbData, //lutLogPort,
        const0InSbData, //intempPortData
        calcSqrOutSbData_b, //sqrPortData_b
        calcSqrOutSbData_c, //sqrPortData_c
        mlBoxes, //mlBoxes
        constminus2_In16BitSbData,//constminus2Port
        const4_In16BitSbData, //const4Port
        constminus23_In16BitSbData, //constminus23Port
        constswh8_In16BitSbData, //constswh8Port
        constswh4_In16BitSbData, //constswh4Port
        const7_In16BitSbData, //const7Port
        const0x4000_In16BitSbData, //const0x4000Port
        constlog2_In16BitSbData, //constlog2Port
        const2_In16BitSbData, //const2Port
        calcSqrOutSbData_scov, //sqrPortData_scov
        constsxy4_In16BitSbData, //constsxy4_16BitPort
        constswh4_1_In16BitSbData);
        
           // There is one concat input per unit, maxTotalBoxes in total. concatClasses gets 2
           // where the others get 1, and concatClassesOut below likewise places maxTotalBoxes in
           // the third dimension instead of the second.
           ConcatSb concatScores = new ConcatSb("NmsObbFinit.concatScores",1, maxTotalBoxes,false);
        ConcatSb concatClasses = new ConcatSb("NmsObbFinit.concatClasses",2, maxTotalBoxes,false);
        ConcatSb concatBoxes = new ConcatSb("NmsObbFinit.concatBoxes",1, maxTotalBoxes,false);
        ConcatSb concatScoresIndices = new ConcatSb("NmsObbFinit.concatScoresIndices",1, maxTotalBoxes,false);
        ConcatSb concatAngles = new ConcatSb("NmsObbFinit.concatAngles",1, maxTotalBoxes,false);
        // numOfScoresAboveThr sits between concatScores and copyScoresOut. The score output
        // therefore passes through it, and its count port is also exposed as a separate subgraph
        // output.
        NumOfScoresAboveThrSb numOfScoresAboveThr = new NumOfScoresAboveThrSb("NmsObbFinit.numOfScoresAboveThr",(SbData)concatScores.getPortData(ConcatSb.outPort),thrScore);

        // The int type passed to the copy equals the SIMD width. For example, with maxTotalBoxes =
        // 10 the boxes description has shape (16, 10, 4) with second shape (16, 1, 1), and the
        // padding comes from Services.getPadRequired(10, 16).
        int boxesSimd = 16;
        int boxesIntType = boxesSimd;
        int padBoxesRequired = Services.getPadRequired(maxTotalBoxes,boxesSimd);
        SbData concatBoxesOut = new SbData(Shape.of(boxesSimd,maxTotalBoxes,4),Shape.of(boxesSimd,1,1), EtensorType.FLP_VIRTUAL);
        // For boxes, scores and angles, the CopyZpIntSb arguments differ only in the padding, the
        // int type and the data description.
        CopyZpIntSb copyBoxesOut = new CopyZpIntSb("NmsObbFinit.copyBoxesOut",1,0,padBoxesRequired,1,1,boxesIntType,1,concatBoxesOut);
        
        // Scores use a width of 32, so with maxTotalBoxes = 10 the description is (32, 10, 1) and
        // the padding comes from getPadRequired(10, 32).
        int scoresSimd = 32;
        int scoresIntType = scoresSimd;
        int padScoresRequired = Services.getPadRequired(maxTotalBoxes,scoresSimd);
        SbData concatScoresOut = new SbData(Shape.of(scoresSimd,maxTotalBoxes,1),Shape.of(scoresSimd,1,1), EtensorType.FLP_VIRTUAL);
        CopyZpIntSb copyScoresOut = new CopyZpIntSb("NmsObbFinit.copyScoresOut",1,0,padScoresRequired,1,1,scoresIntType,1,concatScoresOut);

        // Classes pass through UniteDimSb before the copy. The copy takes uniteDimClasses' output
        // description instead of concatClassesOut and receives one more integer argument than the
        // boxes, scores and angles copies.
        int classesSimd = 16;
        int classesIntType = classesSimd;
        SbData concatClassesOut = new SbData(Shape.of(classesSimd,1,maxTotalBoxes),Shape.of(classesSimd,1,1), EtensorType.FLP_VIRTUAL);
        UniteDimSb uniteDimClasses = new UniteDimSb("NmsObbFinit.uniteDimScores",1,concatClassesOut);
        int padClassesRequired = Services.getPadRequired(maxTotalBoxes,classesSimd);
        CopyZpIntSb copyClassesOut = new CopyZpIntSb("NmsObbFinit.copyClassesOut",1,0,padClassesRequired,1,1,classesIntType,1,1,(SbData)uniteDimClasses.getPortData(UniteDimSb.outPort));

        // Angles use the same width as boxes, 16, but their last dimension is 1 rather than 4.
        int anglesSimd = 16;
        int anglesIntType = anglesSimd;
        int padAnglesRequired = Services.getPadRequired(maxTotalBoxes,anglesSimd);
        SbData concatAnglesOut = new SbData(Shape.of(anglesSimd,maxTotalBoxes,1),Shape.of(anglesSimd,1,1), EtensorType.FLP_VIRTUAL);
        CopyZpIntSb copyAnglesOut = new CopyZpIntSb("NmsObbFinit.copyAnglesOut",1,0,padAnglesRequired,1,1,anglesIntType,1,concatAnglesOut);

        int scoresIndicesSimd = 8;
        int padScoresIndicesRequired = Services.getPadRequired(maxTotalBoxes,scoresIndicesSimd);
        SbData concatScoresIndicesOut = new SbData(Shape.of(scoresIndicesSimd,maxTotalBoxes,1),Shape.of(scoresIndicesSimd,1,1), EtensorType.FLP_VIRTUAL);
        UniteDimSb uniteDimScoresIndices = new UniteDimSb("NmsObbFinit.uniteDimScoresIndices",1,concatScoresIndicesOut);
        CopyZpIntSb copyScoresIndicesOut = new CopyZpIntSb("NmsObbFinit.copyScoresIndicesOut",1,0,padScoresIndicesRequired,1,1,scoresIndicesSimd,1,concatScoresIndicesOut);

        // Constant inputs of calcCMatrix: each copy is added, fed from its placeholder, and
        // connected to a named calcCMatrix port.
        sg.addNode(copyConst0833_16b);
        sg.addEdge(const0833_Ph16Bit, copyConst0833_16b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(copyConst0833_16b,calcCMatrix,new EdgeInfo(CopyZpSb.outPort, CalcCMatrixSb.const0833Port));
        sg.addNode(copyLutSin_16b);
        sg.addEdge(lutSinPh, copyLutSin_16b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(copyLutSin_16b,calcCMatrix,new EdgeInfo(CopyZpSb.outPort, CalcCMatrixSb.lutSinPort));
        sg.addNode(copyLutCos_16b);
        sg.addEdge(lutCosPh, copyLutCos_16b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(copyLutCos_16b,calcCMatrix,new EdgeInfo(CopyZpSb.outPort, CalcCMatrixSb.lutCosPort));
        sg.addNode(copyConst2_16b);
        sg.addEdge(const2_Ph16Bit, copyConst2_16b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(copyConst2_16b,calcCMatrix,new EdgeInfo(CopyZpSb.outPort, CalcCMatrixSb.const2Port));

        // Constant and table inputs of the first unit. The loop later connects the same copy nodes
        // to each steady-state unit, so each value is copied once and fanned out to all units.
        sg.addNode(copyConst1_16b);
        sg.addEdge(const1Ph16Bit, copyConst1_16b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(copyConst1_16b,NmsObbUnitFirst,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConst1Port));
        sg.addNode(copyConst1e7_16b);
        sg.addEdge(const1e7_Ph16Bit, copyConst1e7_16b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(copyConst1e7_16b,NmsObbUnitFirst,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConst1e7Port));
        sg.addNode(copyConstminus2_16b);
        sg.addEdge(constminus2_Ph16Bit, copyConstminus2_16b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(copyConstminus2_16b,NmsObbUnitFirst,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConstminus2Port));
        sg.addNode(copyConst4_16b);
        sg.addEdge(const4_Ph16Bit, copyConst4_16b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(copyConst4_16b,NmsObbUnitFirst,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConst4Port));
        sg.addNode(copyConstminus23_16b);
        sg.addEdge(constminus23_Ph16Bit, copyConstminus23_16b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(copyConstminus23_16b,NmsObbUnitFirst,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConstminus23Port));
        sg.addNode(copyConstswh8_16b);
        sg.addEdge(constswh8_Ph16Bit, copyConstswh8_16b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(copyConstswh8_16b,NmsObbUnitFirst,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConstswh8Port));
        sg.addNode(copyConstswh4_16b);
        sg.addEdge(constswh4_Ph16Bit, copyConstswh4_16b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(copyConstswh4_16b,NmsObbUnitFirst,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConstswh4Port));
        sg.addNode(copyConstswh4_1_16b);
        sg.addEdge(constswh4_1_Ph16Bit, copyConstswh4_1_16b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(copyConstswh4_1_16b,NmsObbUnitFirst,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConstswh4_1Port));
        sg.addNode(copyConst7_16b);
        sg.addEdge(const7_Ph16Bit, copyConst7_16b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(copyConst7_16b,NmsObbUnitFirst,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConst7Port));
        sg.addNode(copyConst0x4000_16b);
        sg.addEdge(const0x4000_Ph16Bit, copyConst0x4000_16b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(copyConst0x4000_16b,NmsObbUnitFirst,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConst0x4000Port));
        sg.addNode(copyConstlog2_16b);
        sg.addEdge(constlog2_Ph16Bit, copyConstlog2_16b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(copyConstlog2_16b,NmsObbUnitFirst,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConstlog2Port));
        
        // copyConst2_16b was already added for calcCMatrix, so only the extra edge to the first
        // unit is added here.
        sg.addEdge(copyConst2_16b,NmsObbUnitFirst,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConst2Port));
        
        sg.addNode(copyConstsxy4_16b);
        sg.addEdge(constsxy4_Ph16Bit, copyConstsxy4_16b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(copyConstsxy4_16b,NmsObbUnitFirst,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConstsxy4Port));
        sg.addNode(copyLutSqrt1_16b);
        sg.addEdge(lutSqrt1Ph, copyLutSqrt1_16b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(copyLutSqrt1_16b,NmsObbUnitFirst,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inLutSqrt1Port));
        sg.addNode(copyLutExpMsb_16b);
        sg.addEdge(lutExpMsbPh, copyLutExpMsb_16b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(copyLutExpMsb_16b,NmsObbUnitFirst,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inLutExpMsbPort));
        sg.addNode(copyLutExpLsb_16b);
        sg.addEdge(lutExpLsbPh, copyLutExpLsb_16b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(copyLutExpLsb_16b,NmsObbUnitFirst,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inLutExpLsbPort));
        sg.addNode(copyLutDiv1_16b);
        sg.addEdge(lutDiv1Ph, copyLutDiv1_16b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(copyLutDiv1_16b,NmsObbUnitFirst,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inLutDiv1Port));
        sg.addNode(copyLutLog_16b);
        sg.addEdge(lutLogPh, copyLutLog_16b, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(copyLutLog_16b,NmsObbUnitFirst,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inLutLogPort));
        
        // These are the nodes not yet added above. anglesInPh is added further down, next to its
        // edge into calcCMatrix.
        sg.addNode(boxesInPh);
        sg.addNode(scoresInPh);
        sg.addNode(const0Ph);
        sg.addNode(const0Ph16Bit);
        sg.addNode(copyConst08b);
		sg.addNode(copyConst016b);
        sg.addNode(NmsObbUnitFirst);
        sg.addNode(concatScores);
        sg.addNode(concatClasses);
        sg.addNode(concatBoxes);
        sg.addNode(concatAngles);
        sg.addNode(copyBoxesOut);
        sg.addNode(copyScoresOut);
        sg.addNode(copyAnglesOut);
        sg.addNode(uniteDimClasses);
        sg.addNode(copyClassesOut);
        sg.addNode(numOfScoresAboveThr);

        // The first unit reads scores and boxes straight from the placeholders. The boxes
        // placeholder also feeds calcCMatrix's coordinate port.
        sg.addEdge(scoresInPh,NmsObbUnitFirst,new EdgeInfo(PlaceHolderSb.outPort, NmsObbUnitSb.inScoresPort));
        sg.addEdge(boxesInPh,calcCMatrix,new EdgeInfo(PlaceHolderSb.outPort, CalcCMatrixSb.cordinatePort));
        sg.addEdge(anglesInPh,NmsObbUnitFirst,new EdgeInfo(PlaceHolderSb.outPort, NmsObbUnitSb.inAnglesPort));
        
        sg.addEdge(boxesInPh,NmsObbUnitFirst,new EdgeInfo(PlaceHolderSb.outPort, NmsObbUnitSb.inBoxesPort));
        // The first unit starts from zero state, matching its constructor data and its "init" run
        // type. copyConst08b feeds the classes index, max scores vector, const0 and max element
        // index ports. const0Ph feeds the IOU condition vector port directly, without a copy.
        sg.addEdge(copyConst08b, NmsObbUnitFirst, new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inClassesIndexPort));
        sg.addEdge(const0Ph,NmsObbUnitFirst,new EdgeInfo(PlaceHolderSb.outPort, NmsObbUnitSb.inIOUConditionVecPort));
       
        sg.addEdge(copyConst08b, NmsObbUnitFirst, new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inMaxScoresVecPort));
        
        sg.addEdge(copyConst08b, NmsObbUnitFirst, new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConst0Port));

        // The 8-bit and 16-bit zero copies get their inputs here from the placeholders that read
        // "const0" and "const016Bit".
        sg.addEdge(const0Ph,copyConst08b,new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
        sg.addEdge(const0Ph16Bit,copyConst016b,new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
		// The 16-bit zero copy feeds the max vector index port. The same copy also feeds the
		// const016 port further down.
		sg.addEdge(copyConst016b,NmsObbUnitFirst,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inMaxVecIdxPort));

        sg.addEdge(copyConst08b, NmsObbUnitFirst, new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inMaxElIPort));
        
        // The four calcCMatrix outputs go to the first unit here, and the loop repeats these four
        // edges for every later unit.
        sg.addEdge(calcCMatrix,NmsObbUnitFirst,new EdgeInfo(CalcCMatrixSb.outSqrPort_a, NmsObbUnitSb.inSqrPort_a));
        sg.addEdge(calcCMatrix,NmsObbUnitFirst,new EdgeInfo(CalcCMatrixSb.outSqrPort_b, NmsObbUnitSb.inSqrPort_b));
        sg.addEdge(calcCMatrix,NmsObbUnitFirst,new EdgeInfo(CalcCMatrixSb.outSqrPort_c, NmsObbUnitSb.inSqrPort_c));
        sg.addEdge(calcCMatrix,NmsObbUnitFirst,new EdgeInfo(CalcCMatrixSb.outSqrPort_scov, NmsObbUnitSb.inSqrPort_scov));
        

        // The first unit writes to input 0 of each concat. The loop unit with index unitIdx writes
        // to input unitIdx, so concat input k holds the result of the unit at position k in the
        // chain.
        sg.addEdge(NmsObbUnitFirst, concatBoxes, new EdgeInfo(NmsObbUnitSb.outBoxPort,concatBoxes.getInPortName(0)));
        sg.addEdge(NmsObbUnitFirst, concatScores, new EdgeInfo(NmsObbUnitSb.outScorePort,concatScores.getInPortName(0)));
        sg.addEdge(NmsObbUnitFirst, concatClasses, new EdgeInfo(NmsObbUnitSb.outClassIndexPort,concatClasses.getInPortName(0)));
        sg.addEdge(NmsObbUnitFirst, concatAngles, new EdgeInfo(NmsObbUnitSb.outMaxAnglePort,concatAngles.getInPortName(0)));

        // Output chains: concatBoxes to copyBoxesOut; concatScores to numOfScoresAboveThr to
        // copyScoresOut; concatAngles to copyAnglesOut; and concatClasses to uniteDimClasses to
        // copyClassesOut.
        sg.addEdge(concatBoxes,copyBoxesOut,new EdgeInfo(ConcatSb.outPort, CopyZpIntSb.inPort));

        sg.addEdge(concatScores,numOfScoresAboveThr,new EdgeInfo(ConcatSb.outPort, NumOfScoresAboveThrSb.inScoresPort));

        sg.addEdge(numOfScoresAboveThr,copyScoresOut,new EdgeInfo(NumOfScoresAboveThrSb.outScoresPort, CopyZpIntSb.inPort));

        sg.addEdge(concatAngles,copyAnglesOut,new EdgeInfo(ConcatSb.outPort, CopyZpIntSb.inPort));

        sg.addEdge(concatClasses,uniteDimClasses,new EdgeInfo(ConcatSb.outPort, UniteDimSb.inPort));

        sg.addEdge(uniteDimClasses,copyClassesOut,new EdgeInfo(UniteDimSb.outPort, CopyZpIntSb.inPort));


        sg.addNode(anglesInPh);
        // The angles placeholder feeds calcCMatrix's angles port here and each unit's angles port
        // elsewhere.
        sg.addEdge(anglesInPh,calcCMatrix,new EdgeInfo(PlaceHolderSb.outPort, CalcCMatrixSb.anglesPort));
        
        sg.addEdge(copyConst016b,NmsObbUnitFirst,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConst016Port));


        // prevUnit starts as the first unit and advances to each new unit, so every unit reads its
        // state from the one created just before it.
        ShapeBox prevUnit = NmsObbUnitFirst;
        // The loop adds maxTotalBoxes - 1 units after the first. For example, maxTotalBoxes = 3
        // creates units 1 and 2, giving three units that fill concat inputs 0, 1 and 2. With
        // maxTotalBoxes of 1 or less the loop does not run, and prevUnit stays the first unit.
        for (int unitIdx = 1; unitIdx < maxTotalBoxes; ++unitIdx){
            // Steady-state units take the previous unit's output data for the max vector index,
            // max element index, classes index, max scores vector, IOU condition vector and IoU
            // temp ports, and use the "steadyS" run type. All constants, tables and calcCMatrix
            // outputs are the same data given to the first unit.
            NmsObbUnitSb curUnit = new NmsObbUnitSb(
                    "NmsObbSteadyState."+"NmsObbUnit"+unitIdx,
                    scoresInSbData, //input scores
                    boxesInSbData, //input boxes
                    (SbData) prevUnit.getPortData(NmsUnitSb.outMaxVecIdxPort),
                    (SbData) prevUnit.getPortData(NmsUnitSb.outMaxElIPort),
                    (SbData) prevUnit.getPortData(NmsUnitSb.outClassIndexPort),
                    (SbData) prevUnit.getPortData(NmsUnitSb.outMaxScoresVecPort),
                    (SbData) prevUnit.getPortData(NmsUnitSb.outIOUConditionVecPort),
                    const0InSbData,
                    calcSqrOutSbData_a,
                    thrIOU,
                    "steadyS",
                    anglesInSbData,
                    const1In16BitSbData, //const1Port,
                    const0In16BitSbData, //const016Port,
                    const1e7_In16BitSbData, //const1e7Port,
                    lutSqrt1SbData, //lutSqrt1Port,
                    lutExpMsbSbData, //lutExpMsbPort,
                    lutExpLsbSbData, //lutExpLsbPort,
                    lutDiv1SbData, //lutDiv1Port,
                    lutLogSbData, //lutLogPort,
                    (SbData) prevUnit.getPortData(NmsObbUnitSb.outIoUTempPort), //intempPortData
                    calcSqrOutSbData_b, //sqrPortData_b
                    calcSqrOutSbData_c, //sqrPortData_c
                    mlBoxes,
                    constminus2_In16BitSbData,//constminus2Port
                    const4_In16BitSbData, //const4Port
                    constminus23_In16BitSbData, //constminus23Port
                    constswh8_In16BitSbData, //constswh8Port
                    constswh4_In16BitSbData, //constswh4Port
                    const7_In16BitSbData, //const7Port
                    const0x4000_In16BitSbData, //const0x4000Port
                    constlog2_In16BitSbData, //constlog2Port
                    const2_In16BitSbData, //const2Port
                    calcSqrOutSbData_scov, //sqrPortData_scov
                    constsxy4_In16BitSbData,
                    constswh4_1_In16BitSbData
            );
            sg.addNode(curUnit);
            // These are the same four calcCMatrix edges as for the first unit; calcCMatrix runs
            // once and all units share its results.
            sg.addEdge(calcCMatrix,curUnit,new EdgeInfo(CalcCMatrixSb.outSqrPort_a, NmsObbUnitSb.inSqrPort_a));
            sg.addEdge(calcCMatrix,curUnit,new EdgeInfo(CalcCMatrixSb.outSqrPort_b, NmsObbUnitSb.inSqrPort_b));
            sg.addEdge(calcCMatrix,curUnit,new EdgeInfo(CalcCMatrixSb.outSqrPort_c, NmsObbUnitSb.inSqrPort_c));
            sg.addEdge(calcCMatrix,curUnit,new EdgeInfo(CalcCMatrixSb.outSqrPort_scov, NmsObbUnitSb.inSqrPort_scov));
            sg.addEdge(anglesInPh,curUnit,new EdgeInfo(PlaceHolderSb.outPort, NmsObbUnitSb.inAnglesPort));
            // State edges from the previous unit. The filtered scores replace the scores input, so
            // only the first unit reads the original scores placeholder, and each later unit works
            // on what its predecessor left.
            sg.addEdge(prevUnit, curUnit, new EdgeInfo(NmsObbUnitSb.outClassIndexPort, NmsObbUnitSb.inClassesIndexPort));
            sg.addEdge(prevUnit, curUnit, new EdgeInfo(NmsObbUnitSb.outMaxScoresVecPort, NmsObbUnitSb.inMaxScoresVecPort));
            sg.addEdge(prevUnit, curUnit, new EdgeInfo(NmsObbUnitSb.outIOUConditionVecPort, NmsObbUnitSb.inIOUConditionVecPort));
            sg.addEdge(prevUnit, curUnit, new EdgeInfo(NmsObbUnitSb.outFilteredScoresPort, NmsObbUnitSb.inScoresPort));
            sg.addEdge(prevUnit, curUnit, new EdgeInfo(NmsObbUnitSb.outBoxesPort, NmsObbUnitSb.inBoxesPort));
            sg.addEdge(prevUnit, curUnit, new EdgeInfo(NmsObbUnitSb.outConst0Port, NmsObbUnitSb.inConst0Port));

            // Unit unitIdx fills input slot unitIdx of each concat, continuing after slot 0 of the
            // first unit.
            sg.addEdge(curUnit, concatBoxes, new EdgeInfo(NmsObbUnitSb.outBoxPort,concatBoxes.getInPortName(unitIdx)));
            sg.addEdge(curUnit, concatScores, new EdgeInfo(NmsObbUnitSb.outScorePort,concatScores.getInPortName(unitIdx)));
            sg.addEdge(curUnit, concatClasses, new EdgeInfo(NmsObbUnitSb.outClassIndexPort,concatClasses.getInPortName(unitIdx)));
            sg.addEdge(curUnit, concatAngles, new EdgeInfo(NmsObbUnitSb.outMaxAnglePort,concatAngles.getInPortName(unitIdx)));

            // The max vector and max element indices also come from the previous unit. The first
            // unit got these from the zero copies instead.
            sg.addEdge(prevUnit, curUnit, new EdgeInfo(NmsObbUnitSb.outMaxVecIdxPort, NmsObbUnitSb.inMaxVecIdxPort));
            sg.addEdge(prevUnit, curUnit, new EdgeInfo(NmsObbUnitSb.outMaxElIPort, NmsObbUnitSb.inMaxElIPort));


            // The same shared copy nodes that feed the first unit are connected to each new unit,
            // so no per-unit copies are made.
            sg.addEdge(copyConst1_16b,curUnit,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConst1Port));
            sg.addEdge(copyConst016b,curUnit,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConst016Port));
            sg.addEdge(copyConst1e7_16b,curUnit,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConst1e7Port));
            sg.addEdge(copyConstminus2_16b,curUnit,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConstminus2Port));
            sg.addEdge(copyConst4_16b,curUnit,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConst4Port));
            sg.addEdge(copyConstminus23_16b,curUnit,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConstminus23Port));
            sg.addEdge(copyConstswh8_16b,curUnit,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConstswh8Port));
            sg.addEdge(copyConstswh4_16b,curUnit,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConstswh4Port));
            sg.addEdge(copyConstswh4_1_16b,curUnit,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConstswh4_1Port));
            sg.addEdge(copyConst7_16b,curUnit,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConst7Port));
            sg.addEdge(copyConst0x4000_16b,curUnit,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConst0x4000Port));
            sg.addEdge(copyConstlog2_16b,curUnit,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConstlog2Port));
            
            sg.addEdge(copyConst2_16b,curUnit,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConst2Port));
            
            sg.addEdge(copyConstsxy4_16b,curUnit,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inConstsxy4Port));
            sg.addEdge(copyLutSqrt1_16b,curUnit,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inLutSqrt1Port));
            sg.addEdge(copyLutExpMsb_16b,curUnit,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inLutExpMsbPort));
            sg.addEdge(copyLutExpLsb_16b,curUnit,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inLutExpLsbPort));
            sg.addEdge(copyLutDiv1_16b,curUnit,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inLutDiv1Port));
            sg.addEdge(copyLutLog_16b,curUnit,new EdgeInfo(CopyZpSb.outPort, NmsObbUnitSb.inLutLogPort));

            // After the last iteration, prevUnit is the final unit in the chain, which the data
            // holders below attach to.
            prevUnit = curUnit;

        }

        //costumize NMS last unit
        DataHolderSb dhMaxScoresVecOut = new DataHolderSb("dhMaxScoresVecOut", (SbData) prevUnit.getPortData(NmsObbUnitSb.outMaxScoresVecPort));
        DataHolderSb dhIouOut = new DataHolderSb("dhIouOut",(SbData)  prevUnit.getPortData(NmsObbUnitSb.outIOUConditionVecPort));
        DataHolderSb dhScoresFiltered = new DataHolderSb("dhScoresFiltered", (SbData) prevUnit.getPortData(NmsObbUnitSb.outFilteredScoresPort));
        DataHolderSb dhMaxVecIdx = new DataHolderSb("dhMaxVecIdx", (SbData) prevUnit.getPortData(NmsObbUnitSb.outMaxVecIdxPort));
        DataHolderSb dhMaxElIdx = new DataHolderSb("dhMaxElIdx", (SbData) prevUnit.getPortData(NmsObbUnitSb.outMaxElIPort));

        // The five holders take the state outputs of whichever unit ends the chain. When the loop
        // does not run, that is the first unit.
        sg.addNode(dhMaxScoresVecOut);
        sg.addNode(dhIouOut);
        sg.addNode(dhScoresFiltered);
        sg.addNode(dhMaxVecIdx);
        sg.addNode(dhMaxElIdx);

        sg.addEdge(prevUnit, dhMaxScoresVecOut, new EdgeInfo(NmsObbUnitSb.outMaxScoresVecPort, DataHolderSb.inPort));
        sg.addEdge(prevUnit, dhScoresFiltered, new EdgeInfo(NmsObbUnitSb.outFilteredScoresPort, DataHolderSb.inPort));
        sg.addEdge(prevUnit, dhIouOut, new EdgeInfo(NmsObbUnitSb.outIOUConditionVecPort, DataHolderSb.inPort));
        sg.addEdge(prevUnit, dhMaxVecIdx, new EdgeInfo(NmsObbUnitSb.outMaxVecIdxPort, DataHolderSb.inPort));
        sg.addEdge(prevUnit, dhMaxElIdx, new EdgeInfo(NmsObbUnitSb.outMaxElIPort, DataHolderSb.inPort));

        // Maps each port name of the original node to the subgraph node and port that take its
        // place. Input names point to the inPort of their placeholder, and output names point to
        // the outPort of the last node in each output chain. LinkedHashMap keeps insertion order.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
       
        portMap.put("scores", new Tuple2(scoresInPh,PlaceHolderSb.inPort));
        portMap.put("boxes", new Tuple2(boxesInPh,PlaceHolderSb.inPort));
        portMap.put("const0", new Tuple2(const0Ph,PlaceHolderSb.inPort));
        portMap.put("const016Bit", new Tuple2(const0Ph16Bit,PlaceHolderSb.inPort));
        
        // Five outputs are exposed: boxes, classes and scores from their CopyZpIntSb, the
        // above-threshold count from numOfScoresAboveThr, and angles from copyAnglesOut.
        portMap.put("ofmapBoxes", new Tuple2(copyBoxesOut,CopyZpIntSb.outPort));
        portMap.put("ofmapClasses", new Tuple2(copyClassesOut,CopyZpIntSb.outPort));
        portMap.put("ofmapScore", new Tuple2(copyScoresOut,CopyZpIntSb.outPort));
        portMap.put("ofmapNofScoresAboveThr", new Tuple2(numOfScoresAboveThr,NumOfScoresAboveThrSb.outNofScoresAboveThrPort));
        portMap.put("ofmapAngles", new Tuple2(copyAnglesOut,CopyZpIntSb.outPort));
        
        // The remaining entries map every constant and table port read from origNode to its
        // placeholder, using the same names used to read them.
        portMap.put("angles", new Tuple2(anglesInPh,PlaceHolderSb.inPort));

        portMap.put("const0833_16Bit", new Tuple2(const0833_Ph16Bit,PlaceHolderSb.inPort));
        portMap.put("lutSin", new Tuple2(lutSinPh,PlaceHolderSb.inPort));
        portMap.put("lutCos", new Tuple2(lutCosPh,PlaceHolderSb.inPort));

        portMap.put("const2_16Bit", new Tuple2(const2_Ph16Bit,PlaceHolderSb.inPort));
        portMap.put("const1_16Bit", new Tuple2(const1Ph16Bit,PlaceHolderSb.inPort));
        portMap.put("const1e7_16Bit", new Tuple2(const1e7_Ph16Bit,PlaceHolderSb.inPort));
        portMap.put("constminus2_16Bit", new Tuple2(constminus2_Ph16Bit,PlaceHolderSb.inPort));
        portMap.put("const4_16Bit", new Tuple2(const4_Ph16Bit,PlaceHolderSb.inPort));
        portMap.put("constminus23_16Bit", new Tuple2(constminus23_Ph16Bit,PlaceHolderSb.inPort));
        portMap.put("constswh8_16Bit", new Tuple2(constswh8_Ph16Bit,PlaceHolderSb.inPort));
        portMap.put("constswh4_16Bit", new Tuple2(constswh4_Ph16Bit,PlaceHolderSb.inPort));
        portMap.put("constswh4_1_16Bit", new Tuple2(constswh4_1_Ph16Bit,PlaceHolderSb.inPort));
        portMap.put("const7_16Bit", new Tuple2(const7_Ph16Bit,PlaceHolderSb.inPort));
        portMap.put("const0x4000_16Bit", new Tuple2(const0x4000_Ph16Bit,PlaceHolderSb.inPort));
        
        portMap.put("constlog2_16Bit", new Tuple2(constlog2_Ph16Bit,PlaceHolderSb.inPort));
        portMap.put("constsxy4_16Bit", new Tuple2(constsxy4_Ph16Bit,PlaceHolderSb.inPort));
        portMap.put("lutSqrt1", new Tuple2(lutSqrt1Ph,PlaceHolderSb.inPort));
        portMap.put("lutExpMsb", new Tuple2(lutExpMsbPh,PlaceHolderSb.inPort));
        portMap.put("lutExpLsb", new Tuple2(lutExpLsbPh,PlaceHolderSb.inPort));
        portMap.put("lutDiv1", new Tuple2(lutDiv1Ph,PlaceHolderSb.inPort));
        portMap.put("lutLog", new Tuple2(lutLogPh,PlaceHolderSb.inPort));
        
        // nms.addDataHolderMemAlloc is applied to the output port of each of the 23 CopyZpSb nodes
        // created above.
        nms.addDataHolderMemAlloc(sg,copyConst08b,CopyZpSb.outPort);
        nms.addDataHolderMemAlloc(sg,copyConst016b,CopyZpSb.outPort);
        nms.addDataHolderMemAlloc(sg,copyConst0833_16b,CopyZpSb.outPort);
        nms.addDataHolderMemAlloc(sg,copyLutSin_16b,CopyZpSb.outPort);
        nms.addDataHolderMemAlloc(sg,copyLutCos_16b,CopyZpSb.outPort);
        nms.addDataHolderMemAlloc(sg,copyConst2_16b,CopyZpSb.outPort);
        nms.addDataHolderMemAlloc(sg,copyConst1_16b,CopyZpSb.outPort);
        nms.addDataHolderMemAlloc(sg,copyConst1e7_16b,CopyZpSb.outPort);
        nms.addDataHolderMemAlloc(sg,copyConstminus2_16b,CopyZpSb.outPort);
        nms.addDataHolderMemAlloc(sg,copyConst4_16b,CopyZpSb.outPort);
        nms.addDataHolderMemAlloc(sg,copyConstminus23_16b,CopyZpSb.outPort);
        nms.addDataHolderMemAlloc(sg,copyConstswh8_16b,CopyZpSb.outPort);
        nms.addDataHolderMemAlloc(sg,copyConstswh4_16b,CopyZpSb.outPort);
        nms.addDataHolderMemAlloc(sg,copyConstswh4_1_16b,CopyZpSb.outPort);
        nms.addDataHolderMemAlloc(sg,copyConst7_16b,CopyZpSb.outPort);
        nms.addDataHolderMemAlloc(sg,copyConst0x4000_16b,CopyZpSb.outPort);
        
        nms.addDataHolderMemAlloc(sg,copyConstlog2_16b,CopyZpSb.outPort);
       
        nms.addDataHolderMemAlloc(sg,copyConstsxy4_16b,CopyZpSb.outPort);
        nms.addDataHolderMemAlloc(sg,copyLutSqrt1_16b,CopyZpSb.outPort);
        nms.addDataHolderMemAlloc(sg,copyLutExpMsb_16b,CopyZpSb.outPort);
        nms.addDataHolderMemAlloc(sg,copyLutExpLsb_16b,CopyZpSb.outPort);
        nms.addDataHolderMemAlloc(sg,copyLutDiv1_16b,CopyZpSb.outPort);
        nms.addDataHolderMemAlloc(sg,copyLutLog_16b,CopyZpSb.outPort);
        
        // It is also applied to the four calcCMatrix outputs, the four concat outputs and both
        // outputs of numOfScoresAboveThr.
        nms.addDataHolderMemAlloc(sg,calcCMatrix,CalcCMatrixSb.outSqrPort_a);
        nms.addDataHolderMemAlloc(sg,calcCMatrix,CalcCMatrixSb.outSqrPort_b);
        nms.addDataHolderMemAlloc(sg,calcCMatrix,CalcCMatrixSb.outSqrPort_c);
        nms.addDataHolderMemAlloc(sg,calcCMatrix,CalcCMatrixSb.outSqrPort_scov);
        nms.addDataHolderMemAlloc(sg,concatBoxes,ConcatSb.outPort);
        nms.addDataHolderMemAlloc(sg,concatClasses,ConcatSb.outPort);
        nms.addDataHolderMemAlloc(sg,concatScores,ConcatSb.outPort);
        nms.addDataHolderMemAlloc(sg,concatAngles,ConcatSb.outPort);
        nms.addDataHolderMemAlloc(sg,numOfScoresAboveThr,NumOfScoresAboveThrSb.outScoresPort);
        nms.addDataHolderMemAlloc(sg,numOfScoresAboveThr,NumOfScoresAboveThrSb.outNofScoresAboveThrPort);
        

        // NodeReplacer splices sg into inGraph in place of origNode, connecting through portMap.
        // The returned graph becomes outGraph in replaceAll and is the graph the next tag is
        // looked up in.
        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap,false,true);
        return newGraph;
    }
}
