/*
 * Mirror-pads a single dimension, dimIdx, of the input mantissa by prePad before and postPad
 * after. The exponent shape and element type are copied unchanged from the input. Each setter
 * writes both a field and a parameter, and calcOutputShape reads the fields, so the setters must
 * run before it.
 */
package converter.stages.sb.blocks;

import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;

import java.util.ArrayList;
import java.util.List;

public class MirrorPadSb extends ShapeBox {

	public static String inPort = "input";
	public static String outPort = "output";

	private int dimIdx;
	private int prePad;
	private int postPad;
	private boolean inPlace;

	/**
	 * Defaults to dimension 1 with zero padding. inPlace is not set here, so the field stays false
	 * and no inPlace parameter is stored until setInPlaceIdx is called.
	 */
	public MirrorPadSb(String tag) {
		super(tag);
		setInPort(inPort, new SbData());
		setOutPort(outPort, new SbData());
		setDimIdx(1);
		setPrePad(0);
		setPostPad(0);
	}

	/**
	 * The input port is set after the parameters and just before calcOutputShape, which needs
	 * both.
	 */
	public MirrorPadSb(String tag, int dimIdxVal, int prePadVal, int postPadVal, boolean inPlace, SbData input) {
		this(tag);
		setDimIdx(dimIdxVal);
		setPrePad(prePadVal);
		setPostPad(postPadVal);
		setInPlaceIdx(inPlace);
		setInPort(inPort, input);
		calcOutputShape();
	}

	public MirrorPadSb(MirrorPadSb other) {
		super(other);
		setDimIdx(other.getDimIdx());
		setPrePad(other.getPrePad());
		setPostPad(other.getPostPad());
		setInPlaceIdx(other.getInPlace());

	}

	public int getDimIdx() {
		return dimIdx;
	}

	public void setDimIdx(int dimIdx)
	{
		setParamData("dimIdx", new Param(dimIdx));
		this.dimIdx = dimIdx;
	}

	public int getPrePad() {
		return prePad;
	}

	public void setPrePad(int prePad)
	{
		setParamData("prePad", new Param(prePad));
		this.prePad = prePad;
	}

	public int getPostPad() {
		return postPad;
	}

	public void setPostPad(int postPad)
	{
		setParamData("postPad", new Param(postPad));
		this.postPad = postPad;
	}

	public boolean getInPlace() {
		return inPlace;
	}

	public void setInPlaceIdx(boolean inPlace) //false - out of place (output is new buffer), true - in place, output is extending the input buffer 
	{
		setParamData("inPlace", new Param(inPlace));
		this.inPlace = inPlace;
	}

	@Override
	public MirrorPadSb copy() {
		return new MirrorPadSb(this);
	}

	@Override
	public void calcOutputShape() {
		SbData inSbData = (SbData) getPortData(inPort);
		List<Integer> outMantDimSizes = new ArrayList<>(inSbData.getMant().getDimSizes());
		// For example, dimIdx 2 of size 30 with pads 1 and 1 becomes 32; a dimIdx outside the list
		// bounds makes get throw IndexOutOfBoundsException.
		int origSize = outMantDimSizes.get(dimIdx);
		int newSize = origSize + prePad + postPad;
		outMantDimSizes.set(dimIdx, newSize);
		SbData out = new SbData(new Shape(outMantDimSizes), inSbData.getExp(), inSbData.getType());
		// Only the padded dimension's exponent must be of size 1; the other exponent dimensions
		// are left unchecked.
		TestOptions.getInstance().assertion(inSbData.getExp().getDimSizes(dimIdx)==1, "can't mirror dim with exponent size>1");
		setOutPortData(outPort, out);
	}
}
