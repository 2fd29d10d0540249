/*
 * Expands each residual conv-relu node of the graph into a small subgraph around one tile node,
 * then reruns shape inference. exec logs the incoming graph, calls replaceAll and logs the result.
 * replaceAll collects the tags of every ConvGrQReluQResLynxSb node and passes each node to
 * replaceOne in turn, feeding each returned graph into the next call. replaceOne reads the node's
 * params and port data and wraps each input in a placeholder. It routes bias through a copy node,
 * wires everything into the tile, and hands the subgraph and a port map to NodeReplacer to splice
 * in place of the original node.
 */
package converter.stages.fln.convgrqrq;

import evsaTec.advisors.common.Provider;

import converter.stages.ConverterStage;
import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.lynx.ConvGrQReluQResLynxSb;
import converter.stages.sb.blocks.lynx.ConvGrQReluQTileResSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ConvGrQrQL2P;
import network.parser.logicToPhysical.flnL2P.common.ConvQrQL2P;

import services.conv.ConvParams;
import services.conv.TileParams;
import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class ConvGrQreluQDwNewSolutionTiles extends ConverterStage {

    boolean residualFlag = false;

    public ConvGrQreluQDwNewSolutionTiles(boolean residualFlag) {
        super("ConvGrQreluQAddUncomprassGroup");
        this.residualFlag = residualFlag;
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {

        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion adding uncomprassed group coeff node");

        NodeGraph outGraph = new NodeGraph(inGraph);
        // Tags are collected once up front. Inside the loop each tag is looked up again in the
        // latest outGraph, because every replaceOne call returns a new graph.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, ConvGrQReluQResLynxSb.class.getSimpleName());

        for (int idx = 0; idx < foundTags.size(); idx++) {
            ConvGrQReluQResLynxSb curNode = (ConvGrQReluQResLynxSb) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }

        // Runs once, after all replacements, rather than after each one.
        outGraph = InferenceSb.shapeInference(outGraph);
        return outGraph;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, ConvGrQReluQResLynxSb origNode) {
        // These scalars are not all passed to the tile constructor; ofmapExp, reluThHigh and
        // inputUnsigned are applied through setters after it is built.
        boolean inputUnsigned = origNode.getParamData("inputUnsigned").getBoolean();
        int ofmapExp = origNode.getParamData("ofmapExp").getInt();
        int reluThHigh = origNode.getParamData(ConvGrQrQL2P.reluThHighName).getInt();

        int origStrideH = origNode.getParamData("origStrideH").getInt();
        int origStrideW = origNode.getParamData("origStrideW").getInt();

        String nonLinear = origNode.getParamData(ConvGrQrQL2P.nonLinearName).getString();

        SbData ifmap = (SbData) origNode.getPortData("ifmap");
        SbData coeff = (SbData) origNode.getPortData("coeff");
        SbData deltaQInfo = (SbData) origNode.getPortData("deltaQInfo");
        SbData bias = (SbData) origNode.getPortData("bias");
        SbData lut = (SbData) origNode.getPortData("lut");

        // graph is the replacement subgraph. portMap maps each port name of the original node to
        // the node and port inside graph that takes its place, and the LinkedHashMap keeps the
        // entries in insertion order.
        NodeGraph graph = new NodeGraph();
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        // residual
        SbData residual = (SbData) origNode.getPortData(ConvQrQL2P.resName);
        int residualExp = origNode.getParamData("residualExp").getInt();
        List<Integer> maxCoeffExp = origNode.getParamData("maxCoeffExp").getIntList();
        int addOutputExp = origNode.getParamData("addOutputExp").getInt();
        int reluOutputExp = origNode.getParamData("reluOutputExp").getInt();
        int convOutputExp = origNode.getParamData("convOutputExp").getInt();

        // Each input port of the original node gets a placeholder holding that port's SbData, so
        // the subgraph has a single entry point per input.
        PlaceHolderSb resPh = new PlaceHolderSb("resPh", residual);
        graph.addNode(resPh);


        PlaceHolderSb coeffPh = new PlaceHolderSb("coeffPh", coeff);
        graph.addNode(coeffPh);

        PlaceHolderSb deltaQInfoPh = new PlaceHolderSb("deltaQInfoPh", deltaQInfo);
        graph.addNode(deltaQInfoPh);

        PlaceHolderSb biasPh = new PlaceHolderSb("biasPh", bias);
        graph.addNode(biasPh);

        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);
        graph.addNode(ifmapPh);


        int activationInExp = origNode.getParamData("activationInExp").getInt();
        int activationOutExp = origNode.getParamData("activationOutExp").getInt();
        int padding = origNode.getParamData("padding").getInt();

        PlaceHolderSb lutPh = new PlaceHolderSb("lutPh", lut);
        graph.addNode(lutPh);
        // lut is mapped here. The other inputs are mapped after all edges are added; since portMap
        // is ordered, lut comes first.
        portMap.put("lut", new Tuple2<>(lutPh, PlaceHolderSb.inPort));

        ConvParams convParams = new ConvParams();
        // A default ConvParams and a single TileParams with all six values set to 1 are used.
        TileParams tileParams = new TileParams(1,1,1,1,1,1);

        // The tile reuses the original node's tag and receives the same SbData objects that the
        // placeholders hold.
        ConvGrQReluQTileResSb curTile = new ConvGrQReluQTileResSb(origNode.getTag(),
                convParams,
                tileParams,
                coeff, bias,
                ifmap,
                deltaQInfo,
                activationInExp,
                activationOutExp,
                nonLinear,
                lut,
                padding,
                false,
                residual,
                residualExp,
                false,
                maxCoeffExp,
                addOutputExp,
                reluOutputExp,
                convOutputExp,
                32);

        graph.addEdge(resPh, curTile, new EdgeInfo(PlaceHolderSb.outPort, ConvGrQReluQResLynxSb.resPort));
        graph.addEdge(lutPh, curTile, new EdgeInfo(PlaceHolderSb.outPort, "lut"));

        curTile.setOfmapExp(ofmapExp);
        curTile.setReluThHigh(reluThHigh);
        curTile.setInputUnsigned(inputUnsigned);

        // Copies the whole param set of the original node onto the tile. The four setParamData
        // calls below then write the stride and kernel entries explicitly.
        curTile.setParamData(origNode.getParams());

        graph.addNode(curTile);

        // Original stride and kernel parameters
        curTile.setParamData("origStrideH", Integer.valueOf(origStrideH));
        curTile.setParamData("origStrideW", Integer.valueOf(origStrideW));
        curTile.setParamData("origKernelH", origNode.getParamData("origKernelH"));
        curTile.setParamData("origKernelW", origNode.getParamData("origKernelW"));

        // Add bias copy node
        CopyZpSb copyBiasToL1 = new CopyZpSb("copyBias", (SbData) biasPh.getPortData(PlaceHolderSb.inPort));
        // The advisor sets the copy node's memory constraint index before the node is added to the
        // graph.
        Provider.converterProvider.getConvQReluQAdvisor().setBiasCopyMemConstraintsIdx(copyBiasToL1);

        graph.addNode(copyBiasToL1);
        graph.addEdge(biasPh, copyBiasToL1, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));

        // Connections
        graph.addEdge(deltaQInfoPh, curTile, new EdgeInfo(PlaceHolderSb.outPort, ConvGrQReluQTileResSb.deltaQInfoPort));

        graph.addEdge(copyBiasToL1, curTile, new EdgeInfo(CopyZpSb.outPort, ConvGrQReluQTileResSb.biasPort));

        graph.addEdge(ifmapPh, curTile, new EdgeInfo(PlaceHolderSb.outPort, ConvGrQReluQTileResSb.ifmapPort));
        graph.addEdge(coeffPh, curTile, new EdgeInfo(PlaceHolderSb.outPort, ConvGrQReluQTileResSb.coeffPort));

        portMap.put("coeff", new Tuple2<>(coeffPh, PlaceHolderSb.inPort));
        portMap.put("deltaQInfo", new Tuple2<>(deltaQInfoPh, PlaceHolderSb.inPort));
        portMap.put("ifmap", new Tuple2<>(ifmapPh, PlaceHolderSb.inPort));
        portMap.put("bias", new Tuple2<>(biasPh, PlaceHolderSb.inPort));

        // This is the only entry pointing at an output port; every other entry maps an input name
        // to a placeholder in-port.
        portMap.put("ofmap", new Tuple2<>(curTile, ConvGrQReluQTileResSb.ofmapPort));

        // The residual input is keyed by the same resPort name that the edge from resPh uses.
        portMap.put(ConvGrQReluQResLynxSb.resPort, new Tuple2<>(resPh, PlaceHolderSb.inPort));

        new NodeReplacer();

        // Returns the graph in which origNode is replaced by graph, connected through portMap;
        // replaceAll uses this result for the next node.
        NodeGraph newGraph = NodeReplacer.exec(inGraph, origNode,
                graph, portMap,
                true, true);
        return newGraph;
    }
}
