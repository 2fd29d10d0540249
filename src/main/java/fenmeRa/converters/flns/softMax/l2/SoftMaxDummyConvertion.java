/*
 * Replaces each FlnSb in the graph with a chain of reshape in, SoftMaxSb, an optional mask, and a
 * reshape back to the original dims, then runs shape inference. replaceAll collects the FlnSb tags
 * once and threads the graph returned by each replaceOne into the next call. Inside replaceOne,
 * channelDimIdx and simdIdx are both shifted by one to index the reshaped tensor. The port map
 * ties the original ifmap, ofmap and LUT ports to the new nodes before NodeReplacer splices them
 * in.
 */
package fenmeRa.converters.flns.softMax.l2;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.MaskSubTensorForBigConvertorSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SoftMaxSb;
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

import network.parser.logicToPhysical.flnL2P.common.SoftMaxL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class SoftMaxDummyConvertion extends ConverterStage {

	/**
	 * Sentinel for calcMask's result; when calcMask returns this value, no mask node is added.
	 */
	private static final int NoMask = -1;
	public SoftMaxDummyConvertion() {
		super("SoftMaxDummyConvertion");
	}

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		NodeGraph outGraph = replaceAll(inGraph);
		writeOutGraph(outGraph);
		return outGraph;
	}
	
	public NodeGraph replaceAll(NodeGraph inGraph) {
		TestOptions.getInstance().logger.info("Starting Convertion of SoftMaxDummyConvertion Fln");
		NodeGraph outGraph = new NodeGraph(inGraph);
		// Tags are gathered once; each replaceOne result becomes the graph used for the next tag.
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
		for (String tag : foundTags) {

			FlnSb curNode =  (FlnSb) outGraph.getNodeByTag(tag);

			outGraph = replaceOne(outGraph,curNode);
		}
		return outGraph;
	}
	/**
	 * @return
	 * 		a single list holding every dim index except softmaxDim.
	 */
	protected static List<List<Integer>> getListOfUnitableDims(Shape inDims, final int softmaxDim){


		//TODO:
		// add an option to make 2 listOfUnitableDims:
		//		[0,1] ,[1,2,softMaxDim] -> e.g. simd sums action.
		//		[0,channelDim] ,[channelDim-1,1,fourhdim] -> e.g. Mode Dim.
		// 	make 2 lists for same dims for slices



		List<Integer> unitableList = new ArrayList<>();
		// Only the number of dims is read. Example: 3 dims and softmaxDim 1 give [[0,2]]; a
		// softmaxDim that is out of range keeps every index.
		for (int i = 0; i < inDims.getNumOfDim(); i++) {
			if( i != softmaxDim) {
				unitableList.add(i);
			}
		}

		List<List<Integer>> listOfUnitableDims = new ArrayList<>();
		listOfUnitableDims.add(unitableList);
		return listOfUnitableDims;
	}
	protected static List<Integer> getListOfSliceableDims(Shape inDims, final int softmaxDim){
		List<Integer> unitableList = new ArrayList<>();
		// Same filter as above, as a flat list: 3 dims and softmaxDim 2 give [0,1].
		for (int i = 0; i < inDims.getNumOfDim(); i++) {
			if( i != softmaxDim) {
				unitableList.add(i);
			}
		}
		return unitableList;
	}


	/**
	 * @param inGraph
	 * @param origNode
	 * @return
	 * reshape in -> softmax box -> optional mask -> reshape out to the original shape
	 */
	public NodeGraph replaceOne(NodeGraph inGraph,FlnSb origNode){
		NodeGraph sg = new NodeGraph();

		//TODO: CheckRank
		
		SbData input = (SbData) origNode.getPortData(SoftMaxL2P.ifmapName);
		
		//reshape
		List<Integer> reshapeInDims = new ArrayList<>(input.getMant().getDimSizes());

		// a rank 2 input gets a trailing dim of size 1
		if (reshapeInDims.size() == 2){
			// A rank 2 shape [a, b] becomes [a, b, 1]. Other ranks keep their dims, but a reshape
			// node is still inserted.
			reshapeInDims.add(1);
		}
		
		ReshapeSb reshapeSb = new ReshapeSb("reshape in",input,reshapeInDims);
		sg.addNode(reshapeSb);
		
		//creatSb
		SoftMaxSb sizeConstrainsb = new SoftMaxSb("sizeConstrainsb", (SbData) reshapeSb.getPortData(ReshapeSb.outPort));
		
		//add params and updates
		for(String paramName :origNode.getParams().keySet()){
			sizeConstrainsb.setParamData(paramName,origNode.getParamData(paramName));
		}
		// Shifted by one before indexing the reshaped shape. Example: a param of 1 becomes 2, so
		// with 3 dims the unitable list is [[0,1]].
		int channelDimIdx = origNode.getParamData("channelDimIdx").getInt() + 1;
		sizeConstrainsb.setListOfUnitableDims(getListOfUnitableDims(((SbData) reshapeSb.getPortData(ReshapeSb.outPort)).getMant(),channelDimIdx));
		sizeConstrainsb.setListOfSliceableDims(getListOfSliceableDims(((SbData) reshapeSb.getPortData(ReshapeSb.outPort)).getMant(),channelDimIdx));

		// Both shapes before slicing are the reshaped dims, so the box keeps the same shape from
		// input to output.
		sizeConstrainsb.setInputShapeBeforeSlices(((SbData) reshapeSb.getPortData(ReshapeSb.outPort)).getMant().getDimSizes());
		sizeConstrainsb.setOutputShapeBeforeSlices(((SbData) reshapeSb.getPortData(ReshapeSb.outPort)).getMant().getDimSizes());

		//connect
		sg.addNode(sizeConstrainsb);
		sg.addEdge(reshapeSb, sizeConstrainsb, new EdgeInfo(ReshapeSb.outPort,sizeConstrainsb.getInPortName()));

		
	

		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
		String outDataPort = sizeConstrainsb.getOutPortName();
		ShapeBox outShapeBox = sizeConstrainsb;

		//mask
		int simdIdx = origNode.getParamData("simdIdx").getInt() + 1;
		int simdSize =input.getMant().getDimSizes(0);
		int origDimSizeInSimd = origNode.getParamData("simdInLogicSize").getInt();
		// Example: dim 0 of size 8 and a logical size of 5 give 8 - 5 = 3; a logical size of 16
		// gives 8 - 0 = 8.
		int maskVal = SimdAddZpConvert.calcMask(simdSize - (origDimSizeInSimd % simdSize), simdSize);
		if (maskVal != NoMask) {
			MaskSubTensorForBigConvertorSb maskSubTensorSb = new MaskSubTensorForBigConvertorSb("MaskSubTensor",
					sizeConstrainsb.getOutPortData(), sizeConstrainsb.getOutPortData(), maskVal, 1, simdIdx);
			sg.addNode(maskSubTensorSb);
			sg.addEdge(sizeConstrainsb, maskSubTensorSb, new EdgeInfo(sizeConstrainsb.getOutPortName(), maskSubTensorSb.getInPortName()));
			// The softmax output port is replaced with the mask's input descriptor, so both ends
			// of the edge share it.
			sizeConstrainsb.setOutPort(sizeConstrainsb.getOutPortName(), maskSubTensorSb.getInPortData(0));
			outDataPort = maskSubTensorSb.getOutPortName();
			outShapeBox = maskSubTensorSb;
		}


		//reshape out
		List<Integer> reshapeOutDims = new ArrayList<>(input.getMant().getDimSizes());
		ReshapeSb reshapeOutSb = new ReshapeSb("reshape out",(SbData) outShapeBox.getPortData(outDataPort), reshapeOutDims);
		sg.addNode(reshapeOutSb);
		sg.addEdge(outShapeBox, reshapeOutSb, new EdgeInfo(outDataPort, ReshapeSb.inPort));
		
		//call size constarin luts
		sizeConstrainsb.setInPort(SoftMaxSb.lutOneDivXPort, (SbData) origNode.getPortData("lutOneDivX"));
		sizeConstrainsb.setInPort(SoftMaxSb.lutExpXPort, (SbData) origNode.getPortData("lutExpX"));

		// The LUT inputs keep their original port names but now land on the softmax node.
		portMap.put("lutOneDivX", new Tuple2(sizeConstrainsb , SoftMaxSb.lutOneDivXPort));
		portMap.put( "lutExpX",new Tuple2(sizeConstrainsb , SoftMaxSb.lutExpXPort));
		
		// connect inPorts
		portMap.put( SoftMaxL2P.ifmapName,new Tuple2(reshapeSb , ReshapeSb.inPort));

		//out
		portMap.put(SoftMaxL2P.ofmapName,new Tuple2(reshapeOutSb ,ReshapeSb.outPort));
		
		//replace nodes
		NodeReplacer replaceNode = new NodeReplacer();
		// NodeReplacer swaps origNode for sg; reshape in takes over the ifmap and reshape out
		// takes over the ofmap.
		NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);
		
		//infer shapes
		NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
		return inferedGraph;
	}

}
