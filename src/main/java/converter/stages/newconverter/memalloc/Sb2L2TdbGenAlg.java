package converter.stages.newconverter.memalloc;

import converter.stages.sb2tdb.CopyReplacer;

import services.graph.basic.NodeGraph;

//====================
// This Class implements the out graph creation algorithm
// This graph includes copy nodes
// Steps: memory allocation, mem info inference, copy replacement
//====================
public class Sb2L2TdbGenAlg extends Sb2TdbGenAlg {

    /**
     * Kept as given to the constructor. The shown exec does not read it.
     */
    String SbToL2TdbType;

    public Sb2L2TdbGenAlg(MemAllocGenAlg memAllocAlg, String SbToL2TdbType) {
        super(memAllocAlg);
        this.SbToL2TdbType = SbToL2TdbType;
    }

    /**
     * Runs the same three steps as the parent. Unlike the parent, it leaves dependencyMap unset,
     * so getDependencyMap returns whatever was set before.
     */
    @Override
    public NodeGraph exec(NodeGraph inGraph) throws RuntimeException {
        writeInGraph(inGraph);
        //------------------------------
        // Alg Steps
        //------------------------------

        MemAllocGenAlg memAlloc = memAllocAlg;
        NodeGraph afterMemAlloc = execStep(memAlloc, inGraph);

        InferMemInfo inferMemInfo = new InferMemInfo();
        NodeGraph afterMemInfer = execStep(inferMemInfo, afterMemAlloc);

        CopyReplacer cpReplace1 = new CopyReplacer();
        NodeGraph afterCopyReplacer = execStep(cpReplace1, afterMemInfer);

        //-----------------------

        //* out graph
        outGraph = afterCopyReplacer;
        //* end out graph


        writeOutGraph(outGraph);

        return outGraph;
    }


}
