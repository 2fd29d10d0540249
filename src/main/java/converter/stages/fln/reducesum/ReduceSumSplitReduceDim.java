/*
 * Splits a reduce node into tiles when a reduced dimension reaches its size limit or the element
 * count exceeds the hardware sum limit. replaceOne builds a subgraph in this order: placeholders,
 * slices, a partial reduce for each tile, a concat, and a final reduce over the concatenated
 * partials. It then swaps the subgraph in for the original node and reruns shape inference.
 * Partial reduces write to L1, and the final reduce reads from L1. getL2NormDimLimit separately
 * derives a size limit from the node's exponents and caps it at the same limit of 16384.
 */
package converter.stages.fln.reducesum;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ReduceSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.blocks.StartSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.Calc;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.ReduceSumTdb;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ReduceSumL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class ReduceSumSplitReduceDim extends ConverterStage {
	/**
	 * 2^14 = 16384 elements per reduced dimension, for every function except L2Norm.
	 */
	private static int BIG_DIM_LIMIT =(int) Math.pow(2, 14);
	private static final int MAX_L1_SLICE_REDUCE_L2_NORM = 2000;

	public ReduceSumSplitReduceDim() {
		super("ReduceSumSplitReduceDim");
	}

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		NodeGraph outGraph = replaceAll(inGraph);
		writeOutGraph(outGraph);
		return outGraph;
	}

	public static NodeGraph replaceAll(NodeGraph inGraph) {
		TestOptions.getInstance().logger.info("Starting Convertion of ReduceSum Fln");
		NodeGraph outGraph = new NodeGraph(inGraph);
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, ReduceSb.class.getSimpleName());
		// Tags are gathered once up front, and each node is fetched again from the latest graph
		// because replaceOne may return a new graph.
		for (int idx = 0; idx < foundTags.size(); idx++) {
			ReduceSb curNode = (ReduceSb) outGraph.getNodeByTag(foundTags.get(idx));
			outGraph = replaceOne(outGraph, curNode);
		}

		return outGraph;
	}

	public static NodeGraph replaceOne(NodeGraph inGraph, ReduceSb origNode) {
		List<Integer> dimsList = origNode.getParamData(ReduceSb.dimsList).getIntList();
		int expIn = origNode.getParamData(ReduceSb.expIn).getInt();
		int expOut = origNode.getParamData(ReduceSb.expOut).getInt();
		int expNF = origNode.getParamData(ReduceSb.expNF).getInt();
		int normFactor = origNode.getParamData(ReduceSb.normFactor).getInt();
		int nofElementsSum = origNode.getParamData(ReduceSb.nofElementsSum).getInt();
		boolean outUnsigned = origNode.getParamData(ReduceSb.unsigned).getBoolean();
		String func = origNode.getParamData(ReduceSb.funcName).getString();
		boolean isSimdReduceDim = dimsList.contains(0);

		SbData ifmap = (SbData) origNode.getPortData(origNode.getInPortName());
		SbData lut = (SbData) origNode.getPortData(ReduceSb.lutPort);
		int simdIdx = origNode.getParamData("simdInIdx").getInt();
		// Input signedness comes from the first StartSb in the graph.
		boolean inUnsigned = ((StartSb) FindNode.FindNodeByType(inGraph, StartSb.class.getSimpleName()).get(0)).getDescriptor().getMant().getUnsigned();

		// Product of the reduced non-SIMD dimensions. For ifmap [16,10,300] and dims list [0,2],
		// this gives 300.
		int nofVectorsSum = 1;
		for (int dim : dimsList) {
			if (dim == 0) {
				continue;
			}
			nofVectorsSum = nofVectorsSum * ifmap.getDimSizes(dim);
		}

		int sliceDim = -1;

		int dimLimit = func.equals("L2Norm") ? MAX_L1_SLICE_REDUCE_L2_NORM : BIG_DIM_LIMIT;
		// check if tiles are needed
		boolean needTiles = false;
		
		// When several reduced dimensions reach the limit, the last one in the dims list becomes
		// the slice dimension.
		for (int dim : dimsList) {
			if (ifmap.getDimSizes(dim) >= dimLimit) {
				sliceDim = dim;
				needTiles = true;
			}
		}

		int MAX_ELEMENTS_SUM = ReduceSumL2P.getMaxElementsSum();
		// L2Norm may sum only half as many elements.
		if (func.equals("L2Norm")) {
			MAX_ELEMENTS_SUM /= 2;
		}
		if (nofElementsSum > MAX_ELEMENTS_SUM) {
			needTiles = true;
		}

		if (needTiles) {

			NodeGraph sg = new NodeGraph();
			Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();

			if (sliceDim == -1) {// in case of mutual sum excceeding max elements numbrer
				int maxDimSize = 0;
				// Used when only the element count triggered tiling. It picks the largest reduced
				// dimension, starting from the second entry of the dims list.
				for (int dimIndex = 1; dimIndex < dimsList.size(); dimIndex++) {
					int dim = dimsList.get(dimIndex);
					if (ifmap.getDimSizes(dim) > maxDimSize) {
						maxDimSize = ifmap.getDimSizes(dim);
						sliceDim = dim;
					}
				}
			}

			int bigDimSize = ifmap.getDimSizes(sliceDim);
			// For ifmap [16,10,300], dims list [0,2], 4800 summed elements and slice dimension 2,
			// this gives 4800/300/16 = 1.
			int sizeWithoutSliceDim = nofElementsSum / bigDimSize / (dimsList.contains(0) ? ifmap.getDimSizes(0) : 1);// elements
																														// that
																														// do
																														// not
																														// include
																														// slice
																														// dim
																														// (skip
																														// simd
																														// if
																														// included)
			int maxSliceSize_NofElementsLimit = (int) Math.floor((double) MAX_ELEMENTS_SUM / sizeWithoutSliceDim);// need
																												// to
																												// slice
																												// in
																												// order
																												// to
																												// fit
																												// in
																												// dt
			int sliceSize = Math.min(maxSliceSize_NofElementsLimit, dimLimit - 1);
			
			// Elements per tile, excluding SIMD lanes. If a limit of 1000 gives a tile of 2500,
			// the slice size is divided by ceil(2500/1000) = 3.
			int tileSize = ifmap.getMant().getTotalSize()/ifmap.getDimSizes(0) /ifmap.getDimSizes(sliceDim)*sliceSize;
			if (tileSize > MAX_ELEMENTS_SUM) {
				int correctionFactor = (int) Math.ceil((double)tileSize / MAX_ELEMENTS_SUM);
				if (correctionFactor == 0)
					throw new RuntimeException("invalid correctionFactor");
				sliceSize = Calc.trustedDiv(sliceSize, correctionFactor);
			}
			
			// The ceiling covers a short last tile. A dimension of 300 with slice size 128 gives 3
			// tiles of 128, 128 and 44.
			int nofTiles = (int) Math.ceil(Calc.trustedDiv((double) bigDimSize, sliceSize));
			int sizeRemaining = bigDimSize;
			List<Integer> dimsListTile = new ArrayList<Integer>(dimsList);
			
			// Partial tiles reduce only the non-SIMD dimensions. The SIMD dimension 0 stays in the
			// final reduce's dims list.
			for (int i = 0; i < dimsListTile.size(); i++) {
				if (dimsListTile.get(i) == 0) {//simd
					dimsListTile.remove(i);
				}
			}
			
			// The placeholders give the subgraph a single entry for ifmap and one for the LUT, and
			// both are bound to the original ports through portMap.
			PlaceHolderSb placeHolderSb = new PlaceHolderSb("ifmapPH", ifmap);
			sg.addNode(placeHolderSb);
			portMap.put(origNode.getInPortName(), new Tuple2<Node, String>(placeHolderSb, PlaceHolderSb.inPort));

			PlaceHolderSb placeHolderLutSb = new PlaceHolderSb("lutPH", lut);
			sg.addNode(placeHolderLutSb);
			portMap.put("lut", new Tuple2<Node, String>(placeHolderLutSb, PlaceHolderSb.inPort));
			ConcatSb concatSb = new ConcatSb("ConcatTiles", sliceDim, nofTiles, false);
			sg.addNode(concatSb);
			int nofVectorsSumTile = nofVectorsSum / bigDimSize * Math.min(sliceSize, bigDimSize);
			// Widens the output exponent of the partial sums. For L2Norm it grows by the bits the
			// tile sum needs: a slice of 1000 adds ceil(log2 1000) = 10.
			int expOutTile = expIn + 7 + 16;
			if (func.equals("L2Norm")) {
				expOutTile = expIn + (int) Math.ceil(Calc.log2(sliceSize));
			}
			boolean isSliceSimdDim = sliceDim == simdIdx;
			
			// Only the slice dimension's offset is ever set, so every tile starts at zero in all
			// other dimensions.
			int[] ifmapOffsetArray = new int[ifmap.getNofDim()];
			int tileOffset = 0;

			for (int i = 0; i < nofTiles; i++) {
				// Max partials keep the input's signedness, and all other functions produce signed
				// partials.
				boolean psumOutUnsigned = isUnsignedOutPsum(func, inUnsigned);

				int currSliceSize = Math.min(sliceSize, sizeRemaining);
				sizeRemaining = sizeRemaining - currSliceSize;

				ifmapOffsetArray[sliceDim] = tileOffset;
				tileOffset = tileOffset + currSliceSize;
				
				List<Integer> sliceLength = new ArrayList<Integer>(ifmap.getMant().getDimSizes());
				sliceLength.set(sliceDim, currSliceSize);
				Shape ifmapLength = new Shape(sliceLength);
				Shape ifmapInc = Shape.getConstShape(ifmap.getNofDim());
				SliceSb sliceSb= new SliceSb("ifmapTile" + i,
						new Shape(ifmapOffsetArray),ifmapInc, ifmapLength, ifmap);
				sg.addNode(sliceSb);
				sg.addEdge(placeHolderSb, sliceSb,  new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

				// Called with "Sum", so getNF always returns normFactor 128 and expNF 1 here. The
				// real normalization is left for the final reduce.
				Tuple2<Integer, Integer> nf = getNF("Sum", nofElementsSum);// getting the params of the implicit divition by
																				// nofElementSum - statistic
				int nfBeforeConcat = nf.first;
				int expNFBeforeConcat = nf.second;
				// Vector count scaled to this tile. With 300 vectors over a dimension of 300, a
				// 44-wide last tile counts 44.
				nofVectorsSumTile = nofVectorsSum / bigDimSize * currSliceSize;
				int nofElementsSumTile = nofVectorsSumTile;
				int getSimdOrigSizeSlice = origNode.getSimdOrigSize();
				// When tiles are cut along the SIMD index, each tile except the last has all lanes
				// in use.
				if (isSliceSimdDim && i < nofTiles - 1){//sim dim to be reduced 
					getSimdOrigSizeSlice = ifmap.getDimSizes(0) * currSliceSize;
				}
				if (isSliceSimdDim && i == nofTiles-1) {
					// The last tile has currSliceSize-1 full vectors plus the used lanes of the last. For
					// example, simd 16, orig size 1000 and 3 vectors give 2*16 + 8 = 40.
					getSimdOrigSizeSlice = ifmap.getDimSizes(0) * (currSliceSize-1) + (origNode.getSimdOrigSize() - 1) % ifmap.getDimSizes(0) + 1; 
				}
				ReduceSb reduceSumSb = new ReduceSb("reduceSum" + i, (SbData) sliceSb.getPortData(SliceSb.outPort), lut, dimsListTile, true,
						expIn, expOutTile, expNFBeforeConcat, nfBeforeConcat, nofElementsSumTile, nofVectorsSumTile,
						psumOutUnsigned, func, origNode.getSimdIdx(), getSimdOrigSizeSlice);
				// Partial results stay in L1 for the concat. The final reduce uses the matching
				// L1-input constraint.
				reduceSumSb.setMemConstraintsIdx(ReduceSumTdb.MEM_CONSTRAINTS_IN_L2_OUT_L1);
				sg.addNode(reduceSumSb);
				sg.addEdge(sliceSb, reduceSumSb,  new EdgeInfo(SliceSb.outPort, reduceSumSb.getInPortName()));
				sg.addEdge(reduceSumSb, concatSb, new EdgeInfo(reduceSumSb.getOutPortName(), concatSb.getInPortName(i)));
				sg.addEdge(placeHolderLutSb, reduceSumSb,  new EdgeInfo(PlaceHolderSb.outPort, ReduceSb.lutPort));
				// The concat's input port data is set from the tile's output before shape
				// inference runs.
				concatSb.setInPort(concatSb.getInPortName(i), (SbData) reduceSumSb.getPortData(reduceSumSb.getOutPortName()));

			}

			// For 3 tiles with 16 SIMD lanes and SIMD reduced, the final reduce sums 48 elements,
			// otherwise 3.
			int nofElementsAfterConcat = (dimsList.contains(0) ? nofTiles * ifmap.getDimSizes(0) : nofTiles);
			// For Max, the logical SIMD size becomes the concatenated element count; other
			// functions keep the original size unless the SIMD dimension is both sliced and
			// reduced.
			int getSimdOrigSizeSlice = func.equals("Max")? nofElementsAfterConcat : origNode.getSimdOrigSize();
			if (isSliceSimdDim && isSimdReduceDim) {
				getSimdOrigSizeSlice = ifmap.getDimSizes(0) * (nofTiles);
			}
			
			// The final reduce takes the partials' exponent as input and applies the original
			// output exponent, normalization and full dims list, so normalization happens once.
			ReduceSb reduceAfterConcat = new ReduceSb("reduceSumAfterConcat", ifmap, lut, dimsList, true,
					expOutTile, expOut, expNF, normFactor, nofElementsAfterConcat, nofTiles,
					outUnsigned, func, origNode.getSimdIdx(), getSimdOrigSizeSlice);
			
			reduceAfterConcat.setMemConstraintsIdx(ReduceSumTdb.MEM_CONSTRAINTS_IN_L1_OUT_L2);
			sg.addNode(reduceAfterConcat);
			sg.addEdge(concatSb, reduceAfterConcat, new EdgeInfo(ConcatSb.outPort, reduceAfterConcat.getInPortName()));
			portMap.put(origNode.getOutPortName(), new Tuple2<Node, String>(reduceAfterConcat, reduceAfterConcat.getOutPortName()));
			sg.addEdge(placeHolderLutSb, reduceAfterConcat,  new EdgeInfo(PlaceHolderSb.outPort, ReduceSb.lutPort));
			NodeReplacer replaceNode = new NodeReplacer();
			// The replacer returns a new graph, and InferenceSb.shapeInference then runs on it.
			NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, false, true);
			NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
			return inferedGraph;
		} else
			return inGraph;
	}

	private static boolean isUnsignedOutPsum(String func, boolean isUnsigned) {
		boolean psumOutUnsigned;
		if (func.equals("Max")) {
			psumOutUnsigned = isUnsigned;
		} else {
			psumOutUnsigned = false;
		}
		return psumOutUnsigned;
	}

	/**
	 * Returns the pair (normFactor, expNF). Only "Mean" computes a value; every other function
	 * gets (128, 1). For n=10, log2(0.1) is -3.32, so expNF is -3, and 0.1/0.125*256 gives 204.
	 * For n=8, log2 is exactly -3, so expNF becomes -2, and 0.125/0.25*256 gives 128. Without the
	 * bump, n=8 would give 256, clamped to 255.
	 */
	private static Tuple2<Integer, Integer> getNF(String func, int nofElementsSum) {
		int expNF = 1;
		int normFactor = 128;
		if (func.equals("Mean")) {
			expNF = (int) Math.ceil(Calc.log2(Calc.trustedDiv(1.0, nofElementsSum)));
			if (expNF == Calc.log2(Calc.trustedDiv(1.0, nofElementsSum))) {// nf is already power of 2 ->increase nf to avoid
																	// nf value = 128
				expNF = expNF + 1;
			}
			double mlNF = Math.pow(2, expNF);

			normFactor = Math.min(255, (int) ((Calc.trustedDiv(1.0, nofElementsSum) / mlNF) * Math.pow(2, 8))); // normlaizatio
																												// can
																												// be
																												// maximum
																												// 0.5<norm<1
																												// because
																												// of
																												// nf
																												// algo.
																												// nf=255
																												// will
																												// overloaf
																												// otherwise.
		}
		return new Tuple2<Integer, Integer>(normFactor, expNF);
	}
	
	/**
	 * With expIn 4, 1000 elements and expOut 20, BO is 10, lutInExp 18 and lutExpOut 9, so
	 * deltaExp is 36-9 = 27. That clamps to 16, giving 2^18, which is capped to 16384. With expIn
	 * 4, 16 elements and expOut 3, deltaExp is 3, so the limit is 32. Results range from 4 to
	 * 16384.
	 */
	public static int getL2NormDimLimit(ReduceSb origNode) {
		
		int expIn = origNode.getParamData(ReduceSb.expIn).getInt();
		int nofElementsSum = origNode.getParamData(ReduceSb.nofElementsSum).getInt();
		int lutExpOutStatistic = origNode.getParamData(ReduceSb.expOut).getInt();
		
		int BO = (int)Math.ceil(Calc.log2(nofElementsSum));
		int lutInExp = expIn*2 + BO;
		int lutOutExpCalc = (int)Math.ceil(lutInExp/(double)2);
		int lutExpOut = Math.min(lutExpOutStatistic, lutOutExpCalc);
		int lutExpIn = lutExpOut*2;
		
		int mulOutExp = expIn*2+1;
		int deltaExp = lutExpIn*2 - mulOutExp;
		int vaccuShiftPart = Math.min(Math.max(deltaExp, 0), 16);
		
		int dimLimit = (int)Math.pow(2,vaccuShiftPart + 2);
		
		return Math.min(dimLimit, BIG_DIM_LIMIT);
	}
}
