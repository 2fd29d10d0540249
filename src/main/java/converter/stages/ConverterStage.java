/*
 * Base conversion stage: exec dumps the input graph in debug mode, runs replaceAllNodes, which
 * passes each node of the configured type to replaceOneNode, then dumps the output. A shared step
 * counter numbers the step subdirectories used by execStep, writeStepGraph and getStepDir.
 */
package converter.stages;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.etdmodel.newboxes.api.DBox;

import java.util.List;

import services.graph.basic.NodeGraph;
import services.graph.finder.FindNode;
import services.graph.vis.GraphVis;

public class ConverterStage implements ConverterInterface {

	protected String stageDir;
	protected String stageName = "stageName";
	protected Integer stepCounter = 0;

	private String nodeToReplace;

	public ConverterStage(String stageName) {
		this(stageName, "");
	}

	public ConverterStage(String stageName, String nodeToReplace) {
		this.stageName = stageName;
		this.nodeToReplace = nodeToReplace;
		// The default directory is debugDir/stageName; a parent stage that runs this one through
		// execStep replaces it with a numbered step directory.
		setStageDir(Calc.fullfile(TestOptions.getInstance().getDebugDir(), stageName));
	}

	@Override
	public NodeGraph exec(NodeGraph inGraph) {
		writeInGraph(inGraph);

		NodeGraph outGraph = replaceAllNodes(inGraph);

		writeOutGraph(outGraph);
		return outGraph;
	}

	public NodeGraph replaceAllNodes(NodeGraph inGraph) {
		TestOptions.getInstance().logger.info("Starting Convertion of " + nodeToReplace + " FLN");

		NodeGraph outGraph = new NodeGraph(inGraph);

		// Tags are gathered once before the loop; outGraph is reassigned on each pass, so each
		// replacement starts from the previous one's result.
		List<String> foundTags = FindNode.FindNodeTagsByType(outGraph, nodeToReplace);
		for (String tag : foundTags) {
			DBox curNode = (DBox) outGraph.getNodeByTag(tag);
			outGraph = replaceOneNode(outGraph, curNode);
		}
		return outGraph;
	}

	public NodeGraph replaceOneNode(NodeGraph inGraph, DBox origBox) {
		// This base version hands back the graph it receives, unchanged.
		NodeGraph outGraph = inGraph;
		return outGraph;
	}

	@Override
	public String getStageName() {
		return stageName;
	}

	@Override
	public void setStageDir(String stageDir) {
		this.stageDir = stageDir;
	}

	public String getStageDir() {
		return stageDir;
	}

	public void writeInGraph(NodeGraph graph) {
		if (TestOptions.getInstance().isDebugMode())
			writeGraph(graph, stageDir, "inGraph");
	}

	public void writeOutGraph(NodeGraph graph) {
		if (TestOptions.getInstance().isDebugMode())
			writeGraph(graph, stageDir, "outGraph");
	}

	public void writeInOutGraph(NodeGraph inGraph, NodeGraph outGraph) {
		writeInGraph(inGraph);
		writeOutGraph(outGraph);
	}

	@Override
	public NodeGraph execStep(ConverterInterface converterStep, NodeGraph inGraph) {
		// The directory uses the counter before it is incremented: counter 0 and a step named
		// merge give stageDir/steps/0_merge, and the next step gets prefix 1.
		String stepDir = getStepDir(converterStep.getStageName());
		converterStep.setStageDir(stepDir);
		NodeGraph outGraph = converterStep.exec(inGraph);
		incStepCnt();
		return outGraph;
	}

	public void addProcessToStageDir(int processIdx, NodeGraph inGraph, int stepCnt) {
		// Rewrites stageDir itself, so later writes and step directories nest under it; stageDir
		// d, stepCnt 2 and processIdx 3 give d/steps/2_process3.
		this.stageDir = Calc.fullfile(this.stageDir, "steps", stepCnt + "_" + "process" + processIdx);
		writeInGraph(inGraph);
	}

	public void writeStepGraph(String stepName, NodeGraph graph) {
		if (TestOptions.getInstance().isDebugMode())
			GraphVis.writeGraph(graph, getStepDir(stepName), "graph");
		// The counter advances even outside debug mode, so step numbers stay the same whether or
		// not graphs are written.
		incStepCnt();
	}

	private void writeGraph(NodeGraph graph, String dir, String name) {
		if (TestOptions.getInstance().isDebugMode())
			GraphVis.writeGraph(graph, dir, name);
	}

	public String getStepDir(String stepName) {
		return Calc.fullfile(this.stageDir, "steps", stepCounter + "_" + stepName);
	}

	public int getStepCnt() {
		return stepCounter;
	}

	public void setStepCounter(Integer stepCounter) {
		this.stepCounter = stepCounter;
	}

	public void incStepCnt() {
		this.stepCounter++;
	}
}
