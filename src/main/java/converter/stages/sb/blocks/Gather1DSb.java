/*
 * Builds a shape-box node for a one-dimensional gather. The constructor stores the input slice and
 * indices slice on ports and the element count as a parameter, then computes the output descriptor
 * at once. The output mantissa shape is (simd, vectors, 1) with the input's exponent shape and
 * type. toTdBox reads the same three ports and the parameter back into a Gather1DTdb, so the
 * output port must already be computed.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.Gather1DTdb;

/**
 * Calculate output Shape for Gather operation.
 */
public class Gather1DSb extends ShapeBox {
	public static final String inputSlicePort = "inputSlice";
	public static final String indicesSlicePort = "indicesSlice";
	public static final String numOfElemsPort = "numOfElems";
	public static final String outputPort = "output";

	/**
	 * Create gather block from input and indices slices.
	 * 
	 * @param tag
	 */
	public Gather1DSb(String tag, SbData inputSlice, SbData indicesSlice, int numofElems) {
		super(tag);
		setInPort(inputSlicePort, inputSlice);
		setInPort(indicesSlicePort, indicesSlice);
		setParamData(numOfElemsPort, numofElems);
		calcOutputShape();
	}

	/**
	 * Copy constructor.
	 * @param orig
	 */
	public Gather1DSb(Gather1DSb orig) {
		super(orig);
	}

	/**
	 * Deep copy.
	 */
	public Gather1DSb copy() {
		return new Gather1DSb(this);
	}

	@Override
	public void calcOutputShape() {
		SbData inSbData = (SbData) getPortData(inputSlicePort);
		int numOfEl = (int) getParamData(numOfElemsPort).getInt();


		int outputSimd = inSbData.getMant().getDimSizes(0);
		// The vector count is the element count divided by simd, rounded up. For example, 100
		// elements with simd 32 gives 100/32.0 = 3.125, which becomes 4, so the mantissa shape is
		// (32, 4, 1).
		Shape mantOutShape = Shape.of(new int[]{outputSimd, (int) Math.ceil(numOfEl/(double)outputSimd),1});
		Shape expOutShape = new Shape(inSbData.getExp());


		SbData outSbData = new SbData(mantOutShape, expOutShape, inSbData.getType());
		setOutPort(outputPort, outSbData);
	}

	public Gather1DTdb toTdBox()
	{
		Gather1DTdb tdbox = new Gather1DTdb(
				this.getTag(),
				new EtensorDescriptor((SbData) this.getPortData(inputSlicePort)),
				new EtensorDescriptor((SbData) this.getPortData(indicesSlicePort)),
				getParamData(numOfElemsPort).getInt(),
				new EtensorDescriptor((SbData) this.getPortData(outputPort)));
		return tdbox;
	}
}
