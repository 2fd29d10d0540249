package converter.stages.sb.conv;

import evsaTec.advisors.common.Provider;

import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.ConvPsumSb;
import converter.stages.sb.blocks.ConvSb;
import converter.stages.sb.blocks.ConvTileSb;
import converter.stages.sb.blocks.CopyCoeffDecompSb;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.conv.ConvRoutineParams;
import services.conv.ConvTypeEnum;
import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class ConvIch {
	private ConvTypeEnum convType = ConvTypeEnum.CONV2D;
	private int coeffSlice2CurrOffset;
	private int coeffSlice1CurrOffset;
	private int coeffLengthLeftToSlice;
	private int ichGrpPerBoxCoeff;
	ShapeBox currCoeffSlice;
	String currCoeffSliceOutPort;
	boolean isMatrixMul = false;

	public ConvIch(ConvTypeEnum convType) {
		this.convType = convType;
	}

	public NodeGraph replaceAll(NodeGraph inGraph, ConvTypeEnum convType) {
		TestOptions.getInstance().logger.info("Starting Conversion of Conv input Channels");

		NodeGraph outGraph = new NodeGraph(inGraph);

		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, new ConvTileSb("").getNodeType());

		// Always false here, so replaceOne copies the ifmap with mantissa shift 0.
		boolean unsigned2signedIfmap = false;

		// This flag comes from the method argument, while the box count below uses the field set
		// in the constructor. Once set, the flag forces 1x1 kernels for all later convs built by
		// this instance.
		if (convType.equals(ConvTypeEnum.MATRIXMUL)) {
			isMatrixMul = true;
		}

		// Tags are collected once, and each node is then looked up in the graph returned by the
		// previous replacement.
		for (int idx = 0; idx < foundTags.size(); idx++) {
			ConvTileSb curNode = (ConvTileSb) outGraph.getNodeByTag(foundTags.get(idx));
			outGraph = replaceOne(outGraph, curNode, unsigned2signedIfmap);
		}

		NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);

		return inferedGraph;
	}

	public NodeGraph replaceOne(NodeGraph inGraph, ConvTileSb origConv, boolean unsigned2signedIfmap) {
		SbData coeff = (SbData) origConv.getPortData(ConvTileSb.coeffPort);
		SbData bias = (SbData) origConv.getPortData(ConvTileSb.biasPort);
		SbData ifmap = (SbData) origConv.getPortData(ConvTileSb.ifmapPort);

		int ifmapSimd = ifmap.getDimSizes(0);
		int coeffSimd = coeff.getDimSizes(0);

		int mantShiftCopyIfmap = unsigned2signedIfmap ? -1 : 0;
		int nofIchGrpsCoeff = coeff.getDimSizes(3);
		int kernelHeight = coeff.getDimSizes(1);
		int kernelWidth = coeff.getDimSizes(2);

		boolean isDecompCoeff = origConv.getParams().containsKey("coeffDecompLut");
		List<Integer> decompressionLut = new ArrayList<Integer>();

		if (isDecompCoeff) {
			decompressionLut = origConv.getParamData("coeffDecompLut").getIntList();
		}

		int hOffset = origConv.getTileParams().gethOffset();
		int hInc = origConv.getTileParams().gethInc();
		int hLength = origConv.getTileParams().gethLength();
		int wOffset = origConv.getTileParams().getwOffset();
		int wInc = origConv.getTileParams().getwInc();
		int wLength = origConv.getTileParams().getwLength();
		int sH = origConv.getConvParams().getStrideH();
		int sW = origConv.getConvParams().getStrideW();

		boolean matrixMulUnsignedConv = origConv.getParamData(ConvTileSb.matrixMulUnsignedConv).getBoolean();
		boolean matrixMulIfmapUnsignedConv = matrixMulUnsignedConv && origConv.getInputUnsigned();
		boolean matrixMulCoeffUnsignedConv = matrixMulUnsignedConv
				&& origConv.getParamData(ConvTileSb.coeffUnsignedName).getBoolean();
		int nofIchGrpsIfmap = matrixMulIfmapUnsignedConv ? nofIchGrpsCoeff : ifmap.getDimSizes(3);
		ConvRoutineParams convRoutineParams = origConv.getConvRoutineParams();
		int smallKh = convRoutineParams.getkH();
		int smallKw = convRoutineParams.getkW();
		// A routine kernel smaller than the coeff kernel marks the copy as needing big-kernel
		// handling.
		boolean bigKernelConvRequired = (smallKh != kernelHeight) || (smallKw != kernelWidth);

		int nofIchGrpsPerBox = convRoutineParams.getIchs32();

		int coeffIchFactor = Provider.converterProvider.getConvQReluQAdvisor().coeffIchFactor(ifmapSimd,coeffSimd);
		// Rounded up. Example: 3 groups per box with factor 2 gives 2 coeff groups per box.
		int nofCoeffIchPerBox = (int) Math.ceil((double)nofIchGrpsPerBox / coeffIchFactor);

		// how many IfmapIchGrpsPerBox there are after padding:
		int nofIchGrpAfterPad = nofIchGrpsPerBox * (int) Math.ceil((double) nofIchGrpsIfmap / nofIchGrpsPerBox);

		// what is the needed padding on ifmap IchGrp?
		int nofIchGrpPadding = nofIchGrpAfterPad - nofIchGrpsIfmap;

		// how many boxes will be created, which will be determined by convRoutineParams
		int nofBoxes = convType.equals(ConvTypeEnum.GRCONVOPT) ? 1 : (nofIchGrpAfterPad / nofIchGrpsPerBox);

		int zpHtop = origConv.getConvParams().getZpHTop();
		int zpHLow = origConv.getConvParams().getZpHLow();

		int zpWleft = origConv.getConvParams().getZpWLeft();
		int zpWright = origConv.getConvParams().getZpWRight();

		int dilationW = origConv.getConvParams().getDilationW();

		List<Integer> beforePad = Arrays.asList(new Integer[] { 0, zpHtop, zpWleft, 0 });
		// Pads dimension 3 so that the last box's copy can take nofIchGrpsPerBox groups. Example:
		// 5 ifmap groups with 2 per box pad to 6, adding 1 group and giving 3 boxes.
		List<Integer> afterPad = Arrays.asList(new Integer[] { 0, zpHLow, zpWright, nofIchGrpPadding });
		List<Boolean> padExpFlag = Arrays.asList(new Boolean[] { false, false, false, false });

		NodeGraph sg = new NodeGraph();

		PlaceHolderSb coeffPh = new PlaceHolderSb("coeffPh", coeff);
		PlaceHolderSb biasPh = new PlaceHolderSb("biasPh", bias);
		PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);

		sg.addNode(coeffPh);
		sg.addNode(ifmapPh);
		sg.addNode(biasPh);

		ShapeBox curConv = new ShapeBox("temp");
		ShapeBox prevConv = new ShapeBox("temp");

		// These fields carry slicing state between convIchCreateCoeffSlices calls. They must be
		// reset here for each tile, before the box loop.
		currCoeffSlice = new ShapeBox("temp");
		currCoeffSliceOutPort = "";

		// For unsigned matrix-mul coeff, the count to slice follows the ifmap group count instead
		// of the coeff's own dimension 3.
		coeffLengthLeftToSlice = matrixMulCoeffUnsignedConv ? nofIchGrpsIfmap : nofIchGrpsCoeff;
		coeffSlice1CurrOffset = 0;
		coeffSlice2CurrOffset = 0;

		for (int ichGrpIdx = 0; ichGrpIdx < nofBoxes; ichGrpIdx++) {
			// create coeff Slices to fulfill IchGrpsPerBoxCoeff
			SliceSb coeffSlice = convIchCreateCoeffSlices(ichGrpIdx, coeffIchFactor, nofCoeffIchPerBox, sg, coeff, ifmap,
					decompressionLut, kernelHeight, nofIchGrpsPerBox, matrixMulIfmapUnsignedConv
							| (!matrixMulCoeffUnsignedConv), coeffPh, bigKernelConvRequired);

			List<Integer> copyOffset = Arrays.asList(new Integer[] { 0, hOffset, wOffset, ichGrpIdx * nofIchGrpsPerBox });
			List<Integer> copyInc = Arrays.asList(new Integer[] { 1, hInc, wInc, 1 });
			List<Integer> copyLength = Arrays.asList(new Integer[] { ifmap.getDimSizes(0), hLength, wLength,
					nofIchGrpsPerBox });

			// Only the first conv in the psum chain gets the shift count; later boxes add onto its
			// partial sums with 0.
			int numOfShifts = (ichGrpIdx == 0) ? origConv.getNumOfShiftsParam() : 0;

			ShapeBox ifmapToConvSb;
			// The unsigned matrix-mul ifmap feeds every conv straight from the placeholder, with
			// no tile offsets or padding copy.
			if (matrixMulIfmapUnsignedConv) {
				// set ifmapToConvSb to be PH
				ifmapToConvSb = ifmapPh;
			} else {
				ifmapToConvSb = new CopyZpSb("CopyIch" + ichGrpIdx, beforePad, afterPad, padExpFlag, copyOffset, copyInc,
						copyLength, mantShiftCopyIfmap, unsigned2signedIfmap, ifmap);
				ifmapToConvSb.setMemConstraintsIdx(0);
				sg.addNode(ifmapToConvSb);
				sg.addEdge(ifmapPh, ifmapToConvSb, new EdgeInfo(PlaceHolderSb.outPort, CopyZpSb.inPort));
			}

			String curConvTag = "convIchGrp" + ichGrpIdx;
			// check if its a last conv2d and no psum offset required
			if ((ichGrpIdx == nofBoxes - 1) && (!matrixMulUnsignedConv)) {
				curConv = new ConvSb(curConvTag, sH, sW, numOfShifts, dilationW, convRoutineParams);
			} else {
				curConv = new ConvPsumSb(curConvTag, sH, sW, numOfShifts, dilationW, convRoutineParams);
			}
			// Set KernelW & KernelH as 1 if Matrixmul and backoffoptim constant
			if (isMatrixMul) {
				curConv.setParamData("kernelH", 1);
				curConv.setParamData("kernelW", 1);
				curConv.setParamData("backOffOptim", 0);
			} else {
				// if Conv2d: insert original kernelH, kernelW and backOffOptim
				curConv.setParamData("kernelH", origConv.getParamData("kernelH"));
				curConv.setParamData("kernelW", origConv.getParamData("kernelW"));
				curConv.setParamData("backOffOptim", origConv.getParamData("backOffOptim"));
			}
			sg.addNode(curConv);
			sg.addEdge(coeffSlice, curConv, new EdgeInfo(SliceSb.outPort, ConvSb.coeffPort));
			sg.addEdge(ifmapToConvSb, curConv, new EdgeInfo(CopyZpSb.outPort, ConvSb.ifmapPort));

			// QReluQ will add curConv.setbias/scale
			Provider.converterProvider.getConvQReluQAdvisor().addBiasToConv(ichGrpIdx, nofBoxes, curConv, biasPh, sg);

			// Each box after the first reads the previous box's output as its psum. This forms a
			// chain whose last conv feeds the tile's ofmap.
			if (ichGrpIdx != 0)
				sg.addEdge(prevConv, curConv, new EdgeInfo(ConvPsumSb.ofmapPort, ConvSb.psumPort));

			if (isDecompCoeff) {
				curConv.setParamData("coeffDecompLut", decompressionLut);
			}
			prevConv = curConv;

		}

		// port Map will be used in replace function
		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
		portMap.put(ConvTileSb.coeffPort, new Tuple2<Node, String>(coeffPh, PlaceHolderSb.inPort));
		portMap.put(ConvTileSb.biasPort, new Tuple2<Node, String>(biasPh, PlaceHolderSb.inPort));
		portMap.put(ConvTileSb.ifmapPort, new Tuple2<Node, String>(ifmapPh, PlaceHolderSb.inPort));
		// The ofmap is taken from the last conv built in the loop.
		portMap.put(ConvTileSb.ofmapPort, new Tuple2<Node, String>(curConv, ConvSb.ofmapPort));

		// pass edges
		NodeReplacer nr = new NodeReplacer();
		// inGraph itself is returned, so the replacement is expected to apply to it in place.
		nr.changeInGraph(inGraph, origConv, sg, portMap, true, true);

		return inGraph;
	}

	/**
	 * Builds the two-stage coeff slicing for one box. It reads and updates the offset and
	 * remaining-length fields across calls, so calls must run in box order. A new first-stage
	 * slice, and copy if enabled, is made only when the second-stage offset is 0; otherwise the
	 * saved node is sliced again.
	 */
	private SliceSb convIchCreateCoeffSlices(int ichGrpIdx, int coeffIchFactor, int nofCoeffIchPerBox, NodeGraph sg,
						SbData coeff, SbData ifmap, List<Integer> decompressionLut, int kernelHeight,
						int nofIchGrpsPerBox, boolean incrementCoeffOffset, PlaceHolderSb coeffPh, boolean bigKernelConvRequired) {

		// Do we need to copy the coeff to an SB
		// True: coeff is loaded by a copy to an SB and i/w hierarchy is supported by the slices
		// False: Coeff Slices connect directly to PH
		boolean copyCoeff = Provider.converterProvider.getConvQReluQAdvisor().copyCoeff();

		// determine amount of coeff slices
		// coeffLengthLeftToSlice indicates the remaining coeff Ich Groups that we have to slice.
		// coeffLengthLeftToSlice will get updated from the lengths that earlier created

		if (coeffSlice2CurrOffset == 0) {
			// pass here when new coeff slice is required
			ichGrpPerBoxCoeff = Math.min(coeffLengthLeftToSlice, nofCoeffIchPerBox);

			// Create new coeff source or normal coeff
			SliceSb coeffSlice1 = new SliceSb("coeff1IchGrp" + ichGrpIdx, coeff, 3, coeffSlice1CurrOffset, 1,
					ichGrpPerBoxCoeff);

			sg.addNode(coeffSlice1);
			sg.addEdge(coeffPh, coeffSlice1, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

			coeffLengthLeftToSlice -= ichGrpPerBoxCoeff;
			coeffSlice2CurrOffset = 0;

			if (copyCoeff) {
				// Add a Coeff Copy and make coeffSlice1 point to the output of the copy
				boolean coeffCopyDecompRequired = Provider.converterProvider.getConvQReluQAdvisor()
						.coeffCopyDecompressionRequired(ifmap.getDimSizes(0), coeff.getDimSizes(0));

				CopyCoeffDecompSb coeffCopy = new CopyCoeffDecompSb("coeffCopy" + ichGrpIdx,
						(SbData) coeffSlice1.getPortData(SliceSb.outPort), decompressionLut, nofIchGrpsPerBox,
						coeffCopyDecompRequired, bigKernelConvRequired);

				sg.addNode(coeffCopy);
				sg.addEdge(coeffSlice1, coeffCopy, new EdgeInfo(SliceSb.outPort, CopyCoeffDecompSb.inPort));

				// saving the port and node that will be used to create the new slice - in case one will be needed
				currCoeffSlice = coeffCopy;
				currCoeffSliceOutPort = CopyCoeffDecompSb.outPort;
			}
			else {
				// saving the port and node that will be used to create the new slice - in case one will be created
				currCoeffSlice = coeffSlice1;
				currCoeffSliceOutPort = SliceSb.outPort;
			}

			// The offset advances by the full nofCoeffIchPerBox, not by the possibly shorter
			// length just sliced. When the flag is false, every new first-stage slice starts at 0
			// and reuses the same coeff range.
			if (incrementCoeffOffset)
				coeffSlice1CurrOffset += nofCoeffIchPerBox;
		}

		// Coeff groups expand by the factor. Example: 2 coeff groups times factor 2 gives 4.
		int coeffSlice1OutLength = ichGrpPerBoxCoeff * coeffIchFactor;
		// if Coeff Copy is added, coeffSlice2 gets length of IchGrpPerBox.
		// else it gets length of coeffSlice1
		int coeffSlice2Length = copyCoeff ? nofIchGrpsPerBox : coeffSlice1OutLength;

		// Create 2nd stage of coeffSlices
		SliceSb coeffSlice2 = new SliceSb("coeff2IchGrp" + ichGrpIdx,
				(SbData) currCoeffSlice.getPortData(currCoeffSliceOutPort), 3, coeffSlice2CurrOffset, 1,
				coeffSlice2Length);
		sg.addNode(coeffSlice2);
		sg.addEdge(currCoeffSlice, coeffSlice2, new EdgeInfo(currCoeffSliceOutPort, SliceSb.inPort));

		coeffSlice2CurrOffset += coeffSlice2Length;
		// The wrap back to 0 is what makes the next call build a new first-stage slice. Example:
		// ichGrpPerBoxCoeff 2 and coeffIchFactor 2 give length 4; with a copy and nofIchGrpsPerBox
		// 2, offsets go 0, 2, then 4 wraps to 0. A zero length makes floorMod throw
		// ArithmeticException.
		coeffSlice2CurrOffset = Math.floorMod(coeffSlice2CurrOffset, coeffSlice1OutLength);

		return coeffSlice2;
	}

}
