/*
 * Describes nofSets copies of one 2-D strided pattern, each copy starting setInc after the
 * previous one, giving a three-level address layout. The constructor reads only the increment,
 * part count and part size of the given Mem2dSet and rebuilds each copy at its own start, so the
 * template's own start is not used. Totals, the 2-D increment and the flat unit list are read back
 * from the built copies. checkNoOverlapping tests every pair of copies for disjointness.
 */
package belberen;

import java.util.ArrayList;
import java.util.List;

public class Mem3dSet {
    public int start, setInc, nofSets;
    boolean empty;

    public List<Mem2dSet> setList;

    public Mem3dSet() {
        this.setList = new ArrayList<>();
        this.empty = true;
    }

    public int getStart() {
        return start;
    }

    public int getSetInc() {
        return setInc;
    }

    public int getNofSets() {
        return nofSets;
    }

    public boolean isEmpty() {
        return empty;
    }

    public Mem3dSet(int start, int setInc, int nofSets, Mem2dSet twoDset) {
        this.start = start;
        this.setInc = setInc;
        this.nofSets = nofSets;
        this.setList = new ArrayList<>();
        for (int setIdx = 0; setIdx < nofSets; setIdx++) {
            // Example: start 0, setInc 16 and nofSets 2, with a template of 3 parts of 8 at
            // partInc 64, yield copies whose parts start at 0, 64, 128 and at 16, 80, 144.
            int curStart = start + setInc * setIdx;
            Mem2dSet curMem2dSet = new Mem2dSet(curStart, twoDset.getPartInc(), twoDset.getNofParts(), twoDset.getPartSize());
            this.setList.add(curMem2dSet);
        }
        this.empty = false;
    }

    public boolean checkNoOverlapping() {
        // Each pair is checked in both orders, and the search stops at the first overlapping pair;
        // with zero or one copy the result is true.
        for (int idx1 = 0; idx1 < setList.size(); idx1++) {
            for (int idx2 = 0; idx2 < setList.size(); idx2++) {
                if (idx1 != idx2) {
                    Mem2dSet set1 = setList.get(idx1);
                    Mem2dSet set2 = setList.get(idx2);
                    if (Mem2dSet.checkDisjoint(set1, set2) == false) {
                        return false;
                    }
                }
            }
        }

        return true;
    }

    /**
     * Reads the first copy, so on the empty form, whose list has no entries, this and getTotalSize
     * throw IndexOutOfBoundsException.
     */
    public int get2dInc() {
        return setList.get(0).getPartInc();
    }

    public int getTotalSize() {
        return nofSets * setList.get(0).getTotalSize();
    }

    public List<Mem2dSet> getSetList() {
        return setList;
    }

    public List<MemUnit> getUnitList() {
        // Flattens the copies in list order, so units come set by set and, within a set, part by
        // part.
        List<MemUnit> outList = new ArrayList<>();
        for (int setIdx = 0; setIdx < setList.size(); setIdx++) {
            List<MemUnit> curList = setList.get(setIdx).getUnitList();
            for (int idx = 0; idx < curList.size(); idx++) {
                outList.add(curList.get(idx));
            }
        }

        return outList;
    }

    @Override
    public String toString() {
        String out = "";
        // Bounded by nofSets, which is zero in the empty form, so the empty form prints as an
        // empty string.
        for (int idx = 0; idx < nofSets; idx++) {
            out += setList.get(idx).toString() + System.lineSeparator();
        }
        return out;
    }
}
