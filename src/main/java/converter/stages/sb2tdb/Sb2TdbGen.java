/*
 * Converts a graph of shape boxes into a memory-allocated graph of TdBoxes by running a fixed
 * chain of passes, where each pass takes the previous pass's graph. The chain is: convert to
 * TdBoxes, infer memory banks, unite duplicate copies, optionally allocate L2, infer L2 top-down
 * then bottom-up, infer memory info, allocate L1, then infer bypasses and replace copies, with
 * memory info re-inferred after each of these steps. The single MemoriesManager created in the
 * constructor is handed to both the L2 and L1 allocators. exec stores the final graph and the L1
 * dependency map in fields that the getters read, so those getters return null until exec has run.
 * Debug files are written only when TestOptions is in debug mode.
 */
package converter.stages.sb2tdb;

import converter.stages.ConverterStage;

import dsp.common.Calc;
import dsp.common.CsvToolWrite;
import dsp.common.LoggerTools;
import dsp.common.TestOptions;
import dsp.etdmodel.general.NodeDependencies;
import dsp.etdmodel.general.TdBoxDebug;

import java.util.Map;

import belberen.MemoriesManager;

import services.graph.basic.NodeGraph;

/**
 * The class implements the Sb2TdbGen stage of the Converter Pass
 */
public class Sb2TdbGen extends ConverterStage {
    public NodeGraph outGraph;
    /**
     * Filled from the L1 allocator at the end of exec; keys are node tags that
     * writeDependenciesToCsv resolves against outGraph.
     */
    public Map<String, NodeDependencies> dependencyMap;
    /**
     * Created once per stage instance, so every exec call on this instance passes the same manager
     * to both BelbeRenL2 and TdbBelbeRenL1.
     */
    public MemoriesManager memoriesManager;
    public boolean l2AllocFlag;
    /**
     * Passed to the L1 allocator before it runs; the setter must be called before exec to have any
     * effect.
     */
    public boolean releaseWhenYouCanFlag = false;
    public static final String curStageName = "Sb2TdbGen";

    public Sb2TdbGen() {
        super(curStageName);
        this.memoriesManager = new MemoriesManager();
        this.l2AllocFlag = false;
    }

    /**
     * Uses whatever value the field holds: false from the constructor unless setL2AllocFlag or an
     * earlier two-argument exec changed it.
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) throws RuntimeException {
        return exec(inGraph,this.l2AllocFlag);
    }

    /**
     * Writes the argument into the field, so a later one-argument exec call reuses this choice.
     */
    public NodeGraph exec(NodeGraph inGraph, boolean l2AllocFlagExt) throws RuntimeException {
        this.l2AllocFlag = l2AllocFlagExt;
        writeInGraph(inGraph);
        Shapebox2TdBox sb2Tdb = new Shapebox2TdBox();
        NodeGraph tdboxGraph =  sb2Tdb.exec(inGraph);
        writeForDebug(tdboxGraph,"tdboxGraph",true);
        NodeGraph addMemBankAndCopy = InferMemBanks.exec(tdboxGraph);
        writeForDebug(addMemBankAndCopy,"addMemBankAndCopy",true);
        NodeGraph copiesUnited = uniteSimilarCopies.exec(addMemBankAndCopy);
        writeForDebug(copiesUnited,"copiesUnited",true);
        // When L2 allocation is off, the united-copies graph goes straight on to L2 inference.
        NodeGraph afterl2Alloc = copiesUnited;
        if (this.l2AllocFlag) {
            BelbeRenL2 l2Alloc = new BelbeRenL2(this.memoriesManager);
            NodeGraph memAllocL2 = l2Alloc.exec(copiesUnited);
            writeForDebug(memAllocL2,"memAllocL2",true);
            afterl2Alloc = memAllocL2;
        }
        NodeGraph inferTopDownL2 = InferL2TopDown.exec(afterl2Alloc);
        // Passes false so that only the graph is dumped for this step, without the port-info CSV.
        writeForDebug(inferTopDownL2,"inferTopDownL2",false);
        NodeGraph inferBottomUpL2 = InferL2BottomUp.exec(inferTopDownL2);
        writeForDebug(inferBottomUpL2,"inferBottomUpL2",true);
        InferMemInfo inferedMemInfo1 = new InferMemInfo(inferBottomUpL2);
        inferedMemInfo1.exec();
        NodeGraph inferedMem1 = inferedMemInfo1.getOutGraph();
        writeForDebug(inferedMem1,"inferedMemInfo",true);
        TdbBelbeRenL1 l1Alloc = new TdbBelbeRenL1(inferedMem1, this.memoriesManager);
        // Must be set before l1Alloc.exec(), because the allocator reads it during that call.
        l1Alloc.setReleaseWhenYouCanFlag(this.releaseWhenYouCanFlag);
        NodeGraph allocL1 = l1Alloc.exec();
        writeForDebug(allocL1,"allocL1",true);
        InferMemInfo inferedMemInfoAfterL1Alloc = new InferMemInfo(allocL1);
        inferedMemInfoAfterL1Alloc.exec();
        NodeGraph inferedMemInfoAfterL1AllocGraph = inferedMemInfoAfterL1Alloc.getOutGraph();
        writeForDebug(inferedMemInfoAfterL1AllocGraph,"inferedMemInfoAfterL1Alloc",true);
        InferBypass inferedBypass = new InferBypass(allocL1,l1Alloc.getDependencyList());
        inferedBypass.exec();
        NodeGraph inferedBypassGraph = inferedBypass.getOutGraph();
        writeForDebug(inferedBypassGraph,"inferedBypass",true);
        InferMemInfo inferedMemInfoAfterBypass = new InferMemInfo(inferedBypassGraph);
        inferedMemInfoAfterBypass.exec();
        NodeGraph inferedMemInfoAfterBypassGrpah = inferedMemInfoAfterBypass.getOutGraph();
        writeForDebug(inferedMemInfoAfterBypassGrpah,"inferedMemInfoAfterBypass",true);
        CopyReplacer cpReplace1 = new CopyReplacer();
        NodeGraph cpReplaceNode1 = cpReplace1.exec(inferedMemInfoAfterBypassGrpah);
        writeForDebug(cpReplaceNode1,"cpReplaceNode1",true);
        // Sorts the graph topologically after copy replacement, so the last memory-info pass works
        // on the sorted node order.
        NodeGraph afterCpReplaceSortedGraph = cpReplaceNode1.getSortedGraphTopological();
        InferMemInfo inferedMemAfterCopyReplace = new InferMemInfo(afterCpReplaceSortedGraph);
        inferedMemAfterCopyReplace.exec();
        NodeGraph inferedMemAfterCopyReplaceGraph = inferedMemAfterCopyReplace.getOutGraph();
        writeForDebug(inferedMemAfterCopyReplaceGraph,"inferedMemAfterCopyReplace",true);
        this.outGraph = inferedMemAfterCopyReplaceGraph;
        // Taken from the L1 allocator, the same map InferBypass received above.
        this.dependencyMap = l1Alloc.getDependencyList();
        TestOptions.getInstance().logger.debug("Mem allocation Dependencies:");
        TestOptions.getInstance().logger.debug(LoggerTools.mapToString(this.dependencyMap,"\n"));
        writeOutGraph(this.outGraph);
        writeDependenciesToCsv();
        return this.outGraph;
    }

    /**
     * In debug mode, dumps the graph under the step directory named by name; when portInfoFlag is
     * true it also writes in/out port info to portInfo.csv in that directory. Outside debug mode
     * it does nothing.
     */
    private void writeForDebug(NodeGraph graph, String name, boolean portInfoFlag) {
        if (TestOptions.getInstance().isDebugMode()) {
                String portInfoPath = Calc.fullfile(this.getStepDir(name), "portInfo.csv");
                writeStepGraph(name, graph);
                if (portInfoFlag) {
                    TdBoxDebug.writeInOutPortsInfo(graph, portInfoPath);
                }
        }
    }


    public NodeGraph getOutGraph() {
        return this.outGraph;
    }

    public Map<String, NodeDependencies> getDependencyMap() {
        return this.dependencyMap;
    }

    public boolean isL2AllocFlag() {
        return l2AllocFlag;
    }

    public void setL2AllocFlag(boolean l2AllocFlag) {
        this.l2AllocFlag = l2AllocFlag;
    }

    public boolean isReleaseWhenYouCanFlag() {
        return this.releaseWhenYouCanFlag;
    }

    public void setReleaseWhenYouCanFlag(boolean releaseWhenYouCanFlag) {
        this.releaseWhenYouCanFlag = releaseWhenYouCanFlag;
    }

    /**
     * Writes a header row NodeType, Tag, Dependencies and then one row per dependencyMap entry.
     * The node type is looked up in outGraph by the entry's tag, so this must run after exec has
     * set both fields, as it does at the end of exec. Exceptions raised while writing rows are
     * logged, not rethrown.
     */
    private void writeDependenciesToCsv() {
        if (TestOptions.getInstance().isDebugMode()) {
            String depCSVPath = Calc.fullfile(this.getStepDir("dependencies"), "dependencies.csv");
            CsvToolWrite dependenciesCsvWriter = null;
            try {
                dependenciesCsvWriter = new CsvToolWrite(depCSVPath);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String[] recordDep = {"NodeType","Tag","Dependencies"};
                dependenciesCsvWriter.writeNext(recordDep);
                for (Map.Entry<String,NodeDependencies> entry : dependencyMap.entrySet()) {
                    String curTag = entry.getKey();
                    NodeDependencies dependencies = entry.getValue();
                    String nodeType = outGraph.getNodeByTag(curTag).getNodeType();
                    String[] record = {nodeType, curTag, dependencies.getDependencies().toString()};
                    dependenciesCsvWriter.writeNext(record);
                }

                dependenciesCsvWriter.close();
            } catch (Exception e) {
                TestOptions.getInstance().logger.error(e);
            } finally {
                try {
                    if (dependenciesCsvWriter != null) dependenciesCsvWriter.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }



        }
    }
}
