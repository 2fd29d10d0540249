/*
 * Describes group layer normalization as a size-constrained box with six inputs and one output.
 * The output takes input 0's descriptor. Its settings arrive in a params map and are read through
 * the DLayerNormalizationL2P key names. For slicing, input 0's shape is the main shape. Only input
 * 0 and the output follow those slices, and the other inputs are never cut.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.SliceParams;
import dsp.etdmodel.newdesc.DTensorDesc;

import network.parser.logicToPhysical.flnL2P.common.DLayerNormalizationL2P;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Layer (group) normalization: input0 ifmap, input1 gamma, input2 beta, input3 LUT, input4 gamma
 * exponents, input5 beta exponents; the output has the ifmap's shape. Only the ifmap is cut into
 * tiles.
 */
public class LayerNormalizationBox extends SizeConstrainBox {
    /**
     * This param is not in the constructor's map. It exists only after setXTileVecSizeParam is
     * called.
     */
    public static String xTileVecSizeParam = "xTileVecSize";

    public LayerNormalizationBox(String tag, DTensorDesc in, DTensorDesc gamma, DTensorDesc beta, DTensorDesc lut,
                                 DTensorDesc gammaExp, DTensorDesc betaExp, Map<String, Param> params) {
        // The inputs list fixes the port order: ifmap, gamma, beta, LUT, gamma exponents, beta
        // exponents.
        super(tag, 6, 1, Arrays.asList(in, gamma, beta, lut, gammaExp, betaExp), MultiInputsType.LAYER_NORMAL, false);
        // The map must hold the keys that the getters read: eps, reluThr, batchNormExpIn and the
        // number of groups.
        setParamData(params);
        calcOutDesc();
    }

    public LayerNormalizationBox(LayerNormalizationBox other) {
        super(other);
    }

    @Override
    public LayerNormalizationBox copy() {
        return new LayerNormalizationBox(this);
    }

    public int getEpsilonParam() {
        return getParamData(DLayerNormalizationL2P.epsName).getInt();
    }

    public int getReluThrParam() {
        return getParamData(DLayerNormalizationL2P.reluThrName).getInt();
    }

    public int getBatchNormExpInParam() {
        return getParamData(DLayerNormalizationL2P.batchNormExpInName).getInt();
    }

    public int getGroupsNumParam() {
        return getParamData(DLayerNormalizationL2P.NUM_OF_GROUPS).getInt();
    }

    public void setXTileVecSizeParam(int xTileVecSize) {
        setParamData(xTileVecSizeParam, xTileVecSize);
    }

    @Override
    public void calcOutDesc() {
        // The output copies the ifmap's descriptor.
        calcSameOutDesc(false);
    }

    /**
     * The ifmap, whose dim 0 is the only sliceable one, even where the LUT is larger.
     */
    @Override
    public Tuple2<String, List<Integer>> getMainShapeToSliceBy() {
        return new Tuple2<>(getInPortName(0), getInPortData(0).getShape());
    }

    @Override
    public List<SliceParams> getInputSliceSizeInRelationToMainShape(String inputName, List<Integer> inputShape,
                                                                    Map<Integer, List<SliceParams>> mainInputSlice, int dim) {
        // Gamma, beta, the LUT and the exponent inputs get an empty slice list, so they stay whole
        // in every tile.
        if (!inputName.equals(getInPortName(0)) && !inputName.equals(getOutPortName())) {
            return new ArrayList<>();
        }
        // The ifmap and the output both take the main input's slices for this dim.
        return getMainInputSlicePerDim(mainInputSlice, dim);
    }
}
