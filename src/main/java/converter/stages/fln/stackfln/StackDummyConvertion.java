package converter.stages.fln.stackfln;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.ConcatSizeConstrainsSb;
import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SplitDimSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import network.parser.logicToPhysical.flnL2P.StackL2P;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

/**
 * Rewrites every FlnSb node into a subgraph. Each input gets a placeholder and a SplitDimSb that
 * inserts the stack dim. All inputs then feed one ConcatSizeConstrainsSb, and the result is
 * shape-inferred before the next node is replaced.
 */
public class StackDummyConvertion extends ConverterStage
{
	// convert the stack parameters to concatSbBlockSb parameters
	protected StackDummyConvertion()
	{
		super("StackConvertion");
	}

	// main flow - replace all nodes
	@Override
	public NodeGraph exec(NodeGraph inGraph)
	{
		writeInGraph(inGraph);
		NodeGraph outGraph = replaceAll(inGraph);
		writeOutGraph(outGraph);
		return outGraph;
	}

	// find all requested type of nodes and replace them
	public NodeGraph replaceAll(NodeGraph inGraph)
	{
		TestOptions.getInstance().logger.info("Starting Convertion of StackL2P Fln");
		NodeGraph outGraph = new NodeGraph(inGraph);

		// find all nodes that need to be replaced
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, FlnSb.class.getSimpleName());
		// Tags are gathered once up front. Each replacement returns a new graph, so every node is
		// looked up by tag in the latest graph rather than held from the old one.
		for (String tag : foundTags)
		{
			FlnSb curNode = (FlnSb) outGraph.getNodeByTag(tag);
			outGraph = replaceOne(outGraph, curNode);
		}

		return outGraph;
	}

	/**
	 * Returns a single group of every dim except dimIdx. For example, 4 dims with dimIdx 2 give
	 * [[0, 1, 3]], so the stack dim is never offered for uniting.
	 */
	private List<List<Integer>> getListOfUnitableDims(Shape inDims, int dimIdx)
	{
		List<Integer> unitableList = new ArrayList<Integer>();

		// all dims except dimIdx - can be the unite dim
		for (int i = 0; i < inDims.getNumOfDim(); i++)
		{
			if (i != dimIdx)
			{
				unitableList.add(i);
			}
		}

		List<List<Integer>> listOfUnitableDims = new ArrayList<List<Integer>>();
		listOfUnitableDims.add(unitableList);

		return listOfUnitableDims;
	}

	/**
	 * Same dims as getListOfUnitableDims but as a flat list, so the stack dim is never offered for
	 * slicing.
	 */
	private List<Integer> getListOfSliceableDims(Shape inDims, int dimIdx)
	{
		List<Integer> unitableList = new ArrayList<Integer>();

		// all dims except dimIdx - can be the slice dim
		for (int i = 0; i < inDims.getNumOfDim(); i++)
		{
			if (i != dimIdx)
			{
				unitableList.add(i);
			}
		}

		return unitableList;
	}

	// convert one node to concatSbBlockSb node
	public NodeGraph replaceOne(NodeGraph inGraph, FlnSb origNode)
	{
		// get all needed params (dimIdx and simd index are shifted by one for the added dim)
		int nofInputs = origNode.getParamData("nofInputs").getInt();

		List<Integer> overlapList = origNode.getParamData("overlapList").getIntList();

		List<Integer> nofElementsList = origNode.getParamData("nofElementsList").getIntList();

		List<Integer> mantShiftList = origNode.getParamData("mantShiftList").getIntList();

		// For example, a dimIdx param of 0 becomes 1 here.
		int dimIdx = origNode.getParamData("dimIdx").getInt() + 1;

		List<Integer> unsigned2SignedList = origNode.getParamData("unsigned2SignedListName").getIntList();

		int simdIndex = origNode.getParamData("simdOutIdx").getInt() + 1;

		int outNofElementsInSimd = origNode.getParamData("outNofElementsInSimd").getInt();

		SbData ofmap = (SbData) origNode.getPortData(StackL2P.outputName);

		// create the inner subGraph of the stackComputeNode
		NodeGraph sg = new NodeGraph();

		// create computeNode node and add it to the graph
		ConcatSizeConstrainsSb sizeConstrainsb = new ConcatSizeConstrainsSb("ConcatSizeConstrainsSb", dimIdx, nofInputs, overlapList, nofElementsList, mantShiftList, unsigned2SignedList, simdIndex, outNofElementsInSimd);
		// Dims are counted on the output map, which already holds the stack dim, so dimIdx indexes
		// it directly.
		sizeConstrainsb.setListOfUnitableDims(getListOfUnitableDims(ofmap.mant, dimIdx));
		sizeConstrainsb.setListOfSliceableDims(getListOfSliceableDims(ofmap.mant, dimIdx));
		sizeConstrainsb.setInputShapeBeforeSlices(ofmap.mant.getDimSizes());
		sizeConstrainsb.setOutputShapeBeforeSlices(ofmap.mant.getDimSizes());
		sg.addNode(sizeConstrainsb);

		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<String, Tuple2<Node, String>>();
		for (int i = 0; i < nofInputs; i++)
		{
			SbData inputi = (SbData) origNode.getPortData(StackL2P.inputName + i);

			// PlaceHolder
			PlaceHolderSb inputiPH = new PlaceHolderSb("input" + i + "_Ph", inputi);
			sg.addNode(inputiPH);

			// split dim to add the stack dim
			int splitDim = dimIdx;
			// A left size of 1 adds a unit dim at splitDim and keeps every input size.
			int newDimSizeLeft = 1;

			// stack dim is past the last input dim - split the last dim instead
			if (dimIdx == inputi.getNofDim())
			{
				splitDim = dimIdx - 1;
				// The last dim is split with its full size as the left part, which leaves the unit
				// dim at the end. For example, [A, B] with dimIdx 2 becomes [A, B, 1].
				newDimSizeLeft = inputi.getDimSizes(splitDim);
			}

			SplitDimSb inputiSplit = new SplitDimSb("input" + i + "_Split", splitDim, newDimSizeLeft, (SbData) inputiPH.getPortData(PlaceHolderSb.outPort));
			sg.addNode(inputiSplit);
			sg.addEdge(inputiPH, inputiSplit, new EdgeInfo(PlaceHolderSb.outPort, SplitDimSb.inPort));

			// Concat input i takes the split output, so every input reaches the concat with the
			// stack dim already added.
			sizeConstrainsb.setInPort(sizeConstrainsb.getInPortName(i), (SbData) inputiSplit.getPortData(SplitDimSb.outPort));
			sg.addEdge(inputiSplit, sizeConstrainsb, new EdgeInfo(SplitDimSb.outPort, sizeConstrainsb.getInPortName(i)));

			// add to portMap
			portMap.put(StackL2P.inputName + i, new Tuple2<Node, String>(inputiPH, PlaceHolderSb.inPort));
		}

		// The output keeps the original node's data, so consumers outside the subgraph see the
		// same output.
		sizeConstrainsb.setOutPort(sizeConstrainsb.getOutPortName(), (SbData) origNode.getPortData(StackL2P.outputName));

		// add port mapping of output
		portMap.put(StackL2P.outputName, new Tuple2<Node, String>(sizeConstrainsb, sizeConstrainsb.getOutPortName()));

		// replace node
		NodeReplacer replaceNode = new NodeReplacer();
		// boolean[]{ exposePlaceholders? ,add abstract edges? }
		NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);

		// shape inference
		NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);

		return inferedGraph;
	}

}
