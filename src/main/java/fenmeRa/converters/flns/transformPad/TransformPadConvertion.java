/*
 * Replaces each CopySizeConstriansSb box in a graph with a CopyZpSb that copies the input with
 * zero padding, then reruns shape inference. The box's pre-pad and post-pad lists are cut down to
 * their positive parts. A per-dim flag marks dims whose exp shape differs between input and
 * output. replaceAll finds all boxes first, then feeds the graph returned by each replaceOne into
 * the next call.
 */
package fenmeRa.converters.flns.transformPad;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.Calc;
import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Triplet;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class TransformPadConvertion extends ConverterStage {

	public TransformPadConvertion() {
		super("TransformPadConvertion");
	}

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		NodeGraph outGraph = null;
		outGraph = replaceAll(inGraph);
		writeOutGraph(outGraph);
		return outGraph;
	}
	public static NodeGraph replaceAll(NodeGraph inGraph) {
		TestOptions.getInstance().logger.info("Starting Conversion of TransformPad Fln");
		NodeGraph outGraph = new NodeGraph(inGraph);
		
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, CopySizeConstriansSb.class.getSimpleName());
		for (int idx=0; idx<foundTags.size(); idx++){
			// Each node is looked up by tag in the current graph, because replaceOne returns the
			// graph to use next.
			CopySizeConstriansSb curNode = (CopySizeConstriansSb)outGraph.getNodeByTag(foundTags.get(idx));
			outGraph = replaceOne(outGraph, curNode);
		}
		return outGraph;
	}

	public static NodeGraph replaceOne(NodeGraph inGraph, CopySizeConstriansSb origNode) {
		List<Integer> padBefore = origNode.getParamData("prePadAfter").getIntList();
		List<Integer> padAfter = origNode.getParamData("postPadAfter").getIntList();
		SbData ifmap = origNode.getInPortData(0);
		SbData ofmap = origNode.getOutPortData();
		NodeGraph sg = new NodeGraph();
		/*modify paddig when pad number <0*/
		Triplet<List<Integer>, List<Integer>, List<Boolean>> padParams =
				getPaddingParams(ifmap.getExp().getDimSizes(), ofmap.getExp().getDimSizes(), padBefore, padAfter);
		List<Integer> padBeforeUsed = padParams.getFirst();
		List<Integer> padAfterUsed = padParams.getSecond();
		List<Boolean> padExpFlag = padParams.getThird();
		CopyZpSb copyZpSb = new CopyZpSb("copy",padBeforeUsed, padAfterUsed, padExpFlag, ifmap);
		copyZpSb.setMemConstraintsIdx(1);
		sg.addNode(copyZpSb);

		Map<String, Tuple2<Node,String>> portMap = new LinkedHashMap<>();
		// The map ties the old box's input and output port names to the CopyZpSb ports, so the
		// replacer can reconnect the neighbours of the removed box.
		portMap.put(origNode.getInPortName(0), new Tuple2<Node, String>(copyZpSb, CopyZpSb.inPort));
		portMap.put(origNode.getOutPortName(), new Tuple2<Node, String>(copyZpSb, CopyZpSb.outPort));
		
		NodeReplacer replaceNode = new NodeReplacer();
		NodeGraph newGraph = replaceNode.exec(inGraph,origNode,sg, portMap);
		NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
		return inferedGraph;
	}
	
	/**
	 * Negative pad entries become 0 and positive ones are kept. E.g. a dim with padBefore -2 and
	 * padAfter 3 gets before 0 and after 3.
	 */
	private static Triplet<List<Integer>, List<Integer>, List<Boolean>>  getPaddingParams(List<Integer> inExpShape,
			List<Integer>outExpShape, List<Integer> padBefore, List<Integer> padAfter) {
		int nofDims= padBefore.size();
		List<Integer> padBeforeCalc = Calc.getConstList(nofDims, 0);
		List<Integer> padAfterCalc =  Calc.getConstList(nofDims, 0);
		List<Boolean>  padExpFlag = Calc.getConstList(nofDims, false);
		for (int idx = 0; idx<nofDims;idx++) {
			int curPadBefore = padBefore.get(idx);
			if (curPadBefore>0) {
				padBeforeCalc.set(idx, curPadBefore);
			}	
			int curPadAfter = padAfter.get(idx);
			if (curPadAfter>0) {
				padAfterCalc.set(idx, curPadAfter);
			}
			// intValue makes this a comparison of values; != on two Integer objects would compare
			// references.
			if (inExpShape.get(idx).intValue()!=outExpShape.get(idx).intValue())
				padExpFlag.set(idx, true);
		}
		return new Triplet<List<Integer>, List<Integer>, List<Boolean>> (padBeforeCalc,padAfterCalc,padExpFlag);
	}

	private static List<Integer> getSliceOffset(List<Integer> padBefore) {
		int nofDims= padBefore.size();
		List<Integer> sliceOffset = Calc.getConstList(nofDims, 0);
		for (int idx = 0; idx<nofDims;idx++) {
			int curPadBefore = padBefore.get(idx);
			if (curPadBefore<0) {
				sliceOffset.set(idx, curPadBefore);
			}	
		}
		return sliceOffset;
	}
}
