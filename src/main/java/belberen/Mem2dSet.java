/*
 * Describes a strided block of memory: nofParts equal parts of partSize units, each starting
 * partInc after the previous one. The parts are built at construction as a list of MemUnit
 * objects. The no-argument form is an empty placeholder with no units and zero counts, flagged by
 * isEmpty. checkDisjoint compares every part of one set with every part of the other.
 */
package belberen;

import java.util.ArrayList;
import java.util.List;

public class Mem2dSet {

    public int start, partInc, nofParts, partSize;
    public boolean empty;

    public List<MemUnit> unitList;

    public Mem2dSet() {
        this.unitList = new ArrayList<>();
        this.empty = true;
    }

    public Mem2dSet(int start, int partInc, int nofParts, int partSize) {
        this.start = start;
        this.partInc = partInc;
        this.nofParts = nofParts;
        this.partSize = partSize;
        this.unitList = new ArrayList<>();
        for (int partIdx = 0; partIdx < nofParts; partIdx++) {
            // Example: start 10, partInc 100, partSize 8 and nofParts 3 give parts starting at 10,
            // 110 and 210, each 8 long; when partInc is smaller than partSize, neighbouring parts
            // overlap.
            int curStart = start + partIdx * partInc;
            this.unitList.add(new MemUnit(curStart, partSize));
        }
        this.empty = false;
    }

    public boolean isEmpty() {
        return empty;
    }

    public int getStart() {
        return start;
    }

    public int getPartInc() {
        return partInc;
    }

    public int getNofParts() {
        return nofParts;
    }

    public int getPartSize() {
        return partSize;
    }

    public List<MemUnit> getUnitList() {
        return unitList;
    }

    public static boolean checkDisjoint(Mem2dSet set1, Mem2dSet set2) {

        // The loops are bounded by getNofParts, so a set with zero parts, such as the empty form,
        // is disjoint from anything.
        for (int idx1 = 0; idx1 < set1.getNofParts(); idx1++) {
            for (int idx2 = 0; idx2 < set2.getNofParts(); idx2++) {
                if (set1.unitList.get(idx1).isDisjoint(set2.unitList.get(idx2)) == false) {
                    return false;
                }
            }
        }

        return true;
    }

    public int getTotalSize() {
        // Sums the part sizes without looking at overlap, e.g. 3 parts of 8 give 24.
        return partSize * nofParts;
    }

    @Override
    public String toString() {
        return unitList.toString();
    }

}
