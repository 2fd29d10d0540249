/*
 * Removes every SliceSb whose input and output shapes are equal by short-circuiting it in the
 * graph it was given. It then runs shape inference over the edited graph and returns the result.
 */
package converter.stages.sb.general;

import converter.stages.sb.blocks.SliceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;

import java.util.List;

import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeShortCircuit;

public class DummySliceRemoval {
	
	public static NodeGraph replaceAll(NodeGraph inGraph){
		TestOptions.getInstance().logger.info("Convertion DummySliceReplacer");
		// The slice type name is taken from a throwaway SliceSb's getNodeType.
		List<String> allSliceTags = FindNode.FindNodeTagsByType(inGraph, (new SliceSb("")).getNodeType());
		for(String sliceTag : allSliceTags){
			SliceSb curSlice = (SliceSb) inGraph.getNodeByTag(sliceTag);
			SbData input = (SbData) curSlice.getPortData(SliceSb.inPort);
			SbData output = (SbData) curSlice.getPortData(SliceSb.outPort);
			if(input.isEqual(output)){
				NodeShortCircuit.execChangeInGraph(inGraph, curSlice);
			}
		}
		NodeGraph inferedGraph = InferenceSb.shapeInference(inGraph);
		return inferedGraph;
	}

}
