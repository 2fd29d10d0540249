/*
 * Replaces each FlnSb node with a per-channel-group subgraph. A placeholder feeds one slice per
 * index of dimension 3, each slice feeds a single-channel bilinear resize node with the FlnSb's
 * resize parameters, and a concat on dimension 3 joins the results back in channel order.
 * replaceAll collects the matching tags first and then rewrites the nodes one at a time.
 * replaceOne builds the subgraph, maps the original ports onto it, splices it in with NodeReplacer
 * and reruns shape inference on the result.
 */
package converter.stages.fln.resizebilinearfln;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ResizeBilinear1ChSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ResizeBilinearL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class SplitChannels extends ConverterStage {

	public SplitChannels() {
		super("SplitChannels");
	}

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		NodeGraph outGraph = replaceAll(inGraph);
		writeOutGraph(outGraph);
		return outGraph;
	}

	/****************************************************************************************/
	/****************************** Replace All FlnSb nodes by a subgraph ********************/
	/****************************************************************************************/
	public static NodeGraph replaceAll(NodeGraph inGraph) {
		TestOptions.getInstance().logger.info("Splitting ifmap into channels");
		NodeGraph outGraph = new NodeGraph(inGraph);
		// Tags are gathered once up front, and each node is then looked up by tag in the latest
		// outGraph, because every replaceOne call returns a new graph.
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
		for (int idx = 0; idx < foundTags.size(); idx++) {
			FlnSb curNode = (FlnSb) outGraph.getNodeByTag(foundTags.get(idx));
			outGraph = replaceOne(outGraph, curNode);
		}

		return outGraph;

	}

	public static NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {
		SbData ifmap = ((SbData) origNode.getPortData(ResizeBilinearL2P.inputName));
		// The ifmap dimensions are read as simd, height, width and input-channel groups, in that
		// order.
		int ifmapSimd = ifmap.getDimSizes(0);
		int ifmapHeight = ifmap.getDimSizes(1);
		int ifmapWidth = ifmap.getDimSizes(2);
		int ifmapNofIchGrp = ifmap.getDimSizes(3);
		// newH feeds nItemsOutX and newW feeds nItemsOutY, so X follows height (dim 1) and Y
		// follows width (dim 2), matching how SplitTiles pairs them.
		int nItemsOutX = origNode.getParamData("newH").getInt();
		int nItemsOutY = origNode.getParamData("newW").getInt();

		boolean mode8Bit = origNode.getParamData("mode8Bit").getBoolean();
		int expIn = origNode.getParamData("expIn").getInt();
		int expOut = origNode.getParamData("expOut").getInt();
		boolean halfPixelCenter = origNode.getParamData("halfPixelCenter").getBoolean();
		int originalH = origNode.getParamData("originalH").getInt();
		int originalW = origNode.getParamData("originalW").getInt();
		boolean modeNearest = origNode.getParamData("modeNearest").getBoolean();

		NodeGraph sg = new NodeGraph();
		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

		PlaceHolderSb placeHolderSb = new PlaceHolderSb("ifmapPH", ifmap);
		sg.addNode(placeHolderSb);
		portMap.put(ResizeBilinearL2P.inputName, new Tuple2<Node, String>(placeHolderSb,
				PlaceHolderSb.inPort));

		List<ShapeBox> resizeBilinearList = new ArrayList<>();
		// Concat on axis 3 with one input port per channel group, named input0 to inputN-1 and
		// filled in the loop below; with zero groups the loop adds nothing and the concat has no
		// inputs.
		ConcatSb concatSb = new ConcatSb("ConcatChannels", 3, ifmapNofIchGrp, false);
		sg.addNode(concatSb);

		for (int c = 0; c < ifmapNofIchGrp; c++) {
			String ifmapSliceTag = "ifmapSliceC" + c;

			// For an ifmap of shape (simd, 8, 8, 4) and c = 2, the slice takes offset (0,0,0,2)
			// and length (simd,8,8,1), which is only the third channel group.
			Shape ifmapOffset = Shape.of(0, 0, 0, c);
			Shape ifmapInc = Shape.of(1, 1, 1, 1);
			Shape ifmapLength = Shape.of(ifmapSimd, ifmapHeight, ifmapWidth, 1);

			SliceSb sliceSb = new SliceSb(ifmapSliceTag, ifmapOffset, ifmapInc, ifmapLength, ifmap);
			sg.addNode(sliceSb);

			sg.addEdge(placeHolderSb, sliceSb,
					new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

			// Each resize node takes the slice's output data as its input description, so it sees
			// a single-channel shape.
			ResizeBilinear1ChSb resizeBilinear1ChSb = new ResizeBilinear1ChSb("ResizeBilinearC" + c,
					(SbData) sliceSb.getPortData(SliceSb.outPort), nItemsOutX, nItemsOutY,
					mode8Bit, expIn, expOut, halfPixelCenter, originalH, originalW, modeNearest);
			sg.addNode(resizeBilinear1ChSb);

			sg.addEdge(sliceSb, resizeBilinear1ChSb,
					new EdgeInfo(SliceSb.outPort, ResizeBilinear1ChSb.inPort));

			resizeBilinearList.add(resizeBilinear1ChSb);
			// The node just added is list entry c, so concat input c receives channel c and the
			// original channel order is kept.
			sg.addEdge(resizeBilinearList.get(c), concatSb,
					new EdgeInfo(ResizeBilinear1ChSb.outPort, "input" + c));
		}

		// Keys are the original node's port names, and values are the inner node and port that
		// take over: the input goes to the placeholder and the output comes from the concat.
		portMap.put(ResizeBilinearL2P.outputName, new Tuple2<Node, String>(concatSb,
				ConcatSb.outPort));

		NodeReplacer replaceNode = new NodeReplacer();
		NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap);

		// Shape inference runs on the whole spliced graph so the new nodes get their port shapes.
		NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
		return inferedGraph;
	}
}
