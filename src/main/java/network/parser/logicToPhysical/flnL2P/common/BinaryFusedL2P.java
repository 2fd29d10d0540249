package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.BinaryFusedNames;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.Tuple2;
import dsp.common.enums.EtensorType;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.FlnInfoFxp;
import network.parser.general.Services;
import network.parser.logicToPhysical.FlnLogic2Phy;

public class BinaryFusedL2P implements FlnLogic2Phy {

    // Constants
    public static final String input0Name = BinaryFusedNames.INSTANCE.getInput0Name();
    public static final String input1Name = BinaryFusedNames.INSTANCE.getInput1Name();
    public static final String input2Name = BinaryFusedNames.INSTANCE.getInput2Name();
    public static final String outputName = BinaryFusedNames.INSTANCE.getOutputName();

    // Params
    public static final String binaryFusedTypeName = "binaryFusedTypeName";
    public static final String constFlagAlphaName = "constFlagAlpha";
    public static final String constFlagBetaName = "constFlagBeta";
    public static final String outputShiftName = "outputShift";
    public static final String outputUnsignedName = "outputUnsigned";
    public static final String fullBroadcastInput1Name = "fullBroadcastInput1";
    public static final String fullBroadcastInput2Name = "fullBroadcastInput2";
    public static final String fullBroadcastOutputUnsigned1Name = "fullBroadcastOutputUnsigned1";
    public static final String fullBroadcastOutputUnsigned2Name = "fullBroadcastOutputUnsigned2";
    public static final String input0ShiftName = "input0Shift";
    public static final String input1ShiftName = "input1Shift";
    public static final String input2ShiftName = "input2Shift";
    public static final String simdIndexName = "simdIndex";
    public static final String vectorExponentIndicatorOp0Name = "vectorExponentIndicatorOp0";
    public static final String vectorExponentIndicatorOp1Name = "vectorExponentIndicatorOp1";
    public static final String paddingInLastSimdName = "paddingInLastSimd";

    private FlnInfoLogic flnInfoLogicPtr;
    private int addToVectorExp;

    /**
     * Executes logic to physical conversion on logic FLN of type BinaryFused
     */
    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        // setParams must run before setInputs. setInputs reads the const flags stored as params,
        // and the float-vector const path uses addToVectorExp, which is set while computing the
        // shifts.
        flnInfoLogicPtr = flnLogicInfo;

        // initialize an empty FLN physical
        FlnInfoFxp flnInfoFxp = new FlnInfoFxp(FlnType.BinaryFused, flnLogicInfo.getFlnId());

        // set parameters
        setParams(flnInfoFxp);

        // set inputs
        setInputs(flnInfoFxp);

        // set output
        setOutput(flnInfoFxp);

        return flnInfoFxp;
    }

    /**
     * Set BinaryFused params: operation type, flagConst1, flagConst2, shift, output exponent
     *
     * @param flnInfoFxp
     */
    public void setParams(FlnInfoFxp flnInfoFxp) {

        flnInfoFxp.setParam(binaryFusedTypeName, flnInfoLogicPtr.getParam(binaryFusedTypeName));

        // An operand is treated as const exactly when its name is a key in the logic FLN's const
        // map.
        flnInfoFxp.setParam(constFlagAlphaName, flnInfoLogicPtr.getConstMap().containsKey(input1Name));
        flnInfoFxp.setParam(constFlagBetaName, flnInfoLogicPtr.getConstMap().containsKey(input2Name));

        flnInfoFxp.setParam(outputUnsignedName, flnInfoLogicPtr.getOutput(outputName).getUnsigned());

        // set simd index
        flnInfoFxp.setParam(simdIndexName, FlnInfoFxp.getPhySimdIndex(flnInfoLogicPtr.getInput(input0Name)));

        // getConstOrInputDesc gives a descriptor for alpha and beta whether they are consts or
        // live inputs, so the shift and broadcast rules below apply to both.
        TensorDescFlp input0 = flnInfoLogicPtr.getConstOrInputDesc(input0Name);
        TensorDescFlp alpha = flnInfoLogicPtr.getConstOrInputDesc(input1Name);
        TensorDescFlp beta = flnInfoLogicPtr.getConstOrInputDesc(input2Name);

        // Determine shift
        setInputShift(flnInfoFxp, alpha, beta);

        // outputShift
        flnInfoFxp.setParam(outputShiftName, getOutputShift(input0, alpha));

        // set fullBroadcast
        setFullBroadcast(flnInfoFxp, alpha, beta);

        // padding required in the last simd
        int logicDimSizeOfSimd = input0.getShape().get(input0.getSimdAxis());
        int nofBits = input0.getNBits();
        // 256 / nofBits is the number of lanes in one simd, for example 32 for 8-bit data.
        int paddingInLastSimd = Services.getPadRequired(logicDimSizeOfSimd, 256 / nofBits);

        flnInfoFxp.setParam(paddingInLastSimdName, paddingInLastSimd);
    }

    /**
     * Sets a single input, either as an actual tensor or as a const
     */
    private void setSingleInput(FlnInfoFxp flnInfoFxp, boolean isInputConst, String inputName, Boolean isVectorML) {
        TensorDescFlp outDesc = flnInfoLogicPtr.getOutput(outputName);


        if (!isInputConst) {
            // If the input is not const then set an actual tensor
            TensorDescFlp inputDesc = flnInfoLogicPtr.getInput(inputName);
            // Transform ifmap
            flnInfoFxp.setInput(inputName, transformIfmap(inputDesc, outDesc));
            // set simd index
            flnInfoFxp.setParam(simdIndexName, FlnInfoFxp.getPhySimdIndex(inputDesc));
        } else { // otherwise, set const
            // A const with more than one ml entry takes the float-vector path, which keeps
            // per-element exponents instead of rescaling to one ml.
            isVectorML = isVectorML || flnInfoLogicPtr.getConst(inputName).getMl().size() > 1;
            ConstInfo constInfo = transformConst(flnInfoLogicPtr.getConst(inputName), outDesc, isVectorML);
            flnInfoFxp.setConst(inputName, constInfo);
        }
    }

    /**
     * Set inputs
     *
     * @param flnInfoFxp
     */
    private void setInputs(FlnInfoFxp flnInfoFxp) {
        boolean constFlagAlpha = flnInfoFxp.getParam(constFlagAlphaName).getBoolean();
        boolean constFlagBeta = flnInfoFxp.getParam(constFlagBetaName).getBoolean();

        // Alpha and beta might be const
        TensorDescFlp outDesc = flnInfoLogicPtr.getOutput(outputName);

        TensorDescFlp input0Desc = flnInfoLogicPtr.getInput(input0Name);

        // Transform ifmap
        flnInfoFxp.setInput(input0Name, transformIfmap(input0Desc, outDesc));

        Boolean isVectorML = false;
        setSingleInput(flnInfoFxp, constFlagAlpha, input1Name, isVectorML);
        setSingleInput(flnInfoFxp, constFlagBeta, input2Name, isVectorML);
    }

    /**
     * Set outputs
     *
     * @param flnInfoFxp
     * @throws RuntimeException
     */
    private void setOutput(FlnInfoFxp flnInfoFxp) throws RuntimeException {
        TensorDescFlp outputDesc = flnInfoLogicPtr.getOutput(outputName);
        // first is the physical descriptor element of the transformed pair.
        flnInfoFxp.setOutput(outputName, FlnInfoFxp.transformDescUseSerInfo(outputDesc).first);
    }

    /**
     * Sets the shift of input0 and input1
     *
     * @param flnInfoFxp
     * @param input0     descriptor
     * @param input1     descriptor
     */
    private void setInputShift(FlnInfoFxp flnInfoFxp, TensorDescFlp input0, TensorDescFlp input1) {
        // The descriptors passed here are alpha and beta, not input0. getAsInt throws
        // NoSuchElementException if an exponent array is empty.
        int maxIfmapExp0 = Arrays.stream(input0.getExp()).max().getAsInt();
        int maxIfmapExp1 = Arrays.stream(input1.getExp()).max().getAsInt();
        int maxIfmapExp = Math.max(maxIfmapExp0, maxIfmapExp1);
        int minIfmapExp = Math.min(maxIfmapExp0, maxIfmapExp1);
        // shift is never positive. With max exponents 3 and 5 it is -2; only the operand with
        // exponent 3 gets it and the other gets 0. With equal exponents both get 0.
        int shift = minIfmapExp - maxIfmapExp;

        // Only the input with the smaller exponent is shifted; both exponent indicators are set to 2
        flnInfoFxp.setParam(input0ShiftName, maxIfmapExp0 >= maxIfmapExp1 ? 0 : shift);
        flnInfoFxp.setParam(input1ShiftName, maxIfmapExp1 >= maxIfmapExp0 ? 0 : shift);
        flnInfoFxp.setParam(vectorExponentIndicatorOp0Name, 2);
        flnInfoFxp.setParam(vectorExponentIndicatorOp1Name, 2);

        // Special case for MulAdd vector with different shape
        if (flnInfoLogicPtr.getParam(binaryFusedTypeName).val.equals("MulAdd")) {
            if (input0.getMl().size() > 1) {  // Check input0
                addToVectorExp = -maxIfmapExp;
                flnInfoFxp.setParam(input0ShiftName, 0);
            } else if (input1.getMl().size() > 1) { // Check input1
                addToVectorExp = -maxIfmapExp;
                flnInfoFxp.setParam(input1ShiftName, 0);
            }
        }
    }

    /**
     * Sets fullBroadcast index and his unsigned
     *
     * @param flnInfoFxpPtr
     * @param input0
     * @param input1
     */
    private void setFullBroadcast(FlnInfoFxp flnInfoFxpPtr, TensorDescFlp input0, TensorDescFlp input1) {
        // set default values
        flnInfoFxpPtr.setParam(fullBroadcastInput1Name, 0);
        flnInfoFxpPtr.setParam(fullBroadcastInput2Name, 0);
        flnInfoFxpPtr.setParam(fullBroadcastOutputUnsigned1Name, 0);
        flnInfoFxpPtr.setParam(fullBroadcastOutputUnsigned2Name, 0);

        // An empty shape leaves the product at 1, so it counts as a full broadcast.
        int totalShape1 = 1;
        for (int shapeSize : input0.getShape()) {
            totalShape1 *= shapeSize;
        }

        int totalShape2 = 1;
        for (int shapeSize : input1.getShape()) {
            totalShape2 *= shapeSize;
        }

        boolean fullBroadcast = (totalShape1 == 1 || totalShape2 == 1);

        int fullBroadcastInput = 0;
        // The flag value is 1 for alpha and 2 for beta; 0 means that operand is not fully
        // broadcast.
        if (totalShape1 == 1) {
            flnInfoFxpPtr.setParam(fullBroadcastOutputUnsigned1Name, input0.getUnsigned());
            flnInfoFxpPtr.setParam(fullBroadcastInput1Name, 1);
        }

        if (totalShape2 == 1) {
            flnInfoFxpPtr.setParam(fullBroadcastOutputUnsigned2Name, input1.getUnsigned());
            flnInfoFxpPtr.setParam(fullBroadcastInput2Name, 2);
        }
    }

    /**
     * Determines the shift in the Output
     *
     * @param input0 descriptor
     * @param input1 descriptor
     * @return shift
     */
    private int getOutputShift(TensorDescFlp input0, TensorDescFlp input1) {

        int maxIfmapExp0 = Arrays.stream(input0.getExp()).max().getAsInt();
        int maxIfmapExp1 = Arrays.stream(input1.getExp()).max().getAsInt();
        int maxIfmapExp = Math.max(maxIfmapExp0, maxIfmapExp1);

        // In case where there is a vector attached a different shift is needed.
        if (flnInfoLogicPtr.getParam(binaryFusedTypeName).val.equals("MulAdd")) {
            if (input0.getMl().size() > 1) { // Vector is input0
                addToVectorExp = -maxIfmapExp;
                maxIfmapExp0 = 0;
            } else if (input1.getMl().size() > 1) { // Vector is input1
                addToVectorExp = -maxIfmapExp;
                maxIfmapExp1 = 0;
            }

            return 0;
        }

        return 0;
    }


    /**
     * Change const representation from flp to fxp (Tensor)
     *
     * @param constFlp      const tensor
     * @param ofmapDescFlp  output ifmapDescFlp
     * @param isVectorML
     */
    public ConstInfo transformConst(TensorFlp constFlp, TensorDescFlp ofmapDescFlp, boolean isVectorML) throws RuntimeException {

        Shape outputShape = new Shape(ofmapDescFlp.getShape());

        // The scalar path is taken only when the output has more than one element. A one-element
        // const feeding a one-element output goes through a vector path instead.
        if (constFlp.getData().length == 1 && outputShape.getTotalSize() > 1) {
            return transformConstScalar(constFlp, ofmapDescFlp);
        } else {
            if (isVectorML) {
                return transformConstFloatVector(constFlp);
            } else {
                return transformConstVector(constFlp);
            }
        }
    }

    /**
     * Change const representation from flp to fxp (Tensor)
     * scale the value by the const's ml
     *
     * @param constFlp      const TensorFlp
     * @param ofmapDescFlp  output descriptor
     */
    public ConstInfo transformConstScalar(TensorFlp constFlp, TensorDescFlp ofmapDescFlp) throws RuntimeException {
        int simdIdx = ofmapDescFlp.getSimdAxis();
        int inputNbits = ofmapDescFlp.getNBits();
        int simd = 256 / inputNbits;
        int inputNofDim = ofmapDescFlp.getShape().size();

        double outputMl = constFlp.getDesc().getMl().get(0);
        // The (int) cast truncates the log2 of the ml toward zero.
        int inputExp = (int) Calc.log2(outputMl);
        // Signed values give up one bit to the sign.
        int unsignedFact = constFlp.getDesc().getUnsigned() ? 0 : 1;
        // The constant is rescaled against its ml into the integer range: data / ml * 2^(nBits -
        // unsignedFact). For example, 8-bit signed with ml 4 and data 3 gives 3 / 4 * 128 = 96.
        int constValNewExp = (int) Math.floor(constFlp.getData()[0] / outputMl * Math.pow(2, inputNbits - unsignedFact));

        // clip the value to fit the range of the simd
        int maxVal = (int) Math.pow(2.0, inputNbits - unsignedFact) - 1;
        if (constValNewExp > maxVal) {
            constValNewExp = maxVal;
        }

        // The const shape is the simd width followed by rank-many ones. For example, an 8-bit
        // output of rank 4 gives [32, 1, 1, 1, 1].
        List<Integer> constDims = new ArrayList<>(Calc.getConstList(inputNofDim, 1));

        // create const tensor with paddings
        constDims.add(0, simd);

        Shape constShape = new Shape(constDims);

        Etensor constEtensor = Etensor.getConst(constShape, constValNewExp, inputNbits, constShape, inputExp);

        // The simd axis is passed as simdIdx + 1 because of the leading simd dimension added
        // above.
        EtensorDescriptor constDesc = Services.createDescriptor(constEtensor,
                constFlp.getDesc().getStaticAddr(), EtensorType.FLP_VIRTUAL, simdIdx + 1);

        return new ConstInfo(constDesc, constEtensor);
    }

    /**
     * Change constVector representation from flp [Dims]with1{Dims} to fxp{Dims}{Dims}
     * scale all members by the const's max ml
     *
     * @param constFlp const tensor
     */
    public ConstInfo transformConstVector(TensorFlp constFlp) throws RuntimeException {

        Etensor etensor0 = Services.tensorFlpToEtensor(constFlp, true);
        int nofElements = etensor0.getMant().getTotalSize();

        int[] constMantNewData = new int[nofElements];

        // Padding for SIMD
        int simdIdx = FlnInfoFxp.getPhySimdIndex(constFlp.getDesc());
        int inputNbits = constFlp.getDesc().getNBits();
        int paddingForSimd = Services.getPadRequired(etensor0.getMant().getShape().getDimSizes(simdIdx), 256 / inputNbits);

        double outputMl = constFlp.getDesc().getMl().get(0);
        // All elements share the largest ml. For example, mls [2, 8] use 8, so the exponent is 3
        // and every mantissa is scaled against 8.
        for (int k = 1; k < constFlp.getDesc().getMl().size(); k++){
            outputMl = Math.max(outputMl, constFlp.getDesc().getMl().get(k));
        }

        int unsignedFact = constFlp.getDesc().getUnsigned() ? 0 : 1;
        int inputExp = (int) Calc.log2(outputMl);
        int maxVal = (int) Math.pow(2.0, inputNbits - unsignedFact) - 1;

        double[] floatData = etensor0.getFloatData();

        for (int idx = 0; idx < nofElements; idx++) {
            int curConstVal = (int) Math.floor(floatData[idx] / outputMl * Math.pow(2, inputNbits - unsignedFact));

            // clip upper value to fit the range of the simd
            if (curConstVal > maxVal) {
                curConstVal = maxVal;
            }

            constMantNewData[idx] = curConstVal;
        }

        // turn etensor0.getExp() to a scalar and fill the scalar with exp:
        int[] newExpShape = new int[etensor0.getMant().getShape().getNumOfDim()];
        Arrays.fill(newExpShape, 1);

        int[] newExpData = new int[1];
        newExpData[0] = (int) Calc.log2(outputMl);

        Tensor newMantTensor = new Tensor(etensor0.getMant().getShape(), constMantNewData, inputNbits);
        Tensor newExpTensor = new Tensor(new Shape(newExpShape), newExpData, newMantTensor.getNofBits());
        Etensor etensor1 = new Etensor(newMantTensor, newExpTensor);

        // pad and apply scalar2simd
        Etensor etensor2 = Etensor.padding(etensor1, simdIdx, 0, paddingForSimd, 0, inputExp, false);
        Etensor etensor3 = Etensor.scalar2simd(etensor2, simdIdx);

        // Apply the unsigned flag to both the etensor and its descriptor
        if (etensor0.getMant().isUnsigned()) {
            etensor3.getMant().setUnsigned(true);
        }

        EtensorDescriptor constDesc = Services.createDescriptor(etensor3,
                constFlp.getDesc().getStaticAddr(), EtensorType.FLP_MEMORY, simdIdx + 1);

        if (etensor0.getMant().isUnsigned()) {
            constDesc.getMant().setUnsigned(true);
        }
        return new ConstInfo(constDesc, etensor3);
    }

    /**
     * Change constVector representation from flp [Dims]with1{Dims} to fxp{Dims}{Dims} for vMLs
     *
     * @param constFlp       const tensor
     */
    public ConstInfo transformConstFloatVector(TensorFlp constFlp) throws RuntimeException {

        Etensor etensor0 = Services.tensorFlpToEtensor(constFlp, true);

        // Padding for SIMD
        int simdIdx = FlnInfoFxp.getPhySimdIndex(constFlp.getDesc());
        int inputNbits = constFlp.getDesc().getNBits();
        int paddingForSimd = Services.getPadRequired(etensor0.getMant().getShape().getDimSizes(simdIdx), 256 / inputNbits);

        // addToVectorExp is assigned only on the MulAdd vector-ml path. Otherwise it keeps its
        // last assigned value, which is 0 on a new instance.
        int[] newExpValues = Calc.vecAdd(etensor0.getExp().getData(), addToVectorExp);
        Tensor newExpTensor = new Tensor(etensor0.getExp().getShape(), newExpValues, etensor0.getExp().getNofBits());
        Etensor etensor1 = new Etensor(etensor0.getMant(), newExpTensor);

        // pad and apply scalar2simd
        Etensor etensor2 = Etensor.padding(etensor1, simdIdx, 0, paddingForSimd, 0, 0, true);
        Etensor etensor3 = Etensor.scalar2simd(etensor2, simdIdx);

        // Apply the unsigned flag to both the etensor and its descriptor
        if (etensor0.getMant().isUnsigned()) {
            etensor3.getMant().setUnsigned(true);
        }

        EtensorDescriptor constDesc = Services.createDescriptor(etensor3,
                constFlp.getDesc().getStaticAddr(), EtensorType.FLP_MEMORY, simdIdx + 1);

        if (etensor0.getMant().isUnsigned()) {
            constDesc.getMant().setUnsigned(true);
        }

        return new ConstInfo(constDesc, etensor3);
    }

    /**
     * Change ifmap data structure from actual data to physical shapes
     */
    public Tuple2<EtensorDescriptor, Tensor> transformIfmap(TensorDescFlp descFlp, TensorDescFlp outDesc) throws RuntimeException {
        // The setters below act on this new descriptor object instead of descFlp.
        TensorDescFlp desc = new TensorDescFlp(descFlp);
        // If the shape is scalar broadcast shape to the shapeList size
        if (desc.getShape().size() == 1 && desc.getShape().get(0) == 1) {
            int outNofDims = outDesc.getShape().size();
            desc.setShape(Calc.getConstList(outNofDims, 1));
            // Copy axisSimd, axisList from output
            desc.setAxisList(outDesc.getAxisList());
            desc.setSimdAxis(outDesc.getSimdAxis());
            desc.setPrePad(Calc.getConstList(outNofDims, 0));
            desc.setPostPad(Calc.getConstList(outNofDims, 0));
        }
        return FlnInfoFxp.transformDescUseSerInfo(desc);
    }
}
