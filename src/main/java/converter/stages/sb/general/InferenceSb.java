/*
 * Propagates shapes through a copy of a ShapeBox graph, visiting nodes in topological order. For
 * each in-edge, the source port's shape is copied onto the destination port, and then the node
 * computes its own output shapes. Because of this order, every source is finished before its
 * consumers read it.
 */
package converter.stages.sb.general;

import converter.stages.sb.blocks.EndSb;
import converter.stages.sb.blocks.ShapeBox;

import dsp.common.SbData;
import dsp.common.TestOptions;

import java.util.ArrayList;
import java.util.List;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

public class InferenceSb {
	public static NodeGraph shapeInference(NodeGraph inGraph){
		if(TestOptions.getInstance().isDebugMode())
			TestOptions.getInstance().logger.debug("shape Inference");
		NodeGraph outGraph = new NodeGraph(inGraph);
		List<Node> sortedNodes = outGraph.getNodesTopoSorted();

		for(int nodeIdx = 0; nodeIdx < sortedNodes.size(); nodeIdx++){
			ShapeBox shapeBox = (ShapeBox) sortedNodes.get(nodeIdx);
			List<EdgeInfo> curInEdges = new ArrayList<EdgeInfo>(outGraph.getInEdges(shapeBox));
			
			if(!curInEdges.isEmpty() ){
					for(int edgeIdx = 0; edgeIdx < curInEdges.size(); edgeIdx++){
					EdgeInfo curEdge = curInEdges.get(edgeIdx);
					String srcPort = curEdge.getSrcPort();
					String dstPort = curEdge.getDstPort();
					ShapeBox srcNode = (ShapeBox) outGraph.getSrcNode(curEdge);
					
					// The source port may be either an input or an output port of the source node;
					// a missing port, a null shape or an empty shape fails these assertions.
					TestOptions.getInstance().assertion(srcNode.getInPortsMap().containsKey(srcPort) ||
							srcNode.getOutPortsMap().containsKey(srcPort), 
							"node: " + srcNode.getTag() + " does not contain port " + srcPort,
							"InferenceSb.shapeInference");
					
					SbData inShape = (SbData) srcNode.getPortData(srcPort);
					TestOptions.getInstance().assertion(inShape != null, "shape of: " + srcNode.toString() + "." + srcPort + " is empty", "InferenceSb.shapeInference");
					TestOptions.getInstance().assertion(!inShape.isEmpty(), "shape of: "  + srcNode.toString() + "." + srcPort + " is empty", "InferenceSb.shapeInference");
	
					// EndSb nodes keep their existing port data and copy only the Mant and Exp of
					// the source shape, while every other node gets the source shape set on the
					// port.
					if(!shapeBox.getNodeType().equals( (new EndSb("")).getNodeType() ) )
						shapeBox.setInPort(dstPort, inShape);
					else{
						((SbData) shapeBox.getPortData(dstPort)).setMant(inShape.getMant());
						((SbData) shapeBox.getPortData(dstPort)).setExp(inShape.getExp());
					}
				}
			}
			// Runs even for nodes with no in-edges.
			shapeBox.calcOutputShape();
		}
		return outGraph;
	}
}
