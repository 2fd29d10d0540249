/*
 * Models a memory region as an ordered list of allocation-id and memory-unit pairs plus a status;
 * the factory builds one free pair covering the whole region, and the size and start queries read
 * from those pairs.
 */
package converter.stages.newconverter.memalloc;

import converter.stages.sb2tdb.general.MemStatus;

import dsp.common.Tuple2;
import dsp.etdmodel.newboxes.api.DBox;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import belberen.MemUnit;

public class MemAlloc {
    public List<Tuple2<AllocId, MemUnit>> lastWriteAllocIds;

    public MemStatus memStatus;

    public static final String FREE_ALLOC_ID = "FREE_ALLOC_ID";

    public MemAlloc(List<Tuple2<AllocId, MemUnit>> lastWriteAllocIds, MemStatus memStatus) {
        this.lastWriteAllocIds = lastWriteAllocIds;
        this.memStatus = memStatus;
    }

    public static MemAlloc getInitialStateMemAlloc(
            int startAddr,
            int size
    ) {
        MemUnit memUnit = new MemUnit(startAddr, size);
        AllocId freeAllocId = new AllocId(new DBox(FREE_ALLOC_ID), FREE_ALLOC_ID);
        // Arrays.asList gives a fixed-size list, so adding or removing pairs on this initial state
        // throws UnsupportedOperationException.
        return new MemAlloc(Arrays.asList(new Tuple2<>(freeAllocId, memUnit)), MemStatus.Free);
    }

    public List<MemUnit> getMemUnitList() {
        List<MemUnit> memUnitList = new ArrayList<>();
        for (Tuple2<AllocId, MemUnit> tuple2 : lastWriteAllocIds)  {
            memUnitList.add(tuple2.second);
        }
        return memUnitList;
    }

    public int getTotalSize() {
        // The size comes from the single unit that MemUnit.concat builds from all the units in
        // list order.
        return MemUnit.concat(getMemUnitList()).size;
    }

    public int getStartAddr() {
        // Takes the first pair's start, so it throws on an empty list.
        return this.lastWriteAllocIds.get(0).second.getStart();
    }
}
