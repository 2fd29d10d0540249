/*
 * Runs the L2 variant of shapebox-to-tdbox generation as a fixed chain of stages: conversion by
 * Sb2L2TdBox, bank diffusion, the supplied allocator, memory-info inference and copy replacement,
 * each taking the previous graph. Unlike the base pipeline it runs no copy uniting, no
 * allocation-schedule removal and no port ordering, and leaves dependencyMap as it is; the result
 * goes into the inherited outGraph.
 */
package converter.stages.sb2tdb.general;

import converter.stages.sb2tdb.CopyReplacer;
import converter.stages.sb2tdb.Sb2L2TdBox;

import services.graph.basic.NodeGraph;

public class Sb2L2TdbGenAlg extends Sb2TdbGenAlg{
    /**
     * Passed unchanged to Sb2L2TdBox when exec runs.
     */
    String SbToL2TdbType;


    public Sb2L2TdbGenAlg(MemAllocGenAlg memAllocAlg, String SbToL2TdbType) {
        super(memAllocAlg);
        this.SbToL2TdbType = SbToL2TdbType;
    }

    /**
     * The flag is stored by the base class and handed to InferMemInfo in exec.
     */
    public Sb2L2TdbGenAlg(MemAllocGenAlg memAllocAlg, String SbToL2TdbType, boolean dynamicDepthCalcForInferMem) {
        super(memAllocAlg,dynamicDepthCalcForInferMem);

        this.SbToL2TdbType = SbToL2TdbType;
    }

    @Override
    public NodeGraph exec(NodeGraph inGraph) throws RuntimeException {

        writeInGraph(inGraph);

        /*
* init tdbox graph from shapebox graph
* */
        Sb2L2TdBox sb2Tdb = new Sb2L2TdBox(SbToL2TdbType);
        NodeGraph tdboxGraph = sb2Tdb.exec(inGraph);

        writeForDebug(tdboxGraph, "tdboxGraph", true);
/*
* distribute memory banks
* */
        MemBankDIffusion memBankDIffusion = new MemBankDIffusion();
        NodeGraph afterMemBankDiffusion = execStep(memBankDIffusion, tdboxGraph);

/*
* Chose MemoryAllocator here
* */
        MemAllocGenAlg memAlloc = memAllocAlg;
        NodeGraph afterMemAlloc = execStep(memAlloc, afterMemBankDiffusion);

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

        outGraph = afterCopyReplacer;

        writeOutGraph(outGraph);

        return this.outGraph;
    }

}
