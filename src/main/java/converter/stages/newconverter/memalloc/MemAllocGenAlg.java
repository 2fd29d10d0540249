/*
 * Assigns memory addresses to the tensor ports of a box graph, one memory bank at a time. exec
 * first calls sorting, which linearizes the graph, moves data-holder boxes behind their first
 * ancestor, drops any "dummyEnd" node and fills sortedNodes and orderMap. Later steps rely on
 * those two fields. Each edge is then copied into a per-bank subgraph chosen by the bank of its
 * source port. VIRTUAL ports are packed back to back by incrementalBufferAlloc, while L2 and
 * L1_SDSPA ports go through AllocationExecution in bufferAlloc, whose wait/give dependencies are
 * merged into dependenciesMap. In debug mode, CSV writers opened by initCsvFiles and closed in
 * exec's finally block record each step.
 */
package converter.stages.newconverter.memalloc;

import converter.stages.ConverterStage;

import dsp.common.Calc;
import dsp.common.CsvToolWrite;
import dsp.common.FileTools;
import dsp.common.TestOptions;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.NodeDependencies;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.boxes.DataHolderBox;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belberen.MemManager;
import belberen.MemUnit;
import belberen.MemoriesManager;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

public class MemAllocGenAlg extends ConverterStage {

    /**
     * Keyed by the waiting node's tag; each value lists the tags it waits for. It starts empty
     * only in the constructor, so a second exec on the same instance merges into the previous
     * contents.
     */
    public Map<String, NodeDependencies> dependenciesMap;
    /**
     * Holds the input graph at the start of exec, then is replaced by sorting with a rebuilt graph
     * in schedule order; findAllocIds and isNotConnectedToOutAffectIn search this graph.
     */
    public NodeGraph outGraph;
    public MemoriesManager memoriesManager;

    protected List<Node> sortedNodes;
    /**
     * Tag to schedule position, counted from 0 in sorted order; canBeReleased compares against
     * these values.
     */
    protected Map<String, Integer> orderMap;

    public MemAllocGenAlg(MemoriesManager memoriesManager) {
        super("MemAlloc");
        this.dependenciesMap = new LinkedHashMap<>();
        this.memoriesManager = memoriesManager;
    }

    /**
     * Both writers stay null outside debug mode or after a failed initCsvFiles, and every CSV
     * write checks for null first.
     */
    protected CsvToolWrite memAllocCsvWriter = null;
    protected CsvToolWrite dependenciesCsvWriter = null;

    //====================
    // exec(inGraph)
    // - split the graph by membank
    // - allocate each membank
    //====================
    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        try {
            TestOptions.getInstance().logger.info("Starting MemAlloc");
            // The input graph is written before sorting replaces outGraph, so the debug output
            // shows it unchanged.
            writeInGraph(inGraph);
            outGraph = inGraph;
            initCsvFiles();
            // sorting must run before the split and the allocation calls, because they read
            // sortedNodes and orderMap.
            sorting();
            if (TestOptions.getInstance().isDebugMode()) {
                writeScheduleGraph(outGraph, orderMap);
            }

            //-----------------------
            // Split graph by MemBank, and fill memBankGraphMap
            //-----------------------
            Map<MemBankNames, NodeGraph> memBankGraphMap = new LinkedHashMap<>();
            // One empty graph per bank except NONE, inserted in enum order, which later fixes the
            // order in which banks are allocated.
            for (MemBankNames memBankName : MemBankNames.values()) {
                if (!memBankName.equals(MemBankNames.NONE)) {
                    memBankGraphMap.put(memBankName, new NodeGraph());
                }
            }

            // Walking nodes in schedule order means each bank graph receives its nodes in schedule
            // order too.
            for (Node node : sortedNodes) {
                String curSrcTag = node.getTag();
                //fixme take only real engines
                List<EdgeInfo> curOutEdges = outGraph.getOutEdges(node);
                for (EdgeInfo curOutEdge : curOutEdges) {
                    DBox srcBox = (DBox) node;
                    DBox dstBox = (DBox) outGraph.getDstNode(curOutEdge);
                    String curDstTag = dstBox.getTag();
                    // The bank of the source port's descriptor decides the bank graph, so a box
                    // whose out ports use different banks appears in several bank graphs.
                    MemBankNames curMemBankMant = ((DTensorDesc) srcBox.getPortData(curOutEdge.getSrcPort())).getMemInfo().getMemBank();

                    NodeGraph curMemBankGraph = memBankGraphMap.get(curMemBankMant);

                    // A box with several out edges in the same bank is added to that graph only
                    // once, matched by tag.
                    if (!curMemBankGraph.isNodeTagExist(curSrcTag)) {
                        curMemBankGraph.addNode((Node) srcBox);
                    }
                    if (!curMemBankGraph.isNodeTagExist(curDstTag)) {
                        curMemBankGraph.addNode((Node) dstBox);
                    }
                    // The bank graph gets its own EdgeInfo copy, so the debug dependency edges
                    // added later do not touch outGraph's edges.
                    curMemBankGraph.addEdge((Node) srcBox, (Node) dstBox, new EdgeInfo(curOutEdge));

                }
            }

            // Banks other than VIRTUAL, L2 and L1_SDSPA only have their graph written and receive
            // no addresses here.
            for (Map.Entry<MemBankNames, NodeGraph> entry : memBankGraphMap.entrySet()) {
                MemBankNames memBankName = entry.getKey();
                NodeGraph curMemBankGraph = entry.getValue();
                writeOrigMemBankGragh(memBankName, curMemBankGraph);
                if (memBankName.equals(MemBankNames.VIRTUAL)) {
                    virtual_alloc(curMemBankGraph);
                } else if (memBankName.equals(MemBankNames.L2)) {
                    l2_alloc(curMemBankGraph);
                } else if (memBankName.equals(MemBankNames.L1_SDSPA)) {
                    l1a_alloc(curMemBankGraph);
                }
            }

            writeOutGraph(outGraph);
        } catch (Exception e) {
            TestOptions.getInstance().logger.error(e);
            // The error is logged and rethrown; the finally block still closes the CSV files on
            // this path.
            throw e;
        } finally {
            finiteCsvFiles();
        }
        return outGraph;
    }

    public void sorting() {
        //-----------------------
        // graph linearize
        //-----------------------
        List<Node> sortedList = outGraph.getNodesDfsLogicSorted();
        sortedList = sortDataHolders(sortedList, outGraph);
        NodeGraph outSortedGraph = new NodeGraph();
        orderMap = new LinkedHashMap<>();

        int order = 0;
        // order always equals idx; for example, a sorted list [A, B, C] gives A→0, B→1, C→2.
        for (int idx = 0; idx < sortedList.size(); idx++) {
            String curTag = sortedList.get(idx).getTag();
            outSortedGraph.addNode(outGraph.getNodeByTag(curTag));
            orderMap.put(curTag, order);
            order++;
        }

        // Edges are added only after every node exists in the new graph, and they reuse the
        // original EdgeInfo objects.
        for (EdgeInfo edgeInfo : outGraph.edges()) {
            outSortedGraph.addEdge((Node) outGraph.getSrcNode(edgeInfo), (Node) outGraph.getDstNode(edgeInfo), edgeInfo);
        }
        Node dummyEndNode = outSortedGraph.getNodeByTag("dummyEnd");
        // dummyEnd is removed after orderMap is filled, so its tag keeps an order value even
        // though it is no longer a node.
        if (dummyEndNode != null) {
            outSortedGraph.removeNodeAndInEdges(dummyEndNode);
        }

        NodeGraph sortedGraph= outSortedGraph;

        outGraph = sortedGraph;
        sortedNodes = outGraph.nodes();
    }

    private void virtual_alloc(NodeGraph memBankGraph) {
        // The whole graph is passed as bigGraph, so a matching tag there can have its in
        // descriptors recalculated too.
        incrementalBufferAlloc(MemBankNames.VIRTUAL, memBankGraph, outGraph);
    }

    private void l2_alloc(NodeGraph memBankGraph) {
        // L2 starts from an empty free list that bufferAlloc seeds, with release enabled.
        bufferAlloc(MemBankNames.L2, memBankGraph, new ArrayList<>(), true);
    }

    private void l1a_alloc(NodeGraph memBankGraph) {
        bufferAlloc(MemBankNames.L1_SDSPA, memBankGraph, new ArrayList<>(), true);
    }

    /**
     * A buffer can be released at curOrder only if every real-engine consumer is scheduled
     * strictly earlier. For example, consumers at 4 and 7 give false for curOrder 7 and true for
     * 8, and no consumers gives true.
     */
    protected boolean canBeReleased(NodeGraph memBankGraph, AllocId allocId, int curOrder) {
        //check realEng childrenTags order > curOrder
        List<String> realEngChildrenTags = AllocationExecution.getAllRealEnginesChildren(memBankGraph, allocId.box.getTag(), allocId.portName);
        for (String realEngChild : realEngChildrenTags) {
            if (orderMap.get(realEngChild) >= curOrder) {
                return false;
            }
        }
        return true;
    }

    protected DTensorDesc getDescOfAllocId(NodeGraph nodeGraph, AllocId allocId) {
        // The box is looked up again by tag in nodeGraph, so the descriptor comes from that
        // graph's node with the tag, not necessarily from allocId.box.
        return (DTensorDesc) ((DBox) nodeGraph.getNodeByTag(allocId.box.getTag())).getPortData(allocId.portName);
    }


    //--------------------------
    //(1) find buffers (start/const/end boxes, then the remaining allocIds)
    //(2) allocate them one after another from the start of the first free unit
    //--------------------------
    protected void incrementalBufferAlloc(MemBankNames memBankName, NodeGraph memBankGraph, NodeGraph bigGraph) {

        MemManager memManager = memoriesManager.memMapper.get(memBankName);
        // With no free unit the bank is left untouched and nothing is marked busy.
        if (memManager.getMemState().getFree().size() == 0) {
            return;
        }


        // Start, Const and End ports, including their in ports, come first so they get the lowest
        // addresses; the other allocIds follow in schedule order.
        List<AllocId> allocIds = findMbuffersAndStartConstEnd(memBankName);
        List<AllocId> moreAllocIds = findAllocIds(memBankName);
        allocIds.addAll(moreAllocIds);
        // Only the first free unit is used; its end address bounds every buffer checked below.
        int startAddr = ((MemUnit) memManager.getMemState().getFree().get(0)).getStart();
        int endAddr = ((MemUnit) memManager.getMemState().getFree().get(0)).getEnd();

        //-----------------------
        // proceed sequentially in alloc allocIds and incrementalBufferAlloc
        //-----------------------
        int curAddrPtr = startAddr;
        for (AllocId curAllocId : allocIds) {
            TestOptions.getInstance().logger.debug("Trying Allocation for : MemBank=" + memBankName + ",Type=" + curAllocId.box.getNodeType() +
                            ",Tag=" + curAllocId.box.getTag() + ",Shape=" + curAllocId.getDesc().getShape().toString(),
                    "ConvQrqMemAlloc.incrementalBufferAlloc");
            DBox curBox = curAllocId.box;
            String curAllocTag = curBox.getTag();
            String nodeType = curBox.getNodeType();
            String portName = curAllocId.portName;
            DTensorDesc allocDesc = curAllocId.getDesc();
            MemBankNames curMantMembank = allocDesc.getMemInfo().getMemBank();
            // Ports of another bank and ports already marked allocated are skipped and do not move
            // the address pointer.
            if (!curMantMembank.equals(memBankName) || allocDesc.getMemInfo().isAllocated()) {
                continue; //do nothing
            }
            //----------------
            //proceed allocation - set allocatedTensorDescs fields (addr, dims,...)
            //----------------
            List<Integer> shape = allocDesc.getShape();
            int addr = curAddrPtr;
            // memInc is a new list built from the native increments, so later edits to the stored
            // list leave the native one unchanged.
            List<Integer> memInc = new ArrayList<>(allocDesc.getNativeMemInc());

            allocDesc.getMemInfo().setAddress(addr);
            allocDesc.getMemInfo().setMemInc(memInc);
            TestOptions.getInstance().logger.debug("Alloc Result: MemBank=" + memBankName + ",Type=" + nodeType + ",Tag=" + curAllocTag + ",Shape=" + shape + ",Addr=" + addr + ",memInc=" + memInc,
                    "ConvQrqMemAlloc.incrementalBufferAlloc");
            writeToMemAllocCsv(curMantMembank, nodeType, curAllocTag, portName, shape, addr, memInc, "", "");

            // Runs after the address is set, so the box's in descriptors are recalculated with the
            // new address.
            curBox.calcInDesc();

            //check same ref in big graph
            DBox bigGraphNode = (DBox) bigGraph.getNodeByTag(curAllocTag);
            DTensorDesc bigGraphTensorDesc = (DTensorDesc) bigGraphNode.getPortData(portName);
            // The big-graph node is recalculated only for an address above 0; an address of 0 does
            // not trigger it.
            if (bigGraphTensorDesc.getMemInfo().getAddress() > 0) {
                bigGraphNode.calcInDesc(); //write appropriate in tensorDesc
            }

            int requiredVecSize = getTensorVecSize(allocDesc);
            // Buffers sit back to back. With start 100 and sizes 8 and 4, the addresses are 100
            // and 108, the end addresses 107 and 111, and the pointer ends at 112.
            curAddrPtr += requiredVecSize;
            int curEndAddr = addr + requiredVecSize - 1;

            TestOptions.getInstance().assertion(curEndAddr <= endAddr, "memory leakage ! memBank=" + memBankName + ",tag=" + curAllocTag + ",Shape=" + shape,
                    "ConvQrqMemAlloc.incrementalBufferAlloc");
        }
        // Continuing the example, totalSize is 12 and MemUnit(100, 12) is marked busy; when
        // nothing is placed, nothing is marked.
        int totalSize = curAddrPtr - startAddr;
        if (totalSize > 0) {
            memManager.setBusy(new MemUnit(startAddr, totalSize));
        }

        // This path creates no dependencies, so only the plain bank graph is written.
        writeMemBankGraphWithDependencies(memBankName, memBankGraph, new LinkedHashMap<>());
    }

    protected void bufferAlloc(MemBankNames memBankName, NodeGraph memBankGraph, List<MemAlloc> freeAllocList, boolean releaseWhenYouCan) {
        if (memoriesManager.memMapper.get(memBankName).getMemState().getFree().size() == 0) {
            return;
        }
        int startAddr = ((MemUnit) memoriesManager.memMapper.get(memBankName).getMemState().getFree().get(0)).getStart();
        int endAddr = ((MemUnit) memoriesManager.memMapper.get(memBankName).getMemState().getFree().get(0)).getEnd();
        // Both ends are inclusive: start 0 and end 1023 give a bank size of 1024.
        int bankSize = endAddr - startAddr + 1;

        List<AllocId> allocIds = findAllocIds(memBankName);
        // The caller's list is mutated: it gets an initial state covering the whole first free
        // unit before AllocationExecution receives it.
        freeAllocList.add(MemAlloc.getInitialStateMemAlloc(startAddr, bankSize));

        AllocationExecution allocationExecution = new AllocationExecution(memBankGraph, orderMap, sortedNodes, freeAllocList,
                memAllocCsvWriter, dependenciesCsvWriter, releaseWhenYouCan);
        allocationExecution.setAllocIds(allocIds);

        // The dependencies come from allocationExecution after setAllocIds and are both drawn into
        // the debug graph and merged into dependenciesMap.
        writeMemBankGraphWithDependencies(memBankName, memBankGraph, allocationExecution.getDependenciesMap());
        dependenciesMap = NodeDependencies.combine(dependenciesMap, allocationExecution.getDependenciesMap());
    }

    protected int getTensorVecSize(DTensorDesc td) {
        // Integer arithmetic: simdSize 64 with 8-bit data gives 256/8 = 32, then 64/32 = 2; with
        // shape [3, 4] the size is 2 × 12 = 24.
        int simdFactor = td.getSimdSize() / (256 / td.getQinfo().getnBits());
        return simdFactor * Calc.vecProduct(td.getShape());
    }

    // find buffers in schedule order
    // and return list of allocIds (box,outport) that still need allocation in the membank
    protected List<AllocId> findAllocIds(MemBankNames memBankName) {
        List<Node> inNodes = sortedNodes;
        List<AllocId> allocIds = new ArrayList<>();

        for (Node node : inNodes) {
            DBox tdBox = (DBox) node;
            //fixme - add forboxes
            if (!tdBox.isRealEngine() && !tdBox.isOutAffectIn()) {
                continue;
            }
            //fixme iterate not map but by order?????
            for (Map.Entry<String, DTensorDesc> entry : tdBox.getOutPortsMap().entrySet()) {
                String outPortName = entry.getKey();
                DTensorDesc desc = entry.getValue();
                // A port needs an address when it is in this bank and is either not allocated or
                // has a negative address.
                boolean allocRequiredMant = desc.getMemInfo().getMemBank().equals(memBankName) && (!desc.getMemInfo().isAllocated() || desc.getMemInfo().getAddress() < 0);
                if (allocRequiredMant) {
                    // A port whose data reaches an out-affects-in box or an EndBox is excluded
                    // here.
                    boolean isNotConnectedToOutEffectIn=isNotConnectedToOutAffectIn(outGraph, tdBox, outPortName);
                    allocRequiredMant = allocRequiredMant &&
                            isNotConnectedToOutEffectIn;
                }
                if (allocRequiredMant) {
                    AllocId allocId = new AllocId(tdBox, outPortName);
                    allocIds.add(allocId);
                }
            }
        }
        return allocIds;
    }

    protected boolean isNotConnectedToOutAffectIn(NodeGraph graph, DBox box, String port) {
        // A port with no out edges returns true.
        for (EdgeInfo edge : graph.getOutEdgesByPortName((Node) box, port)) {
            DBox dstTdbox = (DBox) graph.getDstNode(edge);
            if ((dstTdbox.isOutAffectIn() || dstTdbox.getNodeType().equals("EndBox"))) {
                return false;
            }
            // non real engines pass the buffer on, so check their outputs too
            if (!(dstTdbox.isRealEngine())) {
                for (EdgeInfo outEdge : graph.getOutEdgesSet(dstTdbox)) {
                    if (!(isNotConnectedToOutAffectIn(graph, dstTdbox, outEdge.getSrcPort()))) {
                        return false;
                    }
                }
            }//end if
        }//end for
        return true;
    }

    protected List<AllocId> findMbuffersAndStartConstEnd(MemBankNames memBankName) {
        List<Node> inNodes = sortedNodes;
        List<AllocId> foundedAllocIds = new ArrayList<>();

        //-----------------------
        // find all start/const/end ports with curMemBankName
        //-----------------------
        for (Node node : inNodes) {
            DBox tdBox = (DBox) node;
            //fixme: Logic!!! Maybe we also need User type Externals !!!
            String nodeType = tdBox.getNodeType();
            // For these three box types, both out and in ports in the bank are collected, in
            // schedule order.
            List<String> searchTypes = Arrays.asList("StartBox", "ConstBox", "EndBox");

            if (searchTypes.contains(nodeType)) {
                for (Map.Entry<String, DTensorDesc> entry : tdBox.getOutPortsMap().entrySet()) {
                    MemBankNames mantMemBank = entry.getValue().getMemInfo().getMemBank();
                    if (mantMemBank.equals(memBankName)) {
                        foundedAllocIds.add(new AllocId(tdBox, entry.getKey()));
                    }
                }
                for (Map.Entry<String, DTensorDesc> entry : tdBox.getInPortsMap().entrySet()) {
                    MemBankNames mantMemBank = entry.getValue().getMemInfo().getMemBank();
                    if (mantMemBank.equals(memBankName)) {
                        foundedAllocIds.add(new AllocId(tdBox, entry.getKey()));
                    }
                }
            }
        }

        return foundedAllocIds;
    }


    protected void initCsvFiles() {
        if (TestOptions.getInstance().isDebugMode()) {
            try {
                //init memAlloc.csv
                String memAllocCsvPath = Calc.fullfile(getStepDir("memAlloc"), "memAlloc.csv");
                // Any old file is deleted and the directory created before the header row is
                // written.
                Files.deleteIfExists(Paths.get(memAllocCsvPath));
                FileTools.createDir(FileTools.getFileDir(memAllocCsvPath));
                memAllocCsvWriter = new CsvToolWrite(memAllocCsvPath);
                String[] recordMemAlloc = new String[]{"MemBank", "NodeType", "Tag", "port", "TensorType", "shape", "addr", "memInc", "giveTags", "waitTags"};
                memAllocCsvWriter.writeNext(recordMemAlloc);

                //init dependencies.csv
                String depCSVPath = Calc.fullfile(getStepDir("memAlloc"), "dependencies.csv");
                Files.deleteIfExists(Paths.get(depCSVPath));
                FileTools.createDir(FileTools.getFileDir(depCSVPath));
                dependenciesCsvWriter = new CsvToolWrite(depCSVPath);
                String[] recordDep = new String[]{"NodeType", "Tag", "Dependencies"};
                dependenciesCsvWriter.writeNext(recordDep);

            } catch (IOException e) {
                TestOptions.getInstance().logger.error(e);
                // On failure, whatever was opened is closed and both writers are nulled, so later
                // CSV writes do nothing.
                finiteCsvFiles();
                memAllocCsvWriter = null;
                dependenciesCsvWriter = null;
            }
        }
    }

    protected void writeToDepCsv(String nodeType, String tag, NodeDependencies dependencies) {
        if (TestOptions.getInstance().isDebugMode() && dependenciesCsvWriter != null) {
            // Outside debug mode, or with the writer closed, no row is written.
            String[] record = new String[]{nodeType, tag, dependencies.getDependencies().toString()};
            dependenciesCsvWriter.writeNext(record);
        }
    }

    protected void writeToMemAllocCsv(MemBankNames memBank, String nodeType, String tag, String port,
                                      List<Integer> shape, int addr, List<Integer> memInc, String giveDeps, String waitdeps) {
        if (TestOptions.getInstance().isDebugMode() && memAllocCsvWriter != null) {
            // Nothing is written unless debug mode is on and the writer opened.
            String[] record = new String[]{memBank.toString(), nodeType, tag, port, shape.toString(), Integer.toString(addr), memInc.toString(), giveDeps, waitdeps};
            memAllocCsvWriter.writeNext(record);
        }
    }

    protected void finiteCsvFiles() {
        if (TestOptions.getInstance().isDebugMode()) {
            if (memAllocCsvWriter != null) {
                try {
                    // Close errors are logged and not thrown, so the finally block in exec never
                    // replaces the original exception.
                    memAllocCsvWriter.close();
                } catch (Exception e) {
                    TestOptions.getInstance().logger.error(e);
                }
            }
            if (dependenciesCsvWriter != null) {
                try {
                    dependenciesCsvWriter.close();
                } catch (Exception e) {
                    TestOptions.getInstance().logger.error(e);
                }
            }
        }
    }

    protected void writeOrigMemBankGragh(MemBankNames memBankName, NodeGraph curMemBankGraph) {
        if (TestOptions.getInstance().isDebugMode()) {
            // Bank graphs with no nodes are not written.
            if (!curMemBankGraph.nodes().isEmpty()) {
                writeStepGraph(memBankName + "_Graph", curMemBankGraph);
            }
        }
    }

    protected void writeMemBankGraphWithDependencies(MemBankNames memBankName, NodeGraph curMemBankGraph, Map<String, NodeDependencies> dependencyMap) {
        if (TestOptions.getInstance().isDebugMode()) {
            if (!curMemBankGraph.nodes().isEmpty()) {
                for (Map.Entry<String, NodeDependencies> entry : dependencyMap.entrySet()) {
                    String waitTag = entry.getKey();
                    for (String giveTag : entry.getValue().getDependencies()) {
                        DBox srcTdbox = (DBox) curMemBankGraph.getNodeByTag(giveTag);
                        DBox dstTdbox = (DBox) curMemBankGraph.getNodeByTag(waitTag);
                        EdgeInfo edgeInfo = new EdgeInfo("give", "wait");
                        // The give→wait edges are added to the bank graph itself, after its
                        // allocation has finished.
                        curMemBankGraph.addEdge((Node) srcTdbox, (Node) dstTdbox, edgeInfo);
                    }
                }
                writeStepGraph(memBankName + "_Graph_WithDep", curMemBankGraph);


            }
        }
    }

    /**
     * Writes the graph with the schedule position appended to each node type, e.g. "Conv" at
     * position 3 is shown as "Conv[3]".
     */
    protected void writeScheduleGraph(NodeGraph graph, Map<String, Integer> orderMap) {
        if (TestOptions.getInstance().isDebugMode()) {
            NodeGraph scheduledGraph = new NodeGraph(graph);

            for (Node node : scheduledGraph.nodes()) {
                String oldType = node.getNodeType();
                // A node without an orderMap entry is shown with "[null]".
                String newType = oldType + "[" + String.valueOf(orderMap.get(node.getTag())) + "]";
                node.setNodeType(newType);
            }
            writeStepGraph("Schedule_Graph", scheduledGraph);
            // The copy shares its nodes with graph, so their types are set back.
            for (Node node : scheduledGraph.nodes()) {
                // Cutting at the last '[' restores types that themselves contain '['.
                node.setNodeType(node.getNodeType().substring(0, node.getNodeType().lastIndexOf('[')));
            }
        }
    }

    protected void addDependencies(String waitTag, NodeDependencies deps) {
        // Each give tag in deps is recorded against waitTag through setDependency.
        for (String curGiveTag : deps.dependencies
        ) {
            setDependency(waitTag, curGiveTag);
        }
    }

    protected void setDependency(String waitTag, String giveTag) {
        // The first dependency for a wait tag creates its NodeDependencies; later ones are
        // appended to it.
        if (dependenciesMap.containsKey(waitTag)) {
            NodeDependencies nodeDep = dependenciesMap.get(waitTag);
            nodeDep.addDependency(giveTag);
        } else {
            NodeDependencies nodeDep = new NodeDependencies();
            nodeDep.addDependency(giveTag);
            dependenciesMap.put(waitTag, nodeDep);
        }
    }

    /**
     * Holders keep their relative order after their first ancestor. Each holder's father must not
     * itself be a data holder; otherwise the holder is left out of the result.
     */
    protected List<Node> sortDataHolders(List<Node> nodes, NodeGraph graph) {

        //fill mapper from father to all children
        Map<Node, List<Node>> dhMapper = new LinkedHashMap<>();
        for (Node curNode : nodes) {
            if (curNode.getNodeType().equals(DataHolderBox.class.getSimpleName())) {
                // Every data holder is expected to have at least one ancestor; the first one is
                // taken as its father.
                Node father = (Node) graph.getAncestors(curNode).get(0);
                if (dhMapper.containsKey(father)) {
                    List<Node> curDhList = dhMapper.get(father);
                    curDhList.add(curNode);
                    dhMapper.put(father, curDhList);
                } else {
                    dhMapper.put(father, new ArrayList<>(Arrays.asList(curNode)));
                }
            } else {
                // A father met after its holders keeps the holder list already collected.
                dhMapper.putIfAbsent(curNode, new ArrayList<>());
            }
        }
        //build new list, data holders are after their father
        List<Node> outList = new ArrayList<>();
        // Example: [A, H1 (father A), B, H2 (father A)] becomes [A, H1, H2, B].
        for (Node node : nodes) {
            if (!node.getNodeType().equals(DataHolderBox.class.getSimpleName())) {
                outList.add(node);
                outList.addAll(dhMapper.get(node));
            }
        }
        return outList;
    }
}
