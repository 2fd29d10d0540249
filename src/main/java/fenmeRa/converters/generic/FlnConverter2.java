package fenmeRa.converters.generic;

import converter.stages.fln.FlnConverter;
import converter.stages.sb.blocks.SizeConstrainShapeBox;
import converter.stages.sb2tdb.general.Sb2TdbGenAlg;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.etdmodel.general.NodeDependencies;
import dsp.etdmodel.general.TdBox;

import java.util.HashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;

/**
 * general type of converter from 2 step Fln format. (Sb+Sb2Tdb).
 * Handles both creation of the per process sb graphs, and sb2tdb convertion.
 *
 */
public abstract class FlnConverter2 extends FlnConverter {
	public String curStageName;

	/**
	 * @param curStageName
	 *            - name of current stage.
	 */
	public FlnConverter2(String curStageName) {
		super(curStageName);

		this.curStageName = curStageName;
	}

	public FlnConverter2(String curStageName, boolean dynamicDepthCalcForInferMem) {
		this(curStageName);
		this.dynamicDepthCalcForInferMem = dynamicDepthCalcForInferMem;
	}

	@Override
	public void generateSbGraph(NodeGraph inGraph) {

		String prevDebugDir = TestOptions.getInstance().getDebugDir();
		// The Sb stage writes into a subdirectory, named after the stage, under the current debug
		// directory.
		sbConverterStage.setStageDir(Calc.fullfile(new String[]{prevDebugDir, sbConverterStage.getStageName()}));

		sbConverterStage.writeInGraph(inGraph);

		NodeGraph l2OutConvertGraph = preProcessConvert(inGraph);

		// Must run before processConvert, because processUtiliazationConvert searches for nodes of
		// sbPerProcessType.
		setSbPerProcessType();

		processConvert(l2OutConvertGraph);

		// Each of the sub graphs of single/multiple processes
		postProcessConvert();

	}

	// Each of the sub graphs of single/multiple processes
	private void postProcessConvert() {
		int processIdx = 0;

		// Each process gets its own step number, starting from the stage's current count and
		// rising by one per process. The step counter is reset so that steps inside each process
		// count from zero.
		int stepCnt = sbConverterStage.getStepCnt();
		for (NodeGraph currSbGraph : sbL2ProcessGraphList) {
			// The stage directory is saved and restored so each process directory is added under
			// the same parent instead of nesting inside the previous one.
			String prevStageName = sbConverterStage.getStageDir();
			sbConverterStage.addProcessToStageDir(processIdx, currSbGraph, stepCnt);
			sbConverterStage.setStepCounter(0);
			NodeGraph processSbGraph = perProcessConvert(currSbGraph);
			sbConverterStage.writeOutGraph(processSbGraph);
			sbConverterStage.setStageDir(prevStageName);
			processIdx++;
			stepCnt++;
			sbL1ProcessGraphList.add(processSbGraph);
		}
	}

	private void processConvert(NodeGraph inGraph) {

		// process utilization converter
		preProcessSbGraph = processUtiliazationConvert(inGraph);

		createSubGraphPerProcess(preProcessSbGraph);

		sbConverterStage.writeStepGraph("processesAllocGraph", processesAllocatedSbGraph);
	}

	@Override
	public void generateTdbGraph(String curStageName) {

		int processIdx = 0;
		// Tdb step numbering starts at 1, not at the stage's current count.
		int stepCnt = 1;
		tdbConverterStage.setStepCounter(stepCnt);
		for (NodeGraph currSbGraph : sbL1ProcessGraphList) {
			String prevStageName = tdbConverterStage.getStageDir();
			tdbConverterStage.addProcessToStageDir(processIdx, currSbGraph, stepCnt);
			Sb2TdbGenAlg tdbOutGraphAndDependencies = generateTdbGraph(currSbGraph);
			tdbConverterStage.writeOutGraph(tdbOutGraphAndDependencies.getOutGraph());
			// Tags are suffixed before the dependency map is merged below, so equal tags from
			// different processes do not overwrite each other.
			updateTagAndProcessIdxInPerProcessNodes(processIdx, tdbOutGraphAndDependencies);
			replacingProcessGraphWithL2TdbInGraph(tdbOutGraphAndDependencies.getOutGraph()); // start/end
																								// of
																								// each
																								// process
			processIdx++;
			stepCnt++;
			dependencyMap.putAll(tdbOutGraphAndDependencies.getDependencyMap());
			tdbConverterStage.setStageDir(prevStageName);
		}

		tdbConverterStage.writeOutGraph(tdbGraph);
	}

	public void updateTagAndProcessIdxInPerProcessNodes(int processIdx,
			Sb2TdbGenAlg tdbOutGraphAndDependencies) {
		NodeGraph tdbOutGraph = tdbOutGraphAndDependencies.getOutGraph();
		// for all nodes in tdbOutGraph, rename all the tags: add '.process'+processIdx, e.g. '.process0'
		for (Node node : tdbOutGraph.nodes()) {
			String nodeType = node.getNodeType();
			// Only these four types skip renaming; every other node is cast to TdBox.
			if (nodeType.equals("StartTdb") || nodeType.equals("StartBox") || nodeType.equals("EndTdb")
					|| nodeType.equals("EndBox")) // These tdb are in L2, and common to all processes
				continue;
			// For example, tag "conv" in process 2 becomes "conv.process2".
			tdbOutGraph.changeNodeTag(node.getTag(), node.getTag() + ".process" + processIdx);
			TdBox tdb = (TdBox) (node);
			tdb.setProcessIdx(processIdx);
		}

		// update dependencyMap, by adding '.process'+processIdx to each tag: both to the key as well as to the values
		Map<String, NodeDependencies> dependencyMap = tdbOutGraphAndDependencies.getDependencyMap();

		// The keys are copied first because the map gets entries removed and added inside the
		// loop.
		HashSet<String> nodeTags = new HashSet<String>(dependencyMap.keySet());
		for (String nodeTag : nodeTags) {
			NodeDependencies nodeDependencies = dependencyMap.get(nodeTag);

			// Every dependency gets the same process suffix as its owner.
			ListIterator<String> iterator = nodeDependencies.dependencies.listIterator();
			while (iterator.hasNext()) {
				String dependencyTag = iterator.next();
				dependencyTag += ".process" + processIdx;
				iterator.set(dependencyTag);
			}
			dependencyMap.remove(nodeTag);  // remove is needed in case that the pre/post SBs don't have process index in their tag
			nodeTag += ".process" + processIdx;
			dependencyMap.put(nodeTag, nodeDependencies);
		}

	}

	public abstract NodeGraph preProcessConvert(NodeGraph inGraph);

	/**
	 * Default does nothing and returns the graph as given; subclasses may override it.
	 */
	public NodeGraph perProcessConvert(NodeGraph sbGraph) {
		return sbGraph;
	}

	/**
	 * convert big tensor (in case) to multiple SB across all the process in the chip
	 * 
	 * @param inGraph
	 * @return
	 */
	public NodeGraph processUtiliazationConvert(NodeGraph inGraph) {
		List<Node> nodes = FindNode.FindNodeByType(inGraph, sbPerProcessType);
		NodeGraph graphAfterProcessUtil;
		// Two possible options: (1) the nodes are fit to single process, then no convertion is needed at this stage
		//    but need to allocate each node to a different process (done in createSubGraphPerProcess)
		//    (2) Need to fit the node over multiple process (a concrete example: big tensors that need to be split over multiple processes, in the last sieving phase)
		if (nodes.size() > 0 && nodes.get(0) instanceof SizeConstrainShapeBox) {
			MultiProcessSliceConverter multiProcessSliceConverter =
					new MultiProcessSliceConverter(sbPerProcessType, false);

			// MultiProcessSliceConverter should handle the case of single process too (in terms of allocating the slice nodes to multiple processes)
			graphAfterProcessUtil = sbConverterStage.execStep(multiProcessSliceConverter, inGraph);
		} else {
			graphAfterProcessUtil = inGraph;
		}
		return graphAfterProcessUtil;
	}

	public abstract void setSbPerProcessType();

}
