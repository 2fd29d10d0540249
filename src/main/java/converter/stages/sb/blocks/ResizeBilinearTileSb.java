/*
 * Describes a resize block for one tile and keeps its output item counts, start offsets, rates,
 * bit mode, exponents and nearest flag as named parameters. The full constructor stores all of
 * them and then computes the output shape. That shape depends only on the bit mode, the two item
 * counts and the input port's exponent shape and type. The start and rate values are stored but
 * play no part in the shape.
 */
package converter.stages.sb.blocks;

import dsp.common.SbData;
import dsp.common.Shape;

import java.util.Arrays;
import java.util.List;

public class ResizeBilinearTileSb extends ShapeBox {

	public static String inPort = "inPort";
	public static String outPort = "outPort";
	
	public static String nItemsOutY = "nItemsOutY";
	public static String nItemsOutX = "nItemsOutX";
	public static String mode8Bit = "mode8Bit";
	public static String quantOut = "quantOut";
	public static String startX = "startX";
	public static String startY = "startY";
	public static String rateX = "rateX";
	public static String rateY = "rateY";
	public static String expIn = "expIn";
	public static String expOut = "expOut";
	public static String modeNearest = "modeNearest";
	
	public ResizeBilinearTileSb(String tag) {
		super(tag);
		setInPort(inPort, new SbData());
		setOutPort(outPort, new SbData());
	}
	
	/**
	 * Sets mode8Bit and both item counts before calcOutputShape, which reads them back from the
	 * parameter store.
	 */
	public ResizeBilinearTileSb(String tag, SbData input, int nItemsOutX, int nItemsOutY,
				boolean mode8Bit, int startX, int startY, int rateX, int rateY, int expIn, int expOut, boolean modeNearest) {
		this(tag);
		setInPort(inPort, input);
		setnItemsOutX(nItemsOutX);
		setnItemsOutY(nItemsOutY);
		setStartX(startX);
		setStartY(startY);
		setRateX(rateX);
		setRateY(rateY);
		setMode8Bit(mode8Bit);
		setExpIn(expIn);
		setExpOut(expOut);
		setModeNearest(modeNearest);
		calcOutputShape();
	}
	
	public ResizeBilinearTileSb(ResizeBilinearTileSb other) {
		super(other);
	}
	
	public ResizeBilinearTileSb copy() {
		return new ResizeBilinearTileSb(this);
	}


	public int getnItemsOutX() {
		return getParamData(nItemsOutX).getInt();
	}

	public void setnItemsOutX(int value) {
		setParamData(nItemsOutX, value);
	}

	public int getnItemsOutY() {
		return getParamData(nItemsOutY).getInt();
	}

	public void setnItemsOutY(int value) {
		setParamData(nItemsOutY, value);
	}

	public boolean isMode8Bit() {
		return getParamData(mode8Bit).getBoolean();
	}

	public void setMode8Bit(boolean value) {
		setParamData(mode8Bit, value);
	}

	public int getStartX() {
		return getParamData(startX).getInt();
	}

	public void setStartX(int value) {
		setParamData(startX, value);
	}

	public int getStartY() {
		return getParamData(startY).getInt();
	}

	public void setStartY(int value) {
		setParamData(startY, value);
	}

	public int getRateX() {
		return getParamData(rateX).getInt();
	}

	public void setRateX(int value) {
		setParamData(rateX, value);
	}

	public int getRateY() {
		return getParamData(rateY).getInt();
	}

	public void setRateY(int value) {
		setParamData(rateY, value);
	}

	public int getExpIn() {
		return getParamData(expIn).getInt();
	}

	public void setExpIn(int value) {
		setParamData(expIn, value);
	}

	public int getExpOut() {
		return getParamData(expOut).getInt();
	}

	public void setExpOut(int value) {
		setParamData(expOut, value);
	}
	
	public boolean getModeNearest() {
		return getParamData(modeNearest).getBoolean();
	}
	
	/**
	 * Private, so outside code sets the nearest flag only through the full constructor.
	 */
	private void setModeNearest(boolean value) {
		setParamData(modeNearest, value);
	}


	@Override
	public void calcOutputShape() {
		// 8-bit output packs 32 lanes into each 256-bit vector, and 16-bit output packs 16.
		int nofBitsOut = (isMode8Bit())?8:16;
		int simdOut = 256 / nofBitsOut;
		// With 16-bit output, nItemsOutX 8 and nItemsOutY 4, the mantissa shape is [16, 8, 4, 1],
		// with X before Y.
		List<Integer> output = Arrays.asList(simdOut, getnItemsOutX(), getnItemsOutY(), 1);
		Shape outputShape = new Shape(output);
		// The input's exponent shape and type carry over unchanged, so the tile keeps the input's
		// exponent layout.
		Shape outputShapeExp = new Shape(((SbData)getPortData(inPort)).getExp());
		SbData outputSbData = new SbData(outputShape, outputShapeExp, ((SbData)getPortData(inPort)).getType());
		
		super.setOutPort(outPort, outputSbData);
	}	

}
