/*
 * Overrides static-graph generation to run IdentityConvertion over the input graph. It runs inside
 * a stage whose debug directory sits under the current debug directory, writes the graph before
 * and after, and stores the rewritten graph as sbGraph.
 */
package converter.stages.staticConvert.identity;

import converter.stages.ConverterStage;
import converter.stages.staticConvert.StaticConverter;

import dsp.common.Calc;
import dsp.common.TestOptions;

import services.graph.basic.NodeGraph;

public class IdentityStaticConvert extends StaticConverter {
    public static final String curStageName = "IdentityStaticConvert";

    @Override
    public void generateStaticSbGraph(NodeGraph inGraph) {
        ConverterStage converterStage = new ConverterStage("IdentityStaticConvert_genStaticSbGraph");
        String prevDebugDir = TestOptions.getInstance().getDebugDir();
        converterStage.setStageDir(Calc.fullfile(new String[]{prevDebugDir, converterStage.getStageName()}));
        converterStage.writeInGraph(inGraph);
        NodeGraph doNothing = converterStage.execStep(new IdentityConvertion(), inGraph);
        sbGraph = doNothing;
        converterStage.writeOutGraph(sbGraph);
    }
}
