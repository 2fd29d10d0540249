/*
 * Assigns memory addresses to the tensors of an NmsObb graph. sorting removes the
 * memory-allocation data holders and records the port feeding each one as an AllocId. It also
 * records the outIoUTemp port feeding each ThrIOUValueObbTdb node while keeping that node, and
 * rebuilds outGraph in the order kept in orderMap and sortedNodes. exec then collects, per memory
 * bank, the edges whose source tensor lives in that bank and runs the bank's allocator: fixed
 * addresses plus AllocationExecution for L1_SDSPA, base-class buffer routines for VIRTUAL and L2.
 */
package converter.stages.sb2tdb.nms;

import converter.stages.fln.nms.nms;
import converter.stages.sb2tdb.general.AllocId;
import converter.stages.sb2tdb.general.AllocationExecution;
import converter.stages.sb2tdb.general.MemAlloc;
import converter.stages.sb2tdb.general.MemAllocGenAlg;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.NodeDependencies;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.general.TensorType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;

import belberen.MemoriesManager;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

public class NmsObbMemAlloc extends MemAllocGenAlg {
    /**
     * Ports to allocate, gathered during sorting from removed holders and ThrIOUValueObbTdb
     * inputs; findAllocIds reads them, so sorting comes first.
     */
    private List<AllocId> allocIdsFromDataHolders = new ArrayList<>();

    public NmsObbMemAlloc(MemoriesManager memoriesManager) {
        super(memoriesManager);
    }

    /**
     * Any exception is logged and rethrown, so the caller never gets a partly allocated outGraph.
     * The CSV files are closed in every case.
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        try {
            TestOptions.getInstance().logger.info("Starting NmsMemAlloc");
            writeInGraph(inGraph);
            initCsvFiles();
            outGraph = inGraph;
            // sort inGraph without dataHolders
            sorting();
            if (TestOptions.getInstance().isDebugMode()) {
                writeScheduleGraph(outGraph, orderMap);
            }
            // generate memBankGraph for each memBank and allocate the graph
            for (MemBankNames memBankName : MemBankNames.values()) {
                // NONE is skipped; other banks get a written subgraph, and only L1_SDSPA, VIRTUAL
                // and L2 are then allocated.
                if (!memBankName.equals(MemBankNames.NONE)) {
                    NodeGraph curMemBankGraph = new NodeGraph();
                    for (Node node : sortedNodes) {
                        String curSrcTag = node.getTag();
                        List<EdgeInfo> curOutEdges = outGraph.getOutEdges(node);
                        // An edge is copied into this bank's subgraph when its source port's
                        // mantissa or exponent is in the bank; mantissa in L2 with exponent in
                        // VIRTUAL puts the edge in both, and a null exponent bank never matches.
                        for (EdgeInfo curOutEdge : curOutEdges) {
                            TdBox srcTdBox = (TdBox) node;
                            TdBox dstTdBox = (TdBox) outGraph.getDstNode(curOutEdge);
                            String curDstTag = dstTdBox.getTag();

                            MemBankNames curMemBankMant = ((EtensorDescriptor) srcTdBox.getPortData(curOutEdge.getSrcPort())).getMant().getMemBankName();
                            MemBankNames curMemBankExp = ((EtensorDescriptor) srcTdBox.getPortData(curOutEdge.getSrcPort())).getExp().getMemBankName();
                            if (curMemBankMant.equals(memBankName) || (curMemBankExp != null && curMemBankExp.equals(memBankName))) {
                                // Guarded by tag since one node can appear in several matching
                                // edges.
                                if (!curMemBankGraph.isNodeTagExist(curSrcTag)) {
                                    curMemBankGraph.addNode(srcTdBox);
                                }
                                if (!curMemBankGraph.isNodeTagExist(curDstTag)) {
                                    curMemBankGraph.addNode(dstTdBox);
                                }
                                curMemBankGraph.addEdge(srcTdBox, dstTdBox, new EdgeInfo(curOutEdge));
                            }
                        }
                    }

                    writeOrigMemBankGragh(memBankName, curMemBankGraph);

                    if (memBankName.equals(MemBankNames.L1_SDSPA)) {
                        l1a_alloc(curMemBankGraph);
                    } else if (memBankName.equals(MemBankNames.VIRTUAL)) {
                        virtual_alloc(curMemBankGraph);
                    } else if (memBankName.equals(MemBankNames.L2)) {
                        l2_alloc(curMemBankGraph);
                    }
                }
            }
            writeOutGraph(outGraph);
        } catch (Exception e) {
            TestOptions.getInstance().logger.error(e);
            throw new RuntimeException(e);
        } finally {
            finiteCsvFiles();
        }
        return outGraph;
    }

    /**
     * Orders nodes by DFS logic, drops memory-allocation holders, moves data holders first, and
     * rebuilds outGraph in that order; orderMap gives each tag its index, so the first node maps
     * to 0.
     */
    @Override
    public void sorting() {
        // sort nodes DFS
        List<Node> sortedList = outGraph.getNodesDfsLogicSorted();
        // remove memalloc outs
        sortedList = readAndRemoveMemAllocDataHolders(sortedList);

        // save outGraph MaxDepth
        int graphMaxDepth = outGraph.getMaxDepth();
        // sort data holders at the beginning
        sortedList = sortDataHolders(sortedList, outGraph);

        // create NodeGraph according to sorted nodes list
        NodeGraph outSortedGraph = new NodeGraph();
        orderMap = new LinkedHashMap<>();

        // sort nodes
        int order = 0;
        for (int idx = 0; idx < sortedList.size(); idx++) {
            String curTag = sortedList.get(idx).getTag();
            outSortedGraph.addNode(outGraph.getNodeByTag(curTag));
            orderMap.put(curTag, order);
            order += 1;
        }

        // add edges according to sorted nodes.
        for (EdgeInfo edgeInfo : outGraph.edges()) {
            // Edges are added after all nodes, in outGraph.edges() order.
            outSortedGraph.addEdge(outGraph.getSrcNode(edgeInfo), outGraph.getDstNode(edgeInfo), edgeInfo);
        }
        // Removing dummyEnd also removes its in-edges, though its tag keeps its orderMap entry.
        Node dummyEndNode = outSortedGraph.getNodeByTag("dummyEnd");
        if (dummyEndNode != null) {
            outSortedGraph.removeNodeAndInEdges(dummyEndNode);
        }
        NodeGraph sortedGraph = outSortedGraph;
        // The rebuilt graph takes over the head order and the max depth saved before
        // sortDataHolders.
        sortedGraph.setOrderOfHeads(outGraph.getOrderOfHeads());
        outGraph = sortedGraph;
        outGraph.setMaxDepth(graphMaxDepth);
        this.sortedNodes = outGraph.nodes();
    }


    /**
     * Returns the nodes minus DataHolderTdb nodes whose tag contains nms.MEM_ALLOC_PREFIX; each of
     * those must have an in-edge, whose source port is saved as a mantissa AllocId before the
     * holder is removed from outGraph. A ThrIOUValueObbTdb node stays in the list, but the source
     * of its in-edge from outIoUTemp to iouTemp is saved the same way.
     */
    public List<Node> readAndRemoveMemAllocDataHolders(List<Node> sortedNodes) {
        List<Node> sortedNodesNoDataHolderMemAlloc = new ArrayList<>();
        for (Node node : sortedNodes) {
            if (node.getNodeType().equals("DataHolderTdb") && node.getTag().contains(nms.MEM_ALLOC_PREFIX)) {
                // add
                EdgeInfo inEdge = outGraph.getInEdges(node).get(0);
                TdBox srcTdBox = (TdBox) outGraph.getSrcNode(inEdge);
                String srcPortname = inEdge.getSrcPort();
                // Stored as Mant; findAllocIds adds an Exp entry per bank when needed.
                allocIdsFromDataHolders.add(new AllocId(srcTdBox, srcPortname, TensorType.Mant));
                // remove
                outGraph.removeNodeAndInEdges(node);
            } else {
                //iou_temp
                if (node.getNodeType().equals("ThrIOUValueObbTdb")) {
                    List<EdgeInfo> edges = outGraph.getInEdges(node);
                    EdgeInfo inEdge = null;
                    for (EdgeInfo edge : edges) {
                        // Only the first in-edge linking outIoUTemp to iouTemp is taken.
                        if (edge.getSrcPort().equals("outIoUTemp") && edge.getDstPort().equals("iouTemp")) {
                            inEdge = edge;
                            break;
                        }
                    }
                    // Without such an edge nothing is recorded and the node is simply kept.
                    if (inEdge != null) {
                        TdBox srcTdBox = (TdBox) outGraph.getSrcNode(inEdge);
                        String srcPortname = inEdge.getSrcPort();
                        allocIdsFromDataHolders.add(new AllocId(srcTdBox, srcPortname, TensorType.Mant));
                    }
                    sortedNodesNoDataHolderMemAlloc.add(node);
                } else {

                    sortedNodesNoDataHolderMemAlloc.add(node);
                }
            }
        }
        return sortedNodesNoDataHolderMemAlloc;
    }

    // l1a_final_alloc
    private void l1a_alloc(NodeGraph memBankGraph) {
        // Uses only the first free block of L1_SDSPA and returns without change if the bank has
        // none. Recorded ports whose box tag is listed, including concatAngles, get back-to-back
        // mantissa addresses from the block start in findAllocIds order; all others are allocated
        // by AllocationExecution in the remainder.
        MemBankNames memBankName = MemBankNames.L1_SDSPA;

        //All l1a is reserved
        if (!(memoriesManager.memMapper.get(memBankName).getMemState().getFree().size() == 0)) {

            // start/end addr of l1a
            int startAddr = memoriesManager.memMapper.get(memBankName).getMemState().getFree().get(0).getStart();
            int endAddr = memoriesManager.memMapper.get(memBankName).getMemState().getFree().get(0).getEnd();

            List<AllocId> allocIds = new ArrayList<>();
            List<AllocId> foundAllocList = findAllocIds(memBankName);
            // allocate these first, in order
            List<String> tagsForHardAlloc = Arrays.asList("NmsObbInit.findMaxClassVector.concat_max_vector_out",
                    "NmsObbInit.findMaxClassVector.concat_max_class_idx_out",
                    "NmsObbFinit.concatBoxes",
                    "NmsObbFinit.concatScores",
                    "NmsObbFinit.concatClasses",
                    "NmsObbFinit.concatScoresIndices",
                    "NmsObbFinit.concatAngles");
            for (AllocId allocId : foundAllocList) {
                // Each listed tensor gets base startAddr and meminc from its dimension distances,
                // then startAddr moves past its total size: from 100, sizes 40 and 20 give bases
                // 100 and 140 and leave 160.
                if (tagsForHardAlloc.contains(allocId.tdBox.getTag())) {//allocate now
                    // set mant base address
                    TensorDescriptor mantDesc = ((EtensorDescriptor) allocId.tdBox.getPortData(allocId.portName)).getMant();
                    mantDesc.setBase(startAddr);
                    mantDesc.setMeminc(mantDesc.getShape().getDimDistances());
                    //advance address
                    startAddr += mantDesc.getShape().getTotalSize();
                } else {// allocate regularly
                    allocIds.add(allocId);
                }
            }
            // Continuing with end 499, bankSize = 499 - 160 + 1 = 340, the room left for regular
            // allocation.
            int bankSize = endAddr - startAddr + 1;
            List<MemAlloc> freeAllocList = new ArrayList<>();
            freeAllocList.add(MemAlloc.getInitialStateMemAlloc(startAddr, bankSize));
            // The dependency map it returns is written alongside the subgraph and combined into
            // dependenciesMap.
            AllocationExecution allocationExecution = new AllocationExecution(memBankGraph, orderMap, sortedNodes,
                    freeAllocList, memAllocCsvWriter, dependenciesCsvWriter, false);
            allocationExecution.setAllocIds(allocIds);
            writeMemBankGraphWithDependencies(memBankName, memBankGraph, allocationExecution.getDependenciesMap());
            dependenciesMap = NodeDependencies.combine(dependenciesMap, allocationExecution.getDependenciesMap());
        }
    }

    // virtual_final_alloc
    private void virtual_alloc(NodeGraph memBankGraph) {
        // Passes the full sorted outGraph as well as the VIRTUAL subgraph.
        incrementalBufferAlloc(MemBankNames.VIRTUAL, memBankGraph, outGraph);
    }


    // l2_final_alloc
    private void l2_alloc(NodeGraph memBankGraph) {
        // The list starts empty; updateL2MemoryManager runs only when bufferAlloc left entries in
        // it.
        List<MemAlloc> freeAllocList = new ArrayList<>();
        bufferAlloc(MemBankNames.L2, memBankGraph, freeAllocList, true);
        if (freeAllocList.size() > 0) {
            updateL2MemoryManager(freeAllocList);
        }
    }

    /**
     * Keeps a recorded id when its mantissa bank matches and adds a fresh Exp id when its exponent
     * bank matches; a port with both in L1_SDSPA therefore appears twice.
     */
    @Override
    protected List<AllocId> findAllocIds(MemBankNames memBankName) {
        List<AllocId> allocIds = new ArrayList<>();
        for (AllocId allocId : allocIdsFromDataHolders) {
            TdBox box = allocId.tdBox;
            String portName = allocId.portName;
            MemBankNames memBankNameMant = ((EtensorDescriptor) box.getPortData(portName)).getMant().getMemBankName();
            if (memBankNameMant.equals(memBankName)) {
                allocIds.add(allocId);
            }
            MemBankNames memBankNameExp = ((EtensorDescriptor) box.getPortData(portName)).getExp().getMemBankName();
            if (memBankNameExp != null && memBankNameExp.equals(memBankName)) {
                allocIds.add(new AllocId(box, portName, TensorType.Exp));
            }
        }
        return allocIds;
    }

}
