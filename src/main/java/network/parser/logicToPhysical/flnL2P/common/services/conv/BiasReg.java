/*
 * Converts a convolution or fully-connected bias into a 32-bit, SIMD-aligned constant with its
 * descriptor, computed in the constructor and read through getBiasConstInfo. Mantissas are padded
 * to the ofmap SIMD width and rescaled to 32 bits at the output exponents. When the advisor asks
 * for unsigned-ifmap compensation, one compensation per filter, zero-padded to the same length, is
 * added before quantizing. Unlike the transposed variant, nothing is repeated per phase, and the
 * descriptor is placed at the bias tensor's own static address.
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
import java.util.Collections;
import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.Services;

public class BiasReg {

    protected TensorFlp coeffFlp;
    protected TensorFlp biasFlp;
    protected TensorDescFlp ifmapDescFlp;
    protected TensorDescFlp ofmapDescFlp;
    protected ConstInfo biasConstInfo;

    /**
     * backOffOpt is accepted but not stored; transformBias runs last because it reads the fields
     * set above.
     */
    public BiasReg(TensorFlp coeffFlp, TensorFlp biasFlp, TensorDescFlp ifmapDescFlp,
                   int backOffOpt, TensorDescFlp ofmapDescFlp) {

        this.coeffFlp = coeffFlp;
        this.biasFlp = biasFlp;
        this.ifmapDescFlp = ifmapDescFlp;
        this.ofmapDescFlp = ofmapDescFlp;
        transformBias();
    }

    protected void transformBias() throws RuntimeException {

        int nofCh = biasFlp.getData().length;
        boolean unsigned = ifmapDescFlp.getUnsigned();

        Etensor biasEtensor = Services.tensorFlpToEtensor(biasFlp, false, false);
        biasEtensor = Services.repeatExp(biasEtensor, 0);
        biasEtensor = Services.reshape(biasEtensor, Shape.of(new int[]{1, 1, nofCh}), Shape.of(new int[]{1, 1, nofCh}));

        //From FP16 to FP32
        final int convOfmapBits = 32;
        // Lane count for the ofmap width, for example 256/8 = 32 lanes for an 8-bit ofmap.
        final int ofmapSimdSize = (256 / ofmapDescFlp.getNBits());
        final int[] biasInExp = biasFlp.getDesc().getPaddedExp(ofmapSimdSize);
        int ochFlp = biasEtensor.getMant().getDimSize(2);
        // Channel axis 2 is padded to fit the SIMD width, so the mantissa and exponent arrays
        // below cover the padded channel count.
        biasEtensor = Etensor.padding(biasEtensor, 2, 0, Services.getPadRequired(ochFlp, ofmapSimdSize), 0, 0, true);
        final int[] biasInMantVec = biasEtensor.getMant().getData();
        final int[] biasOutExp = biasEtensor.getExp().getData();

        long[] bias32BitAndNewExpLong = Services.changeBitsAndExp(biasInMantVec, biasFlp.getNBits(), biasInExp, convOfmapBits, biasOutExp, false, false);

        //Unsigned ifmap need a bias compensation
        boolean unsignedBiasCompensation = Provider.converterProvider.getConvQReluQAdvisor().addUnsignedIfmapBiasCompensation(unsigned);

        if (unsignedBiasCompensation) {
            List<Long> compensation = new ArrayList<>();
            // Each filter's double compensation is converted at the output exponents, giving one
            // long per real filter.
            compensation.addAll(Services.double2SignLongList(getCompensation(ifmapDescFlp, coeffFlp), biasOutExp, convOfmapBits));
            // Zeros are appended so the compensation list reaches the padded bias length, because
            // Calc.vecAdd adds element by element by position.
            compensation.addAll(Collections.nCopies(Services.getPadRequired(compensation.size(), ofmapSimdSize), 0L));

            long[] biasNew = Calc.vecAdd(Calc.listTarrayLong(compensation), bias32BitAndNewExpLong);
            bias32BitAndNewExpLong = biasNew;
        }

        int[] bias32BitAndNewExp = Services.long2intquant(bias32BitAndNewExpLong, convOfmapBits, false, true);

        // The shape stays at the padded 1x1xC; the compensation changes values, not layout.
        Tensor mantScalar = new Tensor(biasEtensor.getMant().getShape(), bias32BitAndNewExp, convOfmapBits);
        Tensor expScalar = new Tensor(biasEtensor.getExp().getShape(), biasOutExp, convOfmapBits);

        // Create an Etensor from the final mantissa and exponent vectors
        Etensor bias32bEtensor = new Etensor(mantScalar, expScalar);

        // create a 32-bit SIMD-aligned ETensor
        Etensor biasSimdEtensor = Services.scalar2Simd(bias32bEtensor, 2);

        // write simd etensor
        int mantAddr = biasFlp.getDesc().getStaticAddr();
        EtensorDescriptor etensorDescriptor = Services.createDescriptor(biasSimdEtensor, mantAddr, EtensorType.FLP_VIRTUAL, 3);
        biasConstInfo = new ConstInfo(etensorDescriptor, biasSimdEtensor);
    }

    /**
     * @param ifmapDescFlp floating-point ifmap descriptor
     * @param coeffFlp     floating-point coefficients vector
     * @return list of compensations, one value per filter
     */
    public static double[] getCompensation(TensorDescFlp ifmapDescFlp, TensorFlp coeffFlp) throws RuntimeException {

        // Only the first ifmap ml value is used as the scale for every filter.
        double ifmapML = (double) ifmapDescFlp.getMl().get(0);

        int mlIdx = coeffFlp.getDesc().getShape().size() - 1;
        int numGroups = coeffFlp.getDesc().getShape().get(mlIdx);
        int GroupSize = 1;
        final boolean isGroupConv = coeffFlp.getDesc().getShape().size() == 5;
        if (isGroupConv) {
            numGroups = coeffFlp.getDesc().getShape().get(4);
            GroupSize = coeffFlp.getDesc().getShape().get(3);
        }

        int numOfDims = coeffFlp.getDesc().getShape().size();
        int numOfZerosToComp = 0;
        // A 2-D shape is treated as fully connected. Zero slots come from padding cIn to 16 /
        // coefficient bits, for example 16/8 = 2 for 8-bit coefficients. For convolution, cIn is
        // padded to 32 and the pad is multiplied by kh*kw taps.
        if (numOfDims == 2) {// FC
            int cIn = coeffFlp.getDesc().getShape().get(0);
            numOfZerosToComp = Services.getPadRequired(cIn, 16 / coeffFlp.getDesc().getNBits());
        } else {
            int cIn = coeffFlp.getDesc().getShape().get(2);
            int kh = coeffFlp.getDesc().getShape().get(0);
            int kw = coeffFlp.getDesc().getShape().get(1);
            numOfZerosToComp = Services.getPadRequired(cIn, 32) * kh * kw;
        }

        // Variable declaration and initialization
        double[] newCoeffData = coeffFlp.getData();
        // Coefficients per filter; for example, a 3x3x16x32 kernel holds 4608 values, which gives
        // 4608/32 = 144 per filter.
        int filterSize = newCoeffData.length / (numGroups * GroupSize);
        double[] compensation = new double[numGroups * GroupSize];

        //compensation = sum_over_ci_and_taps(wi) * dataML/(2)
        for (int filter = 0; filter < numGroups; filter++) {
            for (int j = 0; j < GroupSize; j++) {
                for (int i = 0; i < filterSize; i++) {
                    // The filter index varies fastest, then the group slot j, then i with stride
                    // numGroups*GroupSize, matching an M-last layout.
                    double currCoeffData = newCoeffData[i * GroupSize * numGroups + j * numGroups + filter];
                    compensation[filter * GroupSize + j] = compensation[filter * GroupSize + j] + currCoeffData;
                }
                // When recurrent values exist and the first fixed one is nonzero, each padded zero
                // slot adds that value /128 times this filter's coefficient ml, so padding changes
                // the sum.
                if (!coeffFlp.getDesc().getRecurrentValues().isEmpty() && (coeffFlp.getDesc().getFixedRecurrentValues().get(0) != 0)) {
                    for (int i = 0; i < numOfZerosToComp; i++) {
                        double currCoeffData = coeffFlp.getDesc().getFixedRecurrentValues().get(0);
                        compensation[filter * GroupSize + j] = compensation[filter * GroupSize + j] + currCoeffData / 128 * coeffFlp.getMl().get(filter);
                    }
                }

                // The finished sum is scaled by ifmap ml / 2, the same factor the transposed
                // variant applies per phase.
                compensation[filter * GroupSize + j] = compensation[filter * GroupSize + j] * (ifmapML / 2);
            }
        }
        return compensation;
    }

    public ConstInfo getBiasConstInfo() {
        return biasConstInfo;
    }
}
