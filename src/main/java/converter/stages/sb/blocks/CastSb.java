/*
 * Builds a one-input, one-output cast box whose settings all live as named params. Private setters
 * write the params and public getters read them back under the same keys. calcOutputShape derives
 * the output shape from input port 0 and the SIMD params. toTdBox hands those params and both port
 * descriptors to a CastTdb.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.CastTdb;

import java.util.ArrayList;
import java.util.List;

public class CastSb extends SizeConstrainShapeBox{
	public static String expin = "expin";
	public static String expout = "expout";
	public static String outputUnsigned = "outputUnsigned";
	public static final String castThHighName = "castThHighName";
	public static final String castThLowName = "castThLowName";
	public static final String vectorExp = "vectorExp";

	public CastSb(String tag) {
		super(tag, 1, 1, MultiInputsType.GENERIC, false);
	}

	public CastSb(String tag,
				  int expin,
				  int expOut,
				  boolean outputUnsigned,
				  int outputSimdDimSize,
				  int simdIndex,
				  int simdOut,
				  boolean vectorExp
	) {
		this(tag);

		// Each setter stores its value as a param; a getter reads it back only if the matching key
		// was set.
		setExpIn(expin);
		setExpOut(expOut);
		setOutputUnsigned(outputUnsigned);
		setOutputSimdDimSize(outputSimdDimSize);
		setSimdIndex(simdIndex);
		setSimdOut(simdOut);
		setVectorExp(vectorExp);
	}

	public CastSb(String tag,
				  int expin,
				  int expOut,
				  boolean outputUnsigned,
				  int outputSimdDimSize,
				  int simdIndex,
				  int simdOut,
				  int castThrLow,
				  int castThrHigh,
				  boolean vectorExp
	) {
		this(tag);

		setExpIn(expin);
		setExpOut(expOut);
		setCastThrHigh(castThrHigh);
		setCastThrLow(castThrLow);
		setOutputUnsigned(outputUnsigned);
		setOutputSimdDimSize(outputSimdDimSize);
		setSimdIndex(simdIndex);
		setSimdOut(simdOut);
		setVectorExp(vectorExp);
	}

	public CastSb(String tag,
				  int expin,
				  int expOut,
				  boolean outputUnsigned,
				  int outputSimdDimSize,
				  int simdIndex,
				  int simdOut,
				  SbData inSbData
	) {
		// Delegates with vectorExp false, so calcOutputShape leaves the exponent's SIMD dim
		// unchanged.
		this(tag, expin, expOut, outputUnsigned, outputSimdDimSize, simdIndex, simdOut, false);

		// replace input ports with input parameters
		setInPort(getInPortName(), inSbData);

		// Post input ports assignment functions
		calcOutputShape();
	}

	public CastSb(CastSb other) {
		super(other);
	}

	@Override
	public CastSb copy() {
		return new CastSb(this);
	}

	/**
	 * Function to calculate the output shape
	 *
	 * Note: Input shape is Vectorized.
	 */
	@Override
	public void calcOutputShape() {
		//get input ports
		SbData in = super.getInPortData(0);
		List<Integer> mantInDims = in.getMant().getDimSizes();
		List<Integer> expInDims = in.getExp().getDimSizes();

		// New lists, so the sets below change only the output dims and not the input shape.
		List<Integer> mantOutDims = new ArrayList<>(mantInDims);
		List<Integer> expOutDims = new ArrayList<>(expInDims);

		int simdOut = getSimdOut();
		int simdIndex = getSimdIndex();
		// Read from the outputSimdDimSize param ("simdOutPhySize"), not from simdOut.
		int nofVecsOutSimd = getOutputSimdSize();

		// Example: mantissa [16, 3, 10] with simdOut 8, simdIndex 2 and outputSimdDimSize 20
		// becomes [8, 3, 20].
		mantOutDims.set(0, simdOut);
		mantOutDims.set(simdIndex, nofVecsOutSimd);

		expOutDims.set(0, simdOut);
		// Exponent dim 0 always becomes simdOut; its simdIndex dim follows the mantissa only when
		// vectorExp is set. An exponent of [16, 1, 1] gives [8, 1, 1], or [8, 1, 20] with
		// vectorExp.
		if (getVectorExp()) {
			expOutDims.set(simdIndex, nofVecsOutSimd);
		}

		//create output shape
		SbData outSbData = new SbData(new Shape(mantOutDims), new Shape(expOutDims), in.getType());
		//set output port
		setOutPort(getOutPortName(), outSbData);
	}

	@Override
	public CastTdb toTdBox() {
		CastTdb tdBox = new CastTdb(
				getTag(),
				getExpIn(),
				getExpOut(),
				getCastThrLow(),
				getCastThrHigh(),
				getOutputUnsigned(),
				getOutputSimdSize(),
				getSimdIndex() - 1,
				getSimdOut(),
				new EtensorDescriptor(getInPortData(0)),
				new EtensorDescriptor(getOutPortData()),
				getVectorExp()
		);
		return tdBox;
	}

	// Setters:
	private void setExpIn(int expIn) {
		setParamData(expin, expIn);
	}
	private void setExpOut(int expOut) {
		setParamData(expout, expOut);
	}
	private void setCastThrLow(int castThrLow) {
		setParamData(castThLowName, castThrLow);
	}
	private void setCastThrHigh(int castThrHigh) {
		setParamData(castThHighName, castThrHigh);
	}
	private void setVectorExp(boolean vectorExp) {
		setParamData(CastSb.vectorExp, vectorExp);
	}
	private void setOutputUnsigned(boolean outputUnsigned) {
		setParamData(CastSb.outputUnsigned, outputUnsigned);
	}
	private void setOutputSimdDimSize(int outputSimdDimSize) {
		// These three keys are string literals, not constants, so the getters must repeat them
		// exactly.
		setParamData("simdOutPhySize", outputSimdDimSize);
	}
	private void setSimdIndex(int simdIndex) {
		setParamData("simdOutIdx", simdIndex);
	}
	private void setSimdOut(int simdOut) {
		setParamData("simdOutSize", simdOut);
	}

	// Getters:
	public int getExpIn() {
		return getParamData(expin).getInt();
	}
	public int getExpOut() {
		return getParamData(expout).getInt();
	}
	public int getCastThrLow() {
		return getParamData(castThLowName).getInt();
	}
	public int getCastThrHigh() {
		return getParamData(castThHighName).getInt();
	}
	public boolean getVectorExp() {
		return getParamData(vectorExp).getBoolean();
	}
	public boolean getOutputUnsigned() {
		return getParamData(outputUnsigned).getBoolean();
	}
	public int getOutputSimdSize() {
		return getParamData("simdOutPhySize").getInt();
	}
	public int getSimdIndex() {
		return getParamData("simdOutIdx").getInt();
	}
	public int getSimdOut() {
		return getParamData("simdOutSize").getInt();
	}
}
