/*
 * Rewrites every ConvTileSb node as a subgraph in which sliced coefficients and input feed a
 * ConvSb, whose output passes through a concat along dimension 3, with bias attached by the
 * advisor. The group count is fixed at one, so the loop builds a single slice pair and
 * convolution. replaceAll collects the matching tags first. replaceOne then edits the graph in
 * place through NodeReplacer.changeInGraph and returns that same graph. Shape inference runs once,
 * after every node has been replaced.
 */
package converter.stages.sb.conv;

import evsaTec.advisors.common.Provider;

import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.ConvSb;
import converter.stages.sb.blocks.ConvTileSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.conv.ConvRoutineParams;
import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class ConvGr32Ich {

    private static final int CONV2x2OUT_PATH = 2;
    private static final int CONV3x3OUT_PATH = 1;

    public static NodeGraph replaceAll(NodeGraph inGraph) {
        // slice in-graph for 32 input channel groups
        TestOptions.getInstance().logger.info("Starting Conversion of Gr Conv input Channels");
        NodeGraph outGraph = new NodeGraph(inGraph);
        Class<ConvTileSb> clsToSearch = ConvTileSb.class;
        List<String> foundTags = FindNode.FindNodeTagsByType( outGraph, clsToSearch.getSimpleName() );
        for (int idx = 0; idx < foundTags.size(); idx++) {
            // Nodes are fetched by tag from the graph as it stands after earlier replacements.
            ConvTileSb curNode = (ConvTileSb) outGraph.getNodeByTag(foundTags.get(idx));
            outGraph = replaceOne( outGraph, curNode );
        }
        // Shape inference runs once here rather than per replacement, because replaceOne leaves
        // new nodes uninferred.
        NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);
        return inferedGraph;
    }

    /**
     * Takes one element along dimension 3 of the coefficients at index ichGrpIdx; for example,
     * group 2 would start at 2 with size 1.
     */
    private static SliceSb getSliceCoeff(int ichGrpIdx, SbData coeff, SbData ifmap) {

        int inChGrpPerBoxCoeff = 1;

        int startSlice = ichGrpIdx * inChGrpPerBoxCoeff;
        String coeffSliceTag = "coeffOchGrp" + ichGrpIdx;
        SliceSb coeffSlice = new SliceSb(coeffSliceTag, coeff, 3, startSlice, 1, inChGrpPerBoxCoeff);
        return coeffSlice;
    }

    /**
     * The input slice along dimension 3 is 32 times the number of coefficient output-channel
     * groups reported by the advisor, divided by the size of input dimension 0 using integer
     * division: 2 groups with a dimension-0 size of 16 give 32 * 2 / 16 = 4, so group 1 would
     * start at 4.
     */
    private static SliceSb getSliceIfmap(int ichGrpIdx, SbData coeff, SbData ifmap) {
        int nofChsPerBox = 32;
        int ifmapSimd = ifmap.getDimSizes(0);
        String ifmapSliceTag = "ifmapChGrp" + ichGrpIdx;


        ConvRoutineParams convRoutineParams = Provider.converterProvider.getConvQReluQAdvisor().getUsedRoutine(coeff.getDimSizes(1), coeff.getDimSizes(2),coeff.getDimSizes(3),coeff.getDimSizes(4),32,32, false);
        int NumOChanelBoxes = Provider.converterProvider.getConvQReluQAdvisor().getNumOfCoeffOchGroups(convRoutineParams, 1.0);


        int ifmapSliceSize =  nofChsPerBox * NumOChanelBoxes /ifmapSimd;
        SliceSb ifmapSlice = new SliceSb(ifmapSliceTag, ifmap, 3, ichGrpIdx * ifmapSliceSize, 1, ifmapSliceSize);
        return ifmapSlice;
    }

    /**
     * Returns the common stride after asserting that the height and width strides match, which is
     * checked only when assertions are enabled; a stride of 2 becomes 1 and other values pass
     * through, so 1 stays 1 and 3 stays 3.
     */
    private static int getStride(ConvTileSb origConv) {
        int sH = origConv.getConvParams().getStrideH();
        int sW = origConv.getConvParams().getStrideW();

        assert sH == sW : " stride value is equal for H and W dimensions";

        boolean polyPhaseFlag = sH == 2;
        if (polyPhaseFlag) {
            sH = 1;
        }

        return sH;
    }

    /**
     * True only for kernel sizes 2 and 4.
     */
    public static boolean is2Path(int kernelSize) {
        return kernelSize == 2 || kernelSize == 4;
    }

    /**
     * Builds a ConvSb with the reduced stride in both directions and the original width dilation,
     * and copies the backOffOptim integer and the conv type. It then wires both slices into it and
     * its output into concat input ichGrpIdx.
     */
    private static ConvSb addNewConv(ConvTileSb origConv, NodeGraph sg, PlaceHolderSb biasPh, ConcatSb concatOfmap, int ichGrpIdx, SliceSb ifmapSlice, SliceSb coeffSlice) {
        String curConvTag = "convIchGrp" + ichGrpIdx + "cpGrIChSlice" + ichGrpIdx;

        ConvSb curConv = new ConvSb( curConvTag, getStride(origConv), getStride(origConv), origConv.getConvParams().getDilationW() );
        curConv.setBackOffOptim( origConv.getParamData("backOffOptim").getInt());
        curConv.setConvType(origConv.getTileParams().getConvType());
        sg.addNode(curConv);
        sg.addEdge(coeffSlice, curConv, new EdgeInfo(SliceSb.outPort, ConvSb.coeffPort));
        sg.addEdge(ifmapSlice, curConv, new EdgeInfo(SliceSb.outPort, ConvSb.ifmapPort));
        sg.addEdge(curConv, concatOfmap, new EdgeInfo(ConvSb.ofmapPort, (String) concatOfmap.getInPortNames().get(ichGrpIdx)));
        // The concat input data is set directly, so the concat holds the convolution's output data
        // without waiting for shape inference.
        concatOfmap.setInPort(concatOfmap.getInPortName(ichGrpIdx),
                (SbData)curConv.getPortData(ConvSb.ofmapPort));


        return curConv;
    }

    public static NodeGraph replaceOne(NodeGraph inGraph, ConvTileSb origConv) {
        NodeGraph sg = new NodeGraph();
        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

        // init info
        SbData coeff = (SbData) origConv.getPortData(ConvTileSb.coeffPort);
        PlaceHolderSb coeffPh = new PlaceHolderSb("coeffPh", coeff);
        sg.addNode(coeffPh);

        SbData bias = (SbData) origConv.getPortData(ConvTileSb.biasPort);
        PlaceHolderSb biasPh = new PlaceHolderSb("biasPh",bias );
        sg.addNode( biasPh );

        SbData ifmap = (SbData) origConv.getPortData(ConvTileSb.ifmapPort);
        PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);
        sg.addNode(ifmapPh);
        // With one group the loop runs once and each concat has a single input.
        int nofBoxes = 1; // no slicing

        /* outputs from slices */
        ConcatSb concatOfmap = new ConcatSb("concatIch", 3, nofBoxes, true);
        sg.addNode(concatOfmap);
        ConcatSb concatMinmax = new ConcatSb("concatMinMaxIch", 3, nofBoxes, true );
        sg.addNode( concatMinmax );

        // Each pass slices the coefficients and input, builds a convolution from the slices, and
        // then lets the advisor attach the bias given the group index and count.
        for( int ichGrpIdx = 0 ; ichGrpIdx < nofBoxes ; ichGrpIdx++ ){

            SliceSb coeffSlice = getSliceCoeff( ichGrpIdx, coeff, ifmap);
            sg.addEdge( coeffPh, coeffSlice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
            sg.addNode(coeffSlice);

            SliceSb ifmapSlice = getSliceIfmap(ichGrpIdx, coeff, ifmap);
            sg.addEdge( ifmapPh, ifmapSlice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
            sg.addNode(ifmapSlice);

            // Main Conv slice&Conv
            ConvSb convSb = addNewConv(origConv, sg, biasPh, concatOfmap, ichGrpIdx, ifmapSlice, coeffSlice);

            // Bias
            Provider.converterProvider.getConvQReluQAdvisor().addBiasToConv(ichGrpIdx, nofBoxes, convSb, biasPh, sg);
        }

        // Input ports of the replaced node map to the placeholders' input ports, and its output
        // maps to the concat's output.
        portMap.put(ConvTileSb.coeffPort, new Tuple2(coeffPh, PlaceHolderSb.inPort));
        portMap.put(ConvTileSb.biasPort, new Tuple2(biasPh, PlaceHolderSb.inPort));
        portMap.put(ConvTileSb.ifmapPort, new Tuple2(ifmapPh, PlaceHolderSb.inPort));

        portMap.put( ConvTileSb.ofmapPort, new Tuple2(concatOfmap, ConcatSb.outPort) );

        NodeReplacer replaceNode = new NodeReplacer( );
        // The replacement edits inGraph itself, so the method returns the argument it was given.
        replaceNode.changeInGraph(inGraph, origConv, sg, portMap, true, true);

        return inGraph;
    }
}
