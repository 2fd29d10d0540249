/*
 * Holds the allocator's memory layout as two lists of MemUnit, free and busy, which addBusy and
 * addFree keep sorted by start address. freeToBusy works on a copy and splits the free unit that
 * contains a unit's start. busyToFree edits the state in place: it splits the containing busy
 * unit, then merges adjacent free units with concatAllFree. The address lookups return the first
 * unit whose start-to-end range contains the address.
 */
package belberen;

import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.List;

public class MemState {
    public List<MemUnit> free, busy;

    public int getTotalFreeSize() {
        int totalFreeSize = 0;
        for (MemUnit freeUnit : free) {
            totalFreeSize += freeUnit.getSize();
        }
        return totalFreeSize;
    }

    public int getTotalBusySize() {
        int totalBusySize = 0;
        for (MemUnit busyUnit : busy) {
            totalBusySize += busyUnit.getSize();
        }
        return totalBusySize;
    }

    public MemState() {
        free = new ArrayList<>();
        busy = new ArrayList<>();
    }

    public List<MemUnit> getFree() {
        return free;
    }

    public List<MemUnit> getBusy() {
        return busy;
    }

    public MemState(MemState memState) {
        // New lists are made, but the MemUnit objects are shared, so adding to or removing from
        // one state's lists leaves the other state's lists as they were.
        this.free = new ArrayList<>(memState.getFree());
        this.busy = new ArrayList<>(memState.getBusy());
    }

    public Tuple2<Boolean, MemUnit> getFreeByAddr(int addr) {
        for (MemUnit freeUnit : free) {
            if (freeUnit.getStart() <= addr && freeUnit.getEnd() >= addr) {
                return new Tuple2<>(true, freeUnit);
            }
        }
        // A miss is reported as false paired with an empty MemUnit rather than null.
        return new Tuple2<>(false, new MemUnit());
    }

    public int getFreeIndexByAddr(int addr) {
        for (int idx = 0; idx < free.size(); idx++) {
            MemUnit freeUnit = free.get(idx);
            if (freeUnit.getStart() <= addr && freeUnit.getEnd() >= addr) {
                return idx;
            }
        }
        // -1 means that no free unit contains addr.
        return -1;
    }

    public int getBusyIndexByAddr(int addr) {
        for (int idx = 0; idx < busy.size(); idx++) {
            MemUnit busyUnit = busy.get(idx);
            if (busyUnit.getStart() <= addr && busyUnit.getEnd() >= addr) {
                return idx;
            }
        }
        return -1;
    }

    public Tuple2<Boolean, MemUnit> getBusyByAddr(int addr) {
        for (MemUnit busyUnit : busy) {
            if (busyUnit.getStart() <= addr && busyUnit.getEnd() >= addr) {
                return new Tuple2<>(true, busyUnit);
            }
        }
        return new Tuple2<>(false, new MemUnit());
    }

    public void addBusy(MemUnit busyUnit) {
        //keep the order of the busy list
        if (busy.isEmpty() && busyUnit.isEmpty() == false) {
            busy.add(busyUnit);
        } else {
            for (int idx = 0; idx < busy.size(); idx++) {
                if (busy.get(idx).getStart() > busyUnit.getStart()) {
                    busy.add(idx, busyUnit);
                    return;
                }
            }
            busy.add(busyUnit);
        }
    }

    public void addFree(MemUnit freeUnit) {
        //keep the order of the free list
        if (free.isEmpty() && freeUnit.isEmpty() == false) {
            free.add(freeUnit);
        } else {
            for (int idx = 0; idx < free.size(); idx++) {
                if (free.get(idx).getStart() > freeUnit.getStart()) {
                    free.add(idx, freeUnit);
                    return;
                }
            }
            free.add(freeUnit);
        }
    }

    public void busyToFree(MemUnit memunit) {
        MemState.busyToFree(this, memunit);
    }

    public static void busyToFree(MemState outMemState, MemUnit memunit) {
        // Precondition: some busy unit must contain memunit's start; otherwise the index is -1 and
        // the remove below throws.
        Tuple2<Boolean, MemUnit> busyUnit = outMemState.getBusyByAddr(memunit.getStart());
        int oldBusyIdx = outMemState.getBusyIndexByAddr(memunit.getStart());
        // Whatever remains of the containing busy unit after memunit is cut out stays busy,
        // reinserted at the old index in the order diff returns it.
        List<MemUnit> newBusyList = MemUnit.diff(busyUnit.second, memunit);
        outMemState.busy.remove(oldBusyIdx); // remove old busy
        for (int newBusyIdx = 0; newBusyIdx < newBusyList.size(); newBusyIdx++) {
            MemUnit newBusy = newBusyList.get(newBusyIdx);
            outMemState.busy.add(oldBusyIdx + newBusyIdx, newBusy);
        }
        outMemState.addFree(memunit);
        // Merging afterwards joins the returned unit with any free neighbours that isAdjacent
        // reports.
        outMemState.concatAllFree();
    }

    public static MemState freeToBusy(MemState inMemState, MemUnit memunit) {

        //duplicate inMemState to outMemState
        MemState outMemState = new MemState(inMemState);

        // Same precondition on the free side: a free unit must contain memunit's start, or the
        // remove below gets index -1.
        Tuple2<Boolean, MemUnit> feeUnit = outMemState.getFreeByAddr(memunit.getStart());
        int oldFreeIdx = outMemState.getFreeIndexByAddr(memunit.getStart());
        List<MemUnit> SplitedFreeList = MemUnit.diff(feeUnit.second, memunit);
        outMemState.addBusy(memunit);
        outMemState.free.remove(oldFreeIdx); // remove old free
        for (int newFreeIdx = 0; newFreeIdx < SplitedFreeList.size(); newFreeIdx++) {
            MemUnit newFree = SplitedFreeList.get(newFreeIdx);
            outMemState.free.add(oldFreeIdx + newFreeIdx, newFree);
        }
        outMemState.concatAllFree();
        return outMemState;
    }

    /**
     * Each adjacent pair found is replaced by its concatenation, reinserted in address order by
     * addFree, and the method then recurses to rescan the changed list; it stops once no
     * neighbouring pair is adjacent.
     */
    public void concatAllFree() {
        if (free.size() > 1) {
            for (int idx = 0; idx < free.size() - 1; idx++) {
                MemUnit curLeft = free.get(idx);
                MemUnit curRight = free.get(idx + 1);
                if (curLeft.isAdjacent(curRight)) {
                    MemUnit newFree = MemUnit.concat(curLeft, curRight);
                    free.remove(curLeft);
                    free.remove(curRight);
                    addFree(newFree);
                    concatAllFree();
                }
            }
        }
    }

    @Override
    public String toString() {
        String str = "free:" + System.lineSeparator();
        for (MemUnit unit : free) {
            str += unit.toString() + System.lineSeparator();
        }
        str += "busy:" + System.lineSeparator();
        for (MemUnit unit : busy) {
            str += unit.toString() + System.lineSeparator();
        }
        return str;
    }

}
