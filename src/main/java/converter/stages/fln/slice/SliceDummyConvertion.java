/*
 * Replaces each FlnSb slice node with a CopySizeConstriansSb that carries the original slice and
 * pad params. When the input has two dims and a mask is computed, a MaskSubTensorForBigConvertorSb
 * is added after it. exec writes the graph out before and after calling replaceAll. replaceAll
 * runs replaceOne for every FlnSb tag, passing each returned graph into the next call. replaceOne
 * finds the slice dim with getSliceIdx and the pad dim, builds a subgraph, maps the original ifmap
 * and ofmap ports onto it, swaps it in with NodeReplacer and reruns shape inference.
 */
package converter.stages.fln.slice;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.MaskSubTensorForBigConvertorSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.general.InferenceSb;
import converter.stages.sb.general.SimdAddZpConvert;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.SliceL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class SliceDummyConvertion extends ConverterStage {

	/**
	 * Compared with the result of SimdAddZpConvert.calcMask; when they are equal, no mask node is
	 * inserted.
	 */
	private static final int NoMask = -1;
	/**
	 * Creates new convertor replacing Slice FLN logic with first dim slicing logic
	 */
	protected SliceDummyConvertion() {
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

		// The loop works on a copy, and each replaceOne returns a new graph, so outGraph is
		// reassigned and the next tag is looked up in the latest graph.
		NodeGraph outGraph = new NodeGraph(inGraph);
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
		for (String tag : foundTags) {
			FlnSb curNode = (FlnSb) outGraph.getNodeByTag(tag);
			outGraph = replaceOne(outGraph, curNode);
		}
		return outGraph;
	}

	
	/**
	 * Puts every dim index except the slice dim and the pad dim into one list, which becomes the
	 * single entry of the outer list. Example: 4 dims, dimIdx 1, padIdx 3 gives [[0, 2]]; an index
	 * of -1 excludes nothing.
	 */
	private List<List<Integer>> getListOfUnitableDims(Shape inDims, int dimIdx, int padIdx, int simdIdx) {
		List<Integer> unitableList = new ArrayList<Integer>();

		for (int i = 0 ; i < inDims.getNumOfDim() ; i++) {
			if (i == dimIdx || i == padIdx ) continue;
			unitableList.add(i);
		}

		List<List<Integer>> listOfUnitableDims = new ArrayList<>();
		listOfUnitableDims.add(unitableList);
		return listOfUnitableDims;		
	}

	/**
	 * With exactly 2 dims every index is listed; otherwise the slice and pad dims are skipped.
	 * Example: 3 dims, dimIdx 1, padIdx 2 gives [0]; 2 dims, dimIdx 1 gives [0, 1].
	 */
	private List<Integer> getListOfSliceableDims(Shape inDims, int dimIdx, int padIdx) {
		List<Integer> sliceableList = new ArrayList<Integer>();
		boolean sliceOneDim = inDims.getNumOfDim() == 2;
		
		for (int i = 0 ; i < inDims.getNumOfDim() ; i++) {
			if (i == dimIdx || i == padIdx) {
				if (sliceOneDim) {
					// with 2 dims every dim is sliceable
					sliceableList.add(i);
				}
				continue;
			}
			sliceableList.add(i);
		}
		return sliceableList;		
	}

	/**
	 * Picks the slice dim by priority: the first dim with a nonzero offset, else the first with an
	 * increment other than 1, else the first whose length is below the input size, else -1 when
	 * nothing is sliced. Example: offset [0,0,2] and inc [1,3,1] give 2, because offsets are
	 * checked before increments. inShape needs at least as many entries as sliceLength.
	 */
	public static int getSliceIdx(List<Integer> sliceOffset, List<Integer> sliceInc, List<Integer> sliceLength, 
			List<Integer> inShape) {
		for (int i = 0 ; i < sliceOffset.size() ; i++) {
			int offset = sliceOffset.get(i);
			if (offset != 0) {
				return i;
			}
		}
		for (int i = 0 ; i < sliceInc.size() ; i++) {
			int inc = sliceInc.get(i);
			if (inc != 1) {
				return i;
			}
		}
		for (int i = 0 ; i < sliceLength.size() ; i++) {
			int len = sliceLength.get(i);
			if (len < inShape.get(i)) {
				return i;
			}
		}

		return -1;
	}
	
	/**
	 * Replaces a single slice Fln
	 * @param inGraph - input graph of the transform
	 * @param origNode - original Node that needs to be replaces
	 * @return InGraph with origNode replaced with Slice logic
	 */
	public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {
		NodeGraph sg = new NodeGraph();
		SbData input = (SbData) origNode.getPortData(SliceL2P.ifmapName);
		SbData output = (SbData) origNode.getPortData(SliceL2P.ofmapName);
		

		CopySizeConstriansSb sizeConstrainsb = new CopySizeConstriansSb("sizeConstrainsb", 
				origNode.getParamData("prePadAfter").getIntList(),
				origNode.getParamData("postPadAfter").getIntList(),
				origNode.getParamData("sliceOffset").getIntList(),
				origNode.getParamData("sliceInc").getIntList(),
				origNode.getParamData("sliceLength").getIntList(),
				input, true, true);

		// Copies every FlnSb param onto the new node, so later stages that read oneDFlag and the
		// slice lists from CopySizeConstriansSb find them there.
		sizeConstrainsb.setParamData(origNode.getParams());
		sizeConstrainsb.setInputShapeBeforeSlices(input.mant.getDimSizes());
		sizeConstrainsb.setOutputShapeBeforeSlices(output.mant.getDimSizes());
		sizeConstrainsb.setIsOneDim(origNode.getParamData("oneDFlag").getBoolean());
		
		for (String paramName : origNode.getParams().keySet()) {
			sizeConstrainsb.setParamData(paramName, origNode.getParamData(paramName));
		}
		// calculate IdxDim
		int dimIdx = getSliceIdx(origNode.getParamData("sliceOffset").getIntList(),
									origNode.getParamData("sliceInc").getIntList(),
									origNode.getParamData("sliceLength").getIntList(),
									input.getMant().getDimSizes());
		sizeConstrainsb.setParamData("postPadAfter", origNode.getParamData("postPadAfter"));
		sizeConstrainsb.setParamData("prePadAfter", origNode.getParamData("prePadAfter"));

		int padIdx = SliceFlnSliceAndConcatParams.getPadIdx(sizeConstrainsb);
		int simdIdx = origNode.getParamData("simdInIdx").getInt() + 1;
		sizeConstrainsb.setListOfUnitableDims(getListOfUnitableDims(input.mant, dimIdx, padIdx, simdIdx));
		// A one-dim slice gets an empty sliceable list, so no dim is marked for slicing.
		if (origNode.getParamData("oneDFlag").getBoolean()) {
			sizeConstrainsb.setListOfSliceableDims(Arrays.asList());
		} else {
			sizeConstrainsb.setListOfSliceableDims(getListOfSliceableDims(input.mant, dimIdx, padIdx));
		}
		sg.addNode(sizeConstrainsb);

		//adding mask for the remainder of the last simd vector
		int simdSize = input.getMant().getDimSizes(0);
		List<Integer> origInShape = origNode.getParamData("simdInPhySize").getIntList();
		int origDimSizeInSimd = origInShape.get(0);
		
		// This covers the remainder of the last SIMD vector. With simdSize 16 and simdInPhySize[0]
		// 20, 20 % 16 = 4, so calcMask receives 12. A size of 32 gives 16 - 0 = 16.
		int maskVal = SimdAddZpConvert.calcMask(simdSize - origDimSizeInSimd % simdSize, simdSize);

		String outDataPort = sizeConstrainsb.getOutPortName(); 
		ShapeBox outShapeBox = sizeConstrainsb;
		

		
		boolean slice1Dim = input.getMant().getNumOfDim() == 2;
		
		// The mask node is added only for 2-dim inputs whose mask differs from NoMask; otherwise
		// the size-constraint node alone produces the output.
		if ((maskVal == NoMask) || !slice1Dim) {

		} else {
			MaskSubTensorForBigConvertorSb maskSubTensorSb = new MaskSubTensorForBigConvertorSb(
					"MaskSubTensor",
					sizeConstrainsb.getOutPortData(), output, maskVal, 1, simdIdx);
			sg.addNode(maskSubTensorSb);
			sg.addEdge(sizeConstrainsb, maskSubTensorSb, new EdgeInfo(sizeConstrainsb.getOutPortName(),
					maskSubTensorSb.getInPortName()));
			// The size-constraint output is pointed at the mask's input data, so the two nodes on
			// the new edge share one data object.
			sizeConstrainsb.setOutPort(sizeConstrainsb.getOutPortName(), maskSubTensorSb.getInPortData(0));

			outDataPort = maskSubTensorSb.getOutPortName(); 
			outShapeBox = maskSubTensorSb;
		}

		
		Map<String, Tuple2<Node, String> > portMap = new LinkedHashMap<String, Tuple2<Node, String>>();


		// The subgraph entry takes the original ifmap data, which lets the replacer reconnect the
		// upstream edge to input port 0.
		sizeConstrainsb.setInPort(sizeConstrainsb.getInPortName(0), 
				(SbData) origNode.getPortData(SliceL2P.ifmapName));
		portMap.put(SliceL2P.ifmapName, new Tuple2<Node, String>(sizeConstrainsb, 
				sizeConstrainsb.getInPortName(0)));

		// Without a mask, the size-constraint node carries the original ofmap data directly. With
		// a mask, the mask node, which was built with output, fills that role.
		if (outShapeBox == sizeConstrainsb) {
			sizeConstrainsb.setOutPort(sizeConstrainsb.getOutPortName(), 
					(SbData) origNode.getPortData(SliceL2P.ofmapName));
		}
		portMap.put(SliceL2P.ofmapName, new Tuple2<Node, String>(outShapeBox, 
				outDataPort));
		
		NodeReplacer replaceNode = new NodeReplacer();
		NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);
		NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);

		return inferedGraph;
		
	}

}
