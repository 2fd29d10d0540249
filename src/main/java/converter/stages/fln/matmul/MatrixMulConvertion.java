/*
 * Rewrites every FlnSb node into a subgraph that presents the matrix multiply as a conv-style
 * node: both inputs pass through split nodes, the side inputs through placeholders, and the output
 * through a unite node. replaceAll copies the graph and calls replaceOne once per FlnSb tag found.
 * replaceOne builds the subgraph, splices it over the original node with NodeReplacer and reruns
 * shape inference. exec wraps replaceAll between the stage's in and out graph writes.
 */
package converter.stages.fln.matmul;

import converter.stages.ConverterStage;
import converter.stages.general.inferenceConvertor.NodeReplacer;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SplitDimSb;
import converter.stages.sb.blocks.UniteDimSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.common.ConvQrQL2P;
import network.parser.logicToPhysical.flnL2P.common.MatrixMulL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class MatrixMulConvertion extends ConverterStage {

	public MatrixMulConvertion() {
		super("MatrixMulConvertion");
	}

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);		
		NodeGraph outGraph = replaceAll(inGraph);
		writeOutGraph(outGraph);
		return outGraph;
	}
	
	/**
	 * Tags are gathered once, then each node is replaced in turn; every replaceOne call returns a
	 * fresh graph, so the loop reassigns outGraph and looks nodes up by tag instead of holding
	 * references.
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
          currShape.getDimSizes().add(1, 1);
          Shape currShapeExp = matrixMulOutport.getExp();
          currShapeExp.getDimSizes().add(1, 1);

    }

	public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode) {
		// sg holds only the replacement nodes; NodeReplacer later splices it into the real graph
		// through the port map.
		NodeGraph sg = new NodeGraph();
		
		// add a split+concat to convert flat to 4D
		// input0 split
		SbData input0 = (SbData)origNode.getPortData(MatrixMulL2P.input0Name);
		PlaceHolderSb input0PH = new PlaceHolderSb("input0Ph", input0);
		sg.addNode(input0PH);
		// The split reads the placeholder's out-port data, so its input shape is what the
		// placeholder exposes from the original input0.
		SplitDimSb input0Split = new SplitDimSb("input0Split0",1, 1, (SbData)input0PH.getPortData(PlaceHolderSb.outPort));
		sg.addNode(input0Split);
		sg.addEdge(input0PH, input0Split, new EdgeInfo(PlaceHolderSb.outPort, SplitDimSb.inPort));

		
		// add convQrQ
		FlnSb matmul = new FlnSb(origNode);
		// Every input is wired twice, as an edge in sg and as a matching setInPort on the copied
		// node, so the edge and the port data agree under the conv-style port names.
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
		
		// Side inputs keep their data but may change port name: the dummy bias feeds biasName, res
		// moves from MatrixMulL2P.resName to ConvQrQL2P.resName, and deltaQInfo and lut use the
		// same literal on both sides.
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
	    
	    
	    // Must run before the UniteDimSb is built, since that node is made from this same output
	    // data; an output of [4, 8] becomes [4, 1, 8], and the unite node gets index 1, where the
	    // dim was inserted.
	    modifyMatMulOutputShapeToConvOutShape(matmul);

	    // concat to return matmul shape 
	    SbData  output = (SbData) matmul.getPortData(MatrixMulL2P.outputName);
		UniteDimSb outputUniteDim = new UniteDimSb("outputUniteDim",1, output);
		sg.addNode(outputUniteDim);
		sg.addEdge(matmul, outputUniteDim, new EdgeInfo(ConvQrQL2P.ofmapName, UniteDimSb.inPort));
		// The ofmap port is set to the unite node's in-port data so it agrees with the edge just
		// added.
		matmul.setOutPort(ConvQrQL2P.ofmapName, (SbData)outputUniteDim.getPortData(UniteDimSb.inPort));
	
		// Keys are the original node's port names; each maps to the sg node and port that replaces
		// it, inputs landing on placeholder in-ports and the output on the unite node's out-port.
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
		
		// Shapes are recomputed over the whole spliced graph because the split, unite and widened
		// output change them.
		NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
		
		return inferedGraph;
	}
	
}
