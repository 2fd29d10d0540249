/*
 * Holds an allocation state as an ordered list of (AllocId, MemUnit) pairs plus a MemStatus. The
 * factory builds the starting state, and the getters read the units in list order.
 */
package converter.stages.sb2tdb.general;

import dsp.common.Tuple2;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.general.TensorType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import belberen.MemUnit;

public class MemAlloc {
    public List<Tuple2<AllocId, MemUnit>> lastWriteAllocIds;
    public MemStatus memStatus;
    public final static String FREE_ALLOC_ID = "FREE_ALLOC_ID";

    public MemAlloc(List<Tuple2<AllocId, MemUnit>> lastWriteAllocIds,
                    MemStatus memStatus) {
        this.lastWriteAllocIds = lastWriteAllocIds;
        this.memStatus = memStatus;
    }

    /**
     * Creates one free unit of size addresses starting at startAddr, tagged with a placeholder
     * AllocId. Arrays.asList returns a fixed-size list, so adding or removing entries throws.
     */
    public static MemAlloc getInitialStateMemAlloc(int startAddr, int size) {
        MemUnit memUnit = new MemUnit(startAddr, size);
        AllocId freeAllocId = new AllocId(new TdBox(FREE_ALLOC_ID),
                FREE_ALLOC_ID,
                TensorType.Mant);
        return new MemAlloc(Arrays.asList(new Tuple2<>(freeAllocId, memUnit)),
                MemStatus.Free);
    }

    public List<MemUnit> getMemUnitList() {
        List<MemUnit> memUnitList = new ArrayList<>();
        for (Tuple2<AllocId, MemUnit> tuple2 : lastWriteAllocIds) {
            memUnitList.add(tuple2.second);
        }
        return memUnitList;
    }

    public int getTotalSize() {
        return MemUnit.concat(getMemUnitList()).size;
    }

    /**
     * Reads the first pair's start, so it depends on list order and throws
     * IndexOutOfBoundsException on an empty list.
     */
    public int getStartAddr() {
        return lastWriteAllocIds.get(0).second.getStart();
    }

}
