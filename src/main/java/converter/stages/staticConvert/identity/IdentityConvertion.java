/*
 * Rewrites a graph so that each FlnSb node's coefficient input passes through a new IdentitySb.
 * replaceAll finds every FlnSb tag up front and feeds the graph through replaceOne once per tag.
 * replaceOne builds a subgraph holding the original node, the IdentitySb and one PlaceHolderSb per
 * input port, and wires them together. NodeReplacer then swaps that subgraph in for the original
 * node using a port map. exec records the graph before and after through the ConverterStage write
 * methods.
 */
package converter.stages.staticConvert.identity;

import converter.stages.ConverterStage;
import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.IdentitySb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ShapeBox;

import dsp.common.SbData;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ConvQrQL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class IdentityConvertion extends ConverterStage {
    protected IdentityConvertion(){
        super("IdentityConvertion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph){
        this.writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        this.writeOutGraph(outGraph);
        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph inGraph){
        // Replacement works on a new NodeGraph built from the input, and each replaceOne call
        // returns a further graph that becomes the current one.
        NodeGraph outGraph = new NodeGraph(inGraph);
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
        for (String tag : foundTags) {
            // The node is fetched from the graph produced by the previous replacement, not from
            // inGraph.
            FlnSb curNode = (FlnSb) outGraph.getNodeByTag(tag);
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode){
        NodeGraph sg = new NodeGraph();
        SbData input = (SbData)origNode.getPortData(ConvQrQL2P.coeffName);
        // The IdentitySb is created with the coefficient data as its input and is placed between
        // the coefficient placeholder and origNode's coefficient port.
        IdentitySb identitySb = new IdentitySb("IdentitySb", input);
        // The IdentitySb takes the dynamic flag of the node feeding origNode's coeff port, so the
        // static pass treats it as static exactly when that node is.
        identitySb.setDynamicSbFlag(((ShapeBox)inGraph.getSrcConnectedToInPort(origNode, ConvQrQL2P.coeffName)).getDynamicSbFlag());
        sg.addNode(identitySb);
        // The identity's first in-port gets the same coefficient SbData the IdentitySb was built
        // with.
        identitySb.setInPort(identitySb.getInPortName(0),
                (SbData)origNode.getPortData(ConvQrQL2P.coeffName));
        sg.addNode(origNode);

        SbData coeff = (SbData)origNode.getPortData(ConvQrQL2P.coeffName);
        SbData bias = (SbData)origNode.getPortData(ConvQrQL2P.biasName);
        SbData ifmap = (SbData)origNode.getPortData(ConvQrQL2P.ifmapName);
        SbData deltaQInfo = (SbData)origNode.getPortData("deltaQInfo");
        SbData lut = (SbData)origNode.getPortData("lut");
        SbData residual = (SbData)origNode.getPortData(ConvQrQL2P.resName);

        // Each placeholder carries the data of the port it stands for, so the rebuilt node sees
        // the same data on every input.
        PlaceHolderSb coeffPh = new PlaceHolderSb("coeffPh", coeff);
        PlaceHolderSb biasPh = new PlaceHolderSb("biasPh", bias);
        PlaceHolderSb deltaQInfoPh = new PlaceHolderSb("deltaQInfoPh", deltaQInfo);
        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);
        PlaceHolderSb lutPh = new PlaceHolderSb("lutPh", lut);
        PlaceHolderSb resPh = new PlaceHolderSb("resPh", residual);

        sg.addNode(coeffPh);
        sg.addNode(ifmapPh);
        sg.addNode(biasPh);
        sg.addNode(deltaQInfoPh);
        sg.addNode(lutPh);
        sg.addNode(resPh);

        sg.addEdge(ifmapPh, origNode,
                new EdgeInfo(PlaceHolderSb.outPort, ConvQrQL2P.ifmapName));
        sg.addEdge(lutPh, origNode,
                new EdgeInfo(PlaceHolderSb.outPort, "lut"));
        // Coefficient data reaches origNode only through coeffPh and then identitySb; every other
        // input goes straight from its placeholder.
        sg.addEdge(identitySb, origNode,
                new EdgeInfo(identitySb.getOutPortName(), ConvQrQL2P.coeffName));
        sg.addEdge(coeffPh, identitySb,
                new EdgeInfo(PlaceHolderSb.outPort, identitySb.getInPortName()));
        sg.addEdge(biasPh, origNode,
                new EdgeInfo(PlaceHolderSb.outPort, ConvQrQL2P.biasName));
        sg.addEdge(deltaQInfoPh, origNode,
                new EdgeInfo(PlaceHolderSb.outPort, "deltaQInfo"));
        sg.addEdge(resPh, origNode,
                new EdgeInfo(PlaceHolderSb.outPort, ConvQrQL2P.resName));


        // Maps each port name of the replaced node to the subgraph node and port that take it
        // over. Inputs land on the placeholders' in-ports, and the ofmap output is served by
        // origNode itself.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(ConvQrQL2P.coeffName, new Tuple2<>(coeffPh, PlaceHolderSb.inPort));
        portMap.put(ConvQrQL2P.biasName, new Tuple2<>(biasPh, PlaceHolderSb.inPort));
        portMap.put(ConvQrQL2P.ifmapName, new Tuple2<>(ifmapPh, PlaceHolderSb.inPort));
        portMap.put("deltaQInfo", new Tuple2<>(deltaQInfoPh, PlaceHolderSb.inPort));
        portMap.put(ConvQrQL2P.resName, new Tuple2<>(resPh, PlaceHolderSb.inPort));
        portMap.put("lut", new Tuple2<>(lutPh, PlaceHolderSb.inPort));
        portMap.put(ConvQrQL2P.ofmapName,
                new Tuple2<>(origNode, ConvQrQL2P.ofmapName));

        NodeReplacer nodeReplacer = new NodeReplacer();
        // The graph NodeReplacer returns becomes replaceAll's current graph.
        NodeGraph newGraph = nodeReplacer.exec(inGraph, origNode, sg, portMap, false, true);
        return newGraph;
    }

}
