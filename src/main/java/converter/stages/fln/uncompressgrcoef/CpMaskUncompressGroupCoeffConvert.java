/*
 * Rewrites every group-coefficient uncompress block into copy-mask branches joined by a concat.
 * replaceAll collects the tags of all UncompressGrCoeffSb nodes. For each node, replaceOne builds
 * maxMasks / groupSize branches from one placeholder; each branch does a unite, a masked copy and
 * a split. It then concatenates the branches along the node's mask concat dimension, unites the
 * result, swaps the subgraph in through a port map and reruns shape inference. getMask supplies
 * one mask word per branch.
 */
package converter.stages.fln.uncompressgrcoef;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.CopyMaskForGrSb;
import converter.stages.sb.blocks.CopyMaskSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SplitDimSb;
import converter.stages.sb.blocks.UncompressGrCoeffSb;
import converter.stages.sb.blocks.UniteDimSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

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

public class CpMaskUncompressGroupCoeffConvert extends ConverterStage{

	/**
	 * Upper bound on the branch count: with group size g there are 8 / g branches, for example 8
	 * for g=1 and 1 for g=8.
	 */
	private static final int maxMasks = 8;
	private static final int minMasks = 1;
	public CpMaskUncompressGroupCoeffConvert() {
		super("CpMaskUncompressGroupCoeffConvert");
	}
	
	@Override
	public NodeGraph exec(NodeGraph inGraph){
		
		writeInGraph(inGraph);
		NodeGraph outGraph = replaceAll(inGraph);
		writeOutGraph(outGraph);
		
		return outGraph;
	}
	
	/**
	 * Tags are gathered once, before any replacement. Each node is then looked up by tag in the
	 * graph returned by the previous replaceOne, because every replacement produces a new graph.
	 */
	public static NodeGraph replaceAll(NodeGraph inGraph){
		TestOptions.getInstance().logger.info("Starting Conversion of Uncompress Group Coeff");
		NodeGraph outGraph = new NodeGraph(inGraph);
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, UncompressGrCoeffSb.class.getSimpleName());

		for (int idx=0; idx<foundTags.size(); idx++)
		{
			UncompressGrCoeffSb curNode = (UncompressGrCoeffSb) outGraph.getNodeByTag(foundTags.get(idx));
			outGraph = replaceOne(outGraph, curNode);
		}	
		return outGraph;
	}


	public static NodeGraph replaceOne(NodeGraph inGraph, UncompressGrCoeffSb origNode) {
		// get original Inputs/Outputs
		SbData icoef = (SbData) origNode.getPortData(UncompressGrCoeffSb.inPort);
		// get params
		int groupSize = origNode.getGroupSize();
		// Dimension along which the concat below stacks the per-group copies.
		int maskConcatDimAfterSimd = origNode.getmasksConcatDim();
		
		// create the inner subGraph of the computeNode
		NodeGraph sg = new NodeGraph();
		
		// input PlaceHolder
		PlaceHolderSb coeffPh = new PlaceHolderSb("coeffPh", icoef);
		sg.addNode(coeffPh);

		// rep concat 
		int numOfGroups = maxMasks / groupSize;
		ConcatSb concatMasksCopies = new ConcatSb("concatMasks", maskConcatDimAfterSimd, numOfGroups, true);
		sg.addNode(concatMasksCopies);
		
		// Each branch reads the same placeholder output, unites dim 3, copies with the mask at
		// position maskIdx, then splits dim 4 with a left size of 1 before feeding concat input
		// maskIdx.
		for (int maskIdx=0; maskIdx<numOfGroups; maskIdx++) 
		{
			// unite for copy block
			UniteDimSb uniteDimSb = new UniteDimSb("unitDimCForCopy", 3, (SbData)coeffPh.getPortData(PlaceHolderSb.outPort));
			//CopyMask
			CopyMaskForGrSb copyMaskGroupCoef = new CopyMaskForGrSb("CopyMask" + maskIdx, (SbData)uniteDimSb.getPortData(UniteDimSb.outPort), getMask(groupSize).get(maskIdx) , groupSize);
			//split for copy
			SplitDimSb splitDimSb = new SplitDimSb("splitDimCForCopy", 4, 1, (SbData)copyMaskGroupCoef.getPortData(CopyMaskForGrSb.outPort));
			
			// The decompression LUT is optional; it is attached to each copy block only when the
			// original node has a coeffDecompLut parameter.
			if(origNode.getParams().containsKey("coeffDecompLut")) 
			{
				List<Integer> decompression_lut = origNode.getParamData("coeffDecompLut").getIntList();
				copyMaskGroupCoef.setDecompression_lut(decompression_lut);
			}
			
			sg.addNode(uniteDimSb);
			sg.addNode(copyMaskGroupCoef);
			sg.addNode(splitDimSb);

			sg.addEdge(coeffPh, uniteDimSb, new EdgeInfo(PlaceHolderSb.outPort, UniteDimSb.inPort));
			sg.addEdge(uniteDimSb, copyMaskGroupCoef, new EdgeInfo(UniteDimSb.outPort, CopyMaskSb.inPort));
			sg.addEdge(copyMaskGroupCoef, splitDimSb, new EdgeInfo(CopyMaskForGrSb.outPort, SplitDimSb.inPort));
			sg.addEdge(splitDimSb, concatMasksCopies, new EdgeInfo(SplitDimSb.outPort, concatMasksCopies.getInPortNames().get(maskIdx)));
			
			// Besides the edge, the concat input's port data is set here, so that calcOutputShape
			// below can compute the output from the branch shapes.
			concatMasksCopies.setInPort(concatMasksCopies.getInPortName(maskIdx), (SbData)splitDimSb.getPortData(SplitDimSb.outPort));
		}

		
		// Computes the concat output, so its port data is ready when the final unite block is
		// built from it.
		concatMasksCopies.calcOutputShape();
		// unite after concat
		UniteDimSb uniteConcatDimSb = new UniteDimSb("unitDimCForConcat", 3, (SbData)concatMasksCopies.getPortData(ConcatSb.outPort));
		sg.addNode(uniteConcatDimSb);
		sg.addEdge(concatMasksCopies, uniteConcatDimSb, new EdgeInfo(ConcatSb.outPort, UniteDimSb.inPort));
		
		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();
		// Maps the original node's ports onto the subgraph: the input enters at the placeholder
		// and the output leaves from the final unite block.
		portMap.put(UncompressGrCoeffSb.inPort, new Tuple2<Node, String>(coeffPh, PlaceHolderSb.inPort));
		portMap.put(UncompressGrCoeffSb.outPort, new Tuple2<Node, String>(uniteConcatDimSb, UniteDimSb.outPort));
		
		// replace the original node
		NodeReplacer replaceNode = new NodeReplacer();
		NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap);
		
		// shape inference
		NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
		
		return inferedGraph;
	}

	
	/**
	 * Returns one mask word per branch, indexed by maskIdx: 8 entries for group size 1, 4 for 2, 2
	 * for 4 and 1 for 8, matching maxMasks / groupSize. Any other size falls to the single-entry
	 * list.
	 */
	public static List<Integer> getMask(int groupSize){
		
		ArrayList<Integer> maskGr1  = new ArrayList<Integer>(Arrays.asList(0x01010101,0x02020202,0x04040404,0x08080808,
																			0x10101010,0x20202020,0x40404040,0x80808080));
		ArrayList<Integer> maskGr2  = new ArrayList<Integer>(Arrays.asList(0x03030303, 0x0C0C0C0C, 0x30303030, 0xC0C0C0C0));
		ArrayList<Integer> maskGr4  = new ArrayList<Integer>(Arrays.asList(0x0F0F0F0F, 0xF0F0F0F0));
		ArrayList<Integer> maskGr8  = new ArrayList<Integer>(Arrays.asList(0xFFFFFFFF));

		switch (groupSize){
		case 1: return maskGr1;
		case 2: return maskGr2;
		case 4: return maskGr4;
		default: return maskGr8;
		}
	}
	
	/**
	 * Branch count with a floor of minMasks; for example, group size 16 gives max(0, 1) = 1.
	 */
	public static int getMaskSize(int groupSize){
		return Math.max(maxMasks / groupSize, minMasks);		
	}
}
