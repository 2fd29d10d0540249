/*
 * Replaces each CopySizeConstriansSb node with a single CopyZpSb built from the same leading and
 * trailing pad lists and pad value. The new node's input and output take over the original node's
 * port connections. replaceAll collects the matching tags up front and passes the graph from each
 * replacement into the next. Every replacement ends with shape inference.
 */
package fenmeRa.converters.flns.pad;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.params.PadParams;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class PadConvertion extends ConverterStage {
    private static final int NoMask = -1;

    public PadConvertion() {
        super("PadConvertion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * replace all "CopySizeConstriansSb" blocks by new blocks with legal conditions
     *
     * @param inGraph
     * @return
     */

    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of Pad Fln");
        NodeGraph outGraph = new NodeGraph(inGraph);

        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, CopySizeConstriansSb.class.getSimpleName());
        int idx = 0;
        // The tag list is fixed before the loop, and each replaceOne returns the graph that the
        // next lookup uses.
        for (int size = foundTags.size(); idx < size; ++idx) {
            CopySizeConstriansSb curNode = (CopySizeConstriansSb) outGraph.getNodeByTag((String) foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }


    /**
     * returns the first dimension with non-zero padding before or after, or 1 if there is none
     *
     * @param padBefore - padding before each dimension
     * @param padAfter  - padding after each dimension
     */


    private static int getPadIdx(List<Integer> padBefore, List<Integer> padAfter)
    {
        // The loop is bounded by padAfter's length, so padBefore must be at least as long; for
        // example, padBefore [0,0,2] and padAfter [0,0,0] give 2.
        for (int i = 0; i < padAfter.size();i++)
        {
            if ((padAfter.get(i) != 0) || padBefore.get(i) != 0 )
                return i;
        }

        return 1;
    }




    public static NodeGraph replaceOne(NodeGraph inGraph, CopySizeConstriansSb origNode) {


        /*************************************************************************************************************/
        /* Start Block TA */

        List<Integer> padBefore = origNode.getParamData("prePadAfter").getIntList();
        List<Integer> padAfter = origNode.getParamData("postPadAfter").getIntList();
        int padValue = origNode.getParamData(PadParams.padValue).getInt();
        // The exp flags hold one false per dimension, matching the length of the pad lists.
        List<Boolean> padExp = Collections.nCopies(padAfter.size(), false);


        // The original node's only input data becomes the pad block's input shape.
        SbData ifmap = origNode.getInPortData(0);
        /** create a new sub graph */
        NodeGraph sg = new NodeGraph();

        /**Pad Block */
        CopyZpSb copyZpSb = new CopyZpSb("copy", padBefore, padAfter, padValue, padExp, ifmap);
        copyZpSb.setMemConstraintsIdx(1);
        sg.addNode(copyZpSb);

        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        // The original input and output port names are mapped to the pad block's two ports, so
        // external edges are reattached to it.
        portMap.put(origNode.getInPortName(0), new Tuple2<Node, String>(copyZpSb, CopyZpSb.inPort));
        portMap.put(origNode.getOutPortName(), new Tuple2<Node,String>(copyZpSb, CopyZpSb.outPort));

        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap);
        // Shape inference recomputes the shapes after the splice, and the returned graph feeds the
        // next replacement.
        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
        return inferedGraph;

    }
}
