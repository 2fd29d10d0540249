package converter.stages.sb.fln;

import converter.stages.fln.convqrq.DilatedConvConvert;
import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.ConvCommonSb;
import converter.stages.sb.blocks.ConvQReluQTileResSb;
import converter.stages.sb.blocks.ConvQReluQTileSb;
import converter.stages.sb.blocks.ConvSb;
import converter.stages.sb.blocks.ConvTileSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.QActQTransformSb;
import converter.stages.sb.blocks.QReluQResSb;
import converter.stages.sb.blocks.QReluQSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.params.ConvQReluQParams;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.general.Services;

import services.conv.ConvParams;
import services.conv.ConvTypeEnum;
import services.conv.TileParams;
import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class Layers {

	public static NodeGraph convQreluQTile(NodeGraph inGraph) {
		// Convenience form: searches the non-residual block type, treats it as CONV2D and drops
		// the returned strides.
		return convQreluQTile(inGraph, false, ConvTypeEnum.CONV2D).first;
	}

	/**
	 * The block is built with an empty tag only to read its node type name; residualFlag selects
	 * the residual variant.
	 */
	public static String getNodeTypeToSearch(boolean residualFlag) {
		String nodeTypeToSearch = new ConvQReluQTileSb("").getNodeType();
		if (residualFlag)
			nodeTypeToSearch = new ConvQReluQTileResSb("").getNodeType();
		return nodeTypeToSearch;
	}

	public static Tuple2<NodeGraph, Tuple2<Integer, Integer>> convQreluQTile(NodeGraph inGraph, Boolean residualFlag,
			ConvTypeEnum convType) {
		TestOptions.getInstance().logger.info("Starting Layers Convertion of: convQrQ");
		// Start with looking for ConvQReluQTileSb nodes
		FindNode finder = new FindNode();
		String nodeTypeToSearch = getNodeTypeToSearch(residualFlag);
		List<String> foundList = FindNode.FindNodeTagsByType(inGraph, nodeTypeToSearch);
		// Initialize the idx number for the newly created node tags:
		NodeGraph newGraph = inGraph;
		int idx = 0;
		// Overwritten for every node found, so the returned strides belong to the last node
		// replaced, or stay (1,1) when none is found.
		Tuple2<Integer, Integer> strides = new Tuple2(1, 1);
		// For each node in list: create subgraph and replace node:
		for (String tag : foundList) {
			// Get the parts required for computation:
			ConvQReluQTileSb convQrQ = (ConvQReluQTileSb) newGraph.getNodeByTag(tag);
			SbData coeff = (SbData) convQrQ.getPortData(ConvQReluQTileSb.coeffPort);
			SbData bias = (SbData) convQrQ.getPortData(ConvQReluQTileSb.biasPort);
			SbData ifmap = (SbData) convQrQ.getPortData(ConvQReluQTileSb.ifmapPort);
			SbData deltaQInfo = (SbData) convQrQ.getPortData(ConvQReluQTileSb.deltaQInfoPort);
			SbData lut = (SbData) convQrQ.getPortData(ConvQReluQTileSb.lutPort);
			// Assumed: outputSize == ceil ( input length /stride(h,w) )
			SbData ofmap = (SbData) convQrQ.getPortData(ConvQReluQTileSb.ofmapPort);
			// Exstract Sb parameters:
			ConvParams convParams = new ConvParams(convQrQ.getConvParams());
			TileParams tileParams = new TileParams(convQrQ.getTileParams());
			boolean smallOutChOptMode = false;
			int simdInDimOrigSize = 0;
			int coeffNbits = convQrQ.getParamData(ConvQReluQParams.coeffNbits).getInt();
			// The small-channels values are only read when that key is present; otherwise they
			// stay false and 0.
			if (convQrQ.getParams().containsKey("smallChannelsOptMode")) {
				smallOutChOptMode = convQrQ.getSmallOutChOptMode();
				simdInDimOrigSize = convQrQ.getSimdInDimOrigSize();
			}
			// Parameter for slices:
			int kh = convQrQ.getParamData("kernelH").getInt();
			int kw = convQrQ.getParamData("kernelW").getInt();
			int strideH = convParams.getStrideH();
			int strideW = convParams.getStrideW();
			// The original strides are recorded before they are reset to 1 below, because the
			// stride slice needs them.
			strides = new Tuple2(strideH, strideW);
			// For these conv types the conv itself runs with stride 1; the stride is
			// applied afterwards by a slice.
			if (convType.equals(ConvTypeEnum.CONV2D) || convType.equals(ConvTypeEnum.MATRIXMUL)
					|| convType.equals(ConvTypeEnum.CONVTRANSPOSE) || convType.equals(ConvTypeEnum.FIRSTCONV)
					|| convType.equals(ConvTypeEnum.CONVDYN) || convType.equals(ConvTypeEnum.GRCONVOPT)) {
				convParams.setStrideH(1);
				convParams.setStrideW(1);
			}
			int ifmapPadW = 0;
			
			// Dilation optimization is keyed on width dilation only; height dilation does not
			// enable it.
			boolean isDilationOptimizationMode = (convParams.getDilationW() > 1);
			// In case dilatation > 1, pad the width on the right as required by the dilation:
			if (isDilationOptimizationMode) {
				int zpWRight = convParams.zpWRight;
				int wLength = tileParams.getwLength();
				// The right zero padding and the tile width grow by the same amount, so the tile
				// still covers the padded input; ifmapPadW is trimmed off the output again further
				// down.
				ifmapPadW = Services.getPadRequired(wLength, convParams.getDilationW());
				convParams.setZpWRight(zpWRight + ifmapPadW);
				tileParams.setwLength(wLength + ifmapPadW);
			}
			// Create a new node for subgraph
			NodeGraph sg = new NodeGraph();
			// Mapping saves which node's port should be mapped to the new external port
			Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();
			// Create the place holder inear part:
			PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh" + idx, ifmap);
			// Create the conv part (Without decompositions, those slices are not needed):
			ConvTileSb conv = new ConvTileSb("ConvLayer" + idx, convParams, tileParams, coeff, bias, ifmap,
					convQrQ.getInputUnsigned(), convQrQ.getIfmapExp(), convQrQ.getCoeffUnsigned(),
					convQrQ.getCoeffExpVal(), convQrQ.getConvRoutineParams(), kh, kw);
			boolean isDecomCoeff = convQrQ.getParams().containsKey("coeffDecompLut");
			// Create slicing now:
			conv.setParamData(ConvQReluQParams.coeffNbits, coeffNbits);
			SbData convOutput = (SbData) conv.getPortData(ConvTileSb.ofmapPort);
			int dW = convParams.getDilationW();

			int kH = coeff.getDimSizes(1);
			int kW = coeff.getDimSizes(2);
			Shape offsetShape = Shape.of(0, 0, 0, 0);
			Shape incShapeOutSlice = Shape.of(1, 1, 1, 1);
			Shape outConvShape = new Shape(convOutput.getMant());
			
			// first says whether the dilation case applies; second is the extra width to trim from
			// the conv output.
			Tuple2<Boolean, Integer> dilationOptimization = DilatedConvConvert.dilationOptimizationCase(kH, kW, dW);
			if (!ConvCommonSb.isConvGr2Path(convType, kH)) {
				if (dilationOptimization.first) {
					// Removes the dilation overhang and the added right padding from the output
					// width, e.g. width 20, trim 2, pad 3 gives 15. Skipped on the Gr2 path.
					outConvShape.getDimSizes().set(2, outConvShape.getDimSizes(2) - dilationOptimization.second - ifmapPadW);
				}
			}	
			SliceSb outputWsliceSb = new SliceSb("outputWSlice" + idx, offsetShape, incShapeOutSlice, outConvShape,
					convOutput);
			Shape outSliceWShape = ((SbData) outputWsliceSb.getPortData(SliceSb.outPort)).getMant();
			// get outer wide length based on outer stride. Assume strides are always round steps or above.
			int oH = (int) Math.ceil(((double) outSliceWShape.getDimSizes(1) / (double) strideH));
			int oW = (int) Math.ceil(((double) outSliceWShape.getDimSizes(2) / (double) strideW));
			// Only dims 1 and 2 (H, W) are strided; dims 0 and 3 are taken whole.
			Shape incShapeStrideSlice = Shape.of(1, strideH, strideW, 1);
			Shape lengthShape = Shape.of(outSliceWShape.getDimSizes(0), oH, oW,
					outSliceWShape.getDimSizes(3));

			SliceSb strideSliceSb = new SliceSb("StrideSlice" + idx, offsetShape, incShapeStrideSlice, lengthShape,
					(SbData) outputWsliceSb.getPortData(SliceSb.outPort));
			// Create a qreluq node:
			int residualExp = convQrQ.getParamData("residualExp").getInt();
			int addOutputExp = convQrQ.getParamData("addOutputExp").getInt();
			int reluOutputExp = convQrQ.getParamData("reluOutputExp").getInt();
			int convOutputExp = convQrQ.getParamData("convOutputExp").getInt();
			List<Integer> maxCoeffExp = convQrQ.getParamData("maxCoeffExp").getIntList();

			boolean resBeforeReluFlag = convQrQ.getParamData("resBeforeReluFlag").getBoolean();
			String qReluQTag = "qrqLayer" + idx;
			String nonLinear = convQrQ.getNonLinear();
			// The batch size is taken from dim 0 of the original ofmap.
			QReluQSb qreluq = new QActQTransformSb(qReluQTag, deltaQInfo,
					(SbData) strideSliceSb.getPortData(SliceSb.outPort), convQrQ.getActivationInExp(),
					convQrQ.getActivationOutExp(), nonLinear, lut, convQrQ.getPadding(),
					(SbData) convQrQ.getPortData(ConvQReluQTileResSb.resPort), residualExp, resBeforeReluFlag,
					maxCoeffExp, addOutputExp, reluOutputExp, convOutputExp, smallOutChOptMode, simdInDimOrigSize,
					ofmap.getDimSizes(0));
			
			qreluq.setOfmapExp(convQrQ.getOfmapExp());
			qreluq.setReluThHigh(convQrQ.getReluThHigh());
			qreluq.setInputUnsigned(convQrQ.getInputUnsigned());
			qreluq.setParamData("residualExp", residualExp);
			qreluq.setParamData("resBeforeReluFlag", resBeforeReluFlag);
			qreluq.setParamData("maxCoeffExp", maxCoeffExp);
			// If part of decomposition, set the padding to be part of the replacing layer
			if (isDecomCoeff) {
				conv.setParamData("coeffDecompLut", convQrQ.getParamData("coeffDecompLut"));
				qreluq.setPadding(convQrQ.getPadding());
			}
			conv.setParamData("backOffOptim", convQrQ.getParamData("backOffOptim")); 
			qreluq.setParamData("coeffMlPowOf2", convQrQ.getParamData("coeffMlPowOf2"));
			// Set the connections inside the inner graph:
			sg.addNode(ifmapPh);
			sg.addNode(conv);
			sg.addNode(outputWsliceSb);
			sg.addNode(strideSliceSb);
			sg.addNode(qreluq);
			// Chain conv -> width slice -> stride slice -> qreluq
			sg.addEdge(conv, outputWsliceSb,
					new EdgeInfo(ConvSb.ofmapPort, SliceSb.inPort));
			sg.addEdge(outputWsliceSb, strideSliceSb,
					new EdgeInfo(SliceSb.outPort, SliceSb.inPort));
			sg.addEdge(strideSliceSb, qreluq, new EdgeInfo(SliceSb.outPort, QReluQSb.ifmapPort));
			// Connect the input placeholder to the conv
			sg.addEdge(ifmapPh, conv, new EdgeInfo(PlaceHolderSb.outPort, ConvTileSb.ifmapPort));
			// Add mapping of old port to new port:
			portMap.put("coeff", new Tuple2<Node, String>(conv, ConvTileSb.coeffPort));
			portMap.put("bias", new Tuple2<Node, String>(conv, ConvTileSb.biasPort));
			portMap.put("ifmap", new Tuple2<Node, String>(ifmapPh, PlaceHolderSb.inPort));
			portMap.put("deltaQInfo", new Tuple2<Node, String>(qreluq, QReluQSb.deltaQInfoPort));
			portMap.put("ofmap", new Tuple2<Node, String>(qreluq, QReluQSb.ofmapPort));
			portMap.put("lut", new Tuple2<Node, String>(qreluq, QReluQSb.lutPort));
			// The residual port is mapped for both block types.
			portMap.put(ConvQReluQTileResSb.resPort, new Tuple2<Node, String>(qreluq, QReluQResSb.resPort));
			// Nodes and ports are ready, replace the node in the given graph:
			new NodeReplacer();
			// Replaces convQrQ inside newGraph, so later tags in foundList are looked up in the
			// updated graph.
			NodeReplacer.changeInGraph(newGraph, convQrQ, sg, portMap, true, true);
			// idx keeps the generated tags unique across all replaced nodes.
			idx++;
		}
		// Shapes are inferred once, after every block has been replaced.
		NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
		return new Tuple2(inferedGraph, strides);
	}
}
