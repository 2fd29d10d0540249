/*
 * Replaces each ReshapeDummyBox with a chain of SplitDimBox and UniteDimBox nodes that turns the
 * input shape into the required output shape one dimension at a time, then reruns descriptor
 * inference. replaceOne resets the instance fields, walks the required dimensions and calls
 * addSplit, addUnite or skipAddition per dimension. These helpers append boxes through
 * updatePortMapOrAddEdge, which binds the first box to the original input port and links each
 * later box to the current chain tail. originalOutputShapeUpdate tracks the shape after the boxes
 * added so far. A shape-identical reshape with an unchanged simd dimension is short-circuited.
 */
package converter.stages.boxes.general;

import converter.stages.boxes.inference.InferenceBoxes;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.boxes.ReshapeDummyBox;
import dsp.etdmodel.newboxes.boxes.SplitDimBox;
import dsp.etdmodel.newboxes.boxes.UniteDimBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.replacer.NodeReplacer;
import services.graph.replacer.NodeShortCircuit;

public class DReplaceReshapeBoxConvert {
    private List<Integer> requiredOutputShape;
    /**
     * Working copy of the current shape, starting from the input shape and updated after every
     * split and unite.
     */
    private List<Integer> originalOutputShapeUpdate;
    /**
     * Tail of the chain: initially the producer feeding the reshape, then the last box added.
     */
    private DBox lastBox;
    private String lastBoxOutportName;
    private int simdOutIdx;
    private NodeGraph subGraph;
    private Map<String, Tuple2<Node, String>> portMap;
    private ReshapeDummyBox origNode;


    public NodeGraph replaceReshapeBox(NodeGraph inGraph) {
        NodeGraph outGraph = inGraph;

        List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, ReshapeDummyBox.class.getSimpleName());
        for (int idx = 0; idx < foundTags.size(); idx++) {
            String curTag = foundTags.get(idx);
            if (outGraph.isNodeTagExist(curTag)) {
                ReshapeDummyBox curNode = (ReshapeDummyBox) outGraph.getNodeByTag(curTag);
                outGraph = replaceOne(outGraph, curNode);
            }
        }

        return outGraph;
    }

    public NodeGraph replaceOne(NodeGraph inGraph, ReshapeDummyBox node) {
        // in: <in dimensions> <out dimension>
        subGraph = new NodeGraph();
        portMap = new HashMap<>();
        origNode = node;
        simdOutIdx = origNode.getOutPort().getSimdFirstDim();
        // Copies are taken so the working lists can be edited without touching the port
        // descriptors.
        requiredOutputShape = new ArrayList<>(origNode.getOutPort().getShape());
        originalOutputShapeUpdate = new ArrayList<>(origNode.getInPort().getShape());

        // find the input edge of the node
        EdgeInfo inEdge = (EdgeInfo) inGraph.getInEdges(origNode).get(0);
        lastBox = (DBox) inGraph.getSrcNode(inEdge);
        lastBoxOutportName = inEdge.getSrcPort();

        for (int i = 0; i < requiredOutputShape.size(); i++) {
            int dimSizeRequired = requiredOutputShape.get(i);

            // Per dimension: equal size is skipped, a larger required size unites with following
            // dims, a smaller one (or an index past the current rank) splits. Example [2,3,4] to
            // [6,4]: i=0 unites to [6,4], i=1 is skipped.
            if (i < originalOutputShapeUpdate.size() && dimSizeRequired == originalOutputShapeUpdate.get(i)) {
                // the dimension with index i has the shape as required, skip addition
                skipAddition(i);
            } else if (i < originalOutputShapeUpdate.size() && dimSizeRequired >= originalOutputShapeUpdate.get(i)) {
                if (dimSizeRequired > originalOutputShapeUpdate.get(i)) {
                    // the dimension with index i should be united with next dimension first
                    while (dimSizeRequired > originalOutputShapeUpdate.get(i)) {
                        addUnite(i);
                    }
                    // Uniting can overshoot, e.g. [2,3,5] needing 3 at i=0 unites to [6,5], then
                    // splits to [3,2,5].
                    if (dimSizeRequired < originalOutputShapeUpdate.get(i)) {
                        addSplit(i, dimSizeRequired);
                    }
                }
            } else {
                // required dimension should be splitted to get the required shape
                addSplit(i, dimSizeRequired);
            }
        }

        // Leftover trailing dimensions are folded into the last required one, measured on the tail
        // box's actual output descriptor.
        while (((DTensorDesc)lastBox.getPortData(lastBoxOutportName)).getShape().size() > requiredOutputShape.size()) {
            // unite more
            int dimIdx = requiredOutputShape.size() - 1;
            addUnite(dimIdx);
        }

        // reshape of the same box
        if (portMap.isEmpty()) {
            if (simdOutIdx == origNode.getInPort().getSimdFirstDim()) {
                NodeShortCircuit.execChangeInGraph(inGraph, origNode);
                return inGraph;
            } else {
                // A split by 1 followed by a unite leaves the shape as it is but gives the
                // subgraph nodes and an input mapping for the replacement below.
                addSplit(requiredOutputShape.size() - 1, 1);
                addUnite(requiredOutputShape.size() - 1);
            }
        }

        // The chain tail becomes the reshape's output port.
        portMap.put(origNode.getOutPortName(), new Tuple2<Node, String>(lastBox, lastBoxOutportName));
        NodeReplacer replaceNode = new NodeReplacer();
        NodeGraph newGraph = replaceNode.exec(inGraph, origNode, subGraph, portMap, true, true);
        NodeGraph outGraph = InferenceBoxes.descInference(newGraph);

        return outGraph;
    }

    private void addSplit(int dimIdx, int dimSizeRequired) {
        // An index past the current rank is clamped to the last existing dimension; in that case
        // the new size is the required size itself.
        int splitDim = dimIdx >= originalOutputShapeUpdate.size() ? originalOutputShapeUpdate.size() - 1 : dimIdx;
        int originDimSize = originalOutputShapeUpdate.get(splitDim);
        // Example [12] needing 3 at index 0: 12 % 3 == 0, newDimSize 4, and the working shape
        // becomes [3,4].
        if (originDimSize % dimSizeRequired == 0) {
            int newDimSize = (dimIdx >= originalOutputShapeUpdate.size()) ? dimSizeRequired
                    : originDimSize / dimSizeRequired;
            boolean splitRight = true;

            // When the dimension being split carries the simd first dimension and the output's
            // simd index lies elsewhere, the split goes left and keeps the required size as the
            // new dimension.
            if (splitDim == ((DTensorDesc) lastBox.getPortData(lastBoxOutportName)).getSimdFirstDim() && dimIdx != simdOutIdx
                    && dimIdx < originalOutputShapeUpdate.size()) {
                // split simd and simd axis is not in the required place. Change the order
                splitRight = false;
                newDimSize = dimSizeRequired;
            }

            SplitDimBox splitBox = new SplitDimBox("split dim " + splitDim + " to " +
                    (originalOutputShapeUpdate.get(splitDim) / dimSizeRequired) + " and " + dimSizeRequired,
                    splitDim, newDimSize, splitRight, (DTensorDesc) lastBox.getPortData(lastBoxOutportName));

            subGraph.addNode(splitBox);
            updatePortMapOrAddEdge(splitBox, splitBox.getInPortName(), splitBox.getOutPortName(), dimIdx);
            lastBox = splitBox;
            lastBoxOutportName = splitBox.getOutPortName();
            // The working shape is updated only for in-range indices; e.g. [12] with required 3
            // becomes [3,12], then [3,4].
            if (dimIdx < originalOutputShapeUpdate.size()) {
                originalOutputShapeUpdate.add(dimIdx, dimSizeRequired);
                originalOutputShapeUpdate.set(dimIdx + 1, originDimSize / dimSizeRequired);
            }
            if ((dimIdx == simdOutIdx) || (splitRight && splitDim + 1 == simdOutIdx && dimSizeRequired == newDimSize)) {
                updateSimd(lastBox, lastBoxOutportName);
            }
        } else {
            // Not divisible: neighbours are united until the size divides, then the split is
            // retried; e.g. [6,10] needing 4 unites to [60] and splits into [4,15].
            while (originalOutputShapeUpdate.get(dimIdx) % dimSizeRequired != 0) {
                addUnite(dimIdx);
            }
            addSplit(dimIdx, dimSizeRequired);
        }
    }

    private void addUnite(int dimIdx) {
        // Merges dimIdx with dimIdx+1, so a dimension must exist after dimIdx.
        UniteDimBox uniteBox = new UniteDimBox( "unite dims size " + String.valueOf(originalOutputShapeUpdate.get(dimIdx))
                + " and " + String.valueOf(originalOutputShapeUpdate.get(dimIdx+1))
                , dimIdx, (DTensorDesc) lastBox.getPortData(lastBoxOutportName));

        subGraph.addNode(uniteBox);
        updatePortMapOrAddEdge(uniteBox, uniteBox.getInPortName(), uniteBox.getOutPortName(), dimIdx);
        lastBox = uniteBox;
        lastBoxOutportName = uniteBox.getOutPortName();

        // Working shape follows the merge, e.g. [2,3,4] with dimIdx 0 becomes [6,4].
        originalOutputShapeUpdate.set(dimIdx, originalOutputShapeUpdate.get(dimIdx) * originalOutputShapeUpdate.get(dimIdx + 1));
        originalOutputShapeUpdate.remove(dimIdx + 1);

        if (dimIdx == simdOutIdx) {
            updateSimd(lastBox, lastBoxOutportName);
        }
    }

    private void skipAddition(int dimIdx) {
        // Before any box is added, lastBox is the producer outside the subgraph, so its descriptor
        // is left unchanged.
        if (dimIdx == simdOutIdx && !portMap.isEmpty()) {
            updateSimd(lastBox, lastBoxOutportName);
        }
    }

    private void updateSimd(DBox box, String boxOutportName) {
        ((DTensorDesc) box.getPortData(boxOutportName)).getLogicInfo()
                .setSimdAxis(origNode.getOutPort().getLogicInfo().getSimdAxis());
    }

    private void updatePortMapOrAddEdge(DBox newBox, String newBoxInportName, String newBoxOutportName, int dimIdx) {
        // The first box takes the original input port and gets no edge, since its producer lies
        // outside the subgraph; later boxes are linked to lastBox, which callers reassign only
        // after this call.
        if (portMap.isEmpty()) {
            portMap.put(origNode.getInPortName(), new Tuple2<Node, String>(newBox, newBoxInportName));
            if (dimIdx > simdOutIdx) {
                updateSimd(newBox, newBoxOutportName);
            }
        } else {
            subGraph.addEdge(lastBox, newBox, new EdgeInfo(lastBoxOutportName, newBoxInportName));
        }
    }
}
