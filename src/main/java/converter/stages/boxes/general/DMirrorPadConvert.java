/*
 * Replaces every MirrorPadBox in the graph with a subgraph that builds the padded tensor from
 * slices of its own input. A placeholder stands for the input, CopyZpBox nodes cut the leading
 * prePad and trailing postPad slices along dimIdx, and a ConcatBox joins pre-slice, middle and
 * post-slice along that dimension. A node with both pads zero is short-circuited instead.
 * BoxesReplacer then splices the subgraph into the graph through a map from the old node's port
 * names to subgraph ports.
 */
package converter.stages.boxes.general;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.BoxesReplacer;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.boxes.ConcatBox;
import dsp.etdmodel.newboxes.boxes.CopyZpBox;
import dsp.etdmodel.newboxes.boxes.MirrorPadBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeShortCircuit;

public class DMirrorPadConvert extends ConverterStage {

    public DMirrorPadConvert() {
       super("MirrorPadConvert");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        // Dumps the incoming graph, runs the replacement, then dumps the result, so the dumps
        // bracket exactly this stage's changes.
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of MirrorPadConvert");
        // outGraph starts as the same object as inGraph; replaceOne edits the graph it is given
        // and returns it.
        NodeGraph outGraph = inGraph;

        // 1. find all boxes with type == this
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, new MirrorPadBox("").getNodeType());

        // 2. for each found box: replace one with subgraph
        for (int idx = 0; idx < foundTags.size(); idx++) {
            // Tags are gathered before the loop and each is looked up in the current graph; the
            // cast relies on the type search returning only MirrorPadBox nodes.
            MirrorPadBox curNode = (MirrorPadBox) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }

        return outGraph;
    }

    public static NodeGraph replaceOne(NodeGraph inGraph, MirrorPadBox origNode) {

        // get some params into local vars
        DTensorDesc ifmap = (DTensorDesc) origNode.getPortData(origNode.getInPortName());
        int dimIdx = origNode.getDimIdx();
        int prePad = origNode.getPrePad();
        int postPad = origNode.getPostPad();
        boolean inPlace = origNode.getInPlace();

        // middleSize is the input extent along the padded dimension; the post-pad slice offset is
        // derived from it.
        int middleSize = ifmap.getShape().get(dimIdx);
        int nofDims = ifmap.getShape().size();

        // With no padding on either side, no subgraph is built and the node is handed to
        // NodeShortCircuit.exec, whose graph is returned.
        if (prePad == 0 && postPad == 0) {
            return NodeShortCircuit.exec(inGraph, origNode);
        }

        NodeGraph sg = new NodeGraph();

        // 1. add placeholder with input tensor
        PlaceHolderBox ifmapPh = new PlaceHolderBox("ifmapPh", ifmap);
        // The placeholder is the single entry point of the subgraph; portMap later binds the
        // original node's input port to it.
        sg.addNode(ifmapPh);

        // 2. calc input tensors for concat (and corresponding nodes too)
        List<Integer> origDimSizes = ifmap.getShape();
        // Collects one descriptor per concat input in order pre, middle, post, so its size (1 to
        // 3) becomes the concat's input count; e.g. prePad 2, postPad 0 gives 2 inputs.
        List<DTensorDesc> concatInSizes = new ArrayList<DTensorDesc>();

        if (prePad > 0) {
            List<Integer> newDimSizes = new ArrayList<Integer>(origDimSizes);
            // Same shape as the input except along dimIdx, e.g. shape [1,8,16], dimIdx 1, prePad 2
            // gives [1,2,16]; quantization, memory and logic info are taken from the input.
            newDimSizes.set(dimIdx, prePad);
            DTensorDesc afterPrePad = new DTensorDesc(newDimSizes,
                                                        ifmap.getQinfo(),
                                                        ifmap.getMemInfo(),
                                                        ifmap.getLogicInfo());
            concatInSizes.add(afterPrePad);
        }

        concatInSizes.add(ifmap);

        if (postPad > 0) {
            List<Integer> newDimSizes = new ArrayList<Integer>(origDimSizes);
            newDimSizes.set(dimIdx, postPad);
            DTensorDesc afterPostPad = new DTensorDesc(newDimSizes,
                                                        ifmap.getQinfo(),
                                                        ifmap.getMemInfo(),
                                                        ifmap.getLogicInfo());
            concatInSizes.add(afterPostPad);
        }

        // 3. create concat
        int concatNextIdx = 0;
        ConcatBox concatSb = new ConcatBox("concatMirror", dimIdx, concatInSizes.size(), false);
        sg.addNode(concatSb);

        // 4. add copyZp and concat
        // 5. connect
        if (prePad > 0) {
            // Offset all zeros, step all ones, length equal to the input shape with prePad along
            // dimIdx: the copy takes the first prePad entries of that dimension.
            List<Integer> offset = Calc.getConstList(nofDims, 0);
            List<Integer> inc = Calc.getConstList(nofDims, 1);
            List<Integer> length = new ArrayList<Integer>(origDimSizes);
            length.set(dimIdx, prePad);
            CopyZpBox cpPrePad = new CopyZpBox("cpPrePad", ifmap, offset, inc, length);
            sg.addNode(cpPrePad);
            sg.addEdge(ifmapPh,
                       cpPrePad,
                       new EdgeInfo(ifmapPh.getOutPortName(), cpPrePad.getInPortName()));
            sg.addEdge(cpPrePad,
                       concatSb,
                       new EdgeInfo(cpPrePad.getOutPortName(), concatSb.getInPortName(concatNextIdx)));
            concatNextIdx++;
        }

        // In place, the placeholder output feeds the concat directly; otherwise a full-size copy
        // box is inserted and its output is used for the middle part.
        Node node = ifmapPh;
        String middlePortName = ifmapPh.getOutPortName();

        if (!inPlace) {
            CopyZpBox cpMiddle = new CopyZpBox("cpMiddle", ifmap);
            sg.addNode(cpMiddle);
            sg.addEdge(ifmapPh,
                       cpMiddle,
                       new EdgeInfo(ifmapPh.getOutPortName(), cpMiddle.getInPortName()));
            node = cpMiddle;
            middlePortName = cpMiddle.getOutPortName();
        }

        sg.addEdge(node,
                   concatSb,
                   new EdgeInfo(middlePortName, concatSb.getInPortName(concatNextIdx)));
        concatNextIdx++;

        if (postPad > 0) {
            List<Integer> offset = Calc.getConstList(nofDims, 0);
            // The post slice starts postPad entries before the end, e.g. middleSize 8, postPad 3
            // gives offset 5 and length 3, entries 5..7; with prePad 2 the concat output is 2+8+3
            // = 13 long along dimIdx.
            offset.set(dimIdx, middleSize - postPad);
            List<Integer> inc = Calc.getConstList(nofDims, 1);
            List<Integer> length = new ArrayList<Integer>(origDimSizes);
            length.set(dimIdx, postPad);
            CopyZpBox cpPostPad = new CopyZpBox("cpPostPad", ifmap, offset, inc, length);
            sg.addNode(cpPostPad);
            sg.addEdge(ifmapPh,
                       cpPostPad,
                       new EdgeInfo(ifmapPh.getOutPortName(), cpPostPad.getInPortName()));
            sg.addEdge(cpPostPad,
                       concatSb,
                       new EdgeInfo(cpPostPad.getOutPortName(), concatSb.getInPortName(concatNextIdx)));
        }

        // 6. update portMap
        Map<String, Tuple2<Node, String>> portMap = new HashMap<String, Tuple2<Node, String>>();
        // Binds the original node's input to the placeholder and its output to the concat output,
        // so outside edges are reattached to these subgraph ports.
        portMap.put(origNode.getInPortName(),
                    new Tuple2<Node, String>(ifmapPh, ifmapPh.getInPortName()));
        portMap.put(origNode.getOutPortName(),
                    new Tuple2<Node, String>(concatSb, concatSb.getOutPortName()));

        // 7. call replacer with appropriate params
        BoxesReplacer replaceNode = new BoxesReplacer();
        // changeInGraph edits inGraph itself, which is why inGraph is returned afterwards.
        replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);

        return inGraph;
    }
}
