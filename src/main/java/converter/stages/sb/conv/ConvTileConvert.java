package converter.stages.sb.conv;

import dsp.common.Calc;
import dsp.common.TestOptions;

import services.graph.basic.NodeGraph;
import services.graph.vis.GraphVis;

public class ConvTileConvert {

    // writes the graph to the debug directory when debug mode is on
    private static void writeForDebug(NodeGraph graph, String name) {
        if (TestOptions.getInstance().isDebugMode()) {
            // Graphs are written under the SbConvConverter subdirectory of the debug directory,
            // and nothing is written outside debug mode.
            String dir = Calc.fullfile(TestOptions.getInstance().getDebugDir(), "SbConvConverter");
            GraphVis.writeGraph(graph, dir, name);
        }
    }

}
