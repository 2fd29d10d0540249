/*
 * Contract for a conversion stage that maps an input NodeGraph to an output NodeGraph, optionally
 * through nested steps.
 */
package converter.stages;

import services.graph.basic.NodeGraph;

public interface ConverterInterface {
	public abstract NodeGraph exec(NodeGraph inGraph);

	public NodeGraph execStep(ConverterInterface converterStep, NodeGraph inGraph);

	public String getStageName();

	public void setStageDir(String stageDir);
}
