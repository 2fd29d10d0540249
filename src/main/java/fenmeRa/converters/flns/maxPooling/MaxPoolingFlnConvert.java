/*
 * Runs three graph stages in a fixed order, each taking the graph the previous one returned: the
 * max-pooling rewrite of generic FlnSb nodes into tiled MaxPoolingSb subgraphs, then placeholder
 * removal, then the single-input concat stage, whose input includes the one-input concats the
 * rewrite creates when an axis has one tile.
 */
package fenmeRa.converters.flns.maxPooling;

import fenmeRa.converters.flns.maxPooling.l2.MaxPoolingConvertion;
import fenmeRa.converters.generic.FlnConverter2;

import converter.stages.sb.blocks.MaxPoolingSb;
import converter.stages.sb.general.RemoveOneInputConcat;
import converter.stages.sb.general.RemovePlaceHolder;

import services.graph.basic.NodeGraph;

public class MaxPoolingFlnConvert extends FlnConverter2 {

    public MaxPoolingFlnConvert(){
        super("MaxPoolingFlnConvert");
    }


    /**here we convert the generic fln to the specific one**/
    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph){
        NodeGraph afterFlnsbConvert = sbConverterStage.execStep(new MaxPoolingConvertion(),inGraph);
        /**remove place holder**/
        NodeGraph removePh = sbConverterStage.execStep(new RemovePlaceHolder(),afterFlnsbConvert);
        NodeGraph removeConcat = sbConverterStage.execStep(new RemoveOneInputConcat(),removePh);
        return removeConcat;
    }

    @Override
    public void setSbPerProcessType() {
        // Passes the simple name of MaxPoolingSb, not the class itself, to the inherited setter as
        // the per-process block type.
        setSbPerProcessType(MaxPoolingSb.class.getSimpleName());
    }
}
