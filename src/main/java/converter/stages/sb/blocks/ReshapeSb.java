/*
 * Describes a reshape block that gives the input's data a new mantissa shape, taken from the
 * outShape parameter, and derives a matching exponent shape. The type passes through, and toTdBox
 * hands on only the input and output descriptors.
 */
package converter.stages.sb.blocks;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.TestOptions;
import dsp.etdmodel.boxes.ReshapeTdb;

import java.util.ArrayList;
import java.util.List;

public class ReshapeSb extends ShapeBox {
	public static String inPort = "input";
	public static String outPort = "output";
	public static String outShapeParam = "outShape";

	public ReshapeSb(String tag) {
		super(tag);
		setInPort(inPort, new SbData());
		setOutPort(outPort, new SbData());
	}
	
	public ReshapeSb(String tag, List<Integer> outShape) {
		this(tag);
		setOutShape(outShape);
	}
	
	
	public ReshapeSb(String tag, SbData in, List<Integer> outShape) {
		this(tag);
		setInPort(inPort, in);
		setOutShape(outShape);
		calcOutputShape();
	}
	
	public ReshapeSb(ReshapeSb other) {
		super(other);
	}
	
	@Override
	public ReshapeSb copy() {
		return new ReshapeSb(this);
	}
	
	public List<Integer> getOutShape() {
		return getParamData(outShapeParam).getIntList();
	}
	
	public void setOutShape(List<Integer> outShape) {
		setParamData(outShapeParam, outShape);
	}

	@Override
	public ReshapeTdb toTdBox() {
		ReshapeTdb tdbox = new ReshapeTdb(getTag(), new EtensorDescriptor((SbData) getPortData(inPort)),
				new EtensorDescriptor((SbData) getPortData(outPort)));
		return tdbox;
	}
	
	@Override
	public void calcOutputShape() {
		SbData in = (SbData) getPortData(inPort);
		List<Integer> outDimSizes = getOutShape();
		
		List<Integer> expDimSizes;
		// A per-channel exponent, one that is all 1 after its first dim, stays per-channel. For
		// input dim 0 of 16 and outShape [16, 64, 4], the exponent becomes [16, 1, 1].
		if( Calc.isAllEqualTo(in.getExp().getSubShape(1).getDimSizes(), 1) ) {			
			expDimSizes = Calc.getConstList(outDimSizes.size(), 1);	
			expDimSizes.set(0, in.getDimSizes(0));  //channels are always on the first index 
		} else {
			// Otherwise each element has its own exponent. This is only accepted when the exponent
			// and mantissa dims match, and then the exponent is reshaped exactly like the
			// mantissa, as a separate list.
			TestOptions.getInstance().assertion(in.getMant().getDimSizes().equals(in.getExp().getDimSizes()), 
					"ilegal exponent for reshape operation");
			expDimSizes = new ArrayList<>(outDimSizes);
		}
		
		SbData out = new SbData(new Shape(outDimSizes), new Shape(expDimSizes), in.getType());
		setOutPort(outPort, out);
	}
}
