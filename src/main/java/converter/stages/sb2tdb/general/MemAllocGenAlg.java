package converter.stages.sb2tdb.general;

import converter.stages.ConverterStage;

import dsp.common.Calc;
import dsp.common.CsvToolWrite;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.EtdType;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.NodeDependencies;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.general.TensorType;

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

/**
 * Compiler stage that orders the graph into a schedule and assigns base addresses and memory
 * increments to tensors, one memory bank at a time. VIRTUAL is bump-allocated; L2 and L1_SDSPA go
 * through AllocationExecution, which also yields give/wait dependencies.
 */
public class MemAllocGenAlg extends ConverterStage {
	
	// --------------------------------- class Inner Obj -------------------------------------//

	public Map<String, NodeDependencies> dependenciesMap;
	public NodeGraph outGraph;
	public MemoriesManager memoriesManager;
	protected List<Node> sortedNodes; 
	protected Map<String, Integer> orderMap;
	
	
	// --------------------------------- CONSTRUCTOR -------------------------------------//


	public MemAllocGenAlg(MemoriesManager memoriesManager) {
		super("MemAlloc");
		// Insertion order is kept, so the combined dependencies follow bank and scheduling order.
		dependenciesMap = new LinkedHashMap<String, NodeDependencies>();
		this.memoriesManager = memoriesManager;

	}

	//------------------------------------- Test Utils --------------------------------//

	protected CsvToolWrite memAllocCsvWriter = null;
	protected CsvToolWrite dependenciesCsvWriter = null;


	@Override
	public NodeGraph exec(NodeGraph inGraph) {

		try {
			TestOptions.getInstance().logger.info("Starting MemAlloc");
			writeInGraph(inGraph);

			// assign inGraph to outG
			this.outGraph = inGraph;

			// initiate csv files if needed
			initCsvFiles();

			// sort graph and get a map mapping each node to a index
			sorting();

			// test feature: write graph with scheduling-order in nodetype
			if(TestOptions.getInstance().isDebugMode()){
				writeScheduleGraph(outGraph, orderMap);
			}

			for (MemBankNames memBankName : MemBankNames.values()) {
				if (!memBankName.equals(MemBankNames.NONE)) {
					NodeGraph curMemBankGraph = new NodeGraph();
					for(Node node : sortedNodes){
						String curSrcTag = node.getTag();
						List<EdgeInfo> curOutEdges = outGraph.getOutEdges(node);
						for(EdgeInfo curOutEdge : curOutEdges){
							TdBox srcTdBox = (TdBox) node;
							TdBox dstTdBox = (TdBox) outGraph.getDstNode(curOutEdge);
							String curDstTag = dstTdBox.getTag();
							MemBankNames curMemBankMant = srcTdBox.getPortData(curOutEdge.getSrcPort()).getMant().getMemBankName();
							MemBankNames curMemBankExp = srcTdBox.getPortData(curOutEdge.getSrcPort()).getExp().getMemBankName();
							// The mant bank must be non-null. The exp bank may be null, in which
							// case only the mant side selects the edge.
							if (curMemBankMant.equals(memBankName) || (curMemBankExp != null && curMemBankExp.equals(memBankName))) {
								// Nodes are added once by tag, since several edges can share a
								// source or destination.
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

					// Banks other than VIRTUAL, L2 and L1_SDSPA get a graph built and written, but
					// no allocation.
					if (memBankName.equals(MemBankNames.VIRTUAL)) {
						virtual_alloc(curMemBankGraph);
					} else if (memBankName.equals(MemBankNames.L2)) {
						l2_alloc(curMemBankGraph);
					} else if (memBankName.equals(MemBankNames.L1_SDSPA)) {
						l1a_alloc(curMemBankGraph);
					}
				}

			}

			writeOutGraph(outGraph);

		} catch (Exception e) {
			TestOptions.getInstance().logger.error(e);
			throw new RuntimeException(e);
		}
		finally{
			// The writers are closed on every path, including after an exception.
			finiteCsvFiles();
		}

		return outGraph;
	}


	//------------------------------------- SORTING --------------------------------//

	public void sorting(){
		// get DFS graph
		List<Node> sortedList = outGraph.getNodesDfsLogicSorted();
		// The depth is read before outGraph is replaced and is restored on the new graph at the
		// end.
		int graphMaxDepth = outGraph.getMaxDepth();
		
		// reorder data holders to be near their father
		sortedList = sortDataHolders(sortedList, outGraph);

		// create output graph (ordered by index) and orderMap mapping between tag and idx	
		NodeGraph outSortedGraph = new NodeGraph();
		// Keys stay in schedule order, which the debug output relies on.
		orderMap = new LinkedHashMap<String, Integer>();
		// The order is the position after data holders are moved. Example: [A, B, A's holder]
		// becomes 0 for A, 1 for A's holder and 2 for B.
		int order = 0;
		for (int idx = 0; idx < sortedList.size(); idx++) {
			String curTag = sortedList.get(idx).getTag();
			outSortedGraph.addNode(outGraph.getNodeByTag(curTag));
			orderMap.put(curTag, order); 
			order++;
		}
	
		// add behavioral edges
		for (EdgeInfo edgeInfo :outGraph.edges()){
			outSortedGraph.addEdge(outGraph.getSrcNode(edgeInfo), outGraph.getDstNode(edgeInfo),edgeInfo);
		}
		
		// remove dummyEnd node if has
		Node dummyEndNode = outSortedGraph.getNodeByTag("dummyEnd");
		if(dummyEndNode != null){
			outSortedGraph.removeNodeAndInEdges(dummyEndNode);
		}

		// reorder head nodes to preserve their order
		// set outGraph to sorted graph
		outSortedGraph.setOrderOfHeads(outGraph.getOrderOfHeads());
		outGraph = outSortedGraph;
		outGraph.setMaxDepth(graphMaxDepth);
		// keep the nodes of the sorted graph
		this.sortedNodes = this.outGraph.nodes();


	}


	//----------------------------- MemBanks Allocations -------------------------// 

	private void virtual_alloc(NodeGraph memBankGraph) {

		incrementalBufferAlloc(MemBankNames.VIRTUAL, memBankGraph, this.outGraph);
	}

	private void l2_alloc(NodeGraph memBankGraph) {

		bufferAlloc(MemBankNames.L2, memBankGraph, new ArrayList<>(), true);
	}

	private void l1a_alloc(NodeGraph memBankGraph) {
		
		bufferAlloc(MemBankNames.L1_SDSPA, memBankGraph, new ArrayList<>(), true);
	}


	/// ------------------------------------------- Utils functions ---------------------------------------------//

	// check that there is no real-engine child that is computed after curOrder
	protected boolean canBeReleased(NodeGraph memBankGraph, AllocId allocId, int curOrder) {
		List<String> realEngChildrenTags = AllocationExecution.getAllRealEnginesChildren(memBankGraph, allocId.tdBox.getTag(), allocId.portName);
		for (String realEngChild: realEngChildrenTags){
			 // A child scheduled at exactly curOrder still counts as pending. Every child tag must
			 // have an entry in orderMap.
			 if (orderMap.get(realEngChild) >= curOrder){
				 return false;
			 }
		}
		return true;
	}


	// get descriptor of AllocId
	protected TensorDescriptor getDescOfAllocId(NodeGraph nodeGraph, AllocId allocId){
		// The descriptor is read from the node with the same tag in the given graph, not from
		// allocId.tdBox. Any type other than Mant yields exp.
		if (allocId.tensorType.equals(TensorType.Mant)) {
			return ((TdBox)nodeGraph.getNodeByTag(allocId.tdBox.getTag())).getPortData(allocId.portName).getMant();
		}
		else {
			return ((TdBox)nodeGraph.getNodeByTag(allocId.tdBox.getTag())).getPortData(allocId.portName).getExp();
		}
	}
	

	// incremental Buffer Allocation
	protected void incrementalBufferAlloc(MemBankNames memBankName, NodeGraph memBankGraph, NodeGraph bigGraph) {
		// get memManager of membank
		MemManager memManager = memoriesManager.memMapper.get(memBankName);
		
		// check that membank have enough space
		if (memManager.getMemState().getFree().size() == 0) {
				return;
		}
		
		// find all allocIds
		List<AllocId> allocIds = findMbuffersAndStartConstEnd(memBankName);
		// Start/const/end tensors come first, so they get the lowest addresses.
		List<AllocId> moreAllocIds = findAllocIds(memBankName);
		allocIds.addAll(moreAllocIds);
		
		// define start and end of current memBank
		int startAddr = memManager.getMemState().getFree().get(0).getStart();
		int endAddr = memManager.getMemState().getFree().get(0).getEnd();
		int curAddrPtr = startAddr;
		// for each AllocId in membank do allocation
		for (AllocId curAllocId : allocIds) {
			TestOptions.getInstance().logger.debug("Trying Allocation for : " + "MemBank=" + memBankName
					+ ",Type=" + curAllocId.tdBox.getNodeType() + ",Tag=" + curAllocId.tdBox.getTag() + ",DataType=" + curAllocId.tensorType
					+ ",Shape=" + curAllocId.getDesc().getShape().toString(),
					"MemAllocGenAlg.incrementalBufferAlloc");
			
			// define AllocId features
			TdBox curTdb = curAllocId.tdBox;
			String curAllocTag = curTdb.getTag();
			String nodeType = curTdb.getNodeType();
			String portName = curAllocId.portName;
			TensorDescriptor allocDesc = curAllocId.getDesc();
			MemBankNames curMantMembank = allocDesc.getMemBankName();
			
			// check that current AllocId is from same membank and didn't allocated yet
			// if not continue to next allocId
			if (!curMantMembank.equals(memBankName) || (allocDesc.getBase() != null)) {
				continue;
			}

			// define addr and increments
			Shape shape = allocDesc.getShape();
			int addr = curAddrPtr;
			// This is a copy, so later edits to memInc do not change the shape's own list.
			List<Integer> memInc = new ArrayList<>(shape.getDimDistances());
			
			// set base and increments
			allocDesc.setBase(addr);
			allocDesc.setMeminc(memInc);
			TestOptions.getInstance().logger.debug("Alloc Result: " + "MemBank=" + memBankName + ",Type=" + nodeType
					+ ",Tag=" + curAllocTag + ",DataType=" + curAllocId.tensorType + ",Shape=" + shape + ",Addr=" + addr + ",memInc="
					+ memInc, "MemAllocGenAlg.incrementalBufferAlloc");
			
			// write alloc result to CSV
			writeToMemAllocCsv(curMantMembank, nodeType, curAllocTag, portName, curAllocId.tensorType, shape, addr,
					memInc, "",""); // no dependencies in incremental alloc

			curTdb.calcInputs();
			TdBox bigGraphNode = (TdBox) bigGraph.getNodeByTag(curAllocTag);
			EtensorDescriptor bigGraphTensorDesc = (EtensorDescriptor)bigGraphNode.getPortData(portName);
			// recalculate inputs only when both mant and exp of the port have base
			if((bigGraphTensorDesc.getMant().getBase() != null && bigGraphTensorDesc.getExp().getBase() != null)){
				bigGraphNode.calcInputs();
			}
			// increase addrPtr
			int requiredVecSize = getTensorVecSize(allocDesc); // get size to allocate
			// The pointer advances past this tensor, so the next one starts right after it.
			curAddrPtr += requiredVecSize;
			// verify no Mem leakage
			int curEndAddr = addr + requiredVecSize - 1;
			TestOptions.getInstance().assertion(curEndAddr <= endAddr,
					"memory leakage ! memBank=" + memBankName + ",TensorType=" + curAllocId.tensorType + ",tag="
							+ curAllocTag + ",Shape=" + shape,
					"MemAllocGenAlg.incrementalBufferAlloc");

		}
		// if we don't do any allocation don't update memory manager
		int totalSize = curAddrPtr - startAddr;
		// Only the span actually used, [startAddr, curAddrPtr), is marked busy.
		if (totalSize > 0) {
			memManager.setBusy(new MemUnit(startAddr, totalSize));
		}

		// Write Mem Bank Graph with no dependencies;
		writeMemBankGraphWithDependencies(memBankName, memBankGraph, new LinkedHashMap<>());

	}

	// Buffer Alloc ACCORDING TO SBModel (used for L2, L1)
	protected void bufferAlloc(MemBankNames memBankName, NodeGraph memBankGraph, List<MemAlloc> freeAllocList, boolean releaseWhenYouCan) {
		// check that membank have enough space
		if (memoriesManager.memMapper.get(memBankName).getMemState().getFree().size() == 0) {
			return;
		}

		// define start and end address of membank;
		int startAddr = memoriesManager.memMapper.get(memBankName).getMemState().getFree().get(0).getStart();
		int endAddr = memoriesManager.memMapper.get(memBankName).getMemState().getFree().get(0).getEnd();
		// Both ends are inclusive. Example: 0..1023 gives 1024.
		int bankSize = endAddr - startAddr + 1;

		// find allocIds
		List<AllocId> allocIds =  findAllocIds(memBankName);

		// add initial state of the bank to the list of allocMem
		freeAllocList.add(MemAlloc.getInitialStateMemAlloc(startAddr, bankSize));

		// do allocation
		AllocationExecution allocationExecution = new AllocationExecution(memBankGraph, orderMap, sortedNodes, freeAllocList, memAllocCsvWriter, dependenciesCsvWriter, releaseWhenYouCan);
		allocationExecution.setAllocIds(allocIds);

		// Write Mem Bank Graph with dependencies;
		writeMemBankGraphWithDependencies(memBankName, memBankGraph, allocationExecution.getDependenciesMap());

		// merge dependencies of MemBanks
		this.dependenciesMap = NodeDependencies.combine(this.dependenciesMap , allocationExecution.getDependenciesMap());
	}

	// update l2 memManager by setting new start after last alloc Id
	protected void updateL2MemoryManager(List<MemAlloc> freeAllocList) {

		// find last One Free MemUnit
		MemAlloc lastFreeAlocc = freeAllocList.get(freeAllocList.size()-1);
		// The last entry must be Free or CurrentlyFree. The assertion reports the mismatch, but
		// the code below still reads the entry.
		if (lastFreeAlocc.memStatus != MemStatus.Free &&
				lastFreeAlocc.memStatus != MemStatus.CurrentlyFree) {
			TestOptions.getInstance().assertion(false ,"Last entry in L2 free allocation list isn't free");
		}
		Tuple2<AllocId, MemUnit> lastFreeAlloc = lastFreeAlocc.lastWriteAllocIds.get(lastFreeAlocc.lastWriteAllocIds.size() - 1);

		// define AllocId and MemUnit features
		AllocId lastFreeMemAllocId = (AllocId) lastFreeAlloc.first;
		MemUnit lastFreeMemUnit = (MemUnit)lastFreeAlloc.second;

		// update L2 memManager so no collapse will happen, next alloc can be only after lastFreeMemUnit
		MemUnit l2MemUnit = memoriesManager.memMapper.get(MemBankNames.L2).getMemState().getFree().get(0);
		// For a real alloc id the free unit shrinks to the single last address. Example: unit
		// 100..199 becomes 199..199 with size 1. For FREE_ALLOC_ID the whole unit is kept, so
		// 100..199 has size 100.
		if (!lastFreeMemAllocId.tdBox.getTag().equals("FREE_ALLOC_ID")) {
			// This mutates the MemUnit held in the free list in place. The set(0, ...) call stores
			// that same object back.
			l2MemUnit.start = lastFreeMemUnit.getEnd();
			l2MemUnit.end = lastFreeMemUnit.getEnd();
			l2MemUnit.size = l2MemUnit.end - l2MemUnit.start + 1;
			memoriesManager.memMapper.get(MemBankNames.L2).getMemState().getFree().set(0, l2MemUnit);
		} else {
			l2MemUnit.start= lastFreeMemUnit.getStart();
			l2MemUnit.end = lastFreeMemUnit.getEnd();
			l2MemUnit.size = l2MemUnit.end - l2MemUnit.start + 1;
			memoriesManager.memMapper.get(MemBankNames.L2).getMemState().getFree().set(0, l2MemUnit);
		}
	}

	// used for requiredVectorSize 
	protected int getTensorVecSize(TensorDescriptor td) {
		// Integer division: 256 / bits must be non-zero, so bits has to be between 1 and 256, or
		// this throws ArithmeticException. Example: simd 64, bits 16 gives 256/16 = 16 and a
		// factor of 4, so a shape of total size 10 needs 40.
		int simdFactor = td.getSimd() / (256 / td.getBits());
		int requiredVecSize = simdFactor * td.getShape().getTotalSize();
		return requiredVecSize;

	}

	/// ------------------------------------------- Find AllocIds ---------------------------------------------//

	// find alloc ids
	protected List<AllocId> findAllocIds(MemBankNames memBankName) {
		List<Node> inNodes = this.sortedNodes;
		List<AllocId> allocIds = new ArrayList<>();
		// find allocIds
		for (Node node : inNodes) {
			TdBox tdBox = (TdBox) node;
			// check if relevant to search for alloc Ids: if operator or output affect input
			// (concat)
			if(!(tdBox.isRealEngine() || tdBox.isOutputAffectInputs())){
				continue;
			}

			for (Map.Entry<String, EtensorDescriptor> entry : tdBox.getOutPortsMap().entrySet()) {
				String outPortName = entry.getKey();
				EtensorDescriptor desc = entry.getValue();

				// define boolean to check that current tensor was allocated
				TensorDescriptor mantDesc = desc.getMant();
				TensorDescriptor expDesc = desc.getExp();

				// check that tensor isn't already allocated
				boolean allocRequiredMant = mantDesc.getMemBankName().equals(memBankName) && mantDesc.getBase() == null;
				boolean allocRequiredExp = memBankName.equals(expDesc.getMemBankName()) && expDesc.getBase() == null;
				if (allocRequiredMant || allocRequiredExp) {
					// check that tensor isn't connected to any type of out-affect-in tdbox
					boolean isNotConnectedToOutEffectIn = isNotConnectedToOutAffectIn(outGraph, tdBox, outPortName);
					allocRequiredMant = allocRequiredMant && isNotConnectedToOutEffectIn;
					allocRequiredExp = allocRequiredExp && isNotConnectedToOutEffectIn;
				}

				// add relevant tensors to allocIds list
				if (allocRequiredMant) {
					AllocId allocId = new AllocId(tdBox, outPortName, TensorType.Mant);
					allocIds.add(allocId);
				}
				if (allocRequiredExp) {
					AllocId allocId = new AllocId(tdBox, outPortName, TensorType.Exp);
					allocIds.add(allocId);
				}
			}
		}

		return allocIds;
	}

	// checks that all outputs are not affect input
	protected boolean isNotConnectedToOutAffectIn(NodeGraph graph, TdBox tdBox, String port){
		// go over outEdges of node that are not engins/ outAffect
		for (EdgeInfo edge: graph.getOutEdgesByPortName(tdBox,port)){
			TdBox dstTdbox = (TdBox)graph.getDstNode(edge);
			// if found a outAffect child return false
			if (dstTdbox.isOutputAffectInputs() || dstTdbox.getNodeType().equals(EtdType.EndTdb.toString())){
				return false;
			}
			// find children recuresively
			else if (!dstTdbox.isRealEngine() || dstTdbox.isBypassInPort(edge.getDstPort())){
				for (EdgeInfo outEdge: graph.getOutEdgesSet(dstTdbox)) {
					if (!isNotConnectedToOutAffectIn(graph, dstTdbox, outEdge.getSrcPort())) {
						return false;
					}
				}
			}
		}
		return true;
	}

	// find allocIds of start, const and end tdboxes
	protected List<AllocId> findMbuffersAndStartConstEnd(MemBankNames memBankName) {
		// Find allocIds
		List<Node> inNodes = this.sortedNodes;
		List<AllocId> foundedAllocIds = new ArrayList<>() ;
		for (Node node : inNodes) {
			TdBox tdBox = (TdBox) node;
			String nodeType = tdBox.getNodeType();
			List<String> searchTypes = Arrays.asList("StartTdb", "ConstTdb", "EndTdb");

			// Both in and out ports are collected, with no base check; incrementalBufferAlloc
			// skips those already placed.
			if(searchTypes.contains(nodeType)){

				//Find output AllocIds
				for(Map.Entry<String,EtensorDescriptor> entry: tdBox.getOutPortsMap().entrySet()){
					MemBankNames mantMemBank = entry.getValue().getMant().getMemBankName();
					if(mantMemBank.equals(memBankName)){
						foundedAllocIds.add(new AllocId(tdBox, entry.getKey(), TensorType.Mant));
					}

					MemBankNames expMemBank = entry.getValue().getExp().getMemBankName();
					if(memBankName.equals(expMemBank)){
						AllocId allocidExp = new AllocId(tdBox, entry.getKey(),	TensorType.Exp); 
						foundedAllocIds.add(allocidExp);
					}
				}

				//Find input AllocIds
				for(Map.Entry<String,EtensorDescriptor> entry: tdBox.getInPortsMap().entrySet()){
					MemBankNames mantMemBank = entry.getValue().getMant().getMemBankName();
					if(mantMemBank.equals(memBankName)){
						foundedAllocIds.add(new AllocId(tdBox, entry.getKey(), TensorType.Mant));
					}
		
					MemBankNames expMemBank = entry.getValue().getExp().getMemBankName();
					if(memBankName.equals(expMemBank)){
						foundedAllocIds.add(new AllocId(tdBox, entry.getKey(),	TensorType.Exp));
					}
				}		
			}
		}
		return foundedAllocIds;
	}

	/// ------------------------------------------- CSV WRITERS ---------------------------------------------//

	/**
	 * Initiate csv files
	 * Only in debug mode write debug information to csv files
	 */
	protected void initCsvFiles(){
			if(TestOptions.getInstance().isDebugMode()){
			try {
				// Initiate memAlloc CSV
				String memAllocCsvPath = Calc.fullfile(getStepDir("memAlloc"),"memAlloc.csv");
				memAllocCsvWriter = new CsvToolWrite(memAllocCsvPath);
				String[] recordMemAlloc = { "MemBank", "NodeType", "Tag", "port","TensorType", "shape", "addr", "memInc", "giveTags", "waitTags"};
				memAllocCsvWriter.writeNext(recordMemAlloc);

				// Initiate dependencies CSV
				String depCSVPath = Calc.fullfile(getStepDir("memAlloc"),"dependencies.csv");
				dependenciesCsvWriter = new CsvToolWrite(depCSVPath);
				String[] recordDep = { "NodeType", "Tag", "Dependencies"};
				dependenciesCsvWriter.writeNext(recordDep);

			} catch (Exception e) {
				// On failure the writers stay null.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Write dependencies CSV in following format:
	 * @param nodeType current node type
	 * @param tag current node tag
	 * @param dependencies current node pointer to dependencies Object
	 */
	protected void writeToDepCsv(String nodeType, String tag, NodeDependencies dependencies){
			if(TestOptions.getInstance().isDebugMode() && this.dependenciesCsvWriter != null){
			// Nothing is written when initCsvFiles could not create the file.
			String[] record = { nodeType, tag, dependencies.getDependencies().toString()};
			this.dependenciesCsvWriter.writeNext(record);
		}
	}

	/**
	 * Write memAlloc CSV in following format:
	 * @param memBank current memBank in which we allocate
	 * @param nodeType current output node type
	 * @param tag current output node tag
	 * @param port current allocated output port
	 * @param tensorType current allocated output tensorType (mant/exp)
	 * @param shape current allocated output shape
	 * @param addr the address of allocated output
	 * @param memInc the memory increment of each shape dim
	 * @param giveDeps the tags of all descendants which we need to set wait barrier (all the nodes we gave our token to)
	 * @param waitdeps the tags of all ancestors which we need to set wait barrier (all the nodes we waited their token)
	 */
	protected void writeToMemAllocCsv(MemBankNames memBank, String nodeType, String tag,String port, TensorType tensorType, Shape shape, int addr, List<Integer> memInc, String giveDeps, String waitdeps){
			if(TestOptions.getInstance().isDebugMode() && this.memAllocCsvWriter != null){
			// Nothing is written when initCsvFiles could not create the file.
			String[] record = { memBank.toString(), nodeType, tag, port, tensorType.toString(), shape.toString(), Integer.toString(addr), memInc.toString(), giveDeps, waitdeps};
			this.memAllocCsvWriter.writeNext(record);
		}
	}

	/**
	 * close all csv files
	 */
	protected void finiteCsvFiles(){
			if(TestOptions.getInstance().isDebugMode()){
			if(memAllocCsvWriter != null){
				// Each writer is closed on its own, so one failure does not keep the other open.
				try {
					this.memAllocCsvWriter.close();
				} catch (Exception e) {
					TestOptions.getInstance().logger.error(e);
				}
			}
			if (dependenciesCsvWriter != null){
				try {
					this.dependenciesCsvWriter.close();
				} catch (Exception e) {
					TestOptions.getInstance().logger.error(e);
				}
			}
		}
	}

	/// ------------------------------------------- DEBUG TOOLS ---------------------------------------------//

	protected void writeOrigMemBankGragh(MemBankNames memBankName, NodeGraph curMemBankGraph){
		if(TestOptions.getInstance().isDebugMode()){
			if(!(curMemBankGraph.nodes().isEmpty())){
				writeStepGraph(memBankName + "_Graph",curMemBankGraph);
			} 
		}
	}

	protected void writeMemBankGraphWithDependencies(MemBankNames memBankName, NodeGraph curMemBankGraph, Map<String, NodeDependencies> dependencyMap){
		// Write memBankGraph with give-wait dependencies
		if(TestOptions.getInstance().isDebugMode()){
			if(!(curMemBankGraph.nodes().isEmpty())){
				// give->wait edges are added to the graph passed in, so the caller's graph is
				// changed.
				for(Map.Entry<String,NodeDependencies> entry: dependencyMap.entrySet()){
					String waitTag = entry.getKey();
					for(String giveTag: entry.getValue().getDependencies()){
						TdBox srcTdbox = (TdBox) curMemBankGraph.getNodeByTag(giveTag);
						TdBox dstTdbox = (TdBox) curMemBankGraph.getNodeByTag(waitTag);
						EdgeInfo edgeInfo = new EdgeInfo("give","wait");
						curMemBankGraph.addEdge(srcTdbox, dstTdbox, edgeInfo);
					}
				}

				writeStepGraph(memBankName + "_Graph_WithDep",curMemBankGraph);
			}
		}
	}

	protected void writeScheduleGraph(NodeGraph graph, Map<String, Integer> orderMap){
		if (TestOptions.getInstance().isDebugMode()){
			NodeGraph scheduledGraph = new NodeGraph(graph);
			for (Node node:scheduledGraph.nodes()){
				String oldType = node.getNodeType();
				// Example: type "X" at order 3 becomes "X[3]"; a tag missing from orderMap shows
				// "[null]".
				String newType = oldType + "["+ String.valueOf(orderMap.get(node.getTag())) +"]";
				node.setNodeType(newType);
			}

			writeStepGraph("Schedule_Graph", scheduledGraph);
			// The copy shares its nodes with graph, so their types are set back.
			for (Node node : scheduledGraph.nodes()) {
				node.setNodeType(node.getNodeType().substring(0, node.getNodeType().lastIndexOf('[')));
			}

		}

	}

	/// ------------------------------------------- Utils ---------------------------------------------//

	/**
	 * Utils method
	 * set dependency of each waitTag node according to set of give-tags
	 * @param waitTag - the wait node 
	 * @param deps - set of nodes tags that should be between the node to it's children
	 */
	protected void addDependencies(String waitTag, NodeDependencies deps){
		for (String curGiveTag: deps.dependencies) {
			setDependency(waitTag, curGiveTag);
		}


	}

	/**
	 * Utils method
	 * set dependency of waitTag node on a give-tag
	 * @param waitTag - the wait node 
	 * @param giveTag - the give node tag the wait node depends on
	 */
	protected void setDependency(String waitTag, String giveTag) {
		// The entry is created on the first give tag; later tags join the same set.
		if (dependenciesMap.containsKey(waitTag)) {
			NodeDependencies nodeDep = dependenciesMap.get(waitTag);
			nodeDep.addDependency(giveTag);
		}
		else{
			NodeDependencies nodeDep = new NodeDependencies();
			nodeDep.addDependency(giveTag);
			dependenciesMap.put(waitTag, nodeDep);

		}
	}

	/**
	 * Set Data Holders next to their father
	 * @param nodes sorted nodes
	 * @param graph graph used to find the father of each data holder
	 */

	protected List<Node> sortDataHolders(List<Node> nodes, NodeGraph graph){
		// generate map between father and it's data holders
		Map<Node, List<Node>> dhMapper = new LinkedHashMap<Node, List<Node> >();

		// generate maps that maps father node to data holders. Each father could be mapped to more than one data holder, or to no data holder. 
		for (Node curNode:nodes){
			if (curNode.getNodeType().equals(EtdType.DataHolderTdb.toString())){

				// A data holder's father is its first ancestor.
				Node father = graph.getAncestors(curNode).get(0);
				// check if father already exist in the dhMapper, if not generate new list
				if (dhMapper.containsKey(father)){
					List<Node> curDhList = dhMapper.get(father);
					curDhList.add(curNode);
					dhMapper.put(father, curDhList);
				} else{
					dhMapper.put(father, new ArrayList<Node>(Arrays.asList(curNode)));
				}
			} else{
				
				dhMapper.putIfAbsent(curNode,new ArrayList<Node>());

			}
		}

		// go through map, and create the sorted graph
		List<Node> outList = new ArrayList<Node>();
		// Each non-data-holder is followed by its data holders, in the order they were found.
		for (Node node: nodes){
			if (!node.getNodeType().equals(EtdType.DataHolderTdb.toString())){
				outList.add(node);
				outList.addAll(dhMapper.get(node));
			}
		}

		
		return outList;

	}

	public void setPortsOrder(NodeGraph inGraph){}

}
