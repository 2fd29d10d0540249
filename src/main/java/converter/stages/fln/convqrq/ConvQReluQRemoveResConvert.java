/*
 * Replaces each residual activation node with one that has no residual input, but only when no
 * node tag in the graph contains the residual port name. If some tag contains the LUT port name,
 * the replacement comes from the advisor's createActivationWithLut and keeps a LUT port. Otherwise
 * it is a plain QReluQSb fed by delta-Q info. Either way the new node takes the original's memory
 * constraint index and parameters. Only ifmap, ofmap and the LUT or delta-Q port are mapped, so
 * the residual edge is dropped.
 */
package converter.stages.fln.convqrq;

import evsaTec.advisors.common.Provider;

import converter.stages.ConverterStage;
import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.QReluQResSb;
import converter.stages.sb.blocks.QReluQSb;
import converter.stages.sb.blocks.ReluCommonSb;
import converter.stages.sb.blocks.lynx.ReluQResSb;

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

public class ConvQReluQRemoveResConvert extends ConverterStage {

    public ConvQReluQRemoveResConvert() {
        super("ConvQReluQRemoveResConvert");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph inGraph){
        TestOptions.getInstance().logger.info("Starting Conversion of RemoveResConvert");
        NodeGraph outGraph = inGraph;
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, QReluQResSb.class.getSimpleName());
        foundTags.addAll(FindNode.FindNodeTagsByType(outGraph, ReluQResSb.class.getSimpleName()));
        // A single tag containing the residual port name makes the whole stage a no-op.
        boolean realRes = outGraph.isPartialNodeTagExist(QReluQResSb.resPort);
        if (!realRes){
            for (int idx = 0; idx < foundTags.size(); idx++){
                ReluCommonSb curNode = (ReluCommonSb) outGraph.getNodeByTag(foundTags.get(idx));
                outGraph = replaceOne(outGraph, curNode);
            }
        }
        return  outGraph;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, ReluCommonSb origNode) {
        // Common:
        int reluThHigh = origNode.getParamData(ConvQrQBase.reluThHighName).getInt();
        boolean inputUnsigned = origNode.getParamData("inputUnsigned").getBoolean();
        int activationInExp = origNode.getParamData("activationInExp").getInt();
        int activationOutExp = origNode.getParamData("activationOutExp").getInt();
        int padding = origNode.getParamData("padding").getInt();
        int memConstraintsIdx = origNode.getParamData("memConstraintsIdx").getInt();
        String nonLinear = origNode.getParamData(ConvQrQBase.nonLinearName).getString();

        SbData ifmap = (SbData) origNode.getPortData(QReluQResSb.ifmapPort);
        SbData lut = (SbData) origNode.getPortData(QReluQResSb.lutPort);
        // The LUT check looks at tags across the whole graph, not at this node, so the node's own
        // lut data is used only in the LUT branch.
        boolean realLut = inGraph.isPartialNodeTagExist(QReluQSb.lutPort);
        int convOutputExp = origNode.getParamData("convOutputExp").getInt();
        SbData ofmap = (SbData) origNode.getPortData(QReluQResSb.ofmapPort);
        int ofmapSimd = ofmap.getDimSizes(0);

        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        ReluCommonSb qReluQ;
        if (realLut){
            // The advisor receives portMap before the LUT, ifmap and ofmap entries are added here,
            // so it can place its own entries first.
            qReluQ = Provider.converterProvider.getConvQReluQAdvisor().createActivationWithLut(origNode, ifmap, activationInExp, activationOutExp, nonLinear, lut, padding, portMap, convOutputExp, ofmapSimd);
            qReluQ.setInputUnsigned(inputUnsigned);
            portMap.put(QReluQResSb.lutPort  , new Tuple2<>(qReluQ, QReluQSb.lutPort));
        } else {
            // Without a LUT, the node falls back to the delta-Q info path, with the ofmap exponent
            // read from the original's parameters.
            SbData deltaQInfo = (SbData) origNode.getPortData(QReluQResSb.deltaQInfoPort);
            int ofmapExp = origNode.getParamData("ofmapExp").getInt();
            qReluQ = new QReluQSb(origNode.getTag(), deltaQInfo, ifmap, inputUnsigned, ofmapExp, reluThHigh, convOutputExp, ofmapSimd);
            portMap.put(QReluQResSb.deltaQInfoPort, new Tuple2<>(qReluQ, QReluQSb.deltaQInfoPort));
            qReluQ.setActivationInExp(activationInExp, activationOutExp);
            qReluQ.setNonLinear(nonLinear);
            qReluQ.setPadding(padding);
        }
        // Applied after either branch, so both kinds of replacement keep the original's memory
        // slot index and parameter set.
        qReluQ.setMemConstraintsIdx(memConstraintsIdx);
        qReluQ.setParamData(origNode.getParams());

        NodeGraph sg = new NodeGraph();
        sg.addNode(qReluQ);
        portMap.put(QReluQResSb.ifmapPort, new Tuple2<>(qReluQ, QReluQSb.ifmapPort));
        portMap.put(QReluQResSb.ofmapPort, new Tuple2<>(qReluQ, QReluQSb.ofmapPort));
        new NodeReplacer();
        NodeReplacer.changeInGraph(inGraph, origNode, sg, portMap, true, true);
        return inGraph;
    }


}
