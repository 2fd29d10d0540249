/*
 * Assigns addresses inside one memory bank to node outputs (AllocId) by walking the bank graph's
 * nodes in execution order, and records which engines must wait for others so that reused memory
 * is not overwritten while it is still being read. setAllocIds drives everything: it builds
 * per-node maps, precomputes each allocation's real-engine consumers, its real-engine producers
 * and the node after which it is released, then allocates each node's outputs in turn and releases
 * what that node finished. memAllocList is the shared address map: setMemAlloc splits its blocks
 * by best fit and releaseAllocId merges them again. Reusing a released block calls addDependency,
 * which fills dependenciesMap, read afterwards through getDependenciesMap.
 */
package converter.stages.sb2tdb.general;

import dsp.common.CsvToolWrite;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.EtdType;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.NodeDependencies;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.general.TensorType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belberen.MemUnit;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

public class AllocationExecution {

    /**
     * Tag to position in the whole graph's execution order; only tags present in memBankGraph are
     * copied into orderMapMemBankGraph.
     */
    private Map<String, Integer> orderMapBigGraph;
    private List<Node> orderedNodeListBigGraph;
    private NodeGraph memBankGraph;
    private CsvToolWrite memAllocCsvWriter = null;
    private CsvToolWrite dependenciesCsvWriter = null;
    /**
     * Blocks of the bank in address order, each with a status and the allocations that last wrote
     * each piece; stored without copying, so the caller's list is split and merged in place.
     */
    private List<MemAlloc> memAllocList;
    private Map<AllocId, MemAlloc> allocIdToMemAllocMap;
    private List<Node> memBankSortedNodes;
    private Map<String, Integer> orderMapMemBankGraph;
    /**
     * Node tag to the allocations owned by that node; an empty list marks a node that needs no
     * memory in this bank.
     */
    private Map<String, List<AllocId>> nodeToAllocMap;
    private Map<AllocId, List<String>> allocIdRealEngChildren;
    private Map<AllocId, List<String>> allocIdARealEngAncestors;
    /**
     * Node tag to the allocations released right after that node's own allocations; filled by
     * addAllocId and read by tryRelease.
     */
    private Map<String, List<AllocId>> lastRealChildMap;
    /**
     * Waiting node tag to the tags it must wait for; setAllocIds creates one entry per bank-graph
     * node.
     */
    private Map<String, NodeDependencies> dependenciesMap;
    /**
     * Initialised true and never changed in this class, so every release merges neighbouring
     * blocks that are not busy.
     */
    private boolean uniteMemUnitsOnRelease = true;
    /**
     * When false, a released block is marked BusyButCanBeReleased instead of CurrentlyFree;
     * setMemAlloc treats both alike in its second search.
     */
    private boolean releaseWhenYouCan;

    public AllocationExecution(NodeGraph memBankGraph, Map<String, Integer> orderMapBigGraph, List<Node> orderedNodeListBigGraph,
                               List<MemAlloc> memAllocList, CsvToolWrite memAllocCsvWriter, CsvToolWrite dependenciesCsvWriter, boolean releaseWhenYouCan) {
        this.memBankGraph = memBankGraph;
        this.orderMapBigGraph = orderMapBigGraph;
        this.orderedNodeListBigGraph = orderedNodeListBigGraph;
        this.memAllocList = memAllocList;
        this.memAllocCsvWriter = memAllocCsvWriter;
        this.dependenciesCsvWriter = dependenciesCsvWriter;
        this.releaseWhenYouCan = releaseWhenYouCan;

        this.memBankSortedNodes = new ArrayList<>();
        this.nodeToAllocMap = new LinkedHashMap<>();
        this.allocIdRealEngChildren = new LinkedHashMap<>();
        this.allocIdARealEngAncestors = new LinkedHashMap<>();
        this.lastRealChildMap = new LinkedHashMap<>();
        this.allocIdToMemAllocMap = new LinkedHashMap<>();
        this.dependenciesMap = new LinkedHashMap<>();
        this.orderMapMemBankGraph = new LinkedHashMap<>();
    }

    public void setAllocIds(List<AllocId> allocIdList) {
        // fill the memBankSortedNode,orderMapMemBank,nodeToAllocMap data structures
        for (Node node : this.orderedNodeListBigGraph) {
            String curTag = node.getTag();
            if (this.memBankGraph.isNodeTagExist(curTag)) {
                this.memBankSortedNodes.add(node);
                // Every tag later looked up in orderMapMemBankGraph must be put here, because the
                // lookups unbox the value to int.
                this.orderMapMemBankGraph.put(curTag, this.orderMapBigGraph.get(curTag));
                this.nodeToAllocMap.put(node.getTag(), new ArrayList<>());
                this.dependenciesMap.put(node.getTag(), new NodeDependencies());
            }
        }
        // divide the list to node to AllocId data structure:
        for (AllocId allocId : allocIdList) {
            // Each allocId's tdBox tag must belong to memBankGraph, otherwise get returns null
            // here.
            this.nodeToAllocMap.get(allocId.tdBox.getTag()).add(allocId);
        }
        // Runs only after every bucket is filled, because addAllocId tests whether nodes own
        // allocations.
        for (AllocId allocId : allocIdList) {
            this.addAllocId(allocId);
        }
        // now we can do the allocations:
        for (Node node : this.memBankSortedNodes) {
            String curTag = node.getTag();
            List<AllocId> nodeAllocIds = this.nodeToAllocMap.get(curTag);
            for (AllocId allocId : nodeAllocIds) {
                this.setMemAlloc(allocId);
            }
            // Releasing after the node's own allocations keeps its new outputs out of the memory
            // of inputs it still reads at this step.
            tryRelease(curTag);
        }
    }

    /**
     * Finds the node after which the allocation can be freed, namely its real-engine consumer
     * latest in execution order, and stores its consumers and producers for addDependency.
     */
    private void addAllocId(AllocId allocId) {
        List<String> realEngChildrenTags = getAllRealEnginesChildren(this.memBankGraph, allocId.tdBox.getTag(), allocId.portName);
        this.allocIdRealEngChildren.put(allocId, realEngChildrenTags);
        // Starting at -1 lets any child win; with no real children the tag stays empty and the
        // nested search is skipped.
        int order = -1;
        String lastRealChildTag = "";
        for (String realChildTag : realEngChildrenTags) {
            int curOrder = this.orderMapMemBankGraph.get(realChildTag);
            if (curOrder > order) {
                lastRealChildTag = realChildTag;
                order = curOrder;
            }
        }
        // If the latest consumer owns no allocation, the release point moves to a direct child
        // that owns one and runs later; e.g. a consumer at order 7 with a child owning buffers at
        // order 9 moves the release to 9.
        boolean lastRealChildAllocationNotRequired = !lastRealChildTag.isEmpty() && this.nodeToAllocMap.get(lastRealChildTag).isEmpty();
        if (lastRealChildAllocationNotRequired) {
            List<Node> lastRealChildChildren = this.memBankGraph.getChildren(this.memBankGraph.getNodeByTag(lastRealChildTag));
            for (Node lastRealChildChild : lastRealChildChildren) {
                String lastRealChildChildTag = lastRealChildChild.getTag();
                boolean lastRealChildChildAllocationRequired = !this.nodeToAllocMap.get(lastRealChildChildTag).isEmpty();
                if (lastRealChildChildAllocationRequired) {
                    int curOrder = this.orderMapMemBankGraph.get(lastRealChildChildTag);
                    if (curOrder > order) {
                        lastRealChildTag = lastRealChildChildTag;
                        order = curOrder;
                    }
                }
            }
        }
        // Arrays.asList gives a fixed-size list, so appending first copies it into an ArrayList.
        if (this.lastRealChildMap.containsKey(lastRealChildTag)) {
            List<AllocId> allocIdList = new ArrayList<>(this.lastRealChildMap.get(lastRealChildTag));
            allocIdList.add(allocId);
            this.lastRealChildMap.put(lastRealChildTag, allocIdList);
        } else {
            List<AllocId> allocIdList = Arrays.asList(allocId);
            this.lastRealChildMap.put(lastRealChildTag, allocIdList);
        }
        List<String> realEngAncestorsTags = getAllRealEnginesAncestors(this.memBankGraph, allocId.tdBox.getTag());
        this.allocIdARealEngAncestors.put(allocId, realEngAncestorsTags);
    }

    public static List<String> getAllRealEnginesChildren(NodeGraph nodeGraph, String tag, String portName) {
        TdBox tdBox = (TdBox) nodeGraph.getNodeByTag(tag);
        List<Node> children = new ArrayList<>();
        List<Tuple2<TdBox, String>> childList = new ArrayList<>();
        childList.add(new Tuple2<>(tdBox, portName));
        // The iterator is never advanced, so hasNext stays true until the list is empty; the loop
        // acts as a queue that reads index 0, appends bypass entries and removes index 0 at the
        // end.
        for (Iterator<Tuple2<TdBox, String>> childIterator = childList.iterator(); childIterator.hasNext(); ) {
            Tuple2<TdBox, String> tuple2 = childList.get(0);
            TdBox curNode = tuple2.first;
            String curOutPortName = tuple2.second;
            for (EdgeInfo edgeInfo : nodeGraph.getOutEdgesByPortName(curNode, curOutPortName)) {
                TdBox curChild = (TdBox) nodeGraph.getDstNode(edgeInfo);
                children.add(curChild);
                String inPort = edgeInfo.getDstPort();
                // Arriving on a bypass in-port, the walk continues from the matching bypass
                // out-port so consumers behind the bypassing node are found too.
                if (curChild.isBypassInPort(inPort)) {
                    String bypassOutPort = curChild.getBypassOutPort(inPort);
                    childList.add(new Tuple2<>(curChild, bypassOutPort));
                }
            }
            childList.remove(0);
        }
        // Each collected node is resolved to real engines; a tag reached by several paths appears
        // more than once.
        List<String> realEngChildrenTags = new ArrayList<>();
        for (Node node : children) {
            getAllRealEnginesChildrenRecursive(nodeGraph, realEngChildrenTags, node.getTag());
        }
        return realEngChildrenTags;
    }

    private static void getAllRealEnginesChildrenRecursive(NodeGraph graph, List<String> childrenTags, String tag) {
        TdBox tdBox = (TdBox) graph.getNodeByTag(tag);
        // Stops at real engines other than EndTdb and at DataHolderTdb nodes; any other node
        // passes the search on to all its children, with no visited set.
        if ((tdBox.isRealEngine() && !tdBox.getNodeType().equals(EtdType.EndTdb.toString())) || tdBox.getNodeType().equals(EtdType.DataHolderTdb.toString())) {
            childrenTags.add(tag);
        } else {
            List<Node> graphChildren = graph.getChildren(tdBox);
            for (Node child : graphChildren) {
                getAllRealEnginesChildrenRecursive(graph, childrenTags, child.getTag());
            }
        }

    }


    /**
     * Starts at the node itself, so a real engine other than StartTdb or ConstTdb yields only its
     * own tag; otherwise it climbs through other nodes until real engines are reached.
     */
    public static List<String> getAllRealEnginesAncestors(NodeGraph nodeGraph, String tag) {
        List<String> ancestorsTags = new ArrayList<>();
        getAllRealEnginesAncestorsRecursive(nodeGraph, ancestorsTags, tag);
        return ancestorsTags;
    }

    public static void getAllRealEnginesAncestorsRecursive(NodeGraph graph, List<String> ancestorsTags, String tag) {
        TdBox tdBox = (TdBox) graph.getNodeByTag(tag);
        if (tdBox.isRealEngine() && !tdBox.getNodeType().equals(EtdType.StartTdb.toString()) && !tdBox.getNodeType().equals(EtdType.ConstTdb.toString())) {
            ancestorsTags.add(tag);
        } else {
            List<Node> graphAncestors = graph.getAncestors(tdBox);
            for (Node ancestor : graphAncestors) {
                getAllRealEnginesAncestorsRecursive(graph, ancestorsTags, ancestor.getTag());
            }
        }
    }


    private void tryRelease(String tag) {
        // Called for every bank node after its allocations; tags that are no release point do
        // nothing.
        if (this.lastRealChildMap.containsKey(tag)) {
            List<AllocId> allocIdList = this.lastRealChildMap.get(tag);
            for (AllocId allocId : allocIdList) {
                releaseAllocId(allocId);
            }
        }
    }

    private void releaseAllocId(AllocId allocId) {
        MemAlloc memAlloc = this.allocIdToMemAllocMap.get(allocId);
        // Status is set before merging so the merged blocks inherit it.
        memAlloc.memStatus = MemStatus.CurrentlyFree;
        if (!releaseWhenYouCan) {
            memAlloc.memStatus = MemStatus.BusyButCanBeReleased;
        }
        if (this.uniteMemUnitsOnRelease) {
            /// unite mem units
            int indexOfMemUnit = this.memAllocList.indexOf(memAlloc);
            MemAlloc leftMemAlloc;
            MemAlloc rightMemAlloc;
            MemAlloc curMemAlloc;
            // Merges with the left neighbour when it is not CurrentlyBusy, e.g. [A busy][B free][C
            // released][D free] becomes [A][BC][D] and then [A][BCD] after the right merge.
            if (indexOfMemUnit != 0) {
                leftMemAlloc = this.memAllocList.get(indexOfMemUnit - 1);
                if (!leftMemAlloc.memStatus.equals(MemStatus.CurrentlyBusy)) {
                    List<Tuple2<AllocId, MemUnit>> unitedAllocIdList = new ArrayList<>(leftMemAlloc.lastWriteAllocIds);
                    unitedAllocIdList.addAll(memAlloc.lastWriteAllocIds);
                    // The merged block takes the released block's status and keeps both
                    // last-writer lists, so later reuse still sees every earlier writer.
                    MemAlloc unitedMemAlloc = new MemAlloc(unitedAllocIdList, memAlloc.memStatus);
                    this.memAllocList.remove(indexOfMemUnit - 1);
                    this.memAllocList.remove(indexOfMemUnit - 1);
                    this.memAllocList.add(indexOfMemUnit - 1, unitedMemAlloc);
                    // The released block now starts one slot earlier, at the merged block.
                    indexOfMemUnit -= 1;
                }
            }
            // A block that is last in the list has no right neighbour to merge.
            if (indexOfMemUnit != this.memAllocList.size() - 1) {
                curMemAlloc = this.memAllocList.get(indexOfMemUnit);
                rightMemAlloc = this.memAllocList.get(indexOfMemUnit + 1);
                if (!rightMemAlloc.memStatus.equals(MemStatus.CurrentlyBusy)) {
                    List<Tuple2<AllocId, MemUnit>> unitedAllocIdList = new ArrayList<>(curMemAlloc.lastWriteAllocIds);
                    unitedAllocIdList.addAll(rightMemAlloc.lastWriteAllocIds);
                    MemAlloc unitedMemAlloc = new MemAlloc(unitedAllocIdList, memAlloc.memStatus);
                    this.memAllocList.remove(indexOfMemUnit);
                    this.memAllocList.remove(indexOfMemUnit);
                    this.memAllocList.add(indexOfMemUnit, unitedMemAlloc);
                }
            }

        }
    }

    /**
     * Places the allocation at the start of the best-fitting block, splits off the rest, and adds
     * wait dependencies when that block held released data.
     */
    private void setMemAlloc(AllocId allocId) {
        MemBankNames memBankName = allocId.getDesc().getMemBankName();
        TestOptions.getInstance().logger.debug("Trying Allocation for : MemBank=" + memBankName +
                        ",Type=" + allocId.tdBox.getNodeType() +
                        ",Tag=" + allocId.tdBox.getTag() +
                        ",DataType=" + allocId.tensorType +
                        ",Shape=" + allocId.getDesc().getShape(),
                "AllocationExecution.setMemAlloc");
        int requiredSize = allocId.getDesc().getShape().getTotalSize();
        // Never-used Free blocks are tried first; released blocks are used only when no Free block
        // fits, and only their reuse creates dependencies.
        List<MemStatus> requiredMemStatus = Arrays.asList(MemStatus.Free);
        int oldMemAllocOrigIdx = getFirstSmallestFitMemAlloc(allocId, requiredMemStatus).get(0);
        if (oldMemAllocOrigIdx == -1) {
            requiredMemStatus = Arrays.asList(MemStatus.CurrentlyFree, MemStatus.BusyButCanBeReleased);
            oldMemAllocOrigIdx = getFirstSmallestFitMemAlloc(allocId, requiredMemStatus).get(0);
        }
        TestOptions.getInstance().assertion(oldMemAllocOrigIdx >= 0,
                "memory Allocation Failed: MemBank=" + memBankName +
                        ",Type=" + allocId.tdBox.getNodeType() +
                        ",Tag=" + allocId.tdBox.getTag() +
                        ",DataType=" + allocId.tensorType +
                        ",Shape=" + allocId.getDesc().getShape(),
                "AllocationExecution.setMemAlloc");
        MemAlloc oldMemAlloc = this.memAllocList.get(oldMemAllocOrigIdx);
        MemStatus oldMemStatus = oldMemAlloc.memStatus;
        if (oldMemStatus.equals(MemStatus.CurrentlyBusy))
            return;
        if (oldMemAlloc.getTotalSize() < requiredSize)
            return;
        // The new unit takes the front of the old block; e.g. a 64-word block at 100 with 40
        // required gives a unit at 100 and a residual holding the remaining 24.
        MemUnit newMemUnit = new MemUnit(oldMemAlloc.getStartAddr(), requiredSize);
        MemUnit oldTotalMemUnit = new MemUnit(oldMemAlloc.getStartAddr(), oldMemAlloc.getTotalSize());
        MemUnit residualMemUnit = new MemUnit();
        List<MemUnit> diffs = MemUnit.diff(oldTotalMemUnit, newMemUnit);
        if (diffs.size() > 0) {
            residualMemUnit = diffs.get(0);
        }

        MemAlloc newMemAlloc = new MemAlloc(Arrays.asList(new Tuple2<>(allocId, newMemUnit)), MemStatus.CurrentlyBusy);
        List<Integer> memInc = allocId.getDesc().getShape().getDimDistances();
        int addr = newMemUnit.getStart();
        // The chosen start and the shape's dimension distances are written back into the
        // allocation's descriptor, which is the output of allocation.
        allocId.getDesc().setMeminc(memInc);
        allocId.getDesc().setBase(addr);
        TestOptions.getInstance().logger.debug("Alloc Result: MemBank=" + memBankName +
                ",Type=" + allocId.tdBox.getNodeType() +
                ",Tag=" + allocId.tdBox.getTag() +
                ",DataType=" + allocId.tensorType +
                ",Shape=" + allocId.getDesc().getShape().toString() +
                ",Addr=" + addr + ",memInc=" + memInc, "AllocationExecution.setMemAlloc");

        // now we need to break down the old memUnit:
        int oldMemAllocNewIdx = oldMemAllocOrigIdx;
        if (!residualMemUnit.isEmpty()) {
            List<Tuple2<AllocId, MemUnit>> newResidualAllocMemUnitList = new ArrayList<>();
            // The residual keeps only the last writers that overlap it, trimmed to the overlap, so
            // later reuse of that part still knows its writers.
            for (Tuple2<AllocId, MemUnit> tuple2 : oldMemAlloc.lastWriteAllocIds) {
                AllocId oldAllocIdLastWrite = tuple2.first;
                MemUnit oldMemUnitLastWrite = tuple2.second;
                MemUnit intersection = MemUnit.intersection(oldMemUnitLastWrite, residualMemUnit);
                if (!intersection.isEmpty()) {
                    newResidualAllocMemUnitList.add(new Tuple2<>(oldAllocIdLastWrite, intersection));
                }
            }
            MemAlloc residualMemAlloc = new MemAlloc(newResidualAllocMemUnitList, oldMemStatus);
            // Trace for [X, Old, Y] at index 1: residual gives [X, Res, Old, Y], the new block
            // gives [X, New, Res, Old, Y], and Old is removed at index 3; without a residual, Old
            // sits at index 2.
            this.memAllocList.add(oldMemAllocOrigIdx, residualMemAlloc);
            oldMemAllocNewIdx += 1;
        }
        this.memAllocList.add(oldMemAllocOrigIdx, newMemAlloc);
        this.allocIdToMemAllocMap.put(allocId, newMemAlloc);
        oldMemAllocNewIdx += 1;
        this.memAllocList.remove(oldMemAllocNewIdx);

        List<String> relevantGiveTags = new ArrayList<>();
        List<String> relevantWaitTags = new ArrayList<>();
        // A Free block has never held data, so no reader needs protecting.
        if (oldMemStatus.equals(MemStatus.CurrentlyFree) || oldMemStatus.equals(MemStatus.BusyButCanBeReleased)) {
            List<AllocId> prevAllocIdWithMemoryIntersection = new ArrayList<>();
            for (Tuple2<AllocId, MemUnit> tuple2 : oldMemAlloc.lastWriteAllocIds) {
                if (!MemUnit.intersection(tuple2.second, newMemUnit).isEmpty()) {
                    AllocId curPrevAllocId = tuple2.first;
                    // Entries tagged FREE_ALLOC_ID carry no real writer and add no dependency.
                    if (!curPrevAllocId.tdBox.getTag().equals("FREE_ALLOC_ID")) {
                        prevAllocIdWithMemoryIntersection.add(curPrevAllocId);
                    }
                }
            }
            Tuple2<List<String>, List<String>> relevantDependencies = addDependency(prevAllocIdWithMemoryIntersection, allocId);
            relevantGiveTags = relevantDependencies.first;
            relevantWaitTags = relevantDependencies.second;
        }
        writeToMemAllocCsv(allocId.getDesc().getMemBankName(), allocId.tdBox.getNodeType(), allocId.tdBox.getTag()
                , allocId.portName, allocId.tensorType, allocId.getDesc().getShape(), allocId.getDesc().getBase(), allocId.getDesc().getMeminc()
                , relevantGiveTags.toString(), relevantWaitTags.toString());
        writeToDepCsv(allocId.tdBox.getNodeType(), allocId.tdBox.getTag(), relevantGiveTags);
    }

    /**
     * For each reader of the overwritten data, makes the new allocation's producers wait for it,
     * returning the reader tags and the waiting tags.
     */
    private Tuple2<List<String>, List<String>> addDependency(List<AllocId> oldAllocIds, AllocId newAllocId) {
        List<String> giveTags = new ArrayList<>();
        List<String> waitTags = new ArrayList<>();
        List<String> realEngAncestors = this.allocIdARealEngAncestors.get(newAllocId);
        for (AllocId oldAllocId : oldAllocIds) {
            List<String> realEngChildrenTags = this.allocIdRealEngChildren.get(oldAllocId);
            for (String realEngTag : realEngChildrenTags) {
                // The new allocation's own node is skipped, and so are DataHolder readers and
                // readers that memBankGraph.isGraphDependant links with the new node.
                if (!realEngTag.equals(newAllocId.tdBox.getTag())) {
                    Node realEngNode = this.memBankGraph.getNodeByTag(realEngTag);
                    boolean isNodeTypeOfRealEngDataHolder = realEngNode.getNodeType().equals(EtdType.DataHolderTdb.toString());
                    if (!isNodeTypeOfRealEngDataHolder && !this.memBankGraph.isGraphDependant(realEngNode, newAllocId.tdBox)) {
                        for (String realEngAncestor : realEngAncestors) {
                            // A producer waits only for a reader that runs earlier; e.g. a reader
                            // at order 5 and a producer at order 8 make 8 wait for 5, while a
                            // reader at order 9 adds nothing.
                            if (this.orderMapMemBankGraph.get(realEngTag) < this.orderMapMemBankGraph.get(realEngAncestor)) {
                                waitTags.add(realEngAncestor);
                                giveTags.add(realEngTag);
                                setDependency(realEngAncestor, realEngTag);
                            }
                        }
                    }
                }
            }
        }
        return new Tuple2<>(giveTags, waitTags);
    }

    private void setDependency(String waitTag, String giveTag) {
        // The waiting tag must have an entry created in setAllocIds, otherwise get returns null.
        NodeDependencies nodeDep = this.dependenciesMap.get(waitTag);
        nodeDep.addDependency(giveTag);
    }

    public Map<String, NodeDependencies> getDependenciesMap() {
        // Returns the live map itself, filled only after setAllocIds has run.
        return dependenciesMap;
    }

    private void writeToDepCsv(String nodeType, String tag, List<String> dependencies) {
        // Writes only in debug mode with a writer given; one row per allocation lists the tags
        // waited for.
        if (TestOptions.getInstance().isDebugMode() && this.dependenciesCsvWriter != null) {
            String[] record = new String[]{nodeType, tag, dependencies.toString()};
            this.dependenciesCsvWriter.writeNext(record);
        }
    }

    private void writeToMemAllocCsv(MemBankNames memBank, String nodeType, String tag, String port, TensorType tensorType, Shape shape, int addr, List<Integer> memInc, String giveDeps, String waitDeps) {
        // Same debug and writer condition; the row carries placement, strides and both dependency
        // lists.
        if (TestOptions.getInstance().isDebugMode() && this.memAllocCsvWriter != null) {
            String[] record = new String[]{memBank.toString(), nodeType, tag, port, tensorType.toString(),
                    shape.toString(), Integer.toString(addr), memInc.toString(), giveDeps, waitDeps};
            this.memAllocCsvWriter.writeNext(record);
        }
    }

    /**
     * Returns a one-element list: the first block of an allowed status whose size exactly matches,
     * otherwise the one with the smallest surplus (earliest on ties), or -1; e.g. sizes [50, 30,
     * 40] need 25 give 1, need 40 gives 2.
     */
    private List<Integer> getFirstSmallestFitMemAlloc(AllocId allodId, List<MemStatus> requiredMemStatus) {
        List<Integer> fittedMemAllocIndicesList = new ArrayList<>();
        int requiredSize = allodId.getDesc().getShape().getTotalSize();
        int smallestDelta = Integer.MAX_VALUE;
        int selectedMemAllocIdx = -1;
        for (int memAllocIdx = 0; memAllocIdx < this.memAllocList.size(); ++memAllocIdx) {
            MemAlloc oldMemAlloc = this.memAllocList.get(memAllocIdx);
            MemStatus oldMemStatus = oldMemAlloc.memStatus;
            if (requiredMemStatus.contains(oldMemStatus)) {
                int oldSize = oldMemAlloc.getTotalSize();
                if (oldSize == requiredSize) {
                    return Arrays.asList(memAllocIdx);
                } else if (oldSize > requiredSize) {
                    int curDelta = oldSize - requiredSize;
                    if (curDelta < smallestDelta) {
                        smallestDelta = curDelta;
                        selectedMemAllocIdx = memAllocIdx;
                    }
                }
            }
        }
        fittedMemAllocIndicesList.add(selectedMemAllocIdx);
        return fittedMemAllocIndicesList;
    }

}
