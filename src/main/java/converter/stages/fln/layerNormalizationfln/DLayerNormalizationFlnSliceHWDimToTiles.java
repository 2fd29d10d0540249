/*
 * Chooses an x-dimension tile size for each LayerNormalizationBox and slices its input along shape
 * index 0 using the generic slicing flow. The tile size is the smallest of the full x length and
 * several memory-derived limits. It is then converted to a vector count by dividing by the SIMD
 * size, stored on the box, and passed to DGenericSliceAndConcatParams. Each resulting slice gets a
 * copy of the original box.
 */
package converter.stages.fln.layerNormalizationfln;

import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericAddSlicesConvertion_1;
import converter.stages.general.sizesconstrainsremovialconverters.box.DGenericSliceAndConcatParams;
import converter.stages.general.sizesconstrainsremovialconverters.box.DSlicesAndConcatsParamsBase;

import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newboxes.boxes.DSizeConstrainSliceInterface;
import dsp.etdmodel.newboxes.boxes.LayerNormalizationBox;

import java.util.Map;

import services.graph.basic.NodeGraph;

/**
 * Slices the layer normalization input along the x dimension into tiles.
 */
public class DLayerNormalizationFlnSliceHWDimToTiles extends DGenericAddSlicesConvertion_1 {

    private final int numofElementsInCDim = 32;
    private final int byteToWordFactor = 2;
    private final int doubleBufferFactor = 2;
    private final int numOfTenorsForInterleaver = 2;
    private final int maxScrachSize = 64 * 1024;
    private final int l1SizeInBytes = 256*1024;
    private final int ifmapXDimTileSizeL2Limit = 256;

    private final int maxInputSizeRequiredByEtd = 512 * 1024;

    private final int lutNumOfEntries = 256 * 2;


    /**
     * Shape indices of input 0: index 0 is x in vectors, and index 1 is the channel size used in
     * the limits below.
     */
    private final int xIdx = 0;
    private final int ichGrpIdx = 1;

    @Override
    public NodeGraph exec(NodeGraph inGraph) {
        writeInGraph(inGraph);

        NodeGraph outGraph = replaceAll(inGraph, LayerNormalizationBox.class.getSimpleName());

        writeOutGraph(outGraph);
        return outGraph;
    }

    @Override
    protected DSlicesAndConcatsParamsBase getSlicesAndConcatsParams(DSizeConstrainSliceInterface sizeConstrainSliceInterface) {
        LayerNormalizationBox layerNormalizationSb = (LayerNormalizationBox)sizeConstrainSliceInterface.getDBox();
        // x length in elements is the vector count times the SIMD size.
        int ifmapXdimSize = layerNormalizationSb.getInPortData(0).getShape().get(xIdx) * layerNormalizationSb.getInPortData(0).getSimdSize();
        int ifmapCdimSize = layerNormalizationSb.getInPortData(0).getShape().get(ichGrpIdx);
        //its 3 for input,output and scracth + output of lut and 2 for the double buffering
        int ifmapXDimTileSizeL1Limit = (l1SizeInBytes - (ifmapCdimSize * doubleBufferFactor * (numOfTenorsForInterleaver + 1)) - lutNumOfEntries) / 10;
        int xTileSize = Math.min(ifmapXdimSize,ifmapXDimTileSizeL1Limit);
        xTileSize = Math.min(xTileSize,maxScrachSize * numofElementsInCDim / ifmapCdimSize);
        xTileSize =  Math.min(xTileSize,ifmapXDimTileSizeL2Limit);
        xTileSize = Math.min(xTileSize,maxInputSizeRequiredByEtd);
        //change xTileSize to vector size for params
        int xTileVecSize = xTileSize / layerNormalizationSb.getInPortData(0).getSimdSize();
        // Integer division truncates, so a tile that is not a multiple of the SIMD size loses its
        // remainder. For example, 256 elements with SIMD 16 gives 16 vectors, and this same value
        // is stored on the box and used for slicing.
        layerNormalizationSb.setXTileVecSizeParam(xTileVecSize);

        return new DGenericSliceAndConcatParams(sizeConstrainSliceInterface,xTileVecSize, DGenericSliceAndConcatParams.MAX_INC_SIZE);
    }


    @Override
    protected DBox getDBoxAfterSlices(Map<String, DBox1In1Out> sliceBoxList, DSizeConstrainSliceInterface origNode, int dim, int shapeBoxNum, int totalNumOfShapeboxs) {
        // Uses the copy constructor, so every slice carries the original box's parameters,
        // including the x tile size set above.
        LayerNormalizationBox newNode = new LayerNormalizationBox((LayerNormalizationBox)origNode);
        return newNode;
    }
}
