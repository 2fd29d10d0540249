/*
 * Converts a logic-level slice node into a physical fixed-point one. exec stores the logic info in
 * a field, then builds the input and output descriptors, and last the slice parameters.
 * setSliceParams reads the fixed-point input that setInput stored, so this order is required. For
 * inputs with more than one axis, the slice vectors are reordered into physical axis order with a
 * leading simd entry, and padding is folded into offset, length and the prePadAfter/postPadAfter
 * params. One-axis inputs get fixed leading entries and zero padding instead.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.SliceNames;

import converter.stages.fln.slice.SliceDummyConvertion;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.TensorDescriptor;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import network.parser.general.FlnInfoFxp;
import network.parser.logicToPhysical.FlnLogic2Phy;

public class SliceL2P implements FlnLogic2Phy {
    public static final String ifmapName = SliceNames.INSTANCE.getInputName();
    public static final String ofmapName =  SliceNames.INSTANCE.getOutputName();;

    /**
     * Assigned by exec and read by every helper, so the helpers only work after exec has set it,
     * and two exec calls on one instance share it.
     */
    private FlnInfoLogic flnInfoLogicPtr;

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(FlnType.Slice,flnLogicInfo.getFlnId());
        setInput(flnInfoFxpPtr);
        setOutput(flnInfoFxpPtr);
        // Runs last because it reads the fixed-point input descriptor that setInput stored.
        setSliceParams(flnInfoFxpPtr);
        return flnInfoFxpPtr;
    }

    private void setInput(FlnInfoFxp flnInfoFxp) throws RuntimeException {
        flnInfoFxp.setInput(ifmapName, FlnInfoFxp.transformDescUseSerInfo(flnInfoLogicPtr.getInput(ifmapName)));
    }

    private void setOutput(FlnInfoFxp flnInfoFxp) throws RuntimeException {
        // The output keeps only the descriptor part (first) of the pair, while the input stores
        // the whole pair.
        flnInfoFxp.setOutput(ofmapName,FlnInfoFxp.transformDescUseSerInfo(flnInfoLogicPtr.getOutput(ofmapName)).first);
    }

    /**
     * Returns the first physical index (slot 0 being the prepended simd slot) where the pre or
     * post padding lists from Calc.vecSubtract are nonzero, or -1 if none are. Example: prefixed
     * prePad [0,0,0] and postPad [0,0,2] give 2.
     */
    private int getPaddingIdx() {
        TensorDescFlp inDesc = flnInfoLogicPtr.getInput(ifmapName);
        TensorDescFlp outDesc = flnInfoLogicPtr.getOutput(ofmapName);

        List<Integer> prePadIfmap = FlnInfoFxp.logicIndicesToPhyIndices(inDesc, inDesc.getPrePad());
        List<Integer> postPadIfmap = FlnInfoFxp.logicIndicesToPhyIndices(inDesc, inDesc.getPostPad());
        List<Integer> prePadOfmap = FlnInfoFxp.logicIndicesToPhyIndices(outDesc, outDesc.getPrePad());
        List<Integer> postPadOfmap = FlnInfoFxp.logicIndicesToPhyIndices(outDesc, outDesc.getPostPad());

        List<Integer> prePad = Calc.vecSubtract(new ArrayList<>(prePadOfmap), new ArrayList<>(prePadIfmap));
        // The leading 0 aligns these indices with the slice vectors in setSliceParams, which also
        // carry a simd entry at position 0.
        prePad.add(0, 0);
        List<Integer> postPad = Calc.vecSubtract(new ArrayList<>(postPadOfmap), new ArrayList<>(postPadIfmap));
        postPad.add(0, 0);

        for (int i = 0; i < prePad.size(); i++) {
            if (prePad.get(i) != 0 || postPad.get(i) != 0) {
                return i;
            }
        }
        return -1;
    }

    private void setSliceParams(FlnInfoFxp flnInfoFxp) throws RuntimeException {
        TensorDescFlp inDesc = flnInfoLogicPtr.getInput(ifmapName);
        TensorDescFlp outDesc = flnInfoLogicPtr.getOutput(ofmapName);
        EtensorDescriptor inDescFxp = flnInfoFxp.getInput(ifmapName);

        List<Integer> sliceOffsetOrig = flnInfoLogicPtr.getParam("sliceOffset").getIntList();
        List<Integer> sliceIncOrig = flnInfoLogicPtr.getParam("sliceInc").getIntList();
        List<Integer> sliceLengthOrig = flnInfoLogicPtr.getParam("sliceLength").getIntList();

        // simdInIdx comes from the fixed-point input mantissa, but simdInPhySize is that axis's
        // size in the physically transformed output shape.
        int simdIdx = inDescFxp.getMant().getSimdIdx();
        flnInfoFxp.setParam("simdInIdx", simdIdx);
        int origDimSizeInSimd = TensorDescFlp.physicalTransform(outDesc).getShape().get(simdIdx);
        flnInfoFxp.setParam("simdInPhySize", origDimSizeInSimd);

        // A one-axis logical input takes the fixed branch below.
        boolean slice1dFlag = inDesc.getShape().size() == 1;
        flnInfoFxp.setParam("oneDFlag", slice1dFlag);
        if (slice1dFlag) {
            // The simd length depends only on input bit width: 32 for 8-bit, 16 otherwise.
            int simdSize = (inDesc.getNBits() == 8) ? 32 : 16;
            // Prepends a simd dimension with offset 0, step 1 and full simd length, giving
            // two-entry vectors to match the two-entry zero padding lists.
            sliceOffsetOrig.add(0, 0);
            sliceIncOrig.add(0, 1);
            sliceLengthOrig.add(0, simdSize);
            flnInfoFxp.setParam("sliceOffset", sliceOffsetOrig);
            flnInfoFxp.setParam("sliceInc", sliceIncOrig);
            flnInfoFxp.setParam("sliceLength", sliceLengthOrig);
            List<Integer> prePad = Arrays.asList(0,0);
            List<Integer> postPad = Arrays.asList(0,0);
            flnInfoFxp.setParam("prePadAfter", new Param(prePad));
            flnInfoFxp.setParam("postPadAfter", new Param(postPad));

        } else {
            TensorDescriptor mantInDesc = flnInfoFxp.getInput(ifmapName).getMant();
            // The input axis list is the permutation that reorders logic-order slice vectors into
            // physical order.
            List<Integer> permuteOrder = inDesc.getAxisList();

            List<Integer> sliceInc = Calc.reorder(new ArrayList<>(sliceIncOrig), permuteOrder);
            // Each reordered vector gets a leading simd entry: step 1, offset 0, length equal to
            // the mantissa simd.
            sliceInc.add(0, 1);

            List<Integer> sliceOffset = Calc.reorder(sliceOffsetOrig, permuteOrder);
            sliceOffset.add(0, 0);

            int simd = mantInDesc.getSimd();
            List<Integer> sliceLength = Calc.reorder(new ArrayList<>(sliceLengthOrig), permuteOrder);
            sliceLength.add(0, simd);

            int sliceIdx = SliceDummyConvertion.getSliceIdx(sliceOffsetOrig, sliceIncOrig, sliceLengthOrig, inDesc.getShape());
            // Maps the logic slice axis to its physical slot: its position in permuteOrder plus 1
            // for the simd slot. Example: permuteOrder [2,0,1] and logic axis 0 give indexOf 1, so
            // slot 2. The value -1 (no slice axis) is kept.
            sliceIdx = sliceIdx > -1 ? permuteOrder.indexOf(sliceIdx) + 1 : -1;
            int paddingIdx = getPaddingIdx();

            // Starts from the full physical dim sizes with simd in front; only the chosen axis is
            // changed below, so all other axes keep their full size.
            List<Integer> sliceLengthWithPadding = new ArrayList<>(mantInDesc.getShape().getDimSizes());
            sliceLengthWithPadding.add(0, simd);

            List<Integer> prePadIfmap = FlnInfoFxp.logicIndicesToPhyIndices(inDesc, inDesc.getPrePad());
            List<Integer> postPadIfmap = FlnInfoFxp.logicIndicesToPhyIndices(inDesc, inDesc.getPostPad());
            List<Integer> prePadOfmap = FlnInfoFxp.logicIndicesToPhyIndices(outDesc, outDesc.getPrePad());
            List<Integer> postPadOfmap = FlnInfoFxp.logicIndicesToPhyIndices(outDesc, outDesc.getPostPad());

            // add front 0 to handle simd
            prePadIfmap.add(0, 0);
            postPadIfmap.add(0, 0);
            prePadOfmap.add(0, 0);
            postPadOfmap.add(0, 0);

            // The output padding params start all zero; only the chosen axis gets the output's
            // pads.
            List<Integer> prePad = new ArrayList<>(Collections.nCopies(prePadIfmap.size(), 0));
            List<Integer> postPad = new ArrayList<>(Collections.nCopies(postPadIfmap.size(), 0));

            // The padding axis takes precedence over the slice axis. The assert requires them to
            // be the same axis when both exist, so one idx serves both.
            int idx = (paddingIdx > -1) ? paddingIdx : ((sliceIdx > -1) ? sliceIdx : -1);
            assert (paddingIdx == sliceIdx) || (paddingIdx == -1) || (sliceIdx == -1);
            if (idx > -1) {
                // set slice params for shifted axes due to padding
                // in the curr idx the slice begins at padding_pre index
                if (prePadIfmap.get(idx) > 0) {
                    int newOffset = prePadIfmap.get(idx) + sliceOffset.get(idx);
                    sliceOffset.set(idx, newOffset);
                }
                // take into account size taken by pre and post padding
                if (postPadIfmap.get(idx) > 0 || prePadIfmap.get(idx) > 0) {
                    sliceLengthWithPadding.set(idx, sliceLengthWithPadding.get(idx) - prePadIfmap.get(idx) - postPadIfmap.get(idx));
                }
                // if it is real slice depends on last padding / second slice in curr idx
                if (sliceIdx > -1) {
                    sliceLengthWithPadding.set(sliceIdx, sliceLength.get(idx));
                }
                // The output's pads on this axis become the padding to apply after slicing.
                prePad.set(idx, prePadOfmap.get(idx));
                postPad.set(idx, postPadOfmap.get(idx));
            }
            flnInfoFxp.setParam("prePadAfter", new Param(prePad));
            flnInfoFxp.setParam("postPadAfter", new Param(postPad));
            flnInfoFxp.setParam("sliceOffset", sliceOffset);
            flnInfoFxp.setParam("sliceInc", sliceInc);
            flnInfoFxp.setParam("sliceLength", sliceLengthWithPadding);
        }
    }
}
