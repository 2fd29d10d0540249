package converter.stages.sb.blocks;

import dsp.common.SbData;
import dsp.common.Shape;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculate output Shape for ifmap expansion operation.
 */
public class IfmapExpansionDwSb extends ShapeBox {
	public static String inPort = "in";
	public static String outPort = "out";

	/**
	 * Create ifmap expansion block with empty input and output.
	 * 
	 * @param tag
	 */
	public IfmapExpansionDwSb(String tag) {
		super(tag);
		// With only a tag, both ports hold empty SbData until an input is set.
		setInPort(inPort, new SbData());
		setOutPort(outPort, new SbData());
	}

	/**
	 * Constructor with input shape; calculates the output shape.
	 * 
	 * @param tag
	 * @param in input data
	 */
	public IfmapExpansionDwSb(String tag, SbData in) {
		super(tag);
		setInPort(inPort, in);

		calcOutputShape();
	}

	/**
	 * Copy constructor.
	 * @param orig
	 */
	public IfmapExpansionDwSb(IfmapExpansionDwSb orig) {
		super(orig);
	}

	/**
	 * Deep copy.
	 */
	public IfmapExpansionDwSb copy() {
		return new IfmapExpansionDwSb(this);
	}

	@Override
	public void calcOutputShape() {
		SbData inSbData = (SbData) getPortData(inPort);
		Shape mantInShape = inSbData.getMant();
		Shape expInShape = inSbData.getExp();

		// copy in dim sizes to output
		List<Integer> mantOutDims = new ArrayList<>(mantInShape.getDimSizes());
		List<Integer> expOutDims = new ArrayList<>(expInShape.getDimSizes());

		// Dim 1 loses 2 and is then tripled. For example, 10 gives (10-2)*3 = 24. A dim 1 below 2
		// gives a negative size.
		int newDimSize = ((Integer) mantInShape.getDimSizes().get(1)-2)*3;
		mantOutDims.set(1,newDimSize);
		Shape mantOutShape = new Shape(mantOutDims);
		// The exponent dims are copied without any change.
		Shape expOutShape = new Shape(expOutDims);

		SbData outSbData = new SbData(mantOutShape, expOutShape, inSbData.getType());
		setOutPort(outPort, outSbData);
	}

}
