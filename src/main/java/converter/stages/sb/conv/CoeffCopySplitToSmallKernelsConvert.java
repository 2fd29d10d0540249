/*
 * Rewrites each CopyCoeffDecompSb node for which isBigKernelConvRequired holds, so that kernel
 * windows are sliced from the coeff before the copy node instead of after it. replaceAll does
 * nothing unless the advisor asks for copyCoeff. Otherwise it collects the nodes by type, calls
 * replaceOne on each and then runs shape inference once. replaceOne builds a subgraph: a
 * placeholder, then one kernel slice, one copy node and one channel slice per former conv edge.
 * SubGraphReplacer then points each former kernel-slice-to-conv edge at the new channel slice.
 */
package converter.stages.sb.conv;

import evsaTec.advisors.common.Provider;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.CopyCoeffDecompSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.SubGraphReplacer;

public class CoeffCopySplitToSmallKernelsConvert extends ConverterStage {

    public CoeffCopySplitToSmallKernelsConvert(){
        super("CoeffCopySplitToSmallKernelsConvert");
    }

    public NodeGraph replaceAll(NodeGraph inGraph) {
        //if copyCoeff is not required don't do anything
        if (!Provider.converterProvider.getConvQReluQAdvisor().copyCoeff()){
            return inGraph;
        }
        NodeGraph outGraph = inGraph;

        // Tags are gathered once before any rewrite; replaceOne returns the same graph object, so
        // each tag is looked up again in the current graph.
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, new CopyCoeffDecompSb("").getNodeType());

        for(int idx = 0; idx < foundTags.size(); idx++){
            CopyCoeffDecompSb copyCoeffDecompNode = (CopyCoeffDecompSb) outGraph.getNodeByTag(foundTags.get(idx));
            //if the copyCoeffSource is big than the min KernelSize then slice it to small kernels
            if(copyCoeffDecompNode.isBigKernelConvRequired()){
                outGraph = replaceOne(outGraph, copyCoeffDecompNode);
            }
        }
        // Inference runs once after every rewrite so that shapes downstream of the spliced chains
        // are recomputed.
        NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);
        return inferedGraph;
    }
    /*
    Take the originally inserted node-copyCoeffDecompSb and slice its coeff output:
    the following connections of copyCoeffDecompSb remain even after conversion:
    1. copyCoeffDecompSb.inport it is connected from original graph.
    2. Slice->Conv to Slice_chIdx_Kw_Kh->copyCoeffDecompSb_chIdx_Kw_Kh->SliceIch_chIdx_Kw_Kh->Conv
     */
    public NodeGraph replaceOne(NodeGraph inGraph, CopyCoeffDecompSb copyCoeffDecompSb) {
        NodeGraph sg = new NodeGraph();
        PlaceHolderSb coeffPlaceHolder = new PlaceHolderSb("coeffPH", (SbData) copyCoeffDecompSb.getPortData(CopyCoeffDecompSb.inPort));
        sg.addNode(coeffPlaceHolder);
        Map<EdgeInfo, Tuple2<Node, String>> inPortMap = new LinkedHashMap<>();
        // Only the first incoming edge is rerouted to the placeholder, so the copy node is
        // expected to have a single input.
        List<EdgeInfo> inEdgesForReplace = inGraph.getInEdges(copyCoeffDecompSb);
        inPortMap.put(inEdgesForReplace.get(0), new Tuple2<>(coeffPlaceHolder, PlaceHolderSb.inPort));
        // Organize list of slice->Conv edgeInfo according to the croprIch: outEdges[chIdxSplit][kernelSlice]
        List <Node> inChSlices = inGraph.getChildrenConnectedToPort(copyCoeffDecompSb, CopyCoeffDecompSb.outPort);
        // Row chIdx holds every outgoing edge of every kernel slice under one channel slice; 2
        // channel slices each feeding 4 kernel slices with one conv edge apiece give a 2 by 4
        // table.
        List <List <EdgeInfo>> outEdges = new ArrayList<>();
        for (Node inChSlice: inChSlices){
            List <Node> kernelSlices = inGraph.getChildrenConnectedToPort(inChSlice, SliceSb.outPort);
            List <EdgeInfo> outEdgesPerIch = new ArrayList<>();
            for (Node kernelSlice: kernelSlices){
                outEdgesPerIch.addAll(inGraph.getOutEdges(kernelSlice));
            }
            outEdges.add(outEdgesPerIch);
        }
        // This counts edges, not slices, in the first row; every other row is indexed up to this
        // count below, so each must hold at least as many edges.
        int numOfConvPerIch = outEdges.get(0).size();
        Map<EdgeInfo, Tuple2<Node, String>> outPortMap = new LinkedHashMap<>();
        int chIdx = 0; // offsetShape[3]
        for (Node node: inChSlices){
            SliceSb inChSlice = (SliceSb) node;
            for (int i = 0; i < numOfConvPerIch; i++) {
                // Kernel slices always come from the first row as templates, because the new slice
                // acts on the whole coeff before any channel split.
                EdgeInfo kernelSliceToConvEdgeInfo = outEdges.get(0).get(i);
                SliceSb kernelSlice = (SliceSb) inGraph.getSrcNode(kernelSliceToConvEdgeInfo);
                SliceSb kernelSliceBeforeCopy = new SliceSb(kernelSlice);
                kernelSliceBeforeCopy.setTag("kernelSliceBeforeCopy" + i);
                // number of input channels of the whole coeff
                int numOfIch =((SbData) copyCoeffDecompSb.getPortData(CopyCoeffDecompSb.inPort)).getMant().getDimSizes(3);
                // simd size of the whole coeff
                int simdIch =((SbData) copyCoeffDecompSb.getPortData(CopyCoeffDecompSb.inPort)).getMant().getDimSizes(0);
                // Setting dimensions 0 and 3 to the whole coeff's simd and channel sizes keeps the
                // kernel window but passes the full channel range into the copy, so the channel
                // split happens afterwards.
                Shape kernelSliceShape = kernelSliceBeforeCopy.getLengthShape();
                kernelSliceShape.getDimSizes().set(0, simdIch);
                kernelSliceShape.getDimSizes().set(3, numOfIch);
                kernelSliceBeforeCopy.setLengthShape(kernelSliceShape);
                kernelSliceBeforeCopy.calcOutputShape();
                sg.addNode(kernelSliceBeforeCopy);
                sg.addEdge(coeffPlaceHolder, kernelSliceBeforeCopy, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

                // The per-kernel copy reuses the original's decompression LUT, conv channel count
                // and enable flag.
                CopyCoeffDecompSb coeffCopyPerKernel = new CopyCoeffDecompSb("coeffCopy" + i,
                        (SbData) kernelSliceBeforeCopy.getPortData(SliceSb.outPort),
                        copyCoeffDecompSb.getDecompressionLut(),
                        copyCoeffDecompSb.getConvIch(),
                        copyCoeffDecompSb.isDecompressionEn(),
                        false);
                sg.addNode(coeffCopyPerKernel);
                sg.addEdge(kernelSliceBeforeCopy, coeffCopyPerKernel, new EdgeInfo(SliceSb.outPort, CopyCoeffDecompSb.inPort));

                // Re-applies the original channel slice's dimension-3 offset and length to the
                // copied kernel, restoring the split the conv received before.
                SliceSb inChSliceAfterSliceKernel = new SliceSb(inChSlice.getTag() + "chIdx" + chIdx + "kernelIdx" + i,
                        (SbData) coeffCopyPerKernel.getPortData(CopyCoeffDecompSb.outPort),
                        3,
                        inChSlice.getOffsetShape().getDimSizes(3), // extract the inCh Offset
                        1,
                        inChSlice.getLengthShape().getDimSizes(3)); // extract the inCh length

                sg.addNode(inChSliceAfterSliceKernel);
                sg.addEdge(coeffCopyPerKernel, inChSliceAfterSliceKernel,new EdgeInfo(CopyCoeffDecompSb.outPort, SliceSb.inPort));

                // The edge that fed conv i of row chIdx now leaves from this new slice, so the
                // conv keeps its input port.
                EdgeInfo sliceToConvEdge = outEdges.get(chIdx).get(i);
                outPortMap.put(sliceToConvEdge, new Tuple2<>(inChSliceAfterSliceKernel, SliceSb.outPort));
            }
            chIdx++;
        }
        SubGraphReplacer replacer = new SubGraphReplacer();
        // The return value is not used; inGraph itself is returned and replaceAll feeds it back
        // into its loop.
        replacer.changeInGraph(inGraph, sg, inPortMap, outPortMap, "");
        return inGraph;
    }

}
