package network.parser.logicToPhysical.flnL2P.common.services.conv;

import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.enums.EtensorType;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;

import java.util.Arrays;

import network.parser.general.ConstInfo;
import network.parser.general.Services;
import network.parser.logicToPhysical.flnL2P.common.ConvQrQBase;

/**
 * Fully connected coefficients: sets coeff and coeffFactorForGeneralMl in the constructor.
 */
public abstract class CoeffFullyConnected extends CoeffBase {

    public CoeffFullyConnected(TensorFlp coefflp, TensorFlp biasInFlp, TensorDescFlp ifmapFlp,int coeffFactorBase,int convOutputExp){
        super(coeffFactorBase, coefflp, biasInFlp, ifmapFlp, FlnType.FullyConnected, convOutputExp);
        transformCoeff(coefflp);

    }

    protected void transformCoeff(TensorFlp flp) throws RuntimeException {

        // in case of mant with NAN, updating mant and most important exp to 0 (for exp alloc, used maybe also by bias mant=-exp=inf)
        TensorFlp updatedFlp = ConvQrQBase.getUpdateCoeffFlp(flp);


        Etensor flpEtensor = Services.tensorFlpToEtensor(updatedFlp);
        // The exponent is repeated along dim 1 to match the mantissa, then both are lifted to
        // [1,1,Nch,Nout].
        Etensor repeatedEtensor = Services.repeatExp(flpEtensor, 1);
        Tensor mant = new Tensor(Shape.of(1,1,repeatedEtensor.getMant().getDimSize(0), repeatedEtensor.getMant().getDimSize(1)), repeatedEtensor.getMant().getData(), repeatedEtensor.getMant().getNofBits());
        /* for fullyConnected, exp in format - [1,1,Nch,Nout] */
        Tensor exp = new Tensor(Shape.of(1,1,repeatedEtensor.getExp().getDimSize(0), repeatedEtensor.getExp().getDimSize(1)), repeatedEtensor.getExp().getData(), repeatedEtensor.getExp().getNofBits());
        Etensor mantExpEtensor = new Etensor(mant, exp);
        int outPadding = 32;
        // Output channels (dim 3) are padded for 32, with the exponent flag true. Input channels
        // (dim 2) are padded with the flag false.
        int nofOchPad = Services.getPadRequired(mantExpEtensor.getMant().getDimSize(3), outPadding);
        Etensor paddedOchEtensor = Etensor.padding(mantExpEtensor, 3, 0, nofOchPad, 0, 0, true);
        // Integer division: 8 bits gives 2, 4 bits gives 4, 16 bits gives 1.
        int simdDefault = 16 / flp.getNBits();
        int nofIchPad = Services.getPadRequired(paddedOchEtensor.getMant().getDimSize(2),simdDefault);
        Etensor paddedEtensor = Etensor.padding(paddedOchEtensor, 2, 0, nofIchPad, 0, 0, false);
        // converted to simd format in order to keep all coeff excluding bias aligned
        // - no simd conversion for 8bit ! *input ifmap is split to nibbles of 8 bits each*
        Etensor coeffEtensorSimd;
        if(flp.getNBits()==8) {
           coeffEtensorSimd = Services.scalar2Simd(paddedEtensor, 3);
        }
        else {
           // Input channels are grouped by 8/nBits, so 4 bits gives pairs.
           coeffEtensorSimd = Services.scalar2Simd(paddedEtensor, Arrays.asList(3,2), Arrays.asList(32, 8 / flp.getNBits()));
        }
        int mantAddr = updatedFlp.getDesc().getStaticAddr();
        EtensorDescriptor etensorDescriptor = Services.createDescriptor(coeffEtensorSimd, mantAddr, EtensorType.FLP_VIRTUAL,4);
        coeff = new ConstInfo(etensorDescriptor, coeffEtensorSimd);

        // general big purpose coeff factor (16 bits) - to be used for general ml search.
        coeffFactorForGeneralMl = getCoeffFactor(16);
    }
}
