/*
 * Assigns memory (a base address and per-dimension increments) to the mantissa and exponent
 * tensors of node out ports. It also records wait/give dependencies between nodes whose buffers
 * end up sharing memory. exec orders the nodes with data holders right after their parent, pairs
 * neighbor alloc ids that must share one block, and gathers the largest buffer sizes per buffer
 * type. It then walks the nodes: each out port either takes over an existing MemTask or gets fresh
 * memory, descriptors are propagated into connected ports, and inputs whose consumers have all
 * been visited are freed. curBufferType is set per allocation and read by every allocation helper.
 */
package converter.stages.sb2tdb;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.EtdType;
import dsp.common.enums.EtensorType;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.AppendTdb;
import dsp.etdmodel.boxes.UniteTdb;
import dsp.etdmodel.general.NodeDependencies;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.general.TensorType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import belberen.AllocId;
import belberen.MemTask;
import belberen.MemTaskManager;
import belberen.MemUnit;
import belberen.MemoriesManager;
import belberen.TdAllocOption;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.basic.NodeGraphReplica;

/**
 * Holds the state of one run: one MemTaskManager per memory bank, the registered alloc ids with
 * their consumers, and the dependency map handed back to callers. Nothing in this class clears
 * that state, so a second exec would start from the first run's tasks and dependencies.
 */
public class TdbBelbeRenL1 {

    /**
     * Keyed by the tag of the waiting node; each value holds the tags of the nodes it must wait
     * for. Entries are replaced by extended copies rather than changed in place, and every path
     * that adds a pair first skips pairs already ordered by a graph path.
     */
    public Map<String, NodeDependencies> dependenciesMap;
    /**
     * Every lookup and annotation in this class works on this graph, and exec returns it.
     */
    public NodeGraphReplica outGraph;
    public MemoriesManager memoriesManager;
    /**
     * Buffer type of the allocation in progress. applyAlloc sets it before calling setAllocation2,
     * and setMemAlloc, belbeRen, checkForPrevMemReuse and replaceMemTask read it instead of taking
     * it as an argument.
     */
    private BufferType curBufferType;
    /**
     * Nodes already visited by execution; the value stored is always true, so only the presence of
     * a key matters to isPortCanBeReleased.
     */
    private Map<Node, Boolean> nodeCanBeReleased;
    /**
     * One manager per memory bank, created lazily by setAllocation2 the first time a bank is used.
     */
    private Map<MemBankNames, MemTaskManager> memTaskManager;
    /**
     * Marks each (edge, tensor type) pair whose allocation applyAlloc has completed.
     */
    private Map<Tuple2<EdgeInfo, TensorType>, Boolean> edgesAllocated;
    /**
     * When true, setAllocation2 also searches for memory reuse on buffer types other than L2toPsum
     * that are not double buffered.
     */
    private boolean releaseWhenYouCanFlag = false;
    /**
     * Reuse and release policy per buffer type, filled by getDefaultAllocProp.
     */
    Map<BufferType, AllocationProperties> allocPropMap;
    NeighborsManager neighborsManager;
    /**
     * Alloc ids registered so far, unique by source tag, port and tensor type.
     */
    List<AllocId> allocIds;
    /**
     * Forward and reverse maps between an alloc id and the nodes that read it.
     * releaseEdgesIfPossible uses the reverse map to find what a just-visited node has consumed.
     */
    Map<AllocId, List<TdBox>> allocIdToConsumers;
    Map<TdBox, List<AllocId>> consumerToAllocIds;
    /**
     * Largest H*W instance size and largest instance count per buffer type, collected by
     * initBufferParams. setMemAlloc and replaceMemTask size 3-D mantissa buffers of L2toC, CtoPsum
     * and CtoA to these maxima.
     */
    Map<BufferType, BufferSettings> bufferMaxSizeMap;

    public TdbBelbeRenL1(NodeGraph inGraph, MemoriesManager memoriesManager) {
        // The replica is the graph that gets annotated and that exec returns.
        this.outGraph = new NodeGraphReplica(inGraph);
        this.dependenciesMap = new LinkedHashMap<>();
        this.memoriesManager = memoriesManager;
        this.nodeCanBeReleased = new LinkedHashMap<>();
        this.memTaskManager = new LinkedHashMap<>();
        this.edgesAllocated = new LinkedHashMap<>();
        this.allocPropMap = getDefaultAllocProp();
        this.allocIds = new ArrayList<>();
        this.allocIdToConsumers = new LinkedHashMap<>();
        this.consumerToAllocIds = new LinkedHashMap<>();
        this.neighborsManager = new NeighborsManager();
        this.bufferMaxSizeMap = new LinkedHashMap<>();
    }

    /**
     * Returns the field itself rather than a copy, so it holds every dependency only after exec
     * has finished.
     */
    public Map<String, NodeDependencies> getDependencyList() {
        return dependenciesMap;
    }

    public NodeGraph exec() {
        TestOptions.getInstance().logger.info("Starting TdbBelbeRenL1");
        TestOptions.getInstance().logger.debug("AllocIds Required:");
        // The order of this list becomes the order in which execution allocates and frees memory.
        // Reuse can only pick tasks allocated earlier in this sequence.
        List<Node> nodesPreSort = outGraph.getNodesDfsLogicSorted();
        // each DataHolderTdb is placed right after its parent node
        List<Node> nodes = sortDataHolders(nodesPreSort);
        // Neighbor pairs must exist before any allocation, because belbeRen places a whole
        // neighbor group when the first member is reached.
        findNeighborAllocs(nodes);
        // Scans every node before any allocation, so bufferMaxSizeMap holds the maxima of the
        // whole graph when setMemAlloc reads them.
        initBufferParams(nodes);
        execution(nodes);
        // Only asserts in debug mode and leaves the graph unchanged.
        checkLoops();
        return outGraph;
    }

    /**
     * Each data holder is placed right after its first ancestor, which may come later in the input
     * list.
     */
    private List<Node> sortDataHolders(List<Node> nodes) {
        // Groups each data holder under its first ancestor. Every other node gets an empty list,
        // so the lookup in the second pass finds a list for each non-data-holder. Example: input
        // [A, DH (parent B), B, C] gives [A, B, DH, C].
        Map<Node, List<Node>> dhMapper = new LinkedHashMap<>();
        for (Node curNode : nodes) {
            if (curNode.getNodeType().equals(EtdType.DataHolderTdb.toString())) {
                // Every data holder must have at least one ancestor, or this lookup has no element
                // to return.
                Node father = outGraph.getAncestors(curNode).get(0);
                if (dhMapper.containsKey(father)) {
                    List<Node> curDhList = dhMapper.get(father);
                    curDhList.add(curNode);
                    dhMapper.put(father, curDhList);
                } else {
                    dhMapper.put(father, new ArrayList<>(Arrays.asList(curNode)));
                }
            } else {
                dhMapper.putIfAbsent(curNode, new ArrayList<>());
            }
        }

        // Emits the non-data-holders in input order, each followed by its data holders. Data
        // holders are only emitted through their parent's list, never at their own position.
        List<Node> outList = new ArrayList<>();
        for (Node node : nodes) {
            if (!node.getNodeType().equals(EtdType.DataHolderTdb.toString())) {
                outList.add(node);
                outList.addAll(dhMapper.get(node));
            }
        }

        return outList;
    }

    /**
     * Mirrors the walk of setAllocId over out ports and alloc ids, but without allocating. For
     * each mantissa alloc id with a 3-D shape and buffer type L2toC, CtoPsum or CtoA, dims 0 and 1
     * give the instance size and dim 2 the instance count, and the maximum of each is kept per
     * type. Example: L2toC shapes (8,8,4) then (16,16,2) give BufferSettings(64, 4), which becomes
     * (256, 4). Every out port needs at least one out edge, because the first edge stands for the
     * port.
     */
    public void initBufferParams(List<Node> nodes) {
        for (Node node : nodes) {
            TdBox srcTdBox = (TdBox) node;
            for (Map.Entry<String, EtensorDescriptor> entry : srcTdBox.getOutPortsMap().entrySet()) {
                List<EdgeInfo> outEdges = outGraph.getOutEdgesByPortName(srcTdBox, entry.getKey());
                EdgeInfo edge = outEdges.get(0);
                String srcPortName = edge.getSrcPort();
                List<TensorType> tensorTypes = Arrays.asList(TensorType.Mant, TensorType.Exp);
                for (TensorType tensorType : tensorTypes) {
                    List<AllocId> curAllocIds = new ArrayList<>();
                    AllocId allocId = new AllocId(srcTdBox, srcPortName, tensorType, edge);
                    TestOptions.getInstance().logger.debug("Allocation Triggered by: tag=" + srcTdBox.getTag() + ",type=" + srcTdBox.getNodeType() + ",tensorType=" + tensorType.toString(), "TdbBelbeRenL1.initBufferParams");
                    getAllocsOfPort(allocId, curAllocIds);
                    for (AllocId curAllocId : curAllocIds) {
                        // The buffer type comes from the port's first edge, not from the alloc
                        // id's edge, so every alloc id found through this port is counted under
                        // the same type.
                        BufferType bufferType = getBufferType(edge, tensorType);
                        Shape mantShape = curAllocId.tdBox.getPortData(curAllocId.port).getMant().getShape();
                        if (tensorType.equals(TensorType.Mant) && (bufferType.equals(BufferType.L2toC) || bufferType.equals(BufferType.CtoPsum) || bufferType.equals(BufferType.CtoA)) && mantShape.getNumOfDim() == 3) {
                            int instanceSize = mantShape.getDimSizes(0) * mantShape.getDimSizes(1);
                            int nofInsances = mantShape.getDimSizes(2);
                            if (!bufferMaxSizeMap.containsKey(bufferType)) {
                                bufferMaxSizeMap.put(bufferType, new BufferSettings(instanceSize, nofInsances));
                            } else {
                                int maxInstanceSize = Math.max(instanceSize, bufferMaxSizeMap.get(bufferType).instanceSize);
                                int maxNofInstances = Math.max(nofInsances, bufferMaxSizeMap.get(bufferType).nofInstances);
                                bufferMaxSizeMap.put(bufferType, new BufferSettings(maxInstanceSize, maxNofInstances));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Visits nodes in the given order. It first allocates the node's outputs, then marks the node
     * visited, then frees the inputs it consumed. Because outputs are placed while the node's
     * inputs are still held, they can land on an input's memory only through the reuse paths of
     * setAllocation2, not through this release.
     */
    public NodeGraph execution(List<Node> sortedNodes) {
        for (Node node : sortedNodes) {
            setAllocId(node);
            TdBox tdBox = (TdBox) node;
            nodeCanBeReleased.put(tdBox, true);
            tryToReleaseInEdges(tdBox);
        }
        return outGraph;
    }

    /**
     * For each out port and both tensor types, expands the port into the alloc ids that really
     * need memory, which may lie downstream through non-engine nodes, and registers each one. The
     * first out edge stands for the port, so every out port must have one.
     */
    private void setAllocId(Node node) {
        TdBox srcTdBox = (TdBox) node;
        // registers and allocates every alloc id required by the out ports of the node
        for (Map.Entry<String, EtensorDescriptor> entry : srcTdBox.getOutPortsMap().entrySet()) {
            List<EdgeInfo> outEdges = outGraph.getOutEdgesByPortName(srcTdBox, entry.getKey());
            EdgeInfo edge = outEdges.get(0);
            String srcPortName = edge.getSrcPort();
            List<TensorType> tensorTypes = Arrays.asList(TensorType.Mant, TensorType.Exp);
            for (TensorType tensorType : tensorTypes) {
                List<AllocId> curAllocIds = new ArrayList<>();
                AllocId allocId = new AllocId(srcTdBox, srcPortName, tensorType, edge);
                TestOptions.getInstance().logger.debug("Allocation Triggered by: tag=" + srcTdBox.getTag() + ",type=" + srcTdBox.getNodeType() + ",tensorType=" + tensorType.toString(), "TdbBelbeRenL1.setAllocId");
                getAllocsOfPort(allocId, curAllocIds);
                for (AllocId curAllocId : curAllocIds) {
                    addAllocId(curAllocId);
                }
            }
        }

    }

    /**
     * Skips an alloc id whose source tag, port and tensor type match one already registered, so a
     * port reached from several upstream ports is allocated only once. Otherwise it registers the
     * id, records its consumers in both maps and allocates it at once.
     */
    private void addAllocId(AllocId allocId) {
        for (AllocId pastAllocId : allocIds) {
            // Matching uses the tag, port and tensor type but not the edge, so the first alloc id
            // seen for a port is the one kept.
            if (pastAllocId.tdBox.getTag().equals(allocId.tdBox.getTag()) && pastAllocId.port.equals(allocId.port) && pastAllocId.tensorType == allocId.tensorType) {
                return;
            }
        }
        allocIds.add(allocId);
        List<TdBox> conmsumers = new ArrayList<>();
        // Consumers are the real engines or data holders that end up reading this port, found
        // through bypass and non-engine nodes by getAllConsumersOfOutPort.
        getAllConsumersOfOutPort(allocId.tdBox, allocId.port, conmsumers);
        allocIdToConsumers.put(allocId, conmsumers);
        TestOptions.getInstance().logger.debug(allocId);
        for (TdBox consumer : conmsumers) {
            List<AllocId> curList = new ArrayList<>();
            if (consumerToAllocIds.containsKey(consumer)) {
                curList = consumerToAllocIds.get(consumer);
            }
            curList.add(allocId);
            consumerToAllocIds.put(consumer, curList);
        }
        applyAlloc(allocId);
    }

    /**
     * Allocates one alloc id and then propagates the resulting descriptor through the graph. A
     * descriptor that already has a base is left as it is; such a base can come from an earlier
     * propagation step that copied another allocation onto this port.
     */
    private void applyAlloc(AllocId allocId) {
        TdBox srcTdBox = allocId.tdBox;
        String srcPortName = allocId.port;
        EdgeInfo edge = allocId.edgeInfo;
        TdBox dstTdBox = (TdBox) outGraph.getDstNode(edge);
        String dstPortName = edge.getDstPort();
        EtensorDescriptor etensorDescriptor = srcTdBox.getPortData(srcPortName);
        TensorType tensorType = allocId.tensorType;
        TensorDescriptor srcDesc = etensorDescriptor.getMant();
        if (tensorType.equals(TensorType.Exp)) {
            srcDesc = etensorDescriptor.getExp();
        }
        // Returning here also skips the failure assertion and the propagation.
        if (srcDesc.getBase() != null) {
            return;
        }

        boolean successMant = false;
        // The tensor id names only the destination of the alloc id's own edge; any other out edges
        // of the port are not recorded in it.
        TensorId tensorId = getTensorId(srcTdBox, srcPortName, dstTdBox, dstPortName, tensorType);
        // Must be set before setAllocation2, which, like the helpers it calls, reads curBufferType
        // instead of taking a parameter.
        curBufferType = getBufferType(edge, tensorType);
        successMant = setAllocation2(tensorId);

        // On failure, the tasks currently held in the bank are logged before the assertion, so the
        // dump shows what occupies the memory.
        if (!successMant) {
            String lineSep = System.lineSeparator();
            String taskManagerStateStr = "could not find memory, printing memory state of MemBank=" + allocId.getMemBank() + lineSep;
            for (MemTask memTask : memTaskManager.get(allocId.getMemBank()).tasks) {
                taskManagerStateStr += "tag=" + memTask.getTdBox().getTag() + ",type=" + memTask.getTdBox().getNodeType() + ",memUnits=" + memTask.getMemUnitList() + lineSep;
            }
            TestOptions.getInstance().logger.info(taskManagerStateStr);
        }
        TestOptions.getInstance().assertion(successMant, "could not find memory for: type=" + srcTdBox.getNodeType() + ",tensorId=" + tensorId);
        edgesAllocated.put(new Tuple2<>(edge, tensorType), true);
        // Propagation runs only after a successful allocation and carries the new base and
        // increments into the connected ports.
        specialActionsAfterAlloc(srcTdBox, srcPortName, dstTdBox, dstPortName);
    }


    /**
     * Decides whether this port and tensor type need memory of their own. The answer is no for the
     * exponent of an FXP tensor, a NONE bank, a descriptor whose base is already set, or a bypass
     * output of any node except AttachTdb. Once those tests pass, the exponent of a StartTdb in
     * the VIRTUAL bank always needs memory, and checPortAllocation decides every other case.
     * Example: an FXP port asked for Exp returns false before its exponent descriptor is read.
     */
    public boolean isAllocationRequired(TdBox tdBox, String portName, TensorType tensorType) {
        EtensorDescriptor desc = tdBox.getPortData(portName);
        TensorDescriptor tensDesc = desc.getMant();
        if (tensorType.equals(TensorType.Exp)) {
            if (desc.getType().equals(EtensorType.FXP)) {
                return false;
            }
            tensDesc = desc.getExp();
        }
        if (tensDesc.getMemBankName().equals(MemBankNames.NONE)) {
            return false;
        }
        if (tensDesc.getBase() != null) {
            return false;
        }
        // AttachTdb is the exception because applyBypassOnDstPort does not copy its input
        // descriptor onto its out port, so it goes on to the later tests.
        if (tdBox.getBypassPortMap().containsValue(portName) && !tdBox.getNodeType().equals(EtdType.AttachTdb.toString())) {
            return false;
        }
        if (tdBox.getNodeType().equals(EtdType.StartTdb.toString()) && tensorType.equals(TensorType.Exp) && tensDesc.getMemBankName().equals(MemBankNames.VIRTUAL)) {
            return true;
        }
        if (!checPortAllocation(tdBox, portName)) {
            return false;
        }
        return true;
    }

    /**
     * A node whose outputs determine its inputs first pushes descriptors back to its inputs and
     * then forward. Both branches run the top-down step.
     */
    public void specialActionsAfterAlloc(TdBox srcTdBox, String srcPortName, TdBox dstTdBox, String dstPortName) {
        if (srcTdBox.isOutputAffectInputs()) {
            inferBottomUpPort(srcTdBox);
            inferTopDownPort(srcTdBox, srcPortName);
        } else {
            inferTopDownPort(srcTdBox, srcPortName);
        }
    }

    /**
     * When the edge ends at an in port that the child bypasses, the child's matching out port
     * takes the in port's descriptor, except on AttachTdb. The child's output then lies in memory
     * that the other readers of the same source port still read. Each such reader therefore
     * becomes a give that the child waits for, unless a graph path already orders the two.
     */
    private void applyBypassOnDstPort(EdgeInfo edgeInfo) {
        TdBox ancestor = (TdBox) outGraph.getSrcNode(edgeInfo);
        TdBox childTdBox = (TdBox) outGraph.getDstNode(edgeInfo);
        String childInPortName = edgeInfo.getDstPort();
        EtensorDescriptor descriptor = childTdBox.getPortData(childInPortName);
        for (Map.Entry<String, String> entry : childTdBox.getBypassPortMap().entrySet()) {
            if (entry.getKey().equals(childInPortName)) {
                // AttachTdb keeps its own out descriptor, but the dependency handling below still
                // applies to it.
                if (!childTdBox.getNodeType().equals(EtdType.AttachTdb.toString())) {
                    childTdBox.setOutPort(entry.getValue(), descriptor);
                }
                List<EdgeInfo> edgeInfos = outGraph.getOutEdgesByPortName(ancestor, edgeInfo.getSrcPort());
                for (EdgeInfo curEdge : edgeInfos) {
                    if (!((Node) outGraph.getDstNode(curEdge)).equals(childTdBox)) {
                        TdBox curTdBox = (TdBox) outGraph.getDstNode(curEdge);
                        // Only one consumer of a shared source port may bypass it; a second
                        // bypassing reader fails the assertion.
                        if (curTdBox.isBypassInPort(curEdge.getDstPort())) {
                            TestOptions.getInstance().assertion(false, "bypass is not allowed on " + curTdBox.getTag() + " port=" + curEdge.getDstPort(), "TdbBelbeRenL1.applyBypassOnDstPort");
                        } else {
                            TdBox giveNode = curTdBox;
                            TdBox waitNode = childTdBox;
                            NodeDependencies dependencies;
                            // The child's existing entry is copied and extended, then stored back
                            // under the child's tag.
                            if (!dependenciesMap.containsKey(waitNode.getTag())) {
                                dependencies = new NodeDependencies();
                            } else {
                                dependencies = new NodeDependencies(dependenciesMap.get(waitNode.getTag()));
                            }
                            // Empty branch: pairs already ordered by a graph path in either
                            // direction need no extra dependency.
                            if (outGraph.isGraphDependant(giveNode, waitNode) || outGraph.isGraphDependant(waitNode, giveNode)) {
                            } else {
                                TestOptions.getInstance().logger.debug("Added dependency Because of bypass: give[Type=" + giveNode.getNodeType() + ",Tag=" + giveNode.getTag() + "],wait[Type=" + waitNode.getNodeType() + ",Tag=" + waitNode.getTag() + "]", "TdbBelbeRenL1.applyBypassOnDstPort");
                                dependencies.addDependency(giveNode.getTag());
                                dependenciesMap.put(waitNode.getTag(), dependencies);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Collects identity fields (tags, node types, ports) and the layout of the chosen tensor
     * (shape, bank, data-path dims), taken from the source port's mantissa or exponent descriptor.
     */
    private TensorId getTensorId(TdBox srcTdBox, String srcPort, TdBox dstTdBox, String dstPort, TensorType tensorType) {
        TensorId tensorId = new TensorId();
        tensorId.edgeType.tensorType = tensorType;
        tensorId.srcTag = srcTdBox.getTag();
        tensorId.edgeType.srcNodeType = srcTdBox.getNodeType();
        tensorId.edgeType.srcPort = srcPort;
        tensorId.dstTag = dstTdBox.getTag();
        tensorId.edgeType.dstNodeType = dstTdBox.getNodeType();
        tensorId.edgeType.dstPort = dstPort;
        if (tensorType.equals(TensorType.Mant)) {
            tensorId.shape = srcTdBox.getPortData(srcPort).getMant().getShape();
            tensorId.edgeType.memBank = srcTdBox.getPortData(srcPort).getMant().getMemBankName();
            tensorId.edgeType.dataPathDims = srcTdBox.getPortData(srcPort).getMant().getDataPathDims();
        } else {
            tensorId.shape = srcTdBox.getPortData(srcPort).getExp().getShape();
            tensorId.edgeType.memBank = srcTdBox.getPortData(srcPort).getExp().getMemBankName();
            tensorId.edgeType.dataPathDims = srcTdBox.getPortData(srcPort).getExp().getDataPathDims();
        }
        return tensorId;
    }

    /**
     * Classifies a transfer by the banks found around the nearest memory-writing engines. A
     * mem-write source compares its own in-port banks with its out-port banks. Otherwise, the
     * first mem-write engine up the first-ancestor chain gives the input banks, and the first one
     * down the first-child chain gives the output banks through its in ports. The checks run in a
     * fixed order, so CtoPsum wins over CtoA when both match. Example: inputs [L2] with outputs
     * [L1_SDSPC] give L2toC, and so do empty inputs with outputs [L1_SDSPC].
     */
    private BufferType getBufferType(EdgeInfo edge, TensorType tensorType) {
        TdBox srcTdBox = (TdBox) outGraph.getSrcNode(edge);
        MemBankNames edgeBank = srcTdBox.getPortData(edge.getSrcPort()).getMant().getMemBankName();
        if (tensorType.equals(TensorType.Exp)) {
            edgeBank = srcTdBox.getPortData(edge.getSrcPort()).getExp().getMemBankName();
        }
        // VIRTUAL maps to Default, whose properties mark it as never released.
        if (edgeBank.equals(MemBankNames.VIRTUAL)) {
            return BufferType.Default;
        }
        List<MemBankNames> inputs = new ArrayList<>();
        List<MemBankNames> outputs = new ArrayList<>();

        // A mem-write engine's own ports give both sides of the transfer.
        if (srcTdBox.isMemWrEngine()) {
            for (Map.Entry<String, EtensorDescriptor> entry : srcTdBox.getInPortsMap().entrySet()) {
                if (tensorType.equals(TensorType.Mant)) {
                    inputs.add(entry.getValue().getMant().getMemBankName());
                }else {
                    inputs.add(entry.getValue().getExp().getMemBankName());
                }
            }
            for (Map.Entry<String, EtensorDescriptor> entry : srcTdBox.getOutPortsMap().entrySet()) {
                if (tensorType.equals(TensorType.Mant)) {
                    outputs.add(entry.getValue().getMant().getMemBankName());
                }else {
                    outputs.add(entry.getValue().getExp().getMemBankName());
                }
            }
        } else {
            // Both engines must be found, because their in ports are read without a null test.
            // getFirstMemWrEngine returns null when a chain ends without a mem-write engine.
            TdBox realSrc = getFirstMemWrEngine(srcTdBox, true);
            TdBox realDst = getFirstMemWrEngine(srcTdBox, false);
            for (Map.Entry<String, EtensorDescriptor> entry : realSrc.getInPortsMap().entrySet()) {
                if (tensorType.equals(TensorType.Mant)) {
                    MemBankNames bankName = entry.getValue().getMant().getMemBankName();
                    inputs.add(bankName);
                } else {
                    MemBankNames bankName = entry.getValue().getExp().getMemBankName();
                    inputs.add(bankName);
                }
            }
            for (Map.Entry<String, EtensorDescriptor> entry : realDst.getInPortsMap().entrySet()) {
                if (tensorType.equals(TensorType.Mant)) {
                    MemBankNames bankName = entry.getValue().getMant().getMemBankName();
                    outputs.add(bankName);
                } else {
                    MemBankNames bankName = entry.getValue().getExp().getMemBankName();
                    outputs.add(bankName);
                }
            }
        }
        if (inputs.contains(MemBankNames.L1_SDSPC) && outputs.contains(MemBankNames.L1_SDSPC_PSUM)) {
            return BufferType.CtoPsum;
        }
        if (inputs.contains(MemBankNames.L1_SDSPC) && outputs.contains(MemBankNames.L1_SDSPA)) {
            return BufferType.CtoA;
        }
        if (inputs.contains(MemBankNames.L2) && outputs.contains(MemBankNames.L1_SDSPC_PSUM)) {
            return BufferType.L2toPsum;
        }
        if (inputs.contains(MemBankNames.L2) && outputs.contains(MemBankNames.L1_SDSPC)) {
            return BufferType.L2toC;
        }
        if (inputs.isEmpty() && outputs.contains(MemBankNames.L1_SDSPC)) {
            return BufferType.L2toC;
        }
        if (inputs.contains(MemBankNames.L2) && outputs.contains(MemBankNames.L1_SDSPA)) {
            return BufferType.L2toA;
        }
        if (inputs.contains(MemBankNames.L1_SDSPA) && outputs.contains(MemBankNames.L1_SDSPA)) {
            return BufferType.AtoA;
        }
        // Any other combination, including two empty lists, is Default.
        return BufferType.Default;
    }


    /**
     * Called once for each visited node. It frees the memory of the alloc ids this node consumes
     * when every consumer of the source port has been visited. Only the MemTask matching the
     * source node, the source port and the mantissa/exponent flag is freed, and only if its bank
     * already has a task manager.
     */
    private void releaseEdgesIfPossible(TdBox tdBox) {
        // alloc ids consumed by this node
        List<AllocId> allPotentialAllocIds = new ArrayList<>();
        if (consumerToAllocIds.containsKey(tdBox)) {
            allPotentialAllocIds = consumerToAllocIds.get(tdBox);
        }
        for(AllocId allocId:allPotentialAllocIds){
            // The bank comes from the alloc id and serves both the VIRTUAL test and the choice of
            // task manager.
            MemBankNames memBank = allocId.getMemBank();
            EdgeInfo edgeInfo = allocId.edgeInfo;
            TensorType tensorType = allocId.tensorType;
            String portName = allocId.port;
            TdBox srcTdBox = allocId.tdBox;
            // The buffer type is recomputed from the alloc id's edge, the same edge applyAlloc
            // used, so the policy matches the one applied at allocation.
            BufferType bufferType = getBufferType(edgeInfo, tensorType);
            AllocationProperties allocationProperties = allocPropMap.get(bufferType);
            // Virtual, never-release, double-buffered and in-place buffers are skipped here. The
            // last two are freed through reuse instead.
            if (memBank.equals(MemBankNames.VIRTUAL) || allocationProperties.neverRelease || allocationProperties.doubleBuffer || allocationProperties.inPlace) {
                // virtual, never-release, double buffered and in-place buffers are not released here
                continue;
            }
            // A port is freed as a whole, so one unvisited consumer keeps it.
            boolean canBeReleased = isPortCanBeReleased(srcTdBox, portName);
            boolean mantOrExp = true;
            if(tensorType.equals(TensorType.Exp)){
                mantOrExp = false;
            }
            if(canBeReleased && memTaskManager.containsKey(memBank)) {
                MemTask memTask = memTaskManager.get(memBank).getMemTask(srcTdBox, edgeInfo.getSrcPort(), mantOrExp);
                if (memTask != null) {
                    releaseMemTask(memTask);
                    TestOptions.getInstance().logger.debug("releasing MemTask: type=" + memTask.getTdBox().getNodeType() + " tag=" + memTask.getTdBox().getTag() + " port=" + memTask.getPortName() + " tensorType" + tensorType, "TdbBelbeRenL1.releaseEdgesIfPossible");
                }
            }
        }
    }

    /**
     * Three tests must all pass. First, no destination may take the port as a bypass input, since
     * that destination's output shares this memory. Second, no out port of a destination may yield
     * an alloc id for either tensor type. Third, every consumer found by getAllConsumersOfOutPort
     * must already be visited and must not be an EndTdb, so memory read by an EndTdb is never
     * freed through this path.
     */
    private boolean isPortCanBeReleased(TdBox tdBox , String srcPort) {
        List<EdgeInfo> outEdges = outGraph.getOutEdgesByPortName(tdBox, srcPort);
        for (EdgeInfo outEdge : outEdges) {
            TdBox dstNode = (TdBox) outGraph.getDstNode(outEdge);
            String dstPort = outEdge.getDstPort();
            if(dstNode.isBypassInPort(dstPort)){
                return false;
            }
            for (String dstoOutPort : dstNode.getOutPortsMap().keySet()) {
                // Alloc ids built without an edge; only whether any of them exists matters.
                AllocId curDstOutAllocIdMant = new AllocId(dstNode, dstoOutPort, TensorType.Mant);
                List<AllocId> allocIdsMantOfDstPort = new ArrayList<>();
                getAllocsOfPort(curDstOutAllocIdMant, allocIdsMantOfDstPort);
                AllocId curDstOutAllocIdExp = new AllocId(dstNode, dstoOutPort, TensorType.Exp);
                List<AllocId> allocIdsExpOfDstPort = new ArrayList<>();
                getAllocsOfPort(curDstOutAllocIdExp, allocIdsExpOfDstPort);
                if (!allocIdsMantOfDstPort.isEmpty() || !allocIdsExpOfDstPort.isEmpty()) {
                    return false;
                }
            }
        }
        List<TdBox> portConsumers = new ArrayList<>();
        getAllConsumersOfOutPort(tdBox, srcPort, portConsumers);
        for (TdBox consumer : portConsumers) {
            // A consumer missing from nodeCanBeReleased comes later in the order and may still
            // read the data.
            if (!nodeCanBeReleased.containsKey(consumer) || consumer.getNodeType().equals(EtdType.EndTdb.toString())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Memory in the VIRTUAL bank is never reusable. Other edges defer to the test for the whole
     * port, so the edge's own destination plays no separate part.
     */
    private boolean isEdgeCanBeReleased(EdgeInfo edge, TensorType tensorType) {
        TdBox srcTdBox = (TdBox) outGraph.getSrcNode(edge);
        String srcPort = edge.getSrcPort();
        MemBankNames memBank = srcTdBox.getPortData(srcPort).getMant().getMemBankName();
        if (tensorType.equals(TensorType.Exp)) {
            memBank = srcTdBox.getPortData(srcPort).getExp().getMemBankName();
        }
        if (memBank.equals(MemBankNames.VIRTUAL)) {
            return false;
        }
        boolean canBeReleased = true;
        canBeReleased = isPortCanBeReleased(srcTdBox, srcPort);
        return canBeReleased;
    }

    /**
     * EndTdb nodes release nothing when visited.
     */
    private void tryToReleaseInEdges(TdBox tdBox) {
        if(tdBox.getNodeType().equals(EtdType.EndTdb.toString())){
            return;
        }
        releaseEdgesIfPossible(tdBox);
    }

    /**
     * Walks up when upOrDown is true and down otherwise, one node at a time, following only the
     * first ancestor or child because each loop returns on its first element. Returns the node
     * itself when it is a mem-write engine, and null when the chain ends without one.
     */
    private TdBox getFirstMemWrEngine(TdBox tdBox, boolean upOrDown) {
        if (tdBox.isMemWrEngine()) {
            return tdBox;
        } else {
            if (upOrDown) {
                for (Node ancestor : outGraph.getAncestors(tdBox)) {
                    return getFirstMemWrEngine((TdBox) ancestor, upOrDown);
                }
            } else {
                for (Node child : outGraph.getChildren(tdBox)) {
                    return getFirstMemWrEngine((TdBox) child, upOrDown);
                }
            }
        }
        return null;
    }

    /**
     * Tries memory reuse first, then fresh memory. Reuse is searched for double-buffered or
     * in-place types, for types other than L2toPsum when releaseWhenYouCanFlag is set, and for
     * ports with a neighbor. A found task is taken over unless both sides have neighbors, the old
     * one is already allocated and the current neighbor order is 1; in that case false is returned
     * without a fresh attempt. With no candidate, setMemAlloc runs, and a failed double buffer
     * retries reuse as a single buffer.
     */
    public boolean setAllocation2(TensorId tensorId) {
        TestOptions.getInstance().logger.debug("trying allocation for: " + tensorId, "TdbBelbeRenL1.setAllocation2");
        // Created here so the helpers always find a manager for this bank.
        if (!memTaskManager.containsKey(tensorId.edgeType.memBank)) {
            memTaskManager.put(tensorId.edgeType.memBank, new MemTaskManager());
        }
        // state properties of buffer: inplace, double buffer
        AllocationProperties allocationProperties = allocPropMap.get(curBufferType);

        MemTask prevMemReuseMemtask = null;
        // An alloc id without an edge, used only as a key for neighbor lookups.
        AllocId curAllocId = new AllocId((TdBox) outGraph.getNodeByTag(tensorId.srcTag), tensorId.edgeType.srcPort, tensorId.edgeType.tensorType);
        boolean hasNeighbor = neighborsManager.hasNeighbor(curAllocId);

        // When none of these hold, a plain single buffer goes straight to setMemAlloc.
        if (allocationProperties.doubleBuffer || allocationProperties.inPlace || (releaseWhenYouCanFlag && !curBufferType.equals(BufferType.L2toPsum)&& !allocationProperties.doubleBuffer) || hasNeighbor) {
            prevMemReuseMemtask = checkForPrevMemReuse(tensorId, allocationProperties, hasNeighbor);
        }

        boolean success;
        if (prevMemReuseMemtask != null) {
            // Alloc id of the candidate task, rebuilt from its node, port and mantissa flag.
            AllocId prevAllocId = new AllocId(prevMemReuseMemtask.getTdBox(), prevMemReuseMemtask.getPortName(), prevMemReuseMemtask.isMantOrExp() ? TensorType.Mant : TensorType.Exp);
            // Refused case: the current tensor is the order-1 neighbor while the candidate belongs
            // to a group already placed, and no fresh allocation follows.
            if (neighborsManager.hasNeighbor(prevAllocId) && neighborsManager.isAlreadyAllocated(prevAllocId) && hasNeighbor &&  neighborsManager.getNeighborOrder(curAllocId) == 1) {
                // no reuse in this case; reported as a failed allocation
            } else {
                replaceMemTask(prevMemReuseMemtask, tensorId, hasNeighbor);
                return true;
            }
        } else {
            success = setMemAlloc(tensorId);
            if (success) {

                return true;
            } else {
                // Fallback for double buffers: searching as a single buffer lets any fitting,
                // releasable task be reused when the double-buffer search found nothing.
                if (allocationProperties.doubleBuffer) {
                    // The flag is cleared on a separately constructed object, so the entry in
                    // allocPropMap keeps doubleBuffer set.
                    AllocationProperties newAllocProp = new AllocationProperties(allocationProperties);
                    newAllocProp.doubleBuffer = false;
                    prevMemReuseMemtask = checkForPrevMemReuse(tensorId, newAllocProp, hasNeighbor);
                    if (prevMemReuseMemtask != null) {
                        replaceMemTask(prevMemReuseMemtask, tensorId, hasNeighbor);
                        return true;
                    } else {
                        // jump out and print error message.
                        return false;
                    }
                } else {
                    // jump out and print error message.
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Returns an existing MemTask whose memory the current tensor can take over, or null. Single
     * buffers try three passes in order: an in-place candidate whose only out edge feeds the
     * current source node (no release test), then any fitting releasable task, then, if the output
     * need not be continuous, any larger releasable task. Double buffers choose among same-kind
     * tasks. Every candidate must also pass checkNeighborReplace and avoid the forbidden units.
     */
    public MemTask checkForPrevMemReuse(TensorId tensorId, AllocationProperties allocationProperties, boolean neighborFlag) {
        TestOptions.getInstance().logger.debug("Checking for previous memory reuse", "TdbBelbeRenL1.checkForPrevMemReuse");
        TensorDescriptor td = tensorIdToTensorDesc(tensorId);
        TdBox srcTdBox = (TdBox) outGraph.getNodeByTag(tensorId.srcTag);
        String portName = tensorId.edgeType.srcPort;
        boolean mantOrExp = tensorId.edgeType.tensorType.equals(TensorType.Mant);
        // True when a ReshapeTdb lies downstream. In that case a reused block must have a dense
        // layout and the same element count.
        boolean continousFlag = isOutPortShouldBeContinous(srcTdBox, portName, new LinkedHashMap<>());
        if (!allocationProperties.doubleBuffer) {
            MemTaskManager taskManager = memTaskManager.get(tensorId.edgeType.memBank);
            // Instances that hold memory feeding the node's other instance-separation ports are
            // excluded from every candidate.
            List<MemUnit> forbiddenUnits = getForbiddenInstancesMems(srcTdBox, portName, mantOrExp);
            List<MemTask> fittedMemTasks;
            // By operator precedence this reads: no neighbor and (in-place CtoPsum, or CtoA, or
            // L2toC). Those cases accept larger tasks; all others require an exact match.
            if (!neighborFlag && (allocationProperties.inPlace && curBufferType.equals(BufferType.CtoPsum) || curBufferType.equals(BufferType.CtoA) || curBufferType.equals(BufferType.L2toC))) {
                fittedMemTasks = taskManager.getBiggerMatchedTasks(td, tensorId.srcTag);
            } else {
                fittedMemTasks = taskManager.getExactMatchedTasks(td, tensorId.srcTag);
            }
            // In place: the candidate's single out edge must end at the node being allocated, so
            // that node overwrites the very input it reads.
            if (allocationProperties.inPlace) {
                for (MemTask memTaskOption : fittedMemTasks) {
                    if (!memTaskOption.isEmpty() && memTaskOption != null && !memTaskOption.isOverlap(forbiddenUnits)) {
                        boolean canBeReplaced = checkNeighborReplace(tensorId, memTaskOption);
                        Shape memTaskShape = memTaskOption.getTensorDesc().getShape();
                        List<Integer> memTaskMemInc = memTaskOption.getTensorDesc().getMeminc();
                        // A continuous requirement rejects a candidate whose layout is not dense
                        // or whose element count differs.
                        if (continousFlag && !checkContinousFitting(memTaskShape, memTaskMemInc, td.getShape())) {
                            canBeReplaced = false;
                        }
                        List<EdgeInfo> memTaskOutEdges = outGraph.getOutEdgesByPortName(memTaskOption.getTdBox(), memTaskOption.getPortName());
                        // More than one out edge means other readers, which rules out in-place
                        // overwriting.
                        if (canBeReplaced && memTaskOutEdges.size() == 1) {
                            EdgeInfo memTaskEdge = memTaskOutEdges.get(0);
                            if (((Node) outGraph.getDstNode(memTaskEdge)).getTag().equals(srcTdBox.getTag())) {
                                TestOptions.getInstance().logger.debug("inPlace Memory Reuse inPlace prev allocation: srcTag=" + memTaskOption.getTdBox().getTag() + "srcPort=" + memTaskOption.getPortName(), "TdbBelbeRenL1.checkForPrevMemReuse");
                                return memTaskOption;
                            }
                        }
                    }
                }
            }
            // if can't make inplace still might be able to mem reuse without inplace
            for (MemTask memTaskOption : fittedMemTasks) {
                if (!memTaskOption.isEmpty() && memTaskOption != null && !memTaskOption.isOverlap(forbiddenUnits)) {
                    boolean canBeReplaced = checkNeighborReplace(tensorId, memTaskOption);
                    Shape memTaskShape = memTaskOption.getTensorDesc().getShape();
                    List<Integer> memTaskMemInc = memTaskOption.getTensorDesc().getMeminc();
                    int memTaskNofDim = memTaskShape.getNumOfDim();
                    if (continousFlag && !checkContinousFitting(memTaskShape, memTaskMemInc, td.getShape())) {
                        canBeReplaced = false;
                    } else if (!td.getDataPathDims().isEmpty() && memTaskNofDim != td.getNofDim()) {
                        canBeReplaced = false;
                    }
                    // The candidate is taken only when its own port can be released, so no pending
                    // reader loses its data.
                    if (canBeReplaced && isMemTaskCanBeRelease(memTaskOption)) {
                        TestOptions.getInstance().logger.debug("Found Memory Reuse from prev allocation: srcTag=" + memTaskOption.getTdBox().getTag() + "srcPort=" + memTaskOption.getPortName(), "TdbBelbeRenL1.checkForPrevMemReuse");
                        TestOptions.getInstance().logger.debug("base=" + memTaskOption.getTensorDesc().getBase() + ",memInc=" + String.valueOf(memTaskOption.getTensorDesc().getMeminc()), "TdbBelbeRenL1.checkForPrevMemReuse");
                        return memTaskOption;
                    }
                }
            }

            // Larger tasks are tried only when the layout need not be continuous, because
            // checkContinousFitting demands an equal element count.
            if (!continousFlag) {
                List<MemTask> biggerTasks = taskManager.getBiggerMatchedTasks(td, tensorId.srcTag);
                for (MemTask memTaskOption : biggerTasks) {
                    if (!memTaskOption.isEmpty() && memTaskOption != null && !memTaskOption.isOverlap(forbiddenUnits) && isMemTaskCanBeRelease(memTaskOption) && checkNeighborReplace(tensorId, memTaskOption)) {
                        TestOptions.getInstance().logger.debug("Found Memory Reuse from prev allocation: srcTag=" + memTaskOption.getTdBox().getTag() + "srcPort=" + memTaskOption.getPortName(), "TdbBelbeRenL1.checkForPrevMemReuse");
                        TestOptions.getInstance().logger.debug("base=" + memTaskOption.getTensorDesc().getBase() + ",memInc=" + String.valueOf(memTaskOption.getTensorDesc().getMeminc()), "TdbBelbeRenL1.checkForPrevMemReuse");
                        return memTaskOption;
                    }
                }
            }
        } else if (allocationProperties.doubleBuffer) {
            MemTaskManager taskManager = memTaskManager.get(tensorId.edgeType.memBank);
            List<MemTask> sameTypeTasks = new ArrayList<>();
            // With a neighbor, only the tasks that getSameNodeTypeAlloc returns for this node,
            // port and tensor type compete. Otherwise all tasks with the same allocation
            // properties compete.
            if (neighborFlag) {
                sameTypeTasks = taskManager.getSameNodeTypeAlloc(srcTdBox, tensorId.edgeType.srcPort, mantOrExp);
            } else {
                sameTypeTasks = taskManager.getSameAllocProcMemTasks(allocationProperties);
            }
            int nofMemTasks = sameTypeTasks.size();
            // Fewer than two same-kind tasks means no reuse. Example: with three tasks, of which
            // any has a neighbor, index 3 - 2 = 1 is taken; with none, index 0 is taken, the first
            // in list order.
            if (nofMemTasks >= 2) {
                int memTaskToReplaceIdx = 0; // if a task with a neighbor is found, replace the one before the last
                if (!neighborFlag) {
                    for (int memTaskIdx = 0; memTaskIdx < nofMemTasks; memTaskIdx++) {
                        MemTask memTask = sameTypeTasks.get(memTaskIdx);
                        AllocId memTaskAllocId = memTask.getAllocId();
                        boolean hasNeighbor = neighborsManager.hasNeighbor(memTaskAllocId);
                        if (hasNeighbor) {
                            memTaskToReplaceIdx = nofMemTasks - 2;
                            break;
                        }
                    }
                }
                MemTask memTask = sameTypeTasks.get(memTaskToReplaceIdx);
                // The chosen task must be at least as large, releasable and neighbor compatible;
                // otherwise no other index is tried.
                if (memTask.checkBiggerSizeMatched(td) && isMemTaskCanBeRelease(memTask) && checkNeighborReplace(tensorId, memTask)) {
                    TestOptions.getInstance().logger.debug("Found Memory Reuse from prev allocation: srcTag=" + memTask.getTdBox().getTag() + "srcPort=" + memTask.getPortName(), "TdbBelbeRenL1.checkForPrevMemReuse");
                    TestOptions.getInstance().logger.debug("base=" + memTask.getTensorDesc().getBase() + ",memInc=" + String.valueOf(memTask.getTensorDesc().getMeminc()), "TdbBelbeRenL1.checkForPrevMemReuse");
                    return memTask;
                }
            }
        }
        TestOptions.getInstance().logger.debug("Not Found previous memory reuse", "TdbBelbeRenL1.checkForPrevMemReuse");
        return null;
    }

    /**
     * An alloc id without a neighbor may take any candidate. One with a neighbor is refused once
     * its group is already allocated, when the candidate has no neighbor, or when the two neighbor
     * orders differ. Equal orders, compared with Objects.equals so that two nulls also match,
     * allow the replacement.
     */
    private boolean checkNeighborReplace(TensorId tensorId, MemTask prevMemTask) {
        AllocId prevAllocId = prevMemTask.getAllocId();
        TdBox curTdBox = (TdBox) outGraph.getNodeByTag(tensorId.srcTag);
        String portName = tensorId.edgeType.srcPort;
        TensorType tensorType = tensorId.edgeType.tensorType;
        AllocId curAllocId = new AllocId(curTdBox, portName, tensorType);
        if (neighborsManager.hasNeighbor(curAllocId)) {
            // a neighbored alloc id may only replace a not yet allocated neighbor task of the same order
            if (neighborsManager.isAlreadyAllocated(curAllocId)) {
                return false;
            }
            if (!neighborsManager.hasNeighbor(prevAllocId)) {
                return false;
            }
            if (Objects.equals(neighborsManager.getNeighborOrder(prevAllocId), neighborsManager.getNeighborOrder(curAllocId))) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Moves the current tensor onto the memory of prevMemReuseMemtask. The port descriptor takes
     * the old base and increments, the bank's manager swaps the old task for a new one, and
     * dependencies make the new writer wait for every reader of the old memory. When both sides
     * have neighbors, the old group's configuration is copied to the new alloc id.
     */
    private void replaceMemTask(MemTask prevMemReuseMemtask, TensorId tensorId, boolean neighborFlag) {
        TensorType prevTaskTensorType = prevMemReuseMemtask.isMantOrExp() ? TensorType.Mant : TensorType.Exp;
        TestOptions.getInstance().logger.debug("Replacing MemTask oldTask: " + prevMemReuseMemtask.getTdBox().getTag() + ",srcPort=" + prevMemReuseMemtask.getPortName() + ",tensorType=" + prevTaskTensorType + " with: src=" + tensorId.srcTag + ",port="
                + tensorId.edgeType.srcPort + ",Tensortype=" + tensorId.edgeType.tensorType, "TdbBelbeRenL1.replaceMemTask");
        TensorDescriptor oldDesc = prevMemReuseMemtask.getTensorDesc();
        TdBox srcTdBox = (TdBox) outGraph.getNodeByTag(tensorId.srcTag);
        String srcPort = tensorId.edgeType.srcPort;
        // The mantissa shape is saved before any change, and the original H and W used below come
        // from it.
        Shape origMantShape = new Shape(srcTdBox.getPortData(srcPort).getMant().getShape());

        // The new tensor starts at the same addresses as the old task, with the same increments.
        Integer newBase = oldDesc.getBase();
        List<Integer> newMemInc = new ArrayList<>(oldDesc.getMeminc());
        Shape oldDescShape = oldDesc.getShape();
        TensorDescriptor allocDesc = tensorIdToTensorDesc(tensorId);
        // When both descriptors share their data-path dims and the type's largest instance exceeds
        // the bank's instance size, a continuous old layout is replaced by the dense distances of
        // the new shape.
        if (!allocDesc.getDataPathDims().isEmpty() && oldDesc.getDataPathDims().equals(allocDesc.getDataPathDims()) && bufferMaxSizeMap.containsKey(curBufferType)) {
            int memBankInstanceSize = memoriesManager.memMapper.get(allocDesc.getMemBankName()).getInstanceSize();
            int usedInstanceSize = bufferMaxSizeMap.get(curBufferType).instanceSize;
            if (usedInstanceSize > memBankInstanceSize && isContinous(oldDescShape, oldDesc.getMeminc())) {
                newMemInc = allocDesc.getShape().getDimDistances();
            }
        }
        MemTask newMemTask;
        if (tensorId.edgeType.tensorType.equals(TensorType.Mant)) {
            srcTdBox.getPortData(tensorId.edgeType.srcPort).getMant().setBase(newBase);
            srcTdBox.getPortData(tensorId.edgeType.srcPort).getMant().setMeminc(newMemInc);
            TensorDescriptor newDesc = srcTdBox.getPortData(tensorId.edgeType.srcPort).getMant();
            AllocationProperties allocProp = allocPropMap.get(curBufferType);
            // In these cases the new task keeps the old memory units and instance-constraint flag,
            // instead of deriving its memory from the descriptor.
            if (allocProp.doubleBuffer || (allocProp.inPlace && curBufferType.equals(BufferType.CtoPsum)) || curBufferType.equals(BufferType.CtoA) || curBufferType.equals(BufferType.L2toC)) {
                List<MemUnit> prevMemUnits = prevMemReuseMemtask.getMemUnitList();
                Shape allocShape = allocDesc.getShape();
                // For a 3-D tensor without a neighbor whose increments are ordered H ≤ W ≤ C, the
                // W increment becomes the H increment times the original height, and the C
                // increment becomes H*W when that product exceeds 1024. Example: increments
                // [1,64,4096] with an original 16x16 become [1,16,4096], because 256 is not over
                // 1024.
                if (allocShape.getNumOfDim() == 3 && !neighborFlag) {
                    int memIncH = newMemInc.get(0);
                    int memIncW = newMemInc.get(1);
                    int memIncC = newMemInc.get(2);
                    if (allocShape.getNumOfDim() == 3 && memIncH <= memIncW && memIncW <= memIncC) {
                        int origH = origMantShape.getDimSizes(0);
                        int origW = origMantShape.getDimSizes(1);
                        int newMemIncW = memIncH * origH;
                        int newMemIncC = memIncC;
                        if (origH * origW > 1024) {
                            newMemIncC = origH * origW;
                        }
                        newMemInc.set(1, newMemIncW);
                        newMemInc.set(2, newMemIncC);
                        srcTdBox.getPortData(tensorId.edgeType.srcPort).getMant().setMeminc(newMemInc);
                    }

                }
                newMemTask = new MemTask(srcTdBox, srcPort, true, prevMemReuseMemtask.getMemUnitList(), prevMemReuseMemtask.isInstanceConstraints(), allocProp);
            } else {
                newMemTask = new MemTask(srcTdBox, srcPort, true, newDesc, allocProp);
            }
        } else {
            srcTdBox.getPortData(tensorId.edgeType.srcPort).getExp().setBase(newBase);
            srcTdBox.getPortData(tensorId.edgeType.srcPort).getExp().setMeminc(newMemInc);
            TensorDescriptor newDesc = srcTdBox.getPortData(tensorId.edgeType.srcPort).getExp();
            // Exponent tasks are built from the descriptor alone, without the allocation
            // properties.
            newMemTask = new MemTask(srcTdBox, srcPort, false, newDesc);
        }
        // Overrides the flag with the old task's value in every branch.
        newMemTask.setInstanceConstraints(prevMemReuseMemtask.isInstanceConstraints());
        MemTaskManager taskManager = memTaskManager.get(tensorId.edgeType.memBank);
        taskManager.replaceTask(prevMemReuseMemtask, newMemTask);
        // Readers of the old port's memory, expanded to their mem-write children, become gives
        // that the new writer waits for.
        addDependency(prevMemReuseMemtask.getTdBox(), prevMemReuseMemtask.getPortName(), srcTdBox);
        List<TdBox> allConsumers = new ArrayList<>();
        getAllConsumersOfOutPort(prevMemReuseMemtask.getTdBox(), prevMemReuseMemtask.getPortName(), allConsumers);
        for (TdBox consumer : allConsumers) {
            addDependency(consumer, srcTdBox); // new task waits for the consumers of the reused memory
        }
        TdBox prevTdBox = prevMemReuseMemtask.getTdBox();
        TensorType prevTensorType = prevMemReuseMemtask.isMantOrExp() ? TensorType.Mant : TensorType.Exp;
        AllocId prevAllocId = new AllocId(prevTdBox, prevMemReuseMemtask.getPortName(), prevTensorType);
        TensorType curTensorType = tensorId.edgeType.tensorType;
        AllocId curAllocId = new AllocId(srcTdBox, srcPort, curTensorType);
        // The neighbor configuration follows the memory: the new alloc id gets the old group's
        // total descriptor and memory units.
        if (neighborsManager.hasNeighbor(curAllocId) && neighborsManager.hasNeighbor(prevAllocId)) {
            TensorDescriptor prevTotalTd = neighborsManager.getAllNeighborTotalTensorDesc(prevAllocId);
            List<MemUnit> totalMemUnits = neighborsManager.getNeighborsCfg(prevAllocId).getMemUnits();
            neighborsManager.setNeighborsCfg(curAllocId, prevTotalTd, totalMemUnits);
        }
    }

    /**
     * For each dimension whose size is not 1, compares the shape's dim distance with the increment
     * returned by getFixedMemInc. Size-1 dimensions are skipped because only index 0 is ever used
     * there. Example: shape (8,4,1) with increments [1,8,100] is compared on the first two dims
     * only, against [1,8].
     */
    private boolean isContinous(Shape taskShape, List<Integer> taskMemInc) {
        List<Integer> fixedMemInc = getFixedMemInc(taskMemInc, taskShape);
        for (int idx = 0; idx < taskShape.getNumOfDim(); idx++) {
            if (taskShape.getDimSizes(idx) != 1) {
                if (!Objects.equals(taskShape.getDimDistances().get(idx), fixedMemInc.get(idx))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Depth-first search downstream from the port. It returns true as soon as any destination is a
     * ReshapeTdb. From other destinations it follows every out port, except out ports of mem-write
     * engines that reach no output-affects-inputs node. tagsVisited prevents revisits, and a
     * revisited node counts as false.
     */
    private boolean isOutPortShouldBeContinous(TdBox tdBox, String outPort, Map<String, Boolean> tagsVisited) {
        if (tagsVisited.containsKey(tdBox.getTag())) {
            return false;
        }
        List<EdgeInfo> outEdges = outGraph.getOutEdgesByPortName(tdBox, outPort);
        tagsVisited.put(tdBox.getTag(), true);
        for (EdgeInfo edgeInfo : outEdges) {
            TdBox dstNode = (TdBox) outGraph.getDstNode(edgeInfo);
            if (dstNode.getNodeType().equals(EtdType.ReshapeTdb.toString())) {
                return true;
            }
            for (EdgeInfo outEdge : outGraph.getOutEdgesSet(dstNode)) {
                String outPort2 = outEdge.getSrcPort();
                if (dstNode.isMemWrEngine() && isNotConnectedToOutAffectIn(dstNode, outPort2)) {
                    continue;
                }
                if (isOutPortShouldBeContinous(dstNode, outPort2, tagsVisited)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Requires both a continuous task layout and an equal element count. Example: a continuous
     * task of shape (8,4,1) fits a required (4,8), since both hold 32 elements, while one of shape
     * (8,4,2) does not.
     */
    private boolean checkContinousFitting(Shape taskShape, List<Integer> taskMemInc, Shape requiredShape) {
        int taskTotalSize = Calc.vecProduct(taskShape.getDimSizes());
        int requiredTotalSize = Calc.vecProduct(requiredShape.getDimSizes());
        if (isContinous(taskShape, taskMemInc) && taskTotalSize == requiredTotalSize) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When the last dimension has size 1, its increment never moves an address, so it is replaced
     * by the product of the other increments. Example: increments [2,16,999] with shape (8,4,1)
     * become [2,16,32].
     */
    private List<Integer> getFixedMemInc(List<Integer> origMemInc, Shape shape) {
        int nofDims = shape.getNumOfDim();
        if (shape.getDimSizes(nofDims - 1) != 1) {
            return origMemInc;
        } else {
            List<Integer> newMemInc = new ArrayList<>(origMemInc.subList(0, nofDims - 1));
            int lastDimInc = Calc.vecProduct(newMemInc);
            newMemInc.add(lastDimInc);
            return newMemInc;
        }
    }

    /**
     * Decides from the first out edge of the task's port only, because the break leaves the loop
     * after that edge. A port with no edges gives false.
     */
    private boolean isMemTaskCanBeRelease(MemTask memTask) {
        for (EdgeInfo edge : outGraph.getOutEdgesByPortName(memTask.getTdBox(), memTask.getPortName())) {
            if (edge.getSrcPort().equals(memTask.getPortName())) {
                TensorType tensorType = TensorType.Mant;
                if (!memTask.isMantOrExp()) {
                    tensorType = TensorType.Exp;
                }
                if (isEdgeCanBeReleased(edge, tensorType)) {
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * Looks the descriptor up on the current graph node, so changes made to the port after the
     * tensor id was built are seen.
     */
    private TensorDescriptor tensorIdToTensorDesc(TensorId tensorId) {
        TdBox srcTdBox = (TdBox) outGraph.getNodeByTag(tensorId.srcTag);
        String portName = tensorId.edgeType.srcPort;
        TensorDescriptor td;
        if (tensorId.edgeType.tensorType.equals(TensorType.Mant)) {
            td = srcTdBox.getPortData(portName).getMant();
        } else {
            td = srcTdBox.getPortData(portName).getExp();
        }
        return td;
    }

    /**
     * Fresh allocation for the tensor. For a 3-D mantissa without a neighbor and of type L2toC,
     * CtoPsum or CtoA, the shape is widened for the allocation to (max H*W, 1, max instance count)
     * from bufferMaxSizeMap, which gives every buffer of that type the same room. Afterwards the
     * original shape is restored and the increments are rebuilt for it. Base and increments are
     * copied into the port only on success.
     */
    private boolean setMemAlloc(TensorId tensorId) {
        TdBox srcTdBox = (TdBox) outGraph.getNodeByTag(tensorId.srcTag);
        String srcPort = tensorId.edgeType.srcPort;
        boolean mantOrExp = true;
        if (tensorId.edgeType.tensorType.equals(TensorType.Exp)) {
            mantOrExp = false;
        }
        TensorDescriptor tdToSet = mantOrExp ? srcTdBox.getPortData(srcPort).getMant() : srcTdBox.getPortData(srcPort).getExp();
        boolean hasNeighbor = neighborsManager.hasNeighbor(new AllocId(srcTdBox, srcPort, tensorId.edgeType.tensorType));
        Shape origShape = new Shape(srcTdBox.getPortData(srcPort).getMant().getShape());
        boolean allocMaxSize = false;
        if (!hasNeighbor && mantOrExp && (curBufferType.equals(BufferType.L2toC) || curBufferType.equals(BufferType.CtoPsum) || curBufferType.equals(BufferType.CtoA))) {
            if (tdToSet.getShape().getNumOfDim() == 3) {
                allocMaxSize = true;
                // initBufferParams must have recorded this buffer type, otherwise these lookups
                // find no entry.
                int maxHW = bufferMaxSizeMap.get(curBufferType).instanceSize;
                int maxnofInstances = bufferMaxSizeMap.get(curBufferType).nofInstances;
                Shape newShape = Shape.of(maxHW, 1, maxnofInstances);
                srcTdBox.getPortData(srcPort).getMant().setShape(newShape);
            }
        }
        //set base memInc
        TdAllocOption tdAlloc = belbeRen(srcTdBox, srcPort, mantOrExp);
        boolean success = tdAlloc.success;
        if (tdAlloc.success) {
            TensorDescriptor tensorDescriptor = tdAlloc.getTd();
            tdToSet.setBase(tensorDescriptor.getBase());
            tdToSet.setMeminc(tensorDescriptor.getMeminc());
            if (allocMaxSize) {
                // The increments are rebuilt as follows: H keeps the allocated H step, W steps by
                // H rows of that, and C keeps the allocated C step unless the allocated H*W
                // exceeds 1024, in which case C steps by the original H*W. Example: original 32x40
                // with allocated shape (2048,1,16) and increments [1, x, 2048] gives [1, 32,
                // 1280].
                int h = origShape.getDimSizes(0);
                int w = origShape.getDimSizes(1);
                int hIncAlloc = tensorDescriptor.getMeminc().get(0);
                int cIncAlloc = tensorDescriptor.getMeminc().get(2);
                int hwAlloc = tensorDescriptor.getDimSize(0) * tensorDescriptor.getDimSize(1);
                int hInc = hIncAlloc;
                int wInc = h * hIncAlloc;
                int cInc = cIncAlloc;
                if (hwAlloc > 1024) {
                    cInc = h * w;
                }
                List<Integer> memInc = Arrays.asList(hInc, wInc, cInc);
                tdToSet.setMeminc(memInc);
            }

        }
        // Restored even after a failure, so the port does not keep the widened shape.
        if (allocMaxSize) {
            tdToSet.setShape(origShape);
        }
        return success;
    }

    /**
     * Finds memory in one of three ways and records it as a MemTask. For neighbors, the first
     * member of a group allocates one 2-D block for the group's total descriptor and takes its
     * part, and later members take their stored part. Single buffers get a plain allocation, or a
     * 2-D one avoiding forbidden instances. Double buffers get a 2-D allocation that avoids every
     * instance of the last same-kind task, so consecutive buffers fall in different instances. On
     * success, the new writer waits for earlier tasks that used the same memory.
     */
    public TdAllocOption belbeRen(TdBox tdBox, String portName, boolean mantOrExp) {
        TestOptions.getInstance().logger.debug("Trying allocation for tag=" + tdBox.getTag() + " nodeType=" + tdBox.getNodeType() + " port=" + portName + (mantOrExp ? " Mant" : " Exp"), "TdbBelbeRenL1.belbeRen");
        EtensorDescriptor descriptor = tdBox.getPortData(portName);
        TensorDescriptor td;
        if (mantOrExp) {
            td = descriptor.getMant();
        } else {
            td = descriptor.getExp();
        }
        MemBankNames curMemBank = td.getMemBankName();
        // This local shadows the field and holds the manager of the tensor's bank.
        MemTaskManager memTaskManager = this.memTaskManager.get(curMemBank);
        AllocationProperties allocationProperties = allocPropMap.get(curBufferType);
        TdAllocOption tdAlloc = new TdAllocOption();
        boolean secondNeighborFlag = false;
        AllocId allocId = new AllocId(tdBox, portName, mantOrExp ? TensorType.Mant : TensorType.Exp);
        if (neighborsManager.hasNeighbor(allocId)) {
            if (!neighborsManager.isAlreadyAllocated(allocId)) {
                TensorDescriptor totalNeighborsTd = neighborsManager.getAllNeighborTotalTensorDesc(allocId);
                TdAllocOption tdAllocTotal = memoriesManager.get2dTdAlloc(totalNeighborsTd);
                // When the group block cannot be placed, a new TdAllocOption is returned, and
                // setMemAlloc reads its success flag.
                if (!tdAllocTotal.isSuccess()) {
                    return new TdAllocOption();
                }
                TestOptions.getInstance().logger.debug("Trying Allocation with neighbors", "TdbBelbeRenL1.belbeRen");
                List<MemUnit> totalMemUnits = tdAllocTotal.getMemUnits();
                TensorDescriptor totalTdAlloc = tdAllocTotal.getTd();
                neighborsManager.setNeighborsCfg(allocId, totalTdAlloc, totalMemUnits);
                TensorDescriptor partTd = neighborsManager.getAllocIdTd(allocId);
                List<MemUnit> partMemUnits = neighborsManager.getAllocIdMemUnits(allocId);
                // The part's success reflects only the group allocation, because the part itself
                // comes from the stored configuration.
                tdAlloc = new TdAllocOption(tdAllocTotal.isSuccess(), partTd, partMemUnits);
                if (tdAlloc.isSuccess()) {
                    TestOptions.getInstance().logger.debug("Total Allocation with neighbor success: " + totalTdAlloc, "TdbBelbeRenL1.belbeRen");
                }
            } else {
                TensorDescriptor partTd = neighborsManager.getAllocIdTd(allocId);
                List<MemUnit> partMemUnits = neighborsManager.getAllocIdMemUnits(allocId);
                tdAlloc = new TdAllocOption(true, partTd, partMemUnits);
                TestOptions.getInstance().logger.debug("Taken already allocated memory from previous neighbor: " + partTd, "TdbBelbeRenL1.belbeRen");

                // remove previous task with same tag and port if it has more then 2 tasks with same tag and port
                secondNeighborFlag = true;
            }
        } else if (!allocationProperties.doubleBuffer) {
            List<MemUnit> forbiddenMems = getForbiddenInstancesMems(tdBox, portName, mantOrExp);
            // Without forbidden units or data-path dims the plain allocator is used; otherwise the
            // 2-D allocator avoids the given units.
            if (forbiddenMems.isEmpty() && td.getDataPathDims().isEmpty()) {
                tdAlloc = memoriesManager.getTdAlloc(td);
            } else {
                tdAlloc = memoriesManager.get2dTdAlloc(td, forbiddenMems);
            }

        } else {
            TestOptions.getInstance().logger.debug("Allocation Type: DOUBLE BUFFER: YES ,INSTANCE SEPERATION: YES", "TdbBelbeRenL1.belbeRen");
            List<MemTask> sameTypeTasks = memTaskManager.getSameAllocProcMemTasks(allocationProperties);
            // the instances of the last task of the same kind are forbidden
            List<MemUnit> forbiddenInstancesMemUnits = new ArrayList<>();
            int nofSimilarTasks = sameTypeTasks.size();
            if (nofSimilarTasks > 0) {
                // Every instance touched by the last task in that list is excluded.
                MemTask forbiddenTask = sameTypeTasks.get(nofSimilarTasks - 1);
                forbiddenInstancesMemUnits = getFullInstances(curMemBank, forbiddenTask.getMemUnitList());
            }
            tdAlloc = memoriesManager.get2dTdAlloc(td, forbiddenInstancesMemUnits);
        }
        if (tdAlloc.isSuccess()) {
            List<MemTask> tasksWithMemDependent = new ArrayList<>();
            // Flat descriptors depend on all tasks returned by
            // getAllTasksFromHistoryMemoryDependant and carry no instance constraints. 2-D
            // descriptors depend only on the single task from
            // getLastTaskFromHistoryMemoryDependadnt and carry instance constraints.
            if (tdAlloc.getTd().getDataPathDims().isEmpty()) {
                MemTask newMemTask = new MemTask(tdBox, portName, mantOrExp, tdAlloc.getMemUnits(), false, allocationProperties);
                tasksWithMemDependent = memTaskManager.getAllTasksFromHistoryMemoryDependant(newMemTask);
                memTaskManager.addTask(newMemTask);
            } else {
                MemTask newMemTask = new MemTask(tdBox, portName, mantOrExp, tdAlloc.getMemUnits(), true, allocationProperties);
                tasksWithMemDependent.add(memTaskManager.getLastTaskFromHistoryMemoryDependadnt(newMemTask));
                memTaskManager.addTask(newMemTask);
            }


            // For a later neighbor member, more than two tasks for the same node, port and tensor
            // type means the first one listed is removed from the manager.
            if (secondNeighborFlag) {
                neighborsManager.getNeighborsCfg(allocId).getAllocIds();
                List<MemTask> prevTasks = memTaskManager.getSameNodeTypeAlloc(allocId.tdBox, allocId.port, allocId.tensorType.equals(TensorType.Mant));
                if (prevTasks.size() > 2) {
                    MemTask memTaskToRemove = prevTasks.get(0);
                    memTaskManager.removeTask(memTaskToRemove);
                }
            }
            TestOptions.getInstance().logger.debug("Allocation Success: MemBank=" + tdAlloc.getTd().getMemBankName() + ",Shape=" + tdAlloc.getTd().getShape() + ",dimDataPath=" + tdAlloc.getTd().getDataPathDims(), "TdbBelbeRenL1.belbeRen");
            TestOptions.getInstance().logger.debug("Allocation result: base=" + tdAlloc.getTd().getBase() + ",memInc=" + tdAlloc.getTd().getMeminc(), "TdbBelbeRenL1.belbeRen");

            for (MemTask prevMemTask : tasksWithMemDependent) {
                // The null test covers an empty result from
                // getLastTaskFromHistoryMemoryDependadnt. A task of the same node is not treated
                // as a dependency.
                if (prevMemTask != null && !prevMemTask.getTdBox().getTag().equals(tdBox.getTag())) {
                    addDependency(prevMemTask.getTdBox(), prevMemTask.getPortName(), tdBox);
                }
            }
        }
        return tdAlloc;
    }

    /**
     * For mantissas, collects the whole instances that hold memory feeding the node's other
     * instance-separation ports, so this output is kept out of those instances. The bank is always
     * taken from the mantissa descriptor.
     */
    private List<MemUnit> getForbiddenInstancesMems(TdBox tdBox, String portName, boolean mantOrExp) {
        List<MemUnit> forbiddenMems = new ArrayList<>();
        MemBankNames curMemBank = tdBox.getPortData(portName).getMant().getMemBankName();
        MemTaskManager memTaskManager = this.memTaskManager.get(curMemBank);
        if (!mantOrExp) {
            // only apply for mant
            return forbiddenMems;
        }
        // Each listed instance-separation port other than portName is resolved through
        // getInPortMemTasks, so it is treated as an in port.
        for (String instanceSepPort : tdBox.getInstanceSeperationPorts()) {
            if (!instanceSepPort.equals(portName)) {
                List<MemTask> inPortMemTasks = getInPortMemTasks(memTaskManager, tdBox, instanceSepPort);
                for (MemTask memTask : inPortMemTasks) {
                    List<MemUnit> fobidUnits = getFullInstances(curMemBank, memTask.getMemUnitList());
                    forbiddenMems.addAll(fobidUnits);
                }
            }
        }
        return forbiddenMems;
    }

    /**
     * Widens each unit to instance boundaries by dividing its start and end addresses by the
     * bank's instance size. Example: with instance size 1024, a unit from 1500 to 3000 spans
     * instances 1 to 2. A unit is then built from 1024 and 2048 and added once for each instance
     * covered, here twice. A null input gives null.
     */
    private List<MemUnit> getFullInstances(MemBankNames memBank, List<MemUnit> inList) {
        if (inList == null) {
            return null;
        } else {
            int instanceSize = memoriesManager.memMapper.get(memBank).getInstanceSize();
            List<MemUnit> outList = new ArrayList<>();
            for (MemUnit inMemUnit : inList) {
                int startAddr = inMemUnit.getStart();
                int endAddr = inMemUnit.getEnd();
                int startInstance = startAddr / instanceSize;
                int endInstance = endAddr / instanceSize;
                int nofInstances = endInstance - startInstance + 1;
                for (int idx = 0; idx < nofInstances; idx++) {
                    MemUnit newMemUnit = new MemUnit(instanceSize * startInstance, instanceSize * nofInstances);
                    outList.add(newMemUnit);
                }
            }
            return outList;
        }
    }

    /**
     * Marks the task's units as free in memoriesManager and removes the task from its bank's
     * manager. The bank is read from the port's current descriptor.
     */
    private void releaseMemTask(MemTask memTask) {
        if (memTask != null) {
            TdBox tdBox = memTask.getTdBox();
            String portName = memTask.getPortName();
            boolean mantOrExp = memTask.isMantOrExp();
            TensorDescriptor td = tdBox.getPortData(portName).getMant();
            if (!mantOrExp) {
                td = tdBox.getPortData(portName).getExp();
            }
            MemBankNames memBank = td.getMemBankName();
            List<MemUnit> memToFree = memTask.getMemUnitList();
            memoriesManager.busyTofree(td.getMemBankName(), memToFree);
            memTaskManager.get(memBank).removeTask(memTask);
        }
    }



    /**
     * Three cases:
     * 1. give is child of wait
     * 2. give is ancestor of wait
     * 3. give and wait does not have any graph relation
     */
    private void addDependency(TdBox give, String givePort, TdBox wait) {
        // Waiters are the mem-write ancestors of wait, or wait itself when it writes memory or has
        // no ancestors. Gives are the mem-write children of each destination of givePort. Wait's
        // own entry is stored only when wait appears in that list.
        TdBox nodeWait = wait;
        List<TdBox> waitList = new ArrayList<>();
        getAllMemWrAncestors(waitList, nodeWait);

        TdBox nodeGive = give;
        NodeDependencies dependencies = new NodeDependencies();
        List<String> addedGiveTags = new ArrayList<>();
        // Starts from a copy of wait's existing entry, so earlier gives are kept.
        if (dependenciesMap.containsKey(wait.getTag())) {
            dependencies = new NodeDependencies(dependenciesMap.get(wait.getTag()));
        }
        // Only out edges of givePort count, and each destination is expanded to the mem-write
        // nodes below it.
        for (EdgeInfo edge : outGraph.getOutEdgesSet(nodeGive)) {
            if (edge.getSrcPort().equals(givePort)) {
                Node curPossibleGive = outGraph.getDstNode(edge);
                List<TdBox> memWrChildren = new ArrayList<>();
                getAllMemWrChildren(memWrChildren, (TdBox) curPossibleGive);
                for (TdBox giveNode : memWrChildren) {
                    if (!giveNode.equals(wait)) {
                        // Empty branch: a graph path in either direction already orders the pair.
                        if (outGraph.isGraphDependant(giveNode, nodeWait) || outGraph.isGraphDependant(nodeWait, giveNode)) {
                        } else {
                            TestOptions.getInstance().logger.debug("Added dependency: give[Type=" + giveNode.getNodeType() + ",Tag=" + giveNode.getTag() + "],wait[Type=" + wait.getNodeType() + ",Tag=" + wait.getTag() + "]", "TdbBelbeRenL1.addDependency");
                            dependencies.addDependency(giveNode.getTag());
                            addedGiveTags.add(giveNode.getTag());
                        }
                    }
                }
            }
        }

        // A waiter that is itself one of the gives is skipped. Other waiters get a copy of their
        // own entry plus only the tags added in this call.
        for (TdBox curWait : waitList) {
            if (!dependencies.containsDependency(curWait.getTag())) {
                NodeDependencies curDependencies = dependencies;
                if (!curWait.equals(wait)) {
                    curDependencies = new NodeDependencies();
                    if (dependenciesMap.containsKey(curWait.getTag())) {
                        curDependencies = new NodeDependencies(dependenciesMap.get(curWait.getTag()));
                    }
                    for (String giveTag : addedGiveTags) {
                        curDependencies.addDependency(giveTag);
                    }
                }
                dependenciesMap.put(curWait.getTag(), curDependencies);
            }
        }
    }

    /**
     * Makes each mem-write ancestor of wait wait for every mem-write child of give. The
     * graph-order test is made against wait rather than the ancestor, and a child equal to the
     * ancestor is skipped.
     */
    private void addDepMemWrChildren(TdBox give, TdBox wait) {
        List<TdBox> waitList = new ArrayList<>();
        getAllMemWrAncestors(waitList, wait);
        for (TdBox curWait : waitList) {
            NodeDependencies dependencies;
            if (!dependenciesMap.containsKey(curWait.getTag())) {
                dependencies = new NodeDependencies();
            } else {
                dependencies = new NodeDependencies(dependenciesMap.get(curWait.getTag()));
            }

            List<TdBox> memWrChildren = new ArrayList<>();
            getAllMemWrChildren(memWrChildren, give);
            for (TdBox giveNode : memWrChildren) {
                if (!giveNode.equals(curWait)) {
                    if (outGraph.isGraphDependant(giveNode, wait) || outGraph.isGraphDependant(wait, giveNode)) {
                    } else {
                        TestOptions.getInstance().logger.debug("Added dependency: give[Type=" + giveNode.getNodeType() + ",Tag=" + giveNode.getTag() + "],wait[Type=" + curWait.getNodeType() + ",Tag=" + curWait.getTag() + "]", "TdbBelbeRenL1.addDepMemWrChildren");
                        dependencies.addDependency(giveNode.getTag());
                    }
                }
            }
            dependenciesMap.put(curWait.getTag(), dependencies);
        }
    }

    /**
     * Two-node form, used where the give is a consumer node rather than a port owner.
     */
    private void addDependency(TdBox give, TdBox wait) {
        addDepMemWrChildren(give, wait);
    }

    /**
     * Descends through nodes that write no memory. A mem-write engine or a leaf is collected and
     * ends that branch.
     */
    private void getAllMemWrChildren(List<TdBox> children, TdBox tdBox) {
        List<Node> graphChildren = outGraph.getChildren(tdBox);
        if (tdBox.isMemWrEngine() || graphChildren.isEmpty()) {
            children.add(tdBox);
        } else {
            for (Node child : graphChildren) {
                getAllMemWrChildren(children, (TdBox) child);
            }
        }
    }

    /**
     * Same walk as getAllMemWrChildren but upward: it stops at a mem-write engine or at a node
     * without ancestors.
     */
    private void getAllMemWrAncestors(List<TdBox> ancestors, TdBox tdBox) {
        List<Node> graphAncesors = outGraph.getAncestors(tdBox);
        if (tdBox.isMemWrEngine() || graphAncesors.isEmpty()) {
            ancestors.add(tdBox);
        } else {
            for (Node ancestor : graphAncesors) {
                getAllMemWrAncestors(ancestors, (TdBox) ancestor);
            }
        }
    }

    /**
     * Collects inEdge and, while the source writes no memory, every in edge further upstream. The
     * result covers each edge whose source task may hold the data arriving on this input.
     */
    private void getAllInEdgesAllocated(List<EdgeInfo> edgeInfos, EdgeInfo inEdge, TdBox tdBox) {
        edgeInfos.add(inEdge);
        TdBox srcNode = (TdBox) outGraph.getSrcNode(inEdge);
        if (!srcNode.isMemWrEngine()) {
            for (EdgeInfo edgeInfo : outGraph.getInEdgesSet(srcNode)) {
                getAllInEdgesAllocated(edgeInfos, edgeInfo, srcNode);
            }
        }
    }

    /**
     * Policy table: CtoA and L2toC are double buffered, CtoPsum is in place, Default is never
     * released, and L2toPsum, L2toA and AtoA are plain single buffers. Double-buffered and
     * in-place types are skipped by releaseEdgesIfPossible and change owner only through reuse.
     */
    private Map<BufferType, AllocationProperties> getDefaultAllocProp() {
        Map<BufferType, AllocationProperties> propMap = new LinkedHashMap<>();
        AllocationProperties allocPropCtoA = new AllocationProperties();
        allocPropCtoA.doubleBuffer = true;
        allocPropCtoA.inPlace = false;
        propMap.put(BufferType.CtoA, allocPropCtoA);
        AllocationProperties allocPropL2toC = new AllocationProperties();
        allocPropL2toC.doubleBuffer = true;
        allocPropL2toC.inPlace = false;
        propMap.put(BufferType.L2toC, allocPropL2toC);
        AllocationProperties allocPropL2toPsum = new AllocationProperties();
        allocPropL2toPsum.doubleBuffer = false;
        allocPropL2toPsum.inPlace = false;
        propMap.put(BufferType.L2toPsum, allocPropL2toPsum);
        AllocationProperties allocPropL2toA = new AllocationProperties();
        allocPropL2toA.doubleBuffer = false;
        allocPropL2toA.inPlace = false;
        propMap.put(BufferType.L2toA, allocPropL2toA);
        AllocationProperties allocPropCtoPsum = new AllocationProperties();
        allocPropCtoPsum.doubleBuffer = false;
        allocPropCtoPsum.inPlace = true;
        propMap.put(BufferType.CtoPsum, allocPropCtoPsum);
        AllocationProperties allocPropAtoA = new AllocationProperties();
        allocPropAtoA.doubleBuffer = false;
        allocPropAtoA.inPlace = false;
        propMap.put(BufferType.AtoA, allocPropAtoA);
        AllocationProperties allocPropDefault = new AllocationProperties();
        allocPropDefault.doubleBuffer = false;
        allocPropDefault.inPlace = false;
        allocPropDefault.neverRelease = true;
        propMap.put(BufferType.Default, allocPropDefault);
        return propMap;
    }


    public boolean isReleaseWhenYouCanFlag() {
        return releaseWhenYouCanFlag;
    }

    /**
     * Takes effect only if set before exec, because setAllocation2 reads it during execution.
     */
    public void setReleaseWhenYouCanFlag(boolean releaseWhenYouCanFlag) {
        this.releaseWhenYouCanFlag = releaseWhenYouCanFlag;
    }

    /**
     * A port gets its own allocation only when all of these hold: the node writes memory or its
     * output determines its inputs; the port name is not a key of the bypass map, AttachTdb
     * excepted; the node is a real engine or output-affects-inputs; and the port reaches no
     * output-affects-inputs node through non-engine or bypass links.
     */
    public boolean checPortAllocation(TdBox tdBox, String srcPort) {
        if (!tdBox.isMemWrEngine() && !tdBox.isOutputAffectInputs()) {
            return false;
        } else if (tdBox.getBypassPortMap().containsKey(srcPort) && !tdBox.getNodeType().equals(EtdType.AttachTdb.toString())) {
            return false;
        } else if (!tdBox.isRealEngine() && !tdBox.isOutputAffectInputs()) {
            return false;
        } else if (isPortConncectedSomewhereToOutAffectIn(tdBox, srcPort)) {
            return false;
        }
        return true;
    }

    /**
     * Expands a port into the alloc ids that need memory. A port that needs allocation itself is
     * added once. Otherwise each non-real-engine destination is passed through, recursing into all
     * of its out ports with the same tensor type. A port feeding two non-engine nodes whose out
     * ports need memory therefore yields two alloc ids.
     */
    public void getAllocsOfPort(AllocId allocId, List<AllocId> allocList) {
        TdBox srcTdBox = allocId.tdBox;
        String portName = allocId.port;
        EdgeInfo edgeInfo = allocId.edgeInfo;
        TensorType tensorType = allocId.tensorType;
        if (isAllocationRequired(srcTdBox, portName, tensorType)) {
            boolean addFlag = true;
            for (AllocId alloc : allocList) {
                if (alloc.equals(allocId)) {
                    addFlag = false;
                    break;
                }
            }
            if (addFlag) {
                allocList.add(allocId);
            }
            return;
        }
        for (EdgeInfo outEdge : outGraph.getOutEdgesByPortName(srcTdBox, portName)) {
            TdBox dstTdBox = (TdBox) outGraph.getDstNode(outEdge);
            // Real engines end the walk; their ports are handled when setAllocId visits them.
            if (!dstTdBox.isRealEngine()) {
                for (EdgeInfo outEdge2 : outGraph.getOutEdgesSet(dstTdBox)) {
                    String portName2 = outEdge2.getSrcPort();
                    AllocId allocId2 = new AllocId(dstTdBox, portName2, tensorType, outEdge2);
                    getAllocsOfPort(allocId2, allocList);
                }
            }
        }
    }

    /**
     * Collects the nodes that finally read this port. A destination counts when it is a data
     * holder, or when it is a real engine and the source port reaches no output-affects-inputs
     * node. A bypassed input is followed to its bypass output, and any other destination is passed
     * through via all of its out ports. A node is added only once.
     */
    public void getAllConsumersOfOutPort(TdBox srcTdBox, String srcPort, List<TdBox> consumers) {
        for (EdgeInfo outEdge : outGraph.getOutEdgesByPortName(srcTdBox, srcPort)) {
            TdBox dstTdBox = (TdBox) outGraph.getDstNode(outEdge);
            String dstPort = outEdge.getDstPort();
            // The test is made on the source port, so it gives the same answer for every edge in
            // this loop.
            boolean isDstNotConnectedToOutAffectIn = isNotConnectedToOutAffectIn(srcTdBox, srcPort);
            if ((dstTdBox.isRealEngine() && isDstNotConnectedToOutAffectIn) || dstTdBox.getNodeType().equals(EtdType.DataHolderTdb.toString())) {
                if (!consumers.contains(dstTdBox)) {
                    consumers.add(dstTdBox);
                }
            } else if (dstTdBox.isBypassInPort(dstPort)) {
                getAllConsumersOfOutPort(dstTdBox, dstTdBox.getBypassOutPort(dstPort), consumers);
            } else {
                for (EdgeInfo outEdge2 : outGraph.getOutEdgesSet(dstTdBox)) {
                    getAllConsumersOfOutPort((TdBox) outGraph.getSrcNode(outEdge2), outEdge2.getSrcPort(), consumers);
                }
            }
        }
    }

    /**
     * True when the port reaches an output-affects-inputs node either through non-real-engine
     * nodes or through a bypass link at either end. A real engine reached without bypass ends that
     * path.
     */
    private boolean isPortConncectedSomewhereToOutAffectIn(TdBox srcTdBox, String portName) {
        boolean retVal = false;
        for (EdgeInfo outEdge : outGraph.getOutEdgesByPortName(srcTdBox, portName)) {
            TdBox dstTdBox = (TdBox) outGraph.getDstNode(outEdge);
            String dstInPort = outEdge.getDstPort();
            boolean dstInPortIsBypass = dstTdBox.isBypassInPort(dstInPort);
            boolean srcIsBpass = srcTdBox.getBypassPortMap().containsValue(portName);
            if (!dstTdBox.isRealEngine()) {
                if (dstTdBox.isOutputAffectInputs()) {
                    return true;
                } else {
                    for (EdgeInfo outEdge2 : outGraph.getOutEdgesSet(dstTdBox)) {
                        String portName2 = outEdge2.getSrcPort();
                        boolean retValPort = isPortConncectedSomewhereToOutAffectIn(dstTdBox, portName2);
                        if (retValPort) return true;
                    }
                }
            } else if (srcIsBpass || dstInPortIsBypass) {
                if (dstTdBox.isOutputAffectInputs()) {
                    return true;
                } else {
                    String dstOutPort = dstTdBox.getBypassOutPort(dstInPort);
                    if (isPortConncectedSomewhereToOutAffectIn(dstTdBox, dstOutPort)) {
                        return true;
                    }
                }
            }
        }
        return retVal;
    }

    /**
     * Returns false when a direct destination's outputs affect its inputs. Through a non-real or
     * bypassing destination, only the first out edge is followed, because of the break after the
     * first check.
     */
    private boolean isNotConnectedToOutAffectIn(TdBox tdBox, String port) {
        for (EdgeInfo edge : outGraph.getOutEdgesByPortName(tdBox, port)) {
            TdBox dstTdbox = (TdBox) outGraph.getDstNode(edge);
            if (dstTdbox.isOutputAffectInputs()) {
                return false;
            }
            if (!dstTdbox.isRealEngine() || dstTdbox.isBypassInPort(edge.getDstPort())) {
                for (EdgeInfo outEdge : outGraph.getOutEdgesSet(dstTdbox)) {
                    if (!isNotConnectedToOutAffectIn(dstTdbox, outEdge.getSrcPort())) {
                        return false;
                    }
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Pushes the port's descriptor forward. The node's outputs are recomputed once all its inputs
     * have a base. Then each non-EndTdb destination in port that still lacks a base takes the
     * descriptor, bypasses are applied, and the walk continues through all out ports of non-real
     * nodes or through the bypass output of real ones. Real engines without bypass stop the walk,
     * so their outputs wait for their own allocation.
     */
    public void inferTopDownPort(TdBox tdBox, String srcPort) {
        if (checkIfAllInputsAreSet(tdBox)) {
            tdBox.calcOutputDescriptor();
        }
        for (EdgeInfo outEdge : outGraph.getOutEdgesByPortName(tdBox, srcPort)) {
            EtensorDescriptor td = tdBox.getPortData(srcPort);
            TdBox dstNode = (TdBox) outGraph.getDstNode(outEdge);
            // EndTdb in ports are never updated from here.
            if (!dstNode.getNodeType().equals(EtdType.EndTdb.toString())) {
                updatePortIfBaseIsNull(dstNode, outEdge.getDstPort(), td, true);
                String dstPort = outEdge.getDstPort();
                // Bypass is applied after the in port is filled, so the copied descriptor already
                // has the new base.
                applyBypassOnDstPort(outEdge);
                if (!dstNode.isRealEngine()) {
                    for (EdgeInfo outEdge2 : outGraph.getOutEdgesSet(dstNode)) {
                        inferTopDownPort(dstNode, outEdge2.getSrcPort());
                    }
                } else if (dstNode.isBypassInPort(dstPort)) {
                    inferTopDownPort(dstNode, dstNode.getBypassOutPort(dstPort));
                }
            }

        }
    }

    /**
     * Recomputes the node's input descriptors from its outputs, then writes each one into the
     * source out port where the base is still null. It recurses into sources that are not real
     * engines or that have a bypass map.
     */
    public void inferBottomUpPort(TdBox tdBox) {
        tdBox.calcInputs();
        for (EdgeInfo inEdge : outGraph.getInEdgesSet(tdBox)) {
            EtensorDescriptor td = tdBox.getPortData(inEdge.getDstPort());
            TdBox srcNode = (TdBox) outGraph.getSrcNode(inEdge);
            // StartTdb and ConstTdb sources keep their own out descriptors.
            if (srcNode.getNodeType().equals(EtdType.StartTdb.toString()) || srcNode.getNodeType().equals(EtdType.ConstTdb.toString())) {
                continue;
            }
            updatePortIfBaseIsNull(srcNode, inEdge.getSrcPort(), td, false);
            if (!srcNode.isRealEngine() || !srcNode.getBypassPortMap().isEmpty()) {
                inferBottomUpPort(srcNode);
            }
        }
    }

    /**
     * FXP tensors have no exponent, so only their mantissa base is required.
     */
    public boolean checkIfAllInputsAreSet(TdBox tdBox) {
        for (Map.Entry<String, EtensorDescriptor> entry : tdBox.getInPortsMap().entrySet()) {
            if (entry.getValue().getMant().getBase() == null) {
                return false;
            }
            if (!entry.getValue().getType().equals(EtensorType.FXP) && entry.getValue().getExp().getBase() == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the history tasks whose node and port are the source of the in port's edge or of any
     * edge upstream of it through nodes that write no memory.
     */
    public List<MemTask> getInPortMemTasks(MemTaskManager memTaskManager, TdBox tdBox, String inPortName) {
        List<EdgeInfo> edgeInfos = new ArrayList<>();
        getAllInEdgesAllocated(edgeInfos, outGraph.getInEdgeByPortName(tdBox, inPortName), tdBox);
        List<MemTask> inMemTasks = new ArrayList<>();
        for (MemTask memTask : memTaskManager.tasksHistory) {
            for (EdgeInfo edgeInfo : edgeInfos) {
                TdBox srcTdBox = (TdBox) outGraph.getSrcNode(edgeInfo);
                if (memTask.getTdBox().equals(srcTdBox) && memTask.getPortName().equals(edgeInfo.getSrcPort())) {
                    inMemTasks.add(memTask);
                }
            }
        }
        return inMemTasks;
    }


    /**
     * Fills only the mantissa or exponent whose base is still null, so an allocated part is not
     * overwritten by this method. inOrOut set to true writes the in port; false writes the out
     * port.
     */
    private void updatePortIfBaseIsNull(TdBox tdBox, String portName, EtensorDescriptor desc, boolean inOrOut) {
        EtensorDescriptor descriptor = tdBox.getPortData(portName);
        if (descriptor.getMant().getBase() == null) {
            descriptor.setMant(desc.getMant());
        }
        if (descriptor.getExp().getBase() == null) {
            descriptor.setExp(desc.getExp());
        }
        if (inOrOut) {
            tdBox.setInPort(portName, descriptor);
        } else {
            tdBox.setOutPort(portName, descriptor);
        }
    }

    /**
     * Finds alloc ids that must share one block. When a port expands to several alloc ids on
     * different AppendTdb nodes, each ordered pair is added as neighbors along the first node's
     * dim index, so both directions are recorded; appendExpFlag set to false fails the assertion.
     * When a port expands to a single alloc id, the mem-write ancestors of a UniteTdb two levels
     * below become its neighbors.
     */
    private void findNeighborAllocs(List<Node> nodes) {
        for (Node node : nodes) {
            TdBox srcTdBox = (TdBox) node;
            for (Map.Entry<String, EtensorDescriptor> entry : srcTdBox.getOutPortsMap().entrySet()) {
                List<EdgeInfo> outEdges = outGraph.getOutEdgesByPortName(srcTdBox, entry.getKey());
                EdgeInfo edge = outEdges.get(0);
                String srcPortName = edge.getSrcPort();
                List<TensorType> tensorTypes = Arrays.asList(TensorType.Mant, TensorType.Exp);
                for (TensorType tensorType : tensorTypes) {
                    List<AllocId> curAllocIds = new ArrayList<>();
                    AllocId allocId = new AllocId(srcTdBox, srcPortName, tensorType, edge);
                    TestOptions.getInstance().logger.debug("Allocation Triggered by: tag=" + srcTdBox.getTag() + ",type=" + srcTdBox.getNodeType() + ",tensorType=" + tensorType.toString(), "TdbBelbeRenL1.findNeighborAllocs");
                    getAllocsOfPort(allocId, curAllocIds);
                    if (curAllocIds.size() > 1) {
                        // the port leads to more than one (neighbor) alloc id
                        for (int idx0 = 0; idx0 < curAllocIds.size(); idx0++) {
                            AllocId allocId0 = curAllocIds.get(idx0);
                            for (int idx1 = 0; idx1 < curAllocIds.size(); idx1++) {
                                if (idx0 != idx1) {
                                    AllocId allocId1 = curAllocIds.get(idx1);
                                    // Both alloc ids must sit on distinct AppendTdb nodes; pairs
                                    // on the same node or on other node types are ignored.
                                    if (allocId0.tdBox != allocId1.tdBox && allocId0.tdBox.getNodeType().equals(EtdType.AppendTdb.toString()) && allocId1.tdBox.getNodeType().equals(EtdType.AppendTdb.toString())) {
                                        if (!((AppendTdb) allocId0.tdBox).isAppendExpFlag()) {
                                            TestOptions.getInstance().assertion(false, "neighbor appends with appendExpFlag=false is illigal", "TdbBelbeRenL1.findNeighborAllocs");
                                        } else {
                                            neighborsManager.addNeighbor(allocId0, allocId1, ((AppendTdb) allocId0.tdBox).getDimIndex());
                                            TestOptions.getInstance().logger.debug("neighbor found between: " + allocId0 + " and: " + allocId1, "TdbBelbeRenL1.findNeighborAllocs");
                                        }
                                    }
                                }
                            }
                        }
                    } else if (curAllocIds.size() == 1) {
                        AllocId allocId0 = curAllocIds.get(0);
                        Tuple2<List<AllocId>, Integer> neighborsUniteRes = findNeighborsConnectedToUnite(allocId0);
                        List<AllocId> uniteNeighbors = neighborsUniteRes.first;
                        int dimIdx = neighborsUniteRes.second;
                        for (AllocId neighbor : uniteNeighbors) {
                            neighborsManager.addNeighbor(allocId0, neighbor, dimIdx);
                            TestOptions.getInstance().logger.debug("neighbor found between: " + allocId0 + " and: " + neighbor, "TdbBelbeRenL1.findNeighborAllocs");
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks among the node's grandchildren for UniteTdb nodes. For each one, every mem-write
     * ancestor other than the node itself, having exactly one out port, contributes that port with
     * the same tensor type. The dim index returned is that of the last UniteTdb found, or 0 when
     * there is none.
     */
    private Tuple2<List<AllocId>, Integer> findNeighborsConnectedToUnite(AllocId allocId) {
        List<AllocId> neighborList = new ArrayList<>();
        int dimIdx = 0;
        List<Node> firstDegChildren = outGraph.getChildren(allocId.tdBox);
        List<Node> secondDegChildren = new ArrayList<>();
        for (Node child : firstDegChildren) {
            secondDegChildren.addAll(outGraph.getChildren(child));
        }
        for (Node secDegChild : secondDegChildren) {
            // Matched by the type string rather than by the EtdType constant used elsewhere.
            if (secDegChild.getNodeType().equals("UniteTdb")) {
                dimIdx = ((UniteTdb) secDegChild).getDimIndex();
                List<TdBox> ancestors = new ArrayList<>();
                getAllMemWrAncestors(ancestors, (TdBox) secDegChild);
                for (TdBox ancestor : ancestors) {
                    if (!ancestor.equals(allocId.tdBox) && ancestor.getOutPortsMap().keySet().size() == 1) {
                        // only ancestors with a single out port are taken
                        for (Map.Entry<String, EtensorDescriptor> entry : ancestor.getOutPortsMap().entrySet()) {
                            String portName = entry.getKey();
                            AllocId allocId1 = new AllocId(ancestor, portName, allocId.tensorType);
                            neighborList.add(allocId1);
                        }
                    }
                }
            }
        }
        return new Tuple2<>(neighborList, dimIdx);
    }


    /**
     * Debug only: for every recorded give/wait pair, asserts that the depth-limited
     * isGraphDependantLimitDepth finds no relation from the wait node to the give node, since that
     * relation together with the recorded dependency would form a loop.
     */
    private void checkLoops() {
        if (TestOptions.getInstance().isDebugMode()) {
            for (Map.Entry<String, NodeDependencies> entry : dependenciesMap.entrySet()) {
                String waitTag = entry.getKey();
                Node waitNode = outGraph.getNodeByTag(waitTag);
                NodeDependencies dependencies = entry.getValue();
                for (String giveTag : dependencies.getDependencies()) {
                    Node giveNode = outGraph.getNodeByTag(giveTag);
                    boolean isGraphDep = outGraph.isGraphDependantLimitDepth(waitNode, giveNode, 0, 10);
                    TestOptions.getInstance().assertion(!isGraphDep, "loop identified, waitTag=" + waitTag + ",giveTag=" + giveTag);
                }
            }
        }
    }
}
