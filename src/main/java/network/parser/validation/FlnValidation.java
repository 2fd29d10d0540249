/*
 * Runs the general checks for one fln (fused layer node) and is the base class for the per-type
 * validators. exec checks the bit width and addresses of every const, input and output tensor
 * descriptor. It can then also check whether any input's dynamic address range overlaps any
 * output's. Subclasses override exec, usually call super.exec first, and then add their own shape
 * and bit-width rules. Each failure goes through Validation.exception with a message that names
 * the tensor, and the shared TestOptions singleton supplies the logger for debug traces.
 */
package network.parser.validation;

import dsp.common.TestOptions;
import dsp.common.chip.ChipSettings;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.logic.FlnInfoLogic;

import java.util.Map;

import network.parser.general.Validation;

public class FlnValidation {

    public static int MAX_INC = 32768;

    /**
     * Entry point that subclasses override; the flag decides whether the input/output overlap scan
     * runs after the per-descriptor checks.
     */
    public void exec(
            FlnInfoLogic flnLogicInfo,
            boolean checkInOutOverlap
    ) {
        generalCheck(flnLogicInfo, checkInOutOverlap);
    }

    private void generalCheck(
            FlnInfoLogic flnLogicInfo,
            boolean checkInOutOverlap
    ) {
        generalChecks(flnLogicInfo);

        if (checkInOutOverlap) {
            inOutOverlapCheck(flnLogicInfo);
        }
    }

    /**
     * Consts are stored as full tensors, so only their descriptor is passed, while inputs and
     * outputs are already descriptors; each one is checked under its map key, which becomes part
     * of the error message.
     */
    private void generalChecks(FlnInfoLogic flnLogicInfo) {
        // checks on input|output|const desc
        for (Map.Entry<String, TensorFlp> entry : flnLogicInfo.getConstMap().entrySet()){
            checkTensorDescFlp(entry.getKey(), entry.getValue().getDesc());
        }
        for (Map.Entry<String, TensorDescFlp> entry : flnLogicInfo.getInputMap().entrySet()){
            checkTensorDescFlp(entry.getKey(), entry.getValue());
        }
        for (Map.Entry<String, TensorDescFlp> entry : flnLogicInfo.getOutputMap().entrySet()){
            checkTensorDescFlp(entry.getKey(), entry.getValue());
        }
    }


    /**
     * Every input is compared with every output. Ranges are inclusive [addr, addr+size-1]: the
     * first clause catches an output that starts inside the input, the second an input that starts
     * inside the output. Example: input at 100 with size 50 covers 100..149, and an output at 120
     * hits the first clause.
     */
    private void inOutOverlapCheck(FlnInfoLogic flnLogicInfo) {
        for (Map.Entry<String, TensorDescFlp> inEntry : flnLogicInfo.getInputMap().entrySet()){
            // check memory overlap between input and output
            Integer inputDynAddr = inEntry.getValue().getDynamicAddr();
            Integer inputDynSize = inEntry.getValue().getDynamicSize();
            for (Map.Entry<String, TensorDescFlp> outEntry : flnLogicInfo.getOutputMap().entrySet()) {
                Integer outputDynAddr = outEntry.getValue().getDynamicAddr();
                Integer outputDynSize = outEntry.getValue().getDynamicSize();
                if (
                        (inputDynAddr + inputDynSize - 1 >= outputDynAddr) && (outputDynAddr >= inputDynAddr) ||
                                (outputDynAddr + outputDynSize - 1 >= inputDynAddr) && (inputDynAddr >= outputDynAddr)
                ) {
                    Validation.exception(false, "memory overlap between input and output of fln !");
                }
            }
        }
    }

    private void checkTensorDescFlp(String name, TensorDescFlp desc){
        TestOptions testOptions = TestOptions.getInstance();
        Integer nBits = desc.getNBits();
        testOptions.logger.debug("checking nofBits of " + name);
        boolean nBitsCheck = checkNbits(nBits);
        Validation.exception(nBitsCheck, "Nbits of " + name + " is illegal, Nbits=" + nBits);

        testOptions.logger.debug("checking ML of " + name);
        Integer dynamicAddr = desc.getDynamicAddr();
        testOptions.logger.debug("checking DynamicAddr of " + name);
        boolean dynamicAddrCheck = checkAddr(dynamicAddr);
        Validation.exception(dynamicAddrCheck, "dynamicAddr of " + name + " is illegal, dynamicAddr=" + dynamicAddr);
        // The static address is read and checked only when the descriptor has a nonzero static
        // size.
        if (desc.getStaticSize() > 0) {
            Integer staticAddr = desc.getStaticAddr();
            testOptions.logger.debug("checking StaticAddr of " + name);
            boolean staticAddrCheck = checkAddr(staticAddr);
            Validation.exception(staticAddrCheck, "staticAddr of " + name + " is illegal, staticAddr=" + staticAddr);
        }
    }

    /**
     * Accepts exactly 2, 4, 8, 16 or 32; comparing the Integer with int literals unboxes it, so a
     * null width throws NullPointerException.
     */
    private boolean checkNbits(Integer nBits) {
        if ((nBits != 2) && (nBits != 4) && (nBits != 8) && (nBits != 16) && (nBits != 32)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * The legal range is -1 up to L2_BYTE_SIZE - 1 inclusive, so -1 passes while -2 and
     * L2_BYTE_SIZE fail.
     */
    private boolean checkAddr(Integer addr) {
        if ((addr < -1) || (addr >= ChipSettings.L2_BYTE_SIZE)) {
            return false;
        } else {
            return true;
        }
    }

}
