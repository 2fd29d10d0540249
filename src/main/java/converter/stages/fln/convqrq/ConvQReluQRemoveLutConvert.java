/*
 * Rebuilds every activation node so that no LUT edge is routed to it, but only when no node tag in
 * the graph contains the LUT port name. replaceAll gathers the tags of the four activation node
 * types and calls replaceOne on each. replaceOne reads the original's parameters and port data and
 * builds a QReluQSb or QReluQResSb carrying the same parameters. It then splices that node in with
 * NodeReplacer, reconnecting ifmap, ofmap and delta-Q info, plus residual for residual nodes. The
 * graph is modified in place.
 */
package converter.stages.fln.convqrq;

import converter.stages.ConverterStage;
import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.QReluQResSb;
import converter.stages.sb.blocks.QReluQSb;
import converter.stages.sb.blocks.ReluCommonSb;
import converter.stages.sb.blocks.lynx.ReluQResSb;
import converter.stages.sb.blocks.lynx.ReluQSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ConvQrQBase;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class ConvQReluQRemoveLutConvert extends ConverterStage {

    public ConvQReluQRemoveLutConvert() {
        super("ConvQReluQRemoveLutConvert");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of RemoveLutConvert");
        NodeGraph outGraph = inGraph;
        // The presence of a LUT is judged only from node tags containing the LUT port name; if any
        // tag matches, no node is replaced.
        boolean realLut = outGraph.isPartialNodeTagExist(QReluQSb.lutPort);
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, QReluQSb.class.getSimpleName());
        foundTags.addAll(FindNode.FindNodeTagsByType(outGraph, QReluQResSb.class.getSimpleName()));
        foundTags.addAll(FindNode.FindNodeTagsByType(outGraph, ReluQResSb.class.getSimpleName()));
        foundTags.addAll(FindNode.FindNodeTagsByType(outGraph, ReluQSb.class.getSimpleName()));
        if (!realLut) {
            // Tags are collected before any replacement, and each node is looked up by tag at its
            // turn, so replacements made earlier do not leave stale references.
            for (int idx = 0; idx < foundTags.size(); idx++) {
                ReluCommonSb curNode = (ReluCommonSb) outGraph.getNodeByTag(foundTags.get(idx));
                outGraph = replaceOne(outGraph, curNode);
            }
        }
        return outGraph;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, ReluCommonSb origNode) {
        int reluThHigh = origNode.getParamData(ConvQrQBase.reluThHighName).getInt();
        boolean inputUnsigned = origNode.getParamData("inputUnsigned").getBoolean();
        int activationInExp = origNode.getParamData("activationInExp").getInt();
        int activationOutExp = origNode.getParamData("activationOutExp").getInt();
        int padding = origNode.getParamData("padding").getInt();
        int memConstraintsIdx = origNode.getParamData("memConstraintsIdx").getInt();
        String nonLinear = origNode.getParamData(ConvQrQBase.nonLinearName).getString();

        // Res Specific params:
        boolean realRes = origNode instanceof QReluQResSb || origNode instanceof ReluQResSb;
        SbData res = (SbData) origNode.getPortData(QReluQResSb.resPort);
        int residualExp = origNode.getParamData("residualExp").getInt();
        boolean resBeforeReluFlag = origNode.getParamData("resBeforeReluFlag").getBoolean();
        List<Integer> maxCoeffExp = origNode.getParamData("maxCoeffExp").getIntList();
        int addOutputExp = origNode.getParamData("addOutputExp").getInt();
        int reluOutputExp = origNode.getParamData("reluOutputExp").getInt();
        // Common:
        int convOutputExp = origNode.getParamData("convOutputExp").getInt();
        // The original's ifmap is reused unchanged as the new node's ifmap input.
        SbData ifmap = (SbData) origNode.getPortData(QReluQSb.ifmapPort);
        SbData ofmap = (SbData) origNode.getPortData(QReluQSb.ofmapPort);

        NodeGraph sg = new NodeGraph();
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        ReluCommonSb qReluQ;
        // The new node's SIMD width is the first dimension of the original's ofmap.
        int ofmapSimd = ofmap.getDimSizes(0);
        // Non-residual originals, told apart by class, become QReluQSb. The delta-Q info port and
        // the ofmap exponent are taken from the original.
        if (!realRes) {
            SbData deltaQInfo = (SbData) origNode.getPortData(QReluQResSb.deltaQInfoPort);
            int ofmapExp = origNode.getParamData("ofmapExp").getInt();
            qReluQ = new QReluQSb(origNode.getTag(), deltaQInfo, ifmap, inputUnsigned, ofmapExp, reluThHigh, convOutputExp, ofmapSimd);
            portMap.put(QReluQResSb.deltaQInfoPort, new Tuple2<>(qReluQ, QReluQSb.deltaQInfoPort));
            qReluQ.setActivationInExp(activationInExp, activationOutExp);
            qReluQ.setNonLinear(nonLinear);
            qReluQ.setPadding(padding);
            qReluQ.setNonLinear(origNode.getNonLinear());
            qReluQ.setMemConstraintsIdx(memConstraintsIdx);
            // The original's full parameter set is copied onto the new node after the explicit
            // setters.
            qReluQ.setParamData(origNode.getParams());
            sg.addNode(qReluQ);
        } else {
            SbData deltaQInfo = (SbData) origNode.getPortData(QReluQSb.deltaQInfoPort);
            int ofmapExp = origNode.getParamData("ofmapExp").getInt();
            // Residual originals become QReluQResSb. It also takes the residual data and exponent,
            // the before-ReLU flag, the max coefficient exponents and the add and ReLU output
            // exponents. Its residual port is mapped so the residual edge reattaches.
            qReluQ = new QReluQResSb(origNode.getTag(), deltaQInfo, ifmap, res, residualExp, inputUnsigned, ofmapExp, reluThHigh, resBeforeReluFlag
                    , maxCoeffExp, addOutputExp, reluOutputExp, convOutputExp, ofmapSimd);
            portMap.put(QReluQSb.deltaQInfoPort, new Tuple2<>(qReluQ, QReluQSb.deltaQInfoPort));
            qReluQ.setActivationInExp(activationInExp, activationOutExp);
            qReluQ.setNonLinear(nonLinear);
            qReluQ.setPadding(padding);
            qReluQ.setMemConstraintsIdx(memConstraintsIdx);
            qReluQ.setParamData(origNode.getParams());
            sg.addNode(qReluQ);
            portMap.put(QReluQResSb.resPort, new Tuple2<>(qReluQ, QReluQResSb.resPort));
        }
        // ifmap and ofmap are mapped for both kinds, so those outer edges reattach to the new
        // node.
        portMap.put(QReluQSb.ifmapPort, new Tuple2<>(qReluQ, QReluQSb.ifmapPort));
        portMap.put(QReluQSb.ofmapPort, new Tuple2<>(qReluQ, QReluQSb.ofmapPort));
        new NodeReplacer();
        NodeReplacer.changeInGraph(inGraph, origNode, sg, portMap, true, true);
        // Returns the same graph object that was passed in, now holding the replacement.
        return inGraph;
    }

}
