/*
 * When no node tag matches the ReduceSb LUT port name, drops the lookup-table path around reduce
 * nodes. It first deletes every CopyZpSb node and short-circuits every ScheduleSb node. It then
 * swaps each ReduceSb for a ReduceSumSb that has the same parameters. When a LUT tag exists, it
 * returns an unmodified copy of the input graph.
 */
package converter.stages.fln.reducesum;

import converter.stages.ConverterStage;
import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.blocks.ReduceSb;
import converter.stages.sb.blocks.ReduceSumSb;
import converter.stages.sb.blocks.ScheduleSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeShortCircuit;

public class ReduceSumRemoveLutConvert extends ConverterStage {

	public ReduceSumRemoveLutConvert() {
		super("ReduceSumRemoveLutConvert");
	}
	
	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		NodeGraph outGraph = replaceAll(inGraph);
		writeOutGraph(outGraph);
		return outGraph;
	}
	
	/**
	 * Works on a copy, so the caller's graph stays unchanged; the graph variable is reassigned
	 * after each short-circuit because that step returns a graph.
	 */
	public NodeGraph replaceAll(NodeGraph inGraph) {
		TestOptions.getInstance().logger.info("Starting Conversion of RemoveLutConvert");
		NodeGraph outGraph = new NodeGraph(inGraph);
		// Tags are collected before any nodes are removed, and each node is looked up again by tag
		// in the current graph, because earlier steps may have replaced the graph object.
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, ReduceSb.class.getSimpleName());
		// The match is on part of a tag, so any node tag containing the LUT port name counts as a
		// real LUT.
		boolean realLut = outGraph.isPartialNodeTagExist(ReduceSb.lutPort);
		if (!realLut) {//no lut
			List<String> foundCopyTags = FindNode.FindNodeTagsByType(outGraph, CopyZpSb.class.getSimpleName());//hack, removing zeroPoint
			for (int idx=0; idx < foundCopyTags.size(); idx++) {
				CopyZpSb curNode = (CopyZpSb) outGraph.getNodeByTag(foundCopyTags.get(idx));
				outGraph.removeNodeAndEdges(curNode);
			}
			
			List<String> foundSchTags = FindNode.FindNodeTagsByType(outGraph, ScheduleSb.class.getSimpleName());//hack, removing Schedule
			for (int idx=0; idx < foundSchTags.size(); idx++) {
				ScheduleSb curNode = (ScheduleSb) outGraph.getNodeByTag(foundSchTags.get(idx));
				outGraph = NodeShortCircuit.exec(outGraph, curNode);
			}
			
			// Runs last, after the zero-point copies and schedules are gone, so each ReduceSb is
			// rewired against the simplified neighbourhood.
			for (int idx=0; idx < foundTags.size(); idx++) {
				ReduceSb curNode = (ReduceSb) outGraph.getNodeByTag(foundTags.get(idx));
				outGraph = replaceOne(outGraph, curNode);
			}
		}
		return outGraph;
	}
	
	/**
	 * Reads every original parameter up front, then replaces the node in place through
	 * changeInGraph. The method returns the same graph object it was given.
	 */
	public NodeGraph replaceOne(NodeGraph inGraph, ReduceSb origNode) {
		List<Integer> dimsList = origNode.getParamData(ReduceSb.dimsList).getIntList();
		int expIn = origNode.getParamData(ReduceSb.expIn).getInt();
		int expOut = origNode.getParamData(ReduceSb.expOut).getInt();
		int expNF = origNode.getParamData(ReduceSb.expNF).getInt();
		int normFactor = origNode.getParamData(ReduceSb.normFactor).getInt();
		int nofElementsSum = origNode.getParamData(ReduceSb.nofElementsSum).getInt();
		int nofVectorsSum = origNode.getParamData(ReduceSb.nofVectorsSum).getInt();
		boolean unsigned = origNode.getParamData(ReduceSb.unsigned).getBoolean();
		boolean keepDims = origNode.getParamData(ReduceSb.keepDims).getBoolean();		
		String funcName = origNode.getParamData(ReduceSb.funcName).getString();
		boolean realLut = inGraph.isPartialNodeTagExist(ReduceSb.lutPort);
		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>(); 
		
		if (!realLut) {//no lut
			SbData input = (SbData) origNode.getPortData(origNode.getInPortName());
			// simdInLogicSize is read by string name, so the ReduceSb must already carry that
			// parameter or the lookup fails.
			ReduceSumSb reduceSum = new ReduceSumSb(origNode.getTag(),input, dimsList, keepDims /*keepDims*/, expIn, expOut, expNF, normFactor, nofElementsSum, nofVectorsSum, unsigned, funcName, origNode.getSimdIdx(), origNode.getParamData("simdInLogicSize").getInt());
			reduceSum.setMemConstraintsIdx(origNode.getMemConstraintsIdx());
			// The output shape is computed from the constructor arguments before setParamData
			// copies the original node's full parameter set over the new node.
			reduceSum.calcOutputShape();
			reduceSum.setParamData(origNode.getParams());
			NodeGraph sg = new NodeGraph();
			sg.addNode(reduceSum);
			// Maps the new node's ports to the original port names, so the replacer can reconnect
			// the old edges to the ReduceSumSb.
			portMap.put(reduceSum.getInPortName(), new Tuple2<Node, String>(reduceSum, origNode.getInPortName()));
			portMap.put(reduceSum.getOutPortName(), new Tuple2<Node, String>(reduceSum, origNode.getOutPortName()));
			
			NodeReplacer replaceNode = new NodeReplacer();
			replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);
		}
		return inGraph;
	}

}
