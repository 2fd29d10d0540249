/*
 * Describes a resize block and stores its output item counts, bit mode, exponents, pixel-centre
 * flag, original height and width and nearest flag as named parameters. The full constructor sets
 * the input port and every parameter before it calls calcOutputShape. That method needs only the
 * bit mode, the two output item counts and the input port. Each output item is a 256-bit vector
 * split into lanes by the bit width, and the exponent shape and tensor type are copied from the
 * input.
 */
package converter.stages.sb.blocks;

import dsp.common.SbData;
import dsp.common.Shape;

import java.util.Arrays;
import java.util.List;

public class ResizeBilinear1ChSb extends ShapeBox {

	public static String inPort = "inPort";
	public static String outPort = "outPort";
	
	public static String nItemsOutY = "nItemsOutY";
	public static String nItemsOutX = "nItemsOutX";
	public static String mode8Bit = "mode8Bit";
	public static String quantOut = "quantOut";
	public static String expIn = "expIn";
	public static String expOut = "expOut";
	public static String halfPixelCenter = "halfPixelCenter";
	public static final String originalH = "originalH";
	public static final String originalW = "originalW";
	public static String modeNearest = "modeNearest";

	public ResizeBilinear1ChSb(String tag) {
		super(tag);
		setInPort(inPort, new SbData());
		setOutPort(outPort, new SbData());
	}
	
	/**
	 * The sizes arrive with X before Y. halfPixelCenter, originalH, originalW, the exponents and
	 * modeNearest are only stored here and do not change the computed shape.
	 */
	public ResizeBilinear1ChSb(String tag, SbData input, int nItemsOutX, int nItemsOutY,
				boolean mode8Bit, int expIn, int expOut, boolean halfPixelCenter, int originalH, int originalW, boolean modeNearest) {
		this(tag);
		setInPort(inPort, input);
		setnItemsOutX(nItemsOutX);
		setnItemsOutY(nItemsOutY);
		setMode8Bit(mode8Bit);
		setExpIn(expIn);
		setExpOut(expOut);
		setHalfPixelCenter(halfPixelCenter);
		setOriginalH(originalH);
		setOriginalW(originalW);
		setModeNearest(modeNearest);
		calcOutputShape();
	}
	
	public ResizeBilinear1ChSb(ResizeBilinear1ChSb other) {
		super(other);
	}
	
	public ResizeBilinear1ChSb copy() {
		return new ResizeBilinear1ChSb(this);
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
	
	public boolean getHalfPixelCenter() {
		return getParamData(halfPixelCenter).getBoolean();
	}

	public void setHalfPixelCenter(boolean value) {
		setParamData(halfPixelCenter, value);
	}

	public int getOriginalH() {
		return getParamData(originalH).getInt();
	}

	public void setOriginalH(int value) {
		setParamData(originalH, value);
	}

	public int getOriginalW() {
		return getParamData(originalW).getInt();
	}

	public void setOriginalW(int value) {
		setParamData(originalW, value);
	}

	public boolean getModeNearest() {
		return getParamData(modeNearest).getBoolean();
	}
	
	public void setModeNearest(boolean value) {
		setParamData(modeNearest, value);
	}

	@Override
	public void calcOutputShape() {
		// The bit mode sets the lanes per output vector: 8-bit gives 256 / 8 = 32 lanes, and
		// 16-bit gives 256 / 16 = 16.
		int nofBitsOut = (isMode8Bit())?8:16;
		int simdOut = 256 / nofBitsOut;
		// The dim order is lanes, X items, Y items, then 1. For 8-bit output with nItemsOutX 20
		// and nItemsOutY 10, the shape is [32, 20, 10, 1].
		List<Integer> output = Arrays.asList(simdOut, getnItemsOutX(), getnItemsOutY(), 1);
		Shape outputShape = new Shape(output);
		// The exponent shape is taken from the input as it is, whatever the new item counts.
		Shape outputShapeExp = new Shape(((SbData)getPortData(inPort)).getExp());
		SbData outputSbData = new SbData(outputShape, outputShapeExp, ((SbData)getPortData(inPort)).getType());
		
		super.setOutPort(outPort, outputSbData);
	}	

}
