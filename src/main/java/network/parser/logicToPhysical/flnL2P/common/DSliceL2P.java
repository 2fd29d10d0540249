/*
 * Converts a slice function's logic info to fixed point. exec2 stores the logic info, then sets
 * the input (which may be a constant), the output and the params. For inputs with more than one
 * dimension, setParams reorders the slice offset, increment and length into axis-list order. It
 * then adjusts one axis for padding: the axis where input and output padding differ, or else the
 * first sliced axis. On that axis it shifts the offset past the input pre-padding, trims padding
 * from the length and records the output padding. One-dimensional slices pass their lists through
 * with zero padding.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.SliceNames;

import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.Calc;
import dsp.common.Param;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import network.parser.general.FlnInfoFxp;
import network.parser.logicToPhysical.FlnLogic2Phy;

public class DSliceL2P implements FlnLogic2Phy {

    public static final String ifmapName = SliceNames.INSTANCE.getInputName();
    public static final String ofmapName = SliceNames.INSTANCE.getOutputName();

    protected FlnInfoLogic flnInfoLogicPtr;

    @Override
    public DFlnInfoFxp exec2(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;
        DFlnInfoFxp flnInfoFxpPtr = new DFlnInfoFxp(flnLogicInfo.getFlnType(), flnLogicInfo.getFlnId());
        setInputs(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);
        return flnInfoFxpPtr;
    }

    private void setOutputs(DFlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setOutput(ofmapName,transformOfmap(flnInfoLogicPtr.getOutput(ofmapName)));
    }

    private void setInputs(DFlnInfoFxp flnInfoFxpPtr) {
	    flnInfoFxpPtr.setInputOrConst(ifmapName,flnInfoLogicPtr);
    }

    private void setParams(DFlnInfoFxp flnInfoFxp) {
        TensorDescFlp inDesc = flnInfoLogicPtr.getConstOrInputDesc(ifmapName);
        TensorDescFlp outDesc = flnInfoLogicPtr.getOutput(ofmapName);

        List<Integer> sliceOffsetOrig = flnInfoLogicPtr.getParam("sliceOffset").getIntList();
        List<Integer> sliceIncOrig = flnInfoLogicPtr.getParam("sliceInc").getIntList();
        List<Integer> sliceLengthOrig = flnInfoLogicPtr.getParam("sliceLength").getIntList();

        int logicSimdIdx = inDesc.getSimdAxis();
        // This is the SIMD axis's position in the input axis list, and that position indexes the
        // physical output shape on the next lines.
        int simdIdx = inDesc.getAxisList().indexOf(logicSimdIdx);
        flnInfoFxp.setParam("simdInIdx",simdIdx);

        int origDimSizeInSimd = TensorDescFlp.physicalTransform(outDesc).getShape().get(simdIdx);
        flnInfoFxp.setParam("simdInPhySize", origDimSizeInSimd);

        // A one-dimensional input has only one axis to reorder, so its lists are stored unchanged.
        boolean slice1dFlag = inDesc.getShape().size() == 1;
        flnInfoFxp.setParam("oneDFlag",slice1dFlag);

        if(slice1dFlag) {
            flnInfoFxp.setParam("sliceOffset",sliceOffsetOrig);
            flnInfoFxp.setParam("sliceInc",sliceIncOrig);
            flnInfoFxp.setParam("sliceLength",sliceLengthOrig);
            flnInfoFxp.setParam("prePadAfter", new Param(List.of(0)));
            flnInfoFxp.setParam("postPadAfter", new Param(List.of(0)));
        } else {
            List<Integer> permuteOrder = inDesc.getAxisList();
            // The slice lists are reordered by the input axis list so that they index the same
            // axes as the physical padding lists below.
            List<Integer> sliceInc = Calc.reorder(new ArrayList<>(sliceIncOrig),permuteOrder);
            List<Integer> sliceOffset = Calc.reorder(sliceOffsetOrig,permuteOrder);
            List<Integer> sliceLength = Calc.reorder(new ArrayList<>(sliceLengthOrig),permuteOrder);
            DTensorDesc ifmapDesc = flnInfoFxp.getInputOrConst(ifmapName);
            //------------------------ update after crop------------------------//
            List<Integer> sliceLengthWithPadding = new ArrayList<>(ifmapDesc.getShape());
            List<Integer> prePadIfmap = FlnInfoFxp.logicIndicesToPhyIndices(inDesc,inDesc.getPrePad());
            List<Integer> postPadIfmap = FlnInfoFxp.logicIndicesToPhyIndices(inDesc,inDesc.getPostPad());
            List<Integer> prePadOfmap = FlnInfoFxp.logicIndicesToPhyIndices(outDesc,outDesc.getPrePad());
            List<Integer> postPadOfmap = FlnInfoFxp.logicIndicesToPhyIndices(outDesc,outDesc.getPostPad());
            // Padding stays zero on every axis except the chosen one.
            List<Integer> prePad = new ArrayList<>(Collections.nCopies(prePadIfmap.size(), 0));
            List<Integer> postPad = new ArrayList<>(Collections.nCopies(postPadIfmap.size(), 0));

            // getSliceIdx works in logical order, so its result is mapped to a physical position
            // through the axis list; -1 stays -1.
            int sliceIdx = getSliceIdx(sliceOffsetOrig,sliceIncOrig,sliceLengthOrig,inDesc.getShape());
            sliceIdx = sliceIdx>-1? permuteOrder.indexOf(sliceIdx) :-1;

            int paddingIdx = getPaddingIdx();
            // A padding change and a slice may only coincide on the same axis. Java checks this
            // only when assertions are enabled.
            assert paddingIdx == sliceIdx || paddingIdx == -1 || sliceIdx == -1 ;

            // The padding axis takes precedence, and the slice axis is used only when no padding
            // changes.
            int idx = paddingIdx > -1 ? paddingIdx:sliceIdx;

            if (idx>-1) {
                if(prePadIfmap.get(idx)>0) {
                    // For example, a pre-padding of 2 and an offset of 3 give 5, so the offset
                    // counts from the padded buffer's start.
                    int newOffset = prePadIfmap.get(idx)+sliceOffset.get(idx);
                    sliceOffset.set(idx,newOffset);
                }
                if(postPadIfmap.get(idx)>0 || prePadIfmap.get(idx)>0) {
                    // The padding is removed from the stored size; for example, 20 with pre 2 and
                    // post 2 becomes 16.
                    sliceLengthWithPadding.set(idx,sliceLengthWithPadding.get(idx)-prePadIfmap.get(idx)-postPadIfmap.get(idx));
                }
                // If a slice axis exists, its requested length overrides the trimmed size.
                // Whenever the assertion holds, idx equals sliceIdx here.
                if(sliceIdx>-1) {
                    sliceLengthWithPadding.set(sliceIdx,sliceLength.get(idx));
                }
                // The output's padding on this axis is handed on as the padding to apply after the
                // slice.
                prePad.set(idx,prePadOfmap.get(idx));
                postPad.set(idx,postPadOfmap.get(idx));
            }
            //------------------------------------------------------------//
            flnInfoFxp.setParam("prePadAfter", new Param(prePad));
            flnInfoFxp.setParam("postPadAfter", new Param(postPad));
            flnInfoFxp.setParam("sliceOffset",sliceOffset);
            flnInfoFxp.setParam("sliceInc",sliceInc);
            flnInfoFxp.setParam("sliceLength",sliceLengthWithPadding); // update the length because of crop in padding
        }
    }

    /**
     * Returns the first physical axis where the output's pre- or post-padding differs from the
     * input's, or -1 if none does. For example, input pre [0,1,0] and output pre [0,3,0] give
     * differences [0,2,0], so the result is 1.
     */
    private int getPaddingIdx() {
        TensorDescFlp inDesc = flnInfoLogicPtr.getConstOrInputDesc(ifmapName);
        TensorDescFlp outDesc = flnInfoLogicPtr.getOutput(ofmapName);

        List<Integer> prePadIfmap = FlnInfoFxp.logicIndicesToPhyIndices(inDesc,inDesc.getPrePad());
        List<Integer> postPadIfmap = FlnInfoFxp.logicIndicesToPhyIndices(inDesc,inDesc.getPostPad());
        List<Integer> prePadOfmap = FlnInfoFxp.logicIndicesToPhyIndices(outDesc,outDesc.getPrePad());
        List<Integer> postPadOfmap = FlnInfoFxp.logicIndicesToPhyIndices(outDesc,outDesc.getPostPad());
        List<Integer> prePad = Calc.vecSubtract(new ArrayList<>(prePadOfmap),new ArrayList<>(prePadIfmap));
        List<Integer> postPad = Calc.vecSubtract(new ArrayList<>(postPadOfmap),new ArrayList<>(postPadIfmap));
        for(int i=0;i<prePad.size();i++) {
            if(prePad.get(i)!=0 || postPad.get(i)!=0) return i;
        }
        return -1;
    }

    private DTensorDesc transformOfmap(TensorDescFlp descFlp) throws RuntimeException {
        return  DFlnInfoFxp.transformDescUseSerInfo(descFlp);
    }

    /**
     * Returns the first axis with a nonzero offset, else the first with an increment other than 1,
     * else the first whose length is below the input size; -1 means nothing is cut. Each criterion
     * is a separate pass, so an offset on axis 2 wins over an increment on axis 0.
     */
    private static int getSliceIdx(List<Integer> sliceOffset,List<Integer> sliceInc,List<Integer> sliceLength,List<Integer> inShape) {
        for(int i=0;i<sliceOffset.size();i++) {
            int offset = sliceOffset.get(i);
            if(offset!=0) return i;
        }
        for(int i=0;i<sliceInc.size();i++) {
            int inc = sliceInc.get(i);
            if(inc!=1) return i;
        }
        for(int i=0;i<sliceLength.size();i++) {
            int len = sliceLength.get(i);
            if(len<inShape.get(i)) return i;
        }
        return -1;
    }

}
