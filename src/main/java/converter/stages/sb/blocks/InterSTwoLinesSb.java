package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.InterSTwoLinesTdb;

import java.util.ArrayList;

/**
 * Calculate output Shape for Intersection Two Lines operation.
 */
public class InterSTwoLinesSb extends ShapeBox {
	public static String inCordinatePort = "inCordinate";
	public static String inMaxCordinatePort = "inMaxCordinate";
	public static String outIntersectionPort = "outIntersection";

	/**
	 * Create intersection block with empty inputs and output.
	 * 
	 * @param tag
	 */
	public InterSTwoLinesSb(String tag) {
		super(tag);
		// Empty placeholders; the two-input constructor overwrites both inputs after this.
		setInPort(inCordinatePort, new SbData());
		setInPort(inMaxCordinatePort, new SbData());
		setOutPort(outIntersectionPort, new SbData());
	}

	/**
	 * Constructor with input shapes; calculates the output shape.
	 * 
	 * @param tag
	 * @param inCordinate coordinate input
	 * @param inMaxCordinate max coordinate input
	 */
	public InterSTwoLinesSb(String tag, SbData inCordinate, SbData inMaxCordinate) {
		// Calls the tag-only constructor first so the output port exists before calcOutputShape
		// sets it.
		this(tag);
		setInPort(inCordinatePort, inCordinate);
		setInPort(inMaxCordinatePort, inMaxCordinate);

		calcOutputShape();
	}

	/**
	 * Copy constructor.
	 * @param orig
	 */
	public InterSTwoLinesSb(InterSTwoLinesSb orig) {
		super(orig);
	}

	/**
	 * Deep copy.
	 */
	public InterSTwoLinesSb copy() {
		return new InterSTwoLinesSb(this);
	}

	@Override
	public void calcOutputShape() {
		SbData inSbData = (SbData) getPortData(inCordinatePort);
		// Copied so that editing it leaves the input shape untouched.
		ArrayList<Integer> inDimSize = new ArrayList<>(inSbData.getMant().getDimSizes());
		// set the last dim of the output to 1
        inDimSize.set(3,1);
		Shape outShape = new Shape(inDimSize);

		// The exponent shape is reused from the coordinate input; the max-coordinate input has no
		// effect on the output shape.
		Shape expInShape = inSbData.getExp();
		SbData outSbData = new SbData(outShape, expInShape, inSbData.getType());
		setOutPort(outIntersectionPort, outSbData);
	}

	public InterSTwoLinesTdb toTdBox()
	{
		InterSTwoLinesTdb tdbox = new InterSTwoLinesTdb(
				this.getTag(),
				new EtensorDescriptor((SbData) this.getPortData(inCordinatePort)),
				new EtensorDescriptor((SbData) this.getPortData(inMaxCordinatePort)),
				new EtensorDescriptor((SbData) this.getPortData(outIntersectionPort)));
		return tdbox;
	}
}
