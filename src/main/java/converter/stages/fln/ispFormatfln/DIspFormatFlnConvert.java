/*
 * Plugs the ISP format conversion into FlnConverter3. Pre-processing passes the graph through
 * unchanged, the per-process step runs DIspFormatConvert through sbConverterStage, and the
 * per-process type is FlnBox.
 */
package converter.stages.fln.ispFormatfln;

import converter.stages.newconverter.FlnConverter3;

import dsp.etdmodel.newboxes.boxes.FlnBox;

import services.graph.basic.NodeGraph;

public class DIspFormatFlnConvert extends FlnConverter3 {

    public static final String curStageName  = "IspFormatFln";

    public DIspFormatFlnConvert() {
        super(curStageName);
    }

    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        // No pre-processing is done; the same graph object is passed on.
        return inGraph;
    }

    @Override
    public NodeGraph perProcessConvert(NodeGraph sbGraph) {
        NodeGraph afterIspConvert = sbConverterStage.execStep(new DIspFormatConvert(), sbGraph);
        return afterIspConvert;
    }

    @Override
    public void setSbPerProcessType() {
        // Selects FlnBox as the node type the per-process step works on.
        setSbPerProcessType(FlnBox.class.getSimpleName());
    }


}
