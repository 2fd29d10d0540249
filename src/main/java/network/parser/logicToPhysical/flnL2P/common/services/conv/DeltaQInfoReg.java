/*
 * Builds the per-output-channel requantization constant for a convolution whose coefficients
 * arrive as an Etensor, and packages it as a ConstInfo for the L2 bank. The constructor stores its
 * inputs and then runs createDeltaQInfo. Mantissa factors come from the coefficient MLs. The
 * coefficient Etensor is first brought into a SIMD layout when it has fewer than five dimensions,
 * and that layout sets how far both exponent lists are padded. Shifts are the bias exponents, plus
 * one per channel whose ML is exactly its power of two, minus convOutStatisticExp.
 */
package network.parser.logicToPhysical.flnL2P.common.services.conv;

import evsaTec.advisors.common.Provider;

import dsp.common.Calc;
import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.Shape;
import dsp.common.Tensor;
import dsp.common.TensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import network.parser.general.ConstInfo;
import network.parser.general.Services;

public class DeltaQInfoReg {
	
	protected TensorDescFlp coeffFlpSymetricDesc ;
	protected TensorDescFlp biasFlpPow2MlChanged  ;
	protected Etensor coeffEtensor;
	protected int coeffFactorAddrBase;
	protected int convOutStatisticExp;
	protected ConstInfo deltaQInfoConstInfo;
		
	
	public DeltaQInfoReg(TensorDescFlp coeffFlpSymetricDesc, TensorDescFlp biasFlpPow2MlChanged, 
			Etensor coeffEtensor, int coeffFactorAddrBase, int convOutStatisticExp) {
		this.coeffFlpSymetricDesc = coeffFlpSymetricDesc;
		this.biasFlpPow2MlChanged = biasFlpPow2MlChanged;
		this.coeffEtensor = coeffEtensor;
		this.coeffFactorAddrBase = coeffFactorAddrBase;
		this.convOutStatisticExp = convOutStatisticExp;
		// Runs last because it reads every field assigned above.
		createDeltaQInfo();
	}
	
	protected void createDeltaQInfo() {
		Etensor deltaQInfo = createDeltaQInfoEtensor(coeffEtensor);		
		deltaQInfoConstInfo = createConstInfoOfDeltaQInfo(deltaQInfo);
	}
	
	protected Etensor createDeltaQInfoEtensor(Etensor coeffEtensor) {
		Tensor coeffFactorMantTensor =  createDeltaQInfoMant();
		Etensor coeffEtensorSimd = new Etensor(coeffEtensor);		
		// A mantissa with five or more dimensions is treated as already in SIMD form and is used
		// as copied.
		if (coeffEtensorSimd.getMant().getNofDim() < 5) {
			coeffEtensorSimd = transfromCoeffToSimdFormat(coeffEtensor);
		}
		Tensor coeffExpTensor =  createDeltaQInfoExp(coeffEtensorSimd);
		Etensor coeffExp = new Etensor(coeffFactorMantTensor, coeffExpTensor);
		return coeffExp;
	}
	
	
	private Etensor transfromCoeffToSimdFormat(Etensor etensor0) {
		// Repeats the exponent along dimension 3, then pads dimension 2 (input channels) and
		// dimension 3 (output channels) by the amounts getPadRequired returns for 32. Padding is
		// added only at the end of each dimension.
		Etensor etensor1 = Services.repeatExp(etensor0, 3);
		int ichFlp = etensor0.getMant().getDimSize(2);
		int lastIchPadd = Services.getPadRequired(ichFlp, 32);
		Etensor etensor2 = Etensor.padding(etensor1, 2, 0, lastIchPadd, 0, 0, false);
		int ochFlp = etensor0.getMant().getDimSize(3);
		int lastOchPadd = Services.getPadRequired(ochFlp, 32);
		Etensor etensor3 = Etensor.padding(etensor2, 3, 0, lastOchPadd, 0, 0, true);
		
		Etensor coeffEtensorSimd;
		// 8-bit coefficients are converted along dimension 2 alone. Narrower ones also pack
		// dimension 3 with 8/bits per group, so 4-bit gives 2 and 2-bit gives 4.
		if (etensor3.getMant().getNofBits() == 8) {
			coeffEtensorSimd = Services.scalar2Simd(etensor3, 2); 
		}
		else {
			coeffEtensorSimd = 
					Services.scalar2Simd(etensor3, Arrays.asList(new Integer[] {2,3}), Arrays.asList(new Integer[] {32,8/etensor3.getMant().getNofBits()}));
		}
		return coeffEtensorSimd;
	}

	
	protected ConstInfo createConstInfoOfDeltaQInfo(Etensor deltaQInfo) {
		//deltaQInfo tensor
		int deltaQInfoBaseAddr = Services.byteAddrToVecAddr(coeffFactorAddrBase);
		TensorDescriptor deltaQInfoMantTensorDesc = new TensorDescriptor(deltaQInfo.getMant().getShape().getSubShape(1),deltaQInfoBaseAddr,8,32,0,MemBankNames.L2,true);
		// The exponent block begins where the mantissa block ends, using the mantissa's total size
		// converted to vector units.
		int deltaQInfoExpBaseAddr = (deltaQInfoBaseAddr + Services.byteAddrToVecAddr(deltaQInfo.getMant().getTotalSize()));
		TensorDescriptor deltaQInfoExpTensorDesc = new TensorDescriptor(deltaQInfo.getExp().getShape().getSubShape(1),deltaQInfoExpBaseAddr,8,32,0,MemBankNames.L2,false);
		EtensorDescriptor deltaQInfoDescriptor = new EtensorDescriptor(deltaQInfoMantTensorDesc,deltaQInfoExpTensorDesc);
		ConstInfo constInfoExp = new ConstInfo(deltaQInfoDescriptor,deltaQInfo);
		return constInfoExp;
	}
		
	protected Tensor createDeltaQInfoMant() {	
		int[] coeffFactorData = getCoeffFactorData(8, true);
		int simdSize = 32;
		// Example: 70 factors give ceil(70/32) = 3 columns.
		int outCh =(int) Math.ceil(((double)coeffFactorData.length)/((double)simdSize));
		Shape coeffFactorShape = new Shape(Arrays.asList(new Integer[] {simdSize,outCh}));
		Tensor coeffFactorTensor = new Tensor(coeffFactorShape, coeffFactorData, 8, true);
		return  coeffFactorTensor;
	}
	
	protected Tensor createDeltaQInfoExp(Etensor coeffEtensorSimd) {
		// The channel count is dimension 4 times the advisor's factor, truncated to an int.
		// Calc.roundUp with 32 gives the padding that both exponent lists share, so their entries
		// line up index by index.
		double nofOchInCoeffSimd = Provider.converterProvider.getConvQReluQAdvisor().coeffOchFactor(coeffEtensorSimd.getMant().getDimSizes());
		int nofOchInCoeffNonSimd = coeffEtensorSimd.getMant().getShape().getDimSizes(4);
		int ochDivisorPadded = Calc.roundUp((nofOchInCoeffNonSimd*(int)nofOchInCoeffSimd),32);
		int[] coeffFactorExp = getCoeffFactorExp(coeffFlpSymetricDesc,ochDivisorPadded);
		// Unlike the matrix-multiply path, the partial-sum exponents come directly from the bias
		// descriptor rather than being computed from bit widths.
		int[] convPsumExpData = (biasFlpPow2MlChanged.getPaddedExp(ochDivisorPadded)); //for ML > 1
		convPsumExpData = fixCoeffExpDataToSupportMlNotPowerOf2(convPsumExpData,coeffFactorExp);
		// Each shift is the corrected bias exponent minus convOutStatisticExp; for example, 12 + 1
		// - 10 = 3.
		int[] shifts = Calc.vecSubtract(convPsumExpData, convOutStatisticExp);
		Shape coeffExpShape = getCoeffExpShape(coeffEtensorSimd,false);//always get the simd shape
		Tensor coeffExpTensor = new Tensor(coeffExpShape, shifts, 8);
		return  coeffExpTensor;
	}

	/**
	 * Turns each output-channel ML into a factor of coeffNumOfBits bits. A single ML is replicated
	 * to the size of the last shape dimension. The result length follows getPaddedExp(32), and
	 * unused slots stay 0.
	 */
	public int[] getCoeffFactorData(int coeffNumOfBits, boolean unsigned) {
		List<Double> mls = coeffFlpSymetricDesc.getMl();
		//discover if there is one ml or ml per och		
		int chOutDimSize = (int) coeffFlpSymetricDesc.getShape().get(coeffFlpSymetricDesc.getShape().size()-1);
		//if one ml need to init a list whith identical ml. 
		if (chOutDimSize != mls.size()) {
			List<Double> mlsTemp = new ArrayList<Double>();
			for (int i=0 ;i< chOutDimSize ; i++)  
				mlsTemp.add((double) mls.get(0));
			mls = mlsTemp;
		}
		int vectorSize = 256;
		int numOfElemInVector = vectorSize/8;
		int[] coeffExp = (coeffFlpSymetricDesc.getPaddedExp(numOfElemInVector));//the exps have padding
		int numOfFactors = coeffExp.length;
		int[] factors = new int[numOfFactors];
		int i = 0;
		for (double ml : mls) {  
			factors[i] = getFactorFromMl(ml,coeffExp[i],coeffNumOfBits,unsigned);
			i++;
		}
		return factors;
	}
	
	/**
	 * An ML equal to 2^exponent gives a ratio of exactly 1 and passes mlFactor 2 to flpToInt;
	 * other ratios pass 1.
	 */
	private int getFactorFromMl(double ml, int coeffExpData, int noOfBit, boolean unsigedFlag) {
		double factorDouble = ml/Math.pow(2, coeffExpData);
		//in the original Ml format the exp point(in addition to the MLO) is left to the LSB of the ml
		double mlFactor = ((factorDouble == 1) ? 2 :1);
		int factor = TensorFlp.flpToInt(factorDouble,mlFactor,noOfBit, unsigedFlag,false);
		return factor;
	}

	
	/**
	 * Returns 1 where the ML equals 2^exponent and 0 elsewhere, with padded slots left at 0. The
	 * padded length must cover the ML count.
	 */
	public int[] getCoeffFactorExp(TensorDescFlp coeffFlp, int ochDivisor) {
		List<Double> mls = coeffFlp.getMl();	
		int chOutDimSize = (int) coeffFlp.getShape().get(coeffFlp.getShape().size()-1);
		//if one ml need to init a list whith identical ml. 
		if (chOutDimSize != mls.size()) {
			mls = new ArrayList<Double>();
			for (int i=0 ;i< chOutDimSize ; i++)  
				mls.add((double) coeffFlp.getMl().get(0));
		}
		int[] coeffExp = coeffFlp.getPaddedExp(ochDivisor);
		int numOfFactors = coeffExp.length;//the exps have padding
		int[] factorsExp = new int[numOfFactors];
		int i = 0;
		for (double ml : mls){
			factorsExp[i] = getFactorExpFromMl(ml, coeffExp[i]);
			i++;
		}			
		return factorsExp;
	}
	
	protected int getFactorExpFromMl(double ml, int coeffExpData) {
		double factorDouble = ml/Math.pow(2, coeffExpData);
		//in the original Ml format the exp point(in addition to the MLO) is left to the LSB of the ml
		int expFactor = ((factorDouble == 1) ? 1 :0);
		return expFactor;
	}


	/**
	 * Adds 1 wherever the flag is nonzero. The loop length is taken from coeffExpData, so
	 * factorsExp must be at least as long.
	 */
	protected int[] fixCoeffExpDataToSupportMlNotPowerOf2(int[] coeffExpData , int[] factorsExp) {
		int[] fixExpCoeff = new int[coeffExpData.length];
		for (int i = 0 ; i < fixExpCoeff.length ; i++) {
			int backoff = (factorsExp[i]==0) ? 0:1;
			fixExpCoeff[i] = (coeffExpData[i]+backoff);
		}
		return fixExpCoeff;
	}
		
	
	protected Shape getCoeffExpShape(Etensor coeffEtensorSimd, boolean regularOrSimdFormat) {
		// The channel dimension index comes from the Etensor's dimension count, while the channel
		// count itself is read from the mantissa.
		int chNum = coeffEtensorSimd.getNofDim() - 1;
		int nofBits = coeffEtensorSimd.getMant().getNofBits();
		double coeffExpSimd = 32;
		int nofOch = coeffEtensorSimd.getMant().getDimSize(chNum);
		// Below 8 bits, and only in the SIMD layout, the channel count is scaled by the advisor's
		// factor and truncated.
		if (nofBits < 8 && !regularOrSimdFormat) {
			double coeffOchFactor = Provider.converterProvider.getConvQReluQAdvisor().coeffOchFactor(coeffEtensorSimd.getMant().getDimSizes());
			nofOch = (int) (coeffEtensorSimd.getMant().getDimSize(chNum) * coeffOchFactor);
		}
		if (regularOrSimdFormat) { //for array mul.. needs 4 dimention. 
        	Shape coeffExpShape = Shape.of(new int []{1,1,1,nofOch});
            return coeffExpShape;
        }
		// Floating-point division lets ceil round up; for example, 40 channels give 2 columns of
		// 32.
		int expOutChannels = (int) Math.ceil(nofOch/coeffExpSimd);
		Shape coeffExpShape = Shape.of(new int []{(int) coeffExpSimd,expOutChannels});
		return coeffExpShape;
	}

   
	public ConstInfo getDeltaQInfoConstInfo() {
		return deltaQInfoConstInfo;
	}
}
