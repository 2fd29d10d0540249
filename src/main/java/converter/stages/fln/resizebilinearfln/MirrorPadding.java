/*
 * Replaces each MirrorPadBothSb with a chain of up to two single-axis MirrorPadSb blocks, H first
 * then W, and re-infers shapes. replaceAll works on a new NodeGraph built from the input. It
 * collects the tags first and passes the graph through replaceOne one box at a time. replaceOne
 * builds a substitute graph starting at a placeholder. It maps the original input port to the
 * placeholder and the output port to the chain's last node, then hands both to NodeReplacer.
 */
package converter.stages.fln.resizebilinearfln;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.MirrorPadBothSb;
import converter.stages.sb.blocks.MirrorPadSb;
import converter.stages.sb.blocks.PlaceHolderSb;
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
import services.graph.replacer.NodeReplacer;

public class MirrorPadding extends ConverterStage {

    public MirrorPadding() {
        super("MirrorPadding");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        var outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }


    public static NodeGraph replaceAll(NodeGraph inGraph) {

        var logger = TestOptions.getInstance().logger;
        logger.info("Mirror padding of ifmap");

        // Replacements run on a NodeGraph constructed from inGraph rather than on inGraph itself.
        var outGraph = new NodeGraph(inGraph);

        // First, find all relevant nodes
        var foundTags = FindNode.FindNodeTagsByType(outGraph, MirrorPadBothSb.class.getSimpleName());
        for (int idx=0; idx< foundTags.size(); ++idx) {
            // Get relevant node
            var curNode = (MirrorPadBothSb) outGraph.getNodeByTag(foundTags.get(idx));

            // Replace box
            outGraph = replaceOne(outGraph, curNode);
        }

        return outGraph;
    }


    public static NodeGraph replaceOne(NodeGraph inGraph, MirrorPadBothSb origNode) {
        // Extract mirror padding attributes
        var ifmap  = origNode.getInPortData(0);
        int prePadH   = origNode.getPrePadH();
        int prePadW   = origNode.getPrePadW();
        int postPadH   = origNode.getPostPadH();
        int postPadW   = origNode.getPostPadW();

        // A side is padded only when its pre or post amount is nonzero; with both zero, the output
        // maps straight to the placeholder's out port.
        var upsamplingH = prePadH != 0 || postPadH != 0;
        var upsamplingW = prePadW != 0 || postPadW != 0;

        // Prepare an empty graph for the substitute graph
        var sg = new NodeGraph();

        // Associative array of the input/output graph's ports that will be remapped to the substitute graph's ports
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();


        //Create PlaceHolder node
        var inPh = new PlaceHolderSb("ifmapPH", ifmap);

        // The in-place flag goes to the W pad only when an H pad precedes it.
        var wDimCopyInplace = upsamplingH && upsamplingW;



        sg.addNode(inPh);

        // These track the end of the chain; both start at the placeholder so a skipped step passes
        // through.
        ShapeBox afterHMirrorNode = inPh;
        String afterHMirrorPort = inPh.outPort;
        ShapeBox afterWMirrorNode = inPh;
        String afterWMirrorPort = inPh.outPort;

        // Create first mirror node
        if(upsamplingH) {
            var mirrorPadH = new MirrorPadSb("mirrorPadH", 1, prePadH, postPadH, false, ifmap);
            sg.addNode(mirrorPadH);
            // Create node edges
            sg.addEdge(inPh, mirrorPadH, new EdgeInfo(inPh.outPort, mirrorPadH.inPort));
            afterHMirrorNode = mirrorPadH;
            afterHMirrorPort = mirrorPadH.outPort;
            afterWMirrorNode = mirrorPadH;
            afterWMirrorPort = mirrorPadH.outPort;
        }
        // Create second mirror node
        if(upsamplingW) {
            // The W pad takes its data from the port it is wired to: the H pad's output when
            // present, else the placeholder's.
            var mirrorPadW = new MirrorPadSb("mirrorPadW", 2, prePadW, postPadW, wDimCopyInplace, (SbData) afterHMirrorNode.getPortData(afterHMirrorPort));
            sg.addNode(mirrorPadW);
            // Create node edges
            sg.addEdge(afterHMirrorNode, mirrorPadW, new EdgeInfo(afterHMirrorPort, mirrorPadW.inPort));
            afterWMirrorNode = mirrorPadW;
            afterWMirrorPort = mirrorPadW.outPort;
        }

        // Add input port
        portMap.put(origNode.getInPortName(), new Tuple2<>(inPh, inPh.inPort));
        // Add output port
        portMap.put(origNode.getOutPortName(), new Tuple2<>((Node) afterWMirrorNode, afterWMirrorPort));




        var replaceNode = new NodeReplacer();
        // remove original node, add sg, inject portMap, clone attributes and descriptors
        var newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, false, true);

        // Shape inference runs over the whole replaced graph after each box, and its result is
        // what replaceAll hands to the next replaceOne.
        var inferedGraph = InferenceSb.shapeInference(newGraph);

        return inferedGraph;
    }
}
