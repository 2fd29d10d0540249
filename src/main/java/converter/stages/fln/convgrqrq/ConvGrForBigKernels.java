/*
 * Rewrites each convolution node with a large kernel into four smaller convolutions whose partial
 * sums are chained, so that together they cover the full kernel. replaceAll collects the
 * convolution nodes and hands each to replaceOne, then runs shape inference on the result.
 * replaceOne first loads the node's coeff, psum, ifmap and bias port data into the shared fields.
 * It then builds a subgraph of placeholders, ifmap and coefficient slices and four chained
 * convolutions, and swaps the subgraph in for the original node. Both slice-parameter helpers read
 * those shared fields, so they are valid only after initializeParams has run for the current node.
 */
package converter.stages.fln.convgrqrq;

import evsaTec.advisors.common.Provider;

import converter.stages.ConverterStage;
import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.ConvCommonSb;
import converter.stages.sb.blocks.ConvPsumSb;
import converter.stages.sb.blocks.ConvSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.blocks.lynx.ConvPsumInFsumOutSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Triplet;
import dsp.common.Tuple2;
import dsp.common.enums.EtensorType;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class ConvGrForBigKernels extends ConverterStage {
	/**
	 * Per-node working state: initializeParams overwrites these for every convolution being
	 * replaced, and the slice helpers and replaceOne read them afterwards.
	 */
	private SbData coeff;
	private SbData bias;
	private SbData psum;
	private SbData ifmap;
	private int ifmapH;
	private int ifmapW;
	/**
	 * Kernel size supplied by the caller; replaceOne tests these, not the coeff tensor's
	 * dimensions, to decide whether a node is split.
	 */
	private int origKernelH, origKernelW;

	public ConvGrForBigKernels(int origKernelH, int origKernelW) {
		super("ConvGrForBigKernels");
		this.origKernelH = origKernelH;
		this.origKernelW = origKernelW;
	}

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		NodeGraph outGraph = replaceAll(inGraph);
		// Both the untouched input and the rewritten graph are handed to writeInOutGraph before
		// the result is returned.
		writeInOutGraph(inGraph, outGraph);
		return outGraph;
	}

	public NodeGraph replaceAll(NodeGraph inGraph) {

		TestOptions.getInstance().logger.info("Starting Conversion of Tiles");

		NodeGraph outGraph = new NodeGraph(inGraph);

		// Getting conv SBs
		List<Node> foundNodes = FindNode.FindNodeByType(outGraph, new ConvSb("").getNodeType());
		// Plain ConvSb nodes and ConvPsumInFsumOutSb nodes are gathered into one list; the loop
		// casts every entry to ConvCommonSb.
		foundNodes.addAll(FindNode.FindNodeByType(outGraph, ConvPsumInFsumOutSb.class.getSimpleName()));

		// Replace All Regular Convolutions
		for (int idx = 0; idx < foundNodes.size(); idx++) {
			// The node is fetched again by tag from the current graph because each replaceOne call
			// edits that graph.
			ConvCommonSb curNode = (ConvCommonSb) outGraph.getNodeByTag(foundNodes.get(idx).getTag());
			outGraph = replaceOne(outGraph, curNode);
		}
		// Infer shapes

		NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);

		// Shapes are inferred once, after all replacements, so the new slice and conv nodes get
		// their output shapes.
		return inferedGraph;
	}

	// Creating the params for 4 ifmap slices, specifying start location and
	// length for each of the slices
	private Triplet<Shape, Shape, Shape> initializeIfmapSliceParams(int hIdx, int wIdx) {

		// Coeff dims 1 and 2 hold the kernel height and width; ifmap dims 1 and 2 hold its height
		// and width.
		int kh = coeff.getDimSizes(1);
		int kw = coeff.getDimSizes(2);
		Shape offset;
		Shape inc;
		Shape length;
		// Each ifmap slice drops ceil(k/2) rows and columns; for ifmapH=20 and kh=8 the slice
		// height is 20-4=16.
		length = new Shape(
				Arrays.asList(ifmap.getDimSizes(0), ifmapH - (int) Math.ceil((double) kh / 2.0), ifmapW - (int) Math.ceil((double) kw / 2.0), ifmap.getDimSizes(3)));
		inc = new Shape(Arrays.asList(1, 1, 1, 1));
		// The quadrant indices pick the shift: index 1 on an axis starts the slice ceil(k/2) in,
		// e.g. row 4 for kh=8, so it lines up with the matching kernel half.
		if (hIdx == 0 && wIdx == 0)
			offset = new Shape(Arrays.asList(0, 0, 0, 0));
		else if (hIdx == 0 && wIdx == 1)
			offset = new Shape(Arrays.asList(0, 0, (int) Math.ceil((double) kw / 2.0), 0));
		else if (hIdx == 1 && wIdx == 0)
			offset = new Shape(Arrays.asList(0, (int) Math.ceil((double) kh / 2.0), 0, 0));
		else
			offset = new Shape(Arrays.asList(0, (int) Math.ceil((double) kh / 2.0), (int) Math.ceil((double) kw / 2.0), 0));

		return new Triplet<Shape, Shape, Shape>(offset, inc, length);
	}

	// Creating the params for 4 slices of the coefficients
	private Triplet<Shape, Shape, Shape> initializeCoeffSliceParams(int hIdx, int wIdx) {
		int kh = coeff.getDimSizes(1);
		int kw = coeff.getDimSizes(2);
		Shape offset;
		Shape inc;
		Shape length;
		// Every coefficient slice is a ceil(kh/2) by ceil(kw/2) quadrant; for an 8x8 kernel that
		// is 4x4, and the other dims are kept whole.
		length = new Shape(Arrays.asList(coeff.getDimSizes(0), (int) Math.ceil((double) kh / 2.0), (int) Math.ceil((double) kw / 2.0), coeff.getDimSizes(3), coeff.getDimSizes(4)));
		inc = new Shape(Arrays.asList(1, 1, 1, 1, 1));

		// Quadrant offsets mirror the ifmap offsets: (0,0) top-left, (0,1) shifted in width, (1,0)
		// shifted in height, anything else both.
		if (hIdx == 0 && wIdx == 0)
			offset = new Shape(Arrays.asList(0, 0, 0, 0, 0));
		else if (hIdx == 0 && wIdx == 1)
			offset = new Shape(Arrays.asList(0, 0, (int) Math.ceil((double) kw / 2.0), 0, 0));
		else if (hIdx == 1 && wIdx == 0)
			offset = new Shape(Arrays.asList(0, (int) Math.ceil((double) kh / 2.0), 0, 0, 0));
		else
			offset = new Shape(Arrays.asList(0, (int) Math.ceil((double) kh / 2.0), (int) Math.ceil((double) kw / 2.0), 0, 0));

		return new Triplet<Shape, Shape, Shape>(offset, inc, length);
	}

	private void initializeParams(ConvCommonSb origNode) {
		this.coeff = (SbData) origNode.getPortData(ConvCommonSb.coeffPort);
		this.psum = (SbData) origNode.getPortData(ConvCommonSb.psumPort);
		this.ifmap = (SbData) origNode.getPortData(ConvCommonSb.ifmapPort);
		this.bias = (SbData) origNode.getPortData(ConvCommonSb.biasPort);

		ifmapH = ifmap.getDimSizes(1);
		ifmapW = ifmap.getDimSizes(2);
	}

	private NodeGraph replaceOne(NodeGraph inGraph, ConvCommonSb origNode) {
		initializeParams(origNode);
		// Nodes whose kernel is under 6 on both axes are returned unchanged; the stage's data
		// fields are still loaded first.
		if(origKernelH < 6 && origKernelW < 6) {
			return inGraph;
		}
		NodeGraph sg = new NodeGraph();

		// Coeff place holder
		PlaceHolderSb coeffPh = new PlaceHolderSb("coeffPh", coeff);
		// Coeff and ifmap placeholders are always added; psum and bias placeholders join the
		// subgraph only when their tensor type is not FLP_NONE.
		sg.addNode(coeffPh);

		// psum place holder
		PlaceHolderSb psumPh = new PlaceHolderSb("psumPh", psum);
		// if there is no psum to add, don't add the psum place holder to subgraph
		if (psum.getType() != EtensorType.FLP_NONE)
			sg.addNode(psumPh);

		// ifmap place holder
		PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);
		sg.addNode(ifmapPh);

		// bias place holder
		PlaceHolderSb biasPh = new PlaceHolderSb("biasPh", bias);
		// if there is no bias, don't add the bias place holder to subgraph
		if (bias.getType() != EtensorType.FLP_NONE)
			sg.addNode(biasPh);

		// ispsum stays true for the first three convolutions and turns false only for the final
		// one.
		boolean ispsum = true;
		ShapeBox prevConv = new ShapeBox("temp");
		ShapeBox currConv = new ShapeBox("temp");
		String psumPortName = PlaceHolderSb.outPort;
		// Width is the outer loop, so the convs run in the order (h,w) = 00, 10, 01, 11, and the
		// last one is 11.
		for (int wIdx = 0; wIdx < 2; wIdx++) {
			for (int hIdx = 0; hIdx < 2; hIdx++) {

				// only the last conv (hIdx = 1, wIdx = 1) should not be psum mode.
				if (wIdx == 1 && hIdx == 1)
					ispsum = false;

				// Creating the ifmap slices
				Triplet<Shape, Shape, Shape> ifmapSliceParams = initializeIfmapSliceParams(hIdx, wIdx);
				// Creating one ifmap slice
				SliceSb ifmapSlice = new SliceSb("ifmapSlice" + hIdx + wIdx, ifmapSliceParams.getFirst(), ifmapSliceParams.getSecond(), ifmapSliceParams.getThird(), ifmap);
				sg.addNode(ifmapSlice);
				sg.addEdge(ifmapPh, ifmapSlice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

				// Creating Coefficients slices
				Triplet<Shape, Shape, Shape> coeffSliceParams = initializeCoeffSliceParams(hIdx, wIdx);
				// Creating one coefficient slice
				SliceSb coefSlice = new SliceSb("coefSlice" + hIdx + wIdx, coeffSliceParams.getFirst(), coeffSliceParams.getSecond(), coeffSliceParams.getThird(), coeff);
				sg.addNode(coefSlice);
				sg.addEdge(coeffPh, coefSlice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

				// adding conv of the specific ifmap slice and the coefficient slice
				// creating the psum convolution SB
				String convQrQTag = "" + hIdx + wIdx;
				// Intermediate steps are ConvPsumSb nodes that take the original node's params and
				// conv type.
				if (ispsum) {
					currConv = new ConvPsumSb(convQrQTag);
					currConv.setParamData(origNode.getParams());
					((ConvPsumSb) currConv).setConvType(origNode.getConvType());
				} else {
					// The final conv comes from the advisor. It is the only one wired to the bias,
					// so bias is added once.
					currConv = Provider.converterProvider.getConvQReluQAdvisor().createLastConvForConvGroupBigKernel(convQrQTag, origNode);
					currConv.setParamData(origNode.getParams());
					((ConvCommonSb) currConv).setConvType(origNode.getConvType());

					// Adding the bias port to the convQrQ SB
					if (bias.getType() != EtensorType.FLP_NONE) {
						sg.addEdge(biasPh, currConv, new EdgeInfo(PlaceHolderSb.outPort, ConvPsumSb.biasPort));
					}
				}

				// adding the previous conv SB serving as the accumulation
				if (!(wIdx == 0 && hIdx == 0)) {
					// Each conv after the first takes the previous conv's output as its psum
					// input, accumulating the four partial results.
					sg.addEdge(prevConv, currConv, new EdgeInfo(psumPortName, ConvSb.psumPort));
				}

				// if it is the first conv and the original SB has psum, adding psum to the first conv
				if (wIdx == 0 && hIdx == 0 && psum.getType() != EtensorType.FLP_NONE) {
					// The original psum, when present, enters only the first conv, so it is
					// counted exactly once.
					sg.addEdge(psumPh, currConv, new EdgeInfo(PlaceHolderSb.outPort, ConvSb.psumPort));
				}

				// next conv
				prevConv = currConv;

				// From the second conv on, the accumulation source port is the previous conv's
				// ofmap rather than a placeholder output.
				psumPortName = ConvSb.ofmapPort;

				// adding ifmap and coefficient to the conv SB
				sg.addEdge(ifmapSlice, currConv, new EdgeInfo(SliceSb.outPort, ConvSb.ifmapPort));
				sg.addEdge(coefSlice, currConv, new EdgeInfo(SliceSb.outPort, ConvSb.coeffPort));

			}
		}

		// The keys are the original node's port names. Inputs map to placeholder inputs; ofmap and
		// deltaQInfo map to the last conv.
		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();
		portMap.put(ConvSb.coeffPort, new Tuple2<Node, String>(coeffPh, PlaceHolderSb.inPort));
		portMap.put(ConvSb.psumPort, new Tuple2<Node, String>(psumPh, PlaceHolderSb.inPort));
		portMap.put(ConvSb.biasPort, new Tuple2<Node, String>(biasPh, PlaceHolderSb.inPort));
		portMap.put(ConvSb.ifmapPort, new Tuple2<Node, String>(ifmapPh, PlaceHolderSb.inPort));
		// After the loop, currConv holds the (1,1) conv, which produces the final accumulated
		// output.
		portMap.put(ConvSb.ofmapPort, new Tuple2<Node, String>(currConv, ConvSb.ofmapPort));
		portMap.put(ConvPsumInFsumOutSb.deltaQInfoPort, new Tuple2<Node, String>(currConv, ConvPsumInFsumOutSb.deltaQInfoPort));

		new NodeReplacer();
		// The original node inside inGraph is replaced by the subgraph, using portMap to reconnect
		// its external edges.
		NodeReplacer.changeInGraph(inGraph, origNode, sg, portMap, true, true);

		return inGraph;
	}

}
