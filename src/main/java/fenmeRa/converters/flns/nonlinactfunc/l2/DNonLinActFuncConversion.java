/*
 * Rewrites each FlnBox into a subgraph built around a NonLinActFuncBox. replaceAll collects FlnBox
 * tags once, then passes the graph from one replaceOne call to the next. replaceOne builds an
 * ifmap placeholder, an optional LUT placeholder and the NonLinActFuncBox, and adds a
 * MaskSubTensorForBigConvertorBox when the SIMD dimension needs padding. A port map ties the
 * FlnBox's ports to nodes of the subgraph. NodeReplacer splices the subgraph in, and descriptor
 * inference runs before the next FlnBox is handled.
 */
package fenmeRa.converters.flns.nonlinactfunc.l2;

import converter.stages.ConverterStage;
import converter.stages.boxes.general.DSimdAddZpConvert;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.boxes.FlnBox;
import dsp.etdmodel.newboxes.boxes.MaskSubTensorForBigConvertorBox;
import dsp.etdmodel.newboxes.boxes.NonLinActFuncBox;
import dsp.etdmodel.newboxes.boxes.PlaceHolderBox;
import dsp.etdmodel.newdesc.DMinMax;
import dsp.etdmodel.newdesc.DQinfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.general.Services;
import network.parser.logicToPhysical.flnL2P.common.NonLinActFuncL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public class DNonLinActFuncConversion extends ConverterStage {

	
	public DNonLinActFuncConversion() {		
		super("NonLinActFuncConversion");		
	}
	
	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);	
		NodeGraph outGraph = replaceAll(inGraph);
		writeOutGraph(outGraph);	
		return outGraph;
	}
		
	public NodeGraph replaceAll	(NodeGraph inGraph) {		
		
		TestOptions.getInstance().logger.info("Starting Conversion of Transform Fln");
		
		NodeGraph outGraph = new NodeGraph(inGraph);

		// Tags are collected rather than nodes, and each node is looked up in the graph returned
		// by the previous replaceOne.
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph,FlnBox.class.getSimpleName());
		
		for (String foundTag : foundTags) 
		{

			FlnBox curNode = (FlnBox) outGraph.getNodeByTag(foundTag);
			outGraph = replaceOne(outGraph, curNode );
		}
		return outGraph;
	}

	private List<List<Integer>> getListOfUnitableDims(List<Integer> dimSizes) {
		
		List<Integer> unitableList = getListOfSliceableDims(dimSizes); //mutual indexes for sizes dependent on each other
		List<List<Integer>> listOfUnitableDims = new ArrayList<>();
		listOfUnitableDims.add(unitableList); //entire tensor should be broken into slices identical to each other
		return listOfUnitableDims;
	}
	
	private List<Integer> getListOfSliceableDims(List<Integer> dimSizes) {
		return Calc.getSeries(0, 1, dimSizes.size());
	}

	public NodeGraph replaceOne(NodeGraph inGraph, FlnBox origNode) {
		
		final String tag = "NonLinActFunc";
		NonLinActFuncBox nlaf;
		DTensorDesc ifmap = (DTensorDesc)origNode.getPortData(NonLinActFuncL2P.ifmapName);
		DTensorDesc ofmap = (DTensorDesc)origNode.getPortData(NonLinActFuncL2P.ofmapName);
		String nonLinfunc = origNode.getParamData("nonLin").getString();
		DTensorDesc lut = (DTensorDesc)origNode.getPortData("lut");
		

		/////////////////////////////////////////////////////////////////////////////
		// generate subGraph 

		NodeGraph sg = new NodeGraph();
		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();

		// prepare portMap + lut + ifmap
		PlaceHolderBox ifmapPh = new PlaceHolderBox("ifmapPh",ifmap); // placeholder for ifmap
		sg.addNode(ifmapPh);
		
		// With a LUT, the box takes the LUT placeholder's port and the LutExpIn parameter, and the
		// "lut" entry routes the FlnBox's LUT input to that placeholder.
		if (lut != null){
			PlaceHolderBox lutPh = new PlaceHolderBox("lut",lut); // placeholder for lut
			sg.addNode(lutPh);
			portMap.put("lut", new Tuple2<Node, String>(lutPh,lutPh.getInPortName()));
			//add non lin box + lut
			Double lutExpIn = origNode.getParamData("LutExpIn").getDouble();// extract parameter 
			nlaf = new NonLinActFuncBox(tag,ifmap,lutPh.getOutPort(),lutExpIn,nonLinfunc,0);
			sg.addEdge(lutPh, nlaf, new EdgeInfo(lutPh.getOutPortName(),nlaf.getLutPortName())); // link lut to the non lin box lut input
		}
		else {//calc
			
			// Without a LUT, the exponent argument is log2 of the max of the ofmap qinfo's first
			// min/max entry; an empty list makes get(0) throw.
			nlaf = new NonLinActFuncBox(tag,ifmap,Double.valueOf(Calc.log2(((DMinMax)ofmap.getQinfo().getMinMaxList().get(0)).max)),nonLinfunc,0);

		}
		
		// calcOutDesc must run first, because the qinfo set next and the SIMD axis read below both
		// live on the output descriptor it computes.
		nlaf.calcOutDesc();
		// The computed output quantization is overwritten with a new DQinfo built from the
		// ofmap's, so the box's output follows the replaced FlnBox.
		nlaf.getOutPortData().setQinfo(new DQinfo(ofmap.getQinfo()));
		nlaf.setListOfUnitableDims(getListOfUnitableDims(ifmap.getShape()));
		nlaf.setListOfSliceableDims(getListOfSliceableDims(ifmap.getShape()));
		nlaf.setInputShapeBeforeSlices(ifmap.getShape());
		nlaf.setOutputShapeBeforeSlices(ofmap.getShape());

		sg.addNode(nlaf); // add the non lin box to graph
		
		sg.addEdge(ifmapPh, nlaf, new EdgeInfo(ifmapPh.getOutPortName(),nlaf.getInPortName())); // link ifmap to the non lin box input		
		portMap.put(NonLinActFuncL2P.ifmapName, new Tuple2<Node, String>(ifmapPh,ifmapPh.getInPortName())); //hook input to node
		
		int nofBits = ofmap.getQinfo().getnBits(); 
		// The SIMD axis index comes from the new box's output logic info; that axis's logical size
		// in the ofmap is what gets checked for padding.
		int simdIndex = ((DSimdAxis)nlaf.getOutPortData().getLogicInfo().getSimdAxis().get(0)).axis;
		int logicDimSizeOfSimd = ofmap.getLogicSize(simdIndex);
		// The second argument depends on the ofmap bit width: 256/8 = 32 for 8-bit and 256/16 = 16
		// for 16-bit outputs, with integer division truncating other widths.
		int padding = Services.getPadRequired(logicDimSizeOfSimd, 256/nofBits);

		if (padding>0) {
			
			// The mask uses the SIMD size of the ofmap's first SIMD axis, not that of the new box.
			int maskVal = DSimdAddZpConvert.calcMask(padding, ((DSimdAxis)ofmap.getLogicInfo().getSimdAxis().get(0)).simdSize);
			
			MaskSubTensorForBigConvertorBox maskSubTensorBox = new MaskSubTensorForBigConvertorBox("MaskSubTensor", nlaf.getOutPortData(), ofmap, maskVal, 1, simdIndex);

			sg.addNode(maskSubTensorBox);
			sg.addEdge(nlaf, maskSubTensorBox, new EdgeInfo(nlaf.getOutPortName(),maskSubTensorBox.getInPortName()));			
			portMap.put(NonLinActFuncL2P.ofmapName, new Tuple2<Node, String>(maskSubTensorBox,maskSubTensorBox.getOutPortName()));			
		}else {
			portMap.put(NonLinActFuncL2P.ofmapName, new Tuple2<Node, String>(nlaf,nlaf.getOutPortName()));
		}
		//end generate sub graph
		/////////////////////////////////////////////////////////////////////////////
		NodeReplacer replaceNode = new NodeReplacer();
		// The port-map keys are the FlnBox port names read above, each paired with the subgraph
		// node and port that takes its place.
		NodeGraph newGraph = replaceNode.exec(inGraph, origNode,sg,portMap);


		// Inference refreshes the descriptors after the splice; this graph is what replaceAll
		// hands to the next call.
		NodeGraph inferedGraph = InferenceBoxes.descInference(newGraph);
		
		return inferedGraph;
	}	
	
	
}
