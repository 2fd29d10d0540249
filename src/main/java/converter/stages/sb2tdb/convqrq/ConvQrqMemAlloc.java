/*
 * Assigns memory addresses to the tensors of a quantized convolution graph, one memory bank at a
 * time. exec sorts the graph, then for each bank builds a subgraph of the edges whose source
 * tensor lies in that bank and passes it to a strategy chosen by the bank: in-place, ping-pong
 * double buffering, cyclic placement over bank instances, a variant of ping-pong over the free
 * part of the bank, or the base class's buffer and incremental allocators. Each strategy writes a
 * base address and per-dimension memory increments into the subgraph descriptor and into the
 * matching descriptor of the full graph. It then adds wait/give dependencies between nodes whose
 * buffers reuse the same addresses, and logs to CSV. The map of per-bank start addresses is the
 * shared state: strategies that advance it push later allocations on the same physical bank past
 * the space already used.
 */
package converter.stages.sb2tdb.convqrq;

import evsaTec.advisors.common.Provider;

import const_names.flns.RegConvNames;

import converter.stages.sb.blocks.ConvQReluQTileResSb;
import converter.stages.sb.blocks.ConvQReluQTileSb;
import converter.stages.sb2tdb.general.AllocId;
import converter.stages.sb2tdb.general.AllocationExecution;
import converter.stages.sb2tdb.general.BufferDetails;
import converter.stages.sb2tdb.general.MemAlloc;
import converter.stages.sb2tdb.general.MemAllocGenAlg;
import converter.stages.sb2tdb.general.MemoryType;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.EtdType;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.NodeDependencies;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import belberen.MemUnit;
import belberen.MemoriesManager;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * Allocator for the convolution pipeline: the per-bank strategy choice lives in exec, and the
 * address arithmetic of each strategy lives in the private allocation methods below.
 */
public class ConvQrqMemAlloc extends MemAllocGenAlg {

    /**
     * Next free start address per physical bank, read and advanced by the in-place and
     * double-buffer strategies. Only the three banks put by phyMemBankStartAddInit have entries,
     * and every call in this class that reads the map passes one of those three as the physical
     * bank.
     */
    private Map<MemBankNames, Integer> phyMemBankStartAdd;


    /**
     * The memories manager is kept by the base class and read here through memMapper for bank
     * sizes, instance counts and free lists.
     */
    public ConvQrqMemAlloc(MemoriesManager memoriesManager) {
        super(memoriesManager);
    }


    /**
     * Called at the start of each exec, so start addresses advanced in an earlier run do not carry
     * over into the next one.
     */
    private void phyMemBankStartAddInit() {
        phyMemBankStartAdd = new HashMap<>();
        phyMemBankStartAdd.put(MemBankNames.L1_SDSPA, 0);
        phyMemBankStartAdd.put(MemBankNames.L1_SDSPC_PSUM, 0);
        phyMemBankStartAdd.put(MemBankNames.L1_SDSPC, 0);
    }


    /**
     * Runs the whole allocation on inGraph and returns the same graph object with addresses filled
     * in. Banks are visited in MemBankNames declaration order, and that order matters: a bank
     * handled earlier can advance the shared start address of a physical bank that a later
     * strategy reads.
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) {

        try {
            // Must run before any strategy below, since the strategies read start addresses from
            // this map.
            phyMemBankStartAddInit();
            TestOptions.getInstance().logger.info("Starting ConvqrqMemAlloc");
            writeInGraph(inGraph);
            initCsvFiles();

            // outGraph refers to the input graph itself, so every descriptor change made by the
            // strategies is visible to the caller through inGraph as well.
            outGraph = inGraph;

            // Runs before the bank loop, which walks sortedNodes, and before the strategies, which
            // compare node positions taken from orderMap.
            sorting();

            if (TestOptions.getInstance().isDebugMode()) {
                writeScheduleGraph(outGraph,orderMap);
            }

            // foreach mem-bank
            for (MemBankNames memBankName : MemBankNames.values()) {
                // NONE marks tensors that have no bank, so no subgraph is built for it.
                if (!memBankName.equals(MemBankNames.NONE)) {

                    // create a graph with all small boxes for the current mem-bank only
                    NodeGraph curMemBankGraph = new NodeGraph();

                    // for node in sorted list
                    for (Node node : sortedNodes) {
                        // For each node in sorted order, each out-edge is checked; the edge's
                        // source port descriptor decides which bank the edge belongs to.
                        String curSrcTag = node.getTag();
                        List<EdgeInfo> curOutEdges = outGraph.getOutEdges(node);

                        // for the current (node-tag) edge
                        for (EdgeInfo curOutEdge : curOutEdges) {
                            TdBox srcTdBox = (TdBox) node;
                            TdBox dstTdBox = (TdBox) outGraph.getDstNode(curOutEdge);
                            String curDstTag = dstTdBox.getTag();
                            // The mantissa bank is used with equals directly, so it must be
                            // non-null; the exponent bank may be null and is checked before
                            // comparison. An edge whose mantissa and exponent lie in different
                            // banks lands in both banks' subgraphs.
                            MemBankNames curMemBankMant =
                                    ((EtensorDescriptor) srcTdBox.getPortData(curOutEdge.getSrcPort())).getMant()
                                            .getMemBankName();
                            MemBankNames curMemBankExp =
                                    ((EtensorDescriptor) srcTdBox.getPortData(curOutEdge.getSrcPort())).getExp()
                                            .getMemBankName();

                            // if the current edge in the lookup mem bank (memBankName)
                            if (curMemBankMant.equals(memBankName) ||
                                    (curMemBankExp != null && curMemBankExp.equals(memBankName))) {

                                // The tag check keeps a node from being added twice when several
                                // of its edges fall in the same bank.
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

                    // The subgraph is written before allocation so its state before any address is
                    // assigned is on record.
                    writeOrigMemBankGragh(memBankName, curMemBankGraph);

                    // Banks with no matching branch still get their subgraph written above but
                    // receive no allocation.
                    if (memBankName.equals(MemBankNames.L1_SDSPC_COEFF)) {

                        // call allocation function for Coeff mem-Buf
                        l1c_coeff_alloc(curMemBankGraph);
                    } else if (memBankName.equals(MemBankNames.L1_SDSPC)) {
                        // call allocation function for general C-side Mem-buf
                        l1c_alloc(curMemBankGraph);
                    } else if (memBankName.equals(MemBankNames.L1_SDSPA_INPLACE)) {
                        // in-place allocation on the A-side buffer
                        l1a_inplace_alloc(curMemBankGraph, MemBankNames.L1_SDSPA_INPLACE);
                    } else if (memBankName.equals(MemBankNames.L1_SDSPA_LUT)) {
                        // in-place allocation of the LUTs on the A-side buffer
                        l1a_inplace_alloc(curMemBankGraph, MemBankNames.L1_SDSPA_LUT);
                    } else if (memBankName.equals(MemBankNames.L1_SDSPA_BIAS)) {
                        // BIAS allocations on the A-side buffer
                        l1a_bias_alloc(curMemBankGraph);
                    } else if (memBankName.equals(MemBankNames.L1_SDSPA)) {
                        // call the allocations function for A-side Buffer
                        l1a_alloc(curMemBankGraph);
                    } else if (memBankName.equals(MemBankNames.L1_SDSPC_PSUM)) {
                        // Partial sums are placed in place on their own bank with the last stride
                        // forced to one instance, and the bank start is not advanced.
                        l1psum_alloc(curMemBankGraph);
                    } else if (memBankName.equals(MemBankNames.VIRTUAL)) {
                        // VIRTUAL and PIPE both go through the base class's incremental allocator,
                        // with only the bank name differing.
                        virtual_alloc(curMemBankGraph);
                    } else if (memBankName.equals(MemBankNames.L2)) {
                        // L2 uses the base buffer allocator and then hands back freed ranges to
                        // the memory manager.
                        l2_alloc(curMemBankGraph);
                    } else if (memBankName.equals(MemBankNames.PIPE)) {
                        pipe_alloc(curMemBankGraph);
                    }
                }

            }

            // After allocation the head order is replaced; it differs from the list used for
            // sorting only in its first entry, the registered input name instead of the ifmap
            // port.
            outGraph.setOrderOfHeads(getPreProcessOrderedHeadsNames());

            // Written only on success; a failure skips straight to the catch block.
            writeOutGraph(outGraph);
        } catch (Exception e) {
            // The original exception is logged here because the RuntimeException thrown next
            // carries only a message.
            TestOptions.getInstance().logger.error(e);
            throw new RuntimeException("Memory Allocation failed");

        } finally {
            // Closes the CSV outputs whether allocation succeeded or failed.
            finiteCsvFiles();
        }
        return outGraph;
    }

    /**
     * Head ports used while sorting: ifmap, coeff, bias, deltaQInfo, lut and the residual port, in
     * that order.
     */
    public List<String> getPerProcessOrderedHeadsNames() {
        return Arrays.asList(
                ConvQReluQTileSb.ifmapPort,
                ConvQReluQTileSb.coeffPort,
                ConvQReluQTileSb.biasPort,
                ConvQReluQTileSb.deltaQInfoPort,
                ConvQReluQTileSb.lutPort,
                ConvQReluQTileResSb.resPort);

    }

    // heads order set on the output graph once allocation is done
    public List<String> getPreProcessOrderedHeadsNames() {
        // Same as the sorting heads except that the first entry is the registered input name.
        return Arrays.asList(
                RegConvNames.INSTANCE.getInputName(),
                ConvQReluQTileSb.coeffPort,
                ConvQReluQTileSb.biasPort,
                ConvQReluQTileSb.deltaQInfoPort,
                ConvQReluQTileSb.lutPort,
                ConvQReluQTileResSb.resPort
               );
    }

    /**
     * Prepares the graph for the base sort: heads, then the ofmap tail, then a fixed in-port order
     * on convolution nodes. setPortsOrder runs before super.sorting, so the base sort sees the
     * in-edges already rebuilt in that order.
     */
    @Override
    public void sorting() {

        List<String> orderOfHeads = getPerProcessOrderedHeadsNames();
        outGraph.setOrderOfHeads(orderOfHeads);
        outGraph.setTail(ConvQReluQTileSb.ofmapPort);
        setPortsOrder(outGraph);
        super.sorting();
    }

    /**
     * Rebuilds the in-edges of each convolution node so they appear in a fixed port order, by
     * removing them all and re-adding them in list order. Example: a ConvTdb whose edges arrive as
     * ifmap, coeff, psum is re-added as psum, ifmap, coeff.
     */
    @Override
    public void setPortsOrder(NodeGraph inGraph) {
        List<String> inPortsOrder = new ArrayList<>();
        NodeGraph outGraph = inGraph;
        for (Node node : outGraph.nodes()) {
            // Reset for every node so a list chosen for one node type is not applied to the next
            // node.
            inPortsOrder = new ArrayList<>();

            // Node types are compared as plain strings, so a type name that differs even slightly
            // falls through with an empty list and is skipped.
            if (node.getNodeType().equals("ConvTdb")
                    || node.getNodeType().equals("ConvPsumTdb")) {
                inPortsOrder = Arrays.asList(
                        "psum",
                        "ifmap",
                        "coeff");
            } else if (node.getNodeType().equals("ConvFsumOutTdb")) {
                inPortsOrder = Arrays.asList(
                        "ifmap",
                        "coeff",
                        "bias",
                        "deltaQInfo");
            } else if (node.getNodeType().equals("ConvPsumInFsumOutTdb")) {
                inPortsOrder = Arrays.asList(
                        "psum",
                        "ifmap",
                        "coeff",
                        "bias",
                        "deltaQInfo");
            } else if (node.getNodeType().equals("ConvPsumOutTdb")) {
                inPortsOrder = Arrays.asList(
                        "ifmap",
                        "coeff");
            }

            // Nodes lacking any listed port, or of a type not listed above, are left
            // unchanged.
            if (!node.getInPortsMap().keySet().containsAll(inPortsOrder) || inPortsOrder.isEmpty()) {
                continue; // nothing to re-order (the node has different ports from what we're looking
                // for)
            }

            List<EdgeInfo> inEdges = outGraph.getInEdges(node);
            // Checked only when JVM assertions are enabled. newEdges has one slot per in-edge, and
            // each slot is filled at the index of its port in inPortsOrder, so the rebuild relies
            // on exactly one in-edge per listed port.
            assert inEdges.size() == inPortsOrder.size() : "number of ports in node is not equal to "
                    + "number of port to re-order";

            // Placeholder entries that give every slot an index, so set can fill the slots out of
            // arrival order.
            List<Tuple2<Node, EdgeInfo>> newEdges = new ArrayList<>();
            for (int i = 0; i < inEdges.size(); i++)
                newEdges.add(new Tuple2<>(null, new EdgeInfo("", "")));

            for (EdgeInfo inEdge : inEdges) {
                // portOrder ends as the index of the matching port in inPortsOrder. Example: for a
                // dst port "coeff" in psum, ifmap, coeff it reaches 2.
                int portOrder = 0;
                for (String inPort : inPortsOrder) {
                    if (inEdge.getDstPort().equals(inPort)) {
                        // The rebuilt edge keeps the source node and source port and names the
                        // destination port explicitly.
                        newEdges.set(portOrder,
                                new Tuple2<>(outGraph.getSrcNode(inEdge),
                                        new EdgeInfo(inEdge.getSrcPort(), inPort)));
                        break;
                    }
                    portOrder++;
                }
            }

            // All old edges are removed before any new one is added, so the final in-edge order is
            // exactly the list order.
            for (EdgeInfo oldEdge : inEdges) {
                outGraph.removeEdge(oldEdge);
            }
            for (Tuple2<Node, EdgeInfo> newEdge : newEdges) {
                Node srcNode = newEdge.first;
                EdgeInfo edgeInfo = newEdge.second;
                outGraph.addEdge(srcNode, node, edgeInfo);
            }
        }
    }

    /**
     * Coefficients are ping-ponged on the physical C-side bank at bufferMaxSize spacing, with no
     * instance separation. The start address of that bank is advanced past them, so the general
     * C-side allocation later finds its start beyond the coefficients.
     */
    private void l1c_coeff_alloc(NodeGraph memBankGraph) {
        doubleBufferAlloc(MemBankNames.L1_SDSPC_COEFF,
                MemBankNames.L1_SDSPC,
                memBankGraph,
                outGraph,
                false,
                true);
    }

    /**
     * LSB-decoding variant for the C-side bank: half-space ping-pong from the current start
     * address, without advancing it.
     */
    private void l1c_alloc_lsb(NodeGraph memBankGraph) {
        doubleBufferCyclicLynxAlloc(MemBankNames.L1_SDSPC,
                MemBankNames.L1_SDSPC,
                memBankGraph,
                outGraph,
                false,
                false);
    }

    /**
     * Picks one of three C-side strategies. With LSB decoding it uses the half-space ping-pong.
     * Otherwise, if the largest buffer, sized by getBufferDetailsList, is larger than one
     * instance, it uses the base buffer allocator. Example: instance size 512 and largest buffer
     * 600 take the base path; 400 takes the cyclic path.
     */
    private void l1c_alloc(NodeGraph memBankGraph) {
        List<AllocId> allocIds = findAllocIds(MemBankNames.L1_SDSPC);
        BufferDetails bufferDetails = getBufferDetailsList(allocIds);
        int vecsPerInstance = memoriesManager.memMapper.get(MemBankNames.L1_SDSPC).getInstanceSize();

        if (Provider.converterProvider.getConvQReluQAdvisor().lsbDecoding())
            l1c_alloc_lsb(memBankGraph);

        else if (bufferDetails.bufferMaxSize > vecsPerInstance)
            bufferAlloc(MemBankNames.L1_SDSPC, memBankGraph, new ArrayList<>(), true);
        else
            doubleBufferCyclicAlloc(MemBankNames.L1_SDSPC, memBankGraph, outGraph);


    }

    /**
     * Bias is ping-ponged on the physical A-side bank and then advances the A-side start, so the
     * main A-side allocation that follows starts after it.
     */
    private void l1a_bias_alloc(NodeGraph memBankGraph) {

        doubleBufferAlloc(MemBankNames.L1_SDSPA_BIAS, MemBankNames.L1_SDSPA, memBankGraph, outGraph,
                          false,
                          true);
    }

    /**
     * LSB decoding turns off instance separation, so ping and pong sit bufferMaxSize apart instead
     * of half the bank's instances apart. Neither branch advances the A-side start address.
     */
    private void l1a_alloc(NodeGraph memBankGraph) {
        if (Provider.converterProvider.getConvQReluQAdvisor().lsbDecoding())
            doubleBufferAlloc(MemBankNames.L1_SDSPA, MemBankNames.L1_SDSPA, memBankGraph,
                    outGraph, false, false);
        else
            doubleBufferAlloc(MemBankNames.L1_SDSPA, MemBankNames.L1_SDSPA, memBankGraph,
                          outGraph, true, false);
    }

    /**
     * memIncOverride is true, so the last stride of non-copy tensors becomes one instance;
     * startAddInc is false, so the psum bank start stays where it was.
     */
    private void l1psum_alloc(NodeGraph memBankGraph) {
        inplaceAlloc(MemBankNames.L1_SDSPC_PSUM, MemBankNames.L1_SDSPC_PSUM,
                     memBankGraph, outGraph, true, false);
    }

    /**
     * Used for both the in-place and the LUT virtual banks. Both read and advance the same A-side
     * start address, so whichever of the two runs second is placed after the first.
     */
    private void l1a_inplace_alloc(NodeGraph memBankGraph, MemBankNames memBankName) {

        // allocate the virtual mem-bank in place on the A-side buffer and move the bank start
        // address past it
        inplaceAlloc(memBankName, MemBankNames.L1_SDSPA,
                memBankGraph, outGraph, false, true);
        // replace the virtual mem-bank with the real mem-bank for all input descriptors of the
        // mem-bank nodes.
        virtualMemBankReplacement(memBankGraph, memBankName, MemBankNames.L1_SDSPA);


    }

    /**
     * Incremental placement on the VIRTUAL bank; no start address in this class is read or
     * changed.
     */
    private void virtual_alloc(NodeGraph memBankGraph) {
        incrementalBufferAlloc(MemBankNames.VIRTUAL, memBankGraph,
                               outGraph);
    }

    private void pipe_alloc(NodeGraph memBankGraph) {
        incrementalBufferAlloc(MemBankNames.PIPE, memBankGraph,
                outGraph);
    }


    /**
     * The base allocator fills freeAllocList with released allocations, and the L2 memory manager
     * is updated only when there is at least one.
     */
    private void l2_alloc(NodeGraph memBankGraph) {
        List<MemAlloc> freeAllocList = new ArrayList<>();
        bufferAlloc(MemBankNames.L2, memBankGraph, freeAllocList, true);
        if (freeAllocList.size() > 0) {
            updateL2MemoryManager(freeAllocList);
        }
    }


    /**
     * Allocate Nodes in place on the same memory: copies and convolutions each reuse their own
     * running address.
     *
     * @param virtualMemBankName  Virtual MemBank of interest currently been allocated on the same
     *                            expected physical.
     * @param physicalMemBankName physical MemBank the nodes are placed on
     * @param memBankGraph        sub-graph with nodes who want to be allocated on this
     *                            MemBankName
     * @param bigGraph            graph with all memory-types
     */
    private void inplaceAlloc(MemBankNames virtualMemBankName,
                              MemBankNames physicalMemBankName,
                              NodeGraph memBankGraph,
                              NodeGraph bigGraph,
                              boolean memIncOverride,
                              boolean startAddInc) {

        // Copy nodes (CopyTdb, CopyZpTdb) and all other nodes keep separate running addresses,
        // both starting at the bank start address. copiesAddr never changes, so every copy is
        // placed at the start. Each copy moves convAddr to just past its own vector size, and
        // non-copies are placed there without moving it. Example: start 0 and a copy of vector
        // size 40 put the copy at 0 and later non-copies at 40.
        List<AllocId> managedBufferTdbsUnsorted = findAllocIds(virtualMemBankName);
        BufferDetails bufferDetails = getBufferDetailsList(managedBufferTdbsUnsorted);

        int convAddr = phyMemBankStartAdd.get(physicalMemBankName);
        int copiesAddr = phyMemBankStartAdd.get(physicalMemBankName);

        Map<String, NodeDependencies> memBankDependenciesMap = new LinkedHashMap<>();

        // Separate previous-tag chains, because only allocations of the same kind share an address
        // and need a dependency on each other.
        String prevCopyTag = "";
        String prevConvTag = "";

        // Instance size of the physical bank, used only when the last stride is overridden.
        int vecsPerInstance = memoriesManager.memMapper.get(physicalMemBankName).getInstanceSize();

        int biggsetTensorSize = 0;
        // After the loop this holds the address of the last allocation.
        int addr = 0;
        // highest allocation address, used to advance the start address
        int maxAddr = 0;
        for (AllocId curAllocId : bufferDetails.allocIds) {

            TestOptions.getInstance().logger.debug(
                    "Trying Allocation for : MemBank=" + physicalMemBankName + ",Type="
                            + curAllocId.tdBox.getNodeType() + ",Tag=" + curAllocId.tdBox.getTag() + ",DataType="
                            + curAllocId.tensorType + ",Shape=" + curAllocId.getDesc(),
                    "ConvQrqMemAlloc.inplaceAlloc");

            String curAllocTag = curAllocId.tdBox.getTag();

            TensorDescriptor allocDesc = curAllocId.getDesc();
            Shape allocShape = allocDesc.getShape();
            // A new list is made so that overriding its last element does not change the shape's
            // own dimension distances.
            List<Integer> memInc = new ArrayList<>(allocShape.getDimDistances());

            boolean isCopyAllocation = (curAllocId.tdBox.getNodeType().equals(EtdType.CopyZpTdb.toString())
                    || curAllocId.tdBox.getNodeType().equals(EtdType.CopyTdb.toString()));

            TdBox bigGraphNode = (TdBox) bigGraph.getNodeByTag(curAllocTag);

            // A copy must be placed before any non-copy that should sit after it, since convAddr
            // only moves when a copy is placed.
            if (isCopyAllocation) {
                addr = copiesAddr;
                allocDesc.setBase(addr);
                int vecSize = getTensorVecSize(allocDesc);
                convAddr = copiesAddr + vecSize;
            } else {
                // With the override, the last dimension steps one whole instance per slice instead
                // of its packed distance.
                if (memIncOverride) {
                    memInc.set(memInc.size() - 1, vecsPerInstance);
                }
                addr = convAddr;
                allocDesc.setBase(addr);
            }

            allocDesc.setMeminc(memInc);

            TestOptions.getInstance().logger.debug(
                    "Alloc Result: MemBank=" + physicalMemBankName + ",Type="
                            + curAllocId.tdBox.getNodeType() + ",Tag=" + curAllocId.tdBox.getTag() + ",DataType="
                            + curAllocId.tensorType + ",Shape=" + curAllocId.getDesc().getShape().toString() + ",Addr="
                            + addr + ",memInc=" + memInc,
                    "ConvQrqMemAlloc.inplaceAlloc");


            // make sure the container tdb is loaded with the last configuration
            curAllocId.tdBox.calcInputs();

            // the matching descriptor of this TDB in the big graph
            TensorDescriptor bigTensorDesc = getDescOfAllocId(bigGraph, curAllocId);
            // The same base and strides are written into the full graph's descriptor, so both
            // graphs agree after allocation.
            bigTensorDesc.setBase(allocDesc.getBase());
            bigTensorDesc.setMeminc(memInc);

            // both the TDB in shared-memories and the local mem-box-graph will be loaded with the
            // values of big-Graph TDB values
            bigTensorDesc.setMemBankName(physicalMemBankName);
            // Recomputes the full-graph node's inputs after its descriptor changed, the same way
            // calcInputs was called on the subgraph node above.
            bigGraphNode.calcInputs();

            // Handle dependency
            int tensorSize = bigTensorDesc.shape.getTotalSize();
            if (tensorSize > biggsetTensorSize) {
                biggsetTensorSize = tensorSize;
            }
            maxAddr = Math.max(maxAddr, addr);
            Tuple2<List<String>, List<String>> relevantDependencies;
            relevantDependencies = new Tuple2<>(new ArrayList<>(), new ArrayList<>());
            // The new tensor reuses the address of the previous one in its chain, so readers of
            // the previous tensor must finish before writers of the new one.
            String prevTag = isCopyAllocation ? prevCopyTag : prevConvTag;
            if (!prevTag.isEmpty()) {
                relevantDependencies = getRelevantDependencies(memBankGraph, curAllocTag, prevTag);
                for (String waitTag : relevantDependencies.second) {
                    // Each waiting node gets its own NodeDependencies built from the full give
                    // list.
                    NodeDependencies nodeDeps = new NodeDependencies(relevantDependencies.first);
                    addDependencies(waitTag, nodeDeps);
                    memBankDependenciesMap.put(waitTag, nodeDeps);
                    writeToDepCsv(outGraph.getNodeByTag(waitTag).getNodeType(), waitTag, nodeDeps);
                }
            }
            if (isCopyAllocation) {
                prevCopyTag = curAllocTag;
            } else {
                prevConvTag = curAllocTag;
            }

            // One CSV row per allocation, including the give and wait lists (empty for the first
            // of each chain).
            writeToMemAllocCsv(physicalMemBankName, curAllocId.tdBox.getNodeType(), curAllocTag,
                               curAllocId.portName,
                               curAllocId.tensorType, curAllocId.getDesc().getShape(), addr,
                               memInc,
                               relevantDependencies.first.toString(),
                               relevantDependencies.second.toString());
        }


        // The next start is the highest allocation address plus the largest tensor size. Example:
        // highest at 64 and largest 128 give 192. The first free MemUnit of the bank is moved to the
        // same address so the memory manager agrees, which requires the free list to begin with a
        // MemUnit.
        if (startAddInc) {
            int nextStartAddress = maxAddr + biggsetTensorSize;
            phyMemBankStartAdd.put(physicalMemBankName, nextStartAddress);
            ((MemUnit)
                    memoriesManager.memMapper.get(physicalMemBankName).getMemState().getFree().get(0)).setStart(
                    nextStartAddress);
        }
        writeMemBankGraphWithDependencies(physicalMemBankName, memBankGraph, memBankDependenciesMap);
    }


    /**
     * Relabels only the mantissa of each in-port descriptor from the virtual bank to the physical
     * one; out-ports and exponents are left as they are, unlike
     * replaceVirtualMemBankToRealMemBank.
     */
    private void virtualMemBankReplacement(NodeGraph memBankGraph, MemBankNames virtualMemBankName,
                                           MemBankNames physicalMemBankName) {
        List<Node> memBankNodes = memBankGraph.nodes();
        for (Node memBAnkNode : memBankNodes) {
            TdBox tdbNode = (TdBox) memBAnkNode;
            for (String portName : tdbNode.getInPortsMap().keySet()) {
                TensorDescriptor nodeDesc = ((EtensorDescriptor) tdbNode.getPortData(portName)).getMant();
                if (nodeDesc.getMemBankName().equals(virtualMemBankName)) {
                    nodeDesc.setMemBankName(physicalMemBankName);
                }

            }
        }
    }


    /**
     * Ping-pong placement: consecutive allocations alternate between two slots, and each new one
     * depends on the previous user of its slot. Without instance separation the slots are start
     * and start + bufferMaxSize; example start 100 and size 64 give 100, 164, 100, 164. With
     * separation the slots are half the bank's instances apart; example 8 instances of 512 with
     * start 0 give 0, 2048, 0, and the last stride becomes one instance.
     */
    private void doubleBufferAlloc(MemBankNames virtualMemBankName,
                                   MemBankNames physicalMemBankName,
                                   NodeGraph memBankGraph,
                                   NodeGraph bigGraph,
                                   boolean instanceSeparation,
                                   boolean startAddInc) {
        List<AllocId> allocIds = findAllocIds(virtualMemBankName);
        BufferDetails bufferDetails = getBufferDetailsList(allocIds);

        // bufferMaxSize already includes the SIMD factor, and it serves as the extent of every
        // slot whatever the tensor's own size.
        int biggsetTensorSize = bufferDetails.bufferMaxSize;
        int bufferAddrOffset = phyMemBankStartAdd.get(physicalMemBankName);

        String prevPingTag = "";
        String prevPongTag = "";

        int internalInstanceOffset = 0;
        int instanceIdx = 0;
        int prevInstanceIdx = instanceIdx;

        int totalNofInstances = memoriesManager.memMapper.get(physicalMemBankName).getNofInstances();
        int vecsPerInstance = memoriesManager.memMapper.get(physicalMemBankName).getInstanceSize();

        int pingPong = 0; // ping is 0 and pong is 1
        // Half the instance count, so instanceIdx alternates between the lower and upper halves of
        // the bank.
        int instanceInc = totalNofInstances / 2;

        Map<String, NodeDependencies> memBankDependenciesMap = new LinkedHashMap<>();

        // Sentinels chosen so the first allocation sets both bounds; they are meaningless if the
        // list is empty.
        int minAddr = memoriesManager.memMapper.get(physicalMemBankName).getMemTotalSize();
        int maxAddr = 0;
        for (AllocId curAllocId : bufferDetails.allocIds) {

            TestOptions.getInstance().logger.debug(
                    "Trying Allocation for : MemBank=" + virtualMemBankName + ",Type="
                            + curAllocId.tdBox.getNodeType() + ",Tag=" + curAllocId.tdBox.getTag() + ",DataType="
                            + curAllocId.tensorType + ",Shape=" + curAllocId.getDesc(),
                    "ConvQrqMemAlloc.doubleBufferAlloc");

            String curAllocTag = curAllocId.tdBox.getTag();

            TensorDescriptor allocDesc = curAllocId.getDesc();
            Shape allocShape = allocDesc.getShape();
            List<Integer> memInc = new ArrayList<>(allocShape.getDimDistances());

            // allocated address
            int addr;
            if (instanceSeparation) {
                addr = bufferAddrOffset + (instanceIdx * vecsPerInstance) + internalInstanceOffset;
                memInc.set(memInc.size() - 1, vecsPerInstance);
            } else {
                // by default pingPong is 0 (meaning ping).
                addr = bufferAddrOffset + (pingPong * biggsetTensorSize) + internalInstanceOffset;
            }

            allocDesc.setBase(addr);
            allocDesc.setMeminc(memInc);

            TestOptions.getInstance().logger.debug(
                    "Alloc Result: MemBank=" + virtualMemBankName + ",Type="
                            + curAllocId.tdBox.getNodeType() + ",Tag=" + curAllocId.tdBox.getTag() + ",DataType="
                            + curAllocId.tensorType + ",Shape=" + curAllocId.getDesc().getShape().toString() +
                            ",Addr=" + addr + ",memInc=" + memInc,
                    "ConvQrqMemAlloc.doubleBufferAlloc");

            // force next edges sizes to be updated
            curAllocId.tdBox.calcInputs();

            TdBox bigGraphNode = (TdBox) bigGraph.getNodeByTag(curAllocTag);
            TensorDescriptor bigTensorDesc = getDescOfAllocId(bigGraph, curAllocId);
            bigTensorDesc.setBase(addr);
            bigTensorDesc.setMeminc(memInc);
            bigGraphNode.calcInputs();

            // Handle dependency
            Tuple2<List<String>, List<String>> relevantDependencies;
            relevantDependencies = new Tuple2<>(new ArrayList<>(), new ArrayList<>());
            // The slot's previous tag is chosen before pingPong flips below, so it is the tensor
            // last placed in the same slot.
            String prevTag = pingPong == 0 ? prevPingTag : prevPongTag;
            if (!prevTag.isEmpty()) {
                relevantDependencies = getRelevantDependencies(memBankGraph, curAllocTag, prevTag);
                for (String waitTag : relevantDependencies.second) {
                    NodeDependencies nodeDeps = new NodeDependencies(relevantDependencies.first);
                    addDependencies(waitTag, nodeDeps);
                    memBankDependenciesMap.put(waitTag, nodeDeps);
                    writeToDepCsv(outGraph.getNodeByTag(waitTag).getNodeType(), waitTag, nodeDeps);
                }
            }

            if (pingPong == 0) {
                prevPingTag = curAllocTag;
            } else {
                prevPongTag = curAllocTag;
            }

            // Both counters advance together, so instanceIdx and pingPong stay paired: ping uses
            // the lower half of the instances and pong the upper half.
            instanceIdx = Math.floorMod(instanceIdx + instanceInc, totalNofInstances);
            pingPong = Math.floorMod(pingPong + 1, 2); // pong to ping and vice-versa

            writeToMemAllocCsv(physicalMemBankName, curAllocId.tdBox.getNodeType(), curAllocTag,
                               curAllocId.portName,
                               curAllocId.tensorType, curAllocId.getDesc().getShape(), addr,
                               memInc,
                               relevantDependencies.first.toString(),
                               relevantDependencies.second.toString());

            minAddr = Math.min(minAddr, addr);
            // Each slot is treated as occupying bufferMaxSize vectors from its base.
            maxAddr = Math.max(maxAddr, addr + biggsetTensorSize - 1);

        }

        // The bank start moves forward by the span from the lowest to the highest used vector.
        // Example: start 100, slots at 100 and 164 with size 64 give 100 to 227, span 128, next
        // start 228. The first free MemUnit of the bank is moved to match, which requires the free
        // list to begin with a MemUnit. An empty allocation list is skipped because the bounds
        // would still be sentinels.
        if (startAddInc && bufferDetails.allocIds.size() > 0) {
            int usedSize = maxAddr - minAddr + 1;
            int nextStartAddress = phyMemBankStartAdd.get(physicalMemBankName) + usedSize;
            phyMemBankStartAdd.put(physicalMemBankName, nextStartAddress);
            ((MemUnit)
                    memoriesManager.memMapper.get(physicalMemBankName).getMemState().getFree().get(0)).setStart(
                    nextStartAddress);
        }

        // When the virtual and physical banks differ, descriptors in the subgraph are relabelled
        // to the physical bank after their addresses are set.
        if (!virtualMemBankName.equals(physicalMemBankName)) {
            replaceVirtualMemBankToRealMemBank(memBankGraph, virtualMemBankName, physicalMemBankName);
        }

        writeMemBankGraphWithDependencies(virtualMemBankName, memBankGraph, memBankDependenciesMap);

    }

    // cyclic allocation over the instances of the mem-bank
    public void doubleBufferCyclicAlloc(MemBankNames memBankName, NodeGraph memBankGraph, NodeGraph bigGraph) {
        List<AllocId> allocsList = findAllocIds(memBankName);
        BufferDetails bufferDetails = getBufferDetailsList(allocsList);

        int internalInstanceOffset = 0;
        int instanceIdx = 0;
        int prevInstanceIdx = instanceIdx;

        int totalNofInstances = memoriesManager.memMapper.get(memBankName).getNofInstances();
        int vecsPerInstance = memoriesManager.memMapper.get(memBankName).getInstanceSize();
        // Always true here, so every allocation's last stride becomes one instance.
        boolean nonContinous = true;
        int allocSizePerInstancePrevAlloc = 0;
        // the # of instances temporary buffers occupy
        int nofInstanceRequired = bufferDetails.bufferInstances;

        List<AllocId> totalAllocs = new ArrayList<>();
        Map<String, NodeDependencies> memBankDependenciesMap = new LinkedHashMap<>();

        for (AllocId curAllocId : allocsList) {
            TestOptions.getInstance().logger.debug(
                    "Trying Allocation for : MemBank=" + memBankName + ",Type="
                            + curAllocId.tdBox.getNodeType() + ",Tag=" + curAllocId.tdBox.getTag() + ",DataType="
                            + curAllocId.tensorType + ",Shape=" + curAllocId.getDesc(),
                    "ConvQrqMemAlloc.doubleBufferCyclicAlloc");
            String curAllocTag = curAllocId.tdBox.getTag();
            String portName = curAllocId.portName;
            TensorDescriptor desc = curAllocId.getDesc();
            Shape allocShape = desc.getShape();
            int nofDims = allocShape.getNumOfDim();

            // Size of one instance slice: all dimensions except the last, without the SIMD factor.
            int allocSizePerInstance = allocShape.getSubShape(0, nofDims - 1).getTotalSize();

            List<Integer> memInc = new ArrayList<>(allocShape.getDimDistances());
            if (nonContinous) {
                memInc.set(memInc.size() - 1, vecsPerInstance);
            }

            // Handle dependency
            Tuple2<List<String>, List<String>> relevantDependencies;
            // Init with empty but not null structs
            relevantDependencies = new Tuple2<>(new ArrayList<>(), new ArrayList<>());
            // curInstances, built by Calc.getSeries from instanceIdx and nofInstanceRequired, is
            // compared with the instances that each earlier allocation covers.
            List<Integer> curInstances = Calc.getSeries(instanceIdx, 1, nofInstanceRequired);
            AllocId sameInstanceAllocId = getFirstAllocIdWithSomeEqualInstances(curInstances, totalAllocs);

            if (sameInstanceAllocId != null) {
                TensorDescriptor prevAllocDesc = sameInstanceAllocId.getDesc();
                // Offset of the earlier allocation inside its instance. Example: base 1100,
                // instanceIdx 2, 512 per instance give 76; if it cannot be released yet and its
                // slice size is 30, the new offset is 106.
                internalInstanceOffset = prevAllocDesc.getBase() - instanceIdx * vecsPerInstance;
                // Release is judged at the current tag's sorted position from orderMap; if the
                // earlier buffer is still needed there, the new one is stacked after it.
                if (!canBeReleased(memBankGraph, sameInstanceAllocId, orderMap.get(curAllocTag))) {
                    Shape prevAllocShape = prevAllocDesc.getShape();
                    allocSizePerInstancePrevAlloc = prevAllocShape.getSubShape(0, prevAllocShape.getNumOfDim() - 1)
                            .getTotalSize();
                    internalInstanceOffset += allocSizePerInstancePrevAlloc;
                }
                relevantDependencies = getRelevantDependencies(memBankGraph, curAllocTag, sameInstanceAllocId.tdBox.getTag());
                for (String waitTag : relevantDependencies.second) {
                    NodeDependencies nodeDeps = new NodeDependencies(relevantDependencies.first);
                    addDependencies(waitTag, nodeDeps);
                    memBankDependenciesMap.put(waitTag, nodeDeps);
                    writeToDepCsv(outGraph.getNodeByTag(waitTag).getNodeType(), waitTag, nodeDeps);
                }
                // The matched allocation leaves the search list, and the current one is added
                // after placement, so the next overlap on these instances is checked against the
                // newest user.
                totalAllocs.remove(sameInstanceAllocId);
            }

            // If the slice would cross the end of the instance, the offset falls back to 0.
            // Example: offset 500 and size 30 end at 529, which is at least 512, so the offset
            // becomes 0.
            int internalInstanceEndAddr = internalInstanceOffset + allocSizePerInstance - 1;
            if (internalInstanceEndAddr >= vecsPerInstance) {
                internalInstanceOffset = 0;
            }
            int addr = (instanceIdx * vecsPerInstance) + internalInstanceOffset;

            desc.setBase(addr);
            desc.setMeminc(memInc);

            TestOptions.getInstance().logger.debug(
                    "Alloc Result: MemBank=" + memBankName + ",Type="
                            + curAllocId.tdBox.getNodeType() + ",Tag=" + curAllocId.tdBox.getTag() + ",DataType="
                            + curAllocId.tensorType + ",Shape=" + curAllocId.getDesc().getShape().toString() +
                            ",Addr=" + addr + ",memInc=" + memInc, "ConvQrqMemAlloc.doubleBufferCyclicAlloc");

            curAllocId.tdBox.calcInputs();
            totalAllocs.add(curAllocId);

            TdBox bigGraphNode = (TdBox) bigGraph.getNodeByTag(curAllocTag);
            TensorDescriptor bigTensorDesc = getDescOfAllocId(bigGraph, curAllocId);

            bigTensorDesc.setBase(addr);
            bigTensorDesc.setMeminc(memInc);
            bigGraphNode.calcInputs();

            // Example: 8 instances and 3 required give start instances 0, 3, 0, since a start at 6
            // would run past the last instance.
            instanceIdx = Math.floorMod(instanceIdx + nofInstanceRequired, totalNofInstances);
            // The wrap and this check together keep a run from straddling the last instance.
            if (instanceIdx + nofInstanceRequired > totalNofInstances) {
                instanceIdx = 0;
            }


            writeToMemAllocCsv(memBankName, curAllocId.tdBox.getNodeType(), curAllocTag,
                               portName,
                               curAllocId.tensorType, curAllocId.getDesc().getShape(), addr,
                               memInc,
                               relevantDependencies.first.toString(),
                               relevantDependencies.second.toString());

        }

        writeMemBankGraphWithDependencies(memBankName, memBankGraph, memBankDependenciesMap);
    }


    // ping-pong allocation over the free part of the bank; a buffer that can't be released yet
    // is skipped over
    private void doubleBufferCyclicLynxAlloc(MemBankNames virtualMemBankName,
                                             MemBankNames physicalMemBankName,
                                             NodeGraph memBankGraph,
                                             NodeGraph bigGraph,
                                             boolean instanceSeparation,
                                             boolean startAddInc) {
        List<AllocId> allocIds = findAllocIds(virtualMemBankName);
        BufferDetails bufferDetails = getBufferDetailsList(allocIds);

        int biggsetTensorSize = bufferDetails.bufferMaxSize;
        int bufferAddrOffset = phyMemBankStartAdd.get(physicalMemBankName);

        int totalMemorySize = memoriesManager.memMapper.get(physicalMemBankName).getMemTotalSize();
        // Free space is measured from the current start address to the end of the bank.
        int totalSizeFree = totalMemorySize - bufferAddrOffset;

        String prevPingTag = "";
        String prevPongTag = "";

        int pingPong = 0; // ping is 0 and pong is 1

        Map<String, NodeDependencies> memBankDependenciesMap = new LinkedHashMap<>();

        int minAddr = memoriesManager.memMapper.get(physicalMemBankName).getMemTotalSize();
        int maxAddr = 0;

        AllocId prevAllocIdPing = null;
        AllocId prevAllocIdPong = null;

        for (AllocId curAllocId : bufferDetails.allocIds) {

            TestOptions.getInstance().logger.debug(
                    "Trying Allocation for : MemBank=" + virtualMemBankName + ",Type="
                            + curAllocId.tdBox.getNodeType() + ",Tag=" + curAllocId.tdBox.getTag() + ",DataType="
                            + curAllocId.tensorType + ",Shape=" + curAllocId.getDesc(),
                    "ConvQrqMemAlloc.doubleBufferAlloc");

            String curAllocTag = curAllocId.tdBox.getTag();

            TensorDescriptor allocDesc = curAllocId.getDesc();
            Shape allocShape = allocDesc.getShape();
            List<Integer> memInc = new ArrayList<>(allocShape.getDimDistances());

            // allocated address
            int addr;
            // The previous allocation of the current region decides the address; null means this
            // region has not been used yet.
            AllocId curPrevAllocId = (pingPong == 0) ? prevAllocIdPing : prevAllocIdPong;
            if (curPrevAllocId != null) {
                if (!canBeReleased(memBankGraph, curPrevAllocId, orderMap.get(curAllocTag))) {
                    addr = curPrevAllocId.getDesc().getBase() + biggsetTensorSize;
                } else {
                    addr = curPrevAllocId.getDesc().getBase();
                }
            } else {
                int pingPongJump = totalSizeFree / 2;
                addr = bufferAddrOffset + (pingPong * pingPongJump);
            }

            // The tensor's total size with no SIMD factor is used for this bounds check. If the
            // tensor would run past the bank end, the region flips and the other region's previous
            // base is reused; the flip is undone by the toggle below, so the next allocation goes
            // back to the region it would have used.
            int lastAddr = addr + allocShape.getTotalSize() - 1;
            if (lastAddr >= totalMemorySize) {
                pingPong = Math.floorMod(pingPong + 1, 2);
                curPrevAllocId = (pingPong == 0) ? prevAllocIdPing : prevAllocIdPong;
                addr = curPrevAllocId.getDesc().getBase();
            }

            allocDesc.setBase(addr);
            allocDesc.setMeminc(memInc);

            TestOptions.getInstance().logger.debug(
                    "Alloc Result: MemBank=" + virtualMemBankName + ",Type="
                            + curAllocId.tdBox.getNodeType() + ",Tag=" + curAllocId.tdBox.getTag() + ",DataType="
                            + curAllocId.tensorType + ",Shape=" + curAllocId.getDesc().getShape().toString() +
                            ",Addr=" + addr + ",memInc=" + memInc,
                    "ConvQrqMemAlloc.doubleBufferAlloc");

            // force next edges sizes to be updated
            curAllocId.tdBox.calcInputs();

            TdBox bigGraphNode = (TdBox) bigGraph.getNodeByTag(curAllocTag);
            TensorDescriptor bigTensorDesc = getDescOfAllocId(bigGraph, curAllocId);
            bigTensorDesc.setBase(addr);
            bigTensorDesc.setMeminc(memInc);
            bigGraphNode.calcInputs();

            // Handle dependency
            Tuple2<List<String>, List<String>> relevantDependencies;
            relevantDependencies = new Tuple2<>(new ArrayList<>(), new ArrayList<>());
            // pingPong here already reflects any flip made by the bounds check, so the dependency
            // is taken against the region actually used.
            String prevTag = pingPong == 0 ? prevPingTag : prevPongTag;
            if (!prevTag.isEmpty()) {
                relevantDependencies = getRelevantDependencies(memBankGraph, curAllocTag, prevTag);
                for (String waitTag : relevantDependencies.second) {
                    NodeDependencies nodeDeps = new NodeDependencies(relevantDependencies.first);
                    addDependencies(waitTag, nodeDeps);
                    memBankDependenciesMap.put(waitTag, nodeDeps);
                    writeToDepCsv(outGraph.getNodeByTag(waitTag).getNodeType(), waitTag, nodeDeps);
                }
            }

            // Both the tag and the AllocId are kept per region; the AllocId is needed for its base
            // address and release check.
            if (pingPong == 0) {
                prevPingTag = curAllocTag;
                prevAllocIdPing = curAllocId;
            } else {
                prevPongTag = curAllocTag;
                prevAllocIdPong = curAllocId;
            }

            pingPong = Math.floorMod(pingPong + 1, 2); // pong to ping and vice versa

            writeToMemAllocCsv(physicalMemBankName, curAllocId.tdBox.getNodeType(), curAllocTag,
                               curAllocId.portName, curAllocId.tensorType, curAllocId.getDesc().getShape(),
                               addr, memInc, relevantDependencies.first.toString(),
                               relevantDependencies.second.toString());

            minAddr = Math.min(minAddr, addr);
            maxAddr = Math.max(maxAddr, addr + biggsetTensorSize - 1);

        }

        // Same start-address advance as in doubleBufferAlloc, including moving the first free
        // MemUnit and skipping an empty list.
        if (startAddInc && bufferDetails.allocIds.size() > 0) {
            int usedSize = maxAddr - minAddr + 1;
            int nextStartAddress = phyMemBankStartAdd.get(physicalMemBankName) + usedSize;
            phyMemBankStartAdd.put(physicalMemBankName, nextStartAddress);
            ((MemUnit)
                    memoriesManager.memMapper.get(physicalMemBankName).getMemState().getFree().get(0)).setStart(
                    nextStartAddress);
        }

        if (!virtualMemBankName.equals(physicalMemBankName)) {
            replaceVirtualMemBankToRealMemBank(memBankGraph, virtualMemBankName, physicalMemBankName);
        }

        writeMemBankGraphWithDependencies(virtualMemBankName, memBankGraph, memBankDependenciesMap);

    }

    /**
     * Finds ordering constraints needed before newNodeTag may overwrite the buffer last used by
     * oldTag. Children are the real-engine children of oldTag reached through its first out-port;
     * ancestors are the real-engine ancestors of newNodeTag. A child that is not newNodeTag and
     * has no graph dependency with the new node is paired with each ancestor later in sorted
     * order. The child goes into the first list (give) and the ancestor into the second (wait).
     * Example: child at position 5 and ancestor at 7 form a pair; an ancestor at 3 does not.
     */
    public Tuple2<List<String>, List<String>> getRelevantDependencies(NodeGraph memBankGraph, String newNodeTag,
                                                                      String oldTag) {
        Set<String> giveTagsSet = new LinkedHashSet<>();
        Set<String> waitTagsSet = new LinkedHashSet<>();

        List<String> realEngAncestors = AllocationExecution.getAllRealEnginesAncestors(memBankGraph, newNodeTag);

        // Only the first out-edge's source port is used, and get(0) assumes oldTag has at least
        // one out-edge in memBankGraph.
        String oldTagOutPortName = memBankGraph.getOutEdges(memBankGraph.getNodeByTag(oldTag)).get(0).getSrcPort();
        List<String> realEngChildrenTags =
                AllocationExecution.getAllRealEnginesChildren(memBankGraph, oldTag, oldTagOutPortName);

        Node newAllocNode = memBankGraph.getNodeByTag(newNodeTag);

        for (String realEngChildTag : realEngChildrenTags) {
            if (!realEngChildTag.equals(newNodeTag)) {
                Node realEngNode = memBankGraph.getNodeByTag(realEngChildTag);
                // The pair is skipped when the child and the new node are already connected in the
                // graph, as isGraphDependant reports for them.
                if (!memBankGraph.isGraphDependant(realEngNode, newAllocNode)) {
                    for (String realEngAncestor : realEngAncestors) {
                        // Both tags are looked up in orderMap, so every child and ancestor must
                        // have a sorted position or unboxing the lookup fails.
                        if (orderMap.get(realEngChildTag) < orderMap.get(realEngAncestor)) {
                            giveTagsSet.add(realEngChildTag);
                            waitTagsSet.add(realEngAncestor);
                        }
                    }
                }
            }
        }

        // The sets drop duplicates while keeping first-seen order, and the lists are empty when no
        // pair was found.
        List<String> giveTagsList = new ArrayList<>();
        List<String> waitTagsList = new ArrayList<>();

        if (!giveTagsSet.isEmpty())
            giveTagsList.addAll(giveTagsSet);
        if (!waitTagsSet.isEmpty())
            waitTagsList.addAll(waitTagsSet);

        return new Tuple2<>(giveTagsList, waitTagsList);
    }


    /**
     * Summarises a set of allocations: all of them are kept, and the largest required size and
     * instance count are recorded. The bank fields and bufferId are overwritten on every pass, so
     * they end up describing the last allocation's bank.
     */
    public BufferDetails getBufferDetailsList(List<AllocId> unsortedAllocIds) {

        BufferDetails bufferDetails = new BufferDetails();

        for (AllocId allocId : unsortedAllocIds) {
            bufferDetails.allocIds.add(allocId);
            TensorDescriptor descriptor = allocId.getDesc();
            MemBankNames memBank = descriptor.getMemBankName();
            bufferDetails.bufferId = memBank.toString();   // the mem-bank name serves as the buffer id

            if (memBank.equals(MemBankNames.L1_SDSPC)) {    // double buffer & cyclic for the C-side buffer
                bufferDetails.doubleBuffer = true;
                bufferDetails.cyclic = true;
                bufferDetails.memoryType = MemoryType.non_continuous;
            } else if (memBank.equals(MemBankNames.L1_SDSPA)) {   // double buffer, not cyclic, for the A-side buffer
                bufferDetails.doubleBuffer = true;
                bufferDetails.cyclic = false;
                bufferDetails.memoryType = MemoryType.non_continuous;
            } else if (memBank.equals(MemBankNames.L1_SDSPC_PSUM)) {
                bufferDetails.doubleBuffer = false;
                bufferDetails.cyclic = false;
                bufferDetails.memoryType = MemoryType.non_continuous;
            } else {
                bufferDetails.doubleBuffer = false;
                bufferDetails.cyclic = false;
                bufferDetails.memoryType = MemoryType.continuous;
            }

            // The SIMD width is divided by how many elements of this bit width fit in 256 bits,
            // using integer division. Example: simd 64 and 8 bits give 64 / 32 = 2.
            int simdFactor = descriptor.getSimd() / (256 / descriptor.getBits());

            int requiredSize;
            int nofInstances;
            if (bufferDetails.memoryType.equals(MemoryType.non_continuous)) {
                int requiredNofDims = descriptor.getNofDim();

                // With LSB decoding every dimension counts toward the size; otherwise the last
                // dimension is left out because it is the instance count.
                int requiredSizeNofDims =
                Provider.converterProvider.getConvQReluQAdvisor().lsbDecoding() ? requiredNofDims : requiredNofDims - 1;

                // size of elements in allocation
                requiredSize = simdFactor * descriptor.getShape().getSubShape(0, requiredSizeNofDims).getTotalSize();

                // Example: shape with last dimension 4 gives 4 instances, and with factor 2 and
                // other dimensions totalling 30 the size is 60.
                nofInstances = descriptor.getShape().getDimSizes(requiredNofDims - 1);
            }
            else {
                // Continuous banks count the whole tensor in one piece and a single instance.
                requiredSize = simdFactor * descriptor.getShape().getTotalSize();
                nofInstances = 1;
            }

            // find maximum requested size
            if (requiredSize > bufferDetails.bufferMaxSize) {
                bufferDetails.bufferMaxSize = requiredSize;
            }
            if (nofInstances > bufferDetails.bufferInstances) {
                bufferDetails.bufferInstances = nofInstances;
            }
        }

        return bufferDetails;
    }


    /**
     * Returns the first allocation, in list order, whose covered instances share at least one
     * index with the given list, or null when none do or the list is empty.
     */
    protected AllocId getFirstAllocIdWithSomeEqualInstances(List<Integer> instances, List<AllocId> listToSearch) {
        int listSize = listToSearch.size();
        for (int i = 0; i < listSize; i++) {
            AllocId allocId = listToSearch.get(i);
            List<Integer> curInstances = findInstanceIndicesOfAllocId(allocId);
            for (Integer curInstanceIdx : curInstances) {
                if (instances.contains(curInstanceIdx)) {
                    return allocId;
                }
            }
        }
        return null;
    }

    /**
     * Each slice of the last dimension starts at base + i times the last stride, and integer
     * division by the bank's instance size gives its instance. Example: base 76, last stride 512,
     * instance size 512 and 3 slices give 0, 1, 2.
     */
    public List<Integer> findInstanceIndicesOfAllocId(AllocId allocId) {
        List<Integer> curInstancesIndices = new ArrayList<>();
        Shape shape = allocId.getDesc().getShape();
        int nofDims = shape.getNumOfDim();
        int nofInstances = shape.getDimSizes(nofDims - 1);
        for (int i = 0; i < nofInstances; i++) {
            int instanceStartAddr = allocId.getDesc().getBase() +
                    i * allocId.getDesc().getMeminc().get(nofDims - 1);
            // The instance size comes from the descriptor's own bank, so the bank name must
            // already be set on the descriptor.
            int instanceSize = memoriesManager.memMapper.get(allocId.getDesc().getMemBankName()).getInstanceSize();
            int curInstanceIndex = instanceStartAddr / instanceSize;
            curInstancesIndices.add(curInstanceIndex);
        }
        return curInstancesIndices;
    }

    /**
     * Relabels the mantissa bank of every in-port and out-port descriptor of every subgraph node
     * from the virtual bank to the physical one; descriptors in other banks and the exponents are
     * left unchanged.
     */
    public void replaceVirtualMemBankToRealMemBank(NodeGraph memBankGraph, MemBankNames virtualMemBank,
                                                   MemBankNames physicalMemBank) {
        for (Node node : memBankGraph.getNodesSet()) {
            TdBox tdBox = (TdBox) node;
            for (EtensorDescriptor curDesc : tdBox.getInPortsMap().values()) {
                if (curDesc.getMant().getMemBankName().equals(virtualMemBank)) {
                    curDesc.getMant().setMemBankName(physicalMemBank);
                }
            }
            for (EtensorDescriptor curDesc : tdBox.getOutPortsMap().values()) {
                if (curDesc.getMant().getMemBankName().equals(virtualMemBank)) {
                    curDesc.getMant().setMemBankName(physicalMemBank);
                }
            }

        }
    }

}
