/*
 * Static assertion helpers that check tensor descriptors and plain parameters against expected
 * values, option lists, inclusive ranges or each other. Descriptor checks read one property, such
 * as bit width, number of dimensions, ML axis or values, axis list, SIMD axis or signedness, and
 * pass it to a generic checkParam or range check. Every check ends in exception(), which logs the
 * message as fatal and throws ValidationException, so the first failed check stops the caller. The
 * name arguments only build the messages. For example, "in" with an actual of 8 against 16 gives
 * "mismatch in in.Nbits, actual=8, expected=16".
 */
package network.parser.general;

import dsp.common.TestOptions;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Validation {
    public static void checkNbits(String tensorName, TensorDescFlp desc, int expected){
        Integer actual = desc.getNBits();
        checkParam(tensorName+".Nbits", actual, expected);
    }

    /**
     * Routes to the option-list checkParam, so the bit width passes if it matches any listed
     * value; 8 against [8, 16] passes.
     */
    public static void checkNbits(String tensorName, TensorDescFlp desc, List<Integer> expected){
        Integer actual = desc.getNBits();
        checkParam(tensorName+".Nbits", actual, expected);
    }

    public static void checkNbits(String tensorName, TensorFlp desc, int expected){
        Integer actual = desc.getNBits();
        checkParam(tensorName+".Nbits", actual, expected);
    }

    /**
     * The number of dimensions is the length of the shape list, so a shape [1, 32, 32] counts as
     * 3.
     */
    public static void checkNofDim(String tensorName, TensorDescFlp desc, int expected){
        Integer actual = desc.getShape().size();
        checkParam(tensorName+".NofDim", actual, expected);
    }

    public static void checkNofDim(String tensorName, TensorFlp desc, int expected){
        Integer actual = desc.getShape().size();
        checkParam(tensorName+".NofDim", actual, expected);
    }

    /**
     * Both bounds are inclusive.
     */
    public static void checkNofDimsInRange(String tensorName, TensorDescFlp desc, int minSize, int maxSize){
        Integer actual = desc.getShape().size();
        checkParamInRange(tensorName+".NofDim", actual, minSize, maxSize);
    }

    public static void checkMlAxis(String tensorName, TensorDescFlp desc, int expected){
        Integer actual = desc.getFixedMlAxis();
        checkParam(tensorName+".MlAxis", actual, expected);
    }

    public static void checkMlAxis(String tensorName, TensorFlp desc, int expected){
        Integer actual = desc.getFixedMlAxis();
        checkParam(tensorName+".MlAxis", actual, expected);
    }

    public static void checkMlSize(String tensorName, TensorDescFlp desc, int expected){
        Integer actual = desc.getMl().size();
        checkParam(tensorName+".ML.size", actual, expected);
    }

    /**
     * Compares every ML entry with the first one using Double.equals, so the first entry is
     * compared with itself. An empty ML list fails at get(0) with IndexOutOfBoundsException
     * instead of a ValidationException.
     */
    public static void checkSameMl(String tensorName, TensorDescFlp desc){
        Double ml = desc.getMl().get(0);
        for(Double curMl : desc.getMl()){
            exception(curMl.equals(ml), tensorName+ " has different ML values - this is not supported");
        }
    }

    /**
     * Uses exact double equality with no tolerance.
     */
    public static void checkSameValues(String tensorName, double value1, double value2){
        exception(value1==value2,tensorName+" "+ value1 +" is not equal to "+value2);

    }

    public static void checkSameValues(String tensorName, int value1, int value2){
        exception(value1==value2,tensorName+" "+ value1 +" is not equal to "+value2);

    }

    public static void checkAxisList(String tensorName, TensorDescFlp desc, List<Integer> expected){
        List<Integer> actual = desc.getAxisList();
        checkParam(tensorName+".AxisList", actual, expected);
    }

    public static void checkSimdAxis(String tensorName, TensorDescFlp desc, int expected){
        Integer actual = desc.getSimdAxis();
        checkParam(tensorName+".SimdAxis", actual, expected);
    }

    /**
     * The axis list is checked before the SIMD axis, so a mismatch in both reports only the axis
     * list.
     */
    public static void checkSerialization(String tensorName, TensorDescFlp desc, List<Integer> axisList, int  simdIdx){
        checkAxisList(tensorName, desc, axisList );
        checkSimdAxis(tensorName, desc,simdIdx  );

    }

    /**
     * dim indexes the shape directly, so a dim outside the shape throws IndexOutOfBoundsException
     * before any range check runs. The message labels the value as inDim followed by the index.
     */
    public static void checkDimInRange(String tensorName, TensorDescFlp desc, int dim, int minSize, int maxSize){
        List<Integer> actual = new ArrayList<>(desc.getShape());
        checkParamInRange(tensorName+".inDim"+dim, actual.get(dim), minSize, maxSize);
    }


    /**
     * List.equals requires the same length and equal elements in the same order, so [0, 1] does
     * not match [1, 0].
     */
    public static void checkParam(String paramName, List<Integer> actual, List<Integer> expected){
        exception(actual.equals(expected), "mismatch in " + paramName+ ", actual="+actual+", expected="+expected );
    }

    public static void checkParam(String paramName, int actual, int expected){
        exception(actual==expected, "mismatch in " + paramName+ ", actual="+actual+", expected="+expected );
    }

    public static void checkParamsEqual(String paramName1, int val1, String paramName2, int val2){
        exception(val1==val2, paramName1 + " should be equal to "+paramName2);
    }

    public static void checkParamsNotEqual(String paramName1, int val1, String paramName2, int val2){
        exception(val1!=val2, paramName1 + " should not be equal to "+paramName2);
    }

    public static void checkParamsEqual(String paramName1, List<Integer>val1, String paramName2, List<Integer> val2){
        exception(val1.equals(val2), paramName1 + " should be equal to "+paramName2);
    }

    public static void checkParamsBiggerEqual(String paramName1, int val1, String paramName2, int val2) {
        exception(val1>=val2, paramName1 + " should be bigger than or equal to "+paramName2);
    }

    /**
     * The test is >=, so a value equal to min also passes.
     */
    public static void checkParamBigger(String paramName, double actual, double min) {
        exception(actual >= min, paramName + "=" + actual + " should be bigger than " + min);
    }

    /**
     * The test is <=, so a value equal to max also passes.
     */
    public static void checkParamSmaller(String paramName, double actual, double max) {
        exception(actual <= max, paramName + "=" + actual + " should be smaller than " + max);
    }

    public static void checkParamsSmallerEqual(String paramName1, int val1, String paramName2, int val2){
        exception(val1<=val2, paramName1 + " should be smaller equal than "+paramName2);
    }

    public static void checkParamsStrictlySmaller(String paramName1, int val1, String paramName2, int val2){
        exception(val1<val2, paramName1 + " should be strictly smaller than "+paramName2);
    }

    /**
     * Inclusive on both ends; with min=1 and max=5, actual values 1 and 5 pass and 6 fails.
     */
    public static void checkParamInRange(String paramName, int actual, int min, int max){
        exception(actual<=(max) && actual>=(min), paramName+"="+actual+", supported Range: [min="+min+",max="+max+"]"  );
    }

    public static void checkParamInRange(String paramName, double actual, double min, double max){
        exception(actual<=(max) && actual>=(min), paramName+"="+actual+", supported Range: [min="+min+",max="+max+"]"  );
    }

    /**
     * The int is boxed for contains, which matches by Integer.equals, so an empty options list
     * always fails.
     */
    public static void checkParam(String paramName, int actual, List<Integer> options){
        if(options.contains(actual)){

        }
        else {
            exception(false, "mismatch in " + paramName + ", actual=" + actual + ", options supported=" + options);
        }
    }


    public static void checkIsUnsigned(String paramName, TensorDescFlp desc, Boolean expected){
        exception( desc.getUnsigned() == expected , paramName + " tensor unSigned mode actual " + desc.getUnsigned() + " expected to be " + expected );
    }

    public static void checkBothSameSignedType(String tensor1Name, TensorDescFlp desc1, String tensor2Name, TensorDescFlp desc2){
        boolean tensor1Unsigned = desc1.getUnsigned();
        boolean tensor2Unsigned = desc2.getUnsigned();
        String tensor1UnsginedStr = tensor1Unsigned ? "unsigned" : "signed";
        String tensor2UnsginedStr = tensor2Unsigned ? "unsigned" : "signed";
        exception( tensor1Unsigned == tensor2Unsigned , "not supported "+ tensor1Name+ "/" + tensor2Name + " with different dataType " +
                tensor1Name+ " is "+tensor1UnsginedStr + " ," + tensor2Name+" is "+tensor2UnsginedStr  );
    }

    /**
     * Checks signedness first, then the ML lists by content, then bit width, and reports only the
     * first difference found.
     */
    public static void checkSameQinfo(String name1, TensorDescFlp desc1, String name2, TensorDescFlp desc2){
        exception( desc1.getUnsigned() == desc2.getUnsigned(), name1 + " and " + name2 + " Signed are different");
        exception( desc1.getMl().equals(desc2.getMl()), name1 + " and " + name2 + " ML's are different");
        exception( desc1.getNBits() == desc2.getNBits() , name1 + " and " + name2 + " Nbits are different");
    }

    /**
     * The single failure path for every check. It logs through the shared TestOptions logger
     * before throwing. ValidationException is unchecked, so callers need no throws clause.
     */
    public static void exception(boolean cond, String msg){
        if(!cond){
            TestOptions.getInstance().logger.fatal(msg);
            throw new ValidationException(msg);
        }
    }

    public static void checkGeneralTensorManipulation(TensorDescFlp input, TensorDescFlp output) {
        // manipulation operation should not change the input quantization and serialization
        exception( input.getNBits()  == output.getNBits()         , "input.Nbits should be equal to output.Nbits" );
        // ML and axis lists are compared by content. Bit width and SIMD axis are compared with ==.
        exception( input.getMl().equals(output.getMl())           , "input.ML should be equal to output.ML"       );
        exception( input.getSimdAxis()  == output.getSimdAxis()   , "input.simdAxis should be equal to output.simdAxis" );
        exception( input.getAxisList().equals(output.getAxisList()), "input.AxisList should be equal to output.AxisList" );
    }

    /**
     * Only the input map is scanned, not constants. The scan stops at the first input whose
     * unsigned flag is false. If any input is signed, every output must also be signed. If all
     * inputs are unsigned, or there are no inputs, outputs are not checked.
     */
    public static void checkSignedPreserve(FlnInfoLogic flnInfoLogic) {
        boolean outMustBeSigned = false;
        for ( Map.Entry<String, TensorDescFlp> inEntry : flnInfoLogic.getInputMap().entrySet()) {
            if ( inEntry.getValue().getUnsigned() == false ){
                outMustBeSigned = true;
                break;
            }
        }
        if ( outMustBeSigned ) {
            for ( Map.Entry<String, TensorDescFlp> outEntry: flnInfoLogic.getOutputMap().entrySet()){
                boolean outUnsigned = outEntry.getValue().getUnsigned();
                exception( !outUnsigned , "Signed preserve issue: all outputs must be signed because at least one input is signed" );
            }

        }


    }

}
