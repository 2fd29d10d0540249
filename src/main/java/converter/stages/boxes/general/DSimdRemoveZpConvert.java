/*
 * Expands each SimdRemoveZp node of a graph into a subgraph that strips the SIMD zero-point
 * padding from a tensor's first dimension. replaceAll copies the graph and replaces every node it
 * finds through replaceOne. replaceOne computes the split count and the per-split overlaps with
 * the same rule as the add-zero-point conversion. The subgraph flattens the input to two
 * dimensions, takes interleaved column slices, copies the first into L2 and folds the rest into it
 * through a chain of Attach boxes. It then unites dimension 0, trims it to the output length and
 * reshapes to the output descriptor, before reshape replacement and descriptor inference run on
 * the new graph.
 */
package converter.stages.boxes.general;

import converter.stages.ConverterStage;
import converter.stages.boxes.SimdRemoveZpBox;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.boxes.AttachBox;
import dsp.etdmodel.newboxes.boxes.CopyZpBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newboxes.boxes.ReshapeDummyBox;
import dsp.etdmodel.newboxes.boxes.SliceBox;
import dsp.etdmodel.newboxes.boxes.UniteDimBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DTensorDesc;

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

/**
 * Remove zeropoint from a tensor according to simd size
 * ----------------------------------------------------
 * <p>
 * SimdRemoveZp -> Reshape -> Slice -> Copy -> Attach -> UniteDim -> Slice -> Reshape
 */
public class DSimdRemoveZpConvert extends ConverterStage {

    public DSimdRemoveZpConvert() {
        super("SimdRemoveZpConvert");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    /**
     * Replace all SimdRemoveZp across the graph
     */
    public static NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion of SimdRemoveZpConvert");
        NodeGraph outGraph = new NodeGraph(inGraph);
        // Tags are collected once, and each node is looked up again by tag because outGraph is
        // reassigned after every replacement.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, new SimdRemoveZpBox("").getNodeType());
        for (int idx = 0; idx < foundTags.size(); idx++) {
            SimdRemoveZpBox curNode = (SimdRemoveZpBox) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    /**
     * Replace a single SimdRemoveZp instance within the graph
     * while still preserving the data under the original return name.
     */
    public static NodeGraph replaceOne(NodeGraph inGraph, SimdRemoveZpBox origSimdRemovZp) {
        DTensorDesc ifmap = origSimdRemovZp.getInPort();
        DTensorDesc ofmap = origSimdRemovZp.getOutPort();
        // sizes
        int dim0WithotZp = origSimdRemovZp.getDim0WithotZp();
        Integer elementsPerVec = ifmap.getSimdSize();
        // Padding per vector, e.g. dim0WithotZp=30 with 32 lanes gives 2; nofAttach then follows
        // the same rule as the DeAttach count and gives 16 here.
        Integer overlap1st = (int) Math.ceil((double) dim0WithotZp / elementsPerVec) * elementsPerVec - dim0WithotZp;
        Integer nofAttach = elementsPerVec % overlap1st == 0 ? elementsPerVec / overlap1st : elementsPerVec;
        nofAttach = elementsPerVec % (elementsPerVec - overlap1st) == 0 ? elementsPerVec / (elementsPerVec - overlap1st) : nofAttach;
        Integer nofElementsSecond = dim0WithotZp;
        Integer secondMantShift = 0;
        boolean unsigned2Signed = false;
        Integer dimIdxConcat = 0;
        // size to attach (both First and second)
        int totalSizefromDim1 = 1;
        // Product of all dims after dim0, which is the column count of the flattened view; e.g.
        // shape [32, 4, 16] gives 64.
        for (int i = 1; i < ifmap.getShape().size(); i++)
            totalSizefromDim1 *= ifmap.getShape().get(i);
        // Count of slices that keep the full length when the columns don't split evenly; it is 0
        // when they do.
        int attachIdxWith1Zp = totalSizefromDim1 % nofAttach;
        int zpRequired = totalSizefromDim1 - (int) Math.floor((double) totalSizefromDim1 / nofAttach);
        // special case for the small size)
        if (totalSizefromDim1 < elementsPerVec) {
            attachIdxWith1Zp = 0;
            nofAttach = totalSizefromDim1;
        }
        // overlap of each attach
        List<Integer> overlapList = new ArrayList<>();
        // Holds nofAttach-1 overlaps, where entry k serves attach k+1 and equals (k+1)*ov mod simd
        // with no substitution for 0; with ov=2 and 16 attaches it is [2,4,...,30].
        for (int attachIdx = 0; attachIdx < nofAttach - 1; attachIdx++) {
            overlapList.add(overlap1st * (attachIdx + 1) % elementsPerVec);
        }

        /*build Sub-Graph*/
        NodeGraph sg = new NodeGraph();
        //placeholder
        dsp.etdmodel.newboxes.boxes.PlaceHolderBox ifmapPh = new dsp.etdmodel.newboxes.boxes.PlaceHolderBox("ifmapPh", ifmap);
        sg.addNode(ifmapPh);
        //reshape to (dim0, product of the remaining dims)
        List<Integer> newShape0 = new ArrayList<>(Arrays.asList(ifmap.getShape().get(0), totalSizefromDim1));
        ReshapeDummyBox reshape0 = new ReshapeDummyBox("reshape0",ifmapPh.getOutPort(),newShape0);
        sg.addNode(reshape0);
        sg.addEdge(ifmapPh,reshape0,new EdgeInfo(ifmapPh.getOutPortName(),reshape0.getInPortName()));
        // 1st slice
        int dimSlice = 1 ;
        int fromSlice = 0 ;
        // Slice k starts at column k and steps by nofAttach, so the slices interleave: 10 columns
        // over 4 slices give {0,4,8}, {1,5,9}, {2,6}, {3,7}.
        int incSlice = (totalSizefromDim1 > 1) ? nofAttach : 1 ;
        int lengthSlice = (int) Math.ceil((double) totalSizefromDim1 / nofAttach) ;
        SliceBox slice1stSb = new SliceBox("slice1st",reshape0.getOutPort(),dimSlice,fromSlice,incSlice,lengthSlice);
        sg.addNode(slice1stSb);
        sg.addEdge(reshape0,slice1stSb,new EdgeInfo(reshape0.getOutPortName(),slice1stSb.getInPortName()));
        // Calc size of last concat
        calcLastAttachDim0Shape(slice1stSb.getOutPort().getShape(), nofAttach, nofElementsSecond, slice1stSb.getOutPort().getSimdSize(), overlapList);
        // copy to L2
        CopyZpBox copyDirectSb = new CopyZpBox("Copy1", slice1stSb.getOutPort());
        // The first slice is copied into memory bank L2 and starts the Attach chain.
        copyDirectSb.getOutPort().setMemInfo(new DMemInfo(MemBankNames.L2)); //Set mem_side L2
        sg.addNode(copyDirectSb);
        sg.addEdge(slice1stSb, copyDirectSb, new EdgeInfo(slice1stSb.getOutPortName(), copyDirectSb.getInPortName()));
        //generate attach Node
        // multiple 2 - attach
        Node node = copyDirectSb;
        String previousOutputPort = copyDirectSb.getOutPortName();
        // check if only 1 slice
        if (Calc.vecProduct(ifmap.getShape()) > 1) {
            for (int attachIdx = 1; attachIdx < nofAttach; attachIdx++) {
                fromSlice ++;
                // Slices from attachIdxWith1Zp onward lose one column; with 10 columns over 4
                // slices that index is 2, so slices 2 and 3 have length 2.
                int addZp = (attachIdx >= attachIdxWith1Zp) && (attachIdxWith1Zp > 0) ? 1 : 0;
                lengthSlice = (int) Math.ceil((double) totalSizefromDim1 / nofAttach) - addZp;
                SliceBox sliceSb = new SliceBox("slice" + attachIdx, reshape0.getOutPort(), dimSlice, fromSlice, incSlice, lengthSlice);
                sg.addNode(sliceSb);
                sg.addEdge(reshape0, sliceSb, new EdgeInfo(reshape0.getOutPortName(), sliceSb.getInPortName()));
                // Each Attach takes the running result on input 0 and the next slice on input 1,
                // with overlap overlapList[attachIdx-1], dim0WithotZp elements for the second
                // input and dimIdxConcat 0. node and previousOutputPort then move to this Attach
                // so the next pass chains onto it.
                AttachBox attachSb = new AttachBox("attach" + attachIdx, (DTensorDesc) ((DBox) node).getPortData(previousOutputPort), sliceSb.getOutPort(), overlapList.get(attachIdx - 1), nofElementsSecond, dimIdxConcat, secondMantShift, unsigned2Signed);
                //TODO: check if inport(1) is update otherwise need to move it out of the loop
                sg.addNode(attachSb);
                sg.addEdge(node, attachSb, new EdgeInfo(previousOutputPort, attachSb.getInPortName(0)));
                sg.addEdge(sliceSb, attachSb, new EdgeInfo(sliceSb.getOutPortName(), attachSb.getInPortName(1)));
                node = attachSb;
                previousOutputPort = attachSb.getOutPortName();
            }
        }
        // after attach (the result is in node data)
        // unite the attach
        ((DTensorDesc)((DBox)node).getPortData(previousOutputPort)).getMemInfo().setMemInc(List.of(1,((DTensorDesc) ((DBox)node).getPortData(previousOutputPort)).getShape().get(0)));
        Calc.vecProduct(((DTensorDesc) ((DBox)node).getPortData(previousOutputPort)).getShape());
        UniteDimBox uniteDim = new UniteDimBox("uniteDim", 0, ((DTensorDesc) ((DBox)node).getPortData(previousOutputPort)));
        sg.addNode(uniteDim);
        sg.addEdge(node, uniteDim, new EdgeInfo(previousOutputPort, uniteDim.getInPortName()));
        // The logic info is copied from the original output, with post-padding on dim0 set to the
        // united size minus the real dim0, covering the trailing entries beyond the original
        // length.
        DLogicInfo logicInfoAfterAttach = new DLogicInfo(ofmap.getLogicInfo());
        logicInfoAfterAttach.getPostPad().set(0,uniteDim.getOutPort().getShape().get(0)-ofmap.getShape().get(0));
        uniteDim.getOutPort().setLogicInfo(logicInfoAfterAttach);

        // Keeps only the first ofmap dim0 entries of the united result, dropping the part counted
        // as post-padding above.
        int sliceLengthDimSize = ofmap.getShape().get(0);
        List<Integer> sliceOffset = Calc.getConstList(1, 0);
        List<Integer> sliceInc = Calc.getConstList(1, 1);
        List<Integer> sliceLength = List.of(sliceLengthDimSize);
        SliceBox sliceSb = new SliceBox("sliceAfterRmZp",sliceOffset,sliceInc,sliceLength,uniteDim.getOutPort());
        sg.addNode(sliceSb);
        sg.addEdge(uniteDim,sliceSb,new EdgeInfo(uniteDim.getOutPortName(),sliceSb.getInPortName()));
        // Reshapes the trimmed data to the original output descriptor so the output port keeps its
        // shape.
        ReshapeDummyBox reshapeBox = new ReshapeDummyBox("reshape after slice",sliceSb.getOutPort(),ofmap);
        sg.addNode(reshapeBox);
        sg.addEdge(sliceSb,reshapeBox,new EdgeInfo(sliceSb.getOutPortName(),reshapeBox.getInPortName()));

        //generate PortMap
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
        // Binding the original ports to the placeholder input and the final reshape output lets
        // the replacer reconnect the surrounding edges.
        portMap.put(origSimdRemovZp.getInPortName(), new Tuple2<>(ifmapPh, ifmapPh.getInPortName()));
        portMap.put(origSimdRemovZp.getOutPortName(), new Tuple2<>(reshapeBox, reshapeBox.getOutPortName()));
        //Replace node
        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, (Node) origSimdRemovZp, sg, portMap, true);
        // Reshape boxes in the replaced graph go through DReplaceReshapeBoxConvert before
        // descriptors are re-inferred.
        DReplaceReshapeBoxConvert removeReshapBox = new DReplaceReshapeBoxConvert();
        NodeGraph newGraphWithoutReshape = removeReshapBox.replaceReshapeBox(newGraph);
        NodeGraph inferedGraph =InferenceBoxes.descInference(newGraphWithoutReshape);
        return inferedGraph;
    }
    /**
     * Folds over the attaches to predict dim0 of the last Attach output. Each step takes
     * dim0Out*simdSize, subtracts that attach's overlap, adds numOfElementsSecond and rounds up to
     * whole vectors. Starting from 1 vector of 32 with 30 elements, overlaps 2 and then 4 give 2
     * and then 3.
     */
    private static int calcLastAttachDim0Shape(List<Integer> firstShape, int numOfAttach, int numOfElementsSecond, int simdSize, List<Integer> overlapList) {
        int dim0Out = firstShape.get(0);
        for (int i = 1; i < numOfAttach; i++) {
            int outConcatDimSize = dim0Out * simdSize - overlapList.get(i-1) + numOfElementsSecond;
            dim0Out = (int) Math.ceil((double) outConcatDimSize / simdSize);
        }
        return dim0Out;
    }
}
