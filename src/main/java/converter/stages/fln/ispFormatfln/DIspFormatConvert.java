/*
 * Replaces each FlnBox in a graph with an IspFormatBox set up from the node's "ispMode" parameter.
 * A DataHolderBox is attached to the format box's scratch port, and descriptor inference is re-run
 * afterwards. replaceAll copies the graph, collects the FlnBox tags once, and threads the graph
 * through replaceOne for each tag. Only the IspNames input and output ports are mapped to the
 * outside, so the scratch holder stays internal to the sub-graph.
 */
package converter.stages.fln.ispFormatfln;

import const_names.flns.IspNames;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.BoxesReplacer;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.boxes.DataHolderBox;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newboxes.boxes.IspFormatBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class DIspFormatConvert extends ConverterStage{

    public DIspFormatConvert() {
        super("IspConvert");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public static NodeGraph replaceAll(NodeGraph inGraph){
        TestOptions.getInstance().logger.info("Starting Conversion of Isp format");
        NodeGraph outGraph = new NodeGraph(inGraph);
        // The tags are gathered before the loop, so only FlnBox nodes present at the start are
        // converted.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnBox.class.getSimpleName());
        for (String tag: foundTags){
            FlnBox curNode = (FlnBox) outGraph.getNodeByTag(tag);
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    public static NodeGraph replaceOne(NodeGraph inGraph, FlnBox origNode){
        DTensorDesc ifmap = (DTensorDesc) origNode.getPortData(IspNames.INSTANCE.getInputName());

        NodeGraph sg = new NodeGraph();
        // The node must carry an "ispMode" parameter; its string value selects the mode passed to
        // IspFormatBox.
        String ispMode = origNode.getParamData("ispMode").getString();
        IspFormatBox ispFormatBox = new IspFormatBox("ispFormatBox",ispMode, ifmap);
        sg.addNode(ispFormatBox);

        // The holder's descriptor is taken from the format box's scratch port, so the holder
        // matches the scratch data.
        DataHolderBox scratch = new DataHolderBox("scratch", (DTensorDesc) ispFormatBox.getPortData(IspFormatBox.scratchPort));
        sg.addEdge(ispFormatBox,scratch, new EdgeInfo(IspFormatBox.scratchPort, DataHolderBox.inPort));
        sg.addNode(scratch);

        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        portMap.put(IspNames.INSTANCE.getInputName(), new Tuple2(ispFormatBox, ispFormatBox.getInPortName()));
        portMap.put(IspNames.INSTANCE.getOutputName(), new Tuple2(ispFormatBox, ispFormatBox.getOutPortName()));

        BoxesReplacer replaceNode = new BoxesReplacer();
        // The replacement's return value is not kept, and inference then runs on inGraph, so this
        // relies on changeInGraph updating inGraph itself.
        replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);
        NodeGraph outGraph = InferenceBoxes.descInference(inGraph);


        return outGraph;
    }
}
