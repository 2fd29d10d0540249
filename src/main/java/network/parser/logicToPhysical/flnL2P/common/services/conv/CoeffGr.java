package network.parser.logicToPhysical.flnL2P.common.services.conv;

import evsaTec.advisors.common.Provider;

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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.Services;
import network.parser.logicToPhysical.flnL2P.common.ConvGrQrQL2P;

/**
 * Grouped-convolution coefficients. Coefficients are compressed per group, and deltaQInfo shares
 * their descriptor.
 */
public class CoeffGr extends CoeffBase {
    private int coefOchPadding;   // between numOfOch to numOfOchPadded

    public CoeffGr(TensorFlp coefflp, TensorFlp biasInFlp, TensorDescFlp ifmapFlp, ConvGrQrQL2P.DecompositionType decompositionType,
                   int numOfGroups, int coeffFactorBase, int convOutputExp, int coeffOchGranularity)
    {
        super(coeffFactorBase, coefflp, biasInFlp, ifmapFlp, FlnType.ConvGrQReluQ, convOutputExp);
        transformCoeff(decompositionType, numOfGroups, coeffOchGranularity);
    }


    protected void transformCoeff(ConvGrQrQL2P.DecompositionType decompositionType, int numOfGroups, int coeffOchGranularity) throws RuntimeException {
        // Uses 8-bit, and therefore unsigned, factors.
        coeffFactorForGeneralMl = getCoeffFactor(8);
        ConstInfo manipulateCoeffConstInfo = transformCoeffToComprassedCoeff(coeffFlp, decompositionType, numOfGroups, coeffOchGranularity);
        EtensorDescriptor etensorDescriptor = manipulateCoeffConstInfo.getDescriptor();

        // deltaQ is built from the uncompressed coeffFlp, not from the compressed coeff.
        Etensor flpEtensor = Services.tensorFlpToEtensor(coeffFlp);

        coeff = manipulateCoeffConstInfo;

        ConstInfo constInfoExp = createDeltaQInfo(flpEtensor, etensorDescriptor);
        this.deltaQInfo = constInfoExp;
    }


    /**
     * Input channels are padded with the flag false and output channels with the flag true, both
     * for 32. The SIMD dims are ordered (2,3) here, where the fully connected path uses (3,2).
     */
    @Override
    protected ConstInfo createDeltaQInfo(Etensor flpEtensor, EtensorDescriptor etensorDescriptor) {
        // convert to deltaQ factor etensor
           // replicate exp along dim 3
        Etensor repeatedEtensor = Services.repeatExp(flpEtensor, 3);

        int ichFlp = flpEtensor.getMant().getDimSize(2);

        // convert to simd - round up channels to 32 bits. keep same value for padding
        Etensor paddedIchEtensor = Etensor.padding(repeatedEtensor, 2, 0, Services.getPadRequired(ichFlp, 32), 0, 0, false);

        int ochFlp = flpEtensor.getMant().getDimSize(3);

        // convert to simd - round up channels to 32 bits. keep same value for padding
        Etensor paddedOchEtensor = Etensor.padding(paddedIchEtensor, 3, 0, Services.getPadRequired(ochFlp, 32), 0, 0, true);

        // converted to simd format in order to keep all coeff excluding bias aligned
        // - no simd conversion for 8bit ! *input ifmap is split to nibbles of 8 bits each*
        Etensor coeffEtensorSimd;
        if (paddedOchEtensor.getMant().getNofBits() == 8) {
            coeffEtensorSimd = Services.scalar2Simd(paddedOchEtensor, 2);
        } else {
            coeffEtensorSimd = Services.scalar2Simd(paddedOchEtensor, Arrays.asList(2, 3), Arrays.asList(32, 8 / paddedOchEtensor.getMant().getNofBits()));
        }

        // deltaQInfo points directly to the coefficients, so the same descriptor is used
        ConstInfo constInfoExp = super.createDeltaQInfo(coeffEtensorSimd, etensorDescriptor);
        return constInfoExp;
    }


    /**
     * Splits the output-channel dim into per-group channels at dim 3 and a group dim at 4. For
     * example, 64 och in 4 groups gives 16 and 4.
     */
    protected ConstInfo transformCoeffToComprassedCoeff(TensorFlp flp, ConvGrQrQL2P.DecompositionType decompositionType, int numOfgr, int coeffOchGranularity) throws RuntimeException
    {

        Etensor etensor = Services.tensorFlpToEtensor(flp);

        // move coeff data to expected exp
        int []origCoeffExpData = coeffFlp.getDesc().getPaddedExp(32); // to coeff exp, not ifmap exp
        int []newCoeffExpData = etensor.getExp().getData();
        int []coeffMantOrig = etensor.getMant().getData();
        Shape coeffMantShape = etensor.getMant().getShape();
        Shape coeffExpShape  = etensor.getExp().getShape();
        Shape coeffExpEtensorMantShape  = etensor.getExp().getShape();



        boolean unsigned = etensor.getMant().isUnsigned();
        etensor = getEtensorWithUpdateCoeffMantDataWithNewExp(coeffMantOrig, newCoeffExpData, origCoeffExpData, coeffMantShape, coeffExpShape, coeffExpEtensorMantShape ,unsigned);

        // Checked before the divisions below, which would otherwise divide by zero.
        if(numOfgr == 0){
            throw new RuntimeException("invalid numOfgr");
        }
        // Inserting at index 4 requires at least four dims in both mantissa and exponent.
        List<Integer> newMant = new ArrayList<>(etensor.getMant().getDimSizes());
        newMant.add(4, numOfgr);
        newMant.set(3, Calc.trustedDiv(newMant.get(3), numOfgr));
        List<Integer> newExp = new ArrayList<>(etensor.getExp().getDimSizes());
        newExp.add(4, numOfgr);
        // due to moving ochOfGr dim from ch dim to add new dim for gr. Need  to align coeff mant and coeff exp dim for och
        newExp.set(3, Calc.trustedDiv(newExp.get(3), numOfgr));
        etensor = new Etensor(new Tensor(new Shape(newMant), etensor.getMant().getData(), etensor.getMant().getNofBits(),etensor.getMant().isUnsigned()), new Tensor(new Shape(newExp), etensor.getExp().getData(), etensor.getExp().getNofBits(), etensor.getExp().isUnsigned()));
        // A single exponent is spread over every channel of every group. Otherwise dim 3 is
        // repeated only if its size differs from the mantissa's, and dim 2 is always repeated.
        if (etensor.getExp().getTotalSize() == 1){
            etensor = Etensor.repeatExp(etensor, 3);
            etensor = Etensor.repeatExp(etensor, 4);
        }
        if (etensor.getExp().getDimSize(3) != etensor.getMant().getDimSize(3)) {
            etensor = Etensor.repeatExp(etensor, 3);
        }
        etensor = Etensor.repeatExp(etensor, 2);

        //do optimization coefficients dependent
        Tuple2<Etensor,Integer> coeffAndPAdd = Provider.converterProvider.getConvGrQReluQAdvisor().coeffPrepGeneralGroup(etensor, decompositionType, coeffOchGranularity);

        Etensor coeff = coeffAndPAdd.first;
        // The advisor decides the extra output-channel padding, and this getter reports it.
        this.coefOchPadding = coeffAndPAdd.second;

        int mantAddr = flp.getDesc().getStaticAddr();
        EtensorDescriptor etensorDescriptor = Services.createDescriptor(coeff, mantAddr, EtensorType.FLP_VIRTUAL, 3);
        ConstInfo constInfoMant = new ConstInfo(etensorDescriptor, coeff);
        return constInfoMant;

    }

    public int getCoefOchPadding() {
        return this.coefOchPadding;
    }


    /**
     * @return a Tuple of 2: first - padding of the height dim, second - padding of the width dim.
     */
    public static Tuple2<Integer, Integer> getKernelPadding(int kernelH, int kernelW){

        int paddingH = 0;
        int paddingW = 0;
        // The smaller dim is first padded to the larger, then both get the larger size's padding.
        // For example, 3x5 gives H 2+1 and W 0+1, so 6x6.
        if(kernelH != kernelW){
            //non-square kernel: pad the smaller dim up to the bigger one
            paddingH += kernelH < kernelW ? kernelW - kernelH : 0;
            paddingW += kernelW < kernelH ? kernelH - kernelW : 0;
        }

        int biggerKernelSize = kernelH < kernelW ? kernelW : kernelH;
        int biggerKenelPadding = getKernelPadding(biggerKernelSize);
        paddingH += biggerKenelPadding;
        paddingW += biggerKenelPadding;

        return new Tuple2(paddingH, paddingW);
    }

    /**
     * Results: sizes 1 to 4 become 4, 5 and 6 become 6, 7 and 8 become 8, 9 to 12 become 12, and 0
     * gives 0. Sizes above 12 give a negative value.
     */
    public static int getKernelPadding(int kernelSize){
        //padding that extends the kernel size up to the next supported size
        if (kernelSize > 8)
            return 12 - kernelSize;
        else if (kernelSize > 6)
            return 8 - kernelSize;
        else if (kernelSize == 2)
            return 2;
        else if (kernelSize == 1)
            return 3;
        else
            return kernelSize % 2;
    }

}
