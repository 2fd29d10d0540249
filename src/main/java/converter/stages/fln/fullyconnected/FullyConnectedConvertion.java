/*
 * Replaces every FlnSb node of a graph with a subgraph of superblocks that computes a fully
 * connected layer. The chain is: matrix product, fcShift, bias add, outShift, 32-to-16 quantize,
 * multiply by the coefficient factor, an optional fused non-linear lookup, a SIMD-dependent
 * quantize/slice/relu tail, and an optional padding mask. replaceAll collects the FlnSb tags and
 * calls replaceOne for each. replaceOne builds the subgraph with placeholders for the original
 * inputs, swaps it in through NodeReplacer using a port map keyed by the original port names, and
 * then runs shape inference. ConvFC16Ch.replaceAll is rerun over the whole graph after each
 * replacement.
 */
package converter.stages.fln.fullyconnected;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.BinaryOpSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.FullyConnectedSb;
import converter.stages.sb.blocks.MaskSubTensorSb;
import converter.stages.sb.blocks.NonLinActFuncSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.PromoteShiftSb;
import converter.stages.sb.blocks.ReluSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.ShiftSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.blocks.Vquant2to1Sb;
import converter.stages.sb.conv.ConvFC16Ch;
import converter.stages.sb.general.InferenceSb;
import converter.stages.sb.general.SimdAddZpConvert;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.FullConnectedL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

/**
 * Converter stage whose exec dumps the input graph, applies replaceAll and dumps the result before
 * returning it.
 */
public class FullyConnectedConvertion extends ConverterStage{
	public FullyConnectedConvertion(){
		super("FullyConnectedConvertion");
	}
	@Override
	public NodeGraph exec(NodeGraph inGraph){
		writeInGraph(inGraph);
		NodeGraph outGraph = replaceAll(inGraph);
		writeOutGraph(outGraph);
		return outGraph;
	}
	
	public static NodeGraph replaceAll(NodeGraph inGraph) {
		TestOptions.getInstance().logger.info("Starting Conversion of FullyConnected");
		TestOptions.getInstance().logger.info("------------------------------");
		NodeGraph outGraph = new NodeGraph(inGraph);
		// Tags are gathered once before any replacement, so the loop visits only FlnSb nodes
		// present at the start; each node is fetched from the latest graph because every
		// replacement returns a new one.
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
		for(int idx=0; idx<foundTags.size(); idx++){
			FlnSb curNode = (FlnSb)outGraph.getNodeByTag(foundTags.get(idx));
			outGraph = replaceOne(outGraph, curNode);
			// Runs after every single FlnSb replacement, not once after the loop, so later
			// iterations see the already converted graph.
			outGraph = ConvFC16Ch.replaceAll(outGraph);
		}
		return outGraph;
	}

	/**
	 * Returns a new graph in which origNode is replaced by the built subgraph, with shapes
	 * re-inferred; the input graph is passed to NodeReplacer rather than edited here.
	 */
	public static NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {
		// get original data
		SbData ifmap      = (SbData) origNode.getPortData(FullConnectedL2P.ifmapName);  
		SbData coeff     = (SbData) origNode.getPortData(FullConnectedL2P.coeffName); 
		SbData bias        = (SbData) origNode.getPortData(FullConnectedL2P.biasName);    
		SbData ofmap = (SbData) origNode.getPortData(FullConnectedL2P.ofmapName); 
		SbData fcShift     = (SbData) origNode.getPortData("fcShift");
		SbData outShift    = (SbData) origNode.getPortData("outShift");
		SbData coeffMlFactor = (SbData) origNode.getPortData("coeffFactorForGeneralMl");
		// get params
		int ofmapSimd      = ofmap.getDimSizes(0);
		boolean outUnsigned = origNode.getParamData("outputUnsigned").getBoolean  () ;
		int backOffFcShift  = origNode.getParamData("backOffFcShift").getInt       () ;
		int backOffOutShift = origNode.getParamData("backOffOutShift").getInt       () ;
		int zeroPadding     = origNode.getParamData("zeroPadding").getInt       () ;
		int reluThHigh      = origNode.getParamData("reluThHigh").getInt       () ;
		// A non-linearity counts as fused only when its name parameter exists and is not "Relu";
		// Relu is covered by the relu threshold in the tail instead of a lookup table.
		boolean isNonLinearFused = origNode.getParams().containsKey(FullConnectedL2P.nonLinearFuncName) && !origNode.getParamData(FullConnectedL2P.nonLinearFuncName).getString().equals("Relu");
		// build sg
		Map<String, Tuple2<Node,String>> portMap = new LinkedHashMap<String, Tuple2<Node,String>>();
		NodeGraph sg = new NodeGraph();
		PlaceHolderSb ifmapPh    = new PlaceHolderSb("ifmapPh",    ifmap);
		PlaceHolderSb coeffPh      = new PlaceHolderSb("coeffPh",      coeff);
		PlaceHolderSb biasPh     = new PlaceHolderSb("biasPh",     bias);
		PlaceHolderSb fcShiftPh  = new PlaceHolderSb("fcShiftPh",  fcShift);
		PlaceHolderSb outShiftPh = new PlaceHolderSb("outShiftPh", outShift);
		PlaceHolderSb coeffMlFactorPh = new PlaceHolderSb("coeffMlFactorPh", coeffMlFactor);
		// Each placeholder stands for one input port of the original node; the port map later
		// binds its inPort to that port's external edge.
		sg.addNode(coeffMlFactorPh);
		sg.addNode(ifmapPh);
		sg.addNode(coeffPh);
		sg.addNode(biasPh);
		sg.addNode(fcShiftPh);
		sg.addNode(outShiftPh);
		FullyConnectedSb fullyConnecteSb = new FullyConnectedSb("fullyConnected", ifmap, coeff);
		// The decompression LUT is forwarded to the product block, and its presence also enables
		// the zero-padding mask below.
		boolean isDecompCoeff = origNode.getParams().containsKey("coeffDecompLut");
                if(isDecompCoeff){ //add FullyConnectedSb parameter
                    fullyConnecteSb.setParamData("coeffDecompLut", origNode.getParamData("coeffDecompLut")); 
                }
		// Each shift tensor passes through two chained PromoteShiftSb nodes before reaching the
		// shift port of its ShiftSb; the outShift path repeats the same pattern.
		PromoteShiftSb promoteFcShift8to16 = new PromoteShiftSb("promoteFcShift8to16", (SbData)fcShiftPh.getPortData(PlaceHolderSb.outPort));
		PromoteShiftSb promoteFcShift16to32 = new PromoteShiftSb("promoteFcShift16to32", (SbData)promoteFcShift8to16.getPortData(PromoteShiftSb.outPort));
		ShiftSb fcShiftSb = new ShiftSb(
				"fcShift",
				(SbData)fullyConnecteSb.getPortData(FullyConnectedSb.outPort),
				(SbData)promoteFcShift16to32.getPortData(PromoteShiftSb.outPort),
				backOffFcShift);
		// Adds the bias to the shifted product: input 0 is wired from fcShiftSb and input 1 from
		// biasPh.
		BinaryOpSb add2Vecs = new BinaryOpSb("add2Vecs",
				"Add",
				0,
				0,
				0,
				0,
				0,
				0,
				false,
				(SbData)fcShiftSb.getPortData(ShiftSb.outPort),
				bias,
				0,
				0,
				false,
				0.0);
		PromoteShiftSb promoteOutShift8to16 = new PromoteShiftSb("promoteOutShift8to16", (SbData)outShiftPh.getPortData(PlaceHolderSb.outPort));
		PromoteShiftSb promoteOutShift16to32 = new PromoteShiftSb("promoteOutShift16to32", (SbData)promoteOutShift8to16.getPortData(PromoteShiftSb.outPort));
		ShiftSb outShiftSb = new ShiftSb(
				"outShift",
				(SbData)add2Vecs.getPortData(add2Vecs.getOutPortName()),
				(SbData)promoteOutShift16to32.getPortData(PromoteShiftSb.outPort),
				backOffOutShift);
		Vquant2to1Sb vquant32To16 = new Vquant2to1Sb(
				"Vquant2to1",
				(SbData)outShiftSb.getPortData(ShiftSb.outPort));
		vquant32To16.setMemConstraintsIdx(Vquant2to1Sb.memConstrainL1AToL1A);
		// Multiplies the coefficient factor (input 0) by the first quantize output (input 1);
		// unlike the main chain, its edges are added right away so the tail below can start from
		// it.
		BinaryOpSb mulFactor = new BinaryOpSb("mulFactor",
				"Mul",
				0,
				0,
				1,
				0,
				0,
				0,
				false,
				coeffMlFactor,
				(SbData)vquant32To16.getPortData(Vquant2to1Sb.outPort),
				0,
				0,
				false,
				0.0);
		sg.addNode(mulFactor);
		sg.addEdge(coeffMlFactorPh, mulFactor, new EdgeInfo(PlaceHolderSb.outPort, mulFactor.getInPortName(0)));
		sg.addEdge(vquant32To16, mulFactor, new EdgeInfo(Vquant2to1Sb.outPort,mulFactor.getInPortName(1)));
		
		// Tracks the current end of the chain and the port to read from; starts at mulFactor and
		// moves to the non-linear block when one is fused.
		ShapeBox inVquant16To8Sb = mulFactor;
		String inVquant16To8Outport = mulFactor.getOutPortName();
		if(isNonLinearFused){
			String nonLinearFunc = origNode.getParamData(FullConnectedL2P.nonLinearFuncName).getString();
			int outExp           = origNode.getParamData("outExp").getInt();
			int inLutExp         = origNode.getParamData("inLutExp").getInt();
			int outLutExp        = origNode.getParamData("outLutExp").getInt();
			SbData lut            = (SbData) origNode.getPortData("lut");
			
			PlaceHolderSb lutPh = new PlaceHolderSb("lutPh", lut);
			NonLinActFuncSb nonLinActFuncSb = new NonLinActFuncSb(
					"NonLinActFunc",
					inLutExp, 
					inLutExp,
					outLutExp,
					outExp,
					(SbData)vquant32To16.getPortData(Vquant2to1Sb.outPort),
					lut,
					nonLinearFunc,
					false);
					nonLinActFuncSb.setMemConstraintsIdx(1);
			sg.addNode(lutPh);
			sg.addEdge(mulFactor, nonLinActFuncSb, new EdgeInfo(mulFactor.getOutPortName(),nonLinActFuncSb.getInPortName()));
			sg.addEdge(lutPh, nonLinActFuncSb, new EdgeInfo(PlaceHolderSb.outPort,NonLinActFuncSb.lutPort));
			// The lut input is mapped only in the fused case, since only then does the subgraph
			// have a node to receive it.
			portMap.put("lut", new Tuple2<Node,String>(lutPh   ,PlaceHolderSb.inPort));
			inVquant16To8Sb = nonLinActFuncSb;
			inVquant16To8Outport = nonLinActFuncSb.getOutPortName();
		}
		
		ShapeBox sliceOutSb;
		String sliceOutSbOutport;
		// With 32 SIMD lanes, a second quantize takes mode 3 for unsigned output and 0 otherwise,
		// and carries the relu threshold, before slicing dimension 3 down to the ofmap size.
		// Otherwise the slice comes first and a separate ReluSb applies reluThHigh.
		if(ofmapSimd==32){
			Vquant2to1Sb vquant16To8 = new Vquant2to1Sb(
					"Vquant2to1",
					(SbData)inVquant16To8Sb.getPortData(inVquant16To8Outport),
					outUnsigned?3:0);
			vquant16To8.setReluThHigh(reluThHigh);
			vquant16To8.setMemConstraintsIdx(Vquant2to1Sb.memConstrainL1AToL2);
			sg.addEdge(inVquant16To8Sb, vquant16To8, new EdgeInfo(inVquant16To8Outport, Vquant2to1Sb.inPort));
			SliceSb outSlice = new SliceSb("OutSlice",
					(SbData)vquant16To8.getPortData(Vquant2to1Sb.outPort), 3, 0, 1, ofmap.getDimSizes(3));
			sg.addNode(outSlice);
			sg.addEdge(vquant16To8, outSlice, new EdgeInfo(Vquant2to1Sb.outPort, SliceSb.inPort));
			
			sliceOutSb = outSlice;
			sliceOutSbOutport = SliceSb.outPort;
		}else{
			SliceSb outSlice = new SliceSb("OutSlice",
					(SbData)inVquant16To8Sb.getPortData(inVquant16To8Outport), 3, 0, 1, ofmap.getDimSizes(3));
			sg.addNode(outSlice);
			sg.addEdge(inVquant16To8Sb, outSlice, new EdgeInfo(inVquant16To8Outport,SliceSb.inPort));
			ReluSb reluSb = new ReluSb("relu",
					(SbData)(outSlice.getPortData(SliceSb.outPort)), reluThHigh, 0, 0, 0,"Relu",false, 0);
			reluSb.setMemConstraintsIdx(2);
			sg.addNode(reluSb);
			sg.addEdge(outSlice, reluSb, new EdgeInfo(SliceSb.outPort,reluSb.getInPortName()));
			
			sliceOutSb = reluSb;
			sliceOutSbOutport = reluSb.getOutPortName();
		}
		
		ShapeBox ofmapSb;
		String ofmapSbOutport;
		// Masks padded lanes only when a lookup or decompression is involved and the padding is
		// not a whole multiple of the SIMD width. For example, zeroPadding 40 with ofmapSimd 32
		// leaves 8 and adds a mask, while zeroPadding 64 leaves 0 and keeps the tail unchanged.
		if((isNonLinearFused||isDecompCoeff) && (zeroPadding % ofmapSimd > 0)) {
		    // zero padding is masked when a nonlinear function is fused or coefficients are decompressed
			int memConstraintsIdx = 0;
			// The mask value comes from the leftover padding count and dimension 0 of the tail
			// output's mantissa; the mask is applied on dimension 3.
			int maskVal = SimdAddZpConvert.calcMask(zeroPadding % ofmapSimd, ((SbData)sliceOutSb.getPortData(sliceOutSbOutport)).getMant().getDimSizes(0));
			int simdIdx = 3;
			MaskSubTensorSb maskSubTensorSb = new MaskSubTensorSb("MaskSubTensor", (SbData)sliceOutSb.getPortData(sliceOutSbOutport), maskVal, 1, simdIdx, true, memConstraintsIdx);
			sg.addNode(maskSubTensorSb);
			sg.addEdge(sliceOutSb, maskSubTensorSb, new EdgeInfo(sliceOutSbOutport, MaskSubTensorSb.inPort));
			ofmapSb = maskSubTensorSb;
			ofmapSbOutport = MaskSubTensorSb.outPort;
		} else {
			ofmapSb = sliceOutSb;
			ofmapSbOutport = sliceOutSbOutport;
		}
		
		// Wires the main chain from input and coefficients through both shifts and the bias add
		// into the first quantize; the tail edges were already added inside the branches above.
		sg.addEdge(ifmapPh, fullyConnecteSb, new EdgeInfo(PlaceHolderSb.outPort, FullyConnectedSb.inPort));
		sg.addEdge(coeffPh, fullyConnecteSb, new EdgeInfo(PlaceHolderSb.outPort, FullyConnectedSb.coeffPort));
		sg.addEdge(fcShiftPh, promoteFcShift8to16, new EdgeInfo(PlaceHolderSb.outPort,PromoteShiftSb.inPort));
		sg.addEdge(promoteFcShift8to16, promoteFcShift16to32, new EdgeInfo(PromoteShiftSb.outPort, PromoteShiftSb.inPort));
		sg.addEdge(promoteFcShift16to32, fcShiftSb, new EdgeInfo(PromoteShiftSb.outPort,ShiftSb.shiftPort));
		sg.addEdge(fullyConnecteSb, fcShiftSb, new EdgeInfo(FullyConnectedSb.outPort,ShiftSb.inPort));
		sg.addEdge(fcShiftSb, add2Vecs, new EdgeInfo(ShiftSb.outPort,add2Vecs.getInPortName(0)));
		sg.addEdge(biasPh, add2Vecs, new EdgeInfo(PlaceHolderSb.outPort,add2Vecs.getInPortName(1)));
		sg.addEdge(outShiftPh, promoteOutShift8to16, new EdgeInfo(PlaceHolderSb.outPort,PromoteShiftSb.inPort));
		sg.addEdge(promoteOutShift8to16, promoteOutShift16to32, new EdgeInfo(PromoteShiftSb.outPort,PromoteShiftSb.inPort));
		sg.addEdge(promoteOutShift16to32, outShiftSb, new EdgeInfo(PromoteShiftSb.outPort,ShiftSb.shiftPort));
		sg.addEdge(add2Vecs, outShiftSb, new EdgeInfo(add2Vecs.getOutPortName(0),ShiftSb.inPort));
		sg.addEdge(outShiftSb, vquant32To16, new EdgeInfo(ShiftSb.outPort, Vquant2to1Sb.inPort));

		// add to map
		portMap.put(FullConnectedL2P.ifmapName, new Tuple2<Node,String>(ifmapPh   ,PlaceHolderSb.inPort));
		portMap.put(FullConnectedL2P.coeffName  , new Tuple2<Node,String>(coeffPh     ,PlaceHolderSb.inPort));
		portMap.put("coeffFactorForGeneralMl", new Tuple2<Node,String>(coeffMlFactorPh     ,PlaceHolderSb.inPort));
		portMap.put(FullConnectedL2P.biasName   , new Tuple2<Node,String>(biasPh    ,PlaceHolderSb.inPort));
		portMap.put("fcShift"     , new Tuple2<Node,String>(fcShiftPh ,PlaceHolderSb.inPort));
		portMap.put("outShift"    , new Tuple2<Node,String>(outShiftPh,PlaceHolderSb.inPort));
		portMap.put(FullConnectedL2P.ofmapName, new Tuple2<Node,String>(ofmapSb,ofmapSbOutport));

		//replace
		NodeReplacer replaceNode = new NodeReplacer();
		// Substitutes sg for origNode in inGraph, routing external connections through portMap.
		NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap);
		
		//inference
		NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
		return inferedGraph;
	}
}
