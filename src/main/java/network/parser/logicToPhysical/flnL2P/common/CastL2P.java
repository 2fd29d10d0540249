package network.parser.logicToPhysical.flnL2P.common;

import const_names.flns.CastNames;

import dsp.common.EtensorDescriptor;
import dsp.common.FixedPoint;
import dsp.common.Param;
import dsp.common.Tensor;
import dsp.common.Tuple2;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.logic.FlnInfoLogic;

import network.parser.general.ConstInfo;
import network.parser.general.FlnInfoFxp;
import network.parser.logicToPhysical.FlnLogic2Phy;

/**
 * Church the logical Cast and enhance with physical details for converting to elf and hw code
 */
public class CastL2P implements FlnLogic2Phy {
    public static final String ifmapName = CastNames.INSTANCE.getInputName();
    public static final String ofmapName = CastNames.INSTANCE.getOutputName();
    public static final String expinName = "expin";
    public static final String expOutName = "expout";
    public static final String outputUnsignedName = "outputUnsigned";
    public static final String vectorExp = "vectorExp";
    public static final String castThHighName = "castThHighName";
    public static final String castThLowName = "castThLowName";

    protected FlnInfoLogic flnInfoLogicPtr;

    /**
     * Transform the input logical FLN to a physical one
     * Writes the hw related information that is necessary for elf, binary and verilog generation.
     *
     * @param flnLogicInfo Logical information for FLN (input, output, parameters and the FLN type)
     * @return FlnInfoFxp Physical information for FLN (input, output, parameters and the FLN type)
     */
    @Override
    public FlnInfoFxp exec(FlnInfoLogic flnLogicInfo) {
        // The pointer is kept in a field because the set and transform methods read it, so they
        // are only valid after exec has stored it.
        flnInfoLogicPtr = flnLogicInfo;

        //Init physical FLN info block
        FlnInfoFxp flnInfoFxpPtr = new FlnInfoFxp(flnLogicInfo.getFlnType(), flnLogicInfo.getFlnId());

        // Set outputs and inputs
        setInputs(flnInfoFxpPtr);
        // Outputs must be set before setParams, which reads the physical output descriptor for
        // signedness and SIMD layout.
        setOutputs(flnInfoFxpPtr);

        setParams(flnInfoFxpPtr);

        return flnInfoFxpPtr;
    }

    /**
     * Set physical outputs to the FlnInfoFxp according to the fln logic ofmap
     * Here the logical tensor is received and transformed to physical tensor.
     *
     * @param flnInfoFxpPtr the fln physical information.
     */
    public void setOutputs(FlnInfoFxp flnInfoFxpPtr) {
        flnInfoFxpPtr.setOutput(ofmapName, transformOfmap());
    }

    /**
     * Set physical inputs to the FlnInfoFxp according to the fln logic ifmap
     * Here the logical tensor is received and transformed to physical tensor.
     *
     * @param flnInfoFxpPtr the fln physical information.
     */
    public void setInputs(FlnInfoFxp flnInfoFxpPtr) {
        TensorDescFlp descFlp = flnInfoLogicPtr.getConstOrInputDesc(ifmapName);
        // A constant and a real input share the same name; the const flag on the logical
        // descriptor decides whether it is registered as an input or as a const.
        if (!descFlp.getConstFlag())
            flnInfoFxpPtr.setInput(ifmapName, transformIfmap());
        else
            flnInfoFxpPtr.setConst(ifmapName, transformConst());
    }


    /**
     * Set the parameter map to the FlnInfoFxp according to the FlnInfoLogic parameters.
     * Some of the parameters are given as input (see class).
     * Here the parameters are manipulated and transformed to the physical fln parameters
     * The parameters values can be used in some hw created flns which are directly invoked from the xml.
     *
     * @param flnInfoFxpPtr the fln physical information.
     */
    public void setParams(FlnInfoFxp flnInfoFxpPtr) {

        TensorDescFlp inDescFlp = flnInfoLogicPtr.getConstOrInputDesc(ifmapName);
        TensorDescFlp outDescFlp = flnInfoLogicPtr.getOutput(ofmapName);
        // This is the descriptor built by setOutputs, so this method depends on setOutputs having
        // run first.
        EtensorDescriptor outDescFxp = flnInfoFxpPtr.getOutput(ofmapName);

        // Only the first entry of each exponent array is used.
        int inExp = inDescFlp.getExp()[0];
        int outExp = outDescFlp.getExp()[0];
        boolean outputUnsigned = outDescFxp.getMant().getUnsigned();
        // simdOutIdx is the physical SIMD axis, simdOutPhySize is the size of that axis, and
        // simdOutSize is the SIMD width from getSimd.
        int simdIdx = outDescFxp.getMant().getSimdIdx();
        int outputSimdSize = outDescFxp.getMant().getDimSize(simdIdx);
        int outSimdSize = outDescFxp.getMant().getSimd();

        // Output params
        flnInfoFxpPtr.setParam(expinName, inExp);
        flnInfoFxpPtr.setParam(expOutName, outExp);
        flnInfoFxpPtr.setParam(outputUnsignedName, new Param(outputUnsigned));
        flnInfoFxpPtr.setParam("simdOutIdx", simdIdx);
        flnInfoFxpPtr.setParam("simdOutPhySize", outputSimdSize);
        flnInfoFxpPtr.setParam("simdOutSize", outSimdSize);

        /* More local calculation for desc.ml usage */
        double mlSizeOut = outDescFlp.getMl(1);
        // The bit width is taken from the input descriptor, but it is used to encode the
        // thresholds against the output range mlSizeOut.
        int numOfBits = inDescFlp.getNBits();
        double lowThrDouble = flnInfoLogicPtr.getParam(castThLowName).getDouble();
        double highThrDouble = flnInfoLogicPtr.getParam(castThHighName).getDouble();
        // Clamp the thresholds to the output range
        if ((outputUnsigned) || (lowThrDouble > 0)) {
            lowThrDouble = 0.0;
        } else {
            if (lowThrDouble < (-1 * mlSizeOut)) {// No need for taking the ml since it must be positive already (if unsign)
                lowThrDouble = (-1 * mlSizeOut);
            }
        }

        if (highThrDouble < 0) {// No need for taking the ml since it must be positive already (if unsign)
            highThrDouble = 0.0;
        } else {
            if (highThrDouble > mlSizeOut) {
                highThrDouble = mlSizeOut;
            }
        }

        // lowThrDouble <= val <= highThrDouble
        int thLow = FixedPoint.float2fxp(lowThrDouble, mlSizeOut, numOfBits, outputUnsigned);
        int thHigh = FixedPoint.float2fxp(highThrDouble, mlSizeOut, numOfBits, outputUnsigned);

        // These keys match the logical parameters, and the float values are replaced here by
        // fixed-point ints.
        flnInfoFxpPtr.setParam(castThLowName, thLow);
        flnInfoFxpPtr.setParam(castThHighName, thHigh);
        // True when the input carries more than one ml value.
        flnInfoFxpPtr.setParam(vectorExp, inDescFlp.getMl().size() > 1);
    }


    /*****************************************************Tensors*****************************************/
    /**
     * Transform the fln logic ifmap tensor to a physical information.
     * Here the simd axis is considered.
     * First checked whether the input tensor is in parallel, if so then the simd axis will be the logical input simd.
     * If not, then Max simd will be applied and the simd axis will be the fastest axis according to the architecture.
     *
     * @return the EtensorDescriptor (description of the new fln physical input) and Tensor (physical one) of the logical ifmap.
     * @throws RuntimeException If input is not in parallel, then it uses the serial method which is not yet ready.
     */
    private Tuple2<EtensorDescriptor, Tensor> transformIfmap() throws RuntimeException {
        TensorDescFlp descFlp = flnInfoLogicPtr.getInput(ifmapName);
        // This reads getInput rather than getConstOrInputDesc, and it is only reached when the
        // const flag is false.
        boolean vectorMl = descFlp.getMl().size() > 1;
        return FlnInfoFxp.transformDescUseSerInfo(descFlp, vectorMl);
    }


    /**
     * Transform the fln logic const tensor to a physical information.
     * Here the simd axis is considered.
     * First checked whether the const tensor is in parallel, if so then the simd axis will be the logical const simd.
     * If not, then Max simd will be applied and the simd axis will be the fastest axis according to the architecture.
     *
     * @return the EtensorDescriptor (description of the new fln physical const) and Tensor (physical one) of the logical const.
     * @throws RuntimeException If input is not in parallel, then it uses the serial method which is not yet ready.
     */
    private ConstInfo transformConst() throws RuntimeException {
        TensorFlp tensorFlp = flnInfoLogicPtr.getConst(ifmapName);

        boolean isVectorMl = tensorFlp.getDesc().getMl().size()>1;
        return FlnInfoFxp.transformTensorFlpToConstInfo(tensorFlp, false, isVectorMl);
    }

    /**
     * Transform the fln logic ofmap tensor to a physical information.
     * Here the simd axis is considered.
     * First checked whether the output tensor is in parallel, if so then the simd axis will be the logical output simd.
     * So, if the output is transposed, a parallel transpose should exist.
     * If not, then Max simd will be applied and the simd axis will be the fastest axis according to the architecture.
     *
     * @return the EtensorDescriptor (description of the new fln physical output) of the logical ofmap.
     * @throws RuntimeException If output is not in parallel, then it uses the serial method which is not yet ready.
     */
    private EtensorDescriptor transformOfmap() throws RuntimeException {
        TensorDescFlp descFlp = flnInfoLogicPtr.getOutput(ofmapName);
        boolean vectorMl = descFlp.getMl().size() > 1;
        // Only the descriptor is kept; the tensor half of the pair is dropped.
        return FlnInfoFxp.transformDescUseSerInfo(descFlp, vectorMl).first;
    }

}
