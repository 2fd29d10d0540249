/*
 * Rewrites each residual qReluQ block in a graph so that a strided block becomes a stride-1 block
 * fed by a slice. replaceAll collects the tags of the QReluQResSb nodes and passes each node to
 * replaceOneQreluQRes. That method builds a two-node subgraph, a SliceSb that keeps every
 * strideH-th row and strideW-th column of the block's ifmap followed by a re-tagged copy of the
 * block, and splices it in place of the original through NodeReplacer.changeInGraph. The stride
 * values come from the constructor or the setters and are shared by every replacement, so they
 * must be set before replaceAll runs. With both strides at 1 the graph is returned untouched.
 */
package converter.stages.sb.conv;

import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.ConvTileSb;
import converter.stages.sb.blocks.QReluQResSb;
import converter.stages.sb.blocks.QReluQSb;
import converter.stages.sb.blocks.SliceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ConvQrQBase;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class ConvQReluQStride {

    /**
     * Row and column steps applied to every block this instance rewrites; 1 on both axes means no
     * slicing.
     */
    private int     strideH               = 1;
    private int     strideW               = 1;
    private boolean residualFlag          = false;

    /**
     * Updates the graph for qReluQ blocks with stride by slicing their input.
     */
    public ConvQReluQStride(int sH, int sW, boolean residualFlag) {
        super();
        strideH = sH;
        strideW = sW;
        this.residualFlag = residualFlag;
    }

    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Conversion of ConvQReluQStride");

        // outGraph is the same object as inGraph; each replacement edits that graph in place and
        // returns it, so the reassignment keeps the same reference.
        NodeGraph outGraph = inGraph;
        // The tag list is taken once before the loop, and each node is looked up by its tag from
        // that list.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, new QReluQResSb("").getNodeType());
        for (int idx = 0; idx < foundTags.size(); idx++) {
            //loop over all qReluQ blocks
            QReluQResSb curNodeQreluQRese = (QReluQResSb) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOneQreluQRes(outGraph, curNodeQreluQRese);
        }
        return outGraph;
    }

    /**
     * Same rewrite as replaceOneQreluQRes for a QReluQSb without a residual input: a slice, then a
     * stride-1 copy built from the original's ports and settings.
     */
    private NodeGraph replaceOneQreluQ(NodeGraph inGraph, QReluQSb origQReluQ) {

        SbData deltaQInfo = (SbData) origQReluQ.getPortData(QReluQSb.deltaQInfoPort);
        SbData ifmap = (SbData) origQReluQ.getPortData(QReluQSb.ifmapPort);
        int convOutputExp = origQReluQ.getParamData("convOutputExp").getInt();

        int h = ifmap.getDimSizes(1);
        int w = ifmap.getDimSizes(2);
        // Output size per axis is the ceiling of input size over stride, which counts the
        // positions 0, s, 2s and so on below h; e.g. h = 7, strideH = 2 gives oH = 4 (rows 0, 2,
        // 4, 6).
        int oH = (int) Math.ceil((double) h / strideH);
        int oW = (int) Math.ceil((double) w / strideW);

        // Stride 1 on both axes needs no slice, so the graph is returned as is.
        if (strideH == 1 && strideW == 1) {
            //trivial case - stride 1
            return inGraph;
        }

        SbData origQReluQIfmap = (SbData) origQReluQ.getPortData(QReluQSb.ifmapPort);

        NodeGraph sg = new NodeGraph();
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        // Both new tags derive from the original tag, so replacements of differently tagged blocks
        // get distinct names.
        String qReluQTag = origQReluQ.getTag() + "S1";
        String sliceTag = origQReluQ.getTag() + "StrideSlice";

        Shape offsetShape = Shape.of(0, 0, 0, 0);
        // Offset 0 with increment (1, strideH, strideW, 1) keeps batch and channel whole and
        // samples H and W at stride steps; the length (N, oH, oW, C) is exactly the number of
        // samples that fit.
        Shape incShape = Shape.of(1, strideH, strideW, 1);
        Shape lengthShape = Shape.of(origQReluQIfmap.getDimSizes(0), oH, oW, origQReluQIfmap.getDimSizes(3));
        SliceSb sliceSb = new SliceSb(sliceTag, offsetShape, incShape, lengthShape, (SbData) origQReluQ.getPortData(ConvTileSb.ofmapPort));

        String nonLinear = origQReluQ.getNonLinear();
        SbData lut = (SbData) origQReluQ.getPortData(QReluQSb.lutPort);
        SbData ofmap = (SbData) origQReluQ.getPortData(QReluQSb.ofmapPort);
        // The new block reads the slice's output data as its ifmap while reusing the original's
        // exponents, nonlinearity, lut and padding.
        QReluQSb newQReluQSb = new QReluQSb(
            qReluQTag,
            deltaQInfo,
            (SbData) sliceSb.getPortData(SliceSb.outPort),
            origQReluQ.getActivationInExp(),
            origQReluQ.getActivationOutExp(),
            nonLinear,
            lut,
            origQReluQ.getPadding(),
            convOutputExp,
            ofmap.getDimSizes(0));
        // portMap links each outside port name of the original block to the node and port inside
        // the subgraph that now serves it.
        portMap.put(QReluQSb.lutPort, new Tuple2<>(newQReluQSb, QReluQSb.lutPort));
        newQReluQSb.setPadding(origQReluQ.getPadding());
        newQReluQSb.setCoeffMlPowOf2(origQReluQ.getCoeffMlPowOf2());

        sg.addNode(sliceSb);
        sg.addNode(newQReluQSb);
        sg.addEdge(sliceSb, newQReluQSb, new EdgeInfo(SliceSb.outPort, QReluQSb.ifmapPort));

        portMap.put(QReluQSb.deltaQInfoPort, new Tuple2<>(newQReluQSb, QReluQSb.deltaQInfoPort));
        // External ifmap edges are redirected into the slice rather than the new block; the
        // slice-to-block edge carries the data onward.
        portMap.put(QReluQSb.ifmapPort, new Tuple2<>(sliceSb, SliceSb.inPort));
        portMap.put(QReluQSb.ofmapPort, new Tuple2<>(newQReluQSb, QReluQSb.ofmapPort));

        NodeReplacer nr = new NodeReplacer();
        // changeInGraph edits inGraph itself, which is why inGraph is returned.
        NodeReplacer.changeInGraph(inGraph, origQReluQ, sg, portMap, true, false);

        return inGraph;
    }

    /**
     * Rewrites one residual qReluQ block: reads from the original every parameter the new block
     * needs, builds the slice feeding a new QReluQResSb, copies the remaining settings through
     * setters, and swaps the pair into the graph.
     */
    private NodeGraph replaceOneQreluQRes(NodeGraph inGraph, QReluQResSb origQReluQ) {

        SbData deltaQInfo = (SbData) origQReluQ.getPortData(QReluQResSb.deltaQInfoPort);
        SbData ifmap = (SbData) origQReluQ.getPortData(QReluQResSb.ifmapPort);
        SbData res = (SbData) origQReluQ.getPortData(QReluQResSb.resPort);

        int h = ifmap.getDimSizes(1);
        int w = ifmap.getDimSizes(2);
        int oH = (int) Math.ceil((double) h / strideH);
        int oW = (int) Math.ceil((double) w / strideW);

        if (strideH == 1 && strideW == 1) {
            //trivial case - stride 1
            return inGraph;
        }

        SbData origQReluQIfmap = (SbData) origQReluQ.getPortData(QReluQResSb.ifmapPort);

        NodeGraph sg = new NodeGraph();

        String qReluQTag = origQReluQ.getTag() + "S1";
        String sliceTag = origQReluQ.getTag() + "StrideSlice";

        Shape offsetShape = Shape.of(0, 0, 0, 0);
        Shape incShape = Shape.of(1, strideH, strideW, 1);

        // These param values are copied unchanged so the stride-1 block quantises like the
        // original; only its ifmap shape changes.
        int ofmapExp = origQReluQ.getParamData("ofmapExp").getInt();
        int reluThHigh = origQReluQ.getParamData(ConvQrQBase.reluThHighName).getInt();
        boolean inputUnsigned = origQReluQ.getParamData("inputUnsigned").getBoolean();

        int residualExp = origQReluQ.getParamData("residualExp").getInt();
        int addOutputExp = origQReluQ.getParamData("addOutputExp").getInt();
        int reluOutputExp = origQReluQ.getParamData("reluOutputExp").getInt();
        int convOutputExp = origQReluQ.getParamData("convOutputExp").getInt();
        boolean resBeforeReluFlag = origQReluQ.getParamData("resBeforeReluFlag").getBoolean();
        List<Integer> maxCoeffExp = origQReluQ.getParamData("maxCoeffExp").getIntList();

        Shape lengthShape = Shape.of(origQReluQIfmap.getDimSizes(0), oH, oW, origQReluQIfmap.getDimSizes(3));
        SbData ofmap = (SbData) origQReluQ.getPortData(ConvTileSb.ofmapPort);
        // The slice reads the original block's ifmap, so its output is the strided subset.
        SliceSb sliceSb = new SliceSb(sliceTag, offsetShape, incShape, lengthShape, ifmap);

        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        String nonLinear = origQReluQ.getNonLinear();
        SbData lut = (SbData) origQReluQ.getPortData(QReluQSb.lutPort);
        QReluQResSb newQReluQSb = new QReluQResSb(
            qReluQTag,
            deltaQInfo,
            (SbData) sliceSb.getPortData(SliceSb.outPort),
            origQReluQ.getActivationInExp(),
            origQReluQ.getActivationOutExp(),
            nonLinear,
            lut,
            origQReluQ.getPadding(),
            res,
            residualExp,
            resBeforeReluFlag,
            maxCoeffExp,
            addOutputExp,
            reluOutputExp,
            convOutputExp,
            ofmap.getDimSizes(0));
        // Settings that the constructor does not take are set afterwards: padding, the
        // power-of-two coefficient, ofmap exponent, upper relu threshold and input signedness.
        newQReluQSb.setPadding(origQReluQ.getPadding());
        newQReluQSb.setCoeffMlPowOf2(origQReluQ.getCoeffMlPowOf2());
        newQReluQSb.setOfmapExp(ofmapExp);
        newQReluQSb.setReluThHigh(reluThHigh);
        newQReluQSb.setInputUnsigned(inputUnsigned);

        sg.addNode(sliceSb);
        sg.addNode(newQReluQSb);
        sg.addEdge(sliceSb, newQReluQSb, new EdgeInfo(SliceSb.outPort, QReluQResSb.ifmapPort));

        // Every outside port, including the residual input and lut, is routed to the new block,
        // except ifmap, which enters the slice.
        portMap.put(QReluQResSb.deltaQInfoPort, new Tuple2<>(newQReluQSb, QReluQResSb.deltaQInfoPort));
        portMap.put(QReluQResSb.ifmapPort, new Tuple2<>(sliceSb, SliceSb.inPort));
        portMap.put(QReluQResSb.resPort, new Tuple2<>(newQReluQSb, QReluQResSb.resPort));
        portMap.put(QReluQResSb.ofmapPort, new Tuple2<>(newQReluQSb, QReluQResSb.ofmapPort));
        portMap.put(QReluQResSb.lutPort, new Tuple2<>(newQReluQSb, QReluQResSb.lutPort));

        NodeReplacer nr = new NodeReplacer();
        NodeReplacer.changeInGraph(inGraph, origQReluQ, sg, portMap, true, false);

        return inGraph;
    }

    public int getStrideH() {
        return strideH;
    }

    /**
     * A new value applies to later replaceAll calls.
     */
    public void setStrideH(int strideH) {
        this.strideH = strideH;
    }

    public int getStrideW() {
        return strideW;
    }

    /**
     * A new value applies to later replaceAll calls.
     */
    public void setStrideW(int strideW) {
        this.strideW = strideW;
    }



}
