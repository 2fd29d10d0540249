/*
 * Reduces the number of dimensions a node works on by uniting dimensions before it and splitting
 * them back after it. getIdxToUnit repeatedly asks SizeConstrainsTools for a pair of dimensions to
 * merge until none is left, recording each pair. replaceOne then chains UniteDimSb nodes on every
 * input, feeds them into a subclass-built box, and chains SplitDimSb nodes on that box's first
 * output in reverse pair order. The subgraph is passed to NodeReplacer.changeInGraph, and
 * replaceAll reruns shape inference once after all nodes of the named type are handled.
 */
package converter.stages.general.sizesconstrainsremovialconverters;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SizeConstrainShapeInterface;
import converter.stages.sb.blocks.SplitDimSb;
import converter.stages.sb.blocks.UniteDimSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.NewShapeParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public abstract class GenericAddUniteDimsAndSplitsToRemoveOnesConvertion extends ConverterStage {

	public GenericAddUniteDimsAndSplitsToRemoveOnesConvertion() {
		super("GenericUnitAndSplitDimsConvertion");
	}

	public abstract NodeGraph exec(NodeGraph inGraph);

	public NodeGraph replaceAll(NodeGraph inGraph, String flnNameToReplace) {
		TestOptions.getInstance().logger.info("Starting Conversion of adding reshapes to reduce number of dims");
		NodeGraph outGraph = new NodeGraph(inGraph);
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, flnNameToReplace);

		for (int idx = 0; idx < foundTags.size(); idx++) {
			SizeConstrainShapeInterface curNode = (SizeConstrainShapeInterface) outGraph.getNodeByTag(foundTags.get(idx));
			outGraph = replaceOne(outGraph, curNode);
		}
		// Inference runs once here, after all replacements, because replaceOne does not run it
		// itself.
		outGraph = InferenceSb.shapeInference(outGraph);
		return outGraph;
	}

	protected NewShapeParams getIdxToUnit(Shape oldShape, List<List<Integer>> listOfUnitableDims) {
		Shape newShape = new Shape(oldShape);
		List<Tuple2<Integer, Integer>> dimsToUniteList = new ArrayList<>();
		for (;;) {
			Tuple2<Integer, Integer> dimsToUnite = SizeConstrainsTools.findDimsToSqueez(newShape, listOfUnitableDims);
			int dim1 = dimsToUnite.first;
			int dim2 = dimsToUnite.second;
			// A -1 in either position means no pair is left, which ends the loop.
			if ((dim1 == -1) || (dim2 == -1)) {
				break;
			}


			// The larger index of the pair is merged into the dimension before it, so the shape
			// loses one dimension per pair. The unitable list is then renumbered to match the
			// shorter shape.
			if (dimsToUnite.first > dimsToUnite.second) {
				newShape = Shape.uniteDimWithPrev(newShape, dimsToUnite.first);

			} else {
				newShape = Shape.uniteDimWithPrev(newShape, dimsToUnite.second);
			}

			dimsToUniteList.add(dimsToUnite);
			listOfUnitableDims = SizeConstrainsTools.updatelistOfUnitableDimListAfterUnite(listOfUnitableDims,
					dimsToUnite);

		}

		return new NewShapeParams(newShape, dimsToUniteList);
	}

	protected NewShapeParams getIdxToUnit(SizeConstrainShapeInterface sizeConstrainShapeInterface,
			List<List<Integer>> listOfUnitableDims) {
		List<Integer> mainInputShape = sizeConstrainShapeInterface.getMainShapeToUniteBy();
		return getIdxToUnit(new Shape(mainInputShape), listOfUnitableDims);

	}

	/**
	 * Splits undo unites last-to-first, so each split sees the shape left by the unite recorded
	 * after it. For example, unites (1,2) then (0,1) give splits (0,1) then (1,2).
	 */
	protected List<Tuple2<Integer, Integer>> getDimsToSplit(
			SizeConstrainShapeInterface SizeConstrainShapeInterface, List<Tuple2<Integer, Integer>> dimsToUniteList) {
		List<Tuple2<Integer, Integer>> dimsToSplitList = new ArrayList<>(dimsToUniteList);
		Collections.reverse(dimsToSplitList);
		return dimsToSplitList;
	}

	protected abstract SizeConstrainShapeInterface getShapeBoxAfterUnits(
			SizeConstrainShapeInterface sizeConstrainShapeInterface,
			List<Tuple2<Integer, Integer>> dimsToUniteList);

	public NodeGraph replaceOne(NodeGraph inGraph, SizeConstrainShapeInterface sizeConstrainShapeInterface) {
		ShapeBox origNode = (ShapeBox) sizeConstrainShapeInterface.getShapeBox();
		List<List<Integer>> listOfUnitableDims = sizeConstrainShapeInterface.getListOfUnitableDims();
		Map<String, ShapeBox> uniteDimSbList = new HashMap<>();
		NodeGraph sg = new NodeGraph();
		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
		NewShapeParams newShapeParamsMainInput = getIdxToUnit(sizeConstrainShapeInterface, listOfUnitableDims);
		// No pair found means there is nothing to unite, so the graph is returned unchanged.
		if (newShapeParamsMainInput.dimsToUniteList.size() == 0) {
			return inGraph;
		}

		for (String inPortName : origNode.getInPortsMap().keySet()) {
			SbData input = (SbData) origNode.getPortData(inPortName);
			// Each input may have a different shape, so its own pairs are derived from the main
			// input's result.
			NewShapeParams newShapeParams = sizeConstrainShapeInterface.getInputsDimsToUniteInRelationToMainUnite(
					inPortName, input.getMant().getDimSizes(), newShapeParamsMainInput);

			PlaceHolderSb inputPh = new PlaceHolderSb("inputPh" + inPortName, input);
			portMap.put(inPortName, new Tuple2<Node, String>(inputPh, PlaceHolderSb.inPort));
			sg.addNode(inputPh);
			SbData dataNodeToConcat = input;
			String nodeOutPort = PlaceHolderSb.outPort;
			ShapeBox nodeToConcat = inputPh;
			for (Tuple2<Integer, Integer> idxs : newShapeParams.dimsToUniteList) {
				// A pair is applied at its smaller index. calcOutputShape must run before the
				// unite's output data is read, or the next unite in the chain would see the old
				// shape.
				int smalllerIdx = idxs.first < idxs.second ? idxs.first : idxs.second;
				UniteDimSb uniteDimSb = new UniteDimSb("uniteIdx " + smalllerIdx, smalllerIdx, dataNodeToConcat);
				uniteDimSb.calcOutputShape();
				sg.addNode(uniteDimSb);
				sg.addEdge(nodeToConcat, uniteDimSb, new EdgeInfo(nodeOutPort, UniteDimSb.inPort));
				dataNodeToConcat = (SbData) ((SbData) uniteDimSb.getPortData(UniteDimSb.outPort));
				nodeOutPort = UniteDimSb.outPort;
				nodeToConcat = uniteDimSb;
			}
			uniteDimSbList.put(inPortName, nodeToConcat);
		}
		SizeConstrainShapeInterface sbAfterUnite = getShapeBoxAfterUnits(sizeConstrainShapeInterface,
				newShapeParamsMainInput.dimsToUniteList);
		ShapeBox sbAfterUniteNode = (ShapeBox) sbAfterUnite.getShapeBox();
		for (Map.Entry<String, ShapeBox> uniteDimSb : uniteDimSbList.entrySet()) {
			sg.addEdge(uniteDimSb.getValue(), sbAfterUniteNode,
					new EdgeInfo(UniteDimSb.outPort, uniteDimSb.getKey()));
			// The box's in-port data is set from the end of each chain, so its calcOutputShape
			// below works on the united shapes.
			sbAfterUniteNode.setInPort(uniteDimSb.getKey(),
					(SbData) uniteDimSb.getValue().getPortData(UniteDimSb.outPort));
			uniteDimSb.getValue().calcOutputShape();

		}
		sbAfterUnite.updateListsAfterUnite(newShapeParamsMainInput);
		sbAfterUniteNode.calcOutputShape();
		sg.addNode(sbAfterUnite.getShapeBox());
		// Only the first output port of the new box is split back, and it is later mapped to the
		// original node's first output.
		SbData dataNodeToConcat = (SbData) ((SbData) sbAfterUniteNode.getOutPortsMap().values().iterator().next());
		String nodeOutPort = (String) sbAfterUniteNode.getOutPortsMap().keySet().iterator().next();
		ShapeBox nodeToConcat = sbAfterUniteNode;

		List<Tuple2<Integer, Integer>> dimsToSplitList = getDimsToSplit(sizeConstrainShapeInterface,
				newShapeParamsMainInput.dimsToUniteList);
		for (Tuple2<Integer, Integer> idxs : dimsToSplitList) {
			int idxOfOne = idxs.first;
			int biggerIdx = idxs.first > idxs.second ? idxs.first : idxs.second;
			int smallerIdx = idxs.first < idxs.second ? idxs.first : idxs.second;
			SplitDimSb splitDimSb;
			// When the first index is the larger one, as in pair (3,2), the split at dimension 2
			// gets the current size of dimension 2. For (2,3) it gets 1 instead.
			if (biggerIdx == idxOfOne) {
				splitDimSb = new SplitDimSb("SplitDimSb " + smallerIdx, smallerIdx,
						dataNodeToConcat.getDimSizes(smallerIdx), dataNodeToConcat);
			} else {
				splitDimSb = new SplitDimSb("SplitDimSb " + smallerIdx, smallerIdx, 1, dataNodeToConcat);
			}
			splitDimSb.calcOutputShape();
			sg.addNode(splitDimSb);
			sg.addEdge(nodeToConcat, splitDimSb, new EdgeInfo(nodeOutPort, SplitDimSb.inPort));
			dataNodeToConcat = (SbData) ((SbData) splitDimSb.getPortData(SplitDimSb.outPort));
			nodeOutPort = SplitDimSb.outPort;
			nodeToConcat = splitDimSb;
		}
		portMap.put((String) origNode.getOutPortsMap().keySet().iterator().next(),
				new Tuple2<Node, String>(nodeToConcat, nodeOutPort));

		NodeReplacer replaceNode = new NodeReplacer();
		// replaceOne returns inGraph itself rather than a new graph, so callers see the
		// replacement through the same object.
		replaceNode.changeInGraph(inGraph, origNode, sg, portMap, true, true);
		return inGraph;
	}
}
