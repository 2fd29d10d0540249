/*
 * Inserts a copy block in front of one chosen input port of every residual convolution tile, then
 * reruns shape inference on the result. exec works on a copy of the input graph, finds the tiles
 * by type name and calls replaceOne for each one. replaceOne builds a small subgraph holding the
 * copy and splices it in with NodeReplacer. Subclasses pick the port through portName, which their
 * constructor must set before exec runs. They also supply the copy's memory constraints and the
 * port map used when the tile itself is rebuilt.
 */
package converter.stages.fln.convqrq;

import converter.stages.ConverterStage;
import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.ConvQReluQTileResSb;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.blocks.ScheduleAllocationSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public abstract class ConvQReluQAddCopy extends ConverterStage {

    /**
     * Input port of the tile that receives the copy; it selects the port data copied, the source
     * looked up and the copy's tag suffix, and stays null unless a subclass constructor sets it.
     */
    protected String portName;

    public ConvQReluQAddCopy(String stageName) {
        super(stageName);
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        TestOptions.getInstance().logger.info("Starting Conversion of Tiles");
        NodeGraph outGraph = new NodeGraph(inGraph);
        List<Node> foundNodes = FindNode.FindNodeByType(outGraph, ConvQReluQTileResSb.class.getSimpleName());
        for (int idx = 0; idx < foundNodes.size(); idx++) {
            // Each tile is fetched again by tag from the current outGraph, so it is taken as it
            // stands after earlier replacements rather than as the object found by the initial
            // search.
            ConvQReluQTileResSb curNode = (ConvQReluQTileResSb) outGraph.getNodeByTag(foundNodes.get(idx).getTag());
            outGraph = replaceOne(outGraph, curNode);
        }
        // Inference runs once, after all insertions, so shapes across the changed graph are
        // recomputed together.
        NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);
        writeOutGraph(inferedGraph);
        return inferedGraph;
    }

    protected abstract void setCopyMemConstraints(CopyZpSb copy);

    protected abstract Map<String, Tuple2<Node, String>> setPortMapForCopyToConv(ConvQReluQTileResSb conv, CopyZpSb copy);

    public NodeGraph replaceOne(NodeGraph inGraph, ConvQReluQTileResSb origNode) {
        NodeGraph sg = new NodeGraph();
        SbData copyInSb = (SbData) origNode.getPortData(portName);
        // The tag is the tile's tag followed directly by "copy_" and the port name, with no
        // separator before "copy_".
        CopyZpSb copy = new CopyZpSb(origNode.getTag()  + "copy_" + portName, copyInSb);
        setCopyMemConstraints(copy);
        sg.addNode(copy);

        ShapeBox portSrc = (ShapeBox) inGraph.getSrcConnectedToInPort(origNode, portName);
        new NodeReplacer();
        // If the port is fed by a schedule allocation node, the copy goes before that node and the
        // tile is left alone. The schedule node is cloned and fed from the copy, and the original
        // schedule node is replaced so its input lands on the copy.
        if (portSrc.getNodeType().equals(ScheduleAllocationSb.class.getSimpleName())) {
            Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
            ScheduleAllocationSb lutSchedule = new ScheduleAllocationSb((ScheduleAllocationSb) portSrc);
            sg.addNode(lutSchedule);
            sg.addEdge(copy, lutSchedule, new EdgeInfo(CopyZpSb.outPort, ScheduleAllocationSb.inPort));
            portMap.put(ScheduleAllocationSb.inPort   , new Tuple2<>(copy, CopyZpSb.inPort));
            portMap.put(ScheduleAllocationSb.waitPort , new Tuple2<>(lutSchedule, ScheduleAllocationSb.waitPort));
            portMap.put(ScheduleAllocationSb.outPort  , new Tuple2<>(lutSchedule, ScheduleAllocationSb.outPort));
            NodeReplacer.changeInGraph(inGraph, portSrc, sg, portMap, true, true);
        } else {
            // Otherwise the tile is cloned, the copy's output feeds the clone's chosen port, and
            // the subclass port map decides which outer edges reach the copy.
            ConvQReluQTileResSb conv = new ConvQReluQTileResSb(origNode);
            sg.addNode(conv);
            sg.addEdge(copy, conv, new EdgeInfo(CopyZpSb.outPort, portName));
            Map<String, Tuple2<Node, String>> portMap = setPortMapForCopyToConv(conv, copy);
            NodeReplacer.changeInGraph(inGraph, origNode, sg, portMap, true, true);
        }
        // The graph is changed in place; the returned object is the one passed in.
        return inGraph;
    }

}
