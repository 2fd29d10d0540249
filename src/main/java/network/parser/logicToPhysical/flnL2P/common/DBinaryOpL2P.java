/*
 * Converts a logic-level binary-op node into a fixed-point hardware descriptor, covering the op
 * type, const flags, input and output shifts, SIMD broadcast, input and const tensors, the output,
 * and for Div either a reciprocal rewrite or a 1/x lookup table. exec2 copies the logic info and
 * then calls setParams, setInputs and setOutput in that order. setParams must run first:
 * transformDiv may rewrite the op to Mul, and it fills lutExpOut and allZeroMlIndex. setInputShift
 * and getOutputShift then set addToVectorExp, which setInputs later adds to every exponent-vector
 * entry.
 */
package network.parser.logicToPhysical.flnL2P.common;

import evsaTec.advisors.common.Provider;

import const_names.flns.BinaryNames;

import converter.stages.boxes.api.DConstInfo;
import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.etdmodel.newdesc.DTensorDesc;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import network.parser.general.Services;
import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;

import services.lut.OneDivXLUT;
import services.lut.nlLut;

/**
 * Logic to physical binary op FLN.
 */
public class DBinaryOpL2P implements FlnLogic2Phy {

    //input/output names
    public static final String input0Name = BinaryNames.INSTANCE.getInput0Name();
    public static final String input1Name = BinaryNames.INSTANCE.getInput1Name();

    public static final String input0ExpName = BinaryNames.INSTANCE.getInput0ExpName();
    public static final String input1ExpName = BinaryNames.INSTANCE.getInput1ExpName();
    public static final String outputName = BinaryNames.INSTANCE.getOutputName();
    /**
     * Const key under which transformDiv stores the 1/x lookup table when the divisor is not a
     * constant vector.
     */
    public static final String lutName = "lut_div";

    //parameter names
    public static final String binaryOpTypeName = "binaryOpType";
    /**
     * Keys of the parameters written into the fixed-point info; setInputs reads the two const
     * flags back from it.
     */
    public static final String constFlagPort0Name = "constFlagPort0";
    public static final String constFlagPort1Name = "constFlagPort1";
    public static final String outputShiftName = "outputShift";
    public static final String outputUnsignedName = "outputUnsigned";
    public static final String simdBroadcastIndicatorName = "simdBroadcastIndicator";
    public static final String simdBroadcastInputUnsignedName = "simdBroadcastInputUnsigned";
    public static final String input0ShiftName = "input0Shift";
    public static final String input1ShiftName = "input1Shift";
    public static final String paddingInLastSimdName = "paddingInLastSimd";
    public static final String simdIndexName = "simdIndex";
    public static final String vectorExponentIndicatorName = "vectorExponentIndicator";
    public static final String reluThHighName = "reluThHigh";
    public static final String outExpName = "outExp";
    public static final String maxExpName = "maxExp";

    /**
     * Logic info that every helper reads; transformDiv may overwrite its op type parameter with
     * "Mul".
     */
    private FlnInfoLogic flnInfoLogicPtr;
    /**
     * Amount added to each exponent-vector mantissa. It starts at 0, is set by setInputShift or
     * getOutputShift, and is read later in transformConstFloatVector and transformIfmapExpVector.
     */
    private int addToVectorExp = 0;
    /**
     * Output exponent of the 1/x lookup table, set only on the table path of transformDiv and used
     * by the Div branches of getOutputShift.
     */
    private int lutExpOut = 0;
    /**
     * Ml indices of divisor elements equal to zero, appended in transformDiv and excluded in
     * getMaxMlNotInclude0.
     */
    private List<Integer> allZeroMlIndex = new ArrayList<>();

    @Override
    public DFlnInfoFxp exec2(FlnInfoLogic flnLogicInfo) {

        // Stored so that the helpers, which take no logic argument, can reach the node's params,
        // consts, inputs and output.
        flnInfoLogicPtr = new FlnInfoLogic(flnLogicInfo);

        DFlnInfoFxp flnInfoFxp = new DFlnInfoFxp(FlnType.BinaryOp, flnLogicInfo.getFlnId());

        // The order matters: setInputs reads the const flags set here and the addToVectorExp value
        // that setParams computes.
        setParams(flnInfoFxp);
        setInputs(flnInfoFxp);
        setOutput(flnInfoFxp);

        return flnInfoFxp;
    }

    public void setParams(DFlnInfoFxp flnInfoFxp) {

        TensorDescFlp input0 = flnInfoLogicPtr.getConstOrInputDesc(input0Name);
        TensorDescFlp input1 = flnInfoLogicPtr.getConstOrInputDesc(input1Name);
        TensorDescFlp output = flnInfoLogicPtr.getOutput(outputName);

        // Runs before the op type is copied at the next step, so a constant vector divisor is
        // emitted as "Mul" with reciprocal data.
        if (flnInfoLogicPtr.getParam(binaryOpTypeName).getString().equals("Div")) { //TODO: change to enum?
            transformDiv(flnInfoFxp, input1);
        }

        flnInfoFxp.setParam(binaryOpTypeName, flnInfoLogicPtr.getParam(binaryOpTypeName));
        // A port counts as const only when the logic const map holds its name.
        flnInfoFxp.setParam(constFlagPort0Name, flnInfoLogicPtr.getConstMap().containsKey(input0Name));
        flnInfoFxp.setParam(constFlagPort1Name, flnInfoLogicPtr.getConstMap().containsKey(input1Name));
        flnInfoFxp.setParam(outputUnsignedName, flnInfoLogicPtr.getOutput(outputName).getUnsigned());
        // With input0 ml [4] and input1 ml [2, 8], where index 1 is in allZeroMlIndex, the list
        // becomes [2], the max is 4, and maxExp is floor(log2 4) = 2.
        flnInfoFxp.setParam(maxExpName, getMaxMlNotInclude0(input0, input1));
        // For Add, Sub, Min, Max and Equal, setInputShift sets addToVectorExp. For Mul and Div,
        // getOutputShift sets it, so both must run before setInputs.
        setInputShift(flnInfoFxp, input0, input1);
        setSimdBroadcast(flnInfoFxp, input0, input1);
        flnInfoFxp.setParam(outputShiftName, getOutputShift(input0, input1, output));
        transformReluTh(flnInfoFxp);
    }

    /**
     * Works on a copy of input1's ml list, so removing the zero-divisor entries leaves the
     * descriptor untouched.
     */
    private int getMaxMlNotInclude0(TensorDescFlp input0, TensorDescFlp input1) {
        List<Double> in0Ml = input0.getMl();
        List<Double> in1Ml = new ArrayList<Double>(input1.getMl());
        double illegalVal = -1d;
        // Each zero-divisor ml index is first set to -1 and then dropped by the iterator pass, so
        // the indices stay valid while marking.
        for (int idx : allZeroMlIndex) {
            in1Ml.set(idx, illegalVal);
        }
        Iterator<Double> it = in1Ml.iterator();
        while (it.hasNext()) {
            Double curVal = it.next();
            if (curVal.equals(illegalVal)) {
                it.remove();
            }
        }
        // The largest ml of both inputs, e.g. 6.0, gives log2 ≈ 2.58, and floor gives 2.
        return (int)Math.floor(Calc.log2(Math.max(Calc.max(in0Ml), Calc.max(in1Ml))));
    }

    /**
     * Fills the input tensors, or the const tensors with optional exponent vectors, for both
     * ports, then sets the vector-exponent indicator and the last-SIMD padding.
     */
    private void setInputs(DFlnInfoFxp flnInfoFxp) {
        // get const flags
        boolean constFlagPort0 = flnInfoFxp.getParam(constFlagPort0Name).getBoolean();
        boolean constFlagPort1 = flnInfoFxp.getParam(constFlagPort1Name).getBoolean();

        TensorDescFlp outDesc = flnInfoLogicPtr.getOutput(outputName);
        // TODO: need to tell the services where to place this vector somehow - maybe use constFlag as addr (input/output)
        boolean isVectorML0 = false, isVectorML1 = false;
        // Initialize input0
        if (!constFlagPort0) {
            // get input descriptor
            TensorDescFlp input0Desc = flnInfoLogicPtr.getInput(input0Name);

            // An ml list with more than one entry marks a per-element exponent vector, which needs
            // an extra exp const next to the ifmap.
            isVectorML0 = input0Desc.getMl().size() > 1;
            //create tensor descriptor and add to out flnInfoBase
            if (isVectorML0) {
                flnInfoFxp.setInput(input0Name, transformIfmap(input0Desc, outDesc));
                flnInfoFxp.setConst(input0ExpName, transformIfmapExpVector(input0Name, flnInfoFxp, input0Desc));
            } else {
                flnInfoFxp.setInput(input0Name, transformIfmap(input0Desc, outDesc));
            }
            // When both ports are ifmaps, input1's SIMD index written below replaces this one.
            flnInfoFxp.setParam(simdIndexName, DFlnInfoFxp.getPhySimdIndex(input0Desc));
        } else {
            // Const ports return a list whose first entry is the data and, for vector ml, whose
            // second entry is the exponent vector.
            isVectorML0 = flnInfoLogicPtr.getConst(input0Name).getMl().size() > 1;
            List<DConstInfo> constInfo = transformConst(flnInfoLogicPtr.getConst(input0Name), outDesc, isVectorML0);
            flnInfoFxp.setConst(input0Name, constInfo.get(0));
            if (isVectorML0)
                flnInfoFxp.setConst(input0ExpName, constInfo.get(1));
        }

        // Initialize input1
        if (!constFlagPort1) {
            // get input descriptor
            TensorDescFlp input1Desc = flnInfoLogicPtr.getInput(input1Name);
            isVectorML1 = input1Desc.getMl().size() > 1;
            // create tensor descriptor and add to out flnInfoBase
            if (isVectorML1) {
                flnInfoFxp.setInput(input1Name, transformIfmap(input1Desc, outDesc));
                flnInfoFxp.setConst(input1ExpName, transformIfmapExpVector(input1Name, flnInfoFxp, input1Desc));
            } else
                flnInfoFxp.setInput(input1Name, transformIfmap(input1Desc, outDesc));
            flnInfoFxp.setParam(simdIndexName, DFlnInfoFxp.getPhySimdIndex(input1Desc));
        } else {
            isVectorML1 = flnInfoLogicPtr.getConst(input1Name).getMl().size() > 1;
            List<DConstInfo> constInfo = transformConst(flnInfoLogicPtr.getConst(input1Name), outDesc, isVectorML1);
            flnInfoFxp.setConst(input1Name, constInfo.get(0));
            if (isVectorML1)
                flnInfoFxp.setConst(input1ExpName, constInfo.get(1));
        }

        int vectorMLIndicator = 0;
        if(isVectorML0 || isVectorML1) {
            // If both ports have vector ml the indicator is 1, so input0 takes precedence; 0 means
            // neither has one.
            vectorMLIndicator = isVectorML0 ? 1 : 2;
        }

        flnInfoFxp.setParam(vectorExponentIndicatorName, vectorMLIndicator);

        int nofBits = outDesc.getNBits();
        int logicDimSizeOfSimd = outDesc.getShape().get(outDesc.getSimdAxis());

        // Mul gets no padding. Other ops pad the SIMD-axis size to vectors of 256 / nofBits
        // elements, e.g. 32 at 8 bits.
        int paddingInLastSimd = flnInfoLogicPtr.getParam(binaryOpTypeName).getString().equals("Mul") ?
                0 : Services.getPadRequired(logicDimSizeOfSimd, 256 / nofBits);
        flnInfoFxp.setParam(paddingInLastSimdName, paddingInLastSimd);
    }

    private void setOutput(DFlnInfoFxp flnInfoFxp) throws RuntimeException{
        TensorDescFlp outputDesc = flnInfoLogicPtr.getOutput(outputName);
        flnInfoFxp.setOutput(outputName, DFlnInfoFxp.transformDescUseSerInfo(outputDesc));
        // The exponent is the integer part of log2 of the first output ml, e.g. ml 16 gives 4.
        flnInfoFxp.setParam(outExpName, (int)Calc.log2(outputDesc.getMl().get(0)));
    }

    /**
     * Returns the right shift from the accumulator to the output exponent and may set
     * addToVectorExp for Mul and Div. Any op outside the listed types gets 0.
     */
    private int getOutputShift(TensorDescFlp input0, TensorDescFlp input1, TensorDescFlp outDesc) {
        // get output exponent
        int ofmapExp = outDesc.getExp()[0];
        // get input exponents
        int maxIfmapExp0 = Arrays.stream(input0.getExp()).max().getAsInt();
        int maxIfmapExp1 = Arrays.stream(input1.getExp()).max().getAsInt();
        int maxIfmapExp = Math.max(maxIfmapExp0, maxIfmapExp1);

        if (flnInfoLogicPtr.getParam(binaryOpTypeName).val.equals("Add") ||
                flnInfoLogicPtr.getParam(binaryOpTypeName).val.equals("Sub") ||
                flnInfoLogicPtr.getParam(binaryOpTypeName).val.equals("Min") ||
                flnInfoLogicPtr.getParam(binaryOpTypeName).val.equals("Max")) {
            // Inputs are first aligned to the larger exponent, e.g. exps 3 and 5 with output exp 4
            // give 5 - 4 = 1.
            return maxIfmapExp - ofmapExp;
        } else if (flnInfoLogicPtr.getParam(binaryOpTypeName).val.equals("Mul")) {
            // handle mul with float vector
            if (input0.getMl().size() > 1) {
                // change the exponent to be the exponent of the ifmap and not the ml
                addToVectorExp = maxIfmapExp1 - ofmapExp;
                // The vector-ml side contributes its exponent through addToVectorExp instead. With
                // exps 2 and 5 and output 4, addToVectorExp is 5 - 4 = 1 and the shift is 0 + 5 -
                // 4 = 1.
                maxIfmapExp0 = 0;
            } else if (input1.getMl().size() > 1) {
                // change the exponent to be the exponent of the ifmap and not the ml
                addToVectorExp = maxIfmapExp0 - ofmapExp;
                maxIfmapExp1 = 0;
            }

            // Without vector ml the exponents add, e.g. 3 + 5 - 4 = 4.
            return (maxIfmapExp0 + maxIfmapExp1) - ofmapExp;
        } else if (flnInfoLogicPtr.getParam(binaryOpTypeName).val.equals("Div")) {
            // 8b precision
            if (input0.getNBits() == 8) {
                // TODO: assumed input 1 has vector ml
                // change the exponent to be the exponent of the ifmap and not the ml
                if (input0.getMl().size() > 1) {
                    // The divisor's value comes from the table, so its exponent is lutExpOut, e.g.
                    // 6 - 4 = 2.
                    addToVectorExp = lutExpOut - ofmapExp;
                    maxIfmapExp0 = 0;
                }
                // At 8 bits, with input0 exp 3, lutExpOut 6 and output 4, the shift is 3 + 6 - 4 =
                // 5.
                return (maxIfmapExp0 + lutExpOut) - ofmapExp;
            } else { // 16b precision
                // TODO: assumed input 1 has vector ml
                // change the exponent to be the exponent of the ifmap and not the ml
                if (input0.getMl().size() > 1) {
                    addToVectorExp = lutExpOut - ofmapExp;
                    maxIfmapExp0 = 0;
                }
                // At 16 bits one extra bit is added, so the same numbers give 6 + 3 + 1 - 4 = 6.
                return lutExpOut + maxIfmapExp0 + 1 - ofmapExp;
            }
        }

        return 0;
    }

    /**
     * Aligns the input with the smaller exponent to the larger. With exps 3 and 5 the shift is 3 -
     * 5 = -2, so input0Shift is -2 and input1Shift is 0. Equal exponents give 0 to both.
     */
    private void setInputShift(DFlnInfoFxp flnInfoFxp, TensorDescFlp input0, TensorDescFlp input1) {

        int maxIfmapExp0 = Arrays.stream(input0.getExp()).max().getAsInt();
        int maxIfmapExp1 = Arrays.stream(input1.getExp()).max().getAsInt();
        int maxIfmapExp = Math.max(maxIfmapExp0, maxIfmapExp1);
        int minIfmapExp = Math.min(maxIfmapExp0, maxIfmapExp1);

        int shift = minIfmapExp - maxIfmapExp;

        flnInfoFxp.setParam(input0ShiftName, maxIfmapExp0 >= maxIfmapExp1 ? 0 : shift);
        flnInfoFxp.setParam(input1ShiftName, maxIfmapExp1 >= maxIfmapExp0 ? 0 : shift);

        // handle add/sub with float vector
        if (flnInfoLogicPtr.getParam(binaryOpTypeName).val.equals("Add") ||
                flnInfoLogicPtr.getParam(binaryOpTypeName).val.equals("Sub") ||
                flnInfoLogicPtr.getParam(binaryOpTypeName).val.equals("Min") ||
                flnInfoLogicPtr.getParam(binaryOpTypeName).val.equals("Max")) {
            // For a vector-ml input its own shift is cleared and its exponent vector is offset by
            // minus the larger exponent instead.
            if (input0.getMl().size() > 1) {
                addToVectorExp = -maxIfmapExp;
                flnInfoFxp.setParam(input0ShiftName, 0);
            } else if (input1.getMl().size() > 1) {
                addToVectorExp = -maxIfmapExp;
                flnInfoFxp.setParam(input1ShiftName, 0);
            }
        }
        // handle equal with float vector
        else if (flnInfoLogicPtr.getParam(binaryOpTypeName).val.equals("Equal")) {
            if (input0.getMl().size() > 1) {
                addToVectorExp = -input1.getExp()[0];
                // With the scalar side exp 2 and max exp 5, both shifts become -3 and
                // addToVectorExp becomes -2.
                int initShift = input1.getExp()[0] - maxIfmapExp;
                flnInfoFxp.setParam(input0ShiftName, initShift);
                flnInfoFxp.setParam(input1ShiftName, initShift);
            } else if (input1.getMl().size() > 1) {
                addToVectorExp = -input0.getExp()[0];
                int initShift = input0.getExp()[0] - maxIfmapExp;
                flnInfoFxp.setParam(input0ShiftName, initShift);
                flnInfoFxp.setParam(input1ShiftName, initShift);
            }
        }
    }

    private void setSimdBroadcast(DFlnInfoFxp flnInfoFxpPtr, TensorDescFlp input0, TensorDescFlp input1) {

        int simdBroadcastIndicator = 0;
        // Indicator 1 means input0 has a physical SIMD dim of 1, 2 means input1 has it, and input0
        // is tested first.
        if (DFlnInfoFxp.getPhySimdDim(input0) == 1) {
            simdBroadcastIndicator = 1;
        } else if (DFlnInfoFxp.getPhySimdDim(input1) == 1) {
            simdBroadcastIndicator = 2;
        }
        flnInfoFxpPtr.setParam(simdBroadcastIndicatorName, simdBroadcastIndicator);
        // When the indicator is 0 or 2, the unsigned flag is taken from input1.
        flnInfoFxpPtr.setParam(simdBroadcastInputUnsignedName, simdBroadcastIndicator == 1 ? input0.getUnsigned() : input1.getUnsigned());
    }

    /**
     * Transform flp tensor to const info.
     *
     * @param constFlp        - flp tensor
     * @param ofmapDescFlp    - output descriptor
     * @throws RuntimeException - exception
     */
    public List<DConstInfo> transformConst(TensorFlp constFlp, TensorDescFlp ofmapDescFlp, boolean isVectorML) throws RuntimeException {
        // get output shape
        Shape outputShape = new Shape(ofmapDescFlp.getShape());

        // if const is scaler and output vector
        if ((constFlp.getData().length == 1) &&
                (outputShape.getTotalSize() > 1)) {

            // A single value against an output of more than one element takes the scalar path.
            // Otherwise vector ml selects the float-vector path, which adds an exponent vector.
            return transformConstScalar(constFlp, ofmapDescFlp);
        } else if (isVectorML)
            return transformConstFloatVector(constFlp);
        else
            return transformConstVector(constFlp);
    }



    /**
     * Transform const scalar flp tensor to const info.
     *
     * @param constFlp        - flp tensor
     * @param ofmapDescFlp    - output descriptor
     * @throws RuntimeException - exception
     */
    public List<DConstInfo> transformConstScalar(TensorFlp constFlp, TensorDescFlp ofmapDescFlp) throws RuntimeException {
        // TODO: vector exp, currently we dont have the info
        // create a const info
        List<DConstInfo> constInfos = DFlnInfoFxp.transformTensorFlpToConstInfo(constFlp, false);

        return constInfos;
    }

    /**
     * Plain vector const without an exponent vector.
     */
    public List<DConstInfo> transformConstVector(TensorFlp constFlp) throws RuntimeException  {
        // create a const info
        return DFlnInfoFxp.transformTensorFlpToConstInfo(constFlp, false);
    }

    /**
     * The mantissas of the second const info, the exponent vector, are shifted in place by
     * addToVectorExp, so setParams must already have run.
     */
    public List<DConstInfo> transformConstFloatVector(TensorFlp constFlp) throws RuntimeException  {
        // create a const info
        List<DConstInfo> constInfos = DFlnInfoFxp.transformTensorFlpToConstInfo(constFlp, true);

        // update the exponent vector according to the biop configuration
        Tensor expMant = constInfos.get(1).getEtensor().getMant();
        // For example, exponents [2, 3] with addToVectorExp -5 become [-3, -2].
        for (int i = 0; i < expMant.getTotalSize(); i++) {
            expMant.setDataElement(i, expMant.getDataElement(i) + addToVectorExp);
        }

        return constInfos;
    }

    /**
     * Create the exponent vector const info of an ifmap input.
     *
     * @param inputName - input name
     * @param flnInfoFxp - the fln info
     * @param descFlp - the TensorDescFlp of the input with exp vector
     * @throws RuntimeException - exception
     */
    public DConstInfo transformIfmapExpVector(String inputName, DFlnInfoFxp flnInfoFxp, TensorDescFlp descFlp) throws RuntimeException {
        // calculate the needed extra vectors by the extra memory handler
        List<Integer> shapeAfterSimdPad = new ArrayList<>(descFlp.getShape());
        int simdAxis = descFlp.getSimdAxis();
        int simdSize = 256/descFlp.getNBits();

        // The SIMD axis is rounded by Calc.roundUp to the number of elements per 256-bit vector.
        shapeAfterSimdPad.set(simdAxis, Calc.roundUp(descFlp.getShape().get(simdAxis),simdSize));

        // A padded shape of [3, 96] at 8 bits gives 288 / 32 = 9 extra vectors for the exponent
        // data.
        int numOfExtraVecReqForMl = (Calc.vecProduct(shapeAfterSimdPad) / (256 / descFlp.getNBits()));

        // need to reserver extra vectors for the lut
        if(flnInfoLogicPtr.getParam(binaryOpTypeName).getString().equals("Div")){
            // When the op is still Div at this point, the table also needs its vectors inside the
            // same reservation.
            numOfExtraVecReqForMl += Provider.converterProvider.getServicesAdvisor().getLutNumOfVec();
        }

        // create extra memory handler and set extra memory in output
        ExtraMemoryHandleL2P extraMemoryHandleL2P = new ExtraMemoryHandleL2P(flnInfoLogicPtr, outputName, numOfExtraVecReqForMl);
        // This must come before createExpConstInfo, which reads the extra static address that
        // setMem places in the info.
        extraMemoryHandleL2P.setMem(flnInfoFxp);

        // allocate space for the exp vector
        DConstInfo constInfo = DFlnInfoFxp.createExpConstInfo(descFlp, flnInfoFxp.getInput(inputName), flnInfoFxp.getExtraStaticAddr().intValue());
        Etensor exp = constInfo.getEtensor();
        int[] data = exp.getMant().getData();
        // The offset is applied to a new mantissa array, and the result is rebuilt into a new
        // Etensor with the original shape, bit width, sign and exponent.
        data = Calc.vecAdd(data, addToVectorExp);
        Etensor expEtensorUpdate = new Etensor(new Tensor(exp.getMant().getShape(),
                data, exp.getMant().getNofBits(), exp.getMant().isUnsigned()), exp.getExp());

        return new DConstInfo(constInfo.getDescriptor(), expEtensorUpdate);
    }

    /**
     * Transform flp tensor descriptor to ifmap descriptor.
     *
     * @param descFlp - flp tensor descriptor
     * @throws RuntimeException - exception
     */
    public DTensorDesc transformIfmap(TensorDescFlp descFlp, TensorDescFlp outDesc) throws RuntimeException {
        // Works on a copy, so the caller's descriptor keeps its shape.
        TensorDescFlp desc = new TensorDescFlp(descFlp);

        // handle scalar const for broadcasting
        if (desc.getShape().size() == 1 && desc.getShape().get(0) == 1) {
            int outNofDims = outDesc.getShape().size();

            // A [1] scalar input is widened to all ones at the output's rank, with the output's
            // axes and SIMD axis and zero padding, so it can broadcast.
            desc.setShape(Calc.getConstList(outNofDims, 1));
            desc.setAxisList(outDesc.getAxisList());
            desc.setSimdAxis(outDesc.getSimdAxis());
            desc.setPrePad(Calc.getConstList(outNofDims, 0));
            desc.setPostPad(Calc.getConstList(outNofDims, 0));
        }

        DTensorDesc transformIfmap = DFlnInfoFxp.transformDescUseSerInfo(desc);

        return transformIfmap;
    }

    /**
     * A constant vector-ml divisor is replaced by its reciprocal with the op switched to Mul. Any
     * other divisor gets a 1/x lookup table in extra memory.
     */
    protected void transformDiv(DFlnInfoFxp flnInfoFxp, TensorDescFlp input1) {
        if (input1.getMl().size() > 1 &&
                input1.getConstFlag()) {
            flnInfoLogicPtr.setParam(binaryOpTypeName, "Mul");
            double[] data = flnInfoLogicPtr.getConst(input1Name).getData();
            List<Double> mlList = flnInfoLogicPtr.getConst(input1Name).getMl();
            boolean unsigned = input1.getUnsigned();
            // B is the quantization range, e.g. 128 for signed 8 bits or 256 for unsigned 8 bits.
            int B = (int) Math.pow(2, unsigned? input1.getNBits() : input1.getNBits() - 1);
            List<Integer> seenMlIndex = new ArrayList<>();
            for (int i = 0; i < data.length; i++) {
                int mlIndex = input1.getMlArrayIndex(i);
                double value;
                if (data[i] != 0) {
                    value = 1 / data[i];
                } else {
                    // A zero divisor is replaced by the output ml divided by one step of input0's
                    // ml over 256, and its ml index is recorded.
                    double flpValueOf1InMlInput0 = (1/256d) * flnInfoLogicPtr.getInput(input0Name).getMl(0);
                    value = flnInfoLogicPtr.getOutput(outputName).getMl(0) / flpValueOf1InMlInput0;
                    allZeroMlIndex.add(mlIndex);
                }
                // For a divisor of 0.3, the value is 3.333, log2 ≈ 1.74, ceil gives 2, so ml is 4.
                double ml = Math.pow(2, Math.ceil(Calc.log2(Math.abs(value)))); //round up
                // Exact powers of two are doubled, e.g. a divisor of 0.5 gives value 2, so ml
                // becomes 4, keeping ml strictly above the value.
                ml = ml == value ? ml * 2 : ml; //since ml needs to be larger then flp Value
                // Elements that share one ml index keep the largest ml among them.
                if (seenMlIndex.contains(mlIndex)) {
                    ml = Math.max(ml, mlList.get(mlIndex));
                } else {
                    seenMlIndex.add(mlIndex);
                }
                // Writes into the const's own ml list and data array, which the second loop and
                // later steps read.
                mlList.set(mlIndex, ml);
                data[i] = value;
            }
            // Each reciprocal is rounded to the grid of its final ml. For 3.333, B = 128 and ml =
            // 4, round(106.67) = 107, which gives 107 * 4 / 128 = 3.34375.
            for (int i = 0; i < data.length; i++) {
                double ml = mlList.get(input1.getMlArrayIndex(i));
                double value = data[i];
                value = (int) Math.round((B * value) / ml);
                // The result is clamped to [-B, B - 1] when signed, or [0, B - 1] when unsigned.
                value = Math.max(value, unsigned? 0 : -B); //TODO: check value after outShift>>xxx do not overflow
                value = Math.min(value, B - 1);
                data[i] = value * ml / B;
            }
        } else {
            // create extra memory handler and set extra memory in output
            ExtraMemoryHandleL2P extraMemoryHandleL2P = new ExtraMemoryHandleL2P(flnInfoLogicPtr,
                                                                                 outputName,
                                                                                 Provider.converterProvider.getServicesAdvisor().getLutNumOfVec());
            extraMemoryHandleL2P.setMem(flnInfoFxp);
            double in1ML = input1.getMl().get(0);
            // The table is built only from the first divisor ml.
            nlLut lut = new OneDivXLUT(in1ML,2/(0.5*in1ML));
            // getOutputShift reads this value for both Div bit widths.
            lutExpOut = lut.getExpOut();
            flnInfoFxp.setConst(lutName, Provider.converterProvider.getServicesAdvisor().createLutNewDesc(lut, flnInfoFxp.getExtraStaticAddr()));
        }
    }

    /**
     * The upper ReLU threshold is capped at the "reluInML" parameter, e.g. threshold 10 with ml 8
     * gives 8.
     */
    private void transformReluTh(DFlnInfoFxp flnInfoFxp) {
        double reluThHigh = flnInfoLogicPtr.getParam(reluThHighName).getDouble();
        double reluInML = flnInfoLogicPtr.getParam("reluInML").getDouble();
        flnInfoFxp.setParam(reluThHighName, Math.min(reluInML, reluThHigh));
    }
}
