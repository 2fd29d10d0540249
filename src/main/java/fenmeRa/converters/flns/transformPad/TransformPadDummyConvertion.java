/*
 * Turns each FlnSb transform-pad node into a CopySizeConstriansSb that carries the same pad and
 * slice parameters, plus lists of unitable and sliceable dims. The one dim that is padded or
 * sliced is kept out of the unitable group, and every dim is listed as sliceable. Each replacement
 * is followed by shape inference. replaceAll chains the returned graphs from node to node.
 */
package fenmeRa.converters.flns.transformPad;

import converter.stages.ConverterStage;
import converter.stages.fln.slice.SliceDummyConvertion;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.TransformPadL2P;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class TransformPadDummyConvertion extends ConverterStage{
	
	protected TransformPadDummyConvertion()
	{
		super("TransformPadDummyConvertion");
	}
	
	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
	
		NodeGraph outGraph = null;
		outGraph = replaceAll(inGraph);
		writeOutGraph(outGraph);
		return outGraph;
	}
	
	public NodeGraph replaceAll(NodeGraph inGraph) {
		TestOptions.getInstance().logger.info("Starting Convertion of TransformPadDummyConvertion Fln");
		NodeGraph outGraph = new NodeGraph(inGraph);
		
		// Tags are collected once from the starting graph. Each node is then fetched by tag from
		// the graph the previous replaceOne returned.
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
		for (String tag: foundTags){
			FlnSb curNode = (FlnSb)outGraph.getNodeByTag(tag);
			outGraph = replaceOne(outGraph, curNode);
		}
		return outGraph;
	}

	/**
	 * Returns one group of all dims except dimIdx. The bound is exclusive, so index getNumOfDim is
	 * not listed. E.g. 4 dims and dimIdx 2 give [[0,1,3]].
	 */
	public static List<List<Integer>> getListOfUnitableDims(Shape inDims, int dimIdx, int simdIdx) {
		List<Integer> unitableList = new ArrayList<>();
		List<List<Integer>> listOfUnitableDims = new ArrayList<>();	
		for (int i=0; i<inDims.getNumOfDim(); i++){
			if (i!=dimIdx)
				unitableList.add(i);
		}
		listOfUnitableDims.add(unitableList);
		return listOfUnitableDims;	
	}

	/**
	 * Lists every dim index except dimIdx. replaceOne passes -1, so every dim is listed, e.g.
	 * [0,1,2,3] for 4 dims.
	 */
	public static List<Integer> getListOfSliceableDims(Shape inDims, int dimIdx, int simdIdx) {
		List<Integer> unitableList = new ArrayList<>();
		for (int i=0; i<inDims.getNumOfDim(); i++){
			if (i!=dimIdx)
				unitableList.add(i);
		}
		return unitableList;
	}

	/**
	 * Returns the first dim with a nonzero pre-pad, else the first dim with a nonzero post-pad,
	 * else -1. Pre-pad wins, so pre [0,0,2] and post [0,1,0] give 2.
	 */
	protected static int getPadIdx(List<Integer> PadBefore,	List<Integer> PadAfter) {
		for (int i=0; i<PadBefore.size(); i++){
			int padBefore= PadBefore.get(i);
			if (padBefore!= 0)
				return i;
		}
		for (int i=0; i<PadAfter.size(); i++){
			int padAfter= PadAfter.get(i);
			if (padAfter!= 0)
				return i;
		}
		return -1;
	}

	public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {
		/*create graph with aproxemantly the same functionality*/
		NodeGraph sg = new NodeGraph();
		SbData input = (SbData)origNode.getPortData(TransformPadL2P.inputName);
		SbData output = (SbData)origNode.getPortData(TransformPadL2P.outputName);
		CopySizeConstriansSb sizeConstrainsb = new CopySizeConstriansSb("sizeConstrainsb", 
				origNode.getParamData("prePadAfter").getIntList(), 
				origNode.getParamData("postPadAfter").getIntList(), 				
				origNode.getParamData("sliceOffset").getIntList(),
				origNode.getParamData("sliceInc").getIntList(),
				origNode.getParamData("sliceLength").getIntList(),
				input, 
				true, 
				true);

		// Copies every parameter of the FlnSb onto the new box, including ones not passed to the
		// constructor, such as simdInIdx.
		for (String paramName: origNode.getParams().keySet())
			sizeConstrainsb.setParamData(paramName, origNode.getParamData(paramName));
		int dimIdxPad = getPadIdx(origNode.getParamData("prePadAfter").getIntList(), 
								  origNode.getParamData("postPadAfter").getIntList());
		int dimIdxSlice = SliceDummyConvertion.getSliceIdx(origNode.getParamData("sliceOffset").getIntList(),
												   origNode.getParamData("sliceInc").getIntList(),
												   origNode.getParamData("sliceLength").getIntList(),
												   input.getMant().getDimSizes());
		
		/* dimIdxPad or dimIdxSlice must be empty */
		int dimIdx = (dimIdxPad == dimIdxSlice ) ? dimIdxPad :
						dimIdxPad>-1? dimIdxPad : dimIdxSlice>-1 ? dimIdxSlice : -1;
		// dimIdx is the pad dim when one exists, else the slice dim, else -1. E.g. pad dim 2 with
		// slice dim -1 gives 2. The assertion requires that padding and slicing do not fall on two
		// different dims.
		assert (dimIdxPad == dimIdxSlice || dimIdxPad==-1 || dimIdxSlice==-1) : "pad dim not eq slice dim in transformPad";
		int simdIdx = (int)origNode.getParamData("simdInIdx").getInt();
		// Only dimIdx is left out of the single unitable group. With dimIdx -1, every dim falls
		// into that one group.
		sizeConstrainsb.setListOfUnitableDims(getListOfUnitableDims(input.mant,dimIdx,simdIdx));
		sizeConstrainsb.setListOfSliceableDims(getListOfSliceableDims(input.mant,-1,simdIdx));
		// The shapes before slicing are taken from the mant part of the input and output port
		// data.
		sizeConstrainsb.setInputShapeBeforeSlices(input.mant.getDimSizes());
		sizeConstrainsb.setOutputShapeBeforeSlices( output.mant.getDimSizes());

		sg.addNode(sizeConstrainsb);
		Map<String, Tuple2<Node,String>> portMap = new LinkedHashMap<>();
		// The new box's own ports get the FlnSb's port data before mapping. The map links the
		// FlnSb's input and output names to those ports, so NodeReplacer can reconnect its
		// neighbours.
		sizeConstrainsb.setInPort(sizeConstrainsb.getInPortName(0), (SbData)origNode.getPortData(TransformPadL2P.inputName) );
		portMap.put(TransformPadL2P.inputName, new Tuple2<Node, String>(sizeConstrainsb, sizeConstrainsb.getInPortName(0)));
		sizeConstrainsb.setOutPort(sizeConstrainsb.getOutPortName(), (SbData)origNode.getPortData(TransformPadL2P.outputName) );
		portMap.put(TransformPadL2P.outputName, new Tuple2<Node, String>(sizeConstrainsb, sizeConstrainsb.getOutPortName()));
		NodeReplacer replaceNode = new NodeReplacer();
		NodeGraph newGraph = replaceNode.exec(inGraph,origNode,sg, portMap,true, true);
		NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
		return inferedGraph;
	}
}
