/*
 * Converter stage that replaces each FlnSb node in a graph with a subgraph of tiled
 * ConvQReluQTileResSb nodes whose outputs are concatenated back into the original ofmap. A first
 * tile break splits the height into overlapping super tiles, and a second, per-super-tile L1 break
 * splits each super tile into an H-by-W grid of tiles. Each tile also gets its own slice of the
 * residual input, placed by running H and W offsets. Placeholders and a port map tie the subgraph
 * to the original node's ports, NodeReplacer swaps it in, and shape inference runs once after all
 * FlnSb nodes have been replaced.
 */
package converter.stages.fln.convqrqfirst;

import evsaTec.advisors.common.Provider;

import converter.stages.ConverterStage;
import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.ConvQReluQTileResSb;
import converter.stages.sb.blocks.ConvQReluQTileSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.FlnType;
import dsp.etdmodel.params.ConvQReluQParams;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ConvQrQL2P;
import network.parser.logicToPhysical.flnL2P.common.FirstConvQrQL2P;

import services.conv.ConvParams;
import services.conv.ConvRoutineParams;
import services.conv.ConvTypeEnum;
import services.conv.TileParams;
import services.globals.TileBreakAndConvRoutineParams;
import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.math.general.TileBreakAlgorithm;
import services.math.general.TileBreakConstraintEnum;
import services.math.general.TileBreakResultTuple;

public class FirstLayerEqualTiles extends ConverterStage{
	/**
	 * Set by replaceOne from the resFlag param of the first FlnSb found in the graph it was given.
	 */
	private Boolean residualFlag = false;


	
	public FirstLayerEqualTiles() {
		super("FirstLayerEqualTiles");
	}

	@Override
	public NodeGraph exec(NodeGraph inGraph) {	
		NodeGraph outGraph = replaceAll(inGraph);
		writeInOutGraph(inGraph, outGraph);
		return outGraph;
	}
	
	/**
	 * Each replacement returns a new graph, so every found node is looked up again by tag in the
	 * current graph before it is replaced. The found list itself comes from the first copy.
	 */
	public NodeGraph replaceAll(NodeGraph inGraph)
	{	TestOptions.getInstance().logger.info("Starting Conversion of Tiles");
		NodeGraph outGraph = new NodeGraph(inGraph);
		List<Node> foundNodes = FindNode.FindNodeByType(outGraph, new FlnSb("").getNodeType());
		
		for(int idx=0; idx < foundNodes.size(); idx++)
		{
			FlnSb curNode = (FlnSb)outGraph.getNodeByTag(foundNodes.get(idx).getTag());
			outGraph = replaceOne(outGraph, curNode);
		}
		// Shape inference runs once, after every FlnSb node has been replaced, so the new tiles
		// and slices get their shapes.
		NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);
		return inferedGraph;
	}
	
	private void setResidualFlag(NodeGraph inGraph , ConvTypeEnum convType)
	{
		//Add if residual is exist
		List<String>foundTags = FindNode.FindNodeTagsByType(inGraph, FlnSb.class.getSimpleName());
		if(!foundTags.isEmpty()) {
			// Only the first matching node is read; an empty search leaves the flag at its
			// previous value.
			residualFlag=inGraph.getNodeByTag(foundTags.get(0)).getParamData("resFlag").getBoolean();
		}

	}
	
	/**
	 * Reads the node's ports and params, builds the tiled subgraph sg and returns the graph
	 * produced by NodeReplacer. inGraph must contain origNode.
	 */
	public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode)
	{
		setResidualFlag(inGraph, ConvTypeEnum.FIRSTCONV);

		//Obtain convQrQ parents
		SbData coeff        		= (SbData)origNode.getPortData(FirstConvQrQL2P.coeffName);
		SbData bias         		= (SbData)origNode.getPortData(FirstConvQrQL2P.biasName);
		SbData ifmap        		= (SbData)origNode.getPortData(FirstConvQrQL2P.ifmapName);
		SbData ofmap        		= (SbData)origNode.getPortData(FirstConvQrQL2P.ofmapName);
		SbData deltaQInfo   		= (SbData)origNode.getPortData("deltaQInfo");
		SbData lut					= (SbData)origNode.getPortData("lut");
		String nonLinear    		= origNode.getParamData(FirstConvQrQL2P.nonLinearName).getString();			
		int strideSliceH    		= origNode.getParamData("strideSliceH").getInt();
		int strideSliceW    		= origNode.getParamData("strideSliceW").getInt();
		int stridePPH       		= origNode.getParamData("stridePPH").getInt();
		int stridePPW       		= origNode.getParamData("stridePPW").getInt();
		int hZpNoGarbage    		= origNode.getParamData("hZpNoGarbage").getInt();
		int wZpNoGarbage    		= origNode.getParamData("wZpNoGarbage").getInt();
		// Only the slice strides and the PP strides are set; the four zero arguments are passed
		// through as they are.
		ConvParams convParams 		= new ConvParams(strideSliceH,strideSliceW,0,0,0,0,stridePPH,stridePPW);
		boolean inputUnsigned       = origNode.getParamData("inputUnsigned").getBoolean();
		int ofmapExp				= origNode.getParamData("ofmapExp").getInt(); 
		int reluThHigh				= origNode.getParamData(FirstConvQrQL2P.reluThHighName).getInt();

		int kernelHeight    = coeff.getDimSizes(1);
		int kernelWidth     = coeff.getDimSizes(2);
		
		int ifmapWPadded    = ifmap.getDimSizes(1);
		// Adjacent tiles share kernel minus stride input columns or rows, e.g. kernel 3 with
		// stride 1 gives an overlap of 2.
		int tileWOverlap    = kernelWidth - strideSliceW;
		int tileHOverlap    = kernelHeight - strideSliceH;

		double coeffOchFactor = Provider.converterProvider.getConvQReluQAdvisor().coeffOchFactor(coeff.getMant().getDimSizes());
		int ochs = (int) (coeff.getDimSizes(4) * coeffOchFactor);
		// The combined step of the PP stride and the slice stride, e.g. 2 * 1 = 2; it is used only
		// for the first, super-tile break.
		int superStrideH = stridePPH * strideSliceH;
		int superStrideW = stridePPW * strideSliceW;
		
	
		
		int simdInDimOrigSize = origNode.getParamData("simdInLogicSize").getInt();
		boolean isWsimdIndexInOutput = origNode.getParamData("smallChannelsOptMode").getBoolean();
		int ifmapSimd = ifmap.getDimSizes(0);
		int coeffSimd = coeff.getDimSizes(0);
		int coeffIchFactor = Provider.converterProvider.getConvQReluQAdvisor().coeffIchFactor(ifmapSimd, coeffSimd);
		int ichGrp = coeff.getDimSizes(3) * coeffIchFactor;
		int coeffNbits = origNode.getParamData(ConvQReluQParams.coeffNbits).getInt();
		
		
		// First break, constrained so W is not split; its routine params are reused by every L1
		// break below, and its H cross section is the overlap between super tiles.
		Tuple2 <ConvRoutineParams, TileBreakResultTuple> convRoutineAndTileBreakParams = TileBreakAndConvRoutineParams.getUsedRoutineAndTileParrams(hZpNoGarbage  , ifmapWPadded, kernelHeight, kernelWidth, 
				superStrideH, superStrideW, 1, ichGrp, ochs,	coeffSimd, ifmapSimd, FlnType.ConvOptQReluQ, TileBreakConstraintEnum.NoBreakW, !nonLinear.equals("Relu"), false,
				ichGrp, stridePPH, stridePPW, coeffNbits);

		TileBreakResultTuple tileBreakW = (TileBreakResultTuple)convRoutineAndTileBreakParams.second;
		int superTileHOverlap = tileBreakW.getCrossSectionH();
	
	
		int tSuperH = tileBreakW.getEqualTilesLengthH();
		// A nonzero last tile adds one shorter tile, e.g. 3 equal tiles plus lastTileH 5 gives 4
		// super tiles, the last 5 long; with lastTileH 0 there are 3, all tSuperH long.
		int nofSuperTilesH = tileBreakW.getLastTileH() > 0? tileBreakW.getNumEqualTilesH() + 1 : tileBreakW.getNumEqualTilesH();
		int lastSuperTileH = tileBreakW.getLastTileH() > 0? tileBreakW.getLastTileH() : tSuperH;
	
    	int resHOffset = 0;
    			
		NodeGraph sg = new NodeGraph();
		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
		
		PlaceHolderSb coeffPh = new PlaceHolderSb("coeffPh", coeff);
		PlaceHolderSb biasPh = new PlaceHolderSb("biasPh",bias);
		PlaceHolderSb deltaQInfoPh = new PlaceHolderSb("deltaQInfoPh",deltaQInfo);
		PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh",ifmap);

        SbData residual = (SbData)origNode.getPortData(ConvQrQL2P.resName);
        PlaceHolderSb resPh = new PlaceHolderSb("resPh", residual);
        sg.addNode(resPh);
        	
		int outHIdx = 0;
		int outWIdx = 1;
		
		if (isWsimdIndexInOutput) {
			outHIdx = 1;
			outWIdx = 0;
		}
		
        // A residual dimension that differs from the ofmap's is treated as broadcast, which later
        // makes each residual slice 1 long in that dimension. In W-simd mode the ofmap's H sits in
        // dim 2, and W counts as broadcast only when it is exactly 1.
        boolean isResBCInH, isResBCInW;
		if (isWsimdIndexInOutput) {
			isResBCInH = residual.getDimSizes(1) != ofmap.getDimSizes(2);
	        isResBCInW = residual.getDimSizes(2) == 1;
		} else {
	        isResBCInH = residual.getDimSizes(1) != ofmap.getDimSizes(1);
	        isResBCInW = residual.getDimSizes(2) != ofmap.getDimSizes(2);
		}
		
        int activationInExp 		= origNode.getParamData("activationInExp").getInt();		
		int activationOutExp 		= origNode.getParamData("activationOutExp").getInt();		
		PlaceHolderSb lutPh = new PlaceHolderSb("lutPh", lut);
		sg.addNode(lutPh);
		portMap.put("lut", new Tuple2<Node, String>(lutPh, PlaceHolderSb.inPort));
		// A missing padding param defaults to 0.
		int padding = origNode.getParams().containsKey("padding")? origNode.getParamData("padding").getInt() : 0;

		
		// Every super-tile slice below is cut from this slice's output rather than from the raw
		// ifmap, starting at offset 0 with length hZpNoGarbage.
		SliceSb sliceGarbageH = new SliceSb("SliceGarbageH", ifmap, 2, 0, 1, hZpNoGarbage);
			// In smallChannelsOptMode the H and W axes swap places, so the concatenation axes swap
			// too.
			int concatDimIdxH = isWsimdIndexInOutput? 2 : 1;
			int concatDimIdxW = isWsimdIndexInOutput? 1 : 2;
			
			ConcatSb concatSuperTile = new ConcatSb("concatSuperTile", concatDimIdxH, nofSuperTilesH, false);
			sg.addNode(coeffPh);
			sg.addNode(ifmapPh);
			sg.addNode(biasPh);
			sg.addNode(deltaQInfoPh);
			sg.addNode(concatSuperTile);
			sg.addNode(sliceGarbageH);
			sg.addEdge(ifmapPh, sliceGarbageH, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort)); 
			
			
 			for (int superHIdx = 0; superHIdx < nofSuperTilesH; superHIdx++) {
 				// The offset is taken before tSuperH is shortened for the last super tile, so it
 				// always steps by the equal length, e.g. tSuperH 20 with overlap 2 gives offsets
 				// 0, 18, 36.
 				int hOffsetSuper = superHIdx * (tSuperH - superTileHOverlap);
 				int tileTypeH = 0;
				// tileTypeH is 1 for the whole last super tile only when that tile is shorter than
				// the others; the value flows into the tile tags.
				if (superHIdx == nofSuperTilesH -1) {
					if (lastSuperTileH != tSuperH) tileTypeH = 1;
					tSuperH = lastSuperTileH;
				}
				SliceSb sliceHimage  = new SliceSb("SuperSliceImage" + superHIdx, (SbData)sliceGarbageH.getPortData(SliceSb.outPort), 2, hOffsetSuper, 1, tSuperH); 
				sg.addNode(sliceHimage);
				sg.addEdge(sliceGarbageH, sliceHimage, new EdgeInfo(SliceSb.outPort, SliceSb.inPort));
				// The super tile is converted into L1 units by integer division, e.g. 20 / 2 = 10;
				// W always uses the full wZpNoGarbage width.
				int tSuperHinL1 = tSuperH / stridePPH;
				int tSuperWinL1 = wZpNoGarbage / stridePPW;
				TileBreakResultTuple tileBreakH; 						
				// W-simd mode asks for W tiles that keep the OutWtileModulo32 constraint, while
				// the other mode keeps H unbroken; both reuse the routine params of the first
				// break.
				if (isWsimdIndexInOutput) {	
					tileBreakH = TileBreakAlgorithm.getL1TileBreak(tSuperHinL1, tSuperWinL1, kernelHeight, kernelWidth, strideSliceH,strideSliceW, 1,   ichGrp, ochs, FlnType.ConvOptQReluQ,
						 TileBreakConstraintEnum.OutWtileModulo32, 1.0f, 0.0f, !nonLinear.equals("Relu"), false,   ichGrp, (ConvRoutineParams) convRoutineAndTileBreakParams.first, coeffNbits);
				} else {
					tileBreakH = TileBreakAlgorithm.getL1TileBreak(tSuperHinL1, tSuperWinL1, kernelHeight, kernelWidth, strideSliceH,strideSliceW, 1,   ichGrp, ochs, FlnType.ConvOptQReluQ,
								 TileBreakConstraintEnum.NoBreakH, 1.0f, 0.0f, !nonLinear.equals("Relu"), false,   ichGrp, (ConvRoutineParams) convRoutineAndTileBreakParams.first, coeffNbits);
				}
				
				int tH = tileBreakH.getEqualTilesLengthH();
				int tW = tileBreakH.getEqualTilesLengthW();
				int nofTilesW = tileBreakH.getLastTileW() > 0? tileBreakH.getNumEqualTilesW() + 1 : tileBreakH.getNumEqualTilesW();
				int lastTileW = tileBreakH.getLastTileW() > 0? tileBreakH.getLastTileW() : tW;
				int nofTilesH = tileBreakH.getLastTileH() > 0? tileBreakH.getNumEqualTilesH() + 1 : tileBreakH.getNumEqualTilesH();
				int lastTileH = tileBreakH.getLastTileH() > 0? tileBreakH.getLastTileH() : tH;				
				
 				// concatH receives one input per H tile, ordered by hIdx, and feeds port superHIdx
 				// of concatSuperTile.
 				ConcatSb concatH = new ConcatSb("concatH" + superHIdx , concatDimIdxH, nofTilesH, false);
				sg.addNode(concatH);
				
				int tileTypeW = 0;
				// tileTypeW is declared outside the H loop, so once a short last W tile sets it to
				// 1 it stays 1 for the tiles of later H rows in this super tile.
				int resTH=0;
				for (int hIdx = 0; hIdx < nofTilesH; hIdx++) {
					// Offsets use the equal length: tH is reset only after the offset is computed,
					// and at hIdx 0 the offset is 0, so the shortened last value cannot shift any
					// offset.
					int hOffset = hIdx * (tH - tileHOverlap);
					tH = tileBreakH.getEqualTilesLengthH();
					if (hIdx == nofTilesH -1) {
						if (lastTileH != tH) tileTypeH = 1;
						tH = lastTileH;
					}
		        	// Output rows of this tile, or 1 when the residual is broadcast in H, e.g. tH
		        	// 10, kernel 3, stride 1 gives (10-3)/1+1 = 8.
		        	resTH =  (isResBCInH) ? 1 : (tH - kernelHeight )/ strideSliceH + 1;

					ConcatSb concatW = new ConcatSb("concatW_" + superHIdx, concatDimIdxW, nofTilesW, false);
					sg.addNode(concatW);
					
					int resTW=0;
					// The residual W offset restarts for each H row, while resHOffset keeps
					// growing across all rows of every super tile.
					int resWOffset = 0;
					for (int wIdx = 0; wIdx < nofTilesW; wIdx++) {
						// Same ordering as in H: the offset uses the equal tile width, and the
						// width left over from the previous row's last tile is multiplied by 0.
						int wOffset = wIdx * (tW - tileWOverlap);
						tW = tileBreakH.getEqualTilesLengthW();
						if (wIdx == nofTilesW -1) {
							if (lastTileW != tW) tileTypeW = 1;
							tW = lastTileW;
						}
			        	// Output columns of this tile, or 1 when the residual is broadcast in W.
			        	resTW =  (isResBCInW) ? 1 : (tW - kernelWidth) / strideSliceW + 1;						
						String TileIdx = "superH"+superHIdx+"tileW"+wIdx;
						TileParams tileParams = new TileParams(hOffset, wOffset, 1, 1, tH, tW);
						String tileTypeStr = "tileTypeHSuper" +tileTypeH +"W" + tileTypeW + "H" + tileTypeH;
						String tileIdxStr = "tileHSuper" + superHIdx +"W" + wIdx + "H" + hIdx;
						// The tag joins the tile-type string and the tile position, e.g. super
						// tile 1, W tile 0, H tile 2 with no short tiles gives
						// "tileTypeHSuper0W0H0.tileHSuper1W0H2".
						String convQrQTag = tileTypeStr+"."+tileIdxStr;
						
		                int resSimd = residual.getDimSizes(0);
		                int resChGrps = residual.getDimSizes(3);
						int residualExp =  origNode.getParamData("residualExp").getInt();
						int addOutputExp =  origNode.getParamData("addOutputExp").getInt();
						int reluOutputExp =  origNode.getParamData("reluOutputExp").getInt();
						int convOutputExp =  origNode.getParamData("convOutputExp").getInt();
						boolean resBeforeReluFlag = origNode.getParamData("resBeforeReluFlag").getBoolean();
						List<Integer> maxCoeffExp = origNode.getParamData("maxCoeffExp").getIntList();
		                // The residual slice covers exactly this tile's output region, placed by
		                // the running H and W offsets, with the full simd and channel-group sizes.
		                Shape resOffset = Shape.of(new int[]{0, resHOffset, resWOffset, 0});
		                Shape resInc = Shape.of(new int[]{1, 1, 1, 1});
		                Shape resLength = Shape.of(new int[]{resSimd, resTH, resTW, resChGrps});
		                SliceSb resSlice = new SliceSb("resSlice" + convQrQTag, resOffset, resInc, resLength);
		                sg.addNode(resSlice);
		                sg.addEdge(resPh, resSlice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
						// Each tile receives the whole coefficient, bias and deltaQInfo data plus
						// the super-tile ifmap slice; tileParams carries this tile's offset and
						// size inside that slice.
						ConvQReluQTileSb curTile = new ConvQReluQTileResSb(convQrQTag, convParams, tileParams, 
								coeff, bias, (SbData)sliceHimage.getPortData(SliceSb.outPort), deltaQInfo,  activationInExp, activationOutExp, nonLinear, lut, padding         
								, residual, residualExp, resBeforeReluFlag, maxCoeffExp, addOutputExp, reluOutputExp, convOutputExp, 
								isWsimdIndexInOutput, simdInDimOrigSize, (ConvRoutineParams) convRoutineAndTileBreakParams.first, ConvTypeEnum.FIRSTCONV, coeff.getDimSizes(1), coeff.getDimSizes(2), ofmap.getDimSizes(0));
						curTile.setParamData(ConvQReluQParams.coeffNbits, coeffNbits); 
						curTile.setOfmapExp(ofmapExp);
						curTile.setReluThHigh(reluThHigh);
						curTile.setInputUnsigned(inputUnsigned);
						sg.addEdge(lutPh, curTile, new EdgeInfo(PlaceHolderSb.outPort, ConvQReluQTileSb.lutPort));
						curTile.setParamData("resFlag", true);
						sg.addEdge(resSlice, curTile, new EdgeInfo(SliceSb.outPort, ConvQReluQTileResSb.resPort));
						// The coeffDecompLut param is copied only when the coefficient mantissa's
						// first dimension is not 32.
						boolean isDecomCoeff = coeff.getMant().getDimSizes(0) != 32;
						if (isDecomCoeff) {
							curTile.setParamData("coeffDecompLut", origNode.getParamData("coeffDecompLut"));	
						}
						curTile.setParamData("coeffMlPowOf2", origNode.getParamData("coeffMlPowOf2"));	
						curTile.setParamData("backOffOptim", origNode.getParamData("backOffOptim"));	
						sg.addNode(curTile);
							 				
						sg.addEdge(sliceHimage, curTile, new EdgeInfo(SliceSb.outPort, ConvQReluQTileSb.ifmapPort));
						// Tile outputs are joined along W in wIdx order; the W rows are then
						// joined along H in hIdx order, and finally the super tiles are joined in
						// superHIdx order.
						sg.addEdge(curTile, concatW, new EdgeInfo(ConvQReluQTileSb.ofmapPort, concatW.getInPortNames().get(wIdx)));
						sg.addEdge(coeffPh, curTile, new EdgeInfo(PlaceHolderSb.outPort, ConvQReluQTileSb.coeffPort));
						sg.addEdge(biasPh, curTile, new EdgeInfo(PlaceHolderSb.outPort, ConvQReluQTileSb.biasPort));
						sg.addEdge(deltaQInfoPh, curTile, new EdgeInfo(PlaceHolderSb.outPort, ConvQReluQTileSb.deltaQInfoPort));								
						resWOffset += resTW;
					}				
					sg.addEdge(concatW, concatH, new EdgeInfo(ConcatSb.outPort, concatH.getInPortNames().get(hIdx)));
					// Advances by this row's output height so the next row's residual slice starts
					// right below it.
					resHOffset += resTH;
				}
				sg.addEdge(concatH, concatSuperTile, new EdgeInfo(ConcatSb.outPort, concatSuperTile.getInPortNames().get(superHIdx)));
			}	

		// Maps each port name of the original node to the subgraph node and port that take its
		// place; the ofmap is fed from the outermost concatenation.
		portMap.put(FirstConvQrQL2P.coeffName, new Tuple2<Node, String>(coeffPh, PlaceHolderSb.inPort));
		portMap.put(FirstConvQrQL2P.biasName, new Tuple2<Node, String>(biasPh, PlaceHolderSb.inPort));
		portMap.put("deltaQInfo", new Tuple2<Node, String>(deltaQInfoPh, PlaceHolderSb.inPort));
		portMap.put(FirstConvQrQL2P.ifmapName, new Tuple2<Node, String>(ifmapPh, PlaceHolderSb.inPort));
		portMap.put(FirstConvQrQL2P.ofmapName, new Tuple2<Node, String>(concatSuperTile, ConcatSb.outPort));
		portMap.put(ConvQrQL2P.resName, new Tuple2<Node, String>(resPh, PlaceHolderSb.inPort));
		
		// NodeReplacer puts sg in place of origNode in inGraph using portMap and returns the
		// resulting graph.
		NodeReplacer replaceNode = new NodeReplacer();
		NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true);
		return newGraph;
	} 
	
}
