/*
 * Splits each convolution whose kernel is larger than its routine's small kernel into a chain of
 * small-kernel convolutions that accumulate partial sums. replaceAll gathers ConvSb and ConvPsumSb
 * nodes by type, runs replaceOne on each against the same graph, then runs shape inference.
 * replaceOne slices the coeff into kernel tiles and the ifmap into matching shifted windows, and
 * wires each pair into a convolution. It links those convolutions through their psum ports and
 * swaps the original node for the subgraph through NodeReplacer.
 */
package converter.stages.sb.conv;

import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.ConvCommonSb;
import converter.stages.sb.blocks.ConvPsumSb;
import converter.stages.sb.blocks.ConvSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.EtensorType;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.conv.ConvRoutineParams;
import services.conv.ConvTypeEnum;
import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class ConvBigKernelConvert {

    public static NodeGraph replaceAll(NodeGraph inGraph, ConvTypeEnum convType) {
        TestOptions.getInstance().logger.info("Starting Conversion of Big Kernel into Small Kernels");
        NodeGraph outGraph = inGraph;

        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, new ConvSb("").getNodeType());
        List<String> foundTags2 = FindNode.FindNodeTagsByType(outGraph, new ConvPsumSb("").getNodeType());

        // ConvSb tags come first, then ConvPsumSb tags; nodes whose kernel already matches come
        // back unchanged from replaceOne.
        foundTags.addAll(foundTags2);

        for(int idx = 0; idx < foundTags.size(); idx++){
            ShapeBox curNode = (ShapeBox) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode, convType);
        }

        NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);
        return inferedGraph;
    }

    public static NodeGraph replaceOne(NodeGraph inGraph, ShapeBox origConv, ConvTypeEnum convType) {

        // Nodes that are not ConvCommonSb pass through untouched.
        if (origConv instanceof ConvCommonSb){
            int sH,sW,dW;
            boolean origConvRegular;
            // Stride and dilation are read per type; origConvRegular later decides whether the
            // chain ends in a ConvSb.
            if(origConv.getNodeType().equals(new ConvSb("").getNodeType())){
                ConvSb convSb = (ConvSb)origConv;
                sH = convSb.getStrideH();
                sW = convSb.getStrideW();
                dW = convSb.getDilationW();
                origConvRegular = true;
            } else {
                ConvPsumSb convSb = (ConvPsumSb)origConv;
                sH = convSb.getStrideH();
                sW = convSb.getStrideW();
                dW = convSb.getDilationW();
                origConvRegular = false;
            }

            SbData coeff = (SbData)origConv.getPortData(ConvSb.coeffPort);
            SbData psum = (SbData)origConv.getPortData(ConvSb.psumPort);
            SbData bias = (SbData)origConv.getPortData(ConvSb.biasPort);
            SbData ifmap = (SbData)origConv.getPortData(ConvSb.ifmapPort);

            // As read here, coeff dimension 1 is kernel height, 2 is kernel width and 3 is channel
            // groups; ifmap dimension 0 is simd, 1 height, 2 width and 3 channel groups.
            int nofIchGrpsCoeff = coeff.getDimSizes(3);
            int kernelHeight = coeff.getDimSizes(1);
            int kernelWidth = coeff.getDimSizes(2);

            int ifmapSimd = ifmap.getDimSizes(0);
            int ifmapHeight = ifmap.getDimSizes(1);
            int ifmapWidth = ifmap.getDimSizes(2);
            int ifmapNofIchGrp = ifmap.getDimSizes(3);

            NodeGraph sg = new NodeGraph();

            PlaceHolderSb coeffPh = new PlaceHolderSb("coeffPh",coeff);
            PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh",ifmap);
            PlaceHolderSb biasPh = new PlaceHolderSb("biasPh",bias);

            // Bias and psum placeholders join the subgraph only when that tensor exists, matching
            // the conditional edges below.
            if (bias.getType() != EtensorType.FLP_NONE)
            	sg.addNode(biasPh);

            sg.addNode(coeffPh);
            sg.addNode(ifmapPh);

            PlaceHolderSb psumPh = new PlaceHolderSb("psumPh",psum);
            if (psum.getType() != EtensorType.FLP_NONE)
            	sg.addNode(psumPh);
            
            ShapeBox curConv = new ShapeBox("temp");
            ShapeBox prevConv = new ShapeBox("temp");

            ConvRoutineParams convRoutineParams = ((ConvCommonSb) origConv).getConvRoutineParams();

            int smallKh = convRoutineParams.getkH();
            int smallKw = convRoutineParams.getkW();

            // When the routine's kernel equals the original kernel no split is needed and the
            // graph is returned as is.
            if (smallKh == kernelHeight && smallKw == kernelWidth) {return inGraph;}

            // Example: a 6 by 6 kernel with 3 by 3 small kernels gives 2 tiles each way, so four
            // convolutions.
            int nofKhs = kernelHeight/smallKh;
            int nofKws = kernelWidth/smallKw;

            int ifmapCurHOffset;
            int ifmapCurWOffset = 0;

            // Width is the outer loop, so the chain order is Kw0Kh0, Kw0Kh1, Kw1Kh0, Kw1Kh1; the
            // height offset restarts at 0 for each width column.
            for (int kWIdx = 0; kWIdx < nofKws; kWIdx++) {
                ifmapCurHOffset = 0;
                int kWOffset = kWIdx * smallKw;
                for (int kHIdx = 0; kHIdx < nofKhs; kHIdx++) {
                    int kHOffset = kHIdx*smallKh;
                    //5d
                    String coeffSliceTag = "coeffKw" + kWIdx + "Kh" + kHIdx;
                    // Each tile keeps the full dimensions 0, 3 and 4 and takes a smallKh by
                    // smallKw window at the tile's kernel offset.
                    Shape coeffOffset = Shape.of(0, kHOffset, kWOffset, 0, 0);
                    Shape coeffInc =  Shape.of(1, 1, 1, 1, 1);
                    Shape coeffLength =  Shape.of(coeff.getDimSizes(0), smallKh, smallKw, nofIchGrpsCoeff, coeff.getDimSizes(4));
                    SliceSb coeffSlice = new SliceSb(coeffSliceTag, coeffOffset, coeffInc, coeffLength, coeff);
                    // 4d
                    String ifmapSliceTag = "ifmapKw" + kWIdx + "Kh" + kHIdx;
                    // The window starts at the same height and width offsets as the coeff tile, so
                    // each tile meets the input pixels its kernel rows and columns would have
                    // touched.
                    Shape ifmapOffset = Shape.of( 0, ifmapCurHOffset, ifmapCurWOffset, 0);
                    Shape ifmapInc =  Shape.of( 1, 1, 1, 1);
                    // Shrinking by the kernel size difference gives every small convolution the
                    // big one's output size: with stride 1, a 32-high ifmap and kernels 6 and 3,
                    // the big kernel gives 27 rows and a 29-row window with kernel 3 also gives
                    // 27.
                    Shape ifmapLength =  Shape.of(ifmapSimd, ifmapHeight-(kernelHeight - smallKh), ifmapWidth-(kernelWidth - smallKw), ifmapNofIchGrp);
                    SliceSb ifmapSlice = new SliceSb(ifmapSliceTag, ifmapOffset, ifmapInc, ifmapLength, ifmap);

                    String convTag = "convKw" + kWIdx + "Kh" + kHIdx;
                    // All convolutions but the last are psum convolutions; the last becomes a
                    // ConvSb only when the original was one, so a ConvPsumSb original stays an
                    // all-psum chain.
                    curConv = new ConvPsumSb(convTag, sH, sW, dW);
                    if(origConvRegular && (kHIdx == nofKhs - 1 && kWIdx == nofKws - 1)){
                        //last conv of the kWs and Khs of small conv
                        curConv = new ConvSb(convTag, sH, sW, 0, dW);
                    }
                    if(origConv.getParams().containsKey("coeffDecompLut")){
                        curConv.setParamData("coeffDecompLut", origConv.getParamData("coeffDecompLut"));
                    }
                    curConv.setParamData("kernelH", smallKh);
                    curConv.setParamData("kernelW", smallKw);

                    //backOffOptim flag
                    curConv.setParamData("backOffOptim", origConv.getParamData("backOffOptim"));

                    sg.addNode(coeffSlice);
                    sg.addNode(ifmapSlice);
                    sg.addEdge(coeffPh, coeffSlice, new EdgeInfo(PlaceHolderSb.outPort,SliceSb.inPort));
                    sg.addEdge(ifmapPh, ifmapSlice, new EdgeInfo(PlaceHolderSb.outPort,SliceSb.inPort));
                    sg.addNode(curConv);
                    sg.addEdge(coeffSlice, curConv, new EdgeInfo(SliceSb.outPort,ConvPsumSb.coeffPort));
                    sg.addEdge(ifmapSlice, curConv, new EdgeInfo(SliceSb.outPort,ConvPsumSb.ifmapPort));
                    // An external psum enters only at the first convolution and the bias only at
                    // the last, so each is applied once across the chain.
                    if (kHIdx == 0 && kWIdx == 0  && psum.getType() != EtensorType.FLP_NONE)
                    	sg.addEdge(psumPh, curConv, new EdgeInfo(PlaceHolderSb.outPort,ConvPsumSb.psumPort));  
                    if (bias.getType() != EtensorType.FLP_NONE)
                       if ((kHIdx == nofKhs - 1 && kWIdx == nofKws - 1))
                    	   sg.addEdge(biasPh, curConv, new EdgeInfo(PlaceHolderSb.outPort,ConvPsumSb.biasPort));
                    // Each later convolution takes the previous one's ofmap as its psum, summing
                    // the partial results tile by tile.
                    if(!(kHIdx == 0 && kWIdx == 0)){
                        sg.addEdge(prevConv, curConv, new EdgeInfo(ConvPsumSb.ofmapPort,ConvPsumSb.psumPort));
                    }
                    prevConv = curConv;
                    ifmapCurHOffset += smallKh;
                }
                ifmapCurWOffset += smallKw;
            }

            Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
            portMap.put(ConvSb.coeffPort, new Tuple2<>(coeffPh, PlaceHolderSb.inPort));
            portMap.put(ConvSb.psumPort, new Tuple2<>(psumPh, PlaceHolderSb.inPort));
            portMap.put(ConvSb.ifmapPort, new Tuple2<>(ifmapPh, PlaceHolderSb.inPort));
            // After the loop curConv is the last convolution in the chain, and its output replaces
            // the original ofmap.
            portMap.put(ConvSb.ofmapPort, new Tuple2<>(curConv, ConvSb.ofmapPort));
            portMap.put(ConvSb.biasPort, new Tuple2<>(biasPh, PlaceHolderSb.inPort));
            NodeReplacer nodeReplacer = new NodeReplacer();
            nodeReplacer.changeInGraph(inGraph, origConv, sg, portMap, true, true);
        }
        
        return inGraph;
    }

}
