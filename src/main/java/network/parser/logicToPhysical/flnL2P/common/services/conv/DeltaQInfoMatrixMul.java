/*
 * Builds the per-output-channel requantization constant for a matrix multiply and packages it as a
 * ConstInfo for the L2 bank. The constructor stores the coefficient and input descriptors and then
 * runs createDeltaQInfo, so getDeltaQInfoConstInfo returns a finished result as soon as the object
 * exists. The mantissa part holds 8-bit unsigned factors, one per output channel, derived from
 * each coefficient ML relative to its padded exponent and laid out 32 to a column. The exponent
 * part holds one shift per channel. Each shift is the native partial-sum exponent, plus one where
 * the ML is exactly its power of two, minus convOutStatisticExp.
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

public class DeltaQInfoMatrixMul {
	protected TensorDescFlp coeffFlpDesc ;
	protected TensorDescFlp ifmapFlpDesc ;
	protected EtensorDescriptor coeffEtensorDesc;
	protected int coeffFactorAddrBase;
	protected int convOutStatisticExp;
	protected ConstInfo deltaQInfoConstInfo;
	/**
	 * Accumulator width; getConvPsumExpData subtracts the input and coefficient widths from it to
	 * get the partial-sum backoff.
	 */
	private static final int convOutNbits = 32;
	
	
	
	public DeltaQInfoMatrixMul(TensorDescFlp coeffFlpSymetricDesc, TensorDescFlp ifmapFlpSymetricDesc, 
			EtensorDescriptor coeffEtensorDesc, int coeffFactorAddrBase, int convOutStatisticExp) {
		this.coeffFlpDesc = coeffFlpSymetricDesc;
		this.coeffEtensorDesc = coeffEtensorDesc;
		this.coeffFactorAddrBase = coeffFactorAddrBase;
		this.convOutStatisticExp = convOutStatisticExp;
		this.ifmapFlpDesc = ifmapFlpSymetricDesc;
		// Runs last because it reads every field assigned above.
		createDeltaQInfo();
	}
	
	
	protected void createDeltaQInfo() {
		Etensor deltaQInfo = createDeltaQInfoEtensor();		
		deltaQInfoConstInfo = createConstInfoOfDeltaQInfo(deltaQInfo);
	}
	
	protected Etensor createDeltaQInfoEtensor() {
		Tensor coeffFactorMantTensor =  createDeltaQInfoMant();
		Tensor coeffExpTensor =  createDeltaQInfoExp(coeffEtensorDesc);
		Etensor coeffExp = new Etensor(coeffFactorMantTensor, coeffExpTensor);
		return coeffExp;
	}
	
	protected ConstInfo createConstInfoOfDeltaQInfo(Etensor deltaQInfo) {
		//deltaQInfo tensor
		int deltaQInfoBaseAddr = Services.byteAddrToVecAddr(coeffFactorAddrBase);
		TensorDescriptor deltaQInfoMantTensorDesc = new TensorDescriptor(deltaQInfo.getMant().getShape().getSubShape(1),deltaQInfoBaseAddr,8,32,0,MemBankNames.L2,true);
		// The exponent block starts right after the mantissa block: the mantissa's total size is
		// converted to vector units and added to its base, so the two blocks do not overlap.
		int deltaQInfoExpBaseAddr = (deltaQInfoBaseAddr + Services.byteAddrToVecAddr(deltaQInfo.getMant().getTotalSize()));
		TensorDescriptor deltaQInfoExpTensorDesc = new TensorDescriptor(deltaQInfo.getExp().getShape().getSubShape(1),deltaQInfoExpBaseAddr,8,32,0,MemBankNames.L2,false);
		EtensorDescriptor deltaQInfoDescriptor = new EtensorDescriptor(deltaQInfoMantTensorDesc,deltaQInfoExpTensorDesc);
		ConstInfo constInfoExp = new ConstInfo(deltaQInfoDescriptor,deltaQInfo);
		return constInfoExp;
	}
		
	
	protected Tensor createDeltaQInfoMant() {	
		// The factor array length comes from getPaddedExp(32), so channels beyond the real ones
		// are zero entries.
		int[] coeffFactorData = getCoeffFactorData(8, true);//in matrix mul always 8 bit		 
		int simdSize = 32;
		// Example: 40 factors give ceil(40/32) = 2 columns, so the shape is {32,2}.
		int outCh =(int) Math.ceil(((double)coeffFactorData.length)/((double)simdSize));
		Shape coeffFactorShape = new Shape(Arrays.asList(new Integer[] {simdSize,outCh}));
		Tensor coeffFactorTensor = new Tensor(coeffFactorShape, coeffFactorData, 8, true);
		return  coeffFactorTensor;
	}
	
	protected Tensor createDeltaQInfoExp(EtensorDescriptor coeffEtensorDesc) {
		int ochDivisor = 32;
		// Holds 1 for channels whose ML equals 2^exponent exactly, and 0 otherwise; it has the
		// same length as the padded exponents.
		int[] coeffFactorExp = getCoeffFactorExp(coeffFlpDesc,ochDivisor);
		int[] convPsumExpData = getConvPsumExpData(ochDivisor); 
		//for ML > 1
		convPsumExpData = fixCoeffExpDataToSupportMlNotPowerOf2(convPsumExpData,coeffFactorExp);
		int[] shifts = Calc.vecSubtract(convPsumExpData, convOutStatisticExp);		
		// False selects the {32, ceil(nofOch/32)} layout, which matches the column layout of the
		// mantissa tensor.
		Shape coeffExpShape = getCoeffExpShape(coeffEtensorDesc,false);//always get the simd shape		
		Tensor coeffExpTensor = new Tensor(coeffExpShape, shifts, 8);
		return  coeffExpTensor;
	}
	
	protected int[] getConvPsumExpData(int ochDivisor) {
		int nofOchs = (int) coeffFlpDesc.getShape().get(1);
		int padSizeOch = Services.getPadRequired(nofOchs, ochDivisor);
		int nofOchsPadded = nofOchs + padSizeOch;
		int ifmapNumOfBits = ifmapFlpDesc.getNBits();
		int coeffNBits = coeffFlpDesc.getNBits();
		int psumBackoffOpt=0;
		boolean coeffDecompression = Provider.converterProvider.getConvQReluQAdvisor().coeffDecompressionRequired(ifmapNumOfBits, coeffNBits);
		// When the advisor requires coefficient decompression, the backoff is computed as if the
		// coefficients were 8-bit, whatever their stored width.
		if (coeffDecompression)
			coeffNBits = 8;
		int unsignedFact = getUnsignedFactor(ifmapFlpDesc.getUnsigned(),coeffFlpDesc.getUnsigned());	
		//note0: convOutNbits = 32
		//note1: unsignedFact is -1 (both unsigned), 0 (one signed), 1 (both signed)
		//note2: psumBackoffOpt is 0
		int backoffPsum = convOutNbits-ifmapNumOfBits-coeffNBits+unsignedFact-psumBackoffOpt;
		// Only the first ML of each operand is read, so every real channel receives the same
		// native exponent.
		double ifmapMl = (double)ifmapFlpDesc.getMl().get(0);//in matrix mul one Ml 
		int ifmapExp = (int) Calc.log2(ifmapMl);
		int[] usedBiasExp = new int [nofOchsPadded];
		double origCoeffMl = (double)coeffFlpDesc.getMl().get(0);//in matrix mul one Ml
		int origCoeffExp = (int)Calc.log2(origCoeffMl);
		// The two ML exponents are the integer parts of Calc.log2, so the backoff alone sets the
		// result when both are 0.
		int convOutNativeExp = ifmapExp + origCoeffExp + backoffPsum;
		for (int och = 0 ; och < nofOchs ; och++) {			
			int curUsedBiasExp = convOutNativeExp;
			usedBiasExp[och] = curUsedBiasExp;
		}
		// Padding channels get exponent 0.
		for (int z = 0 ; z< padSizeOch ; z++) {
			usedBiasExp[nofOchs+z] = 0;
		}
		return usedBiasExp;
	}
	
	
	/**
	 * Turns each output-channel ML into a factor of coeffNumOfBits bits. A single ML is replicated
	 * to the channel count, which is read from the last dimension of the coefficient shape. The ML
	 * list is indexed in step with the padded exponents, so that array must be at least as long as
	 * the list. Entries past the real channels stay 0 because Java zero-fills new arrays.
	 */
	public int[] getCoeffFactorData(int coeffNumOfBits, boolean unsigned) {
		List<Double> mls = coeffFlpDesc.getMl();
		//discover if there is one ml or ml per och		
		int chOutDimSize = (int) coeffFlpDesc.getShape().get(coeffFlpDesc.getShape().size()-1);
		//if one ml need to init a list whith identical ml. 
		if (chOutDimSize != mls.size()) {
			List<Double> mlsTemp = new ArrayList<Double>();
			for (int i=0 ;i< chOutDimSize ; i++) {
				mlsTemp.add((double) mls.get(0));
			}
			mls = mlsTemp;
		}
		int vectorSize = 256;
		// A 256-bit vector holds 32 bytes, so the exponents are padded to a granularity of 32.
		int numOfElemInVector = vectorSize/8;
		int[] coeffExp = (coeffFlpDesc.getPaddedExp(numOfElemInVector));//the exps have padding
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
	 * Divides ML by 2^exponent. An exact 1 passes mlFactor 2 to flpToInt, and anything else passes
	 * 1. Example: ML 4 with exponent 2 gives 1.0 and factor 2; ML 3 with exponent 2 gives 0.75 and
	 * factor 1.
	 */
	private int getFactorFromMl(double ml, int coeffExpData, int noOfBit, boolean unsigedFlag) {
		double factorDouble = ml/Math.pow(2, coeffExpData);
		//in the original Ml format the exp point(in addition to the MLO) is left to the LSB of the ml
		double mlFactor = ((factorDouble == 1) ? 2 :1);
		int factor = TensorFlp.flpToInt(factorDouble,mlFactor,noOfBit, unsigedFlag,false);
		return factor;
	}

	
	/**
	 * Returns a 0/1 flag per padded channel, following the same replication of a single ML and the
	 * same in-step indexing as getCoeffFactorData; padded slots stay 0.
	 */
	public int[] getCoeffFactorExp(TensorDescFlp coeffFlp, int ochDivisor) {
		List<Double> mls = coeffFlp.getMl();	
		int chOutDimSize = (int) coeffFlp.getShape().get(coeffFlp.getShape().size()-1);
		//if one ml need to init a list with identical ml. 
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
	
	/**
	 * Uses the same exact-1 test that makes getFactorFromMl pick mlFactor 2, so the two stay
	 * consistent channel by channel.
	 */
	protected int getFactorExpFromMl(double ml, int coeffExpData) {
		double factorDouble = ml/Math.pow(2, coeffExpData);
		//in the original Ml format the exp point(in addition to the MLO) is left to the LSB of the ml
		int expFactor = ((factorDouble == 1) ? 1 :0);
		return expFactor;
	}


	/**
	 * Adds 1 to each exponent whose flag is nonzero. The loop runs over the length of
	 * coeffExpData, so factorsExp must be at least that long.
	 */
	protected int[] fixCoeffExpDataToSupportMlNotPowerOf2(int[] coeffExpData , int[] factorsExp) {
		int[] fixExpCoeff = new int[coeffExpData.length];
		for (int i = 0 ; i < fixExpCoeff.length ; i++) {
			int backoff = (factorsExp[i]==0) ? 0:1;
			fixExpCoeff[i] = (coeffExpData[i]+backoff);
		}
		return fixExpCoeff;
	}
		
	
	protected Shape getCoeffExpShape(EtensorDescriptor coeffEtensorDesc, boolean regularOrSimdFormat) {
		int chNum = coeffEtensorDesc.getMant().getScalarShape().getNumOfDim() - 1;
		int nofBits = coeffEtensorDesc.getMant().getBits();
		double coeffExpSimd = 32;
		int nofOch = coeffEtensorDesc.getMant().getScalarShape().getDimSizes(chNum);
		// Below 8 bits, and only for the SIMD layout, the channel count is scaled by the advisor's
		// coeffOchFactor and truncated to an int.
		if (nofBits < 8 && !regularOrSimdFormat) {
			double coeffOchFactor = Provider.converterProvider.getConvQReluQAdvisor().coeffOchFactor(coeffEtensorDesc.getMant().getScalarShape().getDimSizes());
			nofOch = (int) (nofOch * coeffOchFactor);
		}
		if (regularOrSimdFormat) { //for array mul.. needs 4 dimention. 
        	Shape coeffExpShape = Shape.of(new int []{1,1,1,nofOch});
            return coeffExpShape;
        }
		// coeffExpSimd is a double, so the division is floating point and ceil rounds up; for
		// example, 70 channels give 3 columns.
		int expOutChannels = (int) Math.ceil(nofOch/coeffExpSimd);
		Shape coeffExpShape = Shape.of(new int []{(int) coeffExpSimd,expOutChannels});
		return coeffExpShape;
	}

   
	public ConstInfo getDeltaQInfoConstInfo() {
		return deltaQInfoConstInfo;
	}
	
	/**
	 * Starts at -1 and adds 1 for each signed operand.
	 */
	private int getUnsignedFactor(boolean ifmapUnsigned, boolean coeffUnsgiend) {
		int factorSigned = -1;
		if (!ifmapUnsigned)	factorSigned = factorSigned + 1;
		if (!coeffUnsgiend)	factorSigned = factorSigned + 1;
		return factorSigned;
	}
	
}
