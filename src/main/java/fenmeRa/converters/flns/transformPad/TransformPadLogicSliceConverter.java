package fenmeRa.converters.flns.transformPad;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.CopySizeConstriansSb;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

/**
 * Puts a 'SliceSb' in front of each 'CopySizeConstriansSb' node.
 * 
 */
public class TransformPadLogicSliceConverter extends ConverterStage {
	protected TransformPadLogicSliceConverter() {
		super("SliceConvertion");
	}

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);
		NodeGraph outGraph = replaceAll(inGraph);
		writeOutGraph(outGraph);
		return outGraph;
	}

	public NodeGraph replaceAll(NodeGraph inGraph) {
		TestOptions.getInstance().logger
				.info("Starting Convertion of Slice2P Fln");
		// The tags are collected once up front. outGraph is reassigned after every replacement, so
		// each node is fetched by tag from the latest graph instead of being held from the first
		// search.
		NodeGraph outGraph = new NodeGraph(inGraph);

		List<String> foundTags = FindNode
				.FindNodeTagsByType(outGraph, CopySizeConstriansSb.class.getSimpleName());

		// go over all 'CopySizeConstriansSb' nodes and convert them
		for (String tag : foundTags) {
			CopySizeConstriansSb curNode = (CopySizeConstriansSb) outGraph.getNodeByTag(tag);
			// replace the node with SliceSb followed by a copy of the node
			outGraph = replaceOne(outGraph, curNode);
		}

		return outGraph;
	}

	/*
	 * Creates a slice node from the node's 'sliceOffset', 'sliceInc' and
	 * 'sliceLength' params and connects it before a copy of the node. The
	 * original node is replaced by this sub graph and shapes are re-inferred.
	 */
	public NodeGraph replaceOne(NodeGraph inGraph, CopySizeConstriansSb origNode) {
		NodeGraph sg = new NodeGraph();

		// find input for slices
		SbData input = origNode.getInPortData(0);
					
		//create slice node
		Shape sliceOffset=new Shape(origNode.getParamData("sliceOffset").getIntList());
		Shape sliceInc=new Shape(origNode.getParamData("sliceInc").getIntList());
		Shape sliceLength=new Shape(origNode.getParamData("sliceLength").getIntList());
		
		SliceSb sliceIn = new SliceSb("sliceIn", sliceOffset, sliceInc, sliceLength, input);
		sg.addNode(sliceIn);
		
		//copy the original node and feed it with the slice output
		CopySizeConstriansSb newNode = new CopySizeConstriansSb(origNode);
		// The copy is rewired to the slice output before calcOutputShape, so its output shape
		// follows the sliced input and not the original one.
		newNode.setInPort(newNode.getInPortName(0), (SbData)sliceIn.getPortData(SliceSb.outPort));
		newNode.calcOutputShape();
		sg.addNode(newNode);
		sg.addEdge(sliceIn,newNode,new EdgeInfo(SliceSb.outPort, newNode.getInPortName(0)));
		
		// define outPort connections in replacedNode
		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
		// Edges that entered the original input now enter the slice, and the original output port
		// is served by the copy.
		portMap.put(origNode.getInPortName(0), new Tuple2<Node, String>(sliceIn, SliceSb.inPort));
		portMap.put(origNode.getOutPortName(0), new Tuple2<Node, String>(newNode, origNode.getOutPortName()));

		NodeReplacer replaceNode = new NodeReplacer();
		NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap);

		// Shapes are inferred again over the whole graph because nodes downstream were sized from
		// the unsliced input.
		NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
		return inferedGraph;
	}

}
