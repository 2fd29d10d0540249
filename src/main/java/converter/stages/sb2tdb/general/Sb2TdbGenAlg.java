/*
 * Drives the full shapebox-to-tdbox conversion as an ordered chain: convert the graph, diffuse
 * memory banks, unite similar copies, allocate memory with the supplied allocator, infer memory
 * info, replace copies, remove the allocation schedule and set port order. Each step consumes the
 * previous step's graph, so banks are fixed before allocation and allocation precedes inference.
 * After exec the result and the allocator's dependency map are kept in public fields; before exec
 * both getters return null.
 */
package converter.stages.sb2tdb.general;

import converter.stages.ConverterStage;
import converter.stages.sb2tdb.CopyReplacer;
import converter.stages.sb2tdb.RemoveAllocationSchedule;
import converter.stages.sb2tdb.Shapebox2TdBox;
import converter.stages.sb2tdb.uniteSimilarCopies;

import dsp.common.Calc;
import dsp.common.LoggerTools;
import dsp.common.TestOptions;
import dsp.etdmodel.general.NodeDependencies;
import dsp.etdmodel.general.TdBoxDebug;

import java.util.Map;

import services.graph.basic.NodeGraph;

public class Sb2TdbGenAlg extends ConverterStage {

    public static final String defaultStageName = "Sb2TdbGen";

    public NodeGraph outGraph;
    public Map<String,NodeDependencies> dependencyMap;

    protected final MemAllocGenAlg memAllocAlg;


    /**
     * Handed to InferMemInfo in exec; false unless the two-argument constructor sets it.
     */
    protected boolean dynamicDepthCalcForInferMem;

    public  Sb2TdbGenAlg(MemAllocGenAlg memAllocAlg, boolean dynamicDepthCalcForInferMem) {
        super(defaultStageName);
        this.memAllocAlg = memAllocAlg;
        this.dynamicDepthCalcForInferMem = dynamicDepthCalcForInferMem;
    }

    public  Sb2TdbGenAlg(MemAllocGenAlg memAllocAlg) {
        super(defaultStageName);
        this.memAllocAlg = memAllocAlg;
        this.dynamicDepthCalcForInferMem = false;
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) throws RuntimeException {

        writeInGraph(inGraph);

 /*
* init tdbox graph from shapebox graph
* */
        Shapebox2TdBox sb2Tdb = new Shapebox2TdBox();
        NodeGraph tdboxGraph = sb2Tdb.exec(inGraph);

        writeForDebug(tdboxGraph, "tdboxGraph", true);
/*
* distribute memory banks
* */

        MemBankDIffusion memBankDIffusion = new MemBankDIffusion();
        NodeGraph afterMemBankDiffusion = execStep(memBankDIffusion, tdboxGraph);

        // Called as a static method on the diffusion result, and its graph is dumped for debugging
        // before allocation.
        NodeGraph afterCopyUnite = uniteSimilarCopies.exec(afterMemBankDiffusion);

        writeForDebug(afterCopyUnite, "afterCopyUnite", true);

/*
* Chose MemoryAllocator here
* */
        MemAllocGenAlg memAlloc = memAllocAlg;
        NodeGraph afterMemAlloc = execStep(memAlloc, afterCopyUnite);

/*
* Infer memory info
* */
        InferMemInfo inferMemInfo = new InferMemInfo(dynamicDepthCalcForInferMem);
        NodeGraph afterMemInfer = execStep(inferMemInfo, afterMemAlloc);

/*
* Replace copies
* */
        CopyReplacer cpReplace1 = new CopyReplacer();
        NodeGraph afterCopyReplacer = execStep(cpReplace1, afterMemInfer);

        /*
* Remove allocation schedule
* */
        RemoveAllocationSchedule removeAllocationSchedule = new RemoveAllocationSchedule();
        NodeGraph removeAllocationScheduleGraph = execStep(removeAllocationSchedule,afterCopyReplacer);

        /**
        * Set order of input and output ports
        * */
        memAlloc.setPortsOrder(removeAllocationScheduleGraph);

        NodeGraph tdboxGraphStep2 = removeAllocationScheduleGraph;

        outGraph = tdboxGraphStep2;
        // Assigned after setPortsOrder, so it refers to the allocator's dependenciesMap as it
        // stands once every stage has run.
        dependencyMap = memAlloc.dependenciesMap;

        TestOptions.getInstance().logger.debug("Mem allocation Dependencies:");
        TestOptions.getInstance().logger.debug(LoggerTools.mapToString(dependencyMap,"\n"));


        writeOutGraph(outGraph);

        return this.outGraph;
    }

    /**
     * Writes nothing outside debug mode; otherwise dumps the graph under the given step name and,
     * if portInfoFlag is set, the per-port data to portInfo.csv in that step's directory.
     */
    protected void writeForDebug(NodeGraph graph, String name, boolean portInfoFlag){

        if (TestOptions.getInstance().isDebugMode()) {
            String portInfoPath = Calc.fullfile(new String[]{getStepDir(name), "portInfo.csv"});
            writeStepGraph(name, graph);
            if (portInfoFlag){
            TdBoxDebug.writeInOutPortsInfo(
                    graph,
                    portInfoPath );
            }
        }

    }

    public NodeGraph getOutGraph() {
        return outGraph;
    }

    public Map<String, NodeDependencies> getDependencyMap() {
        return dependencyMap;
    }
}
