/*
 * Merges the constant generators whose getMemBankName is L2: exec walks ConstGeneratorSb tags in
 * the order FindNode returns them, keeps the first L2 one, moves the out edges of each later L2
 * one onto it and deletes those nodes, editing the graph in place. replaceAll and replaceOne
 * repeat the FlnSb matrix-multiply rewrite of MatrixMulConvertion and are not called from exec.
 */
package converter.stages.fln.matmul;

import converter.stages.ConverterStage;
import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.ConstGeneratorSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SplitDimSb;
import converter.stages.sb.blocks.UniteDimSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ConvQrQL2P;
import network.parser.logicToPhysical.flnL2P.common.MatrixMulL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class UniteConstGen extends ConverterStage {

	public UniteConstGen() {
		// Registers under the string MatrixMulConvertion, the same stage name the matrix-multiply
		// conversion stage passes.
		super("MatrixMulConvertion");
	}

	// redirect the out edges of every L2 const generator to the first one and drop the others
	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		// Works on inGraph itself with no copy, so the graph object passed in is the one edited
		// and returned.
		NodeGraph outGraph = inGraph;
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, ConstGeneratorSb.class.getSimpleName());
		// counter counts L2 generators only, since the increment sits inside the L2 check; a
		// generator from another bank earlier in the tag list does not stop the first L2 one from
		// being kept.
		int counter = 0;
		// A placeholder until the first L2 generator replaces it at counter 0. Example: tags A in
		// L2, B in another bank, C in L2; A is kept, B is skipped, and C's out edges move to A
		// before C is removed.
		ConstGeneratorSb firstConst = new ConstGeneratorSb("temp");
		for(String constTag : foundTags) {
			ConstGeneratorSb constGeneratorSb = (ConstGeneratorSb) outGraph.getNodeByTag(constTag);
			if(constGeneratorSb.getMemBankName().equals(MemBankNames.L2)) {
				if(counter == 0) {
					firstConst = constGeneratorSb;
				}
				else {
					for(EdgeInfo edgeInfo: outGraph.getOutEdges(constGeneratorSb)) {
						// The new edge leaves the kept generator's out port and keeps the original
						// destination node and port, so each consumer is fed on the same input as
						// before.
						outGraph.addEdge(firstConst, outGraph.getDstNode(edgeInfo),  new EdgeInfo(ConstGeneratorSb.outPort, edgeInfo.getDstPort()));
						outGraph.removeEdge(edgeInfo);
					}
					// Removed only after its out edges are re-pointed, so its consumers stay
					// connected through firstConst.
					outGraph.removeNode(constGeneratorSb);
				}
			counter++;
			}
		}
		
		// With no L2 generators the loop changes nothing and the graph is written and returned as
		// received.
		writeOutGraph(outGraph);
		
		return outGraph;
	}	
	
	/**
	 * Same rewrite as in the matrix-multiply conversion stage: a copied graph, FlnSb tags gathered
	 * once, and one replaceOne per tag, each returning a new graph.
	 */
	public NodeGraph replaceAll (NodeGraph inGraph) {
		TestOptions.getInstance().logger.info("Starting Conversion of Fln Mat Mul");
		NodeGraph outGraph = new NodeGraph(inGraph);
	
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
	
		
		for (int idx=0; idx<foundTags.size();idx++) {
			FlnSb curNode = (FlnSb) outGraph.getNodeByTag(foundTags.get(idx));
			outGraph = replaceOne(outGraph, curNode);
		}
		return outGraph;
	}
	
	// insert a unit dim at index 1 of the matmul out port so it matches the convQrq output shape
    private void modifyMatMulOutputShapeToConvOutShape(FlnSb matmul) {
          SbData matrixMulOutport = (SbData)matmul.getPortData(MatrixMulL2P.outputName);
          Shape currShape = matrixMulOutport.getMant();
          // Inserting at index 1 shifts the later dims right, so [M, N] becomes [M, 1, N]; the
          // getExp shape gets the same insert so both keep the same rank.
          currShape.getDimSizes().add(1, 1);
          Shape currShapeExp = matrixMulOutport.getExp();
          currShapeExp.getDimSizes().add(1, 1);

    }

	public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {
		// Builds the replacement in sg, splices it over origNode through the port map, and reruns
		// shape inference on the result.
		NodeGraph sg = new NodeGraph();
		
		// add a split+concat to convert flat to 4D
		// input0 split
		SbData input0 = (SbData)origNode.getPortData(MatrixMulL2P.input0Name);
		PlaceHolderSb input0PH = new PlaceHolderSb("input0Ph", input0);
		sg.addNode(input0PH);
		SplitDimSb input0Split = new SplitDimSb("input0Split0",1, 1, (SbData)input0PH.getPortData(PlaceHolderSb.outPort));
		sg.addNode(input0Split);
		sg.addEdge(input0PH, input0Split, new EdgeInfo(PlaceHolderSb.outPort, SplitDimSb.inPort));

		
		// add convQrQ
		FlnSb matmul = new FlnSb(origNode);
		sg.addEdge(input0Split, matmul, new EdgeInfo(SplitDimSb.outPort, ConvQrQL2P.ifmapName));
		matmul.setInPort(ConvQrQL2P.ifmapName, (SbData)input0Split.getPortData(SplitDimSb.outPort));
		
	    // input1 split0
		SbData input1 = (SbData)origNode.getPortData(MatrixMulL2P.input1Name);
		PlaceHolderSb input1PH = new PlaceHolderSb("input1Ph", input1);
		sg.addNode(input1PH);
		SplitDimSb input1Split0 = new SplitDimSb("input1Split0",1, 1, (SbData)input1PH.getPortData(PlaceHolderSb.outPort));
		sg.addNode(input1Split0);
		sg.addEdge(input1PH, input1Split0, new EdgeInfo(PlaceHolderSb.outPort, SplitDimSb.inPort));

		
		//input1 split1
		SplitDimSb input1Split1 = new SplitDimSb("input1Split1",1, 1, (SbData)input1Split0.getPortData(SplitDimSb.outPort));
		sg.addNode(input1Split1);
		sg.addEdge(input1Split0, input1Split1, new EdgeInfo(SplitDimSb.outPort, SplitDimSb.inPort));

		
		// continue to add convQrQ
		sg.addEdge(input1Split1, matmul, new EdgeInfo(SplitDimSb.outPort, ConvQrQL2P.coeffName));
		matmul.setInPort(ConvQrQL2P.coeffName, (SbData)input1Split1.getPortData(SplitDimSb.outPort));
		
		// Bias, deltaQInfo, res and lut each pass through a placeholder whose out-port data is set
		// on the copied node and wired by an edge under the conv-style port name.
		PlaceHolderSb constBias = new PlaceHolderSb("constBiasPh", (SbData)origNode.getPortData(MatrixMulL2P.convDummyBiasName));
		sg.addNode(constBias);
	    matmul.setInPort(ConvQrQL2P.biasName, (SbData)constBias.getPortData(PlaceHolderSb.outPort));
	    sg.addEdge(constBias, matmul, new EdgeInfo(PlaceHolderSb.outPort, ConvQrQL2P.biasName));

	    PlaceHolderSb deltaQInfoPh = new PlaceHolderSb("deltaQInfoPh", (SbData)origNode.getPortData("deltaQInfo"));
		sg.addNode(deltaQInfoPh);
	    matmul.setInPort("deltaQInfo", (SbData)deltaQInfoPh.getPortData(PlaceHolderSb.outPort));
	    sg.addEdge(deltaQInfoPh, matmul, new EdgeInfo(PlaceHolderSb.outPort, "deltaQInfo"));
	    PlaceHolderSb res = new PlaceHolderSb("resPh", (SbData)origNode.getPortData(MatrixMulL2P.resName));
		sg.addNode(res);
	    matmul.setInPort(ConvQrQL2P.resName, (SbData)res.getPortData(PlaceHolderSb.outPort));
	    sg.addEdge(res, matmul, new EdgeInfo(PlaceHolderSb.outPort, ConvQrQL2P.resName));
	    PlaceHolderSb lut = new PlaceHolderSb("lutPh", (SbData)origNode.getPortData("lut"));
		sg.addNode(lut);
	    matmul.setInPort("lut", (SbData)lut.getPortData(PlaceHolderSb.outPort));
	    sg.addEdge(lut, matmul, new EdgeInfo(PlaceHolderSb.outPort, "lut"));
	    
	    
	    // Widened before the unite node is built from the same output data.
	    modifyMatMulOutputShapeToConvOutShape(matmul);

	    // concat to return matmul shape 
	    SbData  output = (SbData) matmul.getPortData(MatrixMulL2P.outputName);
		UniteDimSb outputUniteDim = new UniteDimSb("outputUniteDim",1, output);
		sg.addNode(outputUniteDim);
		sg.addEdge(matmul, outputUniteDim, new EdgeInfo(ConvQrQL2P.ofmapName, UniteDimSb.inPort));
		matmul.setOutPort(ConvQrQL2P.ofmapName, (SbData)outputUniteDim.getPortData(UniteDimSb.inPort));
	
		// Maps each original port name to the sg node and port that takes its place when
		// NodeReplacer splices the subgraph in.
		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();
		portMap.put(MatrixMulL2P.input0Name, new Tuple2<Node, String>(input0PH, PlaceHolderSb.inPort));
		portMap.put(MatrixMulL2P.input1Name, new Tuple2<Node, String>(input1PH, PlaceHolderSb.inPort));
		portMap.put(MatrixMulL2P.convDummyBiasName, new Tuple2<Node, String>(constBias, PlaceHolderSb.inPort));
		portMap.put("deltaQInfo", new Tuple2<Node, String>(deltaQInfoPh, PlaceHolderSb.inPort));
		portMap.put("lut", new Tuple2<Node, String>(lut, PlaceHolderSb.inPort));
		portMap.put(MatrixMulL2P.resName, new Tuple2<Node, String>(res, PlaceHolderSb.inPort));
		portMap.put(MatrixMulL2P.outputName, new Tuple2<Node, String>(outputUniteDim, UniteDimSb.outPort));

		NodeReplacer nodeReplacer = new NodeReplacer();
		NodeGraph newGraph = nodeReplacer.exec(inGraph, origNode, sg, portMap, true, true);
		
		// Inference reruns because the added split and unite nodes and the widened output change
		// shapes downstream.
		NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
		
		return inferedGraph;
	}
	
}
