/*
 * Splits an oversized node into pieces. A subclass computes the main input's slice parameters, and
 * these are applied to every input through SliceSb nodes. A subclass-built shape box then
 * processes the i-th slice of all inputs, and one ConcatSb joins the pieces unless only a single
 * piece exists. replaceAll works on a copy of the graph and calls replaceOne for each node of the
 * named type. replaceOne builds the replacement in a separate subgraph, maps the original ports
 * onto it, swaps it in with NodeReplacer and reruns shape inference.
 */
package converter.stages.general.sizesconstrainsremovialconverters;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.NonLinActFuncSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.SizeConstrainShapeBox;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.blocks.SoftMaxSb;
import converter.stages.sb.general.InferenceSb;

import dsp.common.SbData;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;

public abstract class GenericAddSpecificSlicesAndConcatsConvertion extends ConverterStage {
	protected static final int MAX_DIM_SIZE_PADDING = 4095;
	protected static final int MAX_DIM_SIZE_NO_PADDING = 32767;
	/**
	 * Forwarded to every ConcatSb this stage creates.
	 */
	boolean expFlg;

	public GenericAddSpecificSlicesAndConcatsConvertion() {
		super("GenericAddSpecificSlicesAndConcats");
		expFlg = false;

	}

	public GenericAddSpecificSlicesAndConcatsConvertion(boolean expFlg) {
		super("GenericAddSpecificSlicesAndConcats");
		this.expFlg = expFlg;

	}

	public abstract NodeGraph exec(NodeGraph inGraph);

	public NodeGraph replaceAll(NodeGraph inGraph, String flnNameToReplace) {
		TestOptions.getInstance().logger.info("Starting Conversion to reduce dim size");
		NodeGraph outGraph = new NodeGraph(inGraph);
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, flnNameToReplace);

		// Each tag is looked up in the graph returned by the previous replacement, so the loop
		// relies on tags still resolving after earlier replacements.
		for (int idx = 0; idx < foundTags.size(); idx++) {
			SizeConstrainShapeBox curNode = (SizeConstrainShapeBox) outGraph.getNodeByTag(foundTags.get(idx));
			outGraph = replaceOne(outGraph, curNode);
		}
		return outGraph;
	}

	/**
	 * One slice along dimension sliceIdx, with offset, inc and length passed unchanged to SliceSb.
	 * The same type also describes concat configuration, where only the first entry's sliceIdx is
	 * read.
	 */
	protected static class SliceParamsSpecific {
		public int sliceIdx;
		public int offset;
		public int inc;
		public int length;

		public SliceParamsSpecific(int sliceIdx, int offset, int inc, int length) {
			super();
			this.sliceIdx = sliceIdx;
			this.offset = offset;
			this.inc = inc;
			this.length = length;
		}
	}

	/**
	 * Creates one SliceSb per parameter entry, each reading the placeholder's output, and returns
	 * them in parameter order. Each name carries the input number and position, so slices from
	 * different inputs get different names.
	 */
	private List<SliceSb> addSlices(NodeGraph sg, PlaceHolderSb inputPh, List<SliceParamsSpecific> slicesParams,
			List<Integer> mantInList, int inputNum) {
		List<SliceSb> slicesListToConcat = new ArrayList<>();
		for (int i = 0; i < slicesParams.size(); i++) {
			SliceParamsSpecific sliceParamsSpecific = slicesParams.get(i);
			SliceSb slice = new SliceSb(
					"input" + inputNum + " SliceInDim " + sliceParamsSpecific.sliceIdx + " Num" + i,
					(SbData) inputPh.getPortData(PlaceHolderSb.outPort), sliceParamsSpecific.sliceIdx,
					sliceParamsSpecific.offset, sliceParamsSpecific.inc, sliceParamsSpecific.length);
			sg.addNode(slice);
			sg.addEdge(inputPh, slice, new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
			slicesListToConcat.add(slice);
		}
		return slicesListToConcat;
	}

	protected abstract SizeConstrainShapeBox getShapeBoxAfterSlices(List<SliceSb> slices,
			SizeConstrainShapeBox origNode, int sliceIdx, int slicesNum);

	protected List<SizeConstrainShapeBox> addFlnShapeBox(Map<String, Tuple2<Node, String>> portmap, NodeGraph sg,
			List<List<SliceSb>> listOfslicesListToConcat, SizeConstrainShapeBox origNode) {
		List<SizeConstrainShapeBox> shapeBoxListToConcat = new ArrayList<>();
		// Piece i pairs the i-th slice of every input, so every inner list must be at least as
		// long as the first one or get(i) throws. For example, two inputs with three slices each
		// give three shape boxes, and box 1 is fed by slice 1 of input 0 and slice 1 of input 1.
		for (int i = 0; i < listOfslicesListToConcat.get(0).size(); i++) {
			List<SliceSb> currSliceFromAllInputs = new ArrayList<>();
			for (int j = 0; j < listOfslicesListToConcat.size(); j++) {
				currSliceFromAllInputs.add(listOfslicesListToConcat.get(j).get(i));
			}
			SizeConstrainShapeBox shapeBox = getShapeBoxAfterSlices(
					currSliceFromAllInputs, origNode, i, listOfslicesListToConcat.get(0).size());
			sg.addNode(shapeBox);
			shapeBoxListToConcat.add(shapeBox);
			int inNum = 0;
			// Slices are wired to the box's in-ports by position, so the box's in-port map must
			// iterate in the same order as the original node's inputs.
			List<String> portNames = new ArrayList<>(shapeBox.getInPortsMap().keySet());
			for (SliceSb sliceSb : currSliceFromAllInputs) {
				sg.addEdge(sliceSb, shapeBox, new EdgeInfo(SliceSb.outPort, portNames.get(inNum)));
				inNum++;
			}
		}
		return shapeBoxListToConcat;
	}

	/**
	 * Builds a single ConcatSb over all boxes, with concat input j taking box j's output, and
	 * returns it in a one-element queue.
	 */
	protected Queue<ConcatSb> addConcats(NodeGraph sg, List<SizeConstrainShapeBox> shapeBoxList,
			List<SliceParamsSpecific> concatConfig) {
		int outPortIdx = 0;
		Queue<ConcatSb> concatSbs = new LinkedList<>();
		List<SizeConstrainShapeBox> slicesToConcat = new ArrayList<>();
		List<SbData> slicesSbDataToConcat = new ArrayList<>();
		for (int i = 0; i < shapeBoxList.size(); i++) {
			slicesToConcat.add(shapeBoxList.get(i));
			slicesSbDataToConcat
					.add((SbData) shapeBoxList.get(i).getPortData(shapeBoxList.get(i).getOutPortName(outPortIdx)));
		}
		// The concat dimension is the sliceIdx of the first configuration entry.
		ConcatSb concat = new ConcatSb("concatDim" + concatConfig.get(0).sliceIdx, concatConfig.get(0).sliceIdx,
				shapeBoxList.size(), slicesSbDataToConcat, expFlg);
		sg.addNode(concat);
		for (int j = 0; j < slicesToConcat.size(); j++) {
			sg.addEdge(slicesToConcat.get(j), concat,
					new EdgeInfo(slicesToConcat.get(j).getOutPortName(), (String) concat.getInPortNames().get(j)));
		}
		concatSbs.add(concat);
		return concatSbs;
	}

	protected abstract List<SliceParamsSpecific> getMainInputSlicesParams(SizeConstrainShapeBox origNode,
			List<Integer> mainShapeToSliceBy, List<Integer> listOfSliceableDims);

	private List<SliceParamsSpecific> getConcatParamsList(SizeConstrainShapeBox origNode,
			List<SliceParamsSpecific> mainInputSlicesParams) {
		List<SliceParamsSpecific> concatSlicesParams = new ArrayList<>(mainInputSlicesParams);
		Collections.reverse(concatSlicesParams);
		return concatSlicesParams;
	}

	/**
	 * Returns an empty list when the subclass yields no slices, which makes replaceOne leave the
	 * node alone. Otherwise, in the shown code, every in-port gets the same main-input list,
	 * whether or not its shape equals mainShapeToSliceBy.
	 */
	private List<List<SliceParamsSpecific>> getSlicesParamsListPerInput(SizeConstrainShapeBox origNode,
			boolean padding) {
		List<List<SliceParamsSpecific>> slicesParamsListPerInput = new ArrayList<>();
		SizeConstrainShapeBox.MultiInputsType multiInputsType = origNode.getMultiInputsType();
		List<Integer> mainShapeToSliceBy = origNode.getMainShapeToSliceBy();
		List<SliceParamsSpecific> mainInputSlicesParams = getMainInputSlicesParams(origNode, mainShapeToSliceBy,
				origNode.getListOfSliceableDims());
		if (mainInputSlicesParams.size() == 0) {
			return slicesParamsListPerInput;
		}
		int i = 0;
		for (String portName : origNode.getInPortsMap().keySet()) {
			if (((SbData) origNode.getInPortsMap().get(portName)).getMant().getDimSizes().equals(mainShapeToSliceBy)) {
				slicesParamsListPerInput.add(mainInputSlicesParams);
				i++;
				continue;
			}
			switch (multiInputsType) {
			default:
				slicesParamsListPerInput.add(mainInputSlicesParams);
				i++;
				continue;
			}
		}
		return slicesParamsListPerInput;
	}

	/**
	 * Returns a copy, so callers that reorder or edit the result do not change the per-input slice
	 * list.
	 */
	protected List<SliceParamsSpecific> getConcatConfig(SizeConstrainShapeBox origNode,
			List<SliceParamsSpecific> sliceParams) {
		return new ArrayList<>(sliceParams);
	}

	public NodeGraph replaceOne(NodeGraph inGraph, SizeConstrainShapeBox origNode) {
		boolean padding = origNode.getPadding();
		NodeGraph sg = new NodeGraph();
		List<List<SliceSb>> ListOfSliceinputs = new ArrayList<>();
		Map<String, Tuple2<Node, String>> portMap = new LinkedHashMap<>();
		List<List<SliceParamsSpecific>> slicesParamsListPerInput = getSlicesParamsListPerInput(origNode, padding);
		if (slicesParamsListPerInput.size() == 0) {
			return inGraph;
		}
		int inputNum = 0;
		// inputNum follows the in-port map's iteration order, which must match the order used when
		// the per-input slice lists were built.
		for (String portName : origNode.getInPortsMap().keySet()) {
			SbData input = (SbData) origNode.getPortData(portName);
			List<Integer> mantInList = new ArrayList<>(input.getMant().getDimSizes());
			PlaceHolderSb inputPh = new PlaceHolderSb("inputPh", input);
			sg.addNode(inputPh);
			List<SliceSb> slicesListToConcat = addSlices(sg, inputPh, slicesParamsListPerInput.get(inputNum),
					mantInList, inputNum);
			ListOfSliceinputs.add(slicesListToConcat);
			// For LUT-type nodes the lookup-table ports keep their own name as the inner port,
			// while all other ports enter through the placeholder's inPort.
			if ((origNode.getMultiInputsType() != SizeConstrainShapeBox.MultiInputsType.LUT)
					|| ((!portName.equals(NonLinActFuncSb.lutPort)) && !portName.equals(SoftMaxSb.lutExpXPort)
							&& !portName.equals(SoftMaxSb.lutOneDivXPort))) {
				portMap.put(portName, new Tuple2<Node, String>(inputPh, PlaceHolderSb.inPort));
			} else {
				portMap.put(portName, new Tuple2<Node, String>(inputPh, portName));
			}
			inputNum++;
		}
		if (ListOfSliceinputs.get(0).size() == 0) {
			return inGraph;
		}
		List<SizeConstrainShapeBox> listToConcat = addFlnShapeBox(portMap, sg, ListOfSliceinputs, origNode);
		// A single piece needs no concat, so its output becomes the replacement's output directly.
		if (listToConcat.size() != 1) {
			Queue<ConcatSb> concatSbs = addConcats(sg, listToConcat,
					getConcatConfig(origNode, slicesParamsListPerInput.get(0)));
			int outportIdx = 0;
			portMap.put(origNode.getOutPortName(outportIdx),
					new Tuple2<Node, String>((Node) concatSbs.remove(), ConcatSb.outPort));
		} else {
			int outportIdx = 0;
			portMap.put(origNode.getOutPortName(outportIdx),
					new Tuple2<Node, String>((Node) listToConcat.get(0), listToConcat.get(0).getOutPortName()));
		}
		NodeReplacer replaceNode = new NodeReplacer();
		NodeGraph newGraph = replaceNode.exec(inGraph, origNode, sg, portMap, true, true);
		// Inference runs on the whole replaced graph, so shapes downstream of the node reflect the
		// new pieces.
		NodeGraph inferedGraph = InferenceSb.shapeInference(newGraph);
		return inferedGraph;
	}
}
