package converter.stages.sb.conv;

import converter.stages.ConverterStage;
import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.CopyZpIntSb;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SplitDimSb;
import converter.stages.sb.blocks.StartSb;
import converter.stages.sb.blocks.UniteDimSb;
import converter.stages.sb.blocks.UniteSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.Calc;
import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.general.Services;
import network.parser.logicToPhysical.flnL2P.common.ConvQrQL2P;

import services.conv.ConvTypeEnum;
import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

/**
 * Stage that swaps every FlnSb node for a subgraph that zero-pads its coefficients and then feeds
 * them to a copy of the node. Only CONVDYN builds a padding chain.
 */
public class ConvCoeffPad extends ConverterStage {

	protected ConvTypeEnum convType = ConvTypeEnum.CONV2D;
	protected boolean outCh;

	public ConvCoeffPad() {
		super("ConvCoeffPadConvert");
	}

	/**
	 * Constructor function for Conv coeff Pad
	 * @param convType - type of pad depends on convType.
	 * @param och - if pads on ouput channels axis, if false, the pad will be on input channels
	 */
	public ConvCoeffPad(ConvTypeEnum convType, boolean och) {
		super("ConvCoeffPadConvert");
		this.convType = convType;
		outCh = och;
	}

	@Override public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		NodeGraph outGraph =  replaceAll(inGraph);
		writeOutGraph(outGraph);
		return outGraph;
	}

	public NodeGraph replaceAll(NodeGraph inGraph) {
		TestOptions.getInstance().logger.info("Starting Conversion of Coeff Pad");
		NodeGraph outGraph = new NodeGraph(inGraph);
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
		// The tags are collected once up front. Each replaceOne returns a new graph, so the node
		// is looked up by tag in the current graph instead of keeping stale references.
		for (int idx = 0; idx != foundTags.size(); ++idx)
		{
			FlnSb curNode = ((FlnSb) outGraph.getNodeByTag(foundTags.get(idx)));
			outGraph = replaceOne(outGraph, curNode);
		}
		return outGraph;
	}

	public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode)
	{
		SbData coeff = (SbData) origNode.getPortData(ConvQrQL2P.coeffName);
		SbData ofmap = (SbData) origNode.getPortData(ConvQrQL2P.ofmapName);

		// Dim 0 of the ofmap sets the channel granularity used for the channel pad below.
		int ofmapSimdSize = ofmap.getDimSizes(0);

		// Create new small kernels graph for layer
		NodeGraph subGraph = new NodeGraph();
		PlaceHolderSb coeffPH = new PlaceHolderSb("ConvQrQCoeffPH" ,coeff);
		subGraph.addNode(coeffPH);
		FlnSb curConvQrQ = new FlnSb(origNode);
		curConvQrQ.setTag("convQrQ");
		switch (convType)
		{
			case CONVDYN: {
				// The mantissa width comes from the StartSb tagged with the coeff name. It must be
				// 1..8, otherwise 8 / nBits is zero and the division below throws.
				int nBits = ((StartSb) inGraph.getNodeByTag(ConvQrQL2P.coeffName)).descriptor.getMant().bits;
				// Dim 4 holds output channels and dim 3 holds input channels.
				int dim = outCh ? 4 : 3;
				int chFlp = coeff.getDimSizes(dim);
				int cInDim = 3;
				// The granularity is ofmapSimdSize / (8 / nBits). For example, a SIMD size of 64
				// with 4-bit mantissas gives 64 / 2 = 32.
				int outChPadRequired = Services.getPadRequired(chFlp, ofmapSimdSize / (8 / nBits));

				List<Integer> beforePad = new ArrayList<>();
				List<Integer> afterPad = new ArrayList<>();
				// There is no before-padding anywhere. After-padding is non-zero only on the
				// chosen channel dim, until the big-kernel case below adds Kh and Kw.
				for (int i = 0; i < coeff.mant.getNumOfDim(); i++) {
					beforePad.add(0);
					afterPad.add(0);
					if (i == dim) {
						afterPad.set(i, outChPadRequired);
					}
				}

				boolean bigKernelCase = isBigKernelCase(coeff);
				//for the big kernel case, pad kernel height and width up to the kernel granularity
				if (bigKernelCase)
				{
					int origKh = coeff.getDimSizes(1);
					int origKw = coeff.getDimSizes(2);
					Tuple2<Integer, Integer> kernelGranularity = Services.getKernelGranularity(origKh, origKw);
					int kHGranularity = kernelGranularity.first;
					int kWGranularity = kernelGranularity.second;
					int padKHRequired = Services.getPadRequired(origKh, kHGranularity);
					int padKWRequired = Services.getPadRequired(origKw, kWGranularity);
					afterPad.set(1,padKHRequired);
					afterPad.set(2,padKWRequired);
				}
				// Original coefficient shape. The split steps use it to restore Kw and Kh after
				// each united pad.
				List<Integer> inShape = coeff.mant.getDimSizes();

				//if big kernel case, pad Kh * Kw * Cin.
				if(bigKernelCase && afterPad.get(1) != 0) {
					//unite KW and Cin
					UniteDimSb uniteKwCin = new UniteDimSb("uniteKwCin", 2, (SbData) coeffPH.getPortData(PlaceHolderSb.outPort));
					// Kw and Cin are united so that a single copy can pad Cout and Kh together.
					subGraph.addNode(uniteKwCin);

					// Copies keep afterPad intact, because the second step and the fallback path
					// still read it.
					List<Integer> afterPadCoutKhReshape = new ArrayList<>(afterPad);
					List<Integer> beforePadCoutKhReshape = new ArrayList<>(beforePad);
					//removing W dimension
					afterPadCoutKhReshape.remove(2);
					// Index 2 is dropped to match the united KwCin dim. The Kw pad is left out of
					// this step and applied separately.
					beforePadCoutKhReshape.remove(2);

					//pad Cout x Kh * KW * Cin (unite kw and cin)
					List<Boolean> expCoutPad = Calc.getConstList(afterPadCoutKhReshape.size(), false);
					// The expand flag is set only on the last dim, and only when that dim is
					// padded.
					if (afterPadCoutKhReshape.get(afterPadCoutKhReshape.size()-1) > 0) {
						expCoutPad.set(afterPadCoutKhReshape.size()-1, true);
					}
					CopyZpSb copyClassesPadOutCh = new CopyZpSb("padOutCh&Kh",beforePadCoutKhReshape, afterPadCoutKhReshape, expCoutPad, (SbData) uniteKwCin.getPortData(UniteDimSb.outPort));
					copyClassesPadOutCh.setMemConstraintsIdx(1);
					subGraph.addNode(copyClassesPadOutCh);

					//split KwCin back
					SplitDimSb splitKwCin = new SplitDimSb("splitKwCin",2, inShape.get(2), (SbData) copyClassesPadOutCh.getPortData(CopyZpIntSb.outPort));
					// Splitting dim 2 by the original Kw restores separate Kw and Cin dims.
					subGraph.addNode(splitKwCin);

					//check if padding also required on KW, if so,
					//we need another step for padding kernel width x in chanels
					//we can't pad them in the previous step as we are pad the output channels and the kernel height along with it
					if (afterPad.get(2) > 0)
					{
						//unite KH and KW
						UniteDimSb uniteKhKw = new UniteDimSb("uniteKhKw", 1, (SbData) splitKwCin.getPortData(SplitDimSb.outPort));
						subGraph.addNode(uniteKhKw);

						List<Integer> afterPadKwReshape = new ArrayList<>(afterPad);
						List<Integer> beforePadKwReshape = new ArrayList<>(beforePad);
						//remove the padding that was added on the channels in previous pad step
						afterPadKwReshape.set(dim,0);
						// The Kw pad is scaled by the padded Kh for the united KhKw dim. For
						// example, a Kw pad of 2 with padded Kh 4 becomes 8.
						afterPadKwReshape.set(2,afterPadKwReshape.get(2) * (inShape.get(1) + afterPad.get(1)));
						//remove Kh dimension (united with Kw)
						afterPadKwReshape.remove(1);
						beforePadKwReshape.remove(1);

						//padding kw x Cin down from united Kh x Kw x Cin to Kh x KW x Cin (unite KW and Cin)
						List<Boolean> expKernelPad = Calc.getConstList(afterPadKwReshape.size(),false);
						CopyZpSb copyClassesPadKernel = new CopyZpSb("padKernel", beforePadKwReshape, afterPadKwReshape, expKernelPad, (SbData) uniteKhKw.getPortData(UniteDimSb.outPort));
						copyClassesPadKernel.setMemConstraintsIdx(1);
						subGraph.addNode(copyClassesPadKernel);

						//split back united Kh x Kw x Cin to Kh x KW x Cin
						SplitDimSb splitKhKw = new SplitDimSb("splitKhKw",1, inShape.get(1) + afterPad.get(1), (SbData) copyClassesPadKernel.getPortData(CopyZpIntSb.outPort));
						subGraph.addNode(splitKhKw);

						//add edges
						subGraph.addEdge(coeffPH, uniteKwCin, new EdgeInfo(PlaceHolderSb.outPort, UniteDimSb.inPort));
						subGraph.addEdge(uniteKwCin, copyClassesPadOutCh, new EdgeInfo(UniteSb.outPort, CopyZpIntSb.inPort));
						subGraph.addEdge(copyClassesPadOutCh, splitKwCin, new EdgeInfo(CopyZpIntSb.outPort, SplitDimSb.inPort));
						subGraph.addEdge(splitKwCin, uniteKhKw, new EdgeInfo(SplitDimSb.outPort, UniteDimSb.inPort));
						subGraph.addEdge(uniteKhKw, copyClassesPadKernel, new EdgeInfo(UniteSb.outPort, CopyZpIntSb.inPort));
						subGraph.addEdge(copyClassesPadKernel, splitKhKw, new EdgeInfo(CopyZpIntSb.outPort, SplitDimSb.inPort));
						subGraph.addEdge(splitKhKw, curConvQrQ, new EdgeInfo(SplitDimSb.outPort, ConvQrQL2P.coeffName));
						// Leaves the switch so the single-step edges below are not added as well.
						break;
					}
					//only pad on out x kh Cin dims
					//add edges
					subGraph.addEdge(coeffPH, uniteKwCin, new EdgeInfo(PlaceHolderSb.outPort, UniteDimSb.inPort));
					subGraph.addEdge(uniteKwCin, copyClassesPadOutCh, new EdgeInfo(UniteSb.outPort, CopyZpIntSb.inPort));
					subGraph.addEdge(copyClassesPadOutCh, splitKwCin, new EdgeInfo(CopyZpIntSb.outPort, SplitDimSb.inPort));
					subGraph.addEdge(splitKwCin, curConvQrQ, new EdgeInfo(SplitDimSb.outPort, ConvQrQL2P.coeffName));
					break;
				}

				//not big kernel case, pad only on out x kh x kw x Cin
				//unite KH KW CIn
				UniteDimSb uniteKhKw = new UniteDimSb("uniteKhKw", 1, (SbData) coeffPH.getPortData(PlaceHolderSb.outPort));
				// This path is also reached by big kernels whose Kh needs no pad. Their Kw pad
				// then goes through the united KhKw pad.
				subGraph.addNode(uniteKhKw);

				// The united KhKw pad set below is padKh * Kw + padKw * Kh. With padKh 0, padKw 2
				// and Kh 4 it is 8. For kernels that are not big, both pads are 0.
				List<Integer> afterPadReshape = new ArrayList<>(afterPad);
				List<Integer> beforePadReshape = new ArrayList<>(beforePad);
				//padding of the united Kh x Kw dimension
				afterPadReshape.set(2, afterPad.get(1) * inShape.get(2) + afterPad.get(2) * inShape.get(1));
				//drop the first dim
				afterPadReshape = afterPadReshape.subList(1,5);
				// subList returns views over the copies, so afterPad itself is not changed.
				beforePadReshape = beforePadReshape.subList(1,5);

				List<Boolean> expPad = Calc.getConstList(afterPadReshape.size(), false);
				// As in the big-kernel step, only the last dim can get the expand flag, and only
				// when it is padded.
				if(afterPadReshape.get(afterPadReshape.size()-1) > 0)
				{
					expPad.set(afterPadReshape.size()-1, true);
				}

				CopyZpSb copyClassesOut = new CopyZpSb(outCh ? "padOutChCoeff":"padInChCoeff", beforePadReshape, afterPadReshape, expPad, (SbData) uniteKhKw.getPortData(UniteDimSb.outPort));
				copyClassesOut.setMemConstraintsIdx(1);
				subGraph.addNode(copyClassesOut);

				SplitDimSb splitKhKw = new SplitDimSb("splitKhKw",1, inShape.get(1), (SbData) copyClassesOut.getPortData(CopyZpIntSb.outPort));
				subGraph.addNode(splitKhKw);

				subGraph.addEdge(coeffPH, uniteKhKw, new EdgeInfo(PlaceHolderSb.outPort, UniteDimSb.inPort));
				subGraph.addEdge(uniteKhKw, copyClassesOut, new EdgeInfo(UniteSb.outPort, CopyZpIntSb.inPort));
				subGraph.addEdge(copyClassesOut, splitKhKw, new EdgeInfo(CopyZpIntSb.outPort, SplitDimSb.inPort));
				subGraph.addEdge(splitKhKw, curConvQrQ, new EdgeInfo(SplitDimSb.outPort, ConvQrQL2P.coeffName));
				break;
			}
			// Other conv types get no padding nodes.
			default:
				subGraph.addEdge(coeffPH, curConvQrQ, new EdgeInfo(PlaceHolderSb.outPort, ConvQrQL2P.coeffName));
				break;
		}

		// Outer ports of the original node map to inner nodes. Coeff enters through the
		// placeholder, and every other port goes straight to the node copy.
		Map<String, Tuple2<Node,String>> portMap = new LinkedHashMap<>();
		portMap.put(ConvQrQL2P.coeffName, new Tuple2(coeffPH, PlaceHolderSb.inPort));

		portMap.put(ConvQrQL2P.biasName, new Tuple2(curConvQrQ,ConvQrQL2P.biasName));
		portMap.put(ConvQrQL2P.ifmapName, new Tuple2(curConvQrQ,ConvQrQL2P.ifmapName));
		portMap.put("deltaQInfo", new Tuple2(curConvQrQ,"deltaQInfo"));
		portMap.put(ConvQrQL2P.ofmapName, new Tuple2(curConvQrQ,ConvQrQL2P.ofmapName));
		portMap.put("lut", new Tuple2(curConvQrQ,"lut"));
		portMap.put(ConvQrQL2P.resName, new Tuple2(curConvQrQ,ConvQrQL2P.resName));

		NodeReplacer replacer = new NodeReplacer();
		NodeGraph newGraph = replacer.exec(inGraph, origNode, subGraph, portMap, false, true);
		// Shape inference runs again because the padding changes the coefficient shapes
		// downstream.
		NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
		return inferedGraph;
	}

	/**
	 * Only CONVDYN kernels can qualify. Examples: 4x4 and 6x4 qualify. 6x6 (both multiples of 3),
	 * 5x8 (has a 5) and 3x9 (Kh not above 3) do not.
	 */
	private boolean isBigKernelCase(SbData coeffSb) {
		if (convType.equals(ConvTypeEnum.CONVDYN))
		{
			int origKh = coeffSb.getDimSizes(1);
			int origKw = coeffSb.getDimSizes(2);
			// both kernel dims bigger than 3, not both multiples of 3, and neither is 5 or 7
			if ((origKh > 3) && (origKw > 3)) {
				if ( ((Math.floorMod(origKh, 3) != 0) || (Math.floorMod(origKw, 3) != 0)) && (origKh != 5) && (origKw != 5) && (origKw != 7) && (origKh != 7)) {
					return true;
				}
			}
		}
		return false;
	}
}
