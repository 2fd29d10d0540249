/*
 * Allocates address ranges from one linear memory of memTotalSize units, seen as nofInstances
 * instances of instanceSize units, by keeping a MemState of address-ordered free and busy units.
 * Allocation calls work on a copy of the state and assign it to memState once the request fits:
 * one range, several ranges spaced apart, a strided 2-D set or a 3-D set of such sets. The 2-D and
 * 3-D searches slide a start address upward from the first free unit over a range of increments
 * and check each candidate part by part with check2dFitting. Freed units go back through
 * MemState.busyToFree. The instance-index helpers map addresses to instances so that a 2-D request
 * can avoid the instances of a forbidden set.
 */
package belberen;

import dsp.common.Calc;
import dsp.common.TestOptions;
import dsp.common.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MemManager {

    /**
     * Current free/busy layout; allocation calls replace it with a new state, while busyToFree
     * edits it in place.
     */
    private MemState memState;
    private int memTotalSize;

    private int nofInstances, instanceSize;

    public MemManager(int nofInstances, int instanceSize, int totalSize) {
        this.nofInstances = nofInstances;
        this.instanceSize = instanceSize;
        this.memTotalSize = totalSize;
        this.memState = new MemState();
        // Starts with a single free unit at address 0 spanning memTotalSize units.
        MemUnit free = new MemUnit(0, memTotalSize);
        this.memState.addFree(free);
    }

    public void setAllToBusy() {
        List<MemUnit> allFree = memState.getFree();
        if (allFree.isEmpty() == false) {
            // Marks only the first free unit busy; right after construction that is the whole
            // memory, but any later free units stay free.
            memState = MemState.freeToBusy(memState, allFree.get(0));
        }
    }

    public MemUnit get1dMem(int size) {
        MemUnit memUnit = new MemUnit();
        // First fit on a copy: the first free unit with at least size units gives a range at its
        // own start. If none is large enough, an empty MemUnit is returned and memState is left as
        // it was.
        MemState outMemState = new MemState(memState);
        for (MemUnit memFree : outMemState.getFree()) {

            if (memFree.getSize() >= size) {
                memUnit = new MemUnit(memFree.getStart(), size);
                memState = MemState.freeToBusy(outMemState, memUnit);
                break;
            }
        }
        return memUnit;
    }

    public void setBusy(MemUnit memUnit) {
        MemState outMemState = new MemState(memState);
        memState = MemState.freeToBusy(outMemState, memUnit);
    }

    public int getMemTotalSize() {
        return memTotalSize;
    }

    public int getNofInstances() {
        return nofInstances;
    }

    public int getInstanceSize() {
        return instanceSize;
    }

    /**
     * First fit over the free units in address order, taking at most one range per free unit, at
     * its start. Each range after the first must start at least minDistance after the previously
     * taken start. Example: free units at 0, 50, 60 and 120, all large enough, with size 10,
     * minDistance 100 and two units wanted: 0 is taken, 50 and 60 are skipped (distances 50 and
     * 60), and 120 is taken.
     */
    public List<MemUnit> getSeperatedMems(int nofMemUnits, int size, int minDistance) {
        List<MemUnit> outMemUnit = new ArrayList<>();
        MemState outMemState = new MemState(memState);
        int lastStart = 0;
        boolean firstFlag = true;
        // The loop walks the free list of the first copy; freeToBusy returns a new state each
        // time, so that list is not changed while it is iterated.
        for (MemUnit memFree : outMemState.getFree()) {
            int start = memFree.getStart();
            int startDistance = start - lastStart;
            if (memFree.getSize() >= size) {
                if (firstFlag || startDistance >= minDistance) {
                    MemUnit curCatchedMem = new MemUnit(start, size);
                    outMemState = MemState.freeToBusy(outMemState, curCatchedMem);
                    outMemUnit.add(curCatchedMem);
                    firstFlag = false;
                    lastStart = start;
                }
                if (outMemUnit.size() == nofMemUnits) {
                    break;
                }
            }
        }

        // All or nothing: on a shortfall memState is untouched and the list from
        // MemUnit.getEmptyList is returned instead.
        if (outMemUnit.size() == nofMemUnits) {
            memState = outMemState;
            return outMemUnit;
        } else {
            return MemUnit.getEmptyList(nofMemUnits);
        }
    }

    /**
     * Tries increments of minInc and then 2, 4 and 8 times minInc. For each increment, start
     * slides up by one from the first free address until the last part would end at or past
     * memTotalSize. A candidate that shares an instance with forbiddenSet is skipped, and the
     * first candidate that check2dFitting accepts is committed and returned. An empty Mem2dSet
     * means no fit was found.
     */
    public Mem2dSet get2dMem(int nofParts, int partSize, int minInc, List<MemUnit> forbiddenSet) {
        Mem2dSet out = new Mem2dSet();
        List<Integer> incFactList = Arrays.asList(1, 2, 4, 8);
        for (int factor : incFactList) {
            int inc = factor * minInc;
            if (memState.getTotalFreeSize() == 0) {
                return out;
            }
            int start = memState.getFree().get(0).getStart();

            // end is the last address of the last part, e.g. start 0, inc 64 and 3 parts of 8 give
            // 0 + 64*2 + 8 - 1 = 135; it is recomputed after each start step.
            for (int end = start + inc * (nofParts - 1) + partSize - 1; end < memTotalSize; end = start + inc * (nofParts - 1) + partSize - 1) {
                Mem2dSet memSetOption = new Mem2dSet(start, inc, nofParts, partSize);
                memSetToInstanceIndex(memSetOption);

                // The candidate's size is partSize * nofParts whatever the start or increment, and
                // memState is unchanged until a return, so once it exceeds all free space no later
                // candidate can fit and the whole search ends.
                if (memSetOption.getTotalSize() > memState.getTotalFreeSize()) {
                    return out;
                } else {
                    if (checkDifferentInstancesMem(memSetOption.getUnitList(), forbiddenSet)) {
                        Tuple2<Boolean, MemState> memStateHipotesis = get2dMemSetOption(memSetOption, memState);
                        if (memStateHipotesis.first) {
                            memState = memStateHipotesis.second;
                            return memSetOption;
                        }
                    }
                }
                start += 1;
            }
        }
        return out;
    }

    public Mem2dSet get2dMem(int nofParts, int partSize, int minInc) {
        // An empty Mem2dSet has an empty unit list, and an empty side passes
        // checkDifferentInstances, so no instance is forbidden.
        return get2dMem(nofParts, partSize, minInc, new Mem2dSet().getUnitList());
    }

    public static Tuple2<Boolean, MemState> get2dMemSetOption(Mem2dSet memSetOption, MemState memState) {

        Tuple2<Boolean, MemState> returnedFitting = check2dFitting(memState, memSetOption);

        return returnedFitting;
    }

    /**
     * Marks the candidate's parts busy on a copy of the state. A part fits when the free unit
     * containing its start also holds the whole part; that free unit is then split in place. The
     * copy is returned in both cases, with true only when every part fitted. Unlike freeToBusy, it
     * does not merge free units afterwards.
     */
    public static Tuple2<Boolean, MemState> check2dFitting(MemState curMemState, Mem2dSet memSetOption) {

        MemState outMemState = new MemState(curMemState);

        int counterOfFittingParts = 0;
        for (MemUnit part : memSetOption.unitList) {
            Tuple2<Boolean, MemUnit> foundTuple2 = outMemState.getFreeByAddr(part.getStart());
            if (foundTuple2.first) {
                MemUnit foundFree = foundTuple2.second;
                if (part.isSubSetOf(foundFree)) {
                    counterOfFittingParts += 1;
                    // The index is taken before removal so that the pieces from MemUnit.diff are
                    // inserted where the old free unit stood, in the order diff returns them,
                    // which keeps the free list sorted.
                    int oldFreeIdx = outMemState.free.indexOf(foundFree);
                    List<MemUnit> SplitedFreeList = MemUnit.diff(foundFree, part);
                    MemUnit newBusy = part;
                    outMemState.addBusy(newBusy);
                    outMemState.free.remove(oldFreeIdx); // remove old free
                    for (int newFreeIdx = 0; newFreeIdx < SplitedFreeList.size(); newFreeIdx++) {
                        MemUnit newFree = SplitedFreeList.get(newFreeIdx);
                        outMemState.free.add(oldFreeIdx + newFreeIdx, newFree);
                    }

                }
            }
        }
        if (counterOfFittingParts == memSetOption.getNofParts()) {
            return new Tuple2(true, outMemState);
        } else {
            return new Tuple2(false, outMemState);
        }
    }

    /**
     * Searches for nofParts2 copies of a pattern of nofParts1 parts of size units. The part
     * increment inc1 falls from memTotalSize / nofParts1 down to minInc1. For each inc1, start
     * slides up from the first free address while the pattern ends below memTotalSize, and the
     * copy increment inc2 rises from max(minInc2, size) while it stays below inc1. The first
     * candidate whose copies do not overlap and that fits in full is committed and returned; an
     * empty Mem3dSet means none fit.
     */
    public Mem3dSet get3dMem(int size, int nofParts1, int nofParts2, int minInc1, int minInc2) {
        Mem3dSet out = new Mem3dSet();

        // Example: memTotalSize 1024 and nofParts1 4 make inc1 start at 256.
        for (int inc1 = memTotalSize / nofParts1; inc1 >= minInc1; inc1--) {
            if (memState.getTotalFreeSize() == 0) {
                return out;
            }
            int start = memState.getFree().get(0).getStart();
            for (int end = start + inc1 * (nofParts1 - 1) + size - 1; end < memTotalSize; end = start + inc1 * (nofParts1 - 1) + size - 1) {
                Mem2dSet set = new Mem2dSet(start, inc1, nofParts1, size);
                // Starting at no less than size keeps copy starts at least one part apart; when
                // max(minInc2, size) is already at or above inc1, no inc2 is tried for this start.
                for (int inc2 = Math.max(minInc2, size); inc2 >= minInc2 && inc2 < inc1; inc2++) {
                    Mem3dSet memSet3dOption = new Mem3dSet(start, inc2, nofParts2, set);
                    // The total is nofParts2 * nofParts1 * size for every candidate, so, as in
                    // get2dMem, exceeding all free space ends the whole search.
                    if (memSet3dOption.getTotalSize() > memState.getTotalFreeSize()) {
                        return out;
                    } else {
                        if (memSet3dOption.checkNoOverlapping()) {
                            Tuple2<Boolean, MemState> memStateHipotesis = get3dMemSetOption(memSet3dOption, memState);
                            if (memStateHipotesis.first) {
                                memState = memStateHipotesis.second;
                                return memSet3dOption;
                            } else {
                                TestOptions.getInstance().logger.debug("trying: start=" + start + " inc1=" + inc1 + " inc2=" + inc2);
                            }
                        }
                    }
                }
                start += 1;
            }
        }
        return out;
    }

    public static Tuple2<Boolean, MemState> get3dMemSetOption(Mem3dSet memSet3dOption, MemState memState) {

        // Fits the copies in order, each against the state left by the previous one, so a copy
        // also has to avoid the parts already placed by earlier copies. On the first failure,
        // false is returned with the caller's unchanged state.
        MemState newMemState = new MemState(memState);
        for (Mem2dSet mem2dset : memSet3dOption.setList) {
            Tuple2<Boolean, MemState> Tuple2 = get2dMemSetOption(mem2dset, newMemState);
            if (Tuple2.first == false) {
                return new Tuple2<>(false, memState);
            } else {
                newMemState = Tuple2.second;
            }
        }
        return new Tuple2<>(true, newMemState);
    }

    private int maxIndex(List<Integer> list) {
        // Only a strictly larger value moves maxIdx, so ties keep the earlier index; an empty list
        // throws IndexOutOfBoundsException.
        int maxIdx = 0, maxValue = list.get(0);
        for (int idx = 1; idx < list.size(); idx++) {
            if (list.get(idx) > maxValue) {
                maxValue = list.get(idx);
                maxIdx = idx;
            }
        }

        return maxIdx;
    }

    public void busyToFree(MemUnit memunit) {
        memState.busyToFree(memunit);
    }

    public void busyToFree(List<MemUnit> memunitList) {
        for (MemUnit memunit : memunitList) {
            this.busyToFree(memunit);
        }
    }

    public void busyToFree(Mem2dSet memSet) {
        busyToFree(memSet.unitList);
    }

    public void busyToFree(Mem3dSet memSet) {
        for (Mem2dSet mem2dset : memSet.setList) {
            this.busyToFree(mem2dset);
        }
    }

    public MemState getMemState() {
        return memState;
    }

    @Override
    public String toString() {
        return memState.toString();
    }

    public List<Integer> memUnitToInstanceIndex(MemUnit memUnit) {
        if (memUnit.isEmpty()) {
            return new ArrayList<>();
        }

        // Example: with instanceSize 256, a unit with start 200 and end 300 gives 200/256 = 0 and
        // 300/256 = 1, so 2 instances starting at index 0 are requested from Calc.getSeries with
        // step 1.
        int startInstance = memUnit.getStart() / instanceSize;
        int stopInstance = memUnit.getEnd() / instanceSize;
        int nofinstances = stopInstance - startInstance + 1;

        List<Integer> instanceList = Calc.getSeries(startInstance, 1, nofinstances);

        return instanceList;
    }

    public List<Integer> memSetToInstanceIndex(List<MemUnit> memUnits) {
        // Collects the indices in first-seen order and skips any already present.
        List<Integer> instanceList = new ArrayList<>();
        for (MemUnit memunit : memUnits) {
            for (Integer index : memUnitToInstanceIndex(memunit)) {
                if (instanceList.contains(index) == false) {
                    instanceList.add(index);
                }
            }
        }

        return instanceList;
    }

    public List<Integer> memSetToInstanceIndex(Mem2dSet memSet) {
        return memSetToInstanceIndex(memSet.getUnitList());
    }

    public boolean checkDifferentInstances(List<Integer> list1, List<Integer> list2) {
        // An empty side means no constraint, so the result is true.
        if (list1.isEmpty() || list2.isEmpty()) {
            return true;
        } else {
            for (Integer idx1 : list1) {
                if (list2.contains(idx1)) {
                    return false;
                }
            }
            return true;
        }
    }

    public boolean checkDifferentInstancesMem(List<MemUnit> list1, List<MemUnit> list2) {
        return checkDifferentInstances(memSetToInstanceIndex(list1), memSetToInstanceIndex(list2));
    }

}
