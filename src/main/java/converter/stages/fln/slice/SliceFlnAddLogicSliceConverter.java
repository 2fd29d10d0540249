package converter.stages.fln.slice;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

/**
 * For each CopySizeConstriansSb, puts a SliceSb that does the logical slice (positive increments
 * only) in front of a copy of that node.
 */
public class SliceFlnAddLogicSliceConverter extends ConverterStage {
	/**
	 * Creates new convertor replacing Slice FLN logic with first dim slicing logic
	 */
	protected SliceFlnAddLogicSliceConverter() {
		super("SliceConvertion");
	}

	/**
	 * Performs SbGraph transforms that replaces Slice Fln with first dim slicing logic
	 * @param inGraph - assumes that the inGraph contains FlnSb to reshape
	 * @return inGraph with Slice Fln replaced with Slice2P logic
	 */
	@Override
	public NodeGraph exec(NodeGraph inGraph) {

		writeInGraph(inGraph);
		NodeGraph outGraph = replaceAll(inGraph);
		writeOutGraph(outGraph);
		return outGraph;
	}

	/**
	 * Replaces all the Slice2P Fln nodes in inGraph with Slice2P logic
	 */
	public NodeGraph replaceAll(NodeGraph inGraph) {
		TestOptions.getInstance().logger.info("Starting Convertion of Slice2P Fln");

		NodeGraph outGraph = new NodeGraph(inGraph);
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, CopySizeConstriansSb.class.getSimpleName());
		for (String tag : foundTags) {
			CopySizeConstriansSb curNode = (CopySizeConstriansSb) outGraph.getNodeByTag(tag);
			outGraph = replaceOne(outGraph, curNode);
		}
		return outGraph;
	}

	/**
	 * Replaces a single slice Fln
	 * @param inGraph - input graph of the transform
	 * @param origNode - original Node that needs to be replaces
	 * @return InGraph with origNode replaced with Slice logic
	 */
	public NodeGraph replaceOne(NodeGraph inGraph, CopySizeConstriansSb origNode) {
		NodeGraph sg = new NodeGraph();
		SbData input = origNode.getInPortData(0);

		CopySizeConstriansSb newNode = new CopySizeConstriansSb(origNode);
		
		
		// The lists are copied so the edits below leave origNode's params untouched.
		List<Integer> sliceOffsetLogic = new ArrayList<>(origNode.getParamData("sliceOffset").getIntList());
		List<Integer> sliceIncLogic = new ArrayList<>(origNode.getParamData("sliceInc").getIntList());
		List<Integer> sliceLengthLogic = new ArrayList<>(origNode.getParamData("sliceLength").getIntList());

		List<Boolean> negativeInc = isNegativeInc(sliceIncLogic);

		if (!origNode.getParamData("oneDFlag").getBoolean()) {
			if (negativeInc.contains(true)) {		
				// A negative inc becomes a positive-inc slice over the same elements, starting at
				// the last one. Example: offset 9, inc -2, length 4 reads 9,7,5,3, giving offset
				// 3, inc 2.
				for (int i = 0 ; i < negativeInc.size() ; i++) {
					if (negativeInc.get(i)) { 
						int offset = sliceOffsetLogic.get(i);
						int inc = sliceIncLogic.get(i);
						int length = sliceLengthLogic.get(i);
						
						int updateOffset = offset + inc * (length - 1);
						sliceOffsetLogic.set(i, updateOffset);
						sliceIncLogic.set(i, -inc);
					}
				}
			}


		} else {
			// The one-dim case rewrites dim 1 only, in whole SIMD vectors of size simdSize (input
			// dim 0). Example: simdSize 16, offset 20, inc 1, length 30 gives offsetInFirstVector
			// 4, vector offset 1, and length ceil(34/16) = 3 vectors.
			int simdSize = origNode.getInPortData(0).getMant().getDimSizes(0);
			// note: we treat special the slice idx dim
			//1. in the slice idx dim, we slice a multiple of the simdSize, or a little more if offset+inc*length > simdSize
			//2. if inc < 0, then the offset of the slice dim is simply offset + inc*(length-1)
			int offsetInFirstVector = 0;
			// The negative-inc test covers all dims, but only dim 1 is used. Example: offset 40,
			// inc -2, length 5 starts at 32, which is vector 2 with an in-vector offset of 0.
			if (negativeInc.contains(true)) { 
				offsetInFirstVector = (sliceOffsetLogic.get(1) + sliceIncLogic.get(1) * 
						(sliceLengthLogic.get(1) - 1)) % simdSize;
				
				sliceOffsetLogic.set(1, (sliceOffsetLogic.get(1) + sliceIncLogic.get(1) * 
						(sliceLengthLogic.get(1) - 1)) / simdSize);
			}
			else {
				offsetInFirstVector = sliceOffsetLogic.get(1) % simdSize;
				sliceOffsetLogic.set(1, sliceOffsetLogic.get(1) / simdSize);
			}
			
			int sliceLengthOutToIn = (sliceLengthLogic.get(1) - 1) * Math.abs(sliceIncLogic.get(1)) + 1;   // +1 since the slice length regards to inc so we calculate it as inc = 1
			sliceLengthLogic.set(1, 
					(int)Math.ceil((sliceLengthOutToIn + offsetInFirstVector) / (double)simdSize));
			sliceIncLogic.set(1, 1);
		}

		SliceSb sliceIn = new SliceSb("sliceIn", sliceOffsetLogic, sliceIncLogic, sliceLengthLogic, input);
		sg.addNode(sliceIn);

		newNode.setInPort(newNode.getInPortName(0), (SbData) sliceIn.getPortData(SliceSb.outPort));

		// The copied node keeps the original inc and length. With no negative inc, its offset
		// becomes the position inside the first sliced vector.
		if (origNode.getParamData("oneDFlag").getBoolean()) {
			List<Integer> sliceOffsetList = new ArrayList<>(origNode.getParamData("sliceOffset").getIntList());
			List<Integer> sliceIncOrig = origNode.getParamData("sliceInc").getIntList();
			List<Integer> sliceLengthList = new ArrayList<>(origNode.getParamData("sliceLength").getIntList());
			int simdSize = origNode.getInPortData(0).getMant().getDimSizes(0);
			
			if (!negativeInc.contains(true)) {
				sliceOffsetList.set(1, sliceOffsetList.get(1) % simdSize);
			}
			
			newNode.setParamData("sliceLength", sliceLengthList);
			newNode.setParamData("sliceInc", sliceIncOrig);
			newNode.setParamData("sliceOffset", sliceOffsetList);
			
		}

		// The output shape must be recomputed after the params change and before the node joins
		// the subgraph.
		newNode.calcOutputShape();
		sg.addNode(newNode);

		sg.addEdge(sliceIn, newNode, new EdgeInfo(SliceSb.outPort,
				newNode.getInPortName(0)));

		Map<String, Tuple2<Node, String> > portMap = new LinkedHashMap<String, Tuple2<Node,String>>();
		// The outer input now feeds the SliceSb, and the outer output comes from the copied node.
		portMap.put(origNode.getInPortName(0), new Tuple2<Node, String>(sliceIn, SliceSb.inPort));
		portMap.put(origNode.getOutPortName(0), new Tuple2<Node, String>(newNode, origNode.getOutPortName()));

		NodeReplacer replaceNode = new NodeReplacer();
		NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap);
		NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);

		return inferedGraph;
	}

	/**
	 * Returns one flag per entry, in the same order. An inc of 0 counts as non-negative.
	 */
	private static List<Boolean> isNegativeInc(List<Integer> sliceInc) { //TODO: move somwhere else
		List<Boolean> negativeInc = new ArrayList<>();
		for (int i = 0 ; i < sliceInc.size() ; i++) {
			if (sliceInc.get(i) < 0) {
				negativeInc.add(true);
			} else {
				negativeInc.add(false);
			}
		}
		return negativeInc;
	}
}
