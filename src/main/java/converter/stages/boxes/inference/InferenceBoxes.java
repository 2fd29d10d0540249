/*
 * Fills in and cross-checks tensor descriptors across a box graph. descInference walks the boxes
 * twice. Going forward in topological order, it copies each producer's port descriptor onto the
 * consumer's input port and then lets the box compute its outputs. Going backward in reverse
 * order, it copies each consumer's input descriptor back onto the producer's output port before
 * the box computes its inputs. For every edge the four setAndVerify helpers handle the
 * quantization, memory, shape and logic parts of DTensorDesc, writing unset target fields when
 * allowed and otherwise asserting through TestOptions that both ends agree.
 */
package converter.stages.boxes.inference;

import dsp.common.TestOptions;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * This class receives a nodes graph and calculates the missing details of the
 * nodes' descriptors. Or in other words, it fills in the details that weren't
 * set yet by propagating them along the graph edges, and verifies that details
 * already set on both ends of an edge match.
 */
public class InferenceBoxes {

    /**
     * Propagates descriptors forward (in topological order) and then backward
     * through the graph. All calculation work is done here.
     */
    public static NodeGraph descInference(NodeGraph inGraph) {
        // Logging is gated on the debug flag of the shared TestOptions instance.
        if (TestOptions.getInstance().isDebugMode()) {
            TestOptions.getInstance().logger.debug("shape Inference");
        }
        // No copy is made: the returned graph is the input graph, and all descriptor changes land
        // on its boxes.
        NodeGraph outGraph = inGraph;

        // Topological order visits every producer before its consumers, so a box read as an edge
        // source has already run calcOutDesc and its outputs are filled.
        List<Node> sortedNodes = outGraph.getNodesTopoSorted();
        for (int nodeIdx = 0; nodeIdx < sortedNodes.size(); nodeIdx++) {
            DBox box = (DBox) sortedNodes.get(nodeIdx);
            // The edges are iterated from a new list, so the loop works on the edge set as it was
            // when this box was reached.
            List<EdgeInfo> curInEdges = new ArrayList<>(outGraph.getInEdges(box));
            if (!curInEdges.isEmpty()) {
                for (int edgeIdx = 0; edgeIdx < curInEdges.size(); edgeIdx++) {
                    EdgeInfo curEdge = curInEdges.get(edgeIdx);
                    String srcPort = curEdge.getSrcPort();
                    String dstPort = curEdge.getDstPort();
                    DBox srcNode = (DBox) outGraph.getSrcNode(curEdge);
                    // The source port may be named in either the input or the output port map of
                    // the producer; a name in neither is reported with the producer's tag.
                    TestOptions.getInstance().assertion(
                            srcNode.getInPortsMap().containsKey(srcPort) || srcNode.getOutPortsMap().containsKey(
                                    srcPort),
                            "node: " + srcNode.getTag() + " does not contain port " + srcPort,
                            "InferenceBoxes.descInference");
                    // A null descriptor on the source port is flagged here; the helpers below also
                    // return early on a null source descriptor.
                    DTensorDesc inDesc = (DTensorDesc) srcNode.getPortData(srcPort);
                    TestOptions.getInstance().assertion(inDesc != null, "desc of: " + srcNode.toString() + "." + srcPort
                            + " is empty", "InferenceSb.shapeInference");

                    //items in the input desc
                    boolean setMode = !(box.getNodeType().equals("EndBox"));
                    // setMode is false for an EndBox consumer, so the helpers only check and never
                    // write into an EndBox input; for any other box, unset fields are filled from
                    // the producer. Each helper touches only its own part of the descriptor.
                    setAndVerifyQinfo(srcNode, srcPort, box, dstPort, setMode);
                    setAndVerifyMemInfo(srcNode, srcPort, box, dstPort, setMode);
                    setAndVerifyShape(srcNode, srcPort, box, dstPort, setMode);
                    setAndVerifyLogicInfo(srcNode, srcPort, box, dstPort, setMode);
                }
            }
            // Computing outputs only after all in-edges are merged lets calcOutDesc see the full
            // set of inferred inputs, which boxes later in the order then read.
            box.calcOutDesc();
        }
        //the second pass should be done from the last node to first
        for (int nodeIdx = sortedNodes.size() - 1; nodeIdx >= 0; nodeIdx--) {
            // Reverse topological order visits consumers first, so each consumer has already run
            // calcInDesc before its producer pulls data back from it.
            DBox box = (DBox) sortedNodes.get(nodeIdx);
            List<EdgeInfo> curOutEdges = new ArrayList<>(outGraph.getOutEdges(box));
            if (!curOutEdges.isEmpty()) {
                for (int edgeIdx = 0; edgeIdx < curOutEdges.size(); edgeIdx++) {
                    EdgeInfo curEdge = curOutEdges.get(edgeIdx);
                    String srcPort = curEdge.getSrcPort();
                    String dstPort = curEdge.getDstPort();
                    DBox dstNode = (DBox) outGraph.getDstNode(curEdge);
                    // Here data flows the other way: the edge's destination port is the source of
                    // the copy and the box's own output port, srcPort, is the target.
                    DTensorDesc outDesc = (DTensorDesc) dstNode.getPortData(dstPort);
                    TestOptions.getInstance().assertion(outDesc != null, "desc of: " + dstNode.toString() + "." + dstPort
                            + " is empty", "InferenceSb.shapeInference");

                    //items in the input desc
                    boolean setMode = !(box.getNodeType().equals("StartBox") ||
                            (box.getNodeType().equals("ConstBox")));
                    // Start and Const boxes are check-only in this pass, so their outputs are
                    // compared with what consumers expect but never overwritten; every other box
                    // fills its unset output fields from the consumer's input port.
                    setAndVerifyQinfo(dstNode, dstPort, box, srcPort, setMode);
                    setAndVerifyMemInfo(dstNode, dstPort, box, srcPort, setMode);
                    setAndVerifyShape(dstNode, dstPort, box, srcPort, setMode);
                    setAndVerifyLogicInfo(dstNode, dstPort, box, srcPort, setMode);
                }
            }
            // calcInDesc runs after all out-edges are merged, so the box can derive its input
            // descriptors from its completed outputs.
            box.calcInDesc();
        }
        return outGraph;
    }

    /**
     * Set and Verify shape between the out node (or port) and input box port.
     */
    private static void setAndVerifyShape(DBox copyFromNode, String copyFromPort, DBox copyToNode, String copyToPort,
                                          boolean setMode) {
        // A missing source descriptor or a null shape leaves nothing to copy or compare, so the
        // helper returns without touching the target.
        if ((copyFromNode.getPortData(copyFromPort) == null) || (((DTensorDesc) copyFromNode.getPortData(
                copyFromPort)).getShape() == null)) {
            return;
        }
        DTensorDesc copyTo = (DTensorDesc) copyToNode.getPortData(copyToPort);
        DTensorDesc copyFrom = (DTensorDesc) copyFromNode.getPortData(copyFromPort);
        String fromNodeAndPortName = " Node " + copyFromNode.getTag() + ", Port " + copyFromPort;
        String toNodeAndPortName = " Node " + copyToNode.getTag() + ", Port " + copyToPort;
        //Shape
        if (setMode && (copyTo.getShape().isEmpty())) {
            // Only an empty target shape is filled. Example: source [1, 3, 224, 224] and target []
            // with setMode true gives the target [1, 3, 224, 224].
            copyTo.setShape(copyFrom.getShape());
        } else {
            // Reached when writing is off or the target already has a shape. An empty source shape
            // passes; otherwise the shapes must be equal, so target [1, 3] against source [1, 4]
            // is reported, and with setMode false an empty target against a non-empty source is
            // reported as well.
            TestOptions.getInstance().assertion(
                    copyTo.getShape().equals(copyFrom.getShape()) || copyFrom.getShape().isEmpty(),
                    "node: " + fromNodeAndPortName + " shape: " + copyFrom.getShape() + " and node: "
                            + toNodeAndPortName + " shape: " + copyTo.getShape() + " not match");
        }

    }

    /**
     * Set and Verify Quantization info between the out node (or port) and input
     * box port.
     */
    private static void setAndVerifyQinfo(DBox copyFromNode, String copyFromPort, DBox copyToNode, String copyToPort,
                                          boolean setMode) {
        // Returns early when the source has no descriptor or no quantization info; each field
        // below is then merged on its own.
        if ((copyFromNode.getPortData(copyFromPort) == null) || (((DTensorDesc) copyFromNode.getPortData(
                copyFromPort)).getQinfo() == null)) {
            return;
        }
        DTensorDesc copyTo = (DTensorDesc) copyToNode.getPortData(copyToPort);
        DTensorDesc copyFrom = (DTensorDesc) copyFromNode.getPortData(copyFromPort);
        String fromNodeAndPortName = " Node " + copyFromNode.getTag() + ", Port " + copyFromPort;
        String toNodeAndPortName = " Node " + copyToNode.getTag() + ", Port " + copyToPort;

        //calc minMax List
        if (!(copyFrom.getQinfo().getMinMaxList().isEmpty())) {
            // minMaxList and axes are merged only when the source list is non-empty; an empty
            // source list leaves the target alone and is never checked.
            if (setMode && (copyTo.getQinfo().getMinMaxList().isEmpty())) {
                copyTo.getQinfo().setMinMaxList(copyFrom.getQinfo().getMinMaxList());
            } else {
                // A non-empty source list must equal the target's list; a target that is still
                // empty fails here when setMode is false.
                TestOptions.getInstance().assertion(
                        copyTo.getQinfo().getMinMaxList().equals(copyFrom.getQinfo().getMinMaxList()),
                        "node: " + fromNodeAndPortName + " does not match minMaxList With" + toNodeAndPortName);
            }
        }
        //calcAxes
        if (!(copyFrom.getQinfo().getAxes().isEmpty())) {
            if (setMode && (copyTo.getQinfo().getAxes().isEmpty())) {
                copyTo.getQinfo().setAxes(copyFrom.getQinfo().getAxes());
            } else {
                TestOptions.getInstance().assertion(copyTo.getQinfo().getAxes().equals(copyFrom.getQinfo().getAxes()),
                        "node: " + fromNodeAndPortName + " does not match Axes With" + toNodeAndPortName);
            }
        }
        //calc compressionInfo
        if (setMode && (null == copyTo.getQinfo().getCompressionInfo())) {
            // Compression info and type have no source-side guard: in set mode a null target takes
            // the source value even when that value is null too.
            copyTo.getQinfo().setCompressionInfo(copyFrom.getQinfo().getCompressionInfo());
        } else {
            // Objects.equals lets two null values match, so a source and target that both lack
            // compression info pass.
            TestOptions.getInstance().assertion(Objects.equals(copyTo.getQinfo().getCompressionInfo(),
                    copyFrom.getQinfo().getCompressionInfo()), "node: " + fromNodeAndPortName +
                    " does not match CompressionInfo With" + toNodeAndPortName);
        }
        //calc Type
        if (setMode && (null == copyTo.getQinfo().getType())) {
            copyTo.getQinfo().setType(copyFrom.getQinfo().getType());
        } else {
            TestOptions.getInstance().assertion(Objects.equals(copyTo.getQinfo().getType(), copyFrom.getQinfo().getType()),
                    "node: " + fromNodeAndPortName + " does not match type With" + toNodeAndPortName);
        }
        //calc sign
        if ((copyFrom.getQinfo().isUnsigned() != null)) {
            // The sign is a nullable Boolean; null on the source skips the merge entirely.
            if (setMode && (null == copyTo.getQinfo().isUnsigned())) {
                copyTo.getQinfo().setUnsigned(copyFrom.getQinfo().isUnsigned());
            } else {
                TestOptions.getInstance().assertion(
                        Objects.equals(copyTo.getQinfo().isUnsigned(), copyFrom.getQinfo().isUnsigned()),
                        "node: " + fromNodeAndPortName + " does not match sign With" + toNodeAndPortName);
            }
        }
        //calc nbits
        if (copyFrom.getQinfo().getnBits() > 0) {
            // The target uses -1 as its unset marker, and the merge happens only for a positive
            // source width. Example: source 8, target -1 gives target 8.
            if (setMode && (-1 == copyTo.getQinfo().getnBits())) {
                copyTo.getQinfo().setnBits(copyFrom.getQinfo().getnBits());
            } else {
                // Any other target value, including 0, must equal the source width, so a target of
                // 16 against a source of 8 is reported.
                TestOptions.getInstance().assertion(copyTo.getQinfo().getnBits() == copyFrom.getQinfo().getnBits(),
                        "node: " + fromNodeAndPortName + " does not match nbits With" + toNodeAndPortName);
            }
        }

    }

    /**
     * Set and Verify mem info between the out node (or port) and input box port.
     */
    private static void setAndVerifyMemInfo(DBox copyFromNode, String copyFromPort, DBox copyToNode, String copyToPort,
                                            boolean setMode) {
        // Returns early when the source descriptor or its memory info is null.
        if ((copyFromNode.getPortData(copyFromPort) == null) || (((DTensorDesc) copyFromNode.getPortData(
                copyFromPort)).getMemInfo() == null)) {
            return;
        }
        DTensorDesc copyTo = (DTensorDesc) copyToNode.getPortData(copyToPort);
        DTensorDesc copyFrom = (DTensorDesc) copyFromNode.getPortData(copyFromPort);
        String fromNodeAndPortName = " Node " + copyFromNode.getTag() + " Port " + copyFromPort;
        String toNodeAndPortName = " Node " + copyToNode.getTag() + " Port " + copyToPort;

        //calcMem
        //calc MemBank
        if (setMode && (null == copyTo.getMemInfo().getMemBank())) {
            // In set mode a null bank on the target is replaced by the source bank, which may
            // itself be null.
            copyTo.getMemInfo().setMemBank(copyFrom.getMemInfo().getMemBank());
        } else if (copyFrom.getMemInfo().getMemBank() != null) // else if because the source port may have no mem bank
                                                               // while the destination port has one.
        {
            // Reached only with a non-null source bank, so the target must hold the same bank; a
            // null target in check-only mode fails.
            TestOptions.getInstance().assertion(Objects.equals(copyTo.getMemInfo().getMemBank(),
                    copyFrom.getMemInfo().getMemBank()) || copyFrom.getMemInfo().getMemBank() == null,
                    "node: " + fromNodeAndPortName + " does not match MemBank With" + toNodeAndPortName);
        }
        //calc Address
        if (copyFrom.getMemInfo().getAddress() >= 0) {
            // Address is merged only when the source address is 0 or more, and -1 marks an unset
            // target. Example: source 256, target -1 gives target 256.
            if (setMode && (-1 == copyTo.getMemInfo().getAddress())) {
                copyTo.getMemInfo().setAddress(copyFrom.getMemInfo().getAddress());
            } else {
                // A target holding a different non-negative address, or -1 in check-only mode, is
                // reported.
                TestOptions.getInstance().assertion(
                        copyTo.getMemInfo().getAddress() == copyFrom.getMemInfo().getAddress() ||
                                copyFrom.getMemInfo().getAddress() == -1,
                        "node: " + fromNodeAndPortName + " does not match Address With" + toNodeAndPortName);
            }
        }
        //calc Allocated
        if (setMode && (!copyTo.getMemInfo().isAllocated())) {
            // In set mode an unallocated target copies the source flag, so true spreads along
            // edges while false leaves the target unchanged.
            copyTo.getMemInfo().setAllocated(copyFrom.getMemInfo().isAllocated());
        } else {
            // This check fails only when the source is allocated and the target is not; an
            // allocated target with an unallocated source passes.
            TestOptions.getInstance().assertion(
                    copyTo.getMemInfo().isAllocated() == copyFrom.getMemInfo().isAllocated() ||
                            !copyFrom.getMemInfo().isAllocated(),
                    "node: " + fromNodeAndPortName + " does not match Address With" + toNodeAndPortName);
        }
        //calc MemInc
        if (setMode && (copyTo.getMemInfo().getMemInc().isEmpty())) {
            // memInc is filled only when the target list is empty.
            copyTo.getMemInfo().setMemInc(copyFrom.getMemInfo().getMemInc());
        } else {
            // An empty source memInc always passes; otherwise the two lists must be equal.
            TestOptions.getInstance().assertion(
                    copyTo.getMemInfo().getMemInc().equals(copyFrom.getMemInfo().getMemInc()) ||
                            copyFrom.getMemInfo().getMemInc().isEmpty(),
                    "node: " + fromNodeAndPortName + " does not match MemInc With" + toNodeAndPortName);
        }

    }

    /**
     * Set and Verify padding info between the out node (or port) and input box.
     */
    private static void setAndVerifyLogicInfo(DBox copyFromNode, String copyFromPort, DBox copyToNode, String copyToPort,
                                              boolean setMode) {
        // Returns early when the source has no descriptor or no logic info.
        if ((copyFromNode.getPortData(copyFromPort) == null) || (((DTensorDesc) copyFromNode.getPortData(
                copyFromPort)).getLogicInfo() == null)) {
            return;
        }
        DTensorDesc copyTo = (DTensorDesc) copyToNode.getPortData(copyToPort);
        DTensorDesc copyFrom = (DTensorDesc) copyFromNode.getPortData(copyFromPort);
        String fromNodeAndPortName = " Node Tag=" + copyFromNode.getTag() + ",Type=" + copyFromNode.getNodeType() +
                ",Port=" + copyFromPort;
        String toNodeAndPortName = " Node Tag=" + copyToNode.getTag() + ",Type=" + copyToNode.getNodeType() + ",Port=" +
                copyToPort;
        //calc padding

        if (setMode && (copyTo.getLogicInfo().getPrePad().isEmpty() && copyTo.getLogicInfo().getPostPad().isEmpty())) {
            // Pre- and post-padding are handled as one unit: both are copied only when both target
            // lists are empty, so a target with just one side set is not filled.
            copyTo.getLogicInfo().setPrePad(copyFrom.getLogicInfo().getPrePad());
            copyTo.getLogicInfo().setPostPad(copyFrom.getLogicInfo().getPostPad());
        } else {
            // There is no exemption for an empty source here: once the target has padding, both
            // source pads must match it exactly, and the message prints both pairs.
            TestOptions.getInstance().assertion(copyTo.getLogicInfo().getPrePad().equals(
                    copyFrom.getLogicInfo().getPrePad())
                    && copyTo.getLogicInfo().getPostPad().equals(copyFrom.getLogicInfo().getPostPad()),

                    "Padding mismatch. Node= " + fromNodeAndPortName + ", prepad=" + copyFrom.getLogicInfo().getPrePad() +
                            ", postpad= " + copyFrom.getLogicInfo().getPostPad() + " does not match\n Node=" +
                            toNodeAndPortName + ", prepad=" + copyTo.getLogicInfo().getPrePad() +
                            ", postpad= " + copyTo.getLogicInfo().getPostPad());
        }
        //calc simdAxis
        if (setMode && (copyTo.getLogicInfo().getSimdAxis().isEmpty())) {
            // simdAxis is filled only when the target list is empty.
            copyTo.getLogicInfo().setSimdAxis(copyFrom.getLogicInfo().getSimdAxis());
        } else {
            // Otherwise the axes must be equal, again with no exemption for an empty source list.
            TestOptions.getInstance().assertion(
                    copyTo.getLogicInfo().getSimdAxis().equals(copyFrom.getLogicInfo().getSimdAxis()),
                    "simdAxis mismatch: Node=" + fromNodeAndPortName + ", simdAxis= "
                            + copyFrom.getLogicInfo().getSimdAxis() + " does not match\n Node=" +
                            toNodeAndPortName + ", simdAxis= " + copyTo.getLogicInfo().getSimdAxis());
        }
    }
}
