package converter.stages.newconverter.memalloc;

import converter.stages.sb2tdb.general.MemStatus;

import dsp.common.Calc;
import dsp.common.CsvToolWrite;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.NodeDependencies;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.boxes.ConstBox;
import dsp.etdmodel.newboxes.boxes.DataHolderBox;
import dsp.etdmodel.newboxes.boxes.EndBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belberen.MemUnit;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

/**
 * Assigns memory to the ports of one mem bank graph by walking its nodes in the whole graph's
 * topological order. Each node's outputs are placed by a smallest-fit search over memAllocList. An
 * allocation is released once the last real engine reading it has run. When memory that held
 * released data is reused, wait/give dependencies are recorded so that the new writer's real
 * engine ancestors wait for the old readers.
 */
public class AllocationExecution {

    private NodeGraph memBankGraph;
    private Map<String,Integer> orderMapBigGraph;
    private List<Node> orderedNodeListBigGraph;

    private List<MemAlloc> memAllocList;


    private Map<AllocId,MemAlloc> allocIdToMemAllocMap;

    private List<Node> memBankSortedNodes;
    private Map<String, Integer> orderMapMemBankGraph;
    private Map<String,List<AllocId>> nodeToAllocMap;
    private Map<AllocId, List<String>> allocIdRealEngChildren;
    private Map<AllocId, List<String>> allocIdARealEngAncestors;


    private Map<String, List<AllocId>> lastRealChildMap;
    private Map<String, NodeDependencies> dependenciesMap;


    private CsvToolWrite memAllocCsvWriter = null;
    private CsvToolWrite dependenciesCsvWriter = null;

    /**
     * Never reassigned in this class, so non-busy neighbours are always merged on release.
     */
    private boolean  uniteMemUnitsOnRelease = true;
    private boolean releaseWhenYouCan;

    public AllocationExecution(NodeGraph memBankGraph,
                               Map<String,Integer> orderMapBigGraph,
                               List<Node> orderedNodeListBigGraph,
                               List<MemAlloc> memAllocList,
                               CsvToolWrite memAllocCsvWriter,
                               CsvToolWrite dependenciesCsvWriter,
                               boolean releaseWhenYouCan
                               )
    {
        this.memBankGraph = memBankGraph;
        this.orderMapBigGraph = orderMapBigGraph;
        this.orderedNodeListBigGraph = orderedNodeListBigGraph;
        this.memAllocList = memAllocList;
        this.memAllocCsvWriter = memAllocCsvWriter;
        this.dependenciesCsvWriter = dependenciesCsvWriter;
        this.releaseWhenYouCan = releaseWhenYouCan;

        this.memBankSortedNodes = new ArrayList<>();
        this.nodeToAllocMap = new LinkedHashMap<>();
        this.allocIdRealEngChildren =  new LinkedHashMap<>();
        this.allocIdARealEngAncestors =  new LinkedHashMap<>();
        this.lastRealChildMap =  new LinkedHashMap<>();
        this.allocIdToMemAllocMap = new LinkedHashMap<>();
        this.dependenciesMap = new LinkedHashMap<>();
        this.orderMapMemBankGraph = new LinkedHashMap<>();

    }



    /**
     * Expects every alloc id's box to be a node of the mem bank graph; otherwise the registration
     * lookup below throws a NullPointerException. The three passes must stay in this order:
     * addAllocId checks which nodes have alloc ids, and tryRelease needs lastRealChildMap complete
     * before the first node is processed.
     */
    public void setAllocIds(List<AllocId> allocIdList)
    {
        // Extract all the Nodes from the orderedNodeList that
        // exist in the MemBank graph(as the partial graph is
        // a sub graph of the whole graph but they share the
        // same topological order), creating an empty alloc list
        // and empty dependencies for each of them
        for (Node node : this.orderedNodeListBigGraph)
        {
            String curTag = node.getTag();
            if (this.memBankGraph.isNodeTagExist(curTag))
            {
                this.memBankSortedNodes.add(node);
                this.orderMapMemBankGraph.put(curTag,this.orderMapBigGraph.get(curTag));
                this.nodeToAllocMap.put(node.getTag(),new ArrayList<AllocId>());
                this.dependenciesMap.put(node.getTag(),new NodeDependencies());
            }

        }

        // Register each alloc id under the node of its box
        for (AllocId allocId : allocIdList)
        {
            this.nodeToAllocMap.get(allocId.box.getTag()).add(allocId);
        }


        // The Add alloc id iterates on the realChildren of the allocId's node and finds the child
        // with the biggest topological order
        for (AllocId allocId : allocIdList)
        {
            this.addAllocId(allocId);
        }

        // Try to allocate memAlloc for each node and if node has biggest order in an allocation of
        // ancestor node release ancestor memUnits
        for (Node node : this.memBankSortedNodes)
        {

            String curTag = node.getTag();

            List<AllocId> nodeAllocIds = this.nodeToAllocMap.get(curTag);

            // Try allocate all allocIds of this node
            for(AllocId allocId : nodeAllocIds)
            {
                // A node's outputs are allocated before the data it consumed is released, so an
                // output is never placed over an input this same node still reads.
                this.setMemAlloc(allocId);
            }

            // For each finish of computation on a node try to release allocation
            // if it is the last node that should be run (run is the AllocId)
            tryRelease(curTag);
        }


    }

    /**
     * Records the real engine readers of the port and picks the one latest in topological order as
     * the point at which to release it. Also records the real engine ancestors later used for
     * dependencies. Every reader tag must be in orderMapMemBankGraph.
     */
    private void addAllocId(AllocId allocId)
    {

        // Extract all real engine data users of this port's data
        List<String> realEngChildrenTags = getAllRealEnginesChildren(this.memBankGraph, allocId.box.getTag(), allocId.portName);
        this.allocIdRealEngChildren.put(allocId,realEngChildrenTags);

        // From the real data users extract the last one that will run
        int order = -1;
        String lastRealChildTag = "";
        for (String realChildTag : realEngChildrenTags)
        {
            int curOrder = this.orderMapMemBankGraph.get(realChildTag);
            // The strict comparison keeps the first reader seen when two share an order.
            if ( curOrder > order)
            {
                lastRealChildTag = realChildTag;
                order = curOrder;
            }

        }

        // IF last Real Child Has NO alloc required, look in its children
        // for a later one that requires allocation
        boolean lastRealChildAllocationNotRequired = !realEngChildrenTags.isEmpty() && this.nodeToAllocMap.get(lastRealChildTag).isEmpty();
        // Only direct children of that reader are checked. A child is taken only if it has alloc
        // ids and runs later, and the release then waits until that child has been processed.
        if (lastRealChildAllocationNotRequired)
        {
            List<Node> lastRealChildChildren = this.memBankGraph.getChildren(this.memBankGraph.getNodeByTag(lastRealChildTag));
            for (Node lastRealChildChild : lastRealChildChildren)
            {
                String lastRealChildChildTag = lastRealChildChild.getTag();
                boolean lastRealChildChildAllocationRequired = !this.nodeToAllocMap.get(lastRealChildChildTag).isEmpty();
                if (lastRealChildChildAllocationRequired)
                {
                    int curOrder = this.orderMapMemBankGraph.get(lastRealChildChildTag);
                    if ( curOrder > order)
                    {
                        lastRealChildTag = lastRealChildChildTag;
                        order = curOrder;
                    }
                }
            }

        }

        // Put this allocation last Real Child into the lastRealChildMap
        if (this.lastRealChildMap.containsKey(lastRealChildTag))
        {
            // Arrays.asList gives a fixed-size list, so appending goes through a fresh ArrayList
            // copy instead of calling add on the stored list.
            List<AllocId> allocIdList = new ArrayList<>(this.lastRealChildMap.get(lastRealChildTag));
            allocIdList.add(allocId);
            this.lastRealChildMap.put(lastRealChildTag,allocIdList);

        }
        else
        {
            List<AllocId> allocIdList = Arrays.asList(allocId);
            this.lastRealChildMap.put(lastRealChildTag,allocIdList);
        }

        // Build realEngAncestorsList for this node, traverse ancestors
        // and stop only at real engines that are not EndBox or ConstBox
        List<String> realEngAncestorsTags = getAllRealEnginesAncestors(this.memBankGraph,allocId.box.getTag());
        this.allocIdARealEngAncestors.put(allocId, realEngAncestorsTags);

    }



    /**
     * Follows only the children wired to the given port and passes through boxes that are not stop
     * points. A tag reached by several paths is added once per path.
     */
    public static List<String> getAllRealEnginesChildren(NodeGraph nodeGraph,String tag,String portName)
    {
        DBox tdBox = (DBox)nodeGraph.getNodeByTag(tag);
        List<Node> children = nodeGraph.getChildrenConnectedToPort(tdBox,portName);
        List<String> realEngChildrenTags = new ArrayList<>();
        for (Node node : children)
        {
            getAllRealEnginesChildrenRecursive(nodeGraph,realEngChildrenTags,node.getTag());
        }

        return realEngChildrenTags;
    }

    private static void getAllRealEnginesChildrenRecursive(NodeGraph graph, List<String> childrenTags, String tag)
    {
        DBox tdBox = (DBox)graph.getNodeByTag(tag);

        // Stopping Condition:
        // 1) Real Eng : Not EndBox
        // 2) DataHolderBox
        if (tdBox.isRealEngine() && !tdBox.getNodeType().equals(EndBox.class.getSimpleName()) || tdBox.getNodeType().equals(DataHolderBox.class.getSimpleName()))
        {

            childrenTags.add(tag);

        }
        else // Recursive step needed
        {
            List<Node> graphChildren = graph.getChildren(tdBox);
            for (Node child : graphChildren)
            {
                getAllRealEnginesChildrenRecursive(graph,childrenTags,child.getTag());
            }
        }
    }

    public static List<String> getAllRealEnginesAncestors(NodeGraph nodeGraph,String tag)
    {
        List<String> ancestorsTags = new ArrayList<>();

        getAllRealEnginesAncestorsRecursive(nodeGraph, ancestorsTags,tag);
        return ancestorsTags;
    }

    /**
     * Starts at the box itself, so when that box is a real engine other than EndBox or ConstBox
     * the result is just its own tag. As with the children search, a tag reached by several paths
     * appears more than once.
     */
    public static void getAllRealEnginesAncestorsRecursive(NodeGraph graph,List<String>ancestorsTags,String tag)
    {
        DBox tdBox = (DBox)graph.getNodeByTag(tag);

        // Stopping Condition:
        // 1) Real Eng : Not EndBox, Not ConstBox
        if (tdBox.isRealEngine() && !tdBox.getNodeType().equals(EndBox.class.getSimpleName()) && !tdBox.getNodeType().equals(ConstBox.class.getSimpleName()))
        {
            ancestorsTags.add(tag);
        }
        else // Recursive step needed
        {
            List<Node> graphAncestors = graph.getAncestors(tdBox);
            for (Node ancestor : graphAncestors)
            {
                getAllRealEnginesAncestorsRecursive(graph, ancestorsTags, ancestor.getTag());
            }
        }
    }


    private void tryRelease(String tag)
    {
        // Release the alloc ids whose last real child is this node
        if (this.lastRealChildMap.containsKey(tag))
        {
            List<AllocId> allocIdList = this.lastRealChildMap.get(tag);
            for(AllocId allocId : allocIdList)
            {
                this.releaseAllocId(allocId);
            }
        }
    }


    /**
     * The alloc id must already be allocated; a missing map entry throws a NullPointerException
     * below. The released status is CurrentlyFree when releaseWhenYouCan is set, otherwise
     * BusyButCanBeReleased. setMemAlloc considers either status only after no Free entry fits.
     */
    private void releaseAllocId(AllocId allocId)
    {

        MemAlloc memAlloc = this.allocIdToMemAllocMap.get(allocId);
        memAlloc.memStatus = MemStatus.CurrentlyFree; // Remove Allocation From Node Completely

        if (!this.releaseWhenYouCan)
            memAlloc.memStatus = MemStatus.BusyButCanBeReleased; // Remove Allocation From Node


        if (this.uniteMemUnitsOnRelease)
        {
            int indexOfMemUnit = this.memAllocList.indexOf(memAlloc);


            // Neighbours that are not CurrentlyBusy are merged, and the united entry takes the
            // status just set on the released one, whatever the neighbour held. Busy entries are
            // never merged, so the entries that allocIdToMemAllocMap holds for unreleased ids stay
            // in the list.
            if ( indexOfMemUnit != 0 )
            {
                MemAlloc leftMemAlloc = this.memAllocList.get(indexOfMemUnit -1);
                if (!leftMemAlloc.memStatus.equals(MemStatus.CurrentlyBusy))
                {
                    // Add current last write AllocIds to the old last write AllocIds of the left allocation
                    List<Tuple2<AllocId,MemUnit>> unitedAllocIdList = new ArrayList<>(leftMemAlloc.lastWriteAllocIds);
                    unitedAllocIdList.addAll(memAlloc.lastWriteAllocIds);
                    MemAlloc unitedMemAlloc = new MemAlloc(unitedAllocIdList,memAlloc.memStatus);

                    // Change the memalloc in the list with the united MemAlloc
                    this.memAllocList.remove(indexOfMemUnit-1);
                    this.memAllocList.remove(indexOfMemUnit-1);
                    this.memAllocList.add(indexOfMemUnit-1,unitedMemAlloc);

                    // Setting the current mem alloc pointer to point to it modified
                    // index
                    indexOfMemUnit--;
                }

            }

            // Checked against the current size, which the left merge may have reduced by one.
            if ( indexOfMemUnit != this.memAllocList.size() -1 )
            {

                MemAlloc curMemAlloc = this.memAllocList.get(indexOfMemUnit);
                MemAlloc rightMemAlloc = this.memAllocList.get(indexOfMemUnit + 1);
                if (!rightMemAlloc.memStatus.equals(MemStatus.CurrentlyBusy))
                {

                    // Add the last write AllocIds of the right allocation to the current last write AllocIds
                    List<Tuple2<AllocId,MemUnit>> unitedAllocIdList = new ArrayList<>( curMemAlloc.lastWriteAllocIds);
                    unitedAllocIdList.addAll(rightMemAlloc.lastWriteAllocIds);
                    MemAlloc unitedMemAlloc = new MemAlloc(unitedAllocIdList,memAlloc.memStatus);

                    // Change the memalloc in the list with the united MemAlloc
                    this.memAllocList.remove(indexOfMemUnit);
                    this.memAllocList.remove(indexOfMemUnit);
                    this.memAllocList.add(indexOfMemUnit,unitedMemAlloc);
                }
            }
        }
    }


    /**
     * Places the port at the start of the chosen block. Any leftover tail becomes its own entry,
     * keeping the old status and the old last writers clipped to its range.
     */
    private void setMemAlloc(AllocId allocId)
    {

        // Always try to find free memory and then find memory that can be released
        // (currently free and busy but can be released)
        MemBankNames memBankName = allocId.getDesc().getMemInfo().getMemBank();


        TestOptions.getInstance().logger.debug("Trying Allocation for : " + "MemBank="+ memBankName + ","
                        + "Type="+ allocId.box.getNodeType() +","
                        + "Tag=" + allocId.box.getTag() + ","
                        + "Shape="+ allocId.getDesc().getShape(),
                        "AllocationExecution.setMemAlloc");



        int requiredSize = Calc.vecProduct(allocId.getDesc().getShape());
        // Free entries are tried first. Released entries are taken only when no Free entry fits,
        // since reusing them adds dependencies on the readers of the old data.
        List<MemStatus> requiredMemStatus = Arrays.asList(MemStatus.Free);
        int oldMemAllocOrigIdx = getFirstSmallestFitMemAlloc(allocId, requiredMemStatus).get(0);

        if ( oldMemAllocOrigIdx == -1 ) // No Free Memory Was Found
        {
            requiredMemStatus = Arrays.asList(MemStatus.CurrentlyFree,MemStatus.BusyButCanBeReleased);
            oldMemAllocOrigIdx = getFirstSmallestFitMemAlloc(allocId, requiredMemStatus).get(0);

        }


        TestOptions.getInstance().assertion( oldMemAllocOrigIdx >= 0,
                "memory Allocation Failed: "+ "MemBank="+ memBankName + ","
                        + "Type="+ allocId.box.getNodeType() +","
                        + "Tag=" + allocId.box.getTag() + ","
                        + "Shape="+ allocId.getDesc().getShape(),
                "AllocationExecution.setMemAlloc");

        MemAlloc oldMemAlloc = this.memAllocList.get(oldMemAllocOrigIdx);



        MemStatus oldMemStatus = oldMemAlloc.memStatus;
        // The search only returns non-busy entries at least requiredSize large, so this branch
        // runs whenever an index was found.
        if (!oldMemStatus.equals(MemStatus.CurrentlyBusy) && oldMemAlloc.getTotalSize() >= requiredSize)
        {

            // The new unit takes the start of the block, so the remainder lies after it: a 40-unit
            // block at 100 with 24 required leaves 16 units starting at 124.
            MemUnit newMemUnit = new MemUnit(oldMemAlloc.getStartAddr(),requiredSize);

            MemUnit oldTotalMemUnit = new MemUnit(oldMemAlloc.getStartAddr(),oldMemAlloc.getTotalSize());
            MemUnit residualMemUnit = new MemUnit();
            List<MemUnit> diffs = MemUnit.diff(oldTotalMemUnit,newMemUnit);
            if (diffs.size() > 0)
            {
                residualMemUnit = diffs.get(0);
            }

            MemAlloc newMemAlloc = new MemAlloc(Arrays.asList(new Tuple2<>(allocId, newMemUnit)),MemStatus.CurrentlyBusy);



            List<Integer> memInc = allocId.getDesc().getNativeMemInc();
            int addr = newMemUnit.getStart();



            // Set In To AllocId
            allocId.getDesc().getMemInfo().setMemInc(memInc);
            allocId.getDesc().getMemInfo().setAddress(addr);
            allocId.getDesc().getMemInfo().setAllocated(true);

            TestOptions.getInstance().logger.debug("Alloc Result: "
                            + "MemBank="+ memBankName + ","
                            + "Type="+ allocId.box.getNodeType() +","
                            + "Tag=" + allocId.box.getTag() + ","
                            + "Shape="+ allocId.getDesc().getShape().toString()+","
                            + "Addr=" + addr + ","
                            + "memInc="+ memInc,
                    "AllocationExecution.setMemAlloc");

            int oldMemAllocNewIdx = oldMemAllocOrigIdx;
            if (!residualMemUnit.isEmpty()) {

                // Divide all prev allocIds (of overflowed mem alloc)
                // to fit the rest of memory not used
                List<Tuple2<AllocId,MemUnit>> newResidualAllocMemUnitList = new ArrayList<>();
                // Old writers are clipped to the residual so that a later reuse of that range
                // still finds whose data it overwrites.
                for(Tuple2<AllocId,MemUnit> tuple2 : oldMemAlloc.lastWriteAllocIds)
                {
                    AllocId oldAllocIdLastWrite = tuple2.first;
                    MemUnit oldMemUnitLastWrite = tuple2.second;
                    MemUnit intersection = MemUnit.intersection(oldMemUnitLastWrite,residualMemUnit);
                    if (!intersection.isEmpty())
                        newResidualAllocMemUnitList.add(new Tuple2<>(oldAllocIdLastWrite,intersection));
                }

                MemAlloc residualMemAlloc = new MemAlloc(newResidualAllocMemUnitList,oldMemStatus);

                // Example with the block at index 3 and a residual: the residual goes to 3, then
                // the new entry goes to 3, pushing the residual to 4 and the old block to 5, which
                // is the entry removed. Without a residual the old block ends at 4.
                this.memAllocList.add(oldMemAllocOrigIdx,residualMemAlloc);
                oldMemAllocNewIdx++; // Old mem alloc has increased 1 index forward
            }

            this.memAllocList.add(oldMemAllocOrigIdx,newMemAlloc);

            // releaseAllocId finds the allocation through this entry.
            this.allocIdToMemAllocMap.put(allocId,newMemAlloc);


            oldMemAllocNewIdx++; // Old mem alloc has increased 1 index forward

            this.memAllocList.remove(oldMemAllocNewIdx);


            // Extract Current AllocId Give and Wait dependencies and Add
            // give permissions of prev data(_that new allocation overwrote_),
            // to the parents of current allocId, of course except for the
            // current last intersections mem units
            List<String> relevantGiveTags = new ArrayList<>();
            List<String> relevantWaitTags = new ArrayList<>();
            // Dependencies are added only when the block held released data; a Free block produces
            // none.
            if (oldMemStatus.equals(MemStatus.CurrentlyFree) || oldMemStatus.equals(MemStatus.BusyButCanBeReleased))
            {
                List<AllocId> prevAllocIdWithMemoryIntersection = new ArrayList<>();
                for(Tuple2<AllocId,MemUnit> tuple2 : oldMemAlloc.lastWriteAllocIds)
                {
                    if (!MemUnit.intersection(tuple2.second,newMemUnit).isEmpty())
                    {
                        AllocId curPrevAllocId = tuple2.first;
                        if (!curPrevAllocId.box.getTag().equals("FREE_ALLOC_ID"))
                            prevAllocIdWithMemoryIntersection.add(curPrevAllocId);
                    }
                }
                Tuple2<List<String>, List<String>> relevantDependencies = addDependency( prevAllocIdWithMemoryIntersection, allocId);

                relevantGiveTags = relevantDependencies.first;
                relevantWaitTags = relevantDependencies.second;


            }

            this.writeToMemAllocCsv(allocId.getDesc().getMemInfo().getMemBank() ,
                    allocId.box.getNodeType(),
                    allocId.box.getTag(),
                    allocId.portName,
                    allocId.getDesc().getShape(),
                    allocId.getDesc().getMemInfo().getAddress(),
                    allocId.getDesc().getMemInfo().getMemInc(),
                    relevantGiveTags.toString(),
                    relevantWaitTags.toString());
            this.writeToDepCsv(allocId.box.getNodeType(),allocId.box.getTag(),relevantGiveTags);

        }
    }



    /**
     * For each previous writer whose range overlaps, it considers every real engine reader other
     * than the new box that is not a DataHolderBox and not graph dependant on the new box. Each
     * such reader gives to each real engine ancestor of the new box that runs after it. The
     * returned lists are parallel: waitTags[i] waits for giveTags[i].
     */
    private Tuple2<List<String>,List<String>> addDependency(List<AllocId> oldAllocIds, AllocId newAllocId)
    {
        List<String> giveTags = new ArrayList<>();
        List<String> waitTags = new ArrayList<>();

        List<String> realEngAncestors = this.allocIdARealEngAncestors.get(newAllocId);

        for(AllocId oldAllocId : oldAllocIds)
        {
            List<String> realEngChildrenTags = this.allocIdRealEngChildren.get(oldAllocId);
            // Cant add give permissions to ancestor of the real data users of the previous tag
            for (String realEngTag : realEngChildrenTags)
            {
                // TODO: Maybe Remove this if Holds hands on the
                // TODO: Inplace addition writes and just add treat it as a different
                // TODO: User that tries to write to a memUnit should get wait permissions from other users
                if (!realEngTag.equals(newAllocId.box.getTag()))
                {
                    Node realEngNode = this.memBankGraph.getNodeByTag(realEngTag);
                    boolean isNodeTypeOfRealEngDataHolder = realEngNode.getNodeType().equals(DataHolderBox.class.getSimpleName());
                    // If Prev Real Eng not Graph Dependant In New AllocId Box
                    // and needs to get a give Permissions in the first place
                    if (!isNodeTypeOfRealEngDataHolder && !this.memBankGraph.isGraphDependant(realEngNode,newAllocId.box))
                    {

                        for (String realEngAncestor : realEngAncestors)
                        {

                            // Only ancestors that run after the previous real engine wait for it
                            if ( this.orderMapMemBankGraph.get(realEngTag) < this.orderMapMemBankGraph.get(realEngAncestor) )
                            {

                                waitTags.add(realEngAncestor);
                                giveTags.add(realEngTag);
                                // The wait tag must be a mem bank graph node, since
                                // dependenciesMap holds entries only for those nodes.
                                setDependency(realEngAncestor,realEngTag);
                            }



                        }

                    }

                }


            }
        }

        return new Tuple2<>(giveTags,waitTags);
    }

    private void setDependency(String waitTag, String giveTag)
    {
        NodeDependencies nodeDep = this.dependenciesMap.get(waitTag);
        nodeDep.addDependency(giveTag);
    }

    /**
     * Returns the live map filled by setAllocIds, not a copy.
     */
    public Map<String, NodeDependencies> getDependenciesMap()
    {
        return this.dependenciesMap;
    }



    /**
     * Writes only in debug mode, so the writer may be null otherwise.
     */
    private void writeToDepCsv( String nodeType,
                                String tag,
                                List<String> dependencies
    )

    {
        if (TestOptions.getInstance().isDebugMode() && this.dependenciesCsvWriter != null) {
            String[] record = {nodeType, tag,dependencies.toString()};
            this.dependenciesCsvWriter.writeNext(record);
        }
    }

    /**
     * Writes only in debug mode, so the writer may be null otherwise.
     */
    private void writeToMemAllocCsv(MemBankNames memBank ,
                                    String nodeType,
                                    String tag,
                                    String port,
                                    List<Integer> shape,
                                    int addr,
                                    List<Integer> memInc,
                                    String giveDeps,
                                    String waitDeps
                                    )

    {
        if (TestOptions.getInstance().isDebugMode() && this.memAllocCsvWriter != null) {
            String[] record = {memBank.toString(), nodeType, tag, port, shape.toString(), Integer.toString(addr), memInc.toString(), giveDeps, waitDeps};
            this.memAllocCsvWriter.writeNext(record);
        }
    }

    /**
     * Returns a one-element list holding the first exact fit, or else the entry with the smallest
     * surplus (lowest index on ties), or -1 when none fits. For example, needing 10 among sizes
     * 16, 12, 12 picks the first 12.
     */
    private List<Integer> getFirstSmallestFitMemAlloc(AllocId allodId,List<MemStatus> requiredMemStatus)
    {
        List<Integer> fittedMemAllocIndicesList = new ArrayList<>();

        int requiredSize = Calc.vecProduct(allodId.getDesc().getShape());
        int smallestDelta = Integer.MAX_VALUE;
        int selectedMemAllocIdx = -1;

        // First find an available mem allocation that has enough size
        for (int memAllocIdx = 0;memAllocIdx < this.memAllocList.size(); memAllocIdx++)
        {
            MemAlloc oldMemAlloc = this.memAllocList.get(memAllocIdx);
            MemStatus oldMemStatus =  oldMemAlloc.memStatus;
            if (requiredMemStatus.contains(oldMemStatus) )
            {
                int oldSize = oldMemAlloc.getTotalSize();
                // If we have an exact fit
                if (oldSize == requiredSize)
                    return Arrays.asList(memAllocIdx);
                else if (oldSize > requiredSize)
                {
                    int curDelta = oldSize - requiredSize;
                    if (curDelta < smallestDelta )
                    {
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
