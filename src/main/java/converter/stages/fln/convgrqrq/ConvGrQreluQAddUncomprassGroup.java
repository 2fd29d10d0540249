/*
 * Replaces each FlnSb node with a subgraph in which the compressed group coefficients are
 * uncompressed before they feed a ConvGrQReluQResSb block. The coefficient path runs from a
 * placeholder through the uncompress block, a dim-3 unite and a dim-3 split. When the ofmap's
 * first dimension is 16 and the coefficient padding is at least 16, it also passes through an
 * output-channel slice. Bias goes through a CopyZpSb, whose memory constraint index is set by the
 * advisor. Residual, deltaQInfo, ifmap and lut enter through placeholders. The original node's
 * parameters are read and handed to the new blocks. replaceAll calls replaceOne for each node, and
 * shape inference runs once at the end.
 */
package converter.stages.fln.convgrqrq;

import evsaTec.advisors.common.Provider;

import converter.stages.ConverterStage;
import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.ConvGrQReluQResSb;
import converter.stages.sb.blocks.ConvQReluQForGrSb;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.blocks.SplitDimSb;
import converter.stages.sb.blocks.UncompressGrCoeffSb;
import converter.stages.sb.blocks.UniteDimSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ConvGrQrQL2P;
import network.parser.logicToPhysical.flnL2P.common.ConvQrQBase;
import network.parser.logicToPhysical.flnL2P.common.ConvQrQL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class ConvGrQreluQAddUncomprassGroup extends ConverterStage {
    boolean residualFlag = false;

    public ConvGrQreluQAddUncomprassGroup(boolean residualFlag) {
        super("ConvGrQreluQAddUncomprassGroup");
        this.residualFlag = residualFlag;
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        // The input graph is written before replacement and the result after, so both states are
        // recorded.
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Conversion adding uncomprassed group coeff node");
        // The loop works on a copy built from the input, and each replaceOne returns a new graph
        // from NodeReplacer.exec, so every node is looked up by tag in the latest graph.
        NodeGraph outGraph = new NodeGraph(inGraph);

        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
        for (int idx = 0; idx < foundTags.size(); idx++) {
            FlnSb curNode = (FlnSb) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne(outGraph, curNode);
        }

        // Shapes are inferred once, after all FlnSb nodes have been replaced.
        outGraph = InferenceSb.shapeInference(outGraph);
        return outGraph;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {
        // Each of these parameters is read unconditionally, so every one must exist on the FlnSb
        // node.
        int sH = origNode.getParamData("strideH").getInt();
        int sW = origNode.getParamData("strideW").getInt();
        int dW = origNode.getParamData("dilationW").getInt();
        int zpHT = origNode.getParamData("zpHTop").getInt();
        int zpHL = origNode.getParamData("zpHLow").getInt();
        int zpWL = origNode.getParamData("zpWLeft").getInt();
        int zpWR = origNode.getParamData("zpWRight").getInt();
        boolean inputUnsigned = origNode.getParamData("inputUnsigned").getBoolean();
        int ofmapExp = origNode.getParamData("ofmapExp").getInt();
        int reluThHigh = origNode.getParamData(ConvGrQrQL2P.reluThHighName).getInt();
        int groupSize = origNode.getParamData("groupSiz").getInt();
        int origStrideH = origNode.getParamData("origStrideH").getInt();
        int origStrideW = origNode.getParamData("origStrideW").getInt();
        String nonLinear = origNode.getParamData(ConvGrQrQL2P.nonLinearName).getString();
        int coeffPadding = origNode.getParamData("coeffPadding").getInt();

        SbData ifmap = (SbData) origNode.getPortData(ConvGrQrQL2P.ifmapName);
        SbData ofmap = (SbData) origNode.getPortData(ConvGrQrQL2P.ofmapName);
        SbData coeff = (SbData) origNode.getPortData(ConvGrQrQL2P.coeffName);
        // deltaQInfo, bias, lut and residual are all read unconditionally, and each one gets a
        // placeholder whatever its contents.
        SbData deltaQInfo = (SbData) origNode.getPortData("deltaQInfo");
        SbData bias = (SbData) origNode.getPortData(ConvGrQrQL2P.biasName);

        SbData lut = (SbData) origNode.getPortData("lut");

        NodeGraph graph = new NodeGraph();
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        SbData residual = (SbData) origNode.getPortData(ConvQrQL2P.resName);

        int residualExp = origNode.getParamData("residualExp").getInt();
        boolean addBeforeRelu = origNode.getParamData("resBeforeReluFlag").getBoolean();
        List<Integer> maxCoeffExp = origNode.getParamData("maxCoeffExp").getIntList();
        int addOutputExp = origNode.getParamData("addOutputExp").getInt();
        int reluOutputExp = origNode.getParamData("reluOutputExp").getInt();
        int convOutputExp = origNode.getParamData("convOutputExp").getInt();

        // Placeholders are the entry points of the subgraph, and portMap later ties each original
        // port name to a placeholder's inPort.
        PlaceHolderSb resPh = new PlaceHolderSb("resPh", residual);
        graph.addNode(resPh);

        PlaceHolderSb coeffPh = new PlaceHolderSb("coeffPh", coeff);
        graph.addNode(coeffPh);

        PlaceHolderSb deltaQInfoPh = new PlaceHolderSb("deltaQInfoPh", deltaQInfo);
        graph.addNode(deltaQInfoPh);

        PlaceHolderSb biasPh = new PlaceHolderSb("biasPh", bias);
        graph.addNode(biasPh);

        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);
        graph.addNode(ifmapPh);

        int numOfMask = 8;
        int maskConcatDims = 4;
        // The uncompress block reads the compressed coeff directly and is configured by numOfMask,
        // groupSize and maskConcatDims; backOffOptim is copied from the original.
        UncompressGrCoeffSb uncompressGrCoeffSb = new UncompressGrCoeffSb("UncompressGrCoeffSb", numOfMask,groupSize ,maskConcatDims, coeff);
        uncompressGrCoeffSb.setParamData("backOffOptim", origNode.getParamData("backOffOptim"));

        // coeffDecompLut is optional and is copied only when the original node carries it.
        if (origNode.getParams().containsKey("coeffDecompLut")) {
            List<Integer> coeffDecompLutVal = origNode.getParamData("coeffDecompLut").getIntList();
            uncompressGrCoeffSb.setParamData("coeffDecompLut", coeffDecompLutVal);
        }
        int dimToUnite = 3;
        // The uncompressed coefficients are united at dim 3 and then split again at dim 3 with
        // argument 1, and the split output is the coefficient data the convolution block is built
        // with.
        UniteDimSb uniteAfterUnCompressCoeff = new UniteDimSb("uniteAfterUnCompressCoeff", dimToUnite, (SbData) uncompressGrCoeffSb.getPortData(UncompressGrCoeffSb.outPort));

        int dimToSplitSec = 3;
        SplitDimSb splitDimAfterUniteCoeff = new SplitDimSb("splitDimAfterUniteCoeff", dimToSplitSec, 1 ,(SbData) uniteAfterUnCompressCoeff.getPortData(UniteDimSb.outPort));
        graph.addNode(splitDimAfterUniteCoeff);

        int activationInExp = origNode.getParamData("activationInExp").getInt();
        int activationOutExp = origNode.getParamData("activationOutExp").getInt();
        int padding = origNode.getParamData("padding").getInt();

        PlaceHolderSb lutPh = new PlaceHolderSb("lutPh", lut);
        graph.addNode(lutPh);
        portMap.put("lut", new Tuple2<>(lutPh, PlaceHolderSb.inPort));

        // ofmapSimd is the ofmap's first dimension size, passed to the convolution block.
        int ofmapSimd = ofmap.getDimSizes(0);

        // The block is built with the split coefficient output and the original bias, ifmap,
        // deltaQInfo, lut and residual data, and the edges below connect the placeholders to its
        // matching ports.
        ConvQReluQForGrSb convQReluQSb = new ConvGrQReluQResSb("convGrQrq", sH, sW, dW, zpHT, zpHL, zpWL, zpWR,
                (SbData) splitDimAfterUniteCoeff.getPortData(SplitDimSb.outPort), bias, ifmap, deltaQInfo, activationInExp, activationOutExp, nonLinear, lut, padding ,residual, residualExp, addBeforeRelu,
                maxCoeffExp, addOutputExp, reluOutputExp, convOutputExp, ofmapSimd);

        graph.addEdge(resPh, convQReluQSb, new EdgeInfo(PlaceHolderSb.outPort, ConvGrQReluQResSb.resPort));
        graph.addEdge(lutPh,convQReluQSb, new EdgeInfo(PlaceHolderSb.outPort,"lut"));
        convQReluQSb.setOfmapExp(ofmapExp);
        convQReluQSb.setReluThHigh(reluThHigh);
        convQReluQSb.setInputUnsigned(inputUnsigned);
        // All of the original parameters are copied onto the block, and the original strides and
        // kernel sizes are then set on it again one by one.
        convQReluQSb.setParamData(origNode.getParams());

        graph.addNode(convQReluQSb);

        convQReluQSb.setParamData("origStrideH", origStrideH);
        convQReluQSb.setParamData("origStrideW", origStrideW);

        convQReluQSb.setParamData("origKernelH", origNode.getParamData("origKernelH"));
        convQReluQSb.setParamData("origKernelW", origNode.getParamData("origKernelW"));

        graph.addEdge(coeffPh, uncompressGrCoeffSb, new EdgeInfo(PlaceHolderSb.outPort, UncompressGrCoeffSb.inPort));
        graph.addEdge(uncompressGrCoeffSb, uniteAfterUnCompressCoeff, new EdgeInfo(UncompressGrCoeffSb.outPort, UniteDimSb.inPort));
        graph.addEdge(uniteAfterUnCompressCoeff, splitDimAfterUniteCoeff, new EdgeInfo(UniteDimSb.outPort, SplitDimSb.inPort));

        CopyZpSb copyBiasToL1 = new CopyZpSb("copyBias", (SbData) biasPh.getPortData(PlaceHolderSb.inPort));
        // The advisor assigns the memory constraint index of the bias copy before the copy is
        // added to the graph.
        Provider.converterProvider.getConvQReluQAdvisor().setBiasCopyMemConstraintsIdx(copyBiasToL1);
        graph.addNode(copyBiasToL1);

        graph.addEdge(biasPh, copyBiasToL1, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));

        graph.addEdge(deltaQInfoPh, convQReluQSb, new EdgeInfo(PlaceHolderSb.outPort, "deltaQInfo"));
        graph.addEdge(copyBiasToL1, convQReluQSb, new EdgeInfo(CopyZpSb.outPort, "bias"));
        graph.addEdge(ifmapPh, convQReluQSb, new EdgeInfo(PlaceHolderSb.outPort, "ifmap"));

        // When the ofmap's first dimension is 16 and coeffPadding is at least 16, the coefficients
        // reach the block through a dim-4 slice; otherwise the split output connects directly.
        if(ofmap.getDimSizes(0) == 16 && coeffPadding >= 16){
            // Output channel Slice
            int coeffOchSlize = ((SbData) splitDimAfterUniteCoeff.getPortData(SplitDimSb.outPort)).getDimSizes(4) - 16;
            SliceSb copyCoeffOutSlice = new SliceSb("copyCoeffOutSlize",
                    (SbData) splitDimAfterUniteCoeff.getPortData(SplitDimSb.outPort), 4, 0, 1, coeffOchSlize);
            graph.addNode(copyCoeffOutSlice);
            graph.addEdge(splitDimAfterUniteCoeff, copyCoeffOutSlice, new EdgeInfo(SplitDimSb.outPort, SliceSb.inPort));
            graph.addEdge(copyCoeffOutSlice, convQReluQSb, new EdgeInfo(SliceSb.outPort, "coeff"));
        }else{
            graph.addEdge(splitDimAfterUniteCoeff, convQReluQSb, new EdgeInfo(SplitDimSb.outPort, "coeff"));
        }

        // Outside connections map to the placeholders' inPorts, except ofmap, which maps straight
        // to the convolution block's ofmap port.
        portMap.put(ConvGrQrQL2P.coeffName, new Tuple2<>(coeffPh, PlaceHolderSb.inPort));
        portMap.put("deltaQInfo", new Tuple2<>(deltaQInfoPh, PlaceHolderSb.inPort));
        portMap.put(ConvGrQrQL2P.ifmapName, new Tuple2<>(ifmapPh, PlaceHolderSb.inPort));
        portMap.put(ConvGrQrQL2P.biasName, new Tuple2<>(biasPh, PlaceHolderSb.inPort));

        portMap.put(ConvGrQrQL2P.ofmapName, new Tuple2<>(convQReluQSb, "ofmap"));
        portMap.put(ConvQrQBase.resName, new Tuple2<>(resPh, PlaceHolderSb.inPort));

        NodeReplacer nodeReplacer = new NodeReplacer();

        // exec returns a new graph instead of editing inGraph, and replaceAll uses that graph for
        // the next node.
        NodeGraph newGraph = nodeReplacer.exec(inGraph, origNode, graph, portMap, true, true);

        return newGraph;
    }

    /**
     * Both kernel sizes are the truncated square root of dim 1, and the channel size is dim 2
     * times dim 3. For example, dims [_, 9, 8, 4] give {32, 3, 3, 1, 32}, while a dim 1 of 10 also
     * gives 3.
     */
    public List<Integer> getCoeffShapeAfterUncompress(Shape CoeffShapeBefore){
        int newKernelxSize = (int) Math.sqrt(CoeffShapeBefore.getDimSizes(1));
        int newKernelySize = (int) Math.sqrt(CoeffShapeBefore.getDimSizes(1));
        int numOfMasks = CoeffShapeBefore.getDimSizes(2);
        int totalChSize = numOfMasks * CoeffShapeBefore.getDimSizes(3);
        Shape outShape = Shape.of(new int[]{32, newKernelxSize, newKernelySize, 1, totalChSize});
        return outShape.getDimSizes();
    }
}
