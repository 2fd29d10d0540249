package fenmeRa.converters.flns.reshape;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.MaskSubTensorSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ReshapeSb;
import converter.stages.sb.blocks.SimdAddZpSb;
import converter.stages.sb.blocks.SimdRemoveZpSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.InferenceSb;
import converter.stages.sb.general.SimdAddZpConvert;
import converter.stages.sb.general.maskSubTensor.MaskSubTensorConvert;

import dsp.common.Calc;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ReshapeL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class ReshapeConvertion extends ConverterStage {
	private static final int OnlyOneDimOutput = 2;
	private static final int NoMask = -1;; // indicate no mask required mask.
	public ReshapeConvertion() {
		super("ReshapeConvertion");
	}

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		 writeInGraph(inGraph);
		 NodeGraph outGraph = replaceAll(inGraph);
		 writeOutGraph(outGraph);
		 return outGraph;
	}

	/*******************************************************************
	 * replace Fln by Sb.
	 * @pre inGraph input stage is on or more Fln
	 *******************************************************************/
	public static NodeGraph replaceAll(NodeGraph inGraph) {
		TestOptions.getInstance().logger.info("Starting Conversion of Reshape");
		TestOptions.getInstance().logger.info("------------------------------");

		NodeGraph outGraph = new NodeGraph(inGraph);
		List<String> foundTags =  FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
		for (int idx = 0; idx < foundTags.size(); idx++) {
			FlnSb curNode = (FlnSb) outGraph.getNodeByTag(foundTags.get(idx));
			outGraph = replaceOne(outGraph, curNode);
			ConverterStage converterStage = new ConverterStage("outGraphAfterMaskSubTensor_genSbGraph");
			// Runs after every replacement, so MaskSubTensor nodes added by one replaceOne are
			// expanded before the next Fln is handled.
			outGraph = converterStage.execStep(new MaskSubTensorConvert(), outGraph);
		}
		return outGraph;
	}

	
	/***********************************************
	 * generate a subgraph (inner hierarchy) that represent the @dstNode behavior.
	 * complexity we example 3D scenario.
	 * Algo:
	 * 		1. remove padding according to channel####  (simdRemoveZpSb) . 
	 * 		2. reshape to match reshape output shape (lets call it simdAxisLogicSize.).
	 * 				- Note that if simdAxisLogicSize does not fully divide by elementPerVec
	 * 				  then a oversize vector was placed.
	 * 		3. add zp to match [simdAxisLogicSize - elementsPerVec * [simdAxisLogicSize  / elementsPerVec]]
	 * 				this padding is required for cases of simdAxisLogicSize  is not fully divide  by elementPerVec 
	 * 		4. reshape before final copy: remove padding and reshape tensor to dst shape. in case that original tesnor is not 2D,3D, 4D tensor.
	 * 		5. final copy implement the final copy and generate the padded tensor.
	 **************************************************/

	public static NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {
		// deduce flags
		SbData ifmap = (SbData) origNode.getPortData(ReshapeL2P.ifmapName);
		SbData ofmap = (SbData) origNode.getPortData(ReshapeL2P.ofmapName);
		Integer nChannelBeforePadIn = origNode.getParamData("nChannelBeforePadIn").getInt();
		Integer sizeOflLastDimOut = origNode.getParamData("sizeOflLastDimOut").getInt();
		int inSimdPhyIdx = origNode.getParamData("inSimdIdx").getInt() + 1; //ignor first index.
		int simdPhyIdx = origNode.getParamData("outSimdIdx").getInt();
		// The vector width is read from dim 0 of the input mant shape. The reshapes below keep the
		// element lanes in dim 0.
		Integer elementsPerVec = ifmap.getMant().getDimSizes(0);

		// inner nodes:
		SimdRemoveZpSb simdRemoveZp= new SimdRemoveZpSb("simdRemoveZp");
		ReshapeSb reshapeInsteadRmZp = new ReshapeSb("reshapeInsteadRmZp");
		int dim0OutWithoutZp  = origNode.getParamData("simdAxisLogicSize").getInt();
		List<Integer> finalShape = new ArrayList<>(ofmap.getMant().getDimSizes());
		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>(); // maps the original port names to the subgraph node and port.
		NodeGraph sg = new NodeGraph();
		CopyZpSb copyEndShape;
		boolean needToRemoveZp;
		
		// remove the leading ones considering the SIMD physical Idx.
		List<Integer> mantDimSizesforAnyientReshap = getShapeNoLeadingOnes(ifmap.getMant().getDimSizes(), inSimdPhyIdx);
		// The reshape drops only size-1 dims, so the total size is unchanged. The subgraph entry
		// is this reshape, not the placeholder (see the ifmap port map below).
		ReshapeSb reshapeRemoveLeadingOnes = new ReshapeSb("reshapeRemoveLeadingOnes", ifmap, mantDimSizesforAnyientReshap);
		sg.addNode(reshapeRemoveLeadingOnes);

		// add place holder to separate between the subgraph and non subgraph.
		PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", (SbData)reshapeRemoveLeadingOnes.getPortData(ReshapeSb.outPort));
		sg.addNode(ifmapPh);
		sg.addEdge(reshapeRemoveLeadingOnes, ifmapPh, new EdgeInfo(ReshapeSb.outPort, PlaceHolderSb.inPort));

		// Padding exists only when the channel count is not a multiple of the vector width. For
		// example, 20 channels with 16 per vector are stored in 32 lanes, so 12 lanes must be
		// removed.
		needToRemoveZp = (nChannelBeforePadIn % elementsPerVec != 0);
		if(!needToRemoveZp) {  // no need to remove zp
			// if nChannelBeforePadIn divides without 0 do reshape only
			int totalSizeOut = ((SbData)ifmapPh.getPortData(PlaceHolderSb.outPort)).getMant().getTotalSize() / elementsPerVec;
			List<Integer> newShapeFinal = new ArrayList<>(Arrays.asList(elementsPerVec,totalSizeOut,1));
			reshapeInsteadRmZp = new ReshapeSb("reshapeInsteadRmZp", (SbData)ifmapPh.getPortData(PlaceHolderSb.outPort),newShapeFinal);
			sg.addNode(reshapeInsteadRmZp);
			sg.addEdge(ifmapPh, reshapeInsteadRmZp, new EdgeInfo(PlaceHolderSb.outPort, ReshapeSb.inPort));
		} else {
			//remove zero padding with end shape;
			simdRemoveZp = new SimdRemoveZpSb("simdRemoveZp", nChannelBeforePadIn, (SbData)ifmapPh.getPortData(PlaceHolderSb.outPort));
			sg.addNode(simdRemoveZp);
			sg.addEdge(ifmapPh, simdRemoveZp, new EdgeInfo(PlaceHolderSb.outPort, SimdRemoveZpSb.inPort));
		}


		//add zp and final copy:
		if(oneRealDimTensorBasedShape(finalShape, simdPhyIdx) || (dim0OutWithoutZp  % elementsPerVec == 0)) {
			// case 1D tensor, 2D tensor with a Single different than one dim, no SimdAddZp. require only CopyZp.
			copyEndShape = noAddZp(sg, simdRemoveZp, reshapeInsteadRmZp, nChannelBeforePadIn, finalShape, dim0OutWithoutZp, simdPhyIdx);
			portMap.put(ReshapeL2P.ofmapName, new Tuple2(copyEndShape, CopyZpSb.outPort));
		} else {
			SimdAddZpSb simdAddZp;
			// The SimdAddZp input must be the node that produced the unpadded tensor in the
			// earlier branch.
			if (!needToRemoveZp) {
				simdAddZp =  new SimdAddZpSb("simdAddZp", dim0OutWithoutZp ,
							sizeOflLastDimOut,  (SbData) reshapeInsteadRmZp.getPortData(ReshapeSb.outPort));
				sg.addEdge(reshapeInsteadRmZp, simdAddZp,  new EdgeInfo(ReshapeSb.outPort, SimdAddZpSb.inPort));
			} else {
				simdAddZp =  new SimdAddZpSb("simdAddZp", dim0OutWithoutZp ,
							sizeOflLastDimOut,  (SbData) simdRemoveZp.getPortData(SimdRemoveZpSb.outPort));
				sg.addEdge(simdRemoveZp, simdAddZp,  new EdgeInfo(SimdRemoveZpSb.outPort, SimdAddZpSb.inPort));
			}
			sg.addNode(simdAddZp);
			ReshapeSb reshapeEndShape = new ReshapeSb("FinalShape", (SbData)simdAddZp.getPortData(SimdAddZpSb.outPort), finalShape );
			sg.addNode(reshapeEndShape);
			sg.addEdge(simdAddZp, reshapeEndShape, new EdgeInfo(SimdAddZpSb.outPort, ReshapeSb.inPort));
			portMap.put(ReshapeL2P.ofmapName, new Tuple2(reshapeEndShape, ReshapeSb.outPort));

		}
		// The ifmap enters through the leading-ones reshape, so it sits outside the placeholder.
		portMap.put(ReshapeL2P.ifmapName, new Tuple2(reshapeRemoveLeadingOnes, ReshapeSb.inPort));

		// now replace previous original node with the new subgraph.
		NodeReplacer replaceNode = new NodeReplacer();
		NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg,	portMap);

		// need to do inference stage again as we replaced a node with tensorAttr with a graph with missing tensorAttribute.
		// for now no need to create shape infefence for Place Holder. shape attribute stay the same.
		NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph); 
		return inferedGraph;
	}

	/**
	 * Builds the subgraph tail when no SimdAddZp is used, and returns the CopyZp that feeds ofmap.
	 * Here elementsPerVec is dim 0 of the output shape.
	 */
	private static CopyZpSb noAddZp(NodeGraph sg, SimdRemoveZpSb simdRemoveZp, ReshapeSb reshapeInsteadRmZp, Integer nChannelBeforePadIn,
			List<Integer> finalShape, int dim0OutWithoutZp, int simdPhyIndex) {
		CopyZpSb copyEndShape;
		int nofDimIn = finalShape.size();
		// The final copy adds no padding, starts at offset 0 with stride 1, and copies the full
		// final shape.
		List<Integer> beforePad = Calc.getConstList(nofDimIn, 0);
		List<Integer> afterPad = Calc.getConstList(nofDimIn, 0);
		List<Boolean> padExpFlag = new ArrayList<>(Collections.nCopies(nofDimIn, false));
		List<Integer> offsetL = Calc.getConstList(nofDimIn, 0);
		List<Integer> incL = Calc.getConstList(nofDimIn, 1);
		List<Integer> lengthL = finalShape;
		int elementsPerVec = finalShape.get(0);
		SliceSb sliceEndShape;
		if(nChannelBeforePadIn % elementsPerVec  == 0) {  // if nChannels % elementsPerVec  ==0 we removed the zp in the reshapeInsteadRmZp dst node. therefore we just slice
			// given the reshape tensor shape slice it without padding to match final tensor shape.
			Shape offset = new Shape(Calc.getConstList(reshapeInsteadRmZp.getOutShape().size(), 0)); // size  lete it be 3 (trivial padding zeros)
			Shape inc = new Shape(Calc.getConstList(reshapeInsteadRmZp.getOutShape().size(), 1)); // size lete it be 3
			Shape length = new Shape(reshapeInsteadRmZp.getOutShape()); // size 3
			sliceEndShape = new SliceSb("FinalSlice", offset, inc, length, 	(SbData)reshapeInsteadRmZp.getPortData(ReshapeSb.outPort));
			sg.addEdge(reshapeInsteadRmZp, sliceEndShape, new EdgeInfo(ReshapeSb.outPort, SliceSb.inPort));
			sg.addNode(sliceEndShape);
		} else { // case where nChannelBeforePadIn % elementsPerVec != 0 - the zp was removed by simdRemoveZp
			// case elementsPerVec > dim(simd)
			//     neccessary sizeOflLastDimOut = dim(simd) + ceil [dim(simd) / elementsPerVec] required size
			//     actual simd size(simdAxisLogicSize ) = Si
			// than there isn't zero padding beached. but there is code (copy zp) that fill the oversize vector with zp
			// considering all tensor as flatten with padding. than the required number of vectors are:
			//     elementsPerVec * \lceil \frac{\text{total\_size\_i}}{\text{elementsPerVec}} \rceil,
			// than we slice the total copy as  [elementsPerVec , \lceil \frac{\text{total\_size\_i}}{\text{elementsPerVec}} \rceil]
			Shape offset = new Shape(Calc.getConstList(3,  0)); // padding zero
			Shape inc = new Shape(Calc.getConstList(3, 1)); //padding one
			int valDimSlice = 1;
			int noSlice = 0;
			// valDimSlice ends as the last dim above 1. For example, [16, 1, 7] gives one hot dim
			// with size 7, while [16, 3, 5] gives two.
			for(int dimSlice = 1; dimSlice < finalShape.size(); dimSlice++) { // ignore leading 1
				if (finalShape.get(dimSlice) > 1) {
					valDimSlice = finalShape.get(dimSlice); // take the current hot dim
			 		noSlice++; // count the number of hot element (must be one dim is real dim).
				}
			}

			// When zero or several dims exceed 1, the tensor is handled as flat, and this path
			// returns without the mask step below.
			if (noSlice != 1) {   // not exactly one hot dim.
				// we want to slice the tensor as
				// slice [simdFlag, sliceLengthDimSize, 1] --> sliceAfterRmZp
				// reshape(finalShape) --> 		FinalShape
				// copyZp to add all padding	FinalCopy
				int totalRequiredNofElements = Calc.vecProduct(finalShape);
				// Rounds up to whole vectors. For example, [16, 3, 7] is 336 elements, and 336 /
				// 16 = 21, so the slice is [16, 21, 1].
				int sliceLengthDimSize = (int) Math.ceil((double)totalRequiredNofElements / elementsPerVec);
				Shape sliceOffset = new Shape(Calc.getConstList(3, 0));
				Shape sliceInc = new Shape(Calc.getConstList(3, 1));
				Shape sliceLength = Shape.of(elementsPerVec, sliceLengthDimSize, 1);
				SliceSb  sliceSb = new SliceSb("sliceAfterRmZp",sliceOffset, sliceInc, sliceLength);
				sg.addNode(sliceSb);
				sg.addEdge(simdRemoveZp, sliceSb, new EdgeInfo(SimdRemoveZpSb.outPort, SliceSb.inPort));

				ReshapeSb reshapeEndShape = new ReshapeSb("FinalShape", (SbData)simdRemoveZp.getPortData(SimdRemoveZpSb.outPort), finalShape);
				sg.addNode(reshapeEndShape);
				sg.addEdge(sliceSb, reshapeEndShape, new EdgeInfo(SliceSb.outPort, ReshapeSb.inPort));

				 copyEndShape = new CopyZpSb("FinalCopy", beforePad, afterPad, padExpFlag, offsetL,
						 incL, lengthL, (SbData)reshapeEndShape.getPortData(ReshapeSb.outPort));
				copyEndShape.setMemConstraintsIdx(1);
				sg.addNode(copyEndShape);
				sg.addEdge(reshapeEndShape, copyEndShape, new EdgeInfo(ReshapeSb.outPort, CopyZpSb.inPort));

				return copyEndShape;
			} else {  // only one dimension is not trivial (1dim). in this case.
				// For example, final shape [16, 1, 7] slices to [16, 7, 1]. The reshape below
				// restores [16, 1, 7].
				Shape lengthShape = new Shape(Arrays.asList(elementsPerVec, valDimSlice, 1)); // size 3
				sliceEndShape = new SliceSb("FinalSlice", offset, inc, lengthShape, (SbData)simdRemoveZp.getPortData(SimdRemoveZpSb.outPort));
				sg.addEdge(simdRemoveZp, sliceEndShape,  new EdgeInfo(SimdRemoveZpSb.outPort, SliceSb.inPort));
				sg.addNode(sliceEndShape);
			}
		}

		ReshapeSb reshapeEndShape = new ReshapeSb("FinalShape", (SbData)sliceEndShape.getPortData(SliceSb.outPort), finalShape);
		sg.addNode(reshapeEndShape);
		sg.addEdge(sliceEndShape, reshapeEndShape, new EdgeInfo(SliceSb.outPort, ReshapeSb.inPort));


		boolean outputIsOneRealDim = oneRealDimTensorBasedShape(finalShape,simdPhyIndex);
		// The mask count is the number of unused lanes in the last vector. For example, a SIMD
		// axis size of 20 with 16 per vector gives 20 % 16 = 4, so the count is 16 - 4 = 12. A
		// size that divides evenly gives 16.
		int maskVal = outputIsOneRealDim ? SimdAddZpConvert.calcMask(elementsPerVec - dim0OutWithoutZp % elementsPerVec, elementsPerVec) : NoMask;
		if (maskVal == NoMask) {
			copyEndShape = new CopyZpSb("FinalCopy", beforePad, afterPad, padExpFlag, offsetL,
			incL, lengthL, (SbData)reshapeEndShape.getPortData(ReshapeSb.outPort));
			sg.addEdge(reshapeEndShape, copyEndShape, new EdgeInfo(ReshapeSb.outPort, CopyZpSb.inPort));
		} else { // mask requires for tensor with a single different than one.
			MaskSubTensorSb maskSubTensorSb = new MaskSubTensorSb("MaskSubTensor", (SbData)reshapeEndShape.getPortData(ReshapeSb.outPort), maskVal, 1, simdPhyIndex);
			sg.addNode(maskSubTensorSb);
			sg.addEdge(reshapeEndShape, maskSubTensorSb, new EdgeInfo(ReshapeSb.outPort, MaskSubTensorSb.inPort));

			copyEndShape = new CopyZpSb("FinalCopy", beforePad, afterPad, padExpFlag, offsetL,
					incL, lengthL, (SbData)maskSubTensorSb.getPortData(MaskSubTensorSb.outPort));
			sg.addEdge(maskSubTensorSb, copyEndShape, new EdgeInfo(MaskSubTensorSb.outPort, CopyZpSb.inPort));
		}
		// Every FinalCopy gets memory constraint index 1, including the one on the early return
		// above.
		copyEndShape.setMemConstraintsIdx(1);
		sg.addNode(copyEndShape);
		return copyEndShape;
	} 

	/**
	 *
	 * @param tensorShape
	 * @param simdPhyIdx
	 * @return the tensor is tensorBased only if countRealDim (ignoring the first dim) is at most one,
	 * where the simd index always counts as a real dim.
	 * tensor base: basic example dim 1 dim: [x] where x represent whatever size.
	 * 				2 dim: [1, x]
	 * 				3dim:   [y, 1, x]  or [1,y,x]
	 */
	private static boolean oneRealDimTensorBasedShape(List<Integer> tensorShape, int simdPhyIdx) {// count dims >1 or at the simd index.
		int countRealDim = 0;
		for (int i =1; i < tensorShape.size(); i++) { //the first one is trivial dim
			if (tensorShape.get(i) > 1 || i == simdPhyIdx) {
				countRealDim ++ ;
			}
		}
		if (countRealDim > 1) {
			return false;
		}
		return true;
	}

	/**
	 * Keeps dim 0 and every dim from simdIdx onward, and drops size-1 dims between them. For
	 * example, [16, 1, 3, 1, 5] with simdIdx 3 becomes [16, 3, 1, 5].
	 */
	private static List<Integer> getShapeNoLeadingOnes(List<Integer> ifmapShape, int simdIdx) {
		List<Integer> inShapeNoLeadingOnes = new ArrayList<>();
		for (int idx = 0; idx < ifmapShape.size(); idx++) {
			int curDimSize = ifmapShape.get(idx);
			if (idx == 0 || idx >= simdIdx) {
				inShapeNoLeadingOnes.add(curDimSize);
			} else {
				if (curDimSize > 1) {
					inShapeNoLeadingOnes.add(curDimSize);
				}
			}
		}
		return inShapeNoLeadingOnes;
	}
	
}
