/*
 * Builds the physical description of a transpose node on top of TransformL2P, reading the logic
 * node through the inherited flnInfoLogicPtr. setParams turns the node's axisList param into
 * positions within the input axis list. It also records simd indices and sizes taken from the
 * physical form of the input. transformOfmap builds a virtual floating-point output descriptor
 * from the physical form of the logic output, with the simd lane count derived from its bit width.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.TransposeNames;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.EtensorType;
import dsp.common.tensorflp.TensorDescFlp;

import java.util.ArrayList;
import java.util.List;

import network.parser.general.DataType;
import network.parser.general.FlnInfoFxp;
import network.parser.general.Services;
import network.parser.logicToPhysical.FlnLogic2Phy;

public class TransposeL2P extends TransformL2P implements FlnLogic2Phy {

    public static final String inputName = TransposeNames.INSTANCE.getInputName();
    public static final String outputName = TransposeNames.INSTANCE.getOutputName();
    public static final String axisListName = "axisList";

    @Override
    public void setParams(FlnInfoFxp flnInfoFxpPtr) {
        TensorDescFlp ifmapDesc = flnInfoLogicPtr.getInput(inputName);
        TensorDescFlp ofmapDesc = flnInfoLogicPtr.getOutput(outputName);

        // Maps each axis named in axisList to its position in the input axis list; for example,
        // input axes [0,2,1] and an axisList of [1,0,2] give [2,0,1].
        List<Integer> permutListInToOut = getPermutIndexes(ifmapDesc.getAxisList(), ofmapDesc.getAxisList());
        flnInfoFxpPtr.setParam("permuteList", permutListInToOut);

        int phySimdIn = FlnInfoFxp.logicIdxToPhyIdx(ifmapDesc, ifmapDesc.getSimdAxis());
        // The output simd index is set equal to the input one, so simdOutName holds the input's
        // physical simd index.
        int phySimdOut = phySimdIn;

        int simdInIdx = FlnInfoFxp.logicIdxToPhyIdx(ifmapDesc, ifmapDesc.getSimdAxis());
        flnInfoFxpPtr.setParam("simdInIdx", simdInIdx);

        TensorDescFlp newDescFlp = TensorDescFlp.physicalTransform(ifmapDesc);
        // The size is read at the physical index from the physically transformed input, so the
        // index and the shape use the same axis order.
        flnInfoFxpPtr.setParam("simdInLogicSize", ((Integer) newDescFlp.getShape().get(simdInIdx)).intValue());
        flnInfoFxpPtr.setParam("isExpVector", false);
        flnInfoFxpPtr.setParam("simdOutName", phySimdOut);
    }

    private List<Integer> getPermutIndexes(final List<Integer> listIn, final List<Integer> listOut) {
        List<Integer> permutList = flnInfoLogicPtr.getParam(axisListName).getIntList();
        List<Integer> newPermutList = new ArrayList<>();
        for (int permuteIdx : permutList) {
            // indexOf yields -1 for an axis that does not appear in the input list.
            newPermutList.add(listIn.indexOf(permuteIdx));
        }
        return newPermutList;
    }

    protected EtensorDescriptor transformOfmap(final TensorDescFlp descFlpInput, final TensorDescFlp descFlpOutput) throws RuntimeException {
        TensorDescFlp descFlpBeforePad = flnInfoLogicPtr.getOutput(outputName);

        // The output simd axis is mapped from logic to physical order before it is used to index
        // the physical shape below.
        int simdOutIndx = descFlpBeforePad.getSimdAxis();
        int simdInPhyOutIndx = FlnInfoFxp.logicIdxToPhyIdx(descFlpBeforePad, simdOutIndx);

        TensorDescFlp newDescFlp = TensorDescFlp.physicalTransform(descFlpBeforePad);

        // The lane count fills 256 bits: 16-bit data gives 16 lanes and 8-bit data gives 32, and
        // integer division drops any remainder.
        int simd = 256 / newDescFlp.getNBits();
        int dimSizeLogical = (Integer) newDescFlp.getShape().get(simdInPhyOutIndx);

        List<Integer> paddedShape = new ArrayList<>(newDescFlp.getShape());
        paddedShape.set(simdInPhyOutIndx, dimSizeLogical);
        newDescFlp.setShape(paddedShape);
        // The simd index passed on is the transformed descriptor's own simd axis.
        int simdIdx = newDescFlp.getSimdAxis();

        // The descriptor is marked FLP_VIRTUAL with a dynamic data type.
        EtensorDescriptor etensorDescriptor = Services.createDescriptor(
                newDescFlp, simdIdx, simd, EtensorType.FLP_VIRTUAL, DataType.Dynamic
        );

        return etensorDescriptor;
    }
}
