/*
 * Concat shape box with size constraints. It stores per-input lists (overlap, element counts,
 * mantissa shift, unsigned-to-signed) and the output SIMD element count as params. calcOutputShape
 * sets the output mantissa length at dimIndex and copies the rest of the mantissa shape and the
 * whole exponent shape from input0. When the concat dim is the SIMD dim and there are several
 * inputs, the length is counted in elements and rounded up to vectors.
 */
package converter.stages.sb.blocks;

import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;

import java.util.ArrayList;
import java.util.List;

public class ConcatSizeConstrainsSb extends SizeConstrainShapeBox {
	protected int dimIndex;
	private int simdOutIdx;

	public ConcatSizeConstrainsSb(String tag,
								  int dimIndex,
								  int nofInputs,
								  List<Integer> overlapList,
								  List<Integer> nofElementsList,
								  List<Integer> mantShiftList,
								  List<Integer> unsigned2SignedList,
								  int simdIndex,
								  int outNofElementsInSimd
	) {
		super(tag, nofInputs, 1, MultiInputsType.CONCAT, true);
		setDimIndex(dimIndex);
		// nofInputs and inPortNames are inherited fields that this class fills itself.
		setNofInputs(nofInputs);
		setSimdOutIdx(simdIndex);
		setParamData("overlapList", overlapList);
		setParamData("nofElementsList", nofElementsList);
		setParamData("mantShiftList", mantShiftList);
		// Stored under the key "unsigned2SignedListName", not "unsigned2SignedList".
		setParamData("unsigned2SignedListName", unsigned2SignedList);
		setParamData("outNofElementsInSimd", outNofElementsInSimd);

		inPortNames = new ArrayList<>();
		for (int idx = 0; idx < nofInputs; idx++) {
			String portName = "input" + idx;
			inPortNames.add(portName);
			setInPort(portName, new SbData());
		}
		setOutPort(getOutPortName(), new SbData());
	}

	public ConcatSizeConstrainsSb(ConcatSizeConstrainsSb other) {
		super(other);
		dimIndex = other.getDimIndex();
		nofInputs = other.getNofInputs();
		// As in the other concat box, the copy shares other's port-name list object.
		inPortNames = other.getInPortNames();
		simdOutIdx = other.getSimdOutIdx();
	}

	public void setSimdOutIdx(int simdOutIdx) {
		setParamData("simdOutIdx", simdOutIdx);
		this.simdOutIdx = simdOutIdx;
	}

	public int getSimdOutIdx() {
		return simdOutIdx;
	}

	private int getNumOfInputElementsInConcatDim(int inputNum) {
		List<Integer> nofElementsList = getParamData("nofElementsList").getIntList();
		return nofElementsList.get(inputNum);
	}

	private int getNumOfPaddedInFirstInput() {
		List<Integer> overlapList = getParamData("overlapList").getIntList();
		return overlapList.get(0);
	}

	@Override
	public ConcatSizeConstrainsSb copy() {
		return new ConcatSizeConstrainsSb(this);
	}

	@Override
	public void calcOutputShape() {
		/** Seems that vec_concat physical output shape depends on
		 * both dimIndex and simdSize */
		// add concat dim sizes
		int concatMantDimVecLength = 0;
		if(dimIndex == simdOutIdx && nofInputs > 1) {
			// The SIMD width is read from input0's mantissa dim 0.
			int simdSize = ((SbData) getPortData(inPortNames.get(0))).getMant().getDimSizes(0);

			// Example: input0 with 3 vectors of 8 and overlap 2 gives 22 elements; with two inputs
			// and nofElementsList [5], the total is 27, so ceil(27 / 8) = 4 vectors.
			double concatMantDimLength =
					((SbData) getPortData(inPortNames.get(0))).getMant().getDimSizes(dimIndex) * simdSize
					- getNumOfPaddedInFirstInput();
			// Adds nofElementsList entries 0 through nofInputs-2, in list order.
			for (int idx = 0; idx < nofInputs - 1; ++idx) {
				concatMantDimLength += (double)getNumOfInputElementsInConcatDim(idx);
			}
			concatMantDimVecLength = (int)Math.ceil(concatMantDimLength / simdSize);
		}
		else {
			// Otherwise the inputs' sizes at dimIndex are summed as they are, including when the
			// SIMD dim has only one input.
			for (int idx = 0; idx < nofInputs; ++idx)
				concatMantDimVecLength += ((SbData) getPortData(inPortNames.get(idx))).getMant().getDimSizes(dimIndex);
		}

		List<Integer> outMantDimSizes = new ArrayList<>(new Shape(((SbData) getPortData(inPortNames.get(0))).getMant()).getDimSizes()); // copy old rank !!!
		outMantDimSizes.set(dimIndex, concatMantDimVecLength);

		// The exponent shape is copied from input0 without change, even along dimIndex.
		List<Integer> outExpDimSizes = new ArrayList<>(new Shape(((SbData) getPortData(inPortNames.get(0))).getExp()).getDimSizes()); // copy old rank !!!

		SbData output = new SbData(new Shape(outMantDimSizes), new Shape(outExpDimSizes));
		setOutPort(getOutPortName(), output);
	}

	// Getters and Setters

	public int getDimIndex() {
		return dimIndex;
	}

	public void setDimIndex(int dimIndex) {
		setParamData("dimIdx", new Param(dimIndex));
		this.dimIndex = dimIndex;
	}

	@Override
	public int getNofInputs() {
		return nofInputs;
	}

	@Override
	public List<String> getInPortNames() {
		return inPortNames;
	}

	@Override
	public String getInPortName(int index) {
		return getInPortNames().get(index);
	}
}
