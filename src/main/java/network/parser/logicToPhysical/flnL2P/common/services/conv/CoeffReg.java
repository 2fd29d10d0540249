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

import network.parser.general.ConstInfo;
import network.parser.general.Services;

/**
 * Builds the coefficient constant and its deltaQ info from a flp coefficient tensor. Every
 * constructor runs transformCoeff only after the base constructor, so base fields such as type are
 * already set.
 */
public class CoeffReg extends CoeffBase {

	public CoeffReg(TensorFlp coefflp, TensorFlp biasInFlp, TensorDescFlp ifmapFlp, int coeffFactorBase, int convOutputExp, int coeffOchGranularity) {
		// Without an explicit type the layer is treated as ConvQReluQ, the only type for which
		// big-kernel padding applies.
		this (coefflp, biasInFlp, ifmapFlp, FlnType.ConvQReluQ, coeffFactorBase, convOutputExp, coeffOchGranularity);
	}

	public CoeffReg(TensorFlp coefflp, TensorFlp biasInFlp, TensorDescFlp ifmapFlp, FlnType flnType, int coeffFactorBase, int convOutputExp, int coeffOchGranularity) {
		super (coeffFactorBase, coefflp, biasInFlp, ifmapFlp, flnType, convOutputExp);
		this.transformCoeff(coefflp, coeffOchGranularity);
	}

	public CoeffReg(TensorFlp coefflp, TensorFlp biasInFlp, TensorDescFlp ifmapFlp, FlnType flnType, int coeffFactorBase, int convOutputExp, int outputPadH, int outputPadW, int coeffOchGranularity) {
		super (coeffFactorBase, coefflp, biasInFlp, ifmapFlp, flnType, convOutputExp, outputPadH, outputPadW);
		this.transformCoeff(coefflp, coeffOchGranularity);
	}

	protected void transformCoeff(TensorFlp flp, int coeffOchGranularity) throws RuntimeException {
		Etensor coeffEtensorSimd = getCoeffChsPaddedAndSimdOnInCh(flp, flp.getNBits(), coeffOchGranularity); // (h, w, ich, 1) -> (h, w, ich + pad, 32)
		// Big-kernel padding runs after the SIMD layout, so it extends H and W of the final
		// five-dimensional mantissa rather than the raw kernel.
		if (this.isBigKernelCase(flp)) {
			coeffEtensorSimd = this.padBigKernelToDivideBy2(flp, coeffEtensorSimd);
		}
		int mantAddr = flp.getDesc().getStaticAddr();
		EtensorDescriptor etensorDescriptor =
				Services.createDescriptor(coeffEtensorSimd, mantAddr, EtensorType.FLP_VIRTUAL, 3);
		this.coeff = new ConstInfo(etensorDescriptor, coeffEtensorSimd);
		// deltaQ info is built from the same padded tensor and descriptor as the constant, so both
		// describe identical shapes.
		this.deltaQInfo = this.createDeltaQInfo(coeffEtensorSimd, etensorDescriptor);
	}

	protected Etensor getCoeffChsPaddedAndSimdOnInCh(TensorFlp coeffFlp, int numOfBits, int coeffOchGranularity) {
		Etensor coeffEtensor = Services.tensorFlpToEtensor(coeffFlp);  //(h, w, ich) -> (h, w, ich, 1), mant is unsigned
		// in order for the caffe and the model repackaging to work the same way, we pass the original exp, i.e. from the caffe, to the etensor creation.
		int[] origCoeffExpData = coeffFlp.getDesc().getExp();
		int[] newCoeffExpData = coeffEtensor.getExp().getData();

		// update mant of coeffEtensor according to the new values of exp (check the values of the caffe exp in !!model_repackaging!! module)
		int[] coeffMantOrig = coeffEtensor.getMant().getData();
		Shape coeffMantShape = coeffEtensor.getMant().getShape();
		Shape coeffExpShape = coeffEtensor.getExp().getShape();
		Shape coeffExpEtensorMantShape = coeffEtensor.getMant().getShape();
		boolean unsigned = coeffEtensor.getMant().isUnsigned();
		// Mantissas are rescaled to the original exponents before any padding, so padded entries
		// are never rescaled.
		coeffEtensor = getEtensorWithUpdateCoeffMantDataWithNewExp(coeffMantOrig, newCoeffExpData, origCoeffExpData, coeffMantShape,
				coeffExpShape, coeffExpEtensorMantShape, unsigned);

		Etensor coeffEtensorRepeated = Services.repeatExp(coeffEtensor, 3); // (h, w, ich, 1) -> (h, w, ich, 32)
		int coeffSimdSize = Provider.converterProvider.getConvQReluQAdvisor().coeffSimdSize(coeffEtensorRepeated.getMant().getNofBits());
		// Read from the unrepeated tensor. Repeating along dimension 3 does not change dimension
		// 2.
		int ichFlp = coeffEtensor.getMant().getDimSize(2);

		Etensor coeffEtensorPaddedIch =
				Etensor.padding(coeffEtensorRepeated, 2, 0, Services.getPadRequired(ichFlp, coeffSimdSize), 0, 0, false); // (h, w, ich, 32)
							// -> (h, w, ich + ich_pad, 32), simd is on input channels. mdim and val of Etensor padding are default
		int ochFlp = coeffEtensor.getMant().getDimSize(3);
		Etensor coeffEtensorPaddedOch = Etensor.padding(coeffEtensorPaddedIch, 3, 0, Services.getPadRequired(ochFlp, coeffOchGranularity), 0, 0, true);
		Etensor coeffEtensorSimd =
				Provider.converterProvider.getConvQReluQAdvisor().getCoeffEtensorSimd(coeffEtensorPaddedOch); // result data dimension is (h, w, ich + ich_pad, 32)
		return coeffEtensorSimd;
	}

	/**
	 * True only for ConvQReluQ when both sides exceed 3, they are not both multiples of 3, and
	 * neither side is 5 or 7. For example, 4x4 and 4x8 qualify, while 6x9, 5x8 and 3x8 do not.
	 */
	private boolean isBigKernelCase(TensorFlp flp) {
		if (this.type.equals(FlnType.ConvQReluQ)){
			int origKh = (int) flp.getDesc().getShape().get(0);
			int origKw = (int) flp.getDesc().getShape().get(1);

			//kw/h greater then 3, is smaller no actions required. it will fit into 3x3 kernel
			if(origKh > 3 && origKw > 3) {
				//check the cases that are not devided by 3. (2x3 or 3x2 cases)
				if(!(origKh % 3 == 0 && origKw % 3 == 0) && origKh != 5 && origKw != 5 && origKw != 7 && origKh != 7) {
					return true;
				}
			}
		}
		return false;
	}

	private Etensor padBigKernelToDivideBy2(TensorFlp flp, Etensor coeffEtensorSimd) {
		// pads complex kernels to make them divided by 2. example, 3X2 kernel size will create 4x2.
		int origKh = (int) flp.getDesc().getShape().get(0);
		int origKw = (int) flp.getDesc().getShape().get(1);
		Tuple2<Integer, Integer> kernelGranularity = Services.getKernelGranularity(origKh, origKw);
		int kHGranularity = kernelGranularity.first;
		int kWGranularity = kernelGranularity.second;
		int padKHRequired = Services.getPadRequired(origKh, kHGranularity);
		int padKWRequired = Services.getPadRequired(origKw, kWGranularity);
		// Zeros are added only after H and W (indices 1 and 2) of the mantissa. The exponent is
		// reused unpadded.
		ArrayList<Integer> padBefore = new ArrayList<>(Calc.getConstList(5, 0));
		ArrayList<Integer> padAfter = new ArrayList<>(Arrays.asList(0, padKHRequired, padKWRequired, 0, 0));

		Tensor coeffMantPadded = Tensor.padding(coeffEtensorSimd.getMant(), padBefore, padAfter, 0);
		return new Etensor(coeffMantPadded, coeffEtensorSimd.getExp());
	}
}
