/*
 * Runs three stages in a fixed order through execStep: the supplied memory allocator, then
 * InferMemInfo on its result, then CopyReplacer on that result. The final graph is kept in
 * outGraph, and the allocator's dependenciesMap is taken over as dependencyMap for callers.
 */
package converter.stages.newconverter.memalloc;

import converter.stages.ConverterStage;
import converter.stages.sb2tdb.CopyReplacer;

import dsp.common.Calc;
import dsp.common.LoggerTools;
import dsp.common.TestOptions;
import dsp.etdmodel.general.NodeDependencies;
import dsp.etdmodel.general.TdBoxDebug;

import java.util.Map;

import services.graph.basic.NodeGraph;

//====================
// This Class implements the out graph creation algorithm
// This graph includes copy nodes
// Steps: memory allocation, mem info inference, copy replacement
//====================
public class Sb2TdbGenAlg extends ConverterStage {
    public static final String defaultStageName = "Sb2TdbGen";
    public NodeGraph outGraph;
    public Map<String, NodeDependencies> dependencyMap;

    /**
     * This instance is shared across runs, so its dependenciesMap keeps growing with each exec.
     */
    protected final MemAllocGenAlg memAllocAlg;

    public Sb2TdbGenAlg(MemAllocGenAlg memAllocAlg) {
        super(defaultStageName);
        this.memAllocAlg = memAllocAlg;
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) throws RuntimeException {
        writeInGraph(inGraph);
        //------------------------------
        // Alg Steps
        //------------------------------

        MemAllocGenAlg memAlloc = memAllocAlg;
        // Allocation runs first because the two later stages take its output graph.
        NodeGraph afterMemAlloc = execStep(memAlloc, inGraph);

        InferMemInfo inferMemInfo = new InferMemInfo();
        NodeGraph afterMemInfer = execStep(inferMemInfo, afterMemAlloc);

        CopyReplacer cpReplace1 = new CopyReplacer();
        NodeGraph afterCopyReplacer = execStep(cpReplace1, afterMemInfer);

        //-----------------------

        //* out graph
        outGraph = afterCopyReplacer;
        //* end out graph

        //dependencies
        dependencyMap = memAlloc.dependenciesMap;
        TestOptions.getInstance().logger.debug("Mem allocation Dependencies:");
        // Logged at debug level as one map entry per line.
        TestOptions.getInstance().logger.debug(LoggerTools.mapToString(dependencyMap, "\n"));

        writeOutGraph(outGraph);

        return outGraph;
    }

    protected void writeForDebug(NodeGraph graph, String name, boolean portInfoFlag) {
        if (TestOptions.getInstance().isDebugMode()) {
            // The port-info path is built either way but is used only when portInfoFlag is set.
            String portInfoPath = Calc.fullfile(getStepDir(name), "portInfo.csv");
            writeStepGraph(name, graph);
            if (portInfoFlag) {
                TdBoxDebug.writeInOutPortsInfo(graph, portInfoPath);
            }
        }
    }

    public NodeGraph getOutGraph() {
        // null until exec has run.
        return outGraph;
    }

    public Map<String, NodeDependencies> getDependencyMap() {
        // null until exec has run; after that it holds the same map object as the allocator's
        // field at the time of the call.
        return dependencyMap;
    }
}
