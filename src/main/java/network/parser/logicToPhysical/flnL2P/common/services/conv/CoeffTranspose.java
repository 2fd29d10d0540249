package network.parser.logicToPhysical.flnL2P.common.services.conv;

import evsaTec.advisors.common.Provider;

import dsp.common.Etensor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.enums.FlnType;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;

import java.util.ArrayList;
import java.util.Arrays;

import network.parser.general.Services;

/**
 * Same coefficient pipeline as CoeffReg, but for ConvTranspose: the kernel is flipped in H and W
 * and zero rows and columns are added before it. isBigKernelCase never applies, because the type
 * is not ConvQReluQ.
 */
public class CoeffTranspose extends CoeffReg{

	public CoeffTranspose(TensorFlp coefflp, TensorFlp biasInFlp, TensorDescFlp ifmapFlp, int coeffFactorBase, int convOutputExp, int outputPadH, int outputPadW, int coeffOchGranularity) {
		super (coefflp, biasInFlp, ifmapFlp, FlnType.ConvTranspose, coeffFactorBase, convOutputExp, outputPadH, outputPadW,coeffOchGranularity);
	}

	@Override
	protected Etensor getCoeffChsPaddedAndSimdOnInCh(TensorFlp coeffFlp, int numOfBits, int coeffOchGranularity) {
		Etensor coeffEtensor = Services.tensorFlpToEtensor(coeffFlp);  //(h, w, ich) -> (h, w, ich, 1), mant is unsigned
		// in order for the caffe and the model repackaging to work the same way, we pass the original exp, i.e. from the caffe, to the etensor creation
		int[] origCoeffExpData = coeffFlp.getDesc().getPaddedExp(coeffOchGranularity); //(h, w, ich, och)
		int[] newCoeffExpData = coeffEtensor.getExp().getData();

		// update mant of coeffEtensor according to the new values of exp (check the values of the caffe exp in !!model_repackaging!! module)
		int[] coeffMantOrig = coeffEtensor.getMant().getData();
		Shape coeffMantShape = coeffEtensor.getMant().getShape();
		Shape coeffExpShape = coeffEtensor.getExp().getShape();
		Shape coeffExpEtensorMantShape = coeffEtensor.getMant().getShape();
		boolean unsigned = coeffEtensor.getMant().isUnsigned();
		coeffEtensor = getEtensorWithUpdateCoeffMantDataWithNewExp(
				coeffMantOrig, newCoeffExpData, origCoeffExpData, coeffMantShape, coeffExpShape, coeffExpEtensorMantShape, unsigned);  //(h, w, ich, 1)

		// flip coeffMant, coeffExp is not changed
		Tensor revH = Tensor.reverse(coeffEtensor.getMant(), 0);
		Tensor revHW = Tensor.reverse(revH, 1);
		Etensor etensorRevHW = new Etensor(revHW, coeffEtensor.getExp());  //(h, w, ich, 1)

		Etensor coeffEtensorRepeated = Services.repeatExp(etensorRevHW, 3);  //(h, w, ich, 1) ->(h, w, ich, 32)
		int coeffSimdSize = Provider.converterProvider.getConvQReluQAdvisor().coeffSimdSize(coeffEtensorRepeated.getMant().getNofBits());
		int ichFlp = coeffEtensor.getMant().getDimSize(2);  //ich

		Etensor coeffEtensorPaddedIch = Etensor.padding(coeffEtensorRepeated, 2, 0, Services.getPadRequired(ichFlp, coeffSimdSize), 0, 0, false);		//(h, w, ich, 32) -> (h, w, ich+pad, 32)

		int ochFlp = coeffEtensor.getMant().getDimSize(3);  //och
		Etensor coeffEtensorPaddedOch =
				Etensor.padding(coeffEtensorPaddedIch, 3, 0, Services.getPadRequired(ochFlp, coeffOchGranularity), 0, 0, true); //(h, w, ich+pad, 32) -> (h, w, ich+pad, och+pad)
		Etensor coeffEtensorSimd =
				Provider.converterProvider.getConvQReluQAdvisor().getCoeffEtensorSimd(coeffEtensorPaddedOch); // result data dimension is (h, w, ich + ich_pad, 32)
		/*
		 * Pad H and W of Coeff
		 */
		ArrayList<Integer> prePad = new ArrayList<>(Arrays.asList(0, outputPadH, outputPadW, 0, 0));
		ArrayList<Integer> postPad = new ArrayList<>(Arrays.asList(0, 0, 0, 0, 0));
		ArrayList<Boolean> expPad = new ArrayList<>(Arrays.asList(false, false, false, false, false));

		Etensor coeffPadded = Etensor.padding(coeffEtensorSimd, prePad, postPad, 0, 0, expPad);
		return coeffPadded;  //(outHF + h -1, outWF + w -1, ich + ich_pad, 32), new H W are 0 padded and exp is unchanged
	}
}
