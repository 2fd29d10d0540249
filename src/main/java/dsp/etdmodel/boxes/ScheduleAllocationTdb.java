package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;

/**
 * A schedule that only orders the memory allocation: it is removed once memory is allocated.
 */
public class ScheduleAllocationTdb extends ScheduleTdb {

    public ScheduleAllocationTdb(String tag, EtensorDescriptor in, EtensorDescriptor wait) {
        super(tag, in, wait);
    }
}
