/*
 * Splits a shape-box graph into per-process subgraphs, then splices the converted subgraphs back
 * into one combined tdb graph. createSubGraphPerProcess chooses how many processes to use and
 * deals the selected nodes out to them round robin. It then generates the L2 tdb graph from the
 * full input graph and closes each process subgraph with StartSb and EndSb boundary nodes. The
 * tags of those boundary nodes key processToFullGraphPortMap, which
 * replacingProcessGraphWithL2TdbInGraph reads later, so it must run afterwards on process graphs
 * that kept those tags. changeInGraph then rewires tdbGraph and prunes replaced nodes using the
 * real-box flags in preProcessSbGraph.
 */
package fenmeRa.converters.generic;

import converter.stages.ConverterStage;
import converter.stages.sb.blocks.EndSb;
import converter.stages.sb.blocks.ScheduleAllocationSb;
import converter.stages.sb.blocks.ScheduleSb;
import converter.stages.sb.blocks.ShapeBox;
import converter.stages.sb.blocks.StartSb;
import converter.stages.sb2tdb.general.MemAllocGenAlg;
import converter.stages.sb2tdb.general.Sb2L2TdbGenAlg;
import converter.stages.sb2tdb.general.Sb2TdbGenAlg;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Tuple2;
import dsp.common.chip.ChipSettings;
import dsp.etdmodel.boxes.L2Tdb;
import dsp.etdmodel.newboxes.api.DBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belberen.MemoriesManager;

import services.graph.basic.EdgeInfo;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

public class ProcessConverter {
	/**
	 * Node type name that selects which nodes are spread over processes and become L2Tdb nodes; it
	 * stays empty until the setter is called.
	 */
	protected String sbPerProcessType = "";
	
	public void setSbPerProcessType(String sbPerProcessType) {
		this.sbPerProcessType = sbPerProcessType;
	}

	//Generate a list of SB per process
	protected List<NodeGraph> sbL2ProcessGraphList;
	protected List<NodeGraph> sbL1ProcessGraphList;
	protected List<NodeGraph> tdbProcessGraphList;

	//The pipe-filter that this converter is part of
	protected ConverterStage sbConverterStage;
	protected ConverterStage tdbConverterStage;

	protected MemoriesManager memoriesManager;
	protected NodeGraph tdbGraph;

	/**
	 * Looked up by tdb node tag in changeInGraph and removeNodeAndAncestors to read getIsRealSb,
	 * so it must hold a node under every tag reached there.
	 */
	protected NodeGraph preProcessSbGraph;
	protected NodeGraph processesAllocatedSbGraph;

	protected boolean dynamicDepthCalcForInferMem = false;

	/**
	 * Keyed by the tag of a StartSb or EndSb boundary node; the value lists the (L2Tdb node, port)
	 * pairs in tdbGraph that the boundary stands for. An EndSb has one pair; a StartSb has one
	 * pair per input port that shares its ancestor port.
	 */
	protected Map<String, List<Tuple2<Node, String>>> processToFullGraphPortMap;

	public MemoriesManager getMemoriesManager() {
		return memoriesManager;
	}

	public void setMemoriesManager(MemoriesManager memoriesManager) {
		this.memoriesManager = memoriesManager;
	}

	public NodeGraph getTdbGraph() {
		return tdbGraph;
	}

	public void setTdbGraph(NodeGraph tdbGraph) {
		this.tdbGraph = tdbGraph;
	}

	public ProcessConverter(String curStageName)
	{
		memoriesManager = new MemoriesManager();

		sbL2ProcessGraphList = new ArrayList<NodeGraph>();
		sbL1ProcessGraphList = new ArrayList<NodeGraph>();
		tdbProcessGraphList = new ArrayList<NodeGraph>();
		processToFullGraphPortMap = new LinkedHashMap<>();

		// Both stage names derive from the caller's stage name, so each converter instance gets
		// its own pair of stages.
		sbConverterStage = new ConverterStage(curStageName + "_genSbGraph");
		tdbConverterStage = new ConverterStage(curStageName + "_genTdbGraph");

	}

	public void createSubGraphPerProcess(NodeGraph inGraph)
	{
		NodeGraph sortedGraph = inGraph.getNodesAndMapDfsLogicSorted(); //sort nodes in graph in DFS order

		// Tags are read from the DFS-sorted copy, so nodes are dealt to processes in DFS order.
		List<String> foundTags = FindNode.FindNodeTagsByType(sortedGraph, sbPerProcessType); //get list of all conv exec convs

		int optimalProcessUsage = ChipSettings.NUM_OF_PROCESS;
		double totalNumOfNodes = foundTags.size();
		double minNumOfConvExecPerProcess = Math.ceil(totalNumOfNodes / ChipSettings.NUM_OF_PROCESS);
		// Slack left when every process is used; for example, with 4 processes and 6 nodes,
		// ceil(1.5)=2 and the slack is 2-1.5=0.5.
		double maxUtilizationFactor = minNumOfConvExecPerProcess - totalNumOfNodes / (ChipSettings.NUM_OF_PROCESS);

		//check from sub optimum number of process
		for (int processIdx = ChipSettings.NUM_OF_PROCESS-1; processIdx > 0; processIdx--)
		{
			double numOfConvExecPerProcess = Math.ceil(totalNumOfNodes / processIdx);
			double utilizationFactor = numOfConvExecPerProcess - totalNumOfNodes / processIdx;
			// Takes the largest smaller process count that keeps the same per-process maximum with
			// less slack. Continuing the example, 3 processes give ceil(2)=2 with slack 0, so 3
			// processes take 2 nodes each. With no nodes, the slack is 0 at every count, so all
			// processes stay selected.
			if (numOfConvExecPerProcess == minNumOfConvExecPerProcess && utilizationFactor < maxUtilizationFactor)
			{
				optimalProcessUsage = processIdx;
				break;
			}
		}

		for (int idx = 0 ; idx < totalNumOfNodes ; idx++)
		{
			// Node idx goes to process idx mod count; with 3 processes, nodes 0 to 5 go to
			// 0,1,2,0,1,2.
			int processIdx = idx % optimalProcessUsage; //distribute ASL list between the processes in round robin fashion
			Node curNode = inGraph.getNodeByTag(foundTags.get(idx));
			// processId is set on the input graph's own node before generateL2TdbGraph runs on
			// that same graph.
			curNode.setParamData("processId", processIdx);

			//Create the process graphs on first use, up to the number of used processes
			if (sbL2ProcessGraphList.size() < optimalProcessUsage)
				sbL2ProcessGraphList.add(new NodeGraph()); //starts empty, so not to need to set node yet.

			// For the first optimalProcessUsage nodes, processIdx equals idx, so each new graph is
			// appended at exactly the index fetched here.
			sbL2ProcessGraphList.get(processIdx).addNode(curNode);
		}

		processesAllocatedSbGraph = sortedGraph;

		// Must come before the loop below, which looks up each L2Tdb in tdbGraph under the same
		// tag as its SB node.
		Sb2TdbGenAlg tdbOutAndDependencies = generateL2TdbGraph(inGraph);
		tdbGraph = tdbOutAndDependencies.getOutGraph();

		//add input and outputs to all the generated subgraphs. Loop over all subprocess graphs
		for (int processIdx = 0 ; processIdx < sbL2ProcessGraphList.size() ; processIdx++)
		{
			addInOutEdgesToSbProcessGraph(sbL2ProcessGraphList.get(processIdx), tdbGraph,
					sbPerProcessType, inGraph, processIdx);
		}

	}

	protected void addInOutEdgesToSbProcessGraph(NodeGraph sbProcessGraph, NodeGraph tdbGraph, String processSbName, NodeGraph inGraph, int processIdx) {
		// Within one process, all inputs fed by the same output port of a tdb ancestor share one
		// StartSb.
		Map<List<Object>, StartSb> anccestorToStartProcessMap = new LinkedHashMap<>();
		//Loop over all L2Tdb convs of process
		List<String> foundTags = FindNode.FindNodeTagsByType(sbProcessGraph, processSbName);

		// Previous node of this process and its first output port, used as the wait input of a
		// ScheduleAllocationSb for the next node.
		ShapeBox prevNode = null;
		String prevNodeOutPortName = null;
		for (int idx = 0 ; idx < foundTags.size() ; idx++)
		{
			// The cast requires tdbGraph to hold an L2Tdb under every tag of the selected type in
			// this process graph.
			L2Tdb l2TdbNode = (L2Tdb)tdbGraph.getNodeByTag(foundTags.get(idx));
			Node currNode = sbProcessGraph.getNodeByTag(foundTags.get(idx));

			//Add an End box for every output port of the L2Tdb
			Map<String, EtensorDescriptor> outPortMap = l2TdbNode.getOutPortsMap();
			for (Map.Entry<String, EtensorDescriptor> entry : outPortMap.entrySet())
			{
				String outPortName = entry.getKey();
				EtensorDescriptor outPortDesc = entry.getValue();

				EndSb processEndSb = new EndSb("", outPortDesc);
				// The tag combines port, position within the process and process index, for
				// example port#2@1 for the third node of process 1, so boundary tags differ across
				// nodes and processes.
				processEndSb.setTag(outPortName + "#" + idx + "@" + processIdx);
				sbProcessGraph.addNode(processEndSb);
				sbProcessGraph.addEdge(currNode, processEndSb, new EdgeInfo(outPortName, EndSb.inPort));

				List<Tuple2<Node, String>> l2TdbInfoList = new ArrayList<>();
				l2TdbInfoList.add(new Tuple2<Node, String>(l2TdbNode, outPortName));
				processToFullGraphPortMap.put(processEndSb.getTag(), l2TdbInfoList);

			}

			Map<String, EtensorDescriptor> inPortMap = l2TdbNode.getInPortsMap();
			for (Map.Entry<String, EtensorDescriptor> entry : inPortMap.entrySet())
			{
				String inPortName = entry.getKey();

				//Only input ports that have a source node in the tdb graph get a StartSb
				if (tdbGraph.isSrcNodeExist(l2TdbNode, inPortName))
				{
					//If the input port is connected to other convs (check in tdb graph),
					//we look up its source in the tdb graph and check if from the process we already added
					//a corresponding StartSb. If we did we will connect to the same StartSb,
					//otherwise we will connect to a new StartSb.
					Node anccestorNode = tdbGraph.getSrcConnectedToInPort(l2TdbNode, inPortName);
					// Pairing the ancestor with its source port means two outputs of one ancestor
					// get separate StartSbs, while several inputs fed by the same output share
					// one.
					List<Object> anccestorKey = Arrays.asList(anccestorNode,
							tdbGraph.getInEdgeByPortName(l2TdbNode, inPortName).getSrcPort());
					Node nodeInFullSbGraph = inGraph.getNodeByTag(foundTags.get(idx));
					// The matching ancestor in the full SB graph supplies the real-box flag copied
					// onto a new StartSb.
					ShapeBox ancesstorSbNode = (ShapeBox)inGraph.getSrcConnectedToInPort(nodeInFullSbGraph, inPortName);

					StartSb processStartSb;
					List<Tuple2<Node, String>> l2TdbInfoList;
					if (!anccestorToStartProcessMap.containsKey(anccestorKey)){
						EtensorDescriptor inPortDesc = entry.getValue();
						processStartSb = new StartSb("", inPortDesc);
						processStartSb.setTag(inPortName + "#" + idx + "@" + processIdx);
						processStartSb.setRealSb(ancesstorSbNode.getIsRealSb());
						sbProcessGraph.addNode(processStartSb);
						anccestorToStartProcessMap.put(anccestorKey, processStartSb);
						l2TdbInfoList = new ArrayList<>();
					}else {
						processStartSb = anccestorToStartProcessMap.get(anccestorKey);
						// For a reused StartSb, the existing list is extended, so one start tag
						// maps to several L2Tdb input ports.
						l2TdbInfoList = processToFullGraphPortMap.get(processStartSb.getTag());
					}
					List<Node> scheduleNodes = FindNode.FindNodeByType(inGraph, ScheduleSb.class.getSimpleName());
					// The first node of a process never gets a schedule box, and one is added only
					// if the full graph contains any ScheduleSb.
					if ((prevNode != null) && (processStartSb.getIsRealSb()) && (!scheduleNodes.isEmpty())) {
						// Routes the StartSb data through a box whose wait port is fed by the
						// previous node's output, so this input depends on the previous node's
						// result.
						ScheduleAllocationSb scheduleInputSb = new ScheduleAllocationSb( "schedule_" + currNode.getTag(),
								(SbData) processStartSb.getPortData(StartSb.outPort), (SbData) prevNode.getPortData(prevNodeOutPortName));
						sbProcessGraph.addNode(scheduleInputSb);
						sbProcessGraph.addEdge(processStartSb, scheduleInputSb,
								new EdgeInfo(StartSb.outPort, ScheduleAllocationSb.inPort));
						sbProcessGraph.addEdge(prevNode, scheduleInputSb,
								new EdgeInfo(prevNodeOutPortName, ScheduleAllocationSb.waitPort));
						sbProcessGraph.addEdge(scheduleInputSb, currNode,
								new EdgeInfo(ScheduleAllocationSb.outPort, inPortName));
					} else {
						sbProcessGraph.addEdge(processStartSb, currNode, new EdgeInfo(StartSb.outPort, inPortName));
					}
					l2TdbInfoList.add(new Tuple2<Node, String>(l2TdbNode, inPortName));
					processToFullGraphPortMap.put(processStartSb.getTag(), l2TdbInfoList);
				}
			}
			// The first key in the output map's iteration order becomes the wait source for the
			// next node.
			prevNodeOutPortName = outPortMap.keySet().iterator().next();
			prevNode = (ShapeBox)currNode;
		}

	}

	public void replacingProcessGraphWithL2TdbInGraph(NodeGraph tdbProcessGraph) {

		Map<List<Tuple2<Node, String>>, List<Tuple2<Node, String>>> inPortMap = new LinkedHashMap<>();
		// Start nodes of a converted process graph; their tags must equal the StartSb tags to be
		// found in processToFullGraphPortMap.
		List<String> foundTags =  FindNode.FindNodeTagsByType(tdbProcessGraph, Arrays.asList("StartTdb", "StartBox"));
		for (int idx = 0 ; idx < foundTags.size() ; idx++) {
			Node startNode = tdbProcessGraph.getNodeByTag(foundTags.get(idx));
			List<EdgeInfo> startNodeOutEdgeList = tdbProcessGraph.getOutEdges(startNode);
			List<Tuple2<Node, String>> nodeAndPortList = new ArrayList<>();
			for (EdgeInfo startNodeOutEdge : startNodeOutEdgeList){
				Node processNode = tdbProcessGraph.getDstNode(startNodeOutEdge);
				String processNodePort = startNodeOutEdge.getDstPort();
				nodeAndPortList.add(new Tuple2<>(processNode, processNodePort));
				tdbProcessGraph.removeEdge(startNodeOutEdge);
			}
			List<Tuple2<Node, String>> l2TdbInfoList = processToFullGraphPortMap.get(startNode.getTag());
			// Keyed by the whole list of L2Tdb input ports that this start node stood for.
			inPortMap.put(l2TdbInfoList, nodeAndPortList);
			tdbProcessGraph.removeNode(startNode);
		}

		Map<Tuple2<Node, String>, Tuple2<Node, String>> outPortMap = new LinkedHashMap<>();
		foundTags = FindNode.FindNodeTagsByType(tdbProcessGraph, Arrays.asList("EndTdb", "EndBox"));
		for (int idx = 0 ; idx < foundTags.size() ; idx++)
		{
			Node endNode = tdbProcessGraph.getNodeByTag(foundTags.get(idx));
			List<EdgeInfo> endNodeInEdge = tdbProcessGraph.getInEdges(endNode);
			// Only the first in-edge is read, so each end node carries a single input.
			Node processNode = tdbProcessGraph.getSrcNode(endNodeInEdge.get(0));
			String processNodePort = endNodeInEdge.get(0).getSrcPort();
			List<Tuple2<Node, String>> l2TdbInfoList = processToFullGraphPortMap.get(endNode.getTag());
			// Keyed by the single (L2Tdb, output port) pair recorded for that EndSb.
			outPortMap.put(l2TdbInfoList.get(0), new Tuple2<>(processNode, processNodePort));
			tdbProcessGraph.removeEdge(endNodeInEdge.get(0));
			tdbProcessGraph.removeNode(endNode);
		}

		changeInGraph(tdbProcessGraph, inPortMap, outPortMap);
	}

	public void changeInGraph(NodeGraph subGraph, Map<List<Tuple2<Node, String>>, List<Tuple2<Node, String>>> inPortMap,
							  Map<Tuple2<Node, String>, Tuple2<Node, String>> outPortMap) {
		// The subgraph is merged first so that the edges added below can reach its nodes.
		tdbGraph.addGraph(subGraph);
		List<Node> nodesToRemove = new ArrayList<>();
		for (Map.Entry<List<Tuple2<Node, String>>, List<Tuple2<Node, String>>> entry : inPortMap.entrySet()){
			List<Tuple2<Node, String>> inGraphPortInfo = entry.getKey();
			// The first pair's in-edge gives the ancestor and its port; every pair in the list
			// shares that ancestor port, as built in addInOutEdgesToSbProcessGraph.
			EdgeInfo inGraphEdge = tdbGraph.getInEdgeByPortName(inGraphPortInfo.get(0).first, inGraphPortInfo.get(0).second);
			Node inGraphSrcNode = tdbGraph.getSrcNode(inGraphEdge);
			Node inGraphDstNode = tdbGraph.getDstNode(inGraphEdge);
			if (!nodesToRemove.contains(inGraphDstNode)) {
				nodesToRemove.add(inGraphDstNode);
			}
			List<Tuple2<Node, String>> subGraphNodeAndPortList = entry.getValue();
			for (Tuple2<Node, String> subGraphNodeAndPort : subGraphNodeAndPortList){
				tdbGraph.addEdge(inGraphSrcNode, subGraphNodeAndPort.first,
						new EdgeInfo(inGraphEdge.getSrcPort(), subGraphNodeAndPort.second));
			}
			// Drops the old in-edges of every L2Tdb port that shared the ancestor port, not just
			// the first.
			for (Tuple2<Node, String> l2TdbInfoList : inGraphPortInfo){
				EdgeInfo inGraphEdgeToRemove = tdbGraph.getInEdgeByPortName(l2TdbInfoList.first, l2TdbInfoList.second);
				tdbGraph.removeEdge(inGraphEdgeToRemove);
			}
		}
		for (Map.Entry<Tuple2<Node, String>, Tuple2<Node, String>> entry : outPortMap.entrySet()) {
			Tuple2<Node, String> inGraphPortInfo = entry.getKey();
			List<EdgeInfo> inGraphEdges = tdbGraph.
					getOutEdgesByPortName(inGraphPortInfo.first, inGraphPortInfo.second);
			Tuple2<Node, String> subGraphNodeAndPort = entry.getValue();
			for (EdgeInfo outEdge : inGraphEdges) {
				boolean matchedNodeRealNode = true;
				Node inGraphDstNode =  tdbGraph.getDstNode(outEdge);
				Node srcNode = tdbGraph.getSrcNode(outEdge);
				if (!nodesToRemove.contains(srcNode)) {
					nodesToRemove.add(srcNode);
				}
				// A consumer whose preProcessSbGraph counterpart is not real loses the edge
				// without a replacement.
				Node matchedNode = preProcessSbGraph.getNodeByTag(inGraphDstNode.getTag());
				if (matchedNode instanceof DBox){
					matchedNodeRealNode = ((DBox) matchedNode).getIsRealSb();
				} else {
					matchedNodeRealNode = ((ShapeBox) matchedNode).getIsRealSb();
				}
				if (matchedNodeRealNode) {
					tdbGraph.addEdge(subGraphNodeAndPort.first, inGraphDstNode,
							new EdgeInfo(subGraphNodeAndPort.second, outEdge.getDstPort()));
				}
				tdbGraph.removeEdge(outEdge);
			}
		}
		// Removal waits until all rewiring is done, because the loops above look up edges through
		// these L2Tdb nodes.
		for (Node node : nodesToRemove){
			removeNodeAndAncestors(node);
		}
	}

	/**
	 * Removes the node, then walks its sources: a source whose preProcessSbGraph counterpart is
	 * not real is removed the same way, so a chain of non-real feeders is cleared back to the
	 * first real one.
	 */
	public void removeNodeAndAncestors(Node node) {
		List<EdgeInfo> inEdges = tdbGraph.getInEdges(node);
		for(int edgeIdx=0; edgeIdx < inEdges.size(); edgeIdx ++) {
			Node srcNode = tdbGraph.getSrcNode(inEdges.get(edgeIdx));
			Node matchedSbNode = preProcessSbGraph.getNodeByTag(srcNode.getTag());
			if (matchedSbNode instanceof DBox ? !((DBox) matchedSbNode).getIsRealSb() : !((ShapeBox) matchedSbNode).getIsRealSb()){
				removeNodeAndAncestors(srcNode);
			}
		}
		tdbGraph.removeNodeAndOutEdges(node);
	}

	public Sb2TdbGenAlg generateTdbGraph(NodeGraph sbGraph)
	{
		// A fresh allocator is made on each call, but it wraps the converter's shared
		// memoriesManager.
		MemAllocGenAlg memAllocGenAlg = new MemAllocGenAlg(memoriesManager);
		Sb2TdbGenAlg sb2TdbGen = new Sb2TdbGenAlg(memAllocGenAlg, dynamicDepthCalcForInferMem);

		//Execute step will execute the run function on the given algorithm and generate the output graph
		tdbConverterStage.execStep(sb2TdbGen, sbGraph); //get output graph from stage

		return sb2TdbGen;
	}
	public Sb2TdbGenAlg generateL2TdbGraph(NodeGraph sbGraph) {
		MemAllocGenAlg memAllocGenAlg = new MemAllocGenAlg(memoriesManager);
		// The L2 variant also receives sbPerProcessType, which names the node type being
		// converted.
		Sb2TdbGenAlg sb2TdbGen = new Sb2L2TdbGenAlg(memAllocGenAlg, sbPerProcessType, dynamicDepthCalcForInferMem);

		//Execute step will execute the run function on the given algorithm and generate the output graph
		tdbConverterStage.execStep(sb2TdbGen, sbGraph); //get output graph from stage

		return sb2TdbGen;
	}

}
