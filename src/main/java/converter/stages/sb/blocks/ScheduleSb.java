/*
 * Describes a block that passes its input straight to its output. It also takes a second input,
 * the wait port, which does not affect the output. Its ScheduleTdb form is built from the input
 * and wait descriptors.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.etdmodel.boxes.ScheduleTdb;

public class ScheduleSb extends ShapeBox {
	public static String waitPort = "wait";
	public static String inPort = "input";
	public static String outPort = "output";

	public ScheduleSb(String tag) {
		super(tag);
		setInPort(inPort, new SbData());
		setInPort(waitPort, new SbData());
		setOutPort(outPort, new SbData());
	}
	
	
	/**
	 * The give argument fills the wait port.
	 */
	public ScheduleSb(String tag, SbData in, SbData give) {
		this(tag);
		setInPort(inPort, in);
		setInPort(waitPort, give);
		calcOutputShape();
	}
	
	public ScheduleSb(ScheduleSb other) {
		super(other);
	}
	
	@Override
	public ScheduleSb copy() {
		return new ScheduleSb(this);
	}

	@Override
	public void calcOutputShape() {
		SbData in = (SbData) super.getPortData(inPort);
		// The output port is given the same SbData object as the input, not a new one.
		setOutPort(outPort, in); 
	}

	@Override
	public ScheduleTdb toTdBox() {
		ScheduleTdb tdBox = new ScheduleTdb(getTag(), new EtensorDescriptor((SbData) getPortData(inPort)), 
				new EtensorDescriptor((SbData) getPortData(waitPort)));
		return tdBox;
	}
}
