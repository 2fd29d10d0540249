/*
 * Converts one logic-level binary elementwise node (Add, Sub, Min, Max, Mul, Div, Equal) into a
 * fixed-point physical node description. exec copies the logic info, then runs setParams,
 * setInputs and setOutput in that order. setParams may rewrite a Div into a Mul or build a 1/x
 * LUT, and it computes input and output shifts. Along the way it fills the instance fields
 * addToVectorExp, lutExpOut and allZeroMlIndex, which later steps read, so the call order matters.
 * setInputs then converts each port either as a feature map or as a const, offsetting per-element
 * exponents by addToVectorExp.
 */
package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.BinaryNames;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.EtensorType;
import dsp.common.enums.FlnType;
import dsp.common.enums.MemBankNames;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.FlnInfoFxp;
import network.parser.general.Services;
import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;

import services.lut.OneDivXLUT;
import services.lut.nlLut;

/**
 * The instance fields carry values between the steps of one exec pass, so the private helpers
 * depend on being called in exec's order.
 */
public class BinaryOpL2P  implements FlnLogic2Phy {

    public static final String input0Name              = BinaryNames.INSTANCE.getInput0Name();
    public static final String input1Name              = BinaryNames.INSTANCE.getInput1Name();
    public static final String outputName              = BinaryNames.INSTANCE.getOutputName();
    public static final String lutName                 = "lut_div";
    public static final String binaryOpTypeName        = "binaryOpType";
    public static final String constFlagPort0Name      = "constFlagPort0";
    public static final String constFlagPort1Name      = "constFlagPort1";
    public static final String outputShiftName         = "outputShift";
    public static final String outputUnsignedName      = "outputUnsigned";
    public static final String simdBroadcastIndicatorName  = "simdBroadcastIndicator";
    public static final String simdBroadcastInputUnsignedName = "simdBroadcastInputUnsigned";
    public static final String input0ShiftName         = "input0Shift";
    public static final String input1ShiftName         = "input1Shift";
    public static final String paddingInLastSimdName   = "paddingInLastSimd";
    public static final String simdIndexName           = "simdIndex";
    public static final String vectorExponentIndicatorName = "vectorExponentIndicator";
    public static final String reluThHighName          = "reluThHigh";
    public static final String outExpName       = "outExp";
    public static final String maxExpName       = "maxExp";

    /**
     * A copy made by exec that every helper reads from; transformDiv rewrites its op type and its
     * const data in place.
     */
    private FlnInfoLogic flnInfoLogicPtr;
    /**
     * Exponent offset added to every per-element exponent of a vector-ml operand. setInputShift
     * sets it first; getOutputShift may then overwrite it for Mul or Div. transformIfmapExpVector
     * and transformConstFloatVector read it afterwards.
     */
    private int            addToVectorExp = 0;
    /**
     * Output exponent of the 1/x LUT. It is set only on the LUT path of transformDiv and used by
     * the Div branch of getOutputShift; on every other path it stays 0.
     */
    private int            lutExpOut=0;
    /**
     * input1 ml indices whose const divisor held a zero. transformDiv fills it, and
     * getMaxMlNotInclude0 leaves those indices out of maxExp.
     */
    private List<Integer>  allZeroMlIndex = new ArrayList<>();


    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = new FlnInfoLogic(flnLogicInfo);
        FlnInfoFxp flnInfoFxp = new FlnInfoFxp(FlnType.BinaryOp, flnLogicInfo.getFlnId());
        // transformDiv inside setParams must run before setInputs, because it can change the op
        // type and the const data that setInputs reads.
        setParams(flnInfoFxp);
        setInputs(flnInfoFxp);
        setOutput(flnInfoFxp);
        return flnInfoFxp;
    }

    public void setParams(FlnInfoFxp flnInfoFxp) {
        TensorDescFlp input0  = flnInfoLogicPtr.getConstOrInputDesc(input0Name);
        TensorDescFlp input1  = flnInfoLogicPtr.getConstOrInputDesc(input1Name);
        TensorDescFlp output = flnInfoLogicPtr.getOutput(outputName);
        // This check runs before the op type is copied on the next lines, so a Div rewritten to
        // Mul is stored as Mul.
        if (flnInfoLogicPtr.getParam(binaryOpTypeName).getString().equals("Div"))
            transformDiv(flnInfoFxp,input1);
        flnInfoFxp.setParam(binaryOpTypeName, flnInfoLogicPtr.getParam(binaryOpTypeName));
        // A port counts as const when its name is a key in the const map; setInputs reads these
        // two flags back to choose the conversion path.
        flnInfoFxp.setParam(constFlagPort0Name, flnInfoLogicPtr.getConstMap().containsKey(input0Name));
        flnInfoFxp.setParam(constFlagPort1Name, flnInfoLogicPtr.getConstMap().containsKey(input1Name));
        flnInfoFxp.setParam(outputUnsignedName, flnInfoLogicPtr.getOutput(outputName).getUnsigned());
        // This must follow transformDiv, which fills allZeroMlIndex.
        flnInfoFxp.setParam(maxExpName, getMaxMlNotInclude0(input0, input1));
        setInputShift(flnInfoFxp, input0, input1);
        setSimdBroadcast(flnInfoFxp, input0, input1);
        // This runs after setInputShift, so for Mul or Div the addToVectorExp set here replaces
        // the value set there.
        flnInfoFxp.setParam(outputShiftName, getOutputShift(input0, input1, output));
        transformReluTh(flnInfoFxp);
    }

    /**
     * Returns floor(log2) of the largest ml across both inputs, skipping input1 entries that held
     * zero divisors. Example: input0 ml [4] and input1 ml [0.5, 64], with index 1 in
     * allZeroMlIndex, leaves input1 as [0.5]; the max is 4, so the result is 2.
     */
    private int getMaxMlNotInclude0(TensorDescFlp input0, TensorDescFlp input1) {
        List<Double> in0Ml = input0.getMl();
        // Copied into a new list, so the marking and removal below do not touch input1's own ml
        // list.
        List<Double> in1Ml = new ArrayList<>(input1.getMl());
        // Zero-divisor indices are first overwritten with this marker, and the loop below then
        // deletes every entry equal to it.
        double illegalVal = -1;
        for (int idx : allZeroMlIndex)
            in1Ml.set(idx, illegalVal);
        for (Iterator<Double> it = in1Ml.iterator(); it.hasNext(); ) {
            Double curVal = it.next();
            if (curVal.equals(illegalVal))
                it.remove();
        }
        return (int) Math.floor(Calc.log2(Math.max(Calc.max(in0Ml), Calc.max(in1Ml))));
    }

    private void setInputs(FlnInfoFxp flnInfoFxp) {
        boolean constFlagPort0 = flnInfoFxp.getParam(constFlagPort0Name).getBoolean();
        boolean constFlagPort1 = flnInfoFxp.getParam(constFlagPort1Name).getBoolean();
        TensorDescFlp outDesc = flnInfoLogicPtr.getOutput(outputName);
        boolean isVectorML0=false, isVectorML1=false;
        if (!constFlagPort0) {
            TensorDescFlp input0Desc = flnInfoLogicPtr.getInput(input0Name);
            // A port has vector ml when its ml list has more than one entry. Such a port goes
            // through transformIfmapExpVector, which relocates its exponents to L2.
            isVectorML0 = (input0Desc.getMl().size()>1);
            if (isVectorML0)
                flnInfoFxp.setInput(input0Name, transformIfmapExpVector(flnInfoFxp, input0Desc, outDesc));
            else
                flnInfoFxp.setInput(input0Name, transformIfmap(input0Desc, outDesc));
            // When both ports are non-const, port 1 overwrites this, so the last non-const port
            // sets simdIndex.
            flnInfoFxp.setParam(simdIndexName, flnInfoFxp.getPhySimdIndex(input0Desc));
        } else { /* const */
            isVectorML0 = (flnInfoLogicPtr.getConst(input0Name).getMl().size()>1);
            ConstInfo constInfo = transformConst(flnInfoLogicPtr.getConst(input0Name), outDesc, isVectorML0);
            flnInfoFxp.setConst(input0Name, constInfo);
        }
        if (!constFlagPort1) {
            TensorDescFlp input1Desc = flnInfoLogicPtr.getInput(input1Name);
            isVectorML1 = input1Desc.getMl().size()>1;
            if (isVectorML1)
                flnInfoFxp.setInput(input1Name, transformIfmapExpVector(flnInfoFxp, input1Desc, outDesc));
            else
                flnInfoFxp.setInput(input1Name, transformIfmap(input1Desc, outDesc));
            // Overwrites any simdIndex that port 0 set above.
            flnInfoFxp.setParam(simdIndexName, flnInfoFxp.getPhySimdIndex(input1Desc));
        } else { /* const */
            isVectorML1 = (flnInfoLogicPtr.getConst(input1Name).getMl().size()>1);
            ConstInfo constInfo = transformConst(flnInfoLogicPtr.getConst(input1Name), outDesc, isVectorML1);
            flnInfoFxp.setConst(input1Name, constInfo);
        }

        // calculate vectorExponentIndicator
        int vectorMLIndicator = 0;
        if (isVectorML0 || isVectorML1) {
            // 0 means no vector ml, 1 means port 0 has it (port 0 wins when both do), and 2 means
            // only port 1 has it.
            vectorMLIndicator = isVectorML0 ? 1 : 2;
        }
        flnInfoFxp.setParam(vectorExponentIndicatorName, vectorMLIndicator);

        // padding in last simd
        int nofBits = outDesc.getNBits();
        // Size of the output's SIMD axis, which is padded up against 256/nBits lanes; for example,
        // an 8-bit output gives 32 lanes.
        int logicDimSizeOfSimd = outDesc.getShape().get(outDesc.getSimdAxis());
        int paddingInLastSimd = 0;
        // Mul keeps zero padding; every other op asks Services for the padding the last SIMD
        // vector needs.
        if(!flnInfoLogicPtr.getParam(binaryOpTypeName).getString().equals("Mul"))
            paddingInLastSimd = Services.getPadRequired(logicDimSizeOfSimd, 256/nofBits);
        flnInfoFxp.setParam(paddingInLastSimdName,paddingInLastSimd);
    }

    private void setOutput(FlnInfoFxp flnInfoFxp) throws RuntimeException {
        TensorDescFlp outputDesc = flnInfoLogicPtr.getOutput(outputName);
        flnInfoFxp.setOutput(outputName, (EtensorDescriptor) FlnInfoFxp.transformDescUseSerInfo(outputDesc).first);
        // The cast truncates log2 of the first output ml: ml 8 gives 3, and ml 0.75 (log2 about
        // -0.41) gives 0.
        flnInfoFxp.setParam(outExpName, (int)Calc.log2(outputDesc.getMl().get(0)));
    }

    /**
     * Derives the output shift from each input's largest exponent. Add, Sub, Min and Max align to
     * the larger input: exponents 5 and 3 with output exponent 4 give 1. Any other op, Equal
     * included, returns 0.
     */
    private int getOutputShift(TensorDescFlp input0, TensorDescFlp input1, TensorDescFlp outDesc) {
        int ofmapExp = outDesc.getExp()[0];
        int maxIfmapExp0 = Arrays.stream(input0.getExp()).max().getAsInt();
        int maxIfmapExp1 = Arrays.stream(input1.getExp()).max().getAsInt();
        int maxIfmapExp  = Math.max(maxIfmapExp0, maxIfmapExp1);

        if (flnInfoLogicPtr.getParam(binaryOpTypeName).val.equals("Add") ||
                flnInfoLogicPtr.getParam(binaryOpTypeName).val.equals("Sub") ||
                flnInfoLogicPtr.getParam(binaryOpTypeName).val.equals("Min") ||
                flnInfoLogicPtr.getParam(binaryOpTypeName).val.equals("Max"))
            return (maxIfmapExp - ofmapExp);
        else if (flnInfoLogicPtr.getParam(binaryOpTypeName).val.equals("Mul")) {
            // For Mul, a vector-ml operand's exponent is dropped from the scalar shift. The other
            // operand's exponent minus the output exponent goes into addToVectorExp instead, so it
            // is applied to each element. Example: input exponents 2 and 3 with output 4 give a
            // shift of 1 when neither operand is a vector.
            if (input0.getMl().size()>1) {
                addToVectorExp = maxIfmapExp1 - ofmapExp;
                maxIfmapExp0 = 0;
            }
            else if (input1.getMl().size()>1) {
                addToVectorExp = maxIfmapExp0 - ofmapExp;
                maxIfmapExp1 = 0;
            }
            return (maxIfmapExp0 + maxIfmapExp1 - ofmapExp);
        }
        else if (flnInfoLogicPtr.getParam(binaryOpTypeName).val.equals("Div")) {
            // For Div, the LUT output exponent takes the place of input1's exponent, since input1
            // is read through the 1/x LUT.
            if (input0.getMl().size()>1) {
                addToVectorExp = lutExpOut - ofmapExp;
                maxIfmapExp0 = 0;
            }
            return (maxIfmapExp0 + lutExpOut - ofmapExp);
        }
        else
            return 0;
    }

    /**
     * Aligns both inputs to the larger maximum exponent. The larger side gets shift 0 and the
     * other gets min minus max: exponents 5 and 3 give input0Shift 0 and input1Shift -2. Equal
     * exponents give 0 for both.
     */
    private void setInputShift(FlnInfoFxp flnInfoFxp, TensorDescFlp input0, TensorDescFlp input1) {
        int maxIfmapExp0 = Arrays.stream(input0.getExp()).max().getAsInt();
        int maxIfmapExp1 = Arrays.stream(input1.getExp()).max().getAsInt();
        int maxIfmapExp = Math.max(maxIfmapExp0, maxIfmapExp1);
        int minIfmapExp = Math.min(maxIfmapExp0, maxIfmapExp1);
        int shift = minIfmapExp-maxIfmapExp;
        flnInfoFxp.setParam(input0ShiftName, maxIfmapExp0>=maxIfmapExp1 ? 0 : shift);
        flnInfoFxp.setParam(input1ShiftName, maxIfmapExp1>=maxIfmapExp0 ? 0 : shift);
        if (flnInfoLogicPtr.getParam(binaryOpTypeName).val.equals("Add") ||
                flnInfoLogicPtr.getParam(binaryOpTypeName).val.equals("Sub") ||
                flnInfoLogicPtr.getParam(binaryOpTypeName).val.equals("Min") ||
                flnInfoLogicPtr.getParam(binaryOpTypeName).val.equals("Max")) {
            // A vector-ml input does not use the port shift; its per-element exponents are offset
            // by -maxIfmapExp through addToVectorExp instead.
            if (input0.getMl().size()>1) {
                addToVectorExp = -maxIfmapExp;
                flnInfoFxp.setParam(input0ShiftName, 0);
            }
            else if (input1.getMl().size()>1) {
                addToVectorExp = -maxIfmapExp;
                flnInfoFxp.setParam(input1ShiftName, 0);
            }
        }
        else if (flnInfoLogicPtr.getParam(binaryOpTypeName).val.equals("Equal")){
            // For Equal with a vector-ml input, both ports are shifted by the scalar input's first
            // exponent minus the max, and the vector input's exponents are offset by minus that
            // scalar exponent.
            if (input0.getMl().size()>1) {
                addToVectorExp = -input1.getExp()[0];
                int initShift = input1.getExp()[0] - maxIfmapExp;
                flnInfoFxp.setParam(input0ShiftName, initShift);
                flnInfoFxp.setParam(input1ShiftName, initShift);
            }
            else if (input1.getMl().size()>1) {
                addToVectorExp = -input0.getExp()[0];
                int initShift = input0.getExp()[0] - maxIfmapExp;
                flnInfoFxp.setParam(input0ShiftName, initShift);
                flnInfoFxp.setParam(input1ShiftName, initShift);
            }
        }
    }

    private void setSimdBroadcast(FlnInfoFxp flnInfoFxpPtr, TensorDescFlp input0, TensorDescFlp input1) {
        int simdBroadcastIndicator = 0;
        // 1 means input0's physical SIMD dimension is 1, 2 means only input1's is, and 0 means
        // neither; input0 is checked first.
        if (FlnInfoFxp.getPhySimdDim(input0) == 1)
            simdBroadcastIndicator = 1;
        else if (FlnInfoFxp.getPhySimdDim(input1) == 1)
            simdBroadcastIndicator = 2;
        flnInfoFxpPtr.setParam(simdBroadcastIndicatorName, simdBroadcastIndicator);
        // Input0's unsigned flag is used only for indicator 1; for both 2 and 0 the flag comes
        // from input1.
        flnInfoFxpPtr.setParam(simdBroadcastInputUnsignedName, simdBroadcastIndicator == 1 ? input0.getUnsigned() : input1.getUnsigned());
    }

    /**
     * A one-element const against a multi-element output is broadcast as a scalar. Otherwise a
     * vector-ml const keeps its per-element exponents, and a scalar-ml const is requantized to one
     * exponent.
     */
    public ConstInfo transformConst(TensorFlp constFlp, TensorDescFlp ofmapDescFlp, boolean isVectorML) throws RuntimeException {
        Shape outputShape = new Shape(ofmapDescFlp.getShape());
        if (constFlp.getData().length == 1 && outputShape.getTotalSize() > 1)
            return transformConstScalar(constFlp, ofmapDescFlp);
        else if (isVectorML)// args0: vector ml
            return transformConstFloatVector(constFlp);
        else
            return transformConstVector(constFlp);
    }

    /**
     * Quantizes the single value as floor(v / ml * 2^(nBits - signBit)) and clamps it only from
     * above. For 8-bit signed with ml 4, the value 1.5 gives floor(1.5/4*128) = 48, while 4 gives
     * 128, clamped to 127. The width comes from the output descriptor and the ml from the const.
     */
    public ConstInfo transformConstScalar(TensorFlp constFlp, TensorDescFlp ofmapDescFlp) throws RuntimeException { // scalar to vector
        int simdIdx = ofmapDescFlp.getSimdAxis();
        int inputNbits = ofmapDescFlp.getNBits();
        int simd = 256/inputNbits;
        int inputNofDim = ofmapDescFlp.getShape().size();
        double outputMl = constFlp.getDesc().getMl().get(0);
        int inputExp = (int) Calc.log2(outputMl);
        int unsignedFact = (constFlp.getDesc().getUnsigned()) ? 0 : 1;
        int constValNewExp = (int) Math.floor(constFlp.getData()[0] / outputMl * (Math.pow(2, inputNbits-unsignedFact)));
        int maxVal = (int) (Math.pow(2, inputNbits-unsignedFact) - 1);
        if (constValNewExp > maxVal )
            constValNewExp = maxVal;
        // Etensor
        List<Integer> constDims = new ArrayList<>(Calc.getConstList(inputNofDim, 1));
        // Puts a leading dimension of simd lanes in front of the all-ones dimensions, so the value
        // is repeated across one SIMD vector. The descriptor's SIMD index below is shifted by one
        // to match.
        constDims.add(0, simd);
        Shape constShape = new Shape(constDims);
        Etensor  constEtensor = Etensor.getConst(constShape, constValNewExp, inputNbits, constShape, inputExp);
        EtensorDescriptor constDesc = Services.createDescriptor(constEtensor, constFlp.getDesc().getStaticAddr(), EtensorType.FLP_VIRTUAL, simdIdx+1);
        return new ConstInfo(constDesc, constEtensor);
    }

    /**
     * Requantizes every element against the const's largest ml, so all elements share one exponent
     * of log2 of that ml. It then pads the SIMD axis and converts it to SIMD layout with
     * scalar2simd.
     */
    public ConstInfo transformConstVector(TensorFlp constFlp) throws RuntimeException {
        Etensor etensor0 = Services.tensorFlpToEtensor(constFlp, true);
        int nofElements = etensor0.getMant().getTotalSize();
        int[] constMantNewData = new int[nofElements];
        int simdIdx = FlnInfoFxp.getPhySimdIndex(constFlp.getDesc());
        int inputNbits = constFlp.getDesc().getNBits();
        int paddingForSimd = Services.getPadRequired(etensor0.getMant().getShape().getDimSizes(simdIdx), 256/inputNbits);
        // calculate new mantissa
        double outputMl = constFlp.getDesc().getMl().get(0);
        // Takes the max over the whole ml list, so no element overflows the shared scale beyond
        // the clamp below.
        for (int k=1; k<constFlp.getDesc().getMl().size(); k++) outputMl = Math.max(outputMl, constFlp.getDesc().getMl().get(k));
        int unsignedFact = (constFlp.getDesc().getUnsigned()) ? 0 : 1;
        int inputExp = (int) Calc.log2(outputMl);
        int maxVal = (int) (Math.pow(2, inputNbits-unsignedFact) - 1);
        double[] floatData = etensor0.getFloatData();
        for (int idx=0; idx<nofElements; idx++) {
            // Uses the same formula and upper clamp as transformConstScalar.
            int curConstVal = (int) Math.floor(floatData[idx] / outputMl * (Math.pow(2, inputNbits-unsignedFact)));
            if (curConstVal > maxVal )
                curConstVal = maxVal;
            constMantNewData[idx]= curConstVal;
        }
        // set new exponent to be max
        int[] newExpShape = new int[etensor0.getMant().getShape().getNumOfDim()];
        // Builds an exponent tensor of all-ones shape, holding the single shared exponent for
        // every element.
        Arrays.fill(newExpShape, 1);
        int[] newExpData = new int[1]; newExpData[0] = (int) Calc.log2(outputMl);
        // set SIMD Etensor
        Tensor newMantTensor = new Tensor(etensor0.getMant().getShape(), constMantNewData, inputNbits); // TODO: verify nbits
        Tensor newExpTensor = new Tensor(new Shape(newExpShape), newExpData, newMantTensor.getNofBits());
        Etensor  etensor1 = new Etensor(newMantTensor, newExpTensor);
        Etensor  etensor2 = Etensor.padding(etensor1, simdIdx, 0,paddingForSimd, 0, inputExp, false);
        Etensor etensor3  = Etensor.scalar2simd(etensor2, simdIdx);
        // The unsigned flag is copied onto both the tensor and its descriptor.
        if (etensor0.getMant().isUnsigned()) etensor3.getMant().setUnsigned(true);
        EtensorDescriptor constDesc = Services.createDescriptor(etensor3, constFlp.getDesc().getStaticAddr(), EtensorType.FLP_VIRTUAL, simdIdx+1);
        if (etensor0.getMant().isUnsigned()) constDesc.getMant().setUnsigned(true);
        return new ConstInfo(constDesc, etensor3);
    }

    /**
     * Keeps the mantissas and only shifts each per-element exponent by addToVectorExp, so
     * setParams must already have set that field. The result is marked FLP_MEMORY, unlike the
     * virtual consts.
     */
    public ConstInfo transformConstFloatVector(TensorFlp constFlp) throws RuntimeException {
        Etensor etensor0 = Services.tensorFlpToEtensor(constFlp, true);
        int simdIdx = FlnInfoFxp.getPhySimdIndex(constFlp.getDesc());
        int inputNbits = constFlp.getDesc().getNBits();
        int paddingForSimd = Services.getPadRequired(etensor0.getMant().getShape().getDimSizes(simdIdx), 256/inputNbits);
        // calculate new exponent
        int[] newExpValues = Calc.vecAdd(etensor0.getExp().getData(), addToVectorExp);
        Tensor newExpTensor = new Tensor(etensor0.getExp().getShape(),newExpValues, etensor0.getExp().getNofBits());
        Etensor  etensor1 = new Etensor(etensor0.getMant(), newExpTensor);
        Etensor  etensor2 = Etensor.padding(etensor1, simdIdx, 0,paddingForSimd, 0, 0, true);
        Etensor etensor3  = Etensor.scalar2simd(etensor2, simdIdx);
        if (etensor0.getMant().isUnsigned()) etensor3.getMant().setUnsigned(true);
        EtensorDescriptor constDesc = Services.createDescriptor(etensor3, constFlp.getDesc().getStaticAddr(), EtensorType.FLP_MEMORY, simdIdx+1);
        if (etensor0.getMant().isUnsigned()) constDesc.getMant().setUnsigned(true);
        return new ConstInfo(constDesc, etensor3);
    }

    public Tuple2<EtensorDescriptor, Tensor> transformIfmapExpVector(FlnInfoFxp flnInfoFxp, TensorDescFlp descFlp, TensorDescFlp outDesc) throws RuntimeException {
        // set ml to the shape of output
        TensorDescFlp desc = new TensorDescFlp(descFlp);
        // A one-element shape [1] is widened to the output's rank as all ones, with the output's
        // axis list and SIMD axis and zero padding, so it broadcasts against the output.
        if (desc.getShape().size()==1 && desc.getShape().get(0)==1) {
            // treat exceptions. one-element vector, scalar ML
            int outNofDims = outDesc.getShape().size();
            desc.setShape(Calc.getConstList(outNofDims,1));
            desc.setAxisList(outDesc.getAxisList());
            desc.setSimdAxis(outDesc.getSimdAxis());
            desc.setPrePad(Calc.getConstList(outNofDims,0));
            desc.setPostPad(Calc.getConstList(outNofDims,0));
        }
        Tuple2<EtensorDescriptor, Tensor> transformIfmap = FlnInfoFxp.transformDescUseSerInfo(desc, true);
        // move to L2
        int[] data = transformIfmap.second.getData();
        // Extra L2 vectors needed for the exponents are the total exponent count divided by lanes
        // per vector: 64 exponents at 8 bits give 64/32 = 2, and Div adds 16.
        int numOfExtraVecReqForMl = (transformIfmap.second.getShape().getTotalSize())/(256/descFlp.getNBits());
        if (flnInfoLogicPtr.getParam(binaryOpTypeName).getString().equals("Div"))
            numOfExtraVecReqForMl+=16;
        ExtraMemoryHandleL2P extraMemoryHandleL2P = new ExtraMemoryHandleL2P(flnInfoLogicPtr, outputName, numOfExtraVecReqForMl);
        extraMemoryHandleL2P.setMem(flnInfoFxp);
        int base = extraMemoryHandleL2P.getExtraStaticAddr();
        transformIfmap.first.exp.setBase(base/32);
        transformIfmap.first.exp.setMemBankName(MemBankNames.L2);
        // shift the exponents by addToVectorExp
        Tensor exp  = transformIfmap.second;
        // Offsets each exponent by addToVectorExp, which setParams has already set.
        data = Calc.vecAdd(data, addToVectorExp);
        Tensor expTensor = new Tensor(exp.getShape(), data, exp.getNofBits(), exp.isUnsigned());
        transformIfmap.first.setType(EtensorType.FLP_MEMORY);
        return new Tuple2<>(transformIfmap.first, expTensor);
    }

    /**
     * Applies the same broadcast widening as transformIfmapExpVector but keeps the exponents where
     * transformDescUseSerInfo places them.
     */
    public Tuple2<EtensorDescriptor, Tensor> transformIfmap(TensorDescFlp descFlp, TensorDescFlp outDesc) throws RuntimeException  {
        // set ml to the shape of output
        TensorDescFlp desc = new TensorDescFlp(descFlp);
        if (desc.getShape().size()==1 && desc.getShape().get(0)==1) {
            int outNofDims = outDesc.getShape().size();
            desc.setShape(Calc.getConstList(outNofDims,1));
            desc.setAxisList(outDesc.getAxisList());
            desc.setSimdAxis(outDesc.getSimdAxis());
            desc.setPrePad(Calc.getConstList(outNofDims,0));
            desc.setPostPad(Calc.getConstList(outNofDims,0));
        }
        return FlnInfoFxp.transformDescUseSerInfo(desc);
    }

    protected void transformDiv(FlnInfoFxp flnInfoFxp, TensorDescFlp input1) {
        /** if input1 is vector ml and const - its data is transformed and the node type is changed from DIV to MUL:
         * for non-zero values in input1:
         * new data = 1/old data
         * for 0 in input1:
         * new data = ml(output) / (ml(input0)/256), and the ml index is excluded from maxExp
         * in both cases the new ml is set to be the first 2 power not smaller than |new data|,
         * and the data is quantized to that ml.
         * if input1 is vector ml and not const, it is illegal since the div changes every run
         * otherwise, a 1/x lut is created for the DIV layer
         * **/
        if (input1.getMl().size()>1 && input1.getConstFlag()) {
            // Changing the op type makes the later checks in setParams, setInputs and
            // getOutputShift treat this node as Mul.
            flnInfoLogicPtr.setParam("binaryOpType", "Mul");
            double[] data = flnInfoLogicPtr.getConst(input1Name).getData();
            List<Double> mlList = flnInfoLogicPtr.getConst(input1Name).getMl();
            boolean unsigned = input1.getUnsigned();
            // B is the quantization range: 2^nBits when unsigned and 2^(nBits-1) when signed, so a
            // signed 8-bit input gives 128.
            int B = (int) Math.pow(2, unsigned ? input1.getNBits() : input1.getNBits() - 1);
            List<Integer> seenMlIndex = new ArrayList<>();
            for (int i=0; i<data.length; i++) {
                // Several elements can share one ml index. For a shared index, the first element
                // sets the ml and later elements can only raise it to their own larger power of
                // two.
                int mlIndex = input1.getMlArrayIndex(i);
                double value;
                if (data[i]!=0)
                    value = 1.0/data[i];
                else {
                    double flpValueOf1InMlInput0 = (1.0/256) * flnInfoLogicPtr.getInput(input0Name).getMl(0);
                    value = flnInfoLogicPtr.getOutput(outputName).getMl(0) /  flpValueOf1InMlInput0;
                    allZeroMlIndex.add(mlIndex);
                }
                // The smallest power of two not below |value|: 0.3 has log2 of about -1.74, so its
                // ceiling is -1 and ml is 0.5; -3 gives ml 4.
                double ml = Math.pow(2, Math.ceil(Calc.log2(Math.abs(value))));
                if (seenMlIndex.contains(mlIndex))
                    ml = Math.max(ml, mlList.get(mlIndex));
                else
                    seenMlIndex.add(mlIndex);
                mlList.set(mlIndex, ml);
                data[i] = value;
            }
            // A second pass is needed because each ml is final only after every element sharing
            // its index has been seen.
            for (int i=0; i<data.length; i++) {
                double ml = mlList.get(input1.getMlArrayIndex(i));
                double value = data[i];
                // Example: value 0.3 with ml 0.5 and B 128 gives round(76.8) = 77, which is stored
                // back as 77*0.5/128 = 0.30078125.
                value = (int) Math.round(B * value/ml); // need to divide by ml to get values of range +-1 and add rounding
                // Clamps to [-B, B-1] when signed, or to [0, B-1] when unsigned.
                value = Math.max(value, unsigned ? 0 : -B);
                value = Math.min(value, B-1);
                data[i] = value * ml / B;

            }
        }
        else if (input1.getMl().size()>1 && !input1.getConstFlag())
            TestOptions.getInstance().assertion(false, "Warning, div with vector ml, that is not const, is not allowed");
        else { /* simd scalar ml -> create real lut - check if enough mem */
            // Reserves 16 extra vectors for the LUT, the same count transformIfmapExpVector adds
            // for Div.
            ExtraMemoryHandleL2P extraMemoryHandleL2P = new ExtraMemoryHandleL2P(flnInfoLogicPtr, outputName, 16);
            extraMemoryHandleL2P.setMem(flnInfoFxp);
            double in1ML = input1.getMl().get(0);
            // The second argument is 2/(0.5*ml), that is 4/ml; an input ml of 2 gives 2.
            nlLut lut = new OneDivXLUT(in1ML,2.0/(0.5*in1ML));
            // getOutputShift reads this later to replace input1's exponent.
            lutExpOut = lut.getExpOut();
            flnInfoFxp.setConst(lutName, Services.createDynamicSizeLut(lut,flnInfoFxp.getExtraStaticAddr()));
        }
    }

    /**
     * Limits the high ReLU threshold to reluInML: a threshold of 6 with reluInML 4 becomes 4.
     */
    private void transformReluTh(FlnInfoFxp flnInfoFxp) {
        double reluThHigh = flnInfoLogicPtr.getParam(reluThHighName).getDouble();
        double reluInML = flnInfoLogicPtr.getParam("reluInML").getDouble();
        flnInfoFxp.setParam(reluThHighName, Math.min(reluInML, reluThHigh));
    }
}
