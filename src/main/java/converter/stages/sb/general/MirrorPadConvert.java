/*
 * Replaces each MirrorPadSb with a subgraph that concatenates three parts along the padded
 * dimension: a copy of the leading prePad elements of the input, the input itself, and a copy of
 * its trailing postPad elements. replaceOne builds that subgraph around a placeholder for the
 * input, swaps it in with NodeReplacer and re-runs shape inference. replaceAll applies it to every
 * MirrorPadSb, and exec also writes the graphs before and after.
 */
package converter.stages.sb.general;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.blocks.MirrorPadSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ShapeBox;

import dsp.common.Calc;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;
import services.graph.replacer.NodeShortCircuit;

public class MirrorPadConvert  extends ConverterStage{

	public MirrorPadConvert() {
		super(MirrorPadConvert.class.getSimpleName());
	}
	
	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		NodeGraph outGraph =  replaceAll(inGraph);
		writeOutGraph(outGraph);
		return outGraph;
	}
	
	
	public static NodeGraph replaceAll(NodeGraph inGraph) {
		TestOptions.getInstance().logger.info("Starting Conversion of MirrorPadConvert");
		NodeGraph outGraph = new NodeGraph(inGraph);

		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, (new MirrorPadSb("")).getNodeType());
		for(int idx = 0; idx < foundTags.size(); idx++){
			// Fetched by tag from the current graph, because each replaceOne returns a new graph.
			MirrorPadSb curNode = (MirrorPadSb) outGraph.getNodeByTag(foundTags.get(idx));
			outGraph = replaceOne(outGraph, curNode);
		}
		return outGraph;
	}


	public static NodeGraph replaceOne(NodeGraph inGraph, MirrorPadSb origNode) {
		SbData ifmap = (SbData) origNode.getPortData(MirrorPadSb.inPort);
		int dimIdx = origNode.getDimIdx();
		int prePad  = origNode.getPrePad();
		int postPad  = origNode.getPostPad();
		boolean inPlace = origNode.getInPlace();
		int middleSize = ifmap.getDimSizes(dimIdx);
		int nofDims = ifmap.getNofDim();

		//no padding - short circuit
		if(prePad ==0 && postPad == 0)
			return NodeShortCircuit.exec(inGraph, origNode);

		NodeGraph sg = new NodeGraph();

		PlaceHolderSb ifmapPh  = new PlaceHolderSb("ifmapPh", ifmap);
		sg.addNode(ifmapPh);

		/*
		 * create concat of all parts:
		 * cat_index [0- only if prePad>0] -  pre-Padding
		 * cat_index [1] -  copy of input
		 * cat_index [2- only if postPad>0] -  post-Padding
		 */
		List<Integer> origDimSizes = ifmap.getMant().getDimSizes();
		// Holds the shapes of the concat inputs in order; each pad part copies the input's
		// dimensions, Exp and type, except that dimIdx is set to the pad width. E.g. size 10 with
		// prePad 2 and postPad 3 gives 2, 10 and 3, so 15 in all.
		List<SbData> concatInSizes = new ArrayList<SbData>();

		// compute cat_index 0 input size
		if(prePad>0){
			List<Integer> newDimSizes = new ArrayList<Integer>(origDimSizes);
			newDimSizes.set(dimIdx, prePad);
			SbData afterPrePad = new SbData(new Shape(newDimSizes), ifmap.getExp(), ifmap.getType());
			concatInSizes.add(afterPrePad);
		}
		// compute cat_index 1 input size
		concatInSizes.add(ifmap);

		// compute cat_index 2 input size
		if(postPad>0){
			List<Integer> newDimSizes = new ArrayList<Integer>(origDimSizes);
			newDimSizes.set(dimIdx, postPad);
			SbData afterPostPad = new SbData(new Shape(newDimSizes), ifmap.getExp(), ifmap.getType());
			concatInSizes.add(afterPostPad);
		}


		// Tracks the next free concat input, since the middle part lands on input 0 when there is
		// no pre pad and on input 1 otherwise.
		int concatNextIdx = 0;
		ConcatSb concatSb = new ConcatSb("concatMirror", dimIdx, concatInSizes.size(), concatInSizes, false);
		sg.addNode(concatSb);

		// Copies a block starting at offset 0 with increment 1, prePad long along dimIdx and full
		// size in every other dimension.
		if(prePad>0){	
			// copy pre padding
			List<Integer> offset = Calc.getConstList(nofDims, 0);
			List<Integer> inc  = Calc.getConstList(nofDims, 1);
			List<Integer> length = new ArrayList<Integer>(origDimSizes);
			length.set(dimIdx, prePad);
			CopyZpSb cpPrePad = new CopyZpSb("cpPrePad", ifmap, offset, inc, length, false);
			cpPrePad.setMemConstraintsIdx(1);
			sg.addNode(cpPrePad);
			sg.addEdge(ifmapPh, cpPrePad, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
			sg.addEdge(cpPrePad, concatSb, new EdgeInfo(CopyZpSb.outPort, concatSb.getInPortName(concatNextIdx)));
			concatNextIdx++;
		}

		//copy middle part
		ShapeBox middleNode = ifmapPh;
		String middlePortName = PlaceHolderSb.outPort;
		// In place, the placeholder output feeds the concat directly; otherwise a CopyZpSb of the
		// whole input sits between them.
		if(!inPlace){
			CopyZpSb cpMiddle = new CopyZpSb("cpMiddle", ifmap);
			cpMiddle.setMemConstraintsIdx(1);
			sg.addNode(cpMiddle);
			sg.addEdge(ifmapPh, cpMiddle, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
			middleNode = cpMiddle;
			middlePortName = CopyZpSb.outPort;
		}
		sg.addEdge(middleNode, concatSb, new EdgeInfo(middlePortName, concatSb.getInPortName(concatNextIdx)));
		concatNextIdx++;


		if(postPad>0){
			// copy post padding
			List<Integer> offset = Calc.getConstList(nofDims, 0);
			// Starts postPad before the end so that the last elements are copied; in the example
			// above the offset is 10 - 3 = 7 with length 3.
			offset.set(dimIdx, middleSize - postPad);
			List<Integer> inc  = Calc.getConstList(nofDims, 1);
			List<Integer> length = new ArrayList<Integer>(origDimSizes);
			length.set(dimIdx, postPad);
			CopyZpSb cpPostPad = new CopyZpSb("cpPostPad", ifmap, offset, inc, length, false);
			cpPostPad.setMemConstraintsIdx(1);
			sg.addNode(cpPostPad);
			sg.addEdge(ifmapPh, cpPostPad, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
			sg.addEdge(cpPostPad, concatSb, new EdgeInfo(CopyZpSb.outPort, concatSb.getInPortName(concatNextIdx)));
		}

		// Maps the MirrorPadSb's ports onto the subgraph: its input to the placeholder's input and
		// its output to the concat's output.
		Map<String,Tuple2<Node,String>> portMap = new HashMap<String, Tuple2<Node,String>>();
		portMap.put(MirrorPadSb.inPort, new Tuple2(ifmapPh, PlaceHolderSb.inPort));
		portMap.put(MirrorPadSb.outPort, new Tuple2(concatSb, ConcatSb.outPort));

		NodeReplacer replaceNode = new NodeReplacer();
		NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);
		
		NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
		return inferedGraph;
	}
}
