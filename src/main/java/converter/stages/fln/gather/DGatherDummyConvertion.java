/*
 * Turns each FlnBox into a GatherBox set up for the later slicing and reshaping stages. The data,
 * indices and output descriptors are read from the FlnBox ports named by DGatherL2P and "indices".
 * A rank-1 input is sent to replaceOneOneDim, which splits the input and the indices into two
 * dimensions, gathers, and then unites the result. Unlike the other gather stages, each
 * replacement returns a new graph from NodeReplacer.exec and runs descriptor inference itself, so
 * replaceAll reassigns outGraph on every step.
 */
package converter.stages.fln.gather;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newboxes.boxes.GatherBox;
import dsp.etdmodel.newboxes.boxes.SplitDimBox;
import dsp.etdmodel.newboxes.boxes.UniteDimBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.DGatherL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class DGatherDummyConvertion extends ConverterStage {
    /**
     * Protected construction still lets DGatherFlnConvert, which is in the same package, create
     * this stage.
     */
    protected DGatherDummyConvertion() {
        super("GatherDummyConvertion");
    }
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }
    public NodeGraph replaceAll(final NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Convertion of GatherDummyConvertion Fln");
        NodeGraph outGraph = new NodeGraph(inGraph);
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnBox.class.getSimpleName());
        // Each tag is looked up in the newest graph, so the loop depends on the tags of FlnBoxes
        // that are not yet replaced staying the same across each replacement.
        for (String tag : foundTags) {
            FlnBox curNode = (FlnBox)outGraph.getNodeByTag(tag);
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }
    public NodeGraph replaceOne(final NodeGraph inGraph, final FlnBox origNode) {
        NodeGraph sg = new NodeGraph();
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        DTensorDesc input = (DTensorDesc) origNode.getPortData(DGatherL2P.ifmapName);
        DTensorDesc output = (DTensorDesc) origNode.getPortData(DGatherL2P.ofmapName);
        // Only rank 1 takes the split/unite path; every other rank is gathered directly.
        boolean inputIs1Dim = input.getShape().size() == 1;
        //in case of input shape is one dimension we will add dims to it so its two dimensions
        if(inputIs1Dim == true) {return replaceOneOneDim(inGraph, origNode);}
        DTensorDesc indices = (DTensorDesc) origNode.getPortData("indices");
        // The bit width comes from the FlnBox's output quantization, so the gather is built with
        // the precision the original output had.
        GatherBox gathersb = new GatherBox(
                "gathersb",
                input,
                indices,
                origNode.getParams(),
                output.getQinfo().getnBits());
        //set gather dims relation and stuff
        gathersb.setInputShapeBeforeSlices(input.getShape());
        gathersb.setOutputShapeBeforeSlices(gathersb.getOutPortData().getShape());
        gathersb.setListOfSliceableDimsAllBut1Dim(0);
        gathersb.setListOfUnitableDimsAllBut1Dim(0);
        sg.addNode(gathersb);
        // Outside data enters the gather's default input and indices enter input 1; the output
        // leaves from the gather directly.
        portMap.put(DGatherL2P.ifmapName, new Tuple2<>(gathersb, gathersb.getInPortName()));
        portMap.put("indices", new Tuple2<>(gathersb, gathersb.getInPortName(1)));
        portMap.put(DGatherL2P.ofmapName, new Tuple2<>(gathersb, gathersb.getOutPortName()));
        /////////////////////////// Replace //////////////////////////////////
        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);
        // Inference runs after each single replacement, not once at the end, so the graph handed
        // back to the loop already has updated descriptors.
        NodeGraph inferedGraph = InferenceBoxes.descInference(newGraph);
        return inferedGraph;
    }
    public NodeGraph replaceOneOneDim(final NodeGraph inGraph, final FlnBox origNode) {
        NodeGraph sg = new NodeGraph();
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        DTensorDesc input = (DTensorDesc) origNode.getPortData(DGatherL2P.ifmapName);
        DTensorDesc indices = (DTensorDesc) origNode.getPortData("indices");
        DTensorDesc output = (DTensorDesc) origNode.getPortData(DGatherL2P.ofmapName);
        // Per the comment in replaceOne, this lifts the rank-1 input to two dimensions. The
        // indices get the same split so that both gather inputs have matching rank.
        SplitDimBox splitTo2DimsInput = new SplitDimBox("splitTo2DimsInput", 0, 1, input);
        sg.addNode(splitTo2DimsInput);
        DTensorDesc inputToGather = splitTo2DimsInput.getOutPort();
        SplitDimBox splitTo2DimsIndices = new SplitDimBox("splitTo2DimsIndices", 0, 1, indices);
        sg.addNode(splitTo2DimsIndices);
        DTensorDesc indicesToGather = splitTo2DimsIndices.getOutPort();
        // External ifmap and indices now enter through the split boxes, not the gather.
        portMap.put(DGatherL2P.ifmapName, new Tuple2<>(splitTo2DimsInput, splitTo2DimsInput.getInPortName()));
        portMap.put("indices", new Tuple2<>(splitTo2DimsIndices, splitTo2DimsIndices.getInPortName()));
        GatherBox gathersb = new GatherBox(
                "gathersb",
                inputToGather,
                indicesToGather,
                origNode.getParams(),
                output.getQinfo().getnBits());
        sg.addEdge(splitTo2DimsInput, gathersb, new EdgeInfo(splitTo2DimsInput.getOutPortName(), gathersb.getInPortName(0)));
        sg.addEdge(splitTo2DimsIndices, gathersb, new EdgeInfo(splitTo2DimsIndices.getOutPortName(), gathersb.getInPortName(1)));
        // The pre-slice input shape is the split, two-dimensional one, since that is what the
        // gather actually sees.
        gathersb.setInputShapeBeforeSlices(inputToGather.getShape());
        gathersb.setOutputShapeBeforeSlices(gathersb.getOutPortData().getShape());
        gathersb.setListOfSliceableDimsAllBut1Dim(0);
        gathersb.setListOfUnitableDimsAllBut1Dim(0);
        sg.addNode(gathersb);
        // The gather's two-dimensional output is united on dimension 0, and the external ofmap is
        // mapped to this box's output instead of the gather's.
        UniteDimBox uniteTo2DimsOfmap = new UniteDimBox("uniteTo2DimsOfmap", 0, gathersb.getOutPortData());
        sg.addNode(uniteTo2DimsOfmap);
        sg.addEdge(gathersb, uniteTo2DimsOfmap, new EdgeInfo(gathersb.getOutPortName(), uniteTo2DimsOfmap.getInPortName()));
        portMap.put(DGatherL2P.ofmapName, new Tuple2<>(uniteTo2DimsOfmap, uniteTo2DimsOfmap.getOutPortName()));
        /////////////////////////// Replace //////////////////////////////////
        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);
        NodeGraph inferedGraph = InferenceBoxes.descInference(newGraph);
        return inferedGraph;
    }

}
