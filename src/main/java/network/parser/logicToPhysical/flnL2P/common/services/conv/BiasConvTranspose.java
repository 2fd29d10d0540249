/*
 * Turns a transposed-convolution bias vector into a 32-bit, SIMD-aligned constant and its
 * descriptor, all computed in the constructor and later read through getBiasConstInfo. The bias is
 * shaped 1x1xC, padded to the ofmap SIMD width, and its mantissas are rescaled to 32 bits at the
 * output exponents. When the advisor asks for unsigned-ifmap compensation, the coefficients are
 * extended by the output padding and summed per stride phase. The bias is then repeated once per
 * phase and the matching compensation is added. The result is quantized, wrapped as an Etensor,
 * made SIMD and given a descriptor at the supplied mantissa address.
 */
package network.parser.logicToPhysical.flnL2P.common.services.conv;

import evsaTec.advisors.common.Provider;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.enums.EtensorType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;

import java.util.ArrayList;
import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.Services;

public class BiasConvTranspose {

    protected TensorFlp coeffFlp;
    protected TensorFlp biasFlp;
    protected TensorDescFlp ifmapDescFlp;
    protected TensorDescFlp ofmapDescFlp;
    protected int backOffOpt;
    private int strideH;
    private int strideW;
    private int outputPadH;
    private int outputPadW;
    private int biasMantAddr;

    protected ConstInfo biasConstInfo;

    /**
     * All fields are assigned before transformBias runs because that method reads the strides,
     * output padding and address; biasConstInfo is set only at the end of that call.
     */
    public BiasConvTranspose(TensorFlp coeffFlp, TensorFlp biasFlp, TensorDescFlp ifmapDescFlp,
                             int backOffOpt, int strideH, int strideW, int outputPadH, int outputPadW, int biasMantAddr, TensorDescFlp ofmapDescFlp) {

        this.coeffFlp = coeffFlp;
        this.biasFlp = biasFlp;
        this.ifmapDescFlp = ifmapDescFlp;
        this.ofmapDescFlp = ofmapDescFlp;
        this.backOffOpt = backOffOpt;
        this.strideH = strideH;
        this.strideW = strideW;
        this.outputPadH = outputPadH;
        this.outputPadW = outputPadW;
        this.biasMantAddr = biasMantAddr;
        transformBias();
    }

    protected void transformBias() throws RuntimeException {

        // Number of real output channels, taken before any SIMD padding.
        int nofCh = biasFlp.getData().length;
        boolean unsigned = ifmapDescFlp.getUnsigned();

        Etensor biasEtensor = Services.tensorFlpToEtensor(biasFlp, false, false);
        biasEtensor = Services.repeatExp(biasEtensor, 0);
        biasEtensor = Services.reshape(biasEtensor, Shape.of(new int[]{1, 1, nofCh}), Shape.of(new int[]{1, 1, nofCh}));

        // SIMD lane count for the ofmap element width, for example 256/16 = 16 lanes for 16-bit
        // and 256/8 = 32 for 8-bit.
        final int ofmapSimdSize = (256 / ofmapDescFlp.getNBits());
        final int[] biasInExp = biasFlp.getDesc().getPaddedExp(ofmapSimdSize);
        final int convOfmapBits = 32;
        int ochFlp = biasEtensor.getMant().getDimSize(2);
        // Pads the channel axis (dim 2) with getPadRequired extra entries so the channel count
        // fits the ofmap SIMD width; later loops depend on this padded count.
        biasEtensor = Etensor.padding(biasEtensor, 2, 0, Services.getPadRequired(ochFlp, ofmapSimdSize), 0, 0, true);

        //From FP16 to FP32
        final int[] biasInMantVec = biasEtensor.getMant().getData();
        final int[] biasOutExp = biasEtensor.getExp().getData();

        // Produces one 32-bit long per padded channel, rescaled from the bias width and input
        // exponents to the output exponents.
        long[] bias32BitAndNewExpLong = Services.changeBitsAndExp(biasInMantVec, biasFlp.getNBits(), biasInExp, convOfmapBits, biasOutExp, false, false);

        //Unsigned ifmap need a bias compensation
        boolean unsignedBiasCompensation = Provider.converterProvider.getConvQReluQAdvisor().addUnsignedIfmapBiasCompensation(unsigned);

        // The padded kernel is built even when no compensation follows, and only the compensation
        // path reads it.
        TensorFlp coeffFlpPadded = getPaddedCoeff(coeffFlp);

        if (unsignedBiasCompensation) {
            List<Long> compensations = new ArrayList<>();

            double[][][] phaseCompensations = getPhaseCompensations(ifmapDescFlp, coeffFlpPadded, strideH, strideW);

            int nofChCeil = nofCh + Services.getPadRequired(nofCh, ofmapSimdSize);

            // Flattening order puts filter outermost, then width phase, then height phase. For
            // strideH=2 and strideW=2, filter 1 with iW=1 and iH=0 lands at 0 + 1*2 + 1*4 = 6.
            // Filters at or beyond nofCh are SIMD padding and get 0.
            double[] phaseCompensations1d = new double[strideW * strideH * nofChCeil];
            int idx1d = 0;

            for (int filter = 0; filter < nofChCeil; filter++) {
                for (int iW = 0; iW < strideW; iW++) {
                    for (int iH = 0; iH < strideH; iH++) {
                        if (filter >=nofCh){
                            phaseCompensations1d[idx1d] = 0;
                        }else {
                            phaseCompensations1d[idx1d] = phaseCompensations[iH][iW][filter];
                        }
                        idx1d += 1;
                    }
                }
            }

            // Each compensation is repeated with its filter's exponent in the same flattened
            // order, so every value converts at the exponent of the bias it is added to.
            int[] biasExpDuplicated = new int[phaseCompensations1d.length];
            int biasIdx1dDup = 0;
            for (int filter = 0; filter < nofChCeil; filter++) {
                int curValBiasExp = biasOutExp[filter];
                for (int iW = 0; iW < strideW; iW++) {
                    for (int iH = 0; iH < strideH; iH++) {
                        biasExpDuplicated[biasIdx1dDup] = curValBiasExp;
                        biasIdx1dDup += 1;
                    }
                }
            }

            compensations.addAll(Services.double2SignLongList(phaseCompensations1d, biasExpDuplicated, convOfmapBits));

            long[] multBias32BitAndNewExpLong = new long[bias32BitAndNewExpLong.length * strideH * strideW];
            for (int iL = 0; iL < bias32BitAndNewExpLong.length; iL++) {
                for (int iW = 0; iW < strideW; iW++) {
                    for (int iH = 0; iH < strideH; iH++) {
                        // Uses the same index formula as the compensation loop, iH + iW*strideH +
                        // filter*strideH*strideW. Calc.vecAdd pairs elements by position, so both
                        // arrays must share this layout and length.
                        multBias32BitAndNewExpLong[iH + iW * strideH + iL * strideH * strideW] = bias32BitAndNewExpLong[iL];
                    }
                }
            }

            long[] biasNew = Calc.vecAdd(Calc.listTarrayLong(compensations), multBias32BitAndNewExpLong);
            bias32BitAndNewExpLong = biasNew;
        }




        int[] bias32BitAndNewExp = Services.long2intquant(bias32BitAndNewExpLong, convOfmapBits, false, true);

        Shape curBiasShape = biasEtensor.getMant().getShape();
        // With compensation, the mantissa holds strideH*strideW*paddedChannels values, so the
        // shape gains two stride dimensions in front of the padded channel size; otherwise it
        // keeps the 1x1xC shape.
        Shape newBiasShape = unsignedBiasCompensation
                ?  Shape.of(new int[]{strideH, strideW, curBiasShape.getDimSizes(curBiasShape.getNumOfDim() - 1)})
                :  new Shape(curBiasShape);
        Tensor mantScalar = new Tensor(newBiasShape, bias32BitAndNewExp, convOfmapBits);
        // The exponent tensor keeps one exponent per padded channel and is not repeated per phase.
        Tensor expScalar = new Tensor(biasEtensor.getExp().getShape(), biasOutExp, convOfmapBits);

        // Create an Etensor from the final mantissa and exponent vectors
        Etensor bias32bEtensor = new Etensor(mantScalar, expScalar);

        // create a 32-bit SIMD-aligned ETensor
        Etensor biasSimdEtensor = Services.scalar2Simd(bias32bEtensor, 2);

        // write simd etensor
        EtensorDescriptor etensorDescriptor = Services.createDescriptor(biasSimdEtensor, biasMantAddr, EtensorType.FLP_VIRTUAL, 3);
        biasConstInfo = new ConstInfo(etensorDescriptor, biasSimdEtensor);
    }

    /**
     * @param ifmapDescFlp floating-point ifmap descriptor
     * @param coeffFlp     floating-point coefficients vector
     * @param sH           stride in height
     * @param sW           stride in width
     * @return compensations indexed by height phase, width phase and filter
     */
    public static double[][][] getPhaseCompensations(TensorDescFlp ifmapDescFlp, TensorFlp coeffFlp,
                                                     int sH, int sW) throws RuntimeException {
        // Only the first ifmap ml value is used, so the same scale applies to every filter and
        // phase.
        double ifmapML = (double) ifmapDescFlp.getMl().get(0);

        // Coefficient layout is read as [kH, kW, C, M] for 4-D tensors; a 5-D tensor takes its
        // group size from dim 3 and its group count from dim 4.
        int mlIdx = coeffFlp.getDesc().getShape().size() - 1;
        int numGroups = coeffFlp.getDesc().getShape().get(mlIdx);
        int GroupSize = 1;
        final int cSize = coeffFlp.getDesc().getShape().get(mlIdx - 1);
        final int kW = coeffFlp.getDesc().getShape().get(1);
        final int kH = coeffFlp.getDesc().getShape().get(0);
        final boolean isGroupConv = coeffFlp.getDesc().getShape().size() == 5;
        if (isGroupConv) {
            numGroups = coeffFlp.getDesc().getShape().get(4);
            GroupSize = coeffFlp.getDesc().getShape().get(3);
        }
        // Variable declaration and initialization
        double[] coeffData = coeffFlp.getData();
        double[][][] compensation = new double[sH][sW][numGroups * GroupSize];
        for (int i = 0; i < sH; i++) {
            for (int j = 0; j < sW; j++) {
                for (int f = 0; f < numGroups * GroupSize; f++) {
                    compensation[i][j][f] = 0;
                }
            }
        }
        int phaseHIndex=0;
        int phaseWIndex=0;

        // Flat strides with M fastest, then C, W, H. For example, numGroups=8, cSize=4 and kW=3
        // give cInc=8, wInc=32 and hInc=96.
        int mInc = 1;
        int cInc = mInc * numGroups;
        int wInc = cInc * cSize;
        int hInc = wInc * kW;

        int calcIndexCoeff = 0;
        int curWReversed = 0;
        int curHReversed = 0;
        double val = 0;
        // each kernel tap contributes to the phase selected by its position modulo the stride
        for (int filter = 0; filter < numGroups; filter++) {
            for (int currGr = 0; currGr < GroupSize; currGr++) {
                for (int curW = 0; curW < kW; curW++) {
                    // Taps are read in reversed order (a flipped kernel), while the phase comes
                    // from the unreversed position. With kW=3 and sW=2, taps 0 and 2 go to phase 0
                    // and tap 1 goes to phase 1.
                    curWReversed = kW - 1 - curW;
                    phaseWIndex = curW % sW;
                    for (int curH = 0; curH < kH; curH++) {
                        curHReversed = kH - 1 - curH;
                        phaseHIndex = curH % sH;
                        double curSum = 0;
                        for (int curC = 0; curC < cSize; curC++) {
                            calcIndexCoeff = curHReversed * hInc + curWReversed * wInc + curC * cInc + filter * mInc;
                            val = coeffData[calcIndexCoeff];
                            curSum += val;
                        }
                        // The tap's sum over input channels, scaled by ifmap ml / 2, accumulates
                        // into its height and width phase for this filter.
                        compensation[phaseHIndex][phaseWIndex][filter] += curSum * ifmapML / 2;
                    }
                }
            }
        }


        return compensation;
    }

    /**
     * Works on a copy of the coefficients and extends axis 0 by outputPadH and axis 1 by
     * outputPadW with 0.0, assuming a 4-D shape. Because the extra taps are zeros they add nothing
     * to the sums, but they change kH and kW, and so which phase each reversed real tap falls in.
     */
    private TensorFlp getPaddedCoeff(TensorFlp coeffFlp){
        TensorFlp coeffFlpNew = new TensorFlp(coeffFlp);
        List<Integer> origCoeffShape = coeffFlpNew.getShape();

        double[] paddedDataDimH = Services.getPaddedData(coeffFlpNew.getData(), origCoeffShape, 0, 0, this.outputPadH, 0.0);
        List<Integer> coeffShapeAfterPadH = List.of(origCoeffShape.get(0) + outputPadH,
                origCoeffShape.get(1),origCoeffShape.get(2),origCoeffShape.get(3));
        double[] paddedDataDimW = Services.getPaddedData(paddedDataDimH, coeffShapeAfterPadH, 1, 0, this.outputPadW, 0.0);

        List<Integer> coeffShapeAfterPadW = List.of(origCoeffShape.get(0) + outputPadH,
                origCoeffShape.get(1) +outputPadW,origCoeffShape.get(2),origCoeffShape.get(3));

        // The descriptor shape is set to the padded size so that getPhaseCompensations reads the
        // enlarged kH and kW.
        coeffFlpNew.getDesc().setShape(coeffShapeAfterPadW);

        TensorFlp coeffFlpPadded = new TensorFlp(coeffFlpNew.getDesc(),paddedDataDimW);
        return coeffFlpPadded;
    }

    public ConstInfo getBiasConstInfo() {
        return biasConstInfo;
    }
}
