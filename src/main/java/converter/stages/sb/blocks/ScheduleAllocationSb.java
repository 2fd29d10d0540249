/*
 * A schedule block with the same input and wait ports and pass-through output as ScheduleSb; only
 * its box form, a ScheduleAllocationTdb, differs.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.etdmodel.boxes.ScheduleAllocationTdb;
import dsp.etdmodel.boxes.ScheduleTdb;

public class ScheduleAllocationSb extends ScheduleSb {
	public ScheduleAllocationSb(String tag, SbData in, SbData give) {
		super(tag, in, give);	
	}
	
	public ScheduleAllocationSb(ScheduleAllocationSb other) {
		super(other);
	}
	
	@Override
	public ScheduleAllocationSb copy() {
		return new ScheduleAllocationSb(this);
	}

	@Override
	public ScheduleTdb toTdBox() {
		// Only the input and wait descriptors are passed, so the output port plays no part in the
		// box.
		ScheduleTdb tdBox = new ScheduleAllocationTdb(getTag(), new EtensorDescriptor((SbData) getPortData(inPort)), 
				new EtensorDescriptor((SbData) getPortData(waitPort)));
		return tdBox;
	}
}
