/*
 * Base for converters of one fln type. sbGraph must be set before generateTdbGraph, which writes
 * it out, converts it into tdbGraph and takes the resulting dependency map. The conversion runs as
 * a ConverterStage whose folder lies under the current TestOptions debug dir, so the input and
 * output graphs of each run are kept there. getFlnName returns an empty string unless a subclass
 * overrides it.
 */
package converter.stages.fln;

import fenmeRa.converters.generic.ProcessConverter;

import converter.stages.ConverterStage;
import converter.stages.sb2tdb.Sb2TdbGen;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.etdmodel.general.NodeDependencies;

import java.util.LinkedHashMap;
import java.util.Map;

import services.graph.basic.NodeGraph;

public class FlnConverter extends ProcessConverter {

    /**
     * Starts empty and is replaced as a whole by the generator's map on each generateTdbGraph
     * call; LinkedHashMap keeps insertion order.
     */
    protected Map<String, NodeDependencies> dependencyMap = new LinkedHashMap<String, NodeDependencies>();

    // Hook for subclasses; does nothing by default
    public void generateSbGraph(NodeGraph inGraph) {
    }

    protected NodeGraph sbGraph;

    public FlnConverter(String curStageName) {
        super(curStageName);
    }

    public FlnConverter() {
        super("");
    }

    public String getFlnName() {
        return "";
    }

    public Map<String, NodeDependencies> getDependencyMap() {
        return dependencyMap;
    }

    public void setDependencyMap(Map<String, NodeDependencies> dependencyMap) {
        this.dependencyMap = dependencyMap;
    }

    public NodeGraph getSbGraph() {
        return sbGraph;
    }

    public void setSbGraph(NodeGraph sbGraph) {
        this.sbGraph = sbGraph;
    }

    /**
     * The stage name is curStageName plus "_genTdbGraph", and its directory is built by
     * Calc.fullfile from the debug dir read at call time.
     */
    public void generateTdbGraph(String curStageName) {

        ConverterStage converterStage = new ConverterStage(curStageName + "_genTdbGraph");
        String prevDebugDir = TestOptions.getInstance().getDebugDir();
        converterStage.setStageDir(Calc.fullfile(prevDebugDir, converterStage.getStageName()));
        converterStage.writeInGraph(sbGraph);

        Sb2TdbGen sb2TdbGen = new Sb2TdbGen();
        // The generator shares this converter's memoriesManager, and its L2 allocation flag is
        // turned on before execStep runs.
        sb2TdbGen.memoriesManager = memoriesManager;
        sb2TdbGen.setL2AllocFlag(true);
        tdbGraph = converterStage.execStep(sb2TdbGen, sbGraph);
        // Read only after execStep, so the map reflects this run and replaces any earlier one.
        dependencyMap = sb2TdbGen.getDependencyMap();

        converterStage.writeOutGraph(tdbGraph);

    }

}
