/*
 * Takes one coordinate tensor and produces an output whose mantissa shape is the input's with dim
 * index 3 set to 1, keeping the input's exponent shape and data type. The two-argument constructor
 * fills the input port before calling calcOutputShape, which reads it. toTdBox wraps both port
 * shapes as descriptors for a CalcSqrTdb.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.CalcSqrTdb;

import java.util.ArrayList;

public class CalcSqrSb extends ShapeBox {

	public static String cordinatePort = "Cordinate";
	public static String outSqrPort = "outSqr";


	public CalcSqrSb(String tag)
	{
		super(tag);
		setInPort(cordinatePort, new SbData());
		setOutPort(outSqrPort, new SbData());
	}

	public CalcSqrSb(String tag, SbData Cordinate)
	{
		this(tag);
		// replace input ports with input parameters
		setInPort(cordinatePort, Cordinate);

		// Post input ports assignment functions
		calcOutputShape();
	}

	public CalcSqrSb(CalcSqrSb other) {
		super(other);
	}

	@Override
	public CalcSqrSb copy() {
		return new CalcSqrSb(this);
	}

	@Override
	public void calcOutputShape() {
		SbData inSbData = (SbData) getPortData(cordinatePort);
		// The dims are copied into a new list so the set below edits only the output shape. The
		// input needs at least four dims, or the set throws IndexOutOfBoundsException.
		ArrayList<Integer> inDimSize = new ArrayList<>(inSbData.mant.getDimSizes());
		// collapse fourth dim size to 1
		inDimSize.set(3, 1);
		Shape outShape = new Shape(inDimSize);
		Shape expInShape = inSbData.getExp();
		SbData outSbData = new SbData(outShape, expInShape, inSbData.getType());
		setOutPort(outSqrPort, outSbData);
	}

	@Override
	public CalcSqrTdb toTdBox() {
		CalcSqrTdb tdbox = new CalcSqrTdb(
				getTag(),
				new EtensorDescriptor((SbData) getPortData(cordinatePort)),
				new EtensorDescriptor((SbData) getPortData(outSqrPort))
		);
		return tdbox;
	}
}
