/*
 * Replaces each FlnSb node in a graph with a subgraph that computes the same convolution
 * (quantize, convolve, add residual, apply nonlinearity, quantize) as a grid of spatial tiles.
 * exec calls replaceAll, which copies the graph, finds every FlnSb node, tiles them one at a time
 * and then runs shape inference on the result. replaceOne does the tiling for one node. It asks
 * TileBreakAndConvRoutineParams for tile sizes, builds placeholders, residual slices, tile blocks
 * and concat nodes, and splices them in with NodeReplacer. The tile outputs are concatenated along
 * H within each column, then the columns along W.
 */
package converter.stages.fln.convqrq;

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

import services.conv.ConvParams;
import services.conv.ConvRoutineParams;
import services.conv.ConvTypeEnum;
import services.conv.TileParams;
import services.globals.TileBreakAndConvRoutineParams;
import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.math.general.TileBreakConstraintEnum;
import services.math.general.TileBreakResultTuple;

/**
 * Graph stage whose tiling depends on the convolution kind given at construction; the per-tile
 * block comes from the overridable getTile factory.
 */
public class ConvQreluQEqualTiles extends ConverterStage {

	private Boolean residualFlag=false;
	/**
	 * When true, coeffUnsigned is read from the node, and the MatrixMul advisor decides
	 * partial-sum use and input channel allocation.
	 */
	private Boolean matrixMulConv = false;
	/**
	 * Decides where kernel sizes come from, and whether coeffNbits and backOffOptim are read from
	 * the node or fixed.
	 */
	private ConvTypeEnum convType;
	
	public ConvQreluQEqualTiles(Boolean residualFlag, Boolean matrixMulConv, ConvTypeEnum convType) {
		super("ConvQreluQEqualTiles");
		this.residualFlag=residualFlag;
		this.matrixMulConv=matrixMulConv;
		this.convType = convType;
	}
	
	/**
	 * Records the input and output graphs through writeInOutGraph after tiling.
	 */
	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		// A single pass tiles every FlnSb node found in the input graph.
		NodeGraph outGraph = replaceAll(inGraph);
		writeInOutGraph(inGraph, outGraph);
		return outGraph;
	}
	
	/**
	 * Returns a new, shape-inferred graph and leaves the input graph unchanged.
	 */
	public NodeGraph replaceAll(NodeGraph inGraph) {
		TestOptions.getInstance().logger.info("Starting Conversion of Tiles");
		NodeGraph outGraph = new NodeGraph(inGraph);
		List<Node> foundNodes = FindNode.FindNodeByType(outGraph, FlnSb.class.getSimpleName());
		FlnSb curNode;
		for (int idx = 0; idx < foundNodes.size(); idx++) {
			// Each replaceOne returns a new graph, so the node is looked up again by tag in the
			// current graph rather than taken from the list directly.
			curNode = (FlnSb)outGraph.getNodeByTag(foundNodes.get(idx).getTag());
			outGraph = replaceOne(outGraph, curNode);
		}
		
		// Inference runs once, after every node is replaced, so the new slice and concat nodes get
		// shapes.
		NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);
		return inferedGraph;
	}
	
	/**
	 * Factory for one tile block; a subclass can override it to return a different tile type with
	 * the same arguments.
	 */
	protected ConvQReluQTileResSb getTile(String convQrQTag, ConvParams convParams, TileParams tileParams,
			SbData coeff, SbData bias, SbData ifmap, SbData deltaQInfo,
			int activationInExp, int activationOutExp, String nonLinear, SbData lut,
			int padding, boolean isSmallChannelsOptMode, SbData residual,int residualExp, boolean resBeforeReluFlag,
			List<Integer> maxCoeffExp, int addOutputExp, int reluOutputExp,
			int convOutputExp, int simdInDimOrigSize, ConvRoutineParams convRoutineParams, ConvTypeEnum convType, int kh, int kw, int ofmapSimd) {
		return new ConvQReluQTileResSb(convQrQTag, convParams, tileParams, coeff, bias, ifmap, deltaQInfo, activationInExp, activationOutExp, nonLinear, lut, padding, isSmallChannelsOptMode, residual, residualExp, resBeforeReluFlag, maxCoeffExp, addOutputExp, reluOutputExp, convOutputExp, simdInDimOrigSize, convRoutineParams, convType, kh, kw, ofmapSimd);
					
	}

	/**
	 * For GRCONVOPT the kernel height is a node parameter; otherwise it is dimension 1 of the
	 * coefficient tensor.
	 */
	protected int getKernelH(FlnSb origNode){
		if(convType==ConvTypeEnum.GRCONVOPT){
			return origNode.getParamData("kernelH").getInt();
		}
		return ((SbData)origNode.getPortData(ConvQrQL2P.coeffName)).getDimSizes(1);
	}

	/**
	 * Same source rule as getKernelH, using the kernelW parameter or coefficient dimension 2.
	 */
	protected int getKernelW(FlnSb origNode){
		if(convType==ConvTypeEnum.GRCONVOPT){
			return origNode.getParamData("kernelW").getInt();
		}
		return ((SbData)origNode.getPortData(ConvQrQL2P.coeffName)).getDimSizes(2);
	}

	/**
	 * Builds the tile subgraph for one node and returns the graph with that node replaced.
	 */
	public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {
		SbData coeff = (SbData)origNode.getPortData(ConvQrQL2P.coeffName);
		SbData bias  = (SbData)origNode.getPortData(ConvQrQL2P.biasName);
		SbData ifmap = (SbData)origNode.getPortData(ConvQrQL2P.ifmapName);
		
		SbData ofmap = (SbData)origNode.getPortData(ConvQrQL2P.ofmapName);
		SbData deltaQInfo = (SbData)origNode.getPortData("deltaQInfo");
		SbData lut = (SbData)origNode.getPortData("lut");
		String nonLinear = origNode.getParamData(ConvQrQL2P.nonLinearName).getString();

		int sH = origNode.getParamData("strideH").getInt();
		int sW = origNode.getParamData("strideW").getInt();
		int zpHTop = origNode.getParamData("zpHTop").getInt();
		int zpHLow = origNode.getParamData("zpHLow").getInt();
		int zpWLeft = origNode.getParamData("zpWLeft").getInt();
		int zpWRight = origNode.getParamData("zpWRight").getInt();
		// Width dilation defaults to 1 when the node has no dilation parameter.
		int dW= origNode.getParamData(ConvQrQL2P.dilationWName)!=null?origNode.getParamData(ConvQrQL2P.dilationWName).getInt():1;
		ConvParams convParams = new ConvParams(sH, sW, zpHTop, zpHLow, zpWLeft, zpWRight,dW);

		int ifmapExp = origNode.getParamData("ifmapExp").getInt();
		boolean inputUnsigned = origNode.getParamData("inputUnsigned").getBoolean();
		int ofmapExp = origNode.getParamData("ofmapExp").getInt();
		int reluThHigh = origNode.getParamData(ConvQrQL2P.reluThHighName).getInt();
		
		int kernelHeight = getKernelH(origNode);
		int kernelWidth = getKernelW(origNode);
		
		// MATRIXMUL keeps a fixed 8-bit coefficient width and does not read coeffNbits from the
		// node.
		int coeffNbits = 8;
		if(!convType.equals(ConvTypeEnum.MATRIXMUL)){
			coeffNbits = origNode.getParamData(ConvQReluQParams.coeffNbits).getInt();
		}
		
		
		int ifmapH = ifmap.getDimSizes(1);
		int ifmapW = ifmap.getDimSizes(2);
		int ichGrp = ifmap.getDimSizes(3);
		// Padded input sizes; for example ifmapH 56 with one zero row on top and one on the bottom
		// gives 58. Tile offsets and clipping are measured in this padded space.
		int ifmapHPadded = ifmapH + zpHTop + zpHLow;
		int ifmapWPadded = ifmapW + zpWLeft + zpWRight; 
		double coeffOchFactor = Provider.converterProvider.getConvQReluQAdvisor().coeffOchFactor(coeff.getMant().getDimSizes());
		// The output channel count is coefficient dimension 4 scaled by the advisor factor and
		// truncated; for example 16 × 2.0 gives 32.
		int ochs = (int)((double)coeff.getDimSizes(4) * coeffOchFactor);

		boolean isSmallChannelsOptMode = false;
		int simdInDimOrigSize = 0;
		
		// Both small-channel parameters are read only when smallChannelsOptMode is present;
		// otherwise the mode is off and the original SIMD size stays 0.
		if(origNode.getParams().containsKey("smallChannelsOptMode")) {		 
			isSmallChannelsOptMode = origNode.getParamData("smallChannelsOptMode").getBoolean();
			simdInDimOrigSize = origNode.getParamData("simdInLogicSize").getInt();
		}
		
		// Dilation greater than 1 forbids breaking the width into tiles, unless small-channel mode
		// already chose a constraint.
		boolean isDilationOptimizationMode = dW>1;
		
		boolean isResBCInH= false;
		boolean isResBCInW = false;
			
		boolean matrixMulWithPsum = false;
		int numOfl1DspcAllocCh = ichGrp;
		boolean coeffUnsigned = false;
		if(matrixMulConv){
			coeffUnsigned =  origNode.getParamData("coeffUnsigned").getBoolean();
			matrixMulWithPsum = Provider.converterProvider.getMatrixMulAdvisor().constGeneratorInUse(inputUnsigned || coeffUnsigned);
			numOfl1DspcAllocCh = Provider.converterProvider.getMatrixMulAdvisor().getInChGrpForAlloc(inputUnsigned, ichGrp);
		}

		int ifmapSimd = ifmap.getDimSizes(0);
		int coeffSimd = coeff.getDimSizes(0);
		TileBreakConstraintEnum tileBreakConstraint;
		// Small-channel mode takes precedence over dilation when both apply.
		if(isSmallChannelsOptMode){
			tileBreakConstraint = TileBreakConstraintEnum.OutWtileModulo32;
		} else if(isDilationOptimizationMode){
			tileBreakConstraint = TileBreakConstraintEnum.NoBreakW;
		} else {
			tileBreakConstraint = TileBreakConstraintEnum.NoConstraint;
		}
		// Returns the conv routine parameters (first) and the tile break (second). The flag passed
		// is true when the nonlinearity is anything other than "Relu".
		Tuple2<ConvRoutineParams, TileBreakResultTuple> convRoutineAndTileBreakParams = TileBreakAndConvRoutineParams.getUsedRoutineAndTileParrams(
						ifmapHPadded, ifmapWPadded,
						kernelHeight, kernelWidth,
						sH, sW, dW,
						ichGrp, ochs, coeffSimd, ifmapSimd,
						FlnType.ConvQReluQ,
						tileBreakConstraint,
						!nonLinear.equals("Relu"),
						matrixMulWithPsum, numOfl1DspcAllocCh, 1, 1, coeffNbits);
		TileBreakResultTuple tileBreak = convRoutineAndTileBreakParams.second;
		
		TestOptions.getInstance().logger.info("Tile Break output: tH="+tileBreak.getEqualTilesLengthH() +" ,tW=" + tileBreak.getEqualTilesLengthW() +
				" ,nH="+tileBreak.getNumEqualTilesH()+" ,nW="+tileBreak.getNumEqualTilesW()+
				" ,csH="+tileBreak.getCrossSectionH()+" ,csW="+tileBreak.getCrossSectionW()+
				" ,tLastH="+tileBreak.getLastTileH()+", tLastW="+tileBreak.getLastTileW());
		int tileHOverlap = tileBreak.getCrossSectionH();
		int tileWOverlap = tileBreak.getCrossSectionW();
		int tileHeight = tileBreak.getEqualTilesLengthH();
		int tileWidth = tileBreak.getEqualTilesLengthW();
		// A positive last-tile size means one extra partial tile after the equal tiles; for
		// example 3 equal tiles with last tile 5 gives 4 tiles, the last 5 high.
		int nofTilesH = (tileBreak.getLastTileH() > 0) ? tileBreak.getNumEqualTilesH()+1 : tileBreak.getNumEqualTilesH();
		int nofTilesW = (tileBreak.getLastTileW() > 0) ? tileBreak.getNumEqualTilesW()+1 : tileBreak.getNumEqualTilesW();

		int lastTileH = (tileBreak.getLastTileH() > 0) ? tileBreak.getLastTileH() : tileHeight;
		int lastTileW = (tileBreak.getLastTileW() > 0) ? tileBreak.getLastTileW() : tileWidth;
		// Reached only when the equal tile length itself is zero; the count is then reduced by
		// one.
		if(lastTileH == 0){
			lastTileH = tileHeight;
			nofTilesH--;
		}
		if(lastTileW == 0){
			lastTileW = tileWidth;
			nofTilesW--;
		}
		// define subgraph of int ql tiles and add a mapping of output port mapping
		NodeGraph sg = new NodeGraph();
		// Maps the replaced node's port names to the subgraph node and port that take their place.
		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

		// place hold all inputs of the ConvQRQ for subgraph
		PlaceHolderSb coeffPh = new PlaceHolderSb("coeffPh", coeff);
		PlaceHolderSb biasPh = new PlaceHolderSb("biasPh", bias);
		PlaceHolderSb deltaQInfoPh = new PlaceHolderSb("deltaQInfoPh", deltaQInfo);
		PlaceHolderSb ifmapPh = new PlaceHolderSb("ifmapPh", ifmap);
		
		// In small-channel mode H and W sit in swapped tensor dimensions, so the concat axes swap
		// too.
		int concatHDimIdx = (isSmallChannelsOptMode)?2:1; 
		int concatWDimIdx = (isSmallChannelsOptMode)?1:2; 


		
		// One input per tile column; each column's concatH output feeds it in column order.
		ConcatSb concatW = new ConcatSb("concatW", concatWDimIdx, nofTilesW, false);
		
		sg.addNode(coeffPh);
		sg.addNode(ifmapPh);
		sg.addNode(biasPh);
		sg.addNode(deltaQInfoPh);
		sg.addNode(concatW);

		int activationInExp = origNode.getParamData("activationInExp").getInt();
		int activationOutExp = origNode.getParamData("activationOutExp").getInt();
		
		PlaceHolderSb lutPh = new PlaceHolderSb("lutPh", lut);
		sg.addNode(lutPh);
		portMap.put("lut", new Tuple2<Node, String>(lutPh, PlaceHolderSb.inPort));

		// Padding defaults to 0 when the node has no padding parameter.
		int padding = (origNode.getParams().containsKey("padding")) ? origNode.getParamData("padding").getInt() : 0;
		
		// These signals control what the slice node gets as OFFSET and LENGTH values.
		int curWOffset = 0;
		int curHOffset = 0;
		
		int resWOffset = 0;
		int resHOffset = 0;
		
		
		
		int tW = tileWidth;
		int hIdx;
		// Output rows or columns one full tile produces; for example tile height 10, kernel 3 and
		// stride 1 give 8. The broadcast flags are still false here, so this formula is what
		// applies.
		int resTH = (isResBCInH==true) ? 1 : (tileHeight - kernelHeight)/sH+1;
		int resTW = (isResBCInW==true) ? 1 : (tileWidth - kernelWidth)/sW+1;
		SbData residual = (SbData)origNode.getPortData(ConvQrQL2P.resName);
		
		// The residual is broadcast along an axis when its size differs from the output's; then
		// its slice is 1 long there and its offset never advances. In small-channel mode H is
		// compared with ofmap dimension 2, and W counts as broadcast when its size is 1.
		if(isSmallChannelsOptMode){
			isResBCInH = residual.getDimSizes(1) != ofmap.getDimSizes(2);
			isResBCInW = (residual.getDimSizes(2) == 1);
		} else {
			isResBCInH = residual.getDimSizes(1) != ofmap.getDimSizes(1);
			isResBCInW = residual.getDimSizes(2) != ofmap.getDimSizes(2);
		}
		if (isResBCInW) {
			resTW = 1;
		}
		
		PlaceHolderSb resPh = new PlaceHolderSb("resPh", residual);
		sg.addNode(resPh);
		int tileTypeW = 0;
		int tileTypeH = 0;
		int tHCurTile;
		int tWCurTile;
		
		for (int wIdx = 0; wIdx < nofTilesW; wIdx++) {
			
			// The last column uses the last-tile width, and is marked type 1 when that differs
			// from the equal width.
			if(wIdx == (nofTilesW-1)){
				tileTypeW = (lastTileW!=tW)?1:0;
				tW = lastTileW;
				resTW = (isResBCInW==true) ? 1 : (tW - kernelWidth)/sW+1;
			}
				
			
			ConcatSb concatH = new ConcatSb("concatH_"+wIdx, concatHDimIdx, nofTilesH, false);
			sg.addNode(concatH);

			curHOffset = 0;
			resHOffset = 0;
			// Rounds the column start up to a multiple of the stride; for example offset 7 with
			// stride 2 becomes 8. The width is then clipped to what remains of the padded input.
			curWOffset = (int) (Math.ceil((double)curWOffset/(double)sW)*sW);
			tWCurTile = Math.min(tW, ifmapWPadded-curWOffset);
			
			int tH = tileHeight;
			// Resets the tile height and residual height for each column, because the previous
			// column's last row changed them.
			resTH = (isResBCInH==true) ? 1 : (tileHeight - kernelHeight)/sH+1;
			
			tileTypeH = 0;
						
			for (hIdx = 0; hIdx < nofTilesH; hIdx++) {
				if(hIdx == (nofTilesH-1)){
					tileTypeH = (lastTileH!=tH)?1:0;
					tH = lastTileH;
					resTH = (isResBCInH==true) ? 1 : (tH - kernelHeight)/sH+1;
				}
				
				String tileTypeStr = "tileTypeH"+tileTypeH+"W"+tileTypeW;
				String tileIdxStr = "tileH"+hIdx+"W"+wIdx;
				// Tags encode the tile type and grid position, for example
				// "tileTypeH1W0.tileH3W0", which keeps node names unique within the subgraph.
				String convQrQTag = tileTypeStr+"."+tileIdxStr;
				curHOffset = (int) (Math.ceil((double)curHOffset/(double)sH)*sH);
				tHCurTile = Math.min(tH, ifmapHPadded-curHOffset);
				
				// The tile reads the padded input window starting at these offsets, with step 1
				// and the clipped height and width.
				TileParams tileParams = new TileParams(curHOffset, curWOffset, 1, 1, tHCurTile, tWCurTile);
				
				int resSimd = residual.getDimSizes(0);
				int resChGrps = residual.getDimSizes(3);
				
				int residualExp = origNode.getParamData("residualExp").getInt();
				int addOutputExp = origNode.getParamData("addOutputExp").getInt();
				int reluOutputExp = origNode.getParamData("reluOutputExp").getInt();
				int convOutputExp = origNode.getParamData("convOutputExp").getInt();
				
		        boolean resBeforeReluFlag = origNode.getParamData("resBeforeReluFlag").getBoolean();
		        List<Integer> maxCoeffExp = origNode.getParamData("maxCoeffExp").getIntList();
		        
				// Residual offsets count output positions, not input positions, and match the rows
				// and columns this tile produces.
				Shape resOffset = Shape.of(0, resHOffset, resWOffset, 0);
				Shape resInc = Shape.of(1, 1, 1, 1);

				Shape resLength = Shape.of(resSimd, resTH, resTW, resChGrps);
				SliceSb resSlice = new SliceSb("resSlice"+convQrQTag, resOffset, resInc, resLength);
				sg.addNode(resSlice);
				sg.addEdge(resPh, resSlice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
				
				// Every tile gets the full coefficient, bias and input data; only tileParams
				// selects its region.
				ConvQReluQTileResSb curTile = getTile(convQrQTag, convParams, tileParams,
											  coeff, bias, ifmap, deltaQInfo, activationInExp, activationOutExp, nonLinear, lut,
											  padding, isSmallChannelsOptMode, residual, residualExp, resBeforeReluFlag,
											  maxCoeffExp, addOutputExp, reluOutputExp,	convOutputExp, simdInDimOrigSize,
											  convRoutineAndTileBreakParams.first, convType, kernelHeight, kernelWidth, ofmap.getDimSizes(0));
				
				// Copies all original parameters first; the calls after it then override or add
				// individual values.
				curTile.setParamData(origNode.getParams());
				curTile.setIfmapExp(ifmapExp);
				curTile.setOfmapExp(ofmapExp);
				curTile.setReluThHigh(reluThHigh);
				curTile.setInputUnsigned(inputUnsigned);
				curTile.setCoeffUnsigned(coeffUnsigned);
				curTile.setParamData(ConvQReluQParams.coeffNbits, coeffNbits);
				curTile.setParamData("coeffMlPowOf2", origNode.getParamData("coeffMlPowOf2"));
				// MATRIXMUL tiles get backOffOptim 0 instead of reading it from the node.
				int backoffOptim = 0;
				if(!convType.equals(ConvTypeEnum.MATRIXMUL)){
					backoffOptim = origNode.getParamData("backOffOptim").getInt();
				}
				curTile.setParamData("backOffOptim", backoffOptim);
				
				// The decomposition LUT is copied only when the original node has one.
				boolean isDecomCoeff = origNode.getParams().containsKey("coeffDecompLut");
				if(isDecomCoeff){
					curTile.setParamData("coeffDecompLut", origNode.getParamData("coeffDecompLut"));
				}
				
				sg.addNode(curTile);
				
				sg.addEdge(ifmapPh, curTile, 
						new EdgeInfo(PlaceHolderSb.outPort, ConvQReluQTileSb.ifmapPort));
				
				sg.addEdge(lutPh, curTile, 
				        new EdgeInfo(PlaceHolderSb.outPort, ConvQReluQTileSb.lutPort ));
				
				sg.addEdge(resSlice, curTile, 
				        new EdgeInfo(SliceSb.outPort, ConvQReluQTileResSb.resPort ));
				
				// Row hIdx feeds concat input hIdx, so rows are concatenated in order.
				sg.addEdge(curTile, concatH, 
						new EdgeInfo(ConvQReluQTileSb.ofmapPort, concatH.getInPortNames().get(hIdx) ) );
				
				
				sg.addEdge(coeffPh, curTile, new EdgeInfo(PlaceHolderSb.outPort, 
						ConvQReluQTileSb.coeffPort));
				sg.addEdge(biasPh, curTile, new EdgeInfo(PlaceHolderSb.outPort, 
						ConvQReluQTileSb.biasPort));
				sg.addEdge(deltaQInfoPh, curTile, new EdgeInfo(PlaceHolderSb.outPort, 
						ConvQReluQTileSb.deltaQInfoPort));
				
				// The next row starts one overlap before this tile ends; for example height 10
				// with overlap 2 moves the start by 8, then rounds it to the stride. The residual
				// offset moves by the rows this tile produced.
				curHOffset += (tH - tileHOverlap);
				if (isResBCInH == false){
					resHOffset += resTH;
				}
			}

			sg.addEdge(concatH, concatW, 
					new EdgeInfo(ConcatSb.outPort, concatW.getInPortNames().get(wIdx)));
			
			// Column advance follows the same rule, using the width overlap.
			curWOffset += (tW - tileWOverlap);
			
			if (isResBCInW == false){
				resWOffset += resTW;
			}
		}

		
		portMap.put(ConvQrQL2P.coeffName, new Tuple2<Node, String>(coeffPh, PlaceHolderSb.inPort));
		portMap.put(ConvQrQL2P.biasName, new Tuple2<Node, String>(biasPh, PlaceHolderSb.inPort));
		portMap.put(ConvQrQL2P.ifmapName, new Tuple2<Node, String>(ifmapPh, PlaceHolderSb.inPort));
		portMap.put("deltaQInfo", new Tuple2<Node, String>(deltaQInfoPh, PlaceHolderSb.inPort));
		
		// The replaced node's output is taken from the final width concat.
		portMap.put(ConvQrQL2P.ofmapName, new Tuple2<Node, String>(concatW, SliceSb.outPort));
		portMap.put(ConvQrQL2P.resName, new Tuple2<Node, String>(resPh, PlaceHolderSb.inPort));
		
		NodeReplacer nodeReplacer = new NodeReplacer();
		// Splices the subgraph into the graph in place of origNode, joining edges through portMap.
		NodeGraph newGraph = nodeReplacer.exec(inGraph, origNode, sg, portMap, true, true);
		return newGraph;
	}
	

}
