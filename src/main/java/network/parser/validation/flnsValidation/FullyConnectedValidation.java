/*
 * Checks a fully connected layer's coefficient, bias, input and output descriptors, and then
 * checks how well each output channel's bias and weights fill their ML range. The base class
 * checks run first, then the shape, ML-axis and bit-width checks, which fail through Validation.
 * checkCoeffBiasTightness only logs: for bias and for weights separately, it counts the output
 * channels whose largest absolute value is under half the channel's ML. It then reports the one
 * channel with the most back-off bits.
 */
package network.parser.validation.flnsValidation;

import const_names.flns.FullyConnectedNames;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.logic.FlnInfoLogic;

import java.util.Arrays;
import java.util.List;

import network.parser.general.Validation;
import network.parser.validation.FlnValidation;

//* Class: Fully Connected Network
//*
@SuppressWarnings({"java:S3776"})
public class FullyConnectedValidation extends FlnValidation {

    public static final String coeffName = FullyConnectedNames.INSTANCE.getCoeffName();
    public static final String biasName = FullyConnectedNames.INSTANCE.getBiasName();
    public static final String ifmapName = FullyConnectedNames.INSTANCE.getInputName();
    public static final String ofmapName = FullyConnectedNames.INSTANCE.getOutputName();

    // Coefficients must be 2-D with ML along axis 1 and 2, 4 or 8 bits. Bias must be 1-D, the
    // input 8 bits and the output 8 or 16 bits. The tightness scan runs last and only warns, so it
    // never rejects a layer that passed these checks.
    @Override
    public void exec(FlnInfoLogic flnLogicInfo, boolean checkInOutOverlap) {
        super.exec(flnLogicInfo, checkInOutOverlap);
        TensorDescFlp coeffDesc = flnLogicInfo.getConst(coeffName).getDesc();
        Validation.checkNofDim (coeffName, coeffDesc, 2);
        Validation.checkMlAxis (coeffName, coeffDesc, 1);
        Validation.checkNbits(coeffName, coeffDesc, Arrays.asList(2,4,8));

        TensorDescFlp biasDesc = flnLogicInfo.getConst(biasName).getDesc();
        Validation.checkNofDim (biasName, biasDesc, 1);

        TensorDescFlp ifmapDesc = flnLogicInfo.getInput(ifmapName);
        Validation.checkNbits(ifmapName, ifmapDesc, 8);
        TensorDescFlp ofmapDesc = flnLogicInfo.getOutput(ofmapName);
        Validation.checkNbits(ofmapName, ofmapDesc, Arrays.asList(8,16));

        checkCoeffBiasTightness(flnLogicInfo);
    }

    //Check ML bits relative to Actual Coeff and bias bits
    //Conditions for warning: MaxEffectiveBits(coeff)      <  1 bit of given bits;
    //                        MaxEffectiveBits(bias)       <  1 bit of given bits;
    //Check only if ML>0 on any channel

    public static void checkCoeffBiasTightness (FlnInfoLogic flnInfoLogic) {
        // For bias and for coefficients alike, this keeps the number of non-tight channels and the
        // largest back-off in bits. It also keeps the channel index (-1 until a channel is
        // flagged) and that channel's ML and absolute value.
        int biasNofNonTightOchs = 0;
        int nofBitsMaxBackoffBias = 0;
        int ochMaxBackoffIdxBias = -1;
        double mlMaxBackoffBias = 0;
        double absMaxBackoffBias = 0;
        int coeffNofNonTightOchs = 0;
        int nofBitsMaxBackoffCoeff = 0;
        int ochMaxBackoffIdxCoeff = -1;
        double mlMaxBackoffCoeff = 0;
        double absMaxBackoffCoeff = 0;

        TensorFlp biasTensor = flnInfoLogic.getConst(biasName);
        TensorFlp coeffTensor = flnInfoLogic.getConst(coeffName);
        // The output-channel count comes from the bias size. The coefficient slice below takes
        // column ochIdx of axis 1, so the coefficients need at least that many columns.
        int nofOch = biasTensor.getTotalSize();

        for (int ochIdx=0; ochIdx < nofOch; ochIdx++) {
            // A single ML entry is shared by every channel; otherwise ML is indexed per output
            // channel.
            int mlBiasIdx = biasTensor.getDesc().getMl().size() == 1 ? 0 : ochIdx;
            double mlBias = biasTensor.getDesc().getMl().get(mlBiasIdx);
            double absValBias = Math.abs(biasTensor.getData()[ochIdx]);
            double biasRatio = absValBias / mlBias;
            // A ratio under 0.5 means the top magnitude bit is unused. Zero bias values and MLs at
            // or below the tiny threshold are skipped. Since ratio < 0.5 gives 1/ratio > 2, the
            // back-off is at least 1, so the first flagged channel is always recorded. Example: ML
            // = 8 and |bias| = 1 give ratio 0.125, and log2(8) = 3 back-off bits.
            if (biasRatio < 0.5 && mlBias > 2.328306436538696e-10 && biasRatio != 0.0 ){
                biasNofNonTightOchs++;
                int nofBitsBackoffBias = (int)Math.floor(Calc.log2(1.0/biasRatio));
                // The comparison is strict, so among equal back-offs the lowest channel index is
                // reported.
                if (nofBitsMaxBackoffBias < nofBitsBackoffBias ) {
                    nofBitsMaxBackoffBias = nofBitsBackoffBias;
                    ochMaxBackoffIdxBias = ochIdx;
                    mlMaxBackoffBias = mlBias;
                    absMaxBackoffBias = absValBias;
                }
            }
            int mlCoeffIdx = coeffTensor.getDesc().getMl().size() == 1 ? 0 : ochIdx;
            double mlCoeff = coeffTensor.getMl().get(mlCoeffIdx);
            if (!(mlCoeff <= 2.328306436538696e-10)) { //Check only if ML>0
                // Offset (0, ochIdx), step (1, 1) and length (rows, 1) select the whole column for
                // this output channel.
                List<Integer> offset = Arrays.asList(0, ochIdx);
                List<Integer> length = Arrays.asList(coeffTensor.getShape().get(0), 1);
                double[] curOchCoeffData = TensorFlp.getSliceData(coeffTensor, offset, Arrays.asList(1,1), length);
                boolean isCoeffOchTight = false;
                double coeffMaxRatio = 0.0;
                double absValCoeffWarning = 0.0;

                // The loop stops at the first value reaching half of ML. The running max ratio and
                // max abs value are complete only when no value breaks out, which is the only case
                // where they are used.
                for (double curCoeffVal : curOchCoeffData){
                    double absValCoeff = Math.abs(curCoeffVal);
                    absValCoeffWarning = Math.max(absValCoeffWarning, absValCoeff); //Save final max abs value for warning print
                    double coeffRatio = absValCoeff / mlCoeff;
                    coeffMaxRatio = Math.max(coeffMaxRatio, coeffRatio); //Calculate max abs ratio
                    if (coeffRatio >= 0.5) {
                        isCoeffOchTight = true; //Coeff is tight, no need to print it
                        break;
                    }
                }
                // An all-zero column is not flagged, which also keeps log2 from being taken of
                // 1/0.
                if (coeffMaxRatio == 0.0) {             //If all abs values are 0 then nothing to print
                    isCoeffOchTight = true;
                }
                if (!isCoeffOchTight) {
                    coeffNofNonTightOchs++;
                    // Example: ML = 4 and max |w| = 0.9 give ratio 0.225, 1/0.225 ≈ 4.44, and log2
                    // ≈ 2.15, floored to 2 bits.
                    int nofBitsBackoffCoeff = (int)Math.floor(Calc.log2(1.0/coeffMaxRatio));
                    if (nofBitsMaxBackoffCoeff < nofBitsBackoffCoeff) {
                        nofBitsMaxBackoffCoeff = nofBitsBackoffCoeff;
                        ochMaxBackoffIdxCoeff = ochIdx;
                        mlMaxBackoffCoeff = mlCoeff;
                        absMaxBackoffCoeff = absValCoeffWarning;
                    }
                }
            }
        }
        // Only the worst channel is printed, not the count. The warning carries the layer id and
        // the info line carries the FLN id.
        if (biasNofNonTightOchs > 0) {
            TestOptions.getInstance().logger.warn("Id = " + flnInfoLogic.getDnnConvLayerId()  + ": Detect FullyConnected bias tensor with suboptimal dynamic range values. " +
                    "ChannelOut = " + ochMaxBackoffIdxBias + " , ML = " + mlMaxBackoffBias + " , Abs(val) = " + absMaxBackoffBias);
            TestOptions.getInstance().logger.info("FlnId=" + flnInfoLogic.getDnnConvFlnId() + " bias qInfo might be bad (not tight) for output channel" +
                    " " + ochMaxBackoffIdxBias + " backOffBits=" + nofBitsMaxBackoffBias );
        }
        if (coeffNofNonTightOchs > 0) {
            TestOptions.getInstance().logger.warn("Id = " + flnInfoLogic.getDnnConvLayerId()  + ": Detect FullyConnected coefficients tensor with suboptimal dynamic range values. " +
                    "ChannelOut = " + ochMaxBackoffIdxCoeff + " , ML = " + mlMaxBackoffCoeff + " , max(Abs(val)) = " + absMaxBackoffCoeff);
            TestOptions.getInstance().logger.info("FlnId=" + flnInfoLogic.getDnnConvFlnId() + " weights qInfo might be bad (not tight) for output channel" +
                    " " + ochMaxBackoffIdxCoeff + " backOffBits=" + nofBitsMaxBackoffCoeff );
        }
    }
}
