/*
 * Computes a concat output descriptor from DTensorDesc inputs. calcOutDesc sums each input's
 * logical size along the concat dim and copies input 0's logic info into the output. It then sets
 * the output shape at that dim, counted in vectors with a fresh SIMD axis when the concat dim is
 * the output's first SIMD dim, or in elements otherwise. The concat dim is held only as the
 * concatDimIdx param.
 */
package converter.stages.sb.blocks;

import dsp.common.Tuple2;
import dsp.etdmodel.math.Services;
import dsp.etdmodel.newboxes.boxes.SizeConstrainBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConcatSizeConstrainsBox extends SizeConstrainBox {

	public static String concatDimIdxName = "concatDimIdx";

	public ConcatSizeConstrainsBox(String tag, int concatDimIndex, int nofInputs) {
		// CONCAT mode with nofInputs inputs and one output.
		super(tag, nofInputs, 1, SizeConstrainBox.MultiInputsType.CONCAT, true);
		setConcatDimIdx(concatDimIndex);
	}

	public void setConcatDimIdx(int concatDimIndex) {
		setParamData(concatDimIdxName, concatDimIndex);
	}

	public ConcatSizeConstrainsBox(ConcatSizeConstrainsBox other) {
		super(other);
	}

	@Override
	public ConcatSizeConstrainsBox copy() {
		return new ConcatSizeConstrainsBox(this);
	}

	@Override
	public void calcOutDesc() {
		DTensorDesc inputDesc = getInPort(0);
		int concatDim = getParamData(concatDimIdxName).getInt();

		// Calc new concat dim length
		int concatMantDimLength = 0;
		for(int portNum = 0; portNum < getNofInputs(); portNum++) {
			// Logical sizes are summed, so any padding inside input vectors is not counted.
			concatMantDimLength += getInPort(portNum).getLogicSize(concatDim);
		}

		// Connect to output
		DTensorDesc outputDesc = (DTensorDesc) getPortData(getOutPortName());
		// An existing output descriptor is reused and updated in place; a new one is created only
		// when the port is empty.
		if (outputDesc == null)
			outputDesc = new DTensorDesc();

		outputDesc.setLogicInfo(new DLogicInfo(inputDesc.getLogicInfo()));

		int concatDimIdx = getParamData(concatDimIdxName).getInt();
		// Read after the logic info is replaced by the copy from input 0.
		int simdIdx = outputDesc.getSimdFirstDim();

		List<Integer> outputShape = new ArrayList<>(inputDesc.getShape());

		if (concatDimIdx == simdIdx) {
			int simdSize = outputDesc.getSimdSize();
			// Example: logical lengths 10 and 7 with simdSize 8 give 17 elements and ceil(2.125) =
			// 3 vectors.
			int vecDimSize = (int) Math.ceil((double) concatMantDimLength / simdSize);
			outputShape.set(concatDimIdx, vecDimSize);

			int simdPadding = Services.getPadRequired(concatMantDimLength, simdSize);
			// The element count in the last vector is simdSize minus the padding that
			// Services.getPadRequired reports for the total length.
			int lastVecNofElements = simdSize - simdPadding;

			DSimdAxis simdAxis = new DSimdAxis(simdIdx, lastVecNofElements, simdSize, vecDimSize);

			// Replaces any earlier SIMD axes with this single one.
			outputDesc.getLogicInfo().setSimdAxis(Arrays.asList(simdAxis));
		} else {
			outputShape.set(concatDimIdx, concatMantDimLength);
		}

		outputDesc.setShape(outputShape);

		setOutPort(getOutPortName(), outputDesc);
	}

	/**
	 * Returns the physical shape together with the logical concat length, converting the length to
	 * vectors only when the concat dim is input 0's SIMD dim.
	 */
	private Tuple2<List<Integer>, Integer> calcOutputShape() {
		DTensorDesc inputDesc = getInPort(0);
		int simdDim = inputDesc.getSimdFirstDim();

		int concatDim = getParamData(concatDimIdxName).getInt();
		int simdSize = inputDesc.getSimdSize();

		// Calc new concat dim length
		int concatMantDimLength = 0;
		for(int portNum = 0; portNum < getNofInputs(); portNum++) {
			concatMantDimLength += inputDesc.getLogicSize(concatDim);
		}
		int concatMantDimLengthPhysical = simdDim == concatDim ? (int) Math.ceil((double) concatMantDimLength / simdSize) : concatMantDimLength;

		// Connect to output
		List<Integer> outputShape = new ArrayList<>(inputDesc.getShape());
		outputShape.set(concatDim, concatMantDimLengthPhysical);
		return new Tuple2(outputShape, concatMantDimLength);
	}

}
