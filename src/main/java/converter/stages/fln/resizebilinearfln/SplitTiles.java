/*
 * Replaces each single-channel bilinear resize node with a grid of tiles. tiles() picks the tile
 * counts along height (X) and width (Y), and the output items are split as evenly as possible
 * across them. For each tile, the code finds an integer input offset and a 16-bit fixed-point
 * start fraction, slices the input window it needs and feeds it to a ResizeBilinearTileSb. The Y
 * tiles of each row are concatenated on dim 2, and the rows on dim 1. The position of the next
 * tile is carried as a double, advanced by the tile's item count times the rate. Each replacement
 * is spliced in with NodeReplacer and followed by shape inference.
 */
package converter.stages.fln.resizebilinearfln;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.CopyZpSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ResizeBilinear1ChSb;
import converter.stages.sb.blocks.ResizeBilinearTileSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.blocks.StartSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.Calc;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class SplitTiles extends ConverterStage {

	public SplitTiles() {
		super("SplitTiles");
	}

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		NodeGraph outGraph = replaceAll(inGraph);
		writeOutGraph(outGraph);
		return outGraph;
	}

	/****************************************************************************************/
	/************************ Replace All ResizeBilinear1ChSb nodes by a subgraph ************/
	/****************************************************************************************/
	public static NodeGraph replaceAll(NodeGraph inGraph) {
		TestOptions.getInstance().logger.info("Splitting ifmap into tiles");
		NodeGraph outGraph = new NodeGraph(inGraph);
		List<String> foundTags = FindNode
				.FindNodeTagsByType(outGraph, ResizeBilinear1ChSb.class.getSimpleName());
		for (int idx = 0; idx < foundTags.size(); idx++) {
			ResizeBilinear1ChSb curNode = (ResizeBilinear1ChSb) outGraph.getNodeByTag(foundTags
					.get(idx));
			outGraph = replaceOne(outGraph, curNode);
		}

		return outGraph;

	}

	public static NodeGraph replaceOne(NodeGraph inGraph, ResizeBilinear1ChSb origNode) {
		SbData ifmap = ((SbData) origNode.getPortData(ResizeBilinear1ChSb.inPort));
		int ifmapSimd = ifmap.getDimSizes(0);
		int ifmapHeight = ifmap.getDimSizes(1);
		int ifmapWidth = ifmap.getDimSizes(2);

		String tag = origNode.getTag();
		// All digits of the tag are kept, so a tag such as ResizeBilinearC3 yields "3", which is
		// added to the subgraph tags to keep them distinct per channel.
		String channel = tag.replaceAll("[\\D]", "");
		int nItemsOutX = origNode.getParamData(ResizeBilinear1ChSb.nItemsOutX).getInt();
		int nItemsOutY = origNode.getParamData(ResizeBilinear1ChSb.nItemsOutY).getInt();

		boolean mode8Bit = origNode.getParamData(ResizeBilinear1ChSb.mode8Bit).getBoolean();
		int expIn = origNode.getParamData(ResizeBilinear1ChSb.expIn).getInt();
		int expOut = origNode.getParamData(ResizeBilinear1ChSb.expOut).getInt();
		boolean halfPixelCenter = origNode.getParamData(ResizeBilinear1ChSb.halfPixelCenter).getBoolean();
		int originalH = origNode.getParamData("originalH").getInt();
		int originalW = origNode.getParamData("originalW").getInt();
		boolean modeNearest = origNode.getParamData(ResizeBilinear1ChSb.modeNearest).getBoolean();

		Tuple2<Integer, Integer> tileXY = tiles(ifmapHeight, ifmapWidth, nItemsOutX, nItemsOutY);
		int nofTilesX = tileXY.first;
		int nofTilesY = tileXY.second;

		List<String> foundTagsStarts = FindNode.FindNodeTagsByType(inGraph,
				new StartSb("").getNodeType());

		// The unsigned flag comes from the mantissa of the first StartSb found; get(0) throws if
		// the graph has no StartSb.
		boolean cpIfmapUnsigned2signed = ((StartSb) inGraph.getNodeByTag(foundTagsStarts.get(0)))
				.getDescriptor().getMant().getUnsigned();
		int cpIfmapMantShift = (cpIfmapUnsigned2signed == true) ? -1 : 0;

		NodeGraph sg = new NodeGraph();
		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

		PlaceHolderSb placeHolderSb = new PlaceHolderSb("ifmapPH" + channel, ifmap);
		sg.addNode(placeHolderSb);
		portMap.put(ResizeBilinear1ChSb.inPort, new Tuple2<Node, String>(placeHolderSb,
				PlaceHolderSb.inPort));

		// One input per X tile (row); each row's Y concat is wired to input x of this concat.
		ConcatSb concatXSb = new ConcatSb("ConcatXTiles" + channel, 1, nofTilesX, false);
		sg.addNode(concatXSb);

		// Rates are the input step per output item in 16.16 fixed point, with X using originalH
		// and Y using originalW.
		long rateX = getRate(originalH, nItemsOutX, halfPixelCenter);
		long rateY = getRate(originalW, nItemsOutY, halfPixelCenter);
		// ===================== Calculate fixed nItemsOut per tile
		// =======================
		int[] nItemsOutPerTileX = getNItemsOutPerTile(nItemsOutX, nofTilesX);
		int[] nItemsOutPerTileY = getNItemsOutPerTile(nItemsOutY, nofTilesY);

		// ===================== Calculate initial start and offset
		// =======================
		int HForStartCalc = originalH == 1 ? ifmapHeight : originalH;
		// When originalH is 1, the ifmap height is used instead. startX holds a 16.16 value: for
		// example 98304 (1.5) gives prevPosX 1.5, offsetX 1 and a fraction of 32768.
		int startX = getStart(HForStartCalc, rateX, halfPixelCenter, modeNearest);
		double prevPosX = startX / Math.pow(2, 16);
		int offsetX = startX / (int) Math.pow(2, 16);
		startX = startX % (int) Math.pow(2, 16); // fractional part (16 bit)

		// =====================================================================

		double epsilon = Math.pow(10, -30);
		double rateFloatY = rateY / Math.pow(2, 16);
		double rateFloatX = rateX / Math.pow(2, 16);

		for (int x = 0; x < nofTilesX; x++) {

			// ===================== Calculate initial start and offset
			// =======================
			int WForStartCalc = originalW == 1 ? ifmapWidth : originalW;
			// The Y start is recomputed for every row, so each row begins again at the left edge
			// of the width.
			int startY = getStart(WForStartCalc, rateY, halfPixelCenter, modeNearest);
			double prevPosY = startY / Math.pow(2, 16);
			int offsetY = startY / (int) Math.pow(2, 16);
			startY = startY % (int) Math.pow(2, 16); // fractional part (16 bit)

			// =====================================================================

			int nItemsOutTileX = nItemsOutPerTileX[x];

			ConcatSb concatYSb = new ConcatSb("ConcatYTiles" + channel + "X" + x, 2, nofTilesY,
					false);
			sg.addNode(concatYSb);
			sg.addEdge(concatYSb, concatXSb,
					new EdgeInfo(ConcatSb.outPort, "input" + x));

			for (int y = 0; y < nofTilesY; y++) {

				// The input window is the last sample position in input units, rounded up, plus
				// one. For example, with start 0, 4 items and rate 32768 (0.5), (0 +
				// 3*32768)/65536 = 1.5, which rounds up to 2, giving 3 input rows.
				int nItemsOutTileY = nItemsOutPerTileY[y];
				// Calculate inTileX/Y according to required nItemsOut and
				// rate.
				int inTileX = (int) Math.ceil((startX + (nItemsOutTileX - 1 + epsilon) * rateX)
						/ Math.pow(2, 16)) + 1;
				int inTileY = (int) Math.ceil((startY + (nItemsOutTileY - 1 + epsilon) * rateY)
						/ Math.pow(2, 16)) + 1;

				// Exception
				if (ifmapHeight == 1 && nItemsOutX == 1) {
					// With a single input row and a single output item, the window is one row
					// instead of the computed value.
					inTileX = 1;
				}
				if (ifmapWidth == 1 && nItemsOutY == 1) {
					inTileY = 1;
				}

				// if calculated offset + calculated inTile is out of input
				// boundary cut the tile
				inTileX = Math.min(ifmapHeight - offsetX, inTileX);
				// For example, with input height 10 and offsetX 8, a computed inTileX of 3 becomes
				// 2; the Y window is capped against the width the same way.
				inTileY = Math.min(ifmapWidth - offsetY, inTileY);

				// The slice moves only along dims 1 and 2; it keeps the full simd and a single
				// channel.
				Shape ifmapOffset = Shape.of(0, offsetX, offsetY, 0);
				Shape ifmapLength = Shape.of(ifmapSimd, inTileX, inTileY, 1);
				Shape ifmapInc = Shape.of(1, 1, 1, 1);

				SliceSb sliceSb = new SliceSb("ifmapTileH" + x + "W" + y, ifmapOffset, ifmapInc,
						ifmapLength, ifmap);
				sg.addNode(sliceSb);

				sg.addEdge(placeHolderSb, sliceSb,
						new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));

				// checks if the current rate must be fixed (protected)
				long protectedRateX = fixRate(startX, nItemsOutTileX, rateX);
				// The adjusted rates are clamped to at least 0 and cast to int when passed to the
				// tile node, so a rate of -1 from getRate becomes 0.
				long protectedRateY = fixRate(startY, nItemsOutTileY, rateY);

				ResizeBilinearTileSb resizeBilinearTileSb = new ResizeBilinearTileSb(tag + "Tile"
						+ x + " " + y, (SbData) sliceSb.getPortData(SliceSb.outPort),
						nItemsOutTileX, nItemsOutTileY, mode8Bit, startX, startY, Math.max(0, (int) protectedRateX), Math.max(0, (int) protectedRateY),
								expIn, expOut, modeNearest);
				sg.addNode(resizeBilinearTileSb);

				sg.addEdge(sliceSb, resizeBilinearTileSb,
						new EdgeInfo(CopyZpSb.outPort, ResizeBilinearTileSb.inPort));

				sg.addEdge(resizeBilinearTileSb, concatYSb,
						new EdgeInfo(ResizeBilinear1ChSb.outPort, "input" + y));
				// Advances to the next Y tile: the floor of the new position is the next offset,
				// and the remainder times 2^16 is the next start. For example, 0.5 + 3*0.5 = 2.0
				// gives offset 2 and start 0.
				double currentPosY = prevPosY + (nItemsOutTileY * rateFloatY);
				int currentTileYOffset = (int) Math.floor(currentPosY);
				int currentStartY = (int) ((currentPosY - currentTileYOffset) * Math.pow(2, 16));
				offsetY = currentTileYOffset;
				startY = currentStartY;
				prevPosY = currentPosY;
			}
			// The X position advances the same way once per row, after all its Y tiles are built.
			double currentPosX = prevPosX + (nItemsOutTileX * rateFloatX);
			int currentTileXOffset = (int) Math.floor(currentPosX);
			int currentStartX = (int) ((currentPosX - currentTileXOffset) * Math.pow(2, 16));
			offsetX = currentTileXOffset;
			startX = currentStartX;
			prevPosX = currentPosX;
		}

		portMap.put(ResizeBilinear1ChSb.outPort, new Tuple2<Node, String>(concatXSb,
				ConcatSb.outPort));

		NodeReplacer replaceNode = new NodeReplacer();
		NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap);

		NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
		return inferedGraph;
	}

	/**
	 * Lowers the rate by one when start + rate*(length-1) has a zero low 16 bits. For example,
	 * start 0, rate 32768 and length 3 give 65536, whose low bits are 0, so 32767 is returned.
	 */
	private static long fixRate(int start, int length, long rate) {
		long newRate = rate;
		if (((start + (rate * (length - 1))) & 0xFFFF) == 0) {
			// the calculated end of the tile falls exactly on an integer
			// position, so the rate is reduced by one
			newRate = newRate - 1;
		}
		return newRate;
	}

	/**
	 * Prints the tile counts and per-tile item splits for one fixed 1x50000 input to 5970x1 output
	 * case.
	 */
	public void testy() {
		int hIn = 1;
		int wIn = 50000;
		int hOut = 5970;
		int wOut = 1;
		Tuple2<Integer, Integer> p = tiles(hIn, wIn, hOut, wOut);
		System.out.println(p.first + " " + p.second);
		int[] outPerTileX = getNItemsOutPerTile(hOut, p.first);
		int[] outPerTileY = getNItemsOutPerTile(wOut, p.second);
		System.out.println(Arrays.toString(outPerTileX));
		System.out.println(Arrays.toString(outPerTileY));
	}

	/**
	 * Brute-force search over x in 1..hOut and y in 1..wOut. It keeps the smallest x*y whose
	 * memory estimate is under 1000, and on ties the first one found (smaller x) wins. If no pair
	 * qualifies it returns (-1,-1), and new int[-1] in getNItemsOutPerTile then throws.
	 */
	private static Tuple2<Integer, Integer> tiles(int hIn, int wIn, int hOut, int wOut) {
		int minNofTiles = Integer.MAX_VALUE;
		int minX = -1;
		int minY = -1;
		for (int x = 1; x <= hOut; x++) {
			for (int y = 1; y <= wOut; y++) {
				int tileHSize;
				int tileWSize;
				// Each input tile side is at least 2.
				tileHSize = (int) Math.max(2, Math.ceil((double) hIn / x));
				tileWSize = (int) Math.max(2, Math.ceil((double) wIn / y));

				if (x == hOut) {
					// one output item per tile in x: tile height is fixed to 2
					tileHSize = 2;
				}
				if (y == wOut) {
					// one output item per tile in y: tile width is fixed to 2
					tileWSize = 2;
				}

				// The estimate is the input tile area plus the output tile area. For example,
				// hIn=wIn=16 and hOut=wOut=32: (1,1) gives 256+1024=1280, which is rejected, while
				// (1,2) gives 128+512=640, so (1,2) is returned.
				int memory = (int) ((tileHSize * tileWSize) + Math.ceil((double) hOut / x)
						* Math.ceil((double) wOut / y));

				if (memory < 1000) {
					int nofTiles = x * y;
					if (nofTiles < minNofTiles) {
						minNofTiles = nofTiles;
						minX = x;
						minY = y;
					}
				}
			}
		}

		return new Tuple2<Integer, Integer>(minX, minY);
	}
	
	/**
	 * The half-pixel rate is dim*2^16/nItemsOut, truncated to int; for example, dim 4 and 8 items
	 * give 32768.
	 */
	private static long getRate(int ifmapDim, int nItemsOut, boolean halfPixelCenter) {
		long rate;
		if (halfPixelCenter) {
			rate = (int) Calc.trustedDiv(ifmapDim * Math.pow(2, 16), nItemsOut);
		} else {
			// With a single output item the rate stays (dim-1)<<16.
			rate = ((ifmapDim - 1L) << 16);
			if (nItemsOut != 1) {
				rate = ((ifmapDim - 1L) << 16) / (nItemsOut - 1);
			}
			// If the last sample would land exactly on dim-1, the rate drops by one. For example,
			// dim 5 and 3 items give 131072*2>>16 = 4, so the rate becomes 131071. With dim 1 and
			// one item the rate becomes -1.
			if ((rate * (nItemsOut - 1)) >> 16 == (ifmapDim - 1)) {
				rate -= 1;
			}
		}
		return rate;
	}
	
	private static int getStart(int ifmapDim, long rate, boolean halfPixelCenter, boolean modeNearest) {
		if (!halfPixelCenter) {
			if (ifmapDim == 1 && !modeNearest) {
				// 32768 is a start of 0.5 in 16.16.
				return (int) (1 * Math.pow(2, 16) / 2);
			} else {
				return 0;
			}
		} else {
			// For example, rate 32768 gives (32768-65536)/2 = -16384, which the branch below turns
			// into 49152.
			int start = (int) ((rate - Math.pow(2, 16)) / 2);
			
			if (start < 0 && (ifmapDim != 1 || !modeNearest)) {
				// if out dim is greater than in dim, then in some
				// cases start dim is negative
				return start + (int) Math.pow(2, 16);
			}
			// Only reached with a negative start when dim is 1 and modeNearest is set, and in that
			// case the start is forced to 0.
			if ((ifmapDim == 1 && modeNearest) || start < 0) {
				start = 0;
			}
			return start;
		}
	}
	
	/**
	 * Each tile takes ceil(remaining items / remaining tiles), so sizes differ by at most one and
	 * larger tiles come first. For example, 10 items over 4 tiles give 3, 3, 2, 2.
	 */
	private static int[] getNItemsOutPerTile(int nItemsOut, int nofTiles) {
		int[] outPerTile = new int[nofTiles];
		int remainingItemsOut = nItemsOut;
		int remainingNofTiles = nofTiles;

		for (int i = 0; i < nofTiles; i++) {
			outPerTile[i] = (int) Math.ceil((double) remainingItemsOut / remainingNofTiles);
			remainingItemsOut -= outPerTile[i];
			remainingNofTiles--;
		}
		return outPerTile;
	}
}
