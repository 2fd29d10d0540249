/*
 * Converts a logic-level matrix multiply into a fixed-point physical node, using the convolution
 * tensor names so it is described like a convolution. exec stores the logic info and computes the
 * vector sizes of the constants into fields. It reserves one extra-memory block for those
 * constants. It then fills outputs, inputs and constants, scratch, and finally params, reading
 * those fields along the way. Constants sit back to back in that block: dummy bias first, deltaQ
 * info right after it, then the LUT after the deltaQ exponent area. The order of calls inside exec
 * matters because later steps read tensors and constants that earlier steps stored.
 */
package network.parser.logicToPhysical.flnL2P.common;

import evsaTec.advisors.common.Provider;

import const_names.flns.MatrixMulNames;

import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.TensorDescriptor;
import dsp.common.Tuple2;
import dsp.common.enums.EtensorType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.logic.FlnInfoLogic;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.DataType;
import network.parser.general.FlnInfoFxp;
import network.parser.general.Services;
import network.parser.logicToPhysical.ExtraMemoryHandleL2P;
import network.parser.logicToPhysical.FlnLogic2Phy;
import network.parser.logicToPhysical.ScratchHandleL2P;
import network.parser.logicToPhysical.flnL2P.common.services.conv.CoeffMatrixMul;
import network.parser.logicToPhysical.flnL2P.common.services.conv.DeltaQInfoMatrixMul;

import services.lut.ReluLUT;
import services.lut.nlLut;

public class MatrixMulL2P implements FlnLogic2Phy {
    
    /**
     * Input, coeff, output, bias and residual names are shared with ConvQrQL2P, so code that reads
     * a convolution node finds the same keys here.
     */
    public static final String input0Name = ConvQrQL2P.ifmapName;
    public static final String input1Name = ConvQrQL2P.coeffName;
    public static final String outputName = ConvQrQL2P.ofmapName;
    public static final String convDummyBiasName = ConvQrQL2P.biasName;
    public static final String deltaQInfoName = "deltaQInfo";
    public static final String coeffMlPowOf2 = "coeffMlPowOf2";
    public static final String lutName = "lut";
    public static final String resName = ConvQrQL2P.resName;

    protected int coeffExpSizeInVectors;
    private int biasSizeInVectors;
    private int coeffFactorSizeInVectors;
    private int lutSizeInVectors;
    private final int numOf8BitElementsInVector = 32; // 256 / 8;
    private final int maxNumOfConvOutVecCh = 4; // 1024 / 256;
    /**
     * Offset multiplied into the dummy bias mantissa when the advisor asks for unsigned ifmap
     * compensation.
     */
    private final int uint8HalfMl = 128;

    protected FlnInfoLogic flnInfoLogicPtr;

    private ScratchHandleL2P scratchHandleL2P;

    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        flnInfoLogicPtr = flnLogicInfo;
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(flnLogicInfo.getFlnType(), flnLogicInfo.getFlnId());

        // The dummy bias always takes 4 vectors, whatever the output width.
        biasSizeInVectors = maxNumOfConvOutVecCh;
        coeffExpSizeInVectors = getCoeffExpSizeInVectors();
        // The coeff factor is given the same size as the coeff exp, one vector per 32 output
        // columns.
        coeffFactorSizeInVectors = getCoeffExpSizeInVectors();
        lutSizeInVectors = getLutSize();
        /* Allocate extra memory need for current flnInfo for all consts
         * (dummy bias, coeff exp, coeff factor and lut) */
        ExtraMemoryHandleL2P biasExtraMemoryHandleL2P =
                new ExtraMemoryHandleL2P(flnInfoLogicPtr, outputName,
                        biasSizeInVectors + coeffExpSizeInVectors + coeffFactorSizeInVectors +
                                lutSizeInVectors);
        biasExtraMemoryHandleL2P.setMem(flnInfoFxpPtr);
        setOutputs(flnInfoFxpPtr); //setOutputs should be called before setInputs since
        //setInputs reads the output shape for res
        setInputs(flnInfoFxpPtr); //setInputs also transform coeff, which inits coeffExp and
        //coeffMlPowOf2, initializing deltaQinfo and lut
        scratchHandleL2P = new ScratchHandleL2P(flnInfoLogicPtr);
        scratchHandleL2P.setScratch(flnInfoFxpPtr);
        setParams(flnInfoFxpPtr);

        return flnInfoFxpPtr;
    }

    private int getCoeffExpSizeInVectors() {
        TensorDescFlp outputDescFlp = flnInfoLogicPtr.getOutput(MatrixMulNames.INSTANCE.getOutputName());
        List<Integer> outputShape = outputDescFlp.getShape();
        // Dimension 1 of the output plus its padding to 32, divided by 32; if padding rounds up to
        // the next multiple of 32, 70 columns become 96 / 32 = 3 vectors.
        int numOfVec = (outputShape.get(1) + Services.getPadRequired(outputShape.get(1), 32)) / 32;
        return numOfVec;
    }
    /**
     This function initializes a dummy bias of the given size. Its mantissa holds the unsigned ifmap
     compensation when the advisor requires it, otherwise the bias is zeroed out.
     In both cases the exp of the bias is initialized.
     **/
    private ConstInfo createDummyBias(int biasDimSizeInVectors, int dummyBiasByteAddr) {
        TensorDescFlp ifmapDescFlp = flnInfoLogicPtr.getInput(input0Name);
        TensorDescFlp coeffDescFlp = flnInfoLogicPtr.getInput(input1Name);

        // Eight 32-bit values per vector, matching the {8, 1, 1, n} shape used below.
        int[] biasDummyMantData = new int[biasDimSizeInVectors * 8];
        // Input channel count is coeff dimension 0 plus its padding to 32, so the compensation
        // scales with the padded channel count.
        int numOfInChannels = coeffDescFlp.getShape().get(0) +
                Services.getPadRequired(coeffDescFlp.getShape().get(0), numOf8BitElementsInVector);
        // With compensation, every mantissa entry is 128 * 64 * channels; for 64 padded channels
        // that is 524288.
        if (Provider.converterProvider.getMatrixMulAdvisor().addUnsignedIfmapBiasCompensation(ifmapDescFlp.getUnsigned(),
                coeffDescFlp.getUnsigned()))
            Arrays.fill(biasDummyMantData, uint8HalfMl * 64 * numOfInChannels);
        else
            Arrays.fill(biasDummyMantData, 0);
        int[] biasDummyExpData = new int[biasDimSizeInVectors * 8];

        // Each unsigned operand has its exponent lowered by one before the bias exponent is
        // formed.
        int ifmapExp = ifmapDescFlp.getUnsigned() ? ifmapDescFlp.getExp()[0] - 1 :
                ifmapDescFlp.getExp()[0];
        int coeffExp = coeffDescFlp.getUnsigned() ? coeffDescFlp.getExp()[0] - 1 :
                coeffDescFlp.getExp()[0];
        int convOfmapBits = 32;
        // Headroom left in the 32-bit accumulator; with 8-bit ifmap and coeff it is 32 - 8 - 8 + 1
        // = 17, so biasExp = ifmapExp + coeffExp + 17.
        int backoffPsum = convOfmapBits - ifmapDescFlp.getNBits() - coeffDescFlp.getNBits() + 1;
        int biasExp = ifmapExp + coeffExp + backoffPsum;
        Arrays.fill(biasDummyExpData, biasExp);

        Tensor dummyBiasMantTensor = new Tensor(Shape.of(new int[]{8, 1, 1, biasDimSizeInVectors}),
                biasDummyMantData, convOfmapBits);
        Tensor dummyBiasExpTensor = new Tensor(Shape.of(new int[]{8, 1, 1, biasDimSizeInVectors}),
                biasDummyExpData, convOfmapBits);
        Etensor dummyBiasEtensor = new Etensor(dummyBiasMantTensor, dummyBiasExpTensor);
        // The descriptor is placed at the given byte address, which setInputs passes as the start
        // of the extra static block.
        EtensorDescriptor dummyBiasDesc = Services.createDescriptor(dummyBiasEtensor, dummyBiasByteAddr,
                EtensorType.FLP_VIRTUAL, 3);

        return new ConstInfo(dummyBiasDesc, dummyBiasEtensor);
    }

    public void setOutputs(FlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setOutput(outputName, transformOfmap());
    }

    public void setInputs(FlnInfoFxp flnInfoFxpPtr) {
        //--- bias ---//
        ConstInfo dummyBiasConstInfo = createDummyBias(biasSizeInVectors,
                flnInfoFxpPtr.getExtraStaticAddr());
        flnInfoFxpPtr.setConst(convDummyBiasName, dummyBiasConstInfo);

        //--- ifmap ---//
        flnInfoFxpPtr.setInput(input0Name, transformIfmap());

        //--- coeff ---//
        int deltaQinfoByteAddr = flnInfoFxpPtr.getExtraStaticAddr() + biasSizeInVectors * 32;
        // DeltaQ info starts right after the 4 bias vectors, 128 bytes past the extra static
        // address; the first output exponent is shared by the coeff and deltaQ transforms.
        int outExp = flnInfoLogicPtr.getOutput(outputName).getExp()[0];
        CoeffMatrixMul coeffMatrixMul = new CoeffMatrixMul(coeffExpSizeInVectors, 0, 0,
                flnInfoLogicPtr.getInput(input1Name), flnInfoLogicPtr.getInput(input0Name),
                dummyBiasConstInfo.getEtensor(), outExp);
        // The coeffMlPowOf2 param holds the legacy-mode value from the coeff transform.
        flnInfoFxpPtr.setParam(coeffMlPowOf2, coeffMatrixMul.getLegacyMode());
        flnInfoFxpPtr.setInput(input1Name, coeffMatrixMul.coeff);
        // Built from the transformed coeff descriptor, so it must follow CoeffMatrixMul.
        DeltaQInfoMatrixMul deltaQInfo = new DeltaQInfoMatrixMul(
                flnInfoLogicPtr.getInput(input1Name), flnInfoLogicPtr.getInput(input0Name),
                (EtensorDescriptor) coeffMatrixMul.coeff.first, deltaQinfoByteAddr, outExp);
        flnInfoFxpPtr.setConst(deltaQInfoName, deltaQInfo.getDeltaQInfoConstInfo());

        //--- LUT ---//
        double outMl = (Double) flnInfoLogicPtr.getOutput(outputName).getMl().get(0);

        // The ReLU LUT is scaled by the first output multiplier.
        nlLut lut = new ReluLUT(0, 0, outMl);
        // The LUT follows the deltaQ exponent area; base and size are multiplied by 32 bytes per
        // vector, so base 10 with size 3 gives byte 416.
        int lutBaseAddrBytes = 32 * (flnInfoFxpPtr.getConst(deltaQInfoName).getDescriptor()
                .getExp().getBase() + flnInfoFxpPtr.getConst(deltaQInfoName).getDescriptor()
                .getExp().getShape().getTotalSize());
        // A LUT constant is stored in both cases; FLP_NONE marks it unused, which matches
        // getLutSize reserving 0 vectors.
        if(Provider.converterProvider.getMatrixMulAdvisor().reluLutInUse()) //skip if no lut is used
            lut.setEtensorType(EtensorType.FLP_VIRTUAL);
        else
            lut.setEtensorType(EtensorType.FLP_NONE);
        flnInfoFxpPtr.setConst(lutName, Provider.converterProvider.getServicesAdvisor()
                .createLut(lut, lutBaseAddrBytes));

        //--- res ---//
        ArrayList<Integer> descShapeArrList =
                new ArrayList<>(flnInfoFxpPtr.getOutput(outputName).getMant().getShape().getDimSizes());
        // The residual shape is the output mantissa shape prefixed by 32 and 1, so [a, b] becomes
        // [32, 1, a, b]; it is stored as a 16-bit descriptor of type none.
        descShapeArrList.add(0, numOf8BitElementsInVector);
        descShapeArrList.add(1, 1);
        flnInfoFxpPtr.setInput(resName, Services.createNoneDesc(new Shape(descShapeArrList),
                16).descriptor);
    }

    /**
     * Create ifmap descriptor
     */
    private Tuple2<EtensorDescriptor, Tensor> transformIfmap() throws RuntimeException {
        TensorDescFlp descFlp = flnInfoLogicPtr.getInput(MatrixMulNames.INSTANCE.getInputName());
        return transformIfmap(descFlp);
    }

    /**
     * Create ifmap descriptor
     */
    private Tuple2<EtensorDescriptor, Tensor> transformIfmap(TensorDescFlp descFlp)
            throws RuntimeException {
        EtensorDescriptor etensorDescriptor =
                Services.createDescriptor(descFlp, 1, 32, EtensorType.FLP_VIRTUAL, DataType.Dynamic);
        TensorDescriptor expDesc = etensorDescriptor.getExp();
        // The ifmap exponent array is wrapped in a {1, 1, 1} tensor and then repeated to 32 lanes.
        Tensor expTensor =
                new Tensor(Shape.of(new int[]{1, 1, 1}), descFlp.getExp(), expDesc.getBits());
        Tensor expTensorSimd = Tensor.rep(expTensor, Shape.of(new int[]{32, 1, 1}));
        return new Tuple2<>(etensorDescriptor, expTensorSimd);
    }

    /**
     * Create ofmap descriptor
     */
    private EtensorDescriptor transformOfmap() throws RuntimeException {
        TensorDescFlp descFlp = flnInfoLogicPtr.getOutput(MatrixMulNames.INSTANCE.getOutputName());
        // Only the descriptor from the serialization-based transform is kept; its tensor part is
        // dropped.
        return (EtensorDescriptor) FlnInfoFxp.transformDescUseSerInfo(descFlp).first;
    }

    /**
     * One vector when the advisor uses the ReLU LUT, else none; this is added to the extra memory
     * size in exec.
     */
    protected int getLutSize() {
        int lutSize = 0;
        if(Provider.converterProvider.getMatrixMulAdvisor().reluLutInUse())
            lutSize = 1;
        return lutSize;
    }

    private void setParams(FlnInfoFxp flnInfoFxpPtr) {
        //--- activation ---//
        flnInfoFxpPtr.setParam(ConvQrQL2P.nonLinearName, "Relu");
        flnInfoFxpPtr.setParam(ConvQrQL2P.reluThHighName, 0);

        flnInfoFxpPtr.setParam("ifmapExp", flnInfoLogicPtr.getInput(MatrixMulNames.INSTANCE.getInputName()).getExp()[0]);
        flnInfoFxpPtr.setParam("coeffExpVal", flnInfoLogicPtr.getInput(MatrixMulNames.INSTANCE.getInput1Name()).getExp()[0]);
        flnInfoFxpPtr.setParam("ofmapExp", flnInfoLogicPtr.getOutput(MatrixMulNames.INSTANCE.getOutputName()).getExp()[0]);
        // Reads the physical input descriptors, so setParams must run after setInputs.
        flnInfoFxpPtr.setParam("inputUnsigned",
                flnInfoFxpPtr.getInput(MatrixMulNames.INSTANCE.getInputName()).getMant().getUnsigned().booleanValue());
        flnInfoFxpPtr.setParam("coeffUnsigned",
                flnInfoFxpPtr.getInput(MatrixMulNames.INSTANCE.getInput1Name()).getMant().getUnsigned().booleanValue());
        flnInfoFxpPtr.setParam("activationInExp", flnInfoLogicPtr.getOutput(outputName).getExp()[0]);
        // Activation input and output both use the first output exponent.
        flnInfoFxpPtr.setParam("activationOutExp", flnInfoLogicPtr.getOutput(outputName).getExp()[0]);

        flnInfoFxpPtr.setParam("strideH", 1);
        flnInfoFxpPtr.setParam("strideW", 1);
        flnInfoFxpPtr.setParam("zpHTop", 0);
        flnInfoFxpPtr.setParam("zpHLow", 0);
        flnInfoFxpPtr.setParam("zpWLeft", 0);
        flnInfoFxpPtr.setParam("zpWRight", 0);

        flnInfoFxpPtr.setParam("residualExp", 0);
        flnInfoFxpPtr.setParam("addOutputExp", 0);
        flnInfoFxpPtr.setParam("reluOutputExp", 0);
        flnInfoFxpPtr.setParam("convOutputExp", flnInfoLogicPtr.getOutput(outputName).getExp()[0]);
        flnInfoFxpPtr.setParam("resBeforeReluFlag", false);

        // The deltaQ info mantissa data is exposed as the maxCoeffExp list.
        int[] maxCoeffExp = flnInfoFxpPtr.getConst(deltaQInfoName).getEtensor().getMant().getData();
        flnInfoFxpPtr.setParam("maxCoeffExp", Arrays.stream(maxCoeffExp).boxed().toList());
    }
}
