/*
 * Converts a logic unstack layer, in which one input is split into several outputs, into its
 * fixed-point physical form. exec stores the logic info, creates an FlnInfoFxp typed Unstack, then
 * sets the input, the outputs and the params in that order. Every helper reads the stored field.
 * The params mirror StackL2P with the roles swapped: dimIdx is remapped against the input, and the
 * shift and sign lists hold one entry per output, each comparing the single input with that
 * output.
 */
package network.parser.logicToPhysical.flnL2P;

import const_names.flns.UnstackNames;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.List;

import network.parser.general.FlnInfoFxp;
import network.parser.logicToPhysical.FlnLogic2Phy;

public class UnstackL2P implements FlnLogic2Phy {
    public static final String inputName = UnstackNames.INSTANCE.getInputName();
    public static final String outputName = UnstackNames.INSTANCE.getOutputName();
    public static final String nofOutputsName = "nofOutputs";
    public static final String dimIdxName = "dimIdx";
    /**
     * This value is the literal key that StackL2P also uses for its flag list.
     */
    public static final String unsigned2SignedListName = "unsigned2SignedListName";
    public static final String mantShiftListName = "mantShiftList";

    private FlnInfoLogic flnInfoLogicPtr;

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;
        // The type is fixed to FlnType.Unstack instead of being read from the logic info.
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(FlnType.Unstack, flnLogicInfo.getFlnId());
        // set input:
        setInput(flnInfoFxpPtr);
        // set outputs:
        setOutputs(flnInfoFxpPtr);
        // set params:
        setParams(flnInfoFxpPtr);

        return flnInfoFxpPtr;
    }

    private void setInput(FlnInfoFxp flnInfoFxp) throws RuntimeException {
        // The input keeps both the descriptor and the tensor returned by the conversion.
        flnInfoFxp.setInput(inputName, FlnInfoFxp.transformDescUseSerInfo (flnInfoLogicPtr.getInput(inputName)));
    }

    private void setOutputs(FlnInfoFxp flnInfoFxp) throws RuntimeException{
        // The output count comes from nofOutputs, and keys are outputName plus an index, such as
        // outputName+"0" and outputName+"1".
        for (int i = 0; i < flnInfoLogicPtr.getParam(nofOutputsName).getInt(); i++) {
            flnInfoFxp.setOutput(outputName + i, transformOfmap(flnInfoLogicPtr.getOutput(outputName + i)));
        }
    }

    public void setParams(FlnInfoFxp flnInfoFxpPtr) {
        // Copying the logic params first lets the entries set below override them.
        flnInfoFxpPtr.setParamMap(flnInfoLogicPtr.getParamMap());
        // set dimension params:
        TensorDescFlp inDescFlp = flnInfoLogicPtr.getInput(inputName);
        int origDimIdx = flnInfoLogicPtr.getParam(dimIdxName).getInt();
        // dimIdx is remapped against the input descriptor, whereas StackL2P remaps against its
        // output.
        int newDimIdx = FlnInfoFxp.logicIdxToPhyIdx(inDescFlp, origDimIdx);
        flnInfoFxpPtr.setParam(dimIdxName, newDimIdx);

        TensorDescFlp outDescFlp;
        outDescFlp = flnInfoLogicPtr.getOutput(outputName + "0");
        // The physical simd index is taken from output 0 alone.
        int simdAxisPhy = FlnInfoFxp.getPhySimdIndex(outDescFlp);
        flnInfoFxpPtr.setParam("simdOutIdx", simdAxisPhy);
        // set unsigned2SignedList, mantShiftList:
        flnInfoFxpPtr.setParam(unsigned2SignedListName, new Param(getUnsigned2SignedList()));
        flnInfoFxpPtr.setParam(mantShiftListName, new Param(getMantShiftList()));

    }
    
    private EtensorDescriptor transformOfmap (TensorDescFlp descFlp) throws RuntimeException {
        return (EtensorDescriptor) FlnInfoFxp.transformDescUseSerInfo(descFlp).first;
    }
    
    private List<Integer> getUnsigned2SignedList() {
        List<Integer> unsigned2SignedList = new ArrayList<>();
        int unsigned2Signed;
        // The loop is bounded by the output map size, not nofOutputs, and yields 1 for each output
        // where the unsigned input meets a signed output.
        for (int i = 0; i < flnInfoLogicPtr.getOutputMap().size(); i++) {
            unsigned2Signed = (flnInfoLogicPtr.getInput(inputName).getUnsigned() && !flnInfoLogicPtr.getOutput(outputName + i).getUnsigned()) ? 1 : 0;
            unsigned2SignedList.add(unsigned2Signed);
        }
        return unsigned2SignedList;
    }
    
    private List<Integer> getMantShiftList() {
        List<Integer> expShiftList = new ArrayList<>();
        int mantShift;
        for (int i = 0; i < flnInfoLogicPtr.getOutputMap().size(); i++) {
            // For example, input exp 4 and output exp 4 give 0; an unsigned input with a signed
            // output then lowers this to -1.
            mantShift = flnInfoLogicPtr.getInput(inputName).getExp()[0] - flnInfoLogicPtr.getOutput(outputName + i).getExp()[0];
            if (flnInfoLogicPtr.getInput(inputName).getUnsigned() && !flnInfoLogicPtr.getOutput(outputName + i).getUnsigned())
                        mantShift -= 1;
            expShiftList.add(mantShift);
        }
        return expShiftList;
    }

}
