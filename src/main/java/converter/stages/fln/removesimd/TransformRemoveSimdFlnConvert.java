/*
 * Lowers this FLN node by running three SB stages in a chain: FLN-to-SB conversion, then
 * SimdRemoveZpSb conversion, then placeholder removal, each taking the previous result.
 */
package converter.stages.fln.removesimd;

import fenmeRa.converters.generic.FlnConverter2;

import converter.stages.sb.general.RemovePlaceHolder;
import converter.stages.sb.general.SimdRemoveZpConvert;

import services.graph.basic.NodeGraph;

public class TransformRemoveSimdFlnConvert extends FlnConverter2 {
    public TransformRemoveSimdFlnConvert() {super("TransformRemoveSimdFln", true);}

    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        // The SimdRemoveZpSb blocks exist only after this step, so it must run before
        // SimdRemoveZpConvert.
        NodeGraph afterFlnsbConvert = sbConverterStage.execStep(new TransformRemoveSimdConvertion(), inGraph);
        NodeGraph afterSimdRemoveZpsbConvert = sbConverterStage.execStep(new SimdRemoveZpConvert(),afterFlnsbConvert);
        NodeGraph afterRemovePlaceHolder = sbConverterStage.execStep(new RemovePlaceHolder(),afterSimdRemoveZpsbConvert);
        return afterRemovePlaceHolder;
    }

    @Override
    public void setSbPerProcessType() {

        setSbPerProcessType("");
    }
}
