/*
 * Answers matrix-multiply setup questions from whether the input feature map and the coefficients
 * are unsigned. Each method only reads its arguments and keeps no state, so the calls can come in
 * any order.
 */
package evsaTec.advisors.caracalTiger.flns.matrixMul;

import evsaTec.advisors.common.flns.matrixMul.AdvisorInterface;

public class Advisor implements AdvisorInterface {

    @Override
    public boolean constGeneratorInUse(boolean unsignedInput) {
        return unsignedInput ? true : false;
    }

    @Override
    public int getInChGrpForAlloc(boolean ifmapUnsigned, int inChGrpNum) {
        int numOfInChGrpForAlloc;
        if(ifmapUnsigned) {
            // An unsigned input map reserves four input-channel groups beyond the requested count,
            // so 3 groups become 7 groups to allocate.
            numOfInChGrpForAlloc = inChGrpNum + 4;
        }else {
            numOfInChGrpForAlloc = inChGrpNum;
        }

        return numOfInChGrpForAlloc;
    }

    @Override
    public boolean reluLutInUse() {
        return false ;
    }

    @Override
    public boolean addUnsignedIfmapBiasCompensation(boolean ifmapUnsigned, boolean coeffUnsigned) {
        boolean addCompensation = false;

        // Compensation is added only when both inputs are unsigned, while isUnsignedConv below is
        // true when either one is.
        if ((ifmapUnsigned && coeffUnsigned)) {
            addCompensation = true;
        }

        return(addCompensation);
    }

    @Override
    public boolean isUnsignedConv(boolean ifmapUnsigned, boolean coeffUnsigned) {
        boolean unsignedConv = false;
        if(ifmapUnsigned || coeffUnsigned){
            unsignedConv = true;
        }
        return unsignedConv;
    }
}
