/*
 * Replaces every SimdRemoveZp node with a subgraph that strips the padding from vectorized rows.
 * The input is reshaped to three dims and split round-robin along dim 2 into nofAttach slices. The
 * first slice passes through a copy node, and each further slice is joined to the running result
 * by an attach node whose overlap comes from overlapList. A final reshape lays the joined result
 * out as [elementsPerVec, vectors, 1], and shape inference runs after each replacement.
 */
package converter.stages.sb.general;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.AttachSb;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SimdRemoveZpSb;
import converter.stages.sb.blocks.SliceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class SimdRemoveZpConvert extends ConverterStage {

    public SimdRemoveZpConvert() {
        super("SimdRemoveZpConvert");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);

        return outGraph;
    }

    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of SimdRemoveZpConvert");
        // Works on a new NodeGraph built from the input. Each node is looked up by tag in the
        // current graph, because every replaceOne returns a new graph.
        NodeGraph outGraph = new NodeGraph(inGraph);

        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, new SimdRemoveZpSb("").getNodeType());
        for (int i = 0; i < foundTags.size(); i++) {
            SimdRemoveZpSb curNode = (SimdRemoveZpSb) outGraph.getNodeByTag(foundTags.get(i));
            outGraph = replaceOne(outGraph, curNode);
        }

        // end of all conversions
        return outGraph;

    }

    public static NodeGraph replaceOne(NodeGraph inGraph, SimdRemoveZpSb origSimdRemovZp) {

        SbData ifmap = (SbData) origSimdRemovZp.getPortData(SimdRemoveZpSb.inPort);
        int dim0WithotZp = origSimdRemovZp.getDim0WithotZp();
        int elementsPerVec = ifmap.getMant().getDimSizes(0);


        // Example: elementsPerVec 32 and dim0WithotZp 40 give overlap1st 24 and, after the next
        // two lines, nofAttach 4. overlap1st must be nonzero for the modulo.
        int overlap1st = (int) Math.ceil(((double) dim0WithotZp / elementsPerVec)) * elementsPerVec - dim0WithotZp;
        int nofAttach = (elementsPerVec % overlap1st == 0) ? (elementsPerVec / overlap1st) : elementsPerVec;
        nofAttach = (elementsPerVec % (elementsPerVec - overlap1st) == 0) ? elementsPerVec / (elementsPerVec - overlap1st) : nofAttach;

        Integer nofElementsSecond = dim0WithotZp;
        Integer secondMantShift = Integer.valueOf(0);
        boolean unsigned2Signed = false;

        Integer dimIdxConcat = Integer.valueOf(1);

        ///////////////////////////////////////////
        // Calculate the dim for the slice
        ///////////////////////////////////////////

        int totalSizefromDim2 = 1;
        // Product of every dim from index 2 on, i.e. the number of rows to split across the
        // slices; it is 1 for a two-dim input.
        for (int i = 2; i < ifmap.getNofDim(); i++) {
            totalSizefromDim2 *= ifmap.getDimSizes(i);
        }
        // Slices with index at or above this value get one row fewer: 10 rows over 4 slices gives
        // 2.
        int attachIdxWith1Zp = totalSizefromDim2 % nofAttach;

        // When there are fewer rows than lanes, each row gets its own slice of length 1, since
        // ceil(total / total) is 1.
        if (totalSizefromDim2 < elementsPerVec) {
            attachIdxWith1Zp = 0;
            nofAttach = totalSizefromDim2;
        }

        List<Integer> overlapList = new ArrayList<>();
        overlapList.add(overlap1st);
        // Entry i - 1 is the overlap used by attach i: 24, 16 and 8 in the example.
        for (int i = 1; i < nofAttach - 1; i++) {
            overlapList.add(overlap1st * (i + 1) % elementsPerVec);
        }

        int dimSlice = 2;
        int fromSlice = 0;
        // Slice i takes rows i, i + nofAttach, i + 2 * nofAttach and so on. With 10 rows and 4
        // slices, slice 0 gets rows 0, 4 and 8, while slice 3 gets rows 3 and 7.
        int incSlice = (totalSizefromDim2 > 1) ? nofAttach : 1;
        int lengthSlice = (int) Math.ceil((double) totalSizefromDim2 / nofAttach);


        // /////////////////////////
        // Create layer graph
        // /////////////////////////
        NodeGraph sg = new NodeGraph();

        // add place holders
        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);
        sg.addNode(ifmapPh);


        // reshape to the right dimension
        List<Integer> newShape1 = new ArrayList<>(Arrays.asList(elementsPerVec, (ifmap.getDimSizes(1)), totalSizefromDim2));

        ReshapeSb reshape1 = new ReshapeSb("reshape1", ifmap, newShape1);
        sg.addNode(reshape1);
        sg.addEdge(ifmapPh, reshape1, new EdgeInfo(PlaceHolderSb.outPort, ReshapeSb.inPort));

        //////////////////////////////////////////////////////////
        // Create Slice No1
        //////////////////////////////////////////////////////////
        SliceSb slice1stSb = new SliceSb("slice1st", (SbData) (reshape1.getPortData(ReshapeSb.outPort)), dimSlice, fromSlice, incSlice, lengthSlice);
        sg.addNode(slice1stSb);
        sg.addEdge(reshape1, slice1stSb, new EdgeInfo(ReshapeSb.outPort, SliceSb.inPort));


        //////////////////////////////////////////////////////////
        // Create Copy no1
        //////////////////////////////////////////////////////////
        CopyZpSb copyDirectSb = new CopyZpSb("Copy1", (SbData) (slice1stSb.getPortData(SliceSb.outPort)));
        copyDirectSb.setMemConstraintsIdx(1);
        sg.addNode(copyDirectSb);
        sg.addEdge(slice1stSb, copyDirectSb, new EdgeInfo(SliceSb.outPort, CopyZpSb.inPort));

        // These two track the end of the chain. Each attach consumes it on firstPort and then
        // becomes the new end.
        ShapeBox previousNode = copyDirectSb;
        String previousOutputPort = CopyZpSb.outPort;

        //////////////////////////////////////////////////////////
        // Add one slice and One Attach for each vector
        //////////////////////////////////////////////////////////
        if (ifmap.getMant().getTotalSize() > elementsPerVec) {
            for (int i = 1; i < nofAttach; i++) {
                fromSlice += 1;
                // With 10 rows and remainder 2, slices 2 and 3 lose one row and get 2 rows each,
                // against 3 for slices 0 and 1.
                int addZp = (i >= (attachIdxWith1Zp) && (attachIdxWith1Zp > 0)) ? 1 : 0;
                lengthSlice = (int) Math.ceil((double) totalSizefromDim2 / nofAttach) - addZp;

                SliceSb sliceSb = new SliceSb("slice" + i, (SbData) (reshape1.getPortData(ReshapeSb.outPort)), dimSlice, fromSlice, incSlice, lengthSlice);
                sg.addNode(sliceSb);
                sg.addEdge(reshape1, sliceSb, new EdgeInfo(ReshapeSb.outPort, SliceSb.inPort));

                // attach the node to the graph
                AttachSb attachSb =
                        new AttachSb("attach" + i, (SbData) previousNode.getPortData(previousOutputPort), (SbData) sliceSb.getPortData(SliceSb.outPort), overlapList.get(
                                i - 1), nofElementsSecond, dimIdxConcat, secondMantShift, unsigned2Signed);
                sg.addNode(attachSb);

                sg.addEdge(previousNode, attachSb, new EdgeInfo(previousOutputPort, AttachSb.firstPort));
                sg.addEdge(sliceSb, attachSb, new EdgeInfo(SliceSb.outPort, AttachSb.secondPort));

                previousNode = attachSb;
                previousOutputPort = AttachSb.outputPort;

            }
        }

        //////////////////////////////////////////////////////////
        // Reshape to one vector as output
        //////////////////////////////////////////////////////////
        int totalSizeOut = ((SbData) (previousNode.getPortData(previousOutputPort))).getMant().getTotalSize() / elementsPerVec;
        List<Integer> newShapeFinal = new ArrayList<>(Arrays.asList(elementsPerVec, totalSizeOut, 1));

        ReshapeSb reshapeFinal = new ReshapeSb("reshape1", ifmap, newShapeFinal);
        sg.addNode(reshapeFinal);
        sg.addEdge(previousNode, reshapeFinal, new EdgeInfo(previousOutputPort, ReshapeSb.inPort));

        // create the port mapping
        // mapping key is the port of the replaced node
        // value is tuple of sub-graph node , sub-graph node port
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();
        // The replaced node's input port is bound to the placeholder, and its output port to the
        // final reshape.
        portMap.put(SimdRemoveZpSb.inPort, new Tuple2<Node, String>(ifmapPh, PlaceHolderSb.inPort));
        portMap.put(SimdRemoveZpSb.outPort, new Tuple2<Node, String>(reshapeFinal, ReshapeSb.outPort));

        /// replace the SimdRemoveZp node
        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origSimdRemovZp, sg, portMap, true);

        NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);

        return inferedGraph;
    }
}
