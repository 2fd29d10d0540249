/*
 * Checks a concat block whose inputs are named by appending an index to a base name, with the
 * count taken from the nofInputs parameter. Input 0 sets the reference bit width and rank. Every
 * input must match that width, which must be 8 or 16, and every input and the output must carry a
 * single ml value. The concatenation axis and the output's ml axis are then checked against the
 * rank.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.ConcatNames;

import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;

public class ConcatValidation extends FlnValidation{

    public static final String inputName = ConcatNames.INSTANCE.getInputName();
    public static final String outputName = ConcatNames.INSTANCE.getOutputName();

    public static final String nofInputsName = "nofInputs";
    public static final String dimIdxName = "dimIdx";


    @Override
    public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
        Validation.checkSignedPreserve(flnLogicInfo);
        // One flag per input, built before the loop so that it can be indexed by i.
        List<Integer> UnsignedList = getUnsigned2SignedList(flnLogicInfo);
        int firstInputNumOFBits = flnLogicInfo.getConstOrInputDesc(inputName + "0").getNBits();

        for (int i = 0; i < flnLogicInfo.getParam(nofInputsName).getInt(); i++) {
            TensorDescFlp ifmap = flnLogicInfo.getConstOrInputDesc(inputName + i);
            Validation.checkParam("ml vec size of input" + i, ifmap.getMl().size(), 1);
            Validation.checkParamsEqual("numOfBitsInput0", firstInputNumOFBits, "numOfBitsInput" + i, flnLogicInfo.getConstOrInputDesc(inputName + i).getNBits());
            Validation.checkParam(inputName + i + "NofBits", flnLogicInfo.getConstOrInputDesc(inputName + i).getNBits(), Arrays.asList(8, 16));
            // When input 0 is not 8-bit, each input's flag must be 0, meaning no input may be
            // unsigned while the output is signed.
            if (firstInputNumOFBits != 8) {
                Validation.checkParamsEqual("unsigned flag for input " + i + " with number of bits diff then 8", UnsignedList.get(i).intValue(), "false", 0);
            }
        }
        Validation.checkParam("ml vec size of output", flnLogicInfo.getOutput(outputName).getMl().size(), 1);
        int nofDim = flnLogicInfo.getConstOrInputDesc(inputName + "0").getShape().size();
        int concatDimIdx = flnLogicInfo.getParam(dimIdxName).getInt();
        // For a rank of 3, dimIdx -1 becomes 2, and the allowed list is then 0, 1, 2.
        concatDimIdx = (concatDimIdx == -1) ? (nofDim-1) : concatDimIdx; //-1 means last dim (axis)
        Validation.checkParam("concat dim_index", concatDimIdx, IntStream.rangeClosed(0,nofDim-1).boxed().collect(Collectors.toList()));
        Validation.checkParamInRange("mlAxis", flnLogicInfo.getOutput(outputName).getMlAxis(), 0,nofDim-1);
        // The output must share input 0's bit width.
        Validation.checkNbits(outputName, flnLogicInfo.getOutput(outputName), firstInputNumOFBits);
    }

    /**
     * Returns 1 for an input that is unsigned while the output is signed, and 0 otherwise, in
     * input-index order.
     */
    private List<Integer> getUnsigned2SignedList(FlnInfoLogic flnLogicInfo){
        List<Integer> unsigned2SignedList = new ArrayList<>();
        // There is one entry per input, const or not, indexed the same way as the input names.
        for (int i = 0; i < flnLogicInfo.getParam(nofInputsName).getInt(); i++){
            int unsigned2Signed = (flnLogicInfo.getConstOrInputDesc(inputName + i).getUnsigned() && !flnLogicInfo.getOutput(outputName).getUnsigned()) ? 1 : 0;
            unsigned2SignedList.add(unsigned2Signed);
        }
        return unsigned2SignedList;
    }

}
