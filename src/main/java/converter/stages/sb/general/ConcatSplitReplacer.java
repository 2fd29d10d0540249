/*
 * Collapses a ConcatSb whose only consumer is a SplitSb on the same dimension into a chain of
 * smaller concats and slices, one per split output. replaceAll finds the candidate pairs and hands
 * each one to replaceOne. replaceOne builds a replacement subgraph, maps the old concat inputs and
 * split outputs onto it, swaps it in with WalkReplacer and re-runs shape inference. The search
 * continues on the new graph that each replacement returns.
 */
package converter.stages.sb.general;

import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.blocks.SplitSb;

import dsp.common.SbData;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.basic.NodeGraphReplica;
import services.graph.finder.FindNode;
import services.graph.replacer.WalkReplacer;
import services.graph.types.SimpleWalk;

public class ConcatSplitReplacer {

	public static NodeGraph replaceAll(NodeGraph inGraph){
		NodeGraph outGraph = inGraph;
		String typeToSearch = ConcatSb.class.getSimpleName();
		List<String>  foundTags = FindNode.FindNodeTagsByType(outGraph, typeToSearch);
		for(String curNodeTag : foundTags){
			// Earlier replacements can remove concats found at the start, so each tag is checked
			// against the current graph.
			if( outGraph.isNodeTagExist(curNodeTag) ){
				ConcatSb concat = (ConcatSb) outGraph.getNodeByTag(curNodeTag);
				if(outGraph.getOutEdges(concat).size() == 1){
					ShapeBox child = (ShapeBox) outGraph.getDstNode(outGraph.getOutEdges(concat).get(0));
					// Only a concat with a single out-edge into a split along its own dimension
					// qualifies; any other concat is left unchanged.
					if(child.getClass().getSimpleName().equals(SplitSb.class.getSimpleName())){
						SplitSb split = (SplitSb) child;
						if(concat.getDimIndex() == split.getDimIndex()){
							outGraph = replaceOne(outGraph, concat, split);
						}
					}
				}
			}
		}
		return outGraph;
	}
	
	public static NodeGraph replaceOne(NodeGraph inGraph, ConcatSb origConcat, SplitSb origSplit) {
		NodeGraphReplica inGraphCopy = new NodeGraphReplica(inGraph);
		SbData outShape = (SbData) origSplit.getPortData(origSplit.getOutPortnames().get(0));
		int dimIndex = origConcat.getDimIndex();
		int outputSize = outShape.getDimSizes(dimIndex);
		int dimSize = ((SbData) origSplit.getPortData(SplitSb.inPort)).getDimSizes(dimIndex);
		boolean catExpFlag = origConcat.isExpCatFlag();

		// The count comes from the first split output's size, so every output is treated as that
		// size; e.g. a 6-wide input split into 2-wide outputs gives 3 new concats.
		int nofConcats = dimSize/outputSize;


		NodeGraph sg = new NodeGraph();
		Map<String, Tuple2<Node, String>> inPortMap  = new LinkedHashMap<String, Tuple2<Node, String>>();
		Map<String, Tuple2<Node, String>>outPortMap = new LinkedHashMap<String, Tuple2<Node,String>>();
		

		// curUnplacedSize counts gathered elements not yet emitted, reminder is what the previous
		// concat left over, and inIndexStart/inIndexStop bound the original inputs consumed by the
		// current concat.
		int reminder = 0, curInIdex=0, nofNewInputs=0;
		SliceSb prevrRemSlice = new SliceSb("");
		int curUnplacedSize = reminder;
		int inIndexStop = 0, inIndexStart = 0;


		// Trace with inputs of sizes 3 and 3 and output size 2: concat0 takes input0 (3), emits 2
		// and keeps 1 in a slice; concat1 takes that 1 plus input1 (4), emits 2 and keeps 2;
		// concat2 takes only the kept 2 and emits it unsliced.
		for(int concatIdx = 0; concatIdx < nofConcats; concatIdx++){
			List<SbData> concatInShapes = new ArrayList<SbData>();
			nofNewInputs = 0;
			if(reminder !=0)
				concatInShapes.add((SbData) prevrRemSlice.getPortData(SliceSb.outPort));

			// Original inputs are pulled until at least outputSize elements are gathered; a
			// carried remainder that is already large enough pulls none.
			while(curUnplacedSize<outputSize){
				SbData inShape = (SbData) origConcat.getPortData(origConcat.getInPortNames().get(inIndexStop));
				int inputSize = inShape.getDimSizes(dimIndex);
				concatInShapes.add(inShape);
				curUnplacedSize+=inputSize;
				inIndexStop++;
				nofNewInputs++;
			}


			ConcatSb concat = new ConcatSb("concat" + concatIdx, dimIndex, concatInShapes.size(), concatInShapes, catExpFlag);
			sg.addNode(concat);
			SbData concatOutShape = (SbData) concat.getPortData(ConcatSb.outPort);

			curUnplacedSize -= outputSize;

			// Selects the elements past the first outputSize; it joins the graph only if some
			// remain, but it is still kept as prevrRemSlice.
			SliceSb remSlice =  new SliceSb("resSlice" + concatIdx, concatOutShape, dimIndex,outputSize, 1, curUnplacedSize);

			if(curUnplacedSize>0){
				SliceSb outSlice =  new SliceSb("outSlice" + concatIdx, concatOutShape, dimIndex, 0, 1, outputSize);
				sg.addNode(outSlice);
				sg.addEdge(concat, outSlice, new EdgeInfo(ConcatSb.outPort, SliceSb.inPort));
				sg.addNode(remSlice);
				sg.addEdge(concat, remSlice, new EdgeInfo(ConcatSb.outPort, SliceSb.inPort));

				outPortMap.put(origSplit.getOutPortnames().get(concatIdx), new Tuple2(outSlice, SliceSb.outPort));
			}
			else
				outPortMap.put(origSplit.getOutPortnames().get(concatIdx), new Tuple2(concat, ConcatSb.outPort));
			

			int newConcatStartIdx = 0;
			// The carried remainder occupies input 0 of the new concat, so the original inputs
			// start at input 1.
			if(reminder>0){
				sg.addEdge(prevrRemSlice, concat, new EdgeInfo(SliceSb.outPort, concat.getInPortNames().get(0)));
				newConcatStartIdx = 1;
			}



			for(int inIdx = 0; inIdx < nofNewInputs; inIdx++){
				inPortMap.put(origConcat.getInPortNames().get(inIndexStart + inIdx), new Tuple2(concat, concat.getInPortNames().get(newConcatStartIdx+inIdx)));
			}

			inIndexStart = inIndexStop;
			reminder = curUnplacedSize;
			prevrRemSlice = remSlice;
			curInIdex += nofNewInputs;
		}

		// The walk from the original concat to the split is replaced by sg, with the port maps
		// reconnecting the outside edges.
		SimpleWalk concatSplitWalk = new SimpleWalk(inGraphCopy, 
				inGraphCopy.getOrigNode(origConcat), inGraphCopy.getOrigNode(origSplit));
		WalkReplacer replacer = new WalkReplacer();
		NodeGraph newGraph = replacer.exec(inGraphCopy, concatSplitWalk, sg, inPortMap, outPortMap);
		NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
		return inferedGraph;
	}
	

}
