package converter.stages.sb.general;

import converter.stages.sb.blocks.ConcatSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.SliceSb;
import converter.stages.sb.blocks.SplitSb;

import dsp.common.SbData;
import dsp.common.TestOptions;

import java.util.ArrayList;
import java.util.List;

import services.graph.basic.EdgeInfo;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class ConcatSplit3PathReplacer {
	/**
	 * Default number of elements along the concat dimension that each rebuilt concat holds.
	 */
	private static int defaultQRQInp = 4;

	// Handles concats whose single consumer is a split on the same dimension
	public static NodeGraph replaceAll(NodeGraph inGraph) {
		TestOptions.getInstance().logger.info("Convertion ConcatSplit3PathReplacer");
		NodeGraph outGraph = inGraph;
		String nodeTypeToSearch = ConcatSb.class.getSimpleName();

		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, nodeTypeToSearch);
		for (int idx = 0; idx < foundTags.size(); idx++) {
			String curNodeTag = foundTags.get(idx);
			// Earlier replacements can remove nodes, so tags no longer in the graph are skipped.
			if (outGraph.isNodeTagExist(curNodeTag)) {
				ConcatSb concat = (ConcatSb) outGraph.getNodeByTag(curNodeTag);
				// only handle single consumer concats
				if (outGraph.getOutEdges(concat).size() == 1) {
					ShapeBox child = (ShapeBox) outGraph.getDstNode(outGraph.getOutEdges(concat).get(0));
					// only handle a single split child, same dimension cancels out 
					if (child.getClass().getSimpleName().equals(SplitSb.class.getSimpleName())) {
						SplitSb split = (SplitSb) child;
						if (concat.getDimIndex() == split.getDimIndex()) {
							outGraph = replaceOne(outGraph, concat, split);
						}
					}
				}
			}
		}
		NodeGraph inferedGraph = InferenceSb.shapeInference(outGraph);
		return inferedGraph;
	}

	public static NodeGraph replaceOne(NodeGraph inGraph, ConcatSb origConcat, SplitSb origSplit) {
		return replaceOne(inGraph, origConcat, origSplit, defaultQRQInp);
	}

	/**
	 * qrqInp is the target size, along dimIndex, of each rebuilt concat.
	 */
	public static NodeGraph replaceOne(NodeGraph inGraph, ConcatSb origConcat, SplitSb origSplit, int qrqInp) {
		NodeGraph inGraphCopy = inGraph;
		int dimIndex = origConcat.getDimIndex();
		boolean catExpFlag = origConcat.isExpCatFlag();
		NodeGraph sg = new NodeGraph();
		int fromIndex = 0;
		int toIndex = 0;
		int currInPortDim = 0;
		int currRemainder = 0;
		int numofConcatinputs = origConcat.getInPortNames().size();
		int concatIdx = 0;
		PlaceHolderSb PhConcat = null;
		// iterate all concat inputs
		while (fromIndex < numofConcatinputs) {
			// get range of concat inputs to reconcat on same dim according to sparcity constraint
			currInPortDim = currRemainder;
			// Inputs are gathered, starting from any leftover, until at least 8 elements are
			// collected along dimIndex or inputs run out; e.g. sizes 3,3,3 collect all three (9).
			while (currInPortDim < 8 && toIndex < numofConcatinputs) {
				currInPortDim += ((SbData) origConcat.getPortData(origConcat.getInPortNames().get(toIndex)))
						.getDimSizes(dimIndex);
				toIndex++;
			}
			// split to recat into reasonably sized concats again
			int sliceCount = 0;
			// Each outer pass builds at most two new concats.
			int[] concatCounts = new int[] { 0, 0 };
			List<SbData>[] concatInShapes = new List[2];
			List<SliceSb>[] slicesToConcat = new List[2];
			ConcatSb[] newConcats = new ConcatSb[2];
			SbData inShape = (SbData) origConcat.getPortData(origConcat.getInPortNames().get(fromIndex));
			for (int idx = 0; idx < 2 && fromIndex < numofConcatinputs; idx++) {
				concatCounts[idx] = 0;
				concatInShapes[idx] = new ArrayList<SbData>();
				slicesToConcat[idx] = new ArrayList<SliceSb>();
				// construct a reasonably sized concat, with remembering temporaily placeholders
				while (concatCounts[idx] < qrqInp) {
					int missingDims = qrqInp - concatCounts[idx];
					// Slicing is needed when part of an input is left over or the next input is
					// larger than the room left in this concat.
					if (currRemainder > 0 || inShape.getDimSizes(dimIndex) > missingDims) {
						// create place holder for next concat
						if (PhConcat == null) {
							PhConcat = new PlaceHolderSb(origConcat.getTag() + "_placeholder" + fromIndex, inShape);
						}
						// last slice might be small
						int dimsToAdd = (currRemainder > 0) ? Math.min(currRemainder, qrqInp) : missingDims;
						concatCounts[idx] += dimsToAdd;
						// get effective offset - either 0 or the last cut part of last part already at
						// end of concat
						int effOffset = (currRemainder == 0) ? 0
								: ((SbData) origConcat.getPortData(origConcat.getInPortNames().get(fromIndex)))
										.getDimSizes(
												((SbData) origConcat.getPortData(origConcat.getInPortNames()
														.get(fromIndex))).getNofDim() - 1)
										- currRemainder;
						// create small slice for part which does not fit into concats
						SliceSb offsetSlice = new SliceSb("outSlice" + fromIndex + sliceCount, inShape,
								dimIndex, effOffset, 1, dimsToAdd);
						concatInShapes[idx].add((SbData) offsetSlice.getPortData(SliceSb.outPort));
						slicesToConcat[idx].add(offsetSlice);
						sg.addNode(offsetSlice);
						// connect placeholder to slice
						sg.addEdge(PhConcat, offsetSlice,
								new EdgeInfo(PlaceHolderSb.outPort, SliceSb.inPort));
						sliceCount++;
						// remainder of the current input is used up: move on to the next input
						if (currRemainder == dimsToAdd) {
							PhConcat = null;
							fromIndex++;
							if (fromIndex < toIndex) {
								// new other input shape
								inShape = (SbData) origConcat.getPortData(origConcat.getInPortNames().get(fromIndex));
								PhConcat = new PlaceHolderSb(origConcat.getTag() + "_placeholder" + fromIndex,
										inShape);
							}
						}
						if (currRemainder > 0) {
							currRemainder -= dimsToAdd;
						} else {
							// The first cut of an input leaves last-dim size minus the cut as
							// remainder, e.g. 6 - 3 = 3.
							currRemainder = ((SbData) origConcat.getPortData(origConcat.getInPortNames().get(fromIndex)))
									.getDimSizes(((SbData) origConcat.getPortData(origConcat.getInPortNames()
											.get(fromIndex))).getNofDim() - 1)
									- dimsToAdd;
						}
					} else {
						// full shape fits, skip slicing
						concatInShapes[idx].add(inShape);
						concatCounts[idx] += inShape.getDimSizes(dimIndex);
						// add dummy slice to avoid special case below
						SliceSb offsetSlice = new SliceSb("dummy", inShape, 0, 0, 0, 0);
						slicesToConcat[idx].add(offsetSlice);
						fromIndex++;
						if (fromIndex < toIndex) {
							inShape = (SbData) origConcat.getPortData(origConcat.getInPortNames().get(fromIndex));
						}
					}
				}
				// construct current concat with placeholders.
				// assume concat dim is last dim
				newConcats[idx] = new ConcatSb(origConcat.getTag() + concatIdx, dimIndex,
						concatInShapes[idx].size(), concatInShapes[idx], catExpFlag);
				sg.addNode(newConcats[idx]);
				// connect slices to current new concat
				for (int i = 0; i < slicesToConcat[idx].size(); i++) {
					// Dummy entries are skipped, so whole inputs leave their concat port
					// unconnected here.
					if (!slicesToConcat[idx].get(i).getTag().equals("dummy")) {
						sg.addEdge(slicesToConcat[idx].get(i), newConcats[idx],
								new EdgeInfo(SliceSb.outPort, newConcats[idx].getInPortNames().get(i)));
					}
				}
				concatIdx++;
			}
		}
		return inGraphCopy;
	}
}
