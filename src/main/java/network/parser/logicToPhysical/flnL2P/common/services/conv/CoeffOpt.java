/*
 * Prepares coefficients for a polyphase strided convolution. The constructor hands the raw
 * coefficients to CoeffReg with the ConvOptQReluQ type. transformCoeff then rebuilds their
 * mantissas against the new exponents, moves the split axis to the front, pads output channels to
 * the granularity and splits each kernel into stride phases stacked along dimension 0. The result
 * becomes coeff, with an FLP_VIRTUAL descriptor at the coefficient's static address, and the same
 * layout built again from an 8-bit copy feeds createDeltaQInfo. coeffPrep_KxKgenericRGB is a fixed
 * 3-channel, 2x2-phase form of the same slicing.
 */
package network.parser.logicToPhysical.flnL2P.common.services.conv;

import evsaTec.advisors.common.Provider;

import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Pattern;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.enums.EtensorType;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.Services;

import services.conv.OptConvParams;

public class CoeffOpt extends CoeffReg
{
    /**
     * transformCoeff runs after the base constructor, so the coeff and deltaQInfo it assigns are
     * the values the object holds once construction ends.
     */
    public CoeffOpt(TensorFlp coefflp, TensorFlp biasInFlp, TensorDescFlp ifmapFlp, int sh, int sw, int coeffFactorBase, int convOutputExp, int coeffOchGranularity) {
        super(coefflp, biasInFlp, ifmapFlp, FlnType.ConvOptQReluQ, coeffFactorBase, convOutputExp, coeffOchGranularity);
        transformCoeff(coeffFlp,sh, sw, coeffOchGranularity);
    }

    protected void transformCoeff(TensorFlp flp, int sh, int sw, int coeffOchGranularity) throws RuntimeException{
        Etensor etensor0 = Services.tensorFlpToEtensor(flp);
        int[] origCoeffExpData = flp.getDesc().getExp();
        // Keeps only as many leading exponent values from the converted etensor as the descriptor
        // has exponents; e.g. a descriptor with 16 exponents keeps entries 0 to 15, while
        // origCoeffExpData keeps the descriptor's own values.
        int[] newCoeffExpData = Arrays.copyOfRange(etensor0.getExp().getData(), 0, flp.getDesc().getExp().length);
        int[] coeffMantOrig = etensor0.getMant().getData();
        Shape coeffMantShape = etensor0.getMant().getShape();
        Shape coeffExpShape = etensor0.getExp().getShape();
        Shape coeffExpEtensorMantShape = etensor0.getExp().getShape();
        boolean unsigned = etensor0.getMant().isUnsigned();
        // Mantissas are rebuilt to match the new exponents in place of the original ones; the
        // shapes and the sign flag are passed through unchanged.
        etensor0 = getEtensorWithUpdateCoeffMantDataWithNewExp(coeffMantOrig,newCoeffExpData,origCoeffExpData,coeffMantShape,coeffExpShape,coeffExpEtensorMantShape,unsigned);
        Etensor etensor1 = Services.repeatExp(etensor0, 3);
        Etensor etenosr2 = Etensor.splitDim(etensor1, 2, etensor1.getMant().getDimSize(2));
        // Move dimension 2 to the front
        Etensor etensor3 = Etensor.permute(etenosr2, new ArrayList<Integer>(Arrays.asList(2,0,1,3,4)));
        // Pad CouT up to the och granularity
        // Pad at dimension (CouT) at address 4 with padLeft = 0 & padRight = CeilCouT - CouT
        int padOch = Services.getPadRequired(etensor3.getMant().getDimSize(4),coeffOchGranularity);
        Etensor etensor4 = Etensor.padding(etensor3, 4, 0, padOch, 0, 0, true);
        // coeffPrep_KxKgeneric reads dimension 0 as input channels, 1 and 2 as kernel height and
        // width, and 4 as output channels, so the permute and padding above must leave the axes in
        // that order.
        Etensor coeffPolyPhaseKsxKs = coeffPrep_KxKgeneric(etensor4, sh, sw);
        int mantAddr = flp.getDesc().getStaticAddr();
        // The descriptor uses the same static address as the source coefficients.
        EtensorDescriptor etensorDescriptor = Services.createDescriptor(coeffPolyPhaseKsxKs, mantAddr, EtensorType.FLP_VIRTUAL, 3);
        coeff = new ConstInfo(etensorDescriptor,coeffPolyPhaseKsxKs);
        // A copy of the padded kernel, its mantissa rebuilt with an 8-bit width, goes through the
        // same polyphase preparation; the SIMD padding there depends on the mantissa bit count, so
        // the delta-Q data is laid out for 8 bits whatever the coefficient width.
        Tensor mantTemp = new Tensor(etensor4.getMant().getShape(), etensor4.getMant().getData(), 8,etensor4.getMant().isUnsigned());
        Etensor etensorTemp = new Etensor(mantTemp,etensor4.getExp());
        Etensor etensorTemp2 = coeffPrep_KxKgeneric(etensorTemp, sh, sw);
        // Delta-Q data comes from the 8-bit layout but is paired with the descriptor of the stored
        // coefficients.
        deltaQInfo = createDeltaQInfo(etensorTemp2, etensorDescriptor);
    }

    /**
     * @Function: coeffPrep_KxKgeneric
     * @description: split the kernel into stride polyphases and lay them out along the input channel dimension
     * @param: coeffEtensor: coefficient etensor
     * @param: sHOrig: stride in H
     * @param: sWOrig: stride in W
     * @return: Etensor
     */
    private static Etensor coeffPrep_KxKgeneric(Etensor coeffEtensor, int sHOrig, int sWOrig){
        Integer kHOrig = coeffEtensor.getMant().getDimSize(1);
        Integer kWOrig = coeffEtensor.getMant().getDimSize(2);
        Integer numberOfChannelsOut = coeffEtensor.getMant().getDimSize(4);
        Integer numberOfChannelsIn = coeffEtensor.getMant().getDimSize(0);

        // From kernel size, stride and bit width, OptConvParams supplies the zero padding for each
        // kernel axis, the number of phases per axis and the kernel size of each phase.
        OptConvParams optConvParams = new OptConvParams(kHOrig, kWOrig , sHOrig , sWOrig, coeffEtensor.getMant().getNofBits());
        int zPW = optConvParams.getPadKw();
        int zPH = optConvParams.getPadKh();

        int nofPhasesH = optConvParams.getNofPhasesH();
        int nofPhasesW = optConvParams.getNofPhasesW();

        int khPP = optConvParams.getkHPolyPhase();
        int kwPP = optConvParams.getkWPolyPhase();

        // Step 1 create the new coefficient etensor
        List<Boolean> padExpd = new ArrayList<Boolean>(Arrays.asList(false,false,false,false,false));

        //Step 2 - add zeros to KW dim
        ArrayList<Integer> padL = new ArrayList<>(Arrays.asList(0,0,0,0,0));
        ArrayList<Integer> padR = new ArrayList<>(Arrays.asList(0,0,zPW,0,0));
        // Zeros go only on the right of the kernel width and, next, below the kernel height, so
        // every original tap keeps its index, which the phase offsets in the slicing loop rely on.
        Etensor coeffEtensorR = Etensor.padding(coeffEtensor,padL,padR,0,0,padExpd);

        //Step 3 - add zeros to KH dim
        ArrayList<Integer> padU = new ArrayList<>(Arrays.asList(0,0,0,0,0));
        ArrayList<Integer> padD = new ArrayList<>(Arrays.asList(0,zPH,0,0,0));
        Etensor coeff_KzpxKzp = Etensor.padding(coeffEtensorR,padU,padD,0,0,padExpd);

        Etensor coeff_KsxKs = new Etensor(); // creating empty etensor for concatenation

        // Slices are appended along dimension 0 by input channel, then height phase, then width
        // phase; e.g. 2 input channels with 2x2 phases give cin0 (h0w0, h0w1, h1w0, h1w1) and then
        // cin1 in the same order, 8 rows in all.
        for (int cin = 0; cin < numberOfChannelsIn; cin++) {
            for (int hPhaseIndex = 0; hPhaseIndex < nofPhasesH  ; hPhaseIndex++) {
                for (int wPhaseIndex = 0; wPhaseIndex < nofPhasesW ; wPhaseIndex++) {
                    // Each slice starts at its phase offset and steps by the phase count in kernel
                    // height and width, taking khPP by kwPP taps across all output channels for
                    // one input channel.
                    List<Pattern> slicepatternsPR1 = Pattern.getPatternList(new int[]{cin, hPhaseIndex, wPhaseIndex, 0, 0}, new int[]{1, nofPhasesH, nofPhasesW, 1, 1}, new int[]{1, khPP, kwPP, 1, numberOfChannelsOut});
                    Etensor coeffCurrentPhase = coeff_KzpxKzp.getSlice(slicepatternsPR1);
                    coeff_KsxKs = Etensor.cat(0,coeff_KsxKs,coeffCurrentPhase,false);
                }
            }
        }
        // Step 5 - Padding after concatenation
        int coeffSimdSize = Provider.converterProvider.getConvQReluQAdvisor().coeffSimdSize(coeff_KsxKs.getMant().getNofBits());
        // Rows are padded up to the coefficient SIMD size for this bit width; e.g. if that size is
        // 32, then 3 input channels with 2x2 phases fill 12 rows and 20 zero rows are added at the
        // right of dimension 0.
        int nofPad = coeffSimdSize - numberOfChannelsIn*nofPhasesH*nofPhasesW;
        Etensor coeffPadded = Etensor.padding(coeff_KsxKs,0,0,nofPad,0,0,false);
        Etensor coeff_KsxKs_0Pad = Etensor.repeatExp(coeffPadded,0);
        // new addition for simd permute
        Etensor permuted = Provider.converterProvider.getConvOptQReluQAdvisor().getCoeffEtensorSimd(coeff_KsxKs_0Pad);
        return permuted;
    }

    /**
     * @Function: coeffPrep_KxKgenericRGB (input channel = 3)
     * @description: split the kernel into 2x2 polyphases for each of the 3 input channels
     * @param: coeffEtensor: coefficient etensor
     * @return: Etensor
     */
    private static Etensor coeffPrep_KxKgenericRGB(Etensor coeffEtensor){

        // Only dimension 1 is read, so the kernel is taken as square; dimension 4 gives the output
        // channel count.
        Integer kOrig = coeffEtensor.getMant().getDimSize(1);
        Integer numberOfChannels = coeffEtensor.getMant().getDimSize(4);
        Integer zP = 0;
        // An odd kernel gets one zero row and one zero column so it splits into two phases per
        // axis; e.g. k = 7 pads to 8 with 4 by 4 phases, while k = 4 stays 4 with 2 by 2 phases.
        if ((kOrig % 2) != 0) {
            zP = 1;
        }
        int kOrigZp = kOrig + zP;
        int Ks = kOrigZp/2;
        int khPP = Ks;
        int kwPP = Ks;
        int nofPhasesH = 2;
        int nofPhasesW = 2;

        // Step 1 create the new coefficient etensor
        List<Boolean> padExpd = new ArrayList<Boolean>(Arrays.asList(false,false,false,false,false));

        //Step 2 - zeros to KW dim
        ArrayList<Integer> padL = new ArrayList<>(Arrays.asList(0,0,0,0,0));
        ArrayList<Integer> padR = new ArrayList<>(Arrays.asList(0,0,zP,0,0));
        Etensor coeffEtensorR = Etensor.padding(coeffEtensor,padL,padR,0,0,padExpd);

        //Step 3 - zeros to KH dim
        ArrayList<Integer> padU = new ArrayList<>(Arrays.asList(0,0,0,0,0));
        ArrayList<Integer> padD = new ArrayList<>(Arrays.asList(0,zP,0,0,0));
        Etensor coeff_KzpxKzp = Etensor.padding(coeffEtensorR,padU,padD,0,0,padExpd);

        // Channel 0's four phases are taken at offsets (0,0), (0,1), (1,0) and (1,1), each
        // stepping by 2 in height and width; channels 1 and 2 below repeat this, and all twelve
        // slices are appended along dimension 0 in that order.
        List<Pattern> slicepatternsPR1 = Pattern.getPatternList(new int[]{0,0,0,0,0},new int[]{1,nofPhasesH,nofPhasesW,1,1}, new int[]{1,khPP,kwPP,1,numberOfChannels});
        Etensor coeff_KsxKsPR1 = coeff_KzpxKzp.getSlice(slicepatternsPR1);
        List<Pattern> slicepatternsPR2 = Pattern.getPatternList(new int[]{0,0,1,0,0},new int[]{1,nofPhasesH,nofPhasesW,1,1}, new int[]{1,khPP,kwPP,1,numberOfChannels});
        Etensor coeff_KsxKsPR2 = coeff_KzpxKzp.getSlice(slicepatternsPR2);
        List<Pattern> slicepatternsPR3 = Pattern.getPatternList(new int[]{0,1,0,0,0},new int[]{1,nofPhasesH,nofPhasesW,1,1}, new int[]{1,khPP,kwPP,1,numberOfChannels});
        Etensor coeff_KsxKsPR3 = coeff_KzpxKzp.getSlice(slicepatternsPR3);
        List<Pattern> slicepatternsPR4 = Pattern.getPatternList(new int[]{0,1,1,0,0},new int[]{1,nofPhasesH,nofPhasesW,1,1}, new int[]{1,khPP,kwPP,1,numberOfChannels});
        Etensor coeff_KsxKsPR4 = coeff_KzpxKzp.getSlice(slicepatternsPR4);
        Etensor coeff_KsxKs = Etensor.cat(0,coeff_KsxKsPR1,coeff_KsxKsPR2,false);
        coeff_KsxKs = Etensor.cat(0,coeff_KsxKs,coeff_KsxKsPR3,false);
        coeff_KsxKs = Etensor.cat(0,coeff_KsxKs,coeff_KsxKsPR4,false);

        List<Pattern> slicepatternsPG1 = Pattern.getPatternList(new int[]{1,0,0,0,0},new int[]{1,nofPhasesH,nofPhasesW,1,1}, new int[]{1,khPP,kwPP,1,numberOfChannels});
        Etensor coeff_KsxKsPG1 = coeff_KzpxKzp.getSlice(slicepatternsPG1);
        List<Pattern> slicepatternsPG2 = Pattern.getPatternList(new int[]{1,0,1,0,0},new int[]{1,nofPhasesH,nofPhasesW,1,1}, new int[]{1,khPP,kwPP,1,numberOfChannels});
        Etensor coeff_KsxKsPG2 = coeff_KzpxKzp.getSlice(slicepatternsPG2);
        List<Pattern> slicepatternsPG3 = Pattern.getPatternList(new int[]{1,1,0,0,0},new int[]{1,nofPhasesH,nofPhasesW,1,1}, new int[]{1,khPP,kwPP,1,numberOfChannels});
        Etensor coeff_KsxKsPG3 = coeff_KzpxKzp.getSlice(slicepatternsPG3);
        List<Pattern> slicepatternsPG4 = Pattern.getPatternList(new int[]{1,1,1,0,0},new int[]{1,nofPhasesH,nofPhasesW,1,1}, new int[]{1,khPP,kwPP,1,numberOfChannels});
        Etensor coeff_KsxKsPG4 = coeff_KzpxKzp.getSlice(slicepatternsPG4);
        coeff_KsxKs = Etensor.cat(0,coeff_KsxKs,coeff_KsxKsPG1,false);
        coeff_KsxKs = Etensor.cat(0,coeff_KsxKs,coeff_KsxKsPG2,false);
        coeff_KsxKs = Etensor.cat(0,coeff_KsxKs,coeff_KsxKsPG3,false);
        coeff_KsxKs = Etensor.cat(0,coeff_KsxKs,coeff_KsxKsPG4,false);

        List<Pattern> slicepatternsPB1 = Pattern.getPatternList(new int[]{2,0,0,0,0},new int[]{1,nofPhasesH,nofPhasesW,1,1}, new int[]{1,khPP,kwPP,1,numberOfChannels});
        Etensor coeff_KsxKsPB1 = coeff_KzpxKzp.getSlice(slicepatternsPB1);
        List<Pattern> slicepatternsPB2 = Pattern.getPatternList(new int[]{2,0,1,0,0},new int[]{1,nofPhasesH,nofPhasesW,1,1}, new int[]{1,khPP,kwPP,1,numberOfChannels});
        Etensor coeff_KsxKsPB2 = coeff_KzpxKzp.getSlice(slicepatternsPB2);
        List<Pattern> slicepatternsPB3 = Pattern.getPatternList(new int[]{2,1,0,0,0},new int[]{1,nofPhasesH,nofPhasesW,1,1}, new int[]{1,khPP,kwPP,1,numberOfChannels});
        Etensor coeff_KsxKsPB3 = coeff_KzpxKzp.getSlice(slicepatternsPB3);
        List<Pattern> slicepatternsPB4 = Pattern.getPatternList(new int[]{2,1,1,0,0},new int[]{1,nofPhasesH,nofPhasesW,1,1}, new int[]{1,khPP,kwPP,1,numberOfChannels});
        Etensor coeff_KsxKsPB4 = coeff_KzpxKzp.getSlice(slicepatternsPB4);
        coeff_KsxKs = Etensor.cat(0,coeff_KsxKs,coeff_KsxKsPB1,false);
        coeff_KsxKs = Etensor.cat(0,coeff_KsxKs,coeff_KsxKsPB2,false);
        coeff_KsxKs = Etensor.cat(0,coeff_KsxKs,coeff_KsxKsPB3,false);
        coeff_KsxKs = Etensor.cat(0,coeff_KsxKs,coeff_KsxKsPB4,false);

        // Step 5 - Padding after concatenation
        int InCh = 3;
        // Pads the 12 stacked rows to a fixed 32, not to the advisor's SIMD size, so 20 zero rows
        // are added.
        int nofPad = 32 - InCh*4;
        Etensor coeffPadded = Etensor.padding(coeff_KsxKs,0,0,nofPad,0,0,false);

        // Unlike coeffPrep_KxKgeneric, no SIMD permute follows, so the result keeps the
        // channel-then-phase row order.
        Etensor coeff_KsxKs_0Pad = Etensor.repeatExp(coeffPadded,0);

        return coeff_KsxKs_0Pad;
    }
}
