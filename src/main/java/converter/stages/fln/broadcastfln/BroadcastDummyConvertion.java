/*
 * Replaces each FlnSb node with a BroadcastSizeConstriansSb that carries the original ifmap and
 * ofmap data and every original parameter. When the last SIMD vector is padded, a
 * MaskSubTensorForBigConvertorSb is chained after it. replaceOne builds this subgraph and maps the
 * original BroadcastL2P port names onto it. It splices the subgraph in with NodeReplacer.exec and
 * runs shape inference after every single replacement. getListOfUnitableDims groups dimensions for
 * later reshape stages: broadcast axes are kept apart from ordinary ones unless the whole tensor
 * is broadcast.
 */
package converter.stages.fln.broadcastfln;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.BroadcastSizeConstriansSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.MaskSubTensorForBigConvertorSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.general.InferenceSb;
import converter.stages.sb.general.SimdAddZpConvert;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.BroadcastL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class BroadcastDummyConvertion extends ConverterStage {

    protected BroadcastDummyConvertion() {
        super("BroadcastDummyConvertion");
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);
        NodeGraph outGraph = replaceAll(inGraph);
        writeOutGraph(outGraph);
        return outGraph;
    }

    public NodeGraph replaceAll(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Convertion of BroadcastDummyConvertion Fln");

        NodeGraph outGraph = new NodeGraph(inGraph);
        // find all flnSb
        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
        for(String tag : foundTags) {
            FlnSb curNode = (FlnSb)outGraph.getNodeByTag(tag);
            outGraph = replaceOne(outGraph, curNode);
        }
        return outGraph;
    }

    /**
     * In full-broadcast mode every dimension goes into a single group. Otherwise, dimensions whose
     * input size is 1 while the output size is not go into a second group, and all others go into
     * the first. Example: input [4,1,8] and output [4,6,8] in non-full mode give [[0,2],[1]].
     */
    private List<List<Integer>> getListOfUnitableDims(Shape inDims, Shape outDims, Boolean isFulBroadcast){
        List<List<Integer>> listOfUnitableDims = new ArrayList<>();
        List<Integer> unitableList1 = new ArrayList<>();
        List<Integer> unitableList2 = new ArrayList<>();
        for(int i=0; i<inDims.getNumOfDim(); i++){
            if(!isFulBroadcast && inDims.getDimSizes(i) == 1 && outDims.getDimSizes(i) != 1){
                unitableList2.add(i);
            }else{
                unitableList1.add(i);
            }
        }

        listOfUnitableDims.add(unitableList1);
        if(!isFulBroadcast) {
            listOfUnitableDims.add(unitableList2);
        }
        return listOfUnitableDims;
    }


    public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode){

        NodeGraph sg = new NodeGraph(); // Subgraph
        SbData input = (SbData)origNode.getPortData(BroadcastL2P.ifmapName);
        SbData output =  (SbData)origNode.getPortData(BroadcastL2P.ofmapName);
        Boolean isFullBroadcast = origNode.getParamData("fullBroadcastMode").getBoolean();

        List<Integer> broadcastList =  origNode.getParamData("reshapeList").getIntList();

        BroadcastSizeConstriansSb broadcastSb = new BroadcastSizeConstriansSb("broadcastSb", input, output, broadcastList,isFullBroadcast, output.getMant().getDimSizes());

        broadcastSb.setInputShapeBeforeSlices(input.mant.getDimSizes());
        broadcastSb.setOutputShapeBeforeSlices(output.mant.getDimSizes());
        // Every parameter is copied onto the new node because later stages read them from it.
        // BroadcastDuplicateConvertion reads fullBroadcastMode and unsignedMode, and
        // BroadcastFlnReshapeBigNumOfDims reads outputShape and reshapeList.
        for(String paramName : origNode.getParams().keySet()){
            broadcastSb.setParamData(paramName, origNode.getParamData(paramName));
        }
        broadcastSb.setListOfUnitableDims(getListOfUnitableDims(input.mant, output.mant, isFullBroadcast));
        broadcastSb.setListOfSliceableDimsAllDims();

        // The output port receives the original ofmap data, so the new node's output matches the
        // replaced node before inference runs.
        broadcastSb.setOutPort(broadcastSb.getOutPortName(), (SbData)origNode.getPortData(BroadcastL2P.ofmapName));
        sg.addNode(broadcastSb);
        String broadcastOutPortName = broadcastSb.getOutPortName();
        ShapeBox portMapOutNode = broadcastSb;
        String portMapOutPort = broadcastOutPortName;
        int paddingInLastSimd = origNode.getParamData("paddingInLastSimd").getInt();
        // A nonzero padding count means the last SIMD vector holds padding lanes, and the mask
        // block is added only in that case.
        if(paddingInLastSimd != 0){
            //need to add mask
            int simd = input.getMant().getDimSizes(0);
            // The SIMD width is taken from dimension 0 of the input mantissa. The mask value is
            // computed from that width and the padding count.
            int maskVal = SimdAddZpConvert.calcMask(paddingInLastSimd, simd);
            // The SIMD axis is one more than the simdIndex parameter, so simdIndex 0 addresses
            // dimension 1 of the port data.
            int simdAxis = 1 + origNode.getParamData("simdIndex").getInt();
            int nofVectorsInSimdAxis = ((SbData)broadcastSb.getPortData(broadcastOutPortName)).getDimSizes(simdAxis);
            int subTensorSize = (nofVectorsInSimdAxis == 1)? nofVectorsInSimdAxis: 1;

            SbData broadcastSbOutSbData = (SbData)broadcastSb.getPortData(broadcastOutPortName);
            MaskSubTensorForBigConvertorSb maskSubTensorSb = new MaskSubTensorForBigConvertorSb("MaskSubTensor", broadcastSbOutSbData,
                    maskVal, subTensorSize, simdAxis);
            maskSubTensorSb.setInputShapeBeforeSlices(input.getMant().getDimSizes());
            maskSubTensorSb.setOutputShapeBeforeSlices(output.getMant().getDimSizes());

            // simdAxis is left out of both the sliceable and the unitable lists, so later slice
            // and reshape stages do not split or merge it.
            maskSubTensorSb.setListOfSliceableDimsAllBut1Dim(simdAxis);
            maskSubTensorSb.setListOfUnitableDimsAllBut1Dim(simdAxis);

            sg.addNode(maskSubTensorSb);
            // The mask reads the broadcast output, and the mask's output then becomes the subgraph
            // output in the port map.
            sg.addEdge(broadcastSb, maskSubTensorSb, new EdgeInfo(broadcastOutPortName, maskSubTensorSb.getInPortName()));
            portMapOutNode = maskSubTensorSb;
            portMapOutPort = maskSubTensorSb.getOutPortName();
        }





        Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();
        // The input port is set from the original ifmap data before the port map is built, so the
        // port referenced by the map already holds that data.
        broadcastSb.setInPort(broadcastSb.getInPortName(0), (SbData)origNode.getPortData(BroadcastL2P.ifmapName));
        portMap.put(BroadcastL2P.ifmapName, new Tuple2<Node,String>(broadcastSb,broadcastSb.getInPortName(0)));
        portMap.put(BroadcastL2P.ofmapName, new Tuple2<Node,String>(portMapOutNode,portMapOutPort));


        NodeReplacer replaceNode = new NodeReplacer();
        // Unlike changeInGraph in the other stages, exec returns a graph. That graph is inferred
        // and returned, and replaceAll carries it into the next iteration.
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);
        NodeGraph inferedGraph =  InferenceSb.shapeInference(newGraph);
        return inferedGraph;
    }
}
