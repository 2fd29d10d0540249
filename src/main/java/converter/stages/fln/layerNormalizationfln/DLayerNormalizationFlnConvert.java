/*
 * Lowers each FlnBox sub-graph through five stages run in a fixed order. First the FLN is turned
 * into copies plus a LayerNormalizationBox. That box is then sliced along x and split into Mu,
 * Var, nonlinear and LayerBatchNormalizationBox. Next comes the channel slice, and last
 * DLayerBatchNormalizationConvertion. Each stage takes the graph the previous one returned, so the
 * order matters: for example, the channel slicing looks for a LayerBatchNormalizationBox that only
 * the tile conversion creates.
 */
package converter.stages.fln.layerNormalizationfln;

import converter.stages.newconverter.FlnConverter3;

import dsp.etdmodel.newboxes.boxes.FlnBox;

import services.graph.basic.NodeGraph;

public class DLayerNormalizationFlnConvert extends FlnConverter3 {

    public static final String curStageName = "LayerNormalizationFlnConvert";

    public DLayerNormalizationFlnConvert()  {
        super(curStageName);
    }

    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        return inGraph;
    }


    @Override
    public NodeGraph perProcessConvert(NodeGraph sbGraph) {
        NodeGraph layerNormalizationConvert = sbConverterStage.execStep(new DLayerNormalizationConvertion(),sbGraph);

        NodeGraph layerNormalizationHWSliceConvert = sbConverterStage.execStep(new DLayerNormalizationFlnSliceHWDimToTiles() ,layerNormalizationConvert);

        NodeGraph layerNormalizationTileConvert = sbConverterStage.execStep(new DLayerNormalizationTileConvertion() ,layerNormalizationHWSliceConvert);

        NodeGraph layerNormalizationIfmapChTileConvert = sbConverterStage.execStep(new DLayerNormalizationFlnSliceChDimOfIfmapToTiles() ,layerNormalizationTileConvert);

        NodeGraph layerBatchNormalizationConvert = sbConverterStage.execStep(new DLayerBatchNormalizationConvertion() ,layerNormalizationIfmapChTileConvert);


        return layerBatchNormalizationConvert;
    }

    /**
     * Passes the FlnBox type name to the inherited setter, tying this converter to that box type.
     */
    public void setSbPerProcessType(){
        setSbPerProcessType(FlnBox.class.getSimpleName());
    }
}
