/*
 * Folds chains of ConcatSb nodes: when a concat's output feeds exactly one concat on the same
 * dimension, both are replaced by a single concat. Its inputs are the consumer's inputs, with the
 * producer's inputs spliced in at the producer's position. mergeAll scans a copy of the graph,
 * mergeAndReplaceOne rewires and removes nodes, and shape inference runs after each merge. exec
 * wraps this as a converter stage and passes the input and output graphs to writeInOutGraph.
 */
package converter.stages.sb.general;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.ConcatSb;

import dsp.common.TestOptions;

import java.util.List;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class MergeConcats extends ConverterStage{
	
	/**
	 * With an empty list the loop is skipped and true is returned, so a concat with no children on
	 * its output port also qualifies.
	 */
	private static boolean allDestNodesConcats(List<Node> destNodes, int curDimIndex) {
		
		// only a single destination concat is merged
		if(destNodes.size() > 1)
			return false;
	
		for(Node node : destNodes){
			if(!node.getNodeType().equals(ConcatSb.class.getSimpleName().toString()))
				return false;
			if(((ConcatSb)node).getDimIndex() != curDimIndex)
				return false;
		}
		return true;
	}

	public MergeConcats() {
		super("MergeConcatNodes");	
	}

	
	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		NodeGraph outGraph = mergeAll(inGraph);
		writeInOutGraph(inGraph, outGraph);
		return outGraph;
	}
	
	
	
	public static NodeGraph mergeAll(NodeGraph inGraph){
		TestOptions.getInstance().logger.info("Merging Concat Nodes");
		NodeGraph outGraph = new NodeGraph(inGraph);
		
		// find all concat nodes
		Class<ConcatSb> clsToSearch = ConcatSb.class;
		List<Node> foundNodes = FindNode.FindNodeByClass(outGraph, clsToSearch);
		
		for(int idx = 0; idx < foundNodes.size(); idx++){
			// Looked up by tag in the current graph, since a previous merge may have removed or
			// replaced this node; null means it is gone.
			ConcatSb curNode = (ConcatSb) outGraph.getNodeByTag(foundNodes.get(idx).getTag());
			if(curNode != null){
				// search for concat node connected to its output
				if(allDestNodesConcats(outGraph.getChildrenConnectedToPort(curNode, ConcatSb.outPort), curNode.getDimIndex()))
					outGraph = mergeAndReplaceOne(outGraph, curNode);
			}
		}
		
		return outGraph;
	}
	
	/**
	 * Returns the position in dstNodesInEgdes of the edge coming from sourceConcatNode. Sources
	 * that are not ConcatSb throw on the cast and are skipped, and 0 is returned if none matches.
	 */
	private static int getSrcInputIdx(NodeGraph outGraph, ConcatSb sourceConcatNode, List<EdgeInfo> dstNodesInEgdes) {
		for(int inIdx = 0 ; inIdx < dstNodesInEgdes.size(); inIdx++){
			EdgeInfo currSrcEdge = dstNodesInEgdes.get(inIdx);
			try{
				ConcatSb currSrcNode = (ConcatSb) outGraph.getSrcNode(currSrcEdge);
				if(!currSrcNode.getTag().equals(sourceConcatNode.getTag()))
					continue;
				else
					return inIdx;
			}catch (Exception e) {}
		}
		return 0;
	}
	
	public static NodeGraph mergeAndReplaceOne(NodeGraph outGraph, ConcatSb srcConcatNode) {
		
		List<Node> destConcatNodes = outGraph.getChildrenConnectedToPort(srcConcatNode, ConcatSb.outPort);
		for(int idx = 0; idx < destConcatNodes.size(); idx++){
			ConcatSb destConcatNode = (ConcatSb) outGraph.getNodeByTag(destConcatNodes.get(idx).getTag());
			//construct new concat (copy of the destination-concat)
			ConcatSb newDestConcat = new ConcatSb(destConcatNode.getTag(), destConcatNode.getDimIndex(), 
					srcConcatNode.getNofInputs() + destConcatNode.getNofInputs()-1, destConcatNode.isExpCatFlag());
			outGraph.addNode(newDestConcat);
			
			// connect original inputs to the new concat node (input 0 to input n).
			List<EdgeInfo> srcNodesInEgdes = outGraph.getInEdges(srcConcatNode);
			List<EdgeInfo> dstNodesInEgdes = outGraph.getInEdges(destConcatNode);
			
			// copy connection to the destination inputs (inputs before the source concat)
			int srcInputIdx = getSrcInputIdx(outGraph,srcConcatNode, dstNodesInEgdes);
			// Ports are named by list position here, so the in-edge list is taken to be in
			// input-port order.
			for(int inIdx = 0 ; inIdx < srcInputIdx; inIdx++){
				EdgeInfo currSrcEdge = dstNodesInEgdes.get(inIdx);
				Node currSrcNode = (Node) outGraph.getSrcNode(currSrcEdge);
				EdgeInfo newEdge = new EdgeInfo(currSrcEdge.getSrcPort(), "input"+inIdx);
				outGraph.addEdge(currSrcNode, newDestConcat, newEdge);
			}
			
			// copy connection to the source concat inputs (placed where the source concat was)
			for(int srcIdc = srcInputIdx; srcIdc < srcInputIdx + srcNodesInEgdes.size(); srcIdc++){
				EdgeInfo currSrcEdge = srcNodesInEgdes.get(srcIdc-srcInputIdx);
				Node currSrcNode = (Node) outGraph.getSrcNode(currSrcEdge);
				int newInIndex = Integer.parseInt(currSrcEdge.getDstPort().toString().replace("input", "")) + srcInputIdx;
				EdgeInfo newEdge = new EdgeInfo(currSrcEdge.getSrcPort(), "input" + newInIndex);
				outGraph.addEdge(currSrcNode, newDestConcat, newEdge);
			}
			
			// copy connection to the destination inputs (inputs after the source concat)
			for(int inIdx = srcInputIdx + 1 ; inIdx < dstNodesInEgdes.size(); inIdx++){
				EdgeInfo currSrcEdge = dstNodesInEgdes.get(inIdx);
				Node currSrcNode = (Node) outGraph.getSrcNode(currSrcEdge);
				// Later consumer inputs shift by the producer's extra inputs; consumer input 2
				// becomes 2 + 3 - 1 = 4.
				int newInIndex = Integer.parseInt(currSrcEdge.getDstPort().toString().replace("input", "")) + srcConcatNode.getNofInputs()-1;
				EdgeInfo newEdge = new EdgeInfo(currSrcEdge.getSrcPort(), "input"+newInIndex);
				outGraph.addEdge(currSrcNode, newDestConcat, newEdge);
			}
			
			// connect destNode out-edges
			List<EdgeInfo> dstNodeOutEgdes = outGraph.getOutEdges(destConcatNode);
			for(int inIdx = 0 ; inIdx < dstNodeOutEgdes.size(); inIdx++){
				EdgeInfo currSrcEdge = dstNodeOutEgdes.get(inIdx);
				EdgeInfo newEdge = new EdgeInfo(currSrcEdge.getSrcPort(), currSrcEdge.getDstPort());
				Node currDstNode = (Node) outGraph.getDstNode(currSrcEdge);
				outGraph.addEdge(newDestConcat, currDstNode, newEdge);
			}
		
			outGraph.removeNode(destConcatNode);
		}
		
		outGraph.removeNode(srcConcatNode);
		NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);
		return inferedGraph;
	}
	
		
	}
