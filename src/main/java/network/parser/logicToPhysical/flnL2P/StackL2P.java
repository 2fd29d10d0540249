/*
 * Converts a logic-level stack layer into its fixed-point physical form. exec stores the logic
 * info in a field, builds a new FlnInfoFxp, then fills the inputs, the output and the params in
 * that order. Every helper reads that stored field, so the helpers depend on exec having set it.
 * The inputs and the single output have their descriptors converted through
 * transformDescUseSerInfo. The params copy the logic param map, remap dimIdx to a physical index,
 * and add per-input lists for overlap, element counts, mantissa shifts and unsigned-to-signed
 * flags.
 */
package network.parser.logicToPhysical.flnL2P;

import const_names.flns.StackNames;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.Tensor;
import dsp.common.Tuple2;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import network.parser.general.FlnInfoFxp;
import network.parser.logicToPhysical.FlnLogic2Phy;

public class StackL2P implements FlnLogic2Phy {
    public static final String inputName = StackNames.INSTANCE.getInputName();
    public static final String outputName = StackNames.INSTANCE.getOutputName();
    public static final String nofInputsName = "nofInputs";
    public static final String dimIdxName = "dimIdx";
    /**
     * Logic info for the layer being converted, replaced at the start of each exec call, so one
     * instance holds only one layer's info at a time.
     */
    protected FlnInfoLogic flnInfoLogicPtr;

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(flnLogicInfo.getFlnType(), flnLogicInfo.getFlnId());
        // set inputs:
        setInputs(flnInfoFxpPtr);
        // set outputs:
        setOutputs(flnInfoFxpPtr);
        // set params:
        setParams(flnInfoFxpPtr);

        return flnInfoFxpPtr;
    }

    public void setOutputs(FlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setOutput(outputName, transformOfmap(flnInfoLogicPtr.getOutput(outputName)));
    }

    public void setInputs(FlnInfoFxp flnInfoFxpPtr) {
        // The input count comes from the nofInputs param, and keys are inputName plus an index;
        // with nofInputs 3 the keys run from inputName+"0" to inputName+"2".
        for (int i = 0; i < flnInfoLogicPtr.getParam(nofInputsName).getInt(); i++) {
            // Inputs keep the whole descriptor and tensor pair, whereas the output keeps only the
            // descriptor.
            flnInfoFxpPtr.setInput(inputName + i, transformIfmap(flnInfoLogicPtr.getInput(inputName + i)));
        }
    }

    public void setParams(FlnInfoFxp flnInfoFxpPtr) {
        // The whole logic param map is copied first, so the dimIdx and concat entries set
        // afterwards overwrite the copied values.
        flnInfoFxpPtr.setParamMap(flnInfoLogicPtr.getParamMap());
        // set dimension params:
        TensorDescFlp descFlpOut = flnInfoLogicPtr.getOutput(outputName);
        int origDimIdx = flnInfoLogicPtr.getParam(dimIdxName).getInt();
        // dimIdx arrives in logic axis order and is converted to the physical axis order of the
        // output descriptor.
        int newDimIdx = FlnInfoFxp.logicIdxToPhyIdx(descFlpOut, origDimIdx);
        flnInfoFxpPtr.setParam(dimIdxName, newDimIdx);
        // set concat-specific params:
        setConcatParams(flnInfoFxpPtr, descFlpOut);
    }
    
    private EtensorDescriptor transformOfmap (TensorDescFlp descFlp) throws RuntimeException {
        // Only the first element of the pair is kept, cast to EtensorDescriptor.
        return (EtensorDescriptor) FlnInfoFxp.transformDescUseSerInfo(descFlp).first;
    }
    
    private Tuple2<EtensorDescriptor, Tensor> transformIfmap (TensorDescFlp descFlp) throws RuntimeException {
        return FlnInfoFxp.transformDescUseSerInfo(descFlp);
    }
    
    /**
     * Concat params settings:
     */
    private int getNumOfInputsForConcat() {
        return flnInfoLogicPtr.getParam(nofInputsName).getInt();
    }
    
    private List<Integer> getOverlap(FlnInfoFxp flnInfoFxp) {
        // no overlap between different inputs in stack layer:
        List<Integer> overlapList = new ArrayList<>();
        // Adds one zero for each gap between neighbouring inputs, counted from the input map
        // rather than nofInputs; 3 inputs give [0, 0]. An empty input map asks nCopies for -1
        // copies, which throws IllegalArgumentException.
        overlapList.addAll(Collections.nCopies(flnInfoLogicPtr.getInputMap().size() - 1, 0));
        return overlapList;
    }
    
    private List<Integer> getNofElementsList(FlnInfoFxp flnInfoFxp) {
        // nofElements in each input equals the simd of the first input
        List<Integer> nofElementsList = new ArrayList<>();
        // Starting at 1 yields size minus 1 entries, each the simd of the already converted input
        // 0, so setInputs must run before this; 3 inputs with simd 8 give [8, 8].
        for (int i = 1; i < flnInfoLogicPtr.getInputMap().size(); i++)
            nofElementsList.add(flnInfoFxp.getInput(inputName + 0).getMant().getSimd());
        return nofElementsList;
    }
    
    private List<Integer> getMantShiftList() {
        List<Integer> expShiftList = new ArrayList<>();
        int mantShift;
        for (int i = 0; i < flnInfoLogicPtr.getInputMap().size(); i++) {
            // The shift is the input exponent minus the output exponent, using only the first
            // element of each exp array; input exp 5 and output exp 3 give 2.
            mantShift = flnInfoLogicPtr.getInput(inputName + i).getExp()[0] - flnInfoLogicPtr.getOutput(outputName).getExp()[0];
            // An unsigned input feeding a signed output shifts one less, so the example above
            // becomes 1.
            if (flnInfoLogicPtr.getInput(inputName + i).getUnsigned() && !flnInfoLogicPtr.getOutput(outputName).getUnsigned())
                        mantShift -= 1;
            expShiftList.add(mantShift);
        }
        return expShiftList;
    }
    
    private List<Integer> getUnsigned2SignedList() {
        List<Integer> unsigned2SignedList = new ArrayList<>();
        int unsigned2Signed;
        for (int i = 0; i < flnInfoLogicPtr.getInputMap().size(); i++) {
            // The flag is 1 only for an unsigned input with a signed output; this is the same test
            // that lowers the mantissa shift, with one entry per input index.
            unsigned2Signed = (flnInfoLogicPtr.getInput(inputName + i).getUnsigned() && !flnInfoLogicPtr.getOutput(outputName).getUnsigned()) ? 1 : 0;
            unsigned2SignedList.add(unsigned2Signed);
        }
        return unsigned2SignedList;
    }

    public void setConcatParams(FlnInfoFxp flnInfoFxpPtr, TensorDescFlp descFlp0) {
        flnInfoFxpPtr.setParamMap(flnInfoLogicPtr.getParamMap());
        // set dimension params:
        int origDimIdx = flnInfoLogicPtr.getParam(dimIdxName).getInt();
        int newDimIdx = FlnInfoFxp.logicIdxToPhyIdx(descFlp0, origDimIdx);
        flnInfoFxpPtr.setParam(dimIdxName, newDimIdx);
        // set concat-specific params:
        flnInfoFxpPtr.setParam(nofInputsName, getNumOfInputsForConcat());
        flnInfoFxpPtr.setParam("overlapList", new Param(getOverlap(flnInfoFxpPtr)));
        flnInfoFxpPtr.setParam("nofElementsList", new Param(getNofElementsList(flnInfoFxpPtr)));
        flnInfoFxpPtr.setParam("mantShiftList", new Param(getMantShiftList()));
        // The key is the literal "unsigned2SignedListName", the same string as UnstackL2P's
        // unsigned2SignedListName constant.
        flnInfoFxpPtr.setParam("unsigned2SignedListName", new Param(getUnsigned2SignedList()));
        // to check: nof elements is the same for all operands:
        // set outNofElementsInSimd:
        TensorDescFlp outDesc =  flnInfoLogicPtr.getOutput(outputName);
        int simdAxisLogic = outDesc.getSimdAxis();
        // The element count along the output's logic simd axis; a shape of [1, 16, 32] with simd
        // axis 2 gives 32.
        int nofElementsInSimdAxis = outDesc.getShape().get(simdAxisLogic);
        flnInfoFxpPtr.setParam("outNofElementsInSimd", nofElementsInSimdAxis);
        // The same simd axis, expressed in physical axis order.
        int simdAxisPhy = FlnInfoFxp.getPhySimdIndex(outDesc);
        flnInfoFxpPtr.setParam("simdOutIdx", simdAxisPhy);

    }
    
}
