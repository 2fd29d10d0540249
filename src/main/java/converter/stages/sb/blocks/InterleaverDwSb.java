package converter.stages.sb.blocks;

import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculate output Shape for interleave operation.
 */
public class InterleaverDwSb extends ShapeBox {
	private int interleaverType;
	private int nofZeros;
	public static String inPort = "in";
	public static String outPort = "out";

	/**
	 * Create interleaver block with empty input and output.
	 * 
	 * @param tag
	 */
	public InterleaverDwSb(String tag, int type, int nofZeros) {
		super(tag);
		setInterleaverType(type);
		setNofZeros(nofZeros);
		setInPort(inPort, new SbData());
		setOutPort(outPort, new SbData());
	}

	/**
	 * Constructor with input shape; calculates the output shape.
	 * 
	 * @param tag
	 * @param in input data
	 */
	public InterleaverDwSb(String tag, int type,int nofZeros, SbData in) {
		this(tag, type,  nofZeros);
		setInPort(inPort, in);

		calcOutputShape();
	}

	/**
	 * Copy constructor.
	 * @param orig
	 */
	public InterleaverDwSb(InterleaverDwSb orig) {
		super(orig);
		// The values are restored through the setters so that the copy's fields and params match
		// orig.
		setInterleaverType(orig.getInterleaverType());
		setNofZeros(orig.getNofZeros());
	}

	private void setInterleaverType(int type) {
		// Each value is kept both as a param entry and as a field; these setters keep the two in
		// step.
		setParamData("interleaverType", new Param(type));
		interleaverType = type;
	}

	public int getNofZeros() { 
		return nofZeros;
	}

	private void setNofZeros(int nofZeros) { 
		setParamData("nofZeros", new Param(nofZeros));
		this.nofZeros = nofZeros;
	}

	/**
	 * @return the interleaverType
	 */
	public int getInterleaverType() {
		return interleaverType;
	}

	/**
	 * Deep copy.
	 */
	public InterleaverDwSb copy() {
		return new InterleaverDwSb(this);
	}

	@Override
	public void calcOutputShape() {
		SbData inSbData = (SbData) getPortData(inPort);
		Shape mantInShape = inSbData.getMant();

		// copy in dim sizes to output
		List<Integer> outDims = new ArrayList<>(mantInShape.getDimSizes());

		// The multiply comes before the integer division. For example, dim 6 with nofZeros 8 gives
		// 192/24 = 8. nofZeros must stay below 32; 32 throws ArithmeticException.
		int newDimSize = outDims.get(1)*32/(32-getNofZeros());
		outDims.set(1,newDimSize);
		Shape mantOutShape = new Shape(outDims);

		// The exponent shape and type pass through unchanged.
		SbData outSbData = new SbData(mantOutShape, inSbData.getExp(), inSbData.getType());
		setOutPort(outPort, outSbData);
	}

}
