/*
 * Sets up the reshape conversion pipeline. The pre-process phase chains four steps through
 * sbConverterStage, each consuming the previous step's graph: DReshapeConvertion runs first, the
 * SIMD remove-zp and add-zp conversions follow, and placeholder removal comes last.
 */
package fenmeRa.converters.flns.reshape;

import converter.stages.boxes.general.DRemovePlaceHolder;
import converter.stages.boxes.general.DSimdAddZpConvert;
import converter.stages.boxes.general.DSimdRemoveZpConvert;
import converter.stages.newconverter.FlnConverter3;

import services.graph.basic.NodeGraph;

public class DReshapeFlnConvert extends FlnConverter3 {
    public DReshapeFlnConvert() {
        super("ReshapeFln");
    }

    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {

        NodeGraph afterFlnsbConvert = sbConverterStage.execStep(new DReshapeConvertion(), inGraph);
        NodeGraph afterSimdRemoveZpsbConvert = sbConverterStage.execStep(new DSimdRemoveZpConvert(), afterFlnsbConvert);
        NodeGraph afterSimdAddZpsbConvert = sbConverterStage.execStep(new DSimdAddZpConvert(), afterSimdRemoveZpsbConvert);
        NodeGraph afterRemovePlaceHolder = sbConverterStage.execStep(new DRemovePlaceHolder(), afterSimdAddZpsbConvert);
        return afterRemovePlaceHolder;
    }

    @Override
    public void setSbPerProcessType() {
        // Registers an empty process type string.
        setSbPerProcessType("");
    }

    @Override
    public NodeGraph processUtiliazationConvert(NodeGraph inGraph) {
        // The utilization phase returns the graph unchanged.
        return inGraph;
    }
}
