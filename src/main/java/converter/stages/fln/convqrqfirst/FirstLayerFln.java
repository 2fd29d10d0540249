/*
 * Converts a graph into a shape-box graph through a fixed chain of rewrites, then into a TDB
 * graph. generateSbGraph runs tile equalisation, placeholder removal, a ConvQReluQ conversion,
 * same-slice replacement, concat/split replacement and shape inference, each step taking the
 * previous step's output. It stores only the final graph in the inherited sbGraph field.
 * generateTdbGraph reads sbGraph, so generateSbGraph or setSbGraph must run first; it then fills
 * tdbGraph and dependencyMap using the inherited memoriesManager.
 */
package converter.stages.fln.convqrqfirst;

import fenmeRa.converters.flns.convQrQ.ConvQReluQFlnConvert;

import converter.stages.ConverterStage;
import converter.stages.fln.FlnConverter;
import converter.stages.sb.general.ConcatSplitReplacer;
import converter.stages.sb.general.InferenceSb;
import converter.stages.sb.general.RemovePlaceHolder;
import converter.stages.sb.general.SameSliceReplacer;
import converter.stages.sb2tdb.convqrq.Sb2TdbGenConvQrQ;

import dsp.common.Calc;
import dsp.common.TestOptions;

import services.graph.basic.NodeGraph;
import services.graph.vis.GraphVis;

public class FirstLayerFln extends FlnConverter {

    /**
     * generateTdbGraph takes its own curStageName parameter, which hides this field, so the TDB
     * stage directory is named after the caller's argument.
     */
    public static final String curStageName = "FirstConvFln";

    @Override
    public void generateSbGraph(NodeGraph inGraph) {
        TestOptions.getInstance().logger.info("Starting Sb Convertion of: FirstLayerFln");

        FirstLayerEqualTiles firstLayerEqualTiles = new FirstLayerEqualTiles();
        NodeGraph layersGraph = firstLayerEqualTiles.replaceAll(inGraph);
        writeDebugGraph(layersGraph, "0_FirstLayerEqualTiles");

        NodeGraph removePlaceHolders = RemovePlaceHolder.replaceAll(layersGraph);
        writeDebugGraph(removePlaceHolders, "1_removePlaceHolders");

        ConvQReluQFlnConvert convQReluQFln = new ConvQReluQFlnConvert(true, false, false, false);
        // The converter keeps its result internally, so getSbGraph is read only after
        // generateSbGraph has run on it.
        convQReluQFln.generateSbGraph(removePlaceHolders);
        NodeGraph actConvQReluQGraph = convQReluQFln.getSbGraph();
        writeDebugGraph(actConvQReluQGraph, "2_ConvQReluQConvert");

        NodeGraph sliceRemovedGraph =  SameSliceReplacer.replaceAll(actConvQReluQGraph);
        writeDebugGraph(sliceRemovedGraph, "4_sliceRemovedGraph");

        NodeGraph ratMatchingGraph = ConcatSplitReplacer.replaceAll(sliceRemovedGraph);
        writeDebugGraph(ratMatchingGraph, "5_ratMatchingGraph");

        NodeGraph inferedGraph = InferenceSb.shapeInference(ratMatchingGraph);
        writeDebugGraph(inferedGraph, "6_inferedGraph");
        // The intermediate graphs serve only as debug snapshots; later stages see only this last
        // one.
        sbGraph = inferedGraph;
    }

    @Override
    public void setSbGraph(NodeGraph sbGraph) {
        this.sbGraph = sbGraph;
    }

    @Override
    public void generateTdbGraph(String curStageName) {
        ConverterStage converterStage = new ConverterStage(curStageName + "_genTdbGraph");
        String prevDebugDir = TestOptions.getInstance().getDebugDir();
        // The stage directory is nested under the current debug directory, so its output sits
        // beside the other stages' output.
        converterStage.setStageDir(Calc.fullfile(prevDebugDir,converterStage.getStageName()));
        converterStage.writeInGraph(sbGraph);

        Sb2TdbGenConvQrQ sb2TdbGen = new Sb2TdbGenConvQrQ(memoriesManager);
        tdbGraph = converterStage.execStep(sb2TdbGen, sbGraph);
        // The map is read after execStep because the generator fills it while the step runs.
        dependencyMap = sb2TdbGen.getDependencyMap();

        converterStage.writeOutGraph(tdbGraph);
    }

    /**
     * Outside debug mode nothing is written. In debug mode every snapshot goes into one
     * FirstLayerFlnSbConvert folder, and the numeric name prefixes make the files sort in step
     * order.
     */
    private static void writeDebugGraph(NodeGraph graph, String name) {
        if(TestOptions.getInstance().isDebugMode()) {
            String debugDir = Calc.fullfile(TestOptions.getInstance().getDebugDir(), "FirstLayerFlnSbConvert");
            GraphVis.writeGraph(graph, debugDir, name);
        }
    }
}
