/*
 * Re-homes LUT data into the L1_SDSPA bank by rewriting the graph. exec hands the input graph to
 * writeInGraph, runs replaceAll, and hands the result to writeOutGraph. replaceAll finds nodes by
 * the partial tag "lut" and passes the graph from one replaceOne call to the next. Each call
 * detaches the LUT's outgoing edges, inserts a CopyZpBox fed by the LUT, reconnects the former
 * NonLinActFuncBox readers to the copy, and reruns descriptor inference.
 */
package fenmeRa.converters.flns.nonlinactfunc.l1;

import converter.stages.ConverterStage;
import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.TestOptions;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newboxes.boxes.CopyZpBox;
import dsp.etdmodel.newboxes.boxes.NonLinActFuncBox;
import dsp.etdmodel.newboxes.boxes.StartBox;
import dsp.etdmodel.newdesc.DMemInfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.List;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

/**
 * Re-homes each LUT through a copy box placed in the L1_SDSPA bank, and makes that copy the LUT
 * input of every NonLinActFuncBox that read that LUT.
 */
public class DNonLinActFuncCopyLutToL1Converter extends ConverterStage {
	
	public DNonLinActFuncCopyLutToL1Converter() {		
		super("NonLinActFuncCopyLutToL1Converter");		
	}
	
	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);	
		NodeGraph outGraph = replaceAll(inGraph);
		writeOutGraph(outGraph);	
		return outGraph;
	}
		
	public NodeGraph replaceAll(NodeGraph inGraph) {		
		TestOptions.getInstance().logger.info("NonLin: copy LUT to L1 conversion");
		
		NodeGraph outGraph = inGraph;
		// The match list is taken once, so copyLut boxes added inside the loop are not revisited.
		List<Node> foundTags = outGraph.getNodeByPartialTag("lut",false);
		
		for (Node foundTag : foundTags) {
			// Each match must be a StartBox; any other node type makes this cast throw
			// ClassCastException.
			StartBox curNode = (StartBox) foundTag;
			outGraph = replaceOne(outGraph, curNode );
		}

		return outGraph;
	}

	public NodeGraph replaceOne(NodeGraph inGraph, StartBox origNode ) {	

		NodeGraph newGraph = inGraph;

		//remove the outgoing edges of the lut node
		List<EdgeInfo> edgesToRemove = newGraph.getOutEdges(origNode);
		// Children are captured before the edges are removed; afterwards the LUT has none, and the
		// membership check below would skip every box.
		List<Node> lutUsers = newGraph.getChildren(origNode);
		for (EdgeInfo edge : edgesToRemove) {
			newGraph.removeEdge(edge);
		}

		// add copyZpBox:
		CopyZpBox copyZpBox = new CopyZpBox("copyLut", (DTensorDesc)origNode.getPortData("out"));
		copyZpBox.getOutPort().setMemInfo(new DMemInfo(MemBankNames.L1_SDSPA));
		newGraph.addNode(copyZpBox);
		newGraph.addEdge(origNode, copyZpBox, new EdgeInfo("out",copyZpBox.getInPortName()));

		//connect the copied lut to every nonLinFunc box that read this lut
		List<String> nonLinTags = FindNode.FindNodeTagsByType(newGraph,NonLinActFuncBox.class.getSimpleName());
		for (String foundTag : nonLinTags) 	{
			NonLinActFuncBox curNonLinNode = (NonLinActFuncBox) newGraph.getNodeByTag(foundTag);
			// NonLinActFuncBoxes fed by a different LUT keep their own source.
			if (!lutUsers.contains(curNonLinNode))
				continue;
			curNonLinNode.setInPort(curNonLinNode.getLutPortName(), copyZpBox.getOutPort());
			newGraph.addEdge(copyZpBox, curNonLinNode, new EdgeInfo(copyZpBox.getOutPortName(),curNonLinNode.getLutPortName()));
		}

		// The inferred graph is what replaceAll passes into the next replaceOne call.
		NodeGraph inferedGraph = InferenceBoxes.descInference(newGraph);
		
		return inferedGraph;
	}
	
}
