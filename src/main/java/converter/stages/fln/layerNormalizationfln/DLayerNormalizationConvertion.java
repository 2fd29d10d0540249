/*
 * Replaces every FlnBox in a graph with a small subgraph. The subgraph has five CopyZpBox nodes,
 * one each for the gamma, beta, lut, gammaExp and betaExp constants, and they all feed one
 * LayerNormalizationBox that also takes the ifmap. exec wraps replaceAll between the stage's
 * in-graph and out-graph writes. replaceAll collects the FlnBox tags once and calls replaceOne for
 * each. replaceOne builds and wires the subgraph, then hands it with a port map to BoxesReplacer
 * to put in place of the original node. It returns the same graph object it was given.
 */
package converter.stages.fln.layerNormalizationfln;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.BoxesReplacer;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.boxes.CopyZpBox;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newboxes.boxes.LayerNormalizationBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.DLayerNormalizationL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

/**
 * This convertion will change from fln to
 * copy gamma, copy beta, layer normalization, copy lut, copy gammaExp copy betaExp
 *
 */
public class DLayerNormalizationConvertion extends ConverterStage {
    /**
     * Protected, so the stage is created from inside this package, as
     * DLayerNormalizationFlnConvert does, or from a subclass.
     */
    protected DLayerNormalizationConvertion() {
        super("LayerNormalizationConvertion");
    }

    /**
     * Index of the only input dimension declared sliceable on the new LayerNormalizationBox; the
     * x-dimension slicing stage reads shape index 0 as the x size.
     */
    public final int ifmapHWdim=0;

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);

        NodeGraph outGraph = replaceAll(inGraph);

        writeOutGraph(outGraph);
        return outGraph;
    }

    public  NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Convertion of LayerNormalization Fln");
        NodeGraph outGraph = inGraph;
        // The tags are gathered before any replacement, so the loop visits exactly the FlnBox
        // nodes present at the start.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnBox.class.getSimpleName());

        for (String tag : foundTags) {
            // Each node is fetched by tag from the current graph, because earlier iterations of
            // replaceOne have already changed it.
            FlnBox curNode = (FlnBox) outGraph.getNodeByTag(tag);

            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, FlnBox origNode) {

        NodeGraph sg = new NodeGraph();
        // The string keys "gamma", "beta", "gammaExp", "betaExp" and "lut" must match the FlnBox's
        // port names; the same keys are reused in portMap below to reconnect the outside edges.
        DTensorDesc input = (DTensorDesc) origNode.getPortData(DLayerNormalizationL2P.ifmapName);
        DTensorDesc output = (DTensorDesc) origNode.getPortData(DLayerNormalizationL2P.ofmapName);
        DTensorDesc gammaConst = (DTensorDesc) origNode.getPortData("gamma");
        DTensorDesc gammaExpConst = (DTensorDesc) origNode.getPortData("gammaExp");
        DTensorDesc betaConst = (DTensorDesc) origNode.getPortData("beta");
        DTensorDesc betaExpConst = (DTensorDesc) origNode.getPortData("betaExp");
        DTensorDesc lutConst = (DTensorDesc) origNode.getPortData("lut");



        // The LayerNormalizationBox is built from the output descriptors of these copy boxes, not
        // from the original constants, so each copy box must exist before that constructor call.
        CopyZpBox gammaCopyBox = new CopyZpBox("GammaCopy",gammaConst);
        sg.addNode(gammaCopyBox);

        CopyZpBox betaCopyBox = new CopyZpBox("BetaCopy",betaConst);

        CopyZpBox gammaExpCopyBox = new CopyZpBox("GammaExpCopy",gammaExpConst);
        CopyZpBox betaExpCopyBox = new CopyZpBox("BetaExpCopy",betaExpConst);
        CopyZpBox lutCopyBox = new CopyZpBox("LutExpCopy",lutConst);

        sg.addNode(betaCopyBox);
        sg.addNode(gammaExpCopyBox);
        sg.addNode(betaExpCopyBox);
        sg.addNode(lutCopyBox);

        // Constructor argument order fixes the in-port indices: 0 ifmap, 1 gamma, 2 beta, 3 lut, 4
        // gammaExp, 5 betaExp; the edges below rely on this order.
        LayerNormalizationBox layerNormBox = new LayerNormalizationBox("layerNormalizationBox", input, (DTensorDesc) gammaCopyBox.getPortData(gammaCopyBox.getOutPortName()),
                (DTensorDesc) betaCopyBox.getPortData(betaCopyBox.getOutPortName()),
                (DTensorDesc) lutCopyBox.getPortData(lutCopyBox.getOutPortName()),
                (DTensorDesc) gammaExpCopyBox.getPortData(gammaExpCopyBox.getOutPortName()),
                (DTensorDesc) betaExpCopyBox.getPortData(betaExpCopyBox.getOutPortName()),
                origNode.getParams());

        // Records the unsliced input and output shapes on the box before the slicing stages that
        // follow in the pipeline change its ports.
        layerNormBox.setInputShapeBeforeSlices(input.getShape());
        layerNormBox.setOutputShapeBeforeSlices(output.getShape());


        List<Integer> ifmapSlicableDims = new ArrayList<>(Arrays.asList(ifmapHWdim));
        layerNormBox.setListOfSliceableDims(ifmapSlicableDims);

        sg.addNode(layerNormBox);


        // Only in-ports 1 to 5 are wired inside the subgraph; in-port 0 (ifmap) stays open and is
        // bound to the outside graph through portMap.
        sg.addEdge(gammaCopyBox, layerNormBox, new EdgeInfo(gammaCopyBox.getOutPortName(), layerNormBox.getInPortName(1)));
        sg.addEdge(betaCopyBox, layerNormBox, new EdgeInfo(betaCopyBox.getOutPortName(), layerNormBox.getInPortName(2)));
        sg.addEdge(lutCopyBox, layerNormBox, new EdgeInfo(lutCopyBox.getOutPortName(), layerNormBox.getInPortName(3)));
        sg.addEdge(gammaExpCopyBox, layerNormBox, new EdgeInfo(gammaExpCopyBox.getOutPortName(), layerNormBox.getInPortName(4)));
        sg.addEdge(betaExpCopyBox, layerNormBox, new EdgeInfo(betaExpCopyBox.getOutPortName(), layerNormBox.getInPortName(5)));

        // Keys are the original FlnBox port names, and each value is the (node, port) inside sg
        // that takes over that external connection; LinkedHashMap keeps the insertion order.
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(DLayerNormalizationL2P.ifmapName, new Tuple2(layerNormBox, layerNormBox.getInPortName(0)));
        portMap.put("gamma", new Tuple2(gammaCopyBox, gammaCopyBox.getInPortName()));
        portMap.put("beta", new Tuple2(betaCopyBox, betaCopyBox.getInPortName()));
        portMap.put("lut", new Tuple2(lutCopyBox, lutCopyBox.getInPortName()));
        portMap.put("gammaExp", new Tuple2(gammaExpCopyBox, gammaExpCopyBox.getInPortName()));
        portMap.put("betaExp", new Tuple2(betaExpCopyBox, betaExpCopyBox.getInPortName()));
        portMap.put(DLayerNormalizationL2P.ofmapName, new Tuple2(layerNormBox, layerNormBox.getOutPortName()));

        BoxesReplacer replaceNode = new BoxesReplacer();
        // Splices sg into inGraph in place of origNode, using portMap to reattach the outside
        // edges.
        replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true,true);

        return inGraph;

    }
}
