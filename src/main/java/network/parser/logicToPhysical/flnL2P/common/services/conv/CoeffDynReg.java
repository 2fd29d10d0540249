/*
 * Coefficient handler, defaulting to type ConvQReluQ, that builds its deltaQ constant eagerly in
 * the constructor from the coefficient descriptor alone. transformCoeff pairs an 8-bit unsigned
 * coefficient-factor tensor with the coefficients' padded exponents, each laid out 32 lanes wide.
 * It places them at the coefficient tensor's static address, with the exponent block following the
 * mantissa in L2.
 */
package network.parser.logicToPhysical.flnL2P.common.services.conv;

import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.enums.EtensorType;
import dsp.common.enums.FlnType;
import dsp.common.enums.MemBankNames;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;

import java.util.Arrays;
import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.Services;

public class CoeffDynReg extends CoeffBase {
    public CoeffDynReg(TensorDescFlp coefflp, TensorFlp biasInFlp, TensorDescFlp ifmapFlp, int coeffFactorBase, int convOutputExp) {
        this(coefflp, biasInFlp, ifmapFlp, FlnType.ConvQReluQ, coeffFactorBase, convOutputExp);
    }

    /**
     * transformCoeff runs after super, so deltaQInfo is set once construction finishes; coeffFlp
     * stays null because the descriptor constructor of the base is used.
     */
    public CoeffDynReg(TensorDescFlp coefflp, TensorFlp biasInFlp, TensorDescFlp ifmapFlp, FlnType flnType, int coeffFactorBase, int convOutputExp) {
        super(coeffFactorBase, coefflp, biasInFlp, ifmapFlp, flnType, convOutputExp);
        transformCoeff(coefflp);
    }

    protected void transformCoeff(TensorDescFlp flp) throws RuntimeException {
        // The deltaQ block is based at the coefficient's static address rather than at
        // coeffFactorBase.
        int mantAddr = flp.getStaticAddr();
        int simd = 32;
        int outCh = (int) flp.getShape().get(3);
        // Output channels are dimension 3; for example 40 channels give a 32x2 exponent shape.
        Shape coeffExpMantShape = new Shape(List.of(simd,
                (int) Math.ceil(outCh / (double) simd)));
        Tensor coeffFactorMl = getCoeffFactorEtensor(8);
        int[] coeffExpData = getUpdateMl();
        Tensor coeffExpMant = new Tensor(coeffExpMantShape, coeffExpData, 8);
        Etensor deltaQInfoEtensor = new Etensor(coeffFactorMl, coeffExpMant);
        // After the generic descriptor is created, the bank, the mantissa's unsigned flag and the
        // exponent base are overridden.
        EtensorDescriptor deltaQInfoDesc = Services.createDescriptor(deltaQInfoEtensor, mantAddr, EtensorType.FLP_MEMORY, 1);
        deltaQInfoDesc.getExp().setMemBankName(MemBankNames.L2);
        deltaQInfoDesc.getMant().setUnsigned(true);
        // The exponent base is the mantissa base plus the mantissa's byte size in vector units.
        int deltaQInfoExpBaseAddr = deltaQInfoDesc.getMant().base + Services.byteAddrToVecAddr(deltaQInfoEtensor.getMant().getTotalSize());
        deltaQInfoDesc.getExp().setBase(deltaQInfoExpBaseAddr);

        this.deltaQInfo = new ConstInfo(deltaQInfoDesc, deltaQInfoEtensor);

    }

    @Override
    protected Etensor createDeltaQInfoEtensor(Etensor coeffEtensorSimd) {
        Tensor coeffFactorMantTensor = createDeltaQInfoMant();
        Tensor coeffExpTensor = createDeltaQInfoExp(coeffEtensorSimd);
        Etensor coeffExp = new Etensor(coeffFactorMantTensor, coeffExpTensor);
        return coeffExp;
    }

    private Tensor getCoeffFactorEtensor(int coeffFactorBits){
        // A 256-bit vector of 8-bit factors gives 32 lanes, so 100 factors fill 32 x ceil(100/32)
        // = 32x4. The factors are unsigned only at 8 bits.
        int simdSize = 256/coeffFactorBits;
        boolean unsigned = coeffFactorBits==8?true:false;
        int [] coeffFactorData = getCoeffFactorData(coeffFactorBits, unsigned);
        int outCh = (int)Math.ceil(coeffFactorData.length/((double)simdSize));
        Shape coeffFactorShape = new Shape(Arrays.asList(simdSize, outCh));
        Tensor coeffFactorTensor = new Tensor(coeffFactorShape,coeffFactorData,coeffFactorBits, unsigned);
        return coeffFactorTensor;
    }

    protected int [] getUpdateMl(){
        // With this class's constructors coeffFlp is null, so the descriptor's padded exponents
        // are used.
        int [] coeffExpData = coeffFlp!=null?  coeffFlp.getDesc().getPaddedExp(32) : coeffDescFlp.getPaddedExp(32);
        return coeffExpData;

    }
}
