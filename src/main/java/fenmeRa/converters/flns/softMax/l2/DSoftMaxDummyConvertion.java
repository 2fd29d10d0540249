/*
 * Replaces each FlnBox in the graph with a subgraph built around a SoftMaxBox, then runs
 * descriptor inference over the result. replaceAll collects the FlnBox tags once and passes each
 * node to replaceOne, feeding each returned graph into the next call, so later tags are looked up
 * in the latest graph. replaceOne builds the subgraph in this order: an input placeholder, a
 * SplitDimBox for rank 1 input only, the SoftMaxBox, a mask box when calcMask gives a mask, and a
 * UniteDimBox for rank 1 only. A port map then ties the original port names to the new nodes
 * before NodeReplacer splices them in.
 */
package fenmeRa.converters.flns.softMax.l2;

import converter.stages.ConverterStage;
import converter.stages.boxes.general.DSimdAddZpConvert;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newboxes.boxes.MaskSubTensorForBigConvertorBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newboxes.boxes.SoftMaxBox;
import dsp.etdmodel.newboxes.boxes.SplitDimBox;
import dsp.etdmodel.newboxes.boxes.UniteDimBox;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.DSoftMaxL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class DSoftMaxDummyConvertion extends ConverterStage {

	/**
	 * Sentinel compared with the result of calcMask; when calcMask returns this value, no mask box
	 * is inserted.
	 */
	private static final int NoMask = -1;
	public DSoftMaxDummyConvertion() {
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
		// The tag list is taken once, before any replacement; outGraph is reassigned each pass, so
		// each tag is resolved in the graph left by the previous replacement.
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnBox.class.getSimpleName());
		for (String tag : foundTags) {

			FlnBox curNode =  (FlnBox) outGraph.getNodeByTag(tag);

			outGraph = replaceOne(outGraph,curNode);
		}
		return outGraph;
	}
	/**
	 * @return
	 * 		a single list holding every dim index except softmaxDim.
	 */
	protected static List<List<Integer>> getListOfUnitableDims(List<Integer> inDims, final int softmaxDim){


		//TODO:
		// add an option to make 2 listOfUnitableDims:
		//		[0,1] ,[1,2,softMaxDim] -> e.g. simd sums action.
		//		[0,channelDim] ,[channelDim-1,1,fourhdim] -> e.g. Mode Dim.
		// 	make 2 lists for same dims for slices



		List<Integer> unitableList = new ArrayList<>();
		// Only the size of inDims is read, not its values. Example: size 3 and softmaxDim 1 give
		// [[0,2]]; a softmaxDim outside 0..size-1 keeps every index.
		for (int i = 0; i < inDims.size(); i++) {
			if( i != softmaxDim) {
				unitableList.add(i);
			}
		}

		List<List<Integer>> listOfUnitableDims = new ArrayList<>();
		listOfUnitableDims.add(unitableList);
		return listOfUnitableDims;
	}
	/**
	 * Same filter as above, returned as a flat list: size 4 and softmaxDim 3 give [0,1,2].
	 */
	protected static List<Integer> getListOfSliceableDims(List<Integer> inDims, final int softmaxDim){
		List<Integer> unitableList = new ArrayList<>();
		for (int i = 0; i < inDims.size(); i++) {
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
	 * rank 1 input is split before the softmax box and united back after it; other ranks feed the softmax box directly
	 */
	public NodeGraph replaceOne(NodeGraph inGraph,FlnBox origNode){
		NodeGraph sg = new NodeGraph();

		//TODO: CheckRank

		DTensorDesc input = (DTensorDesc) origNode.getPortData(DSoftMaxL2P.ifmapName);
		// Starts as the original input descriptor and is replaced by the split output when the
		// input has rank 1.
		DTensorDesc inSoftMaxDesc = input;
		PlaceHolderBox inputPlaceHolder = new PlaceHolderBox("inPlaceHolder", input);
		sg.addNode(inputPlaceHolder);



		//reshape
		List<Integer> reshapeInDims = new ArrayList<>(input.getShape());
		//creatSb
		SoftMaxBox sizeConstrainsb ;

		//connect
		if(reshapeInDims.size() == 1){
			// Rank 1 only: the input is routed through a SplitDimBox on dim 0, and the softmax box
			// is built from the split output's descriptor instead of the raw input.
			SplitDimBox reshapeSb = new SplitDimBox("reshape in",0,
					1,true,
					input);
			inSoftMaxDesc = reshapeSb.getOutPort();
			sg.addNode(reshapeSb);
			sizeConstrainsb = new SoftMaxBox("sizeConstrainsb", inSoftMaxDesc);

			sg.addEdge(inputPlaceHolder, reshapeSb, new EdgeInfo(inputPlaceHolder.getOutPortName(), reshapeSb.getInPortName()));
			sg.addEdge(reshapeSb, sizeConstrainsb, new EdgeInfo(reshapeSb.getOutPortName(),sizeConstrainsb.getInPortName()));

		}
		else{
			sizeConstrainsb = new SoftMaxBox("sizeConstrainsb", inSoftMaxDesc);
			// For every other rank, the placeholder (already added to sg) feeds the softmax box
			// directly.
			sg.addEdge(inputPlaceHolder, sizeConstrainsb, new EdgeInfo(inputPlaceHolder.getOutPortName(), sizeConstrainsb.getInPortName()));
		}


		//add params and updates
		for(String paramName :origNode.getParams().keySet()){
			// Every param of the original node is copied. The two reads below then assume that
			// channelDimIdx and simdInLogicSize exist on the original node.
			sizeConstrainsb.setParamData(paramName,origNode.getParamData(paramName));
		}
		// Used unchanged as an index into inSoftMaxDesc's shape, so for rank 1 input it indexes
		// the shape after the split.
		int channelDimIdx = origNode.getParamData("channelDimIdx").getInt();
		sizeConstrainsb.setListOfUnitableDims(getListOfUnitableDims(inSoftMaxDesc.getShape(),channelDimIdx));
		sizeConstrainsb.setListOfSliceableDims(getListOfSliceableDims(inSoftMaxDesc.getShape(),channelDimIdx));

		// Both the input and output shapes before slicing are set to the softmax input shape, so
		// the box keeps the same shape from input to output.
		sizeConstrainsb.setInputShapeBeforeSlices(inSoftMaxDesc.getShape());
		sizeConstrainsb.setOutputShapeBeforeSlices(inSoftMaxDesc.getShape());

		sg.addNode(sizeConstrainsb);




		// Keys are the original node's port names; values are the new node and port that take over
		// each one. LinkedHashMap keeps insertion order.
		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
		// outDataPort and outShapeBox track the current end of the chain; the mask step moves them
		// to the mask box.
		String outDataPort = sizeConstrainsb.getOutPortName();
		DBox outShapeBox = sizeConstrainsb;

		//mask
		int simdIdx = input.getSimdFirstDim();
		int simdSize = input.getSimdSize();
		int origDimSizeInSimd = origNode.getParamData("simdInLogicSize").getInt();
		// The argument is the padding in the last SIMD group. Example: simdSize 16 and logical
		// size 20 give 20 % 16 = 4, so 16 - 4 = 12; a logical size of 32 gives 16 - 0 = 16.
		int maskVal = DSimdAddZpConvert.calcMask(simdSize - (origDimSizeInSimd % simdSize), simdSize);
		if (maskVal != NoMask) {
			MaskSubTensorForBigConvertorBox maskSubTensorSb = new MaskSubTensorForBigConvertorBox("MaskSubTensor",
					sizeConstrainsb.getOutPortData(), sizeConstrainsb.getOutPortData(), maskVal, 1, simdIdx);
			// The mask output's memory increments are reset to the dim distances of its own shape.
			maskSubTensorSb.getOutPortData().getMemInfo().setMemInc(new Shape(maskSubTensorSb.getOutPortData().getShape()).getDimDistances());
			sg.addNode(maskSubTensorSb);
			sg.addEdge(sizeConstrainsb, maskSubTensorSb, new EdgeInfo(sizeConstrainsb.getOutPortName(), maskSubTensorSb.getInPortName()));
			// The softmax output port is replaced with the mask box's input descriptor, so both
			// ends of the edge share one descriptor.
			sizeConstrainsb.setOutPort(sizeConstrainsb.getOutPortName(), maskSubTensorSb.getInPortData(0));
			outDataPort = maskSubTensorSb.getOutPortName();
			outShapeBox = maskSubTensorSb;
		}


		//reshape out
		if(reshapeInDims.size() == 1) {
			// creat memInc
			DMemInfo inUniteMemInfo = new DMemInfo(((DTensorDesc) origNode.getPortData(DSoftMaxL2P.ofmapName)).getMemInfo());
			inUniteMemInfo.setMemInc(new Shape(
					((DTensorDesc) outShapeBox.getPortData(outDataPort)).getShape()).getDimDistances());
			((DTensorDesc) outShapeBox.getPortData(outDataPort)).setMemInfo(inUniteMemInfo);

			// The UniteDimBox output replaces the original ofmap, matching the split done on the
			// way in.
			UniteDimBox reshapeOutSb = new UniteDimBox("reshape out", 1,
					false,((DTensorDesc) outShapeBox.getPortData(outDataPort) )
					);
			sg.addNode(reshapeOutSb);
			sg.addEdge(outShapeBox, reshapeOutSb, new EdgeInfo(outDataPort, reshapeOutSb.getInPortName()));

			portMap.put(DSoftMaxL2P.ofmapName, new Tuple2(reshapeOutSb, reshapeOutSb.getOutPortName()));
		}
		else {
			// Without a split, the ofmap maps to whichever box ends the chain: the mask box if it
			// was added, otherwise the softmax box.
			portMap.put(DSoftMaxL2P.ofmapName, new Tuple2(outShapeBox,outDataPort));
		}

		//call size constarin luts
		sizeConstrainsb.setInPort(SoftMaxBox.lutOneDivXPort, (DTensorDesc) origNode.getPortData("lutOneDivX"));
		sizeConstrainsb.setInPort(SoftMaxBox.lutExpXPort, (DTensorDesc) origNode.getPortData("lutExpX"));

		portMap.put("lutOneDivX", new Tuple2(sizeConstrainsb , SoftMaxBox.lutOneDivXPort));
		portMap.put( "lutExpX",new Tuple2(sizeConstrainsb , SoftMaxBox.lutExpXPort));

		// connect inPorts
		portMap.put(DSoftMaxL2P.ifmapName,new Tuple2(inputPlaceHolder , inputPlaceHolder.getInPortName()));

		//replace nodes
		NodeReplacer replaceNode = new NodeReplacer();
		// NodeReplacer swaps origNode for sg, reconnecting edges through portMap.
		NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);


		//infer descriptors
		NodeGraph inferedGraph = InferenceBoxes.descInference(newGraph);
		// The returned graph is the one after descriptor inference over the whole spliced graph.
		return inferedGraph;
	}
}
