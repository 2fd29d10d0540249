/*
 * Holds the memory placement of one tensor: an allocated flag, a bank, per-axis increments and an
 * address. The list-taking constructor and setMemInc copy the list, and the copy constructor goes
 * through them, so a copy shares no increment list with its source. getMemInc returns the stored
 * list itself, so the boxes copy it before editing. equals and hashCode use all four fields.
 */
package dsp.etdmodel.newdesc;

import dsp.common.enums.MemBankNames;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Where a tensor lives: the memory bank, the vector address (-1 when not allocated yet) and the
 * increment of each axis in vectors.
 */
public class DMemInfo {
    private boolean allocated = false;
    private MemBankNames memBank = null;
    private List<Integer> memInc = new ArrayList<>();
    private int address = -1;

    public DMemInfo() {
    }

    /**
     * Only the bank is set; the increments stay empty, the address stays -1 and the flag stays
     * false.
     */
    public DMemInfo(MemBankNames memBank) {
        this.memBank = memBank;
    }

    public DMemInfo(boolean allocated, MemBankNames memBank, List<Integer> memInc, int address) {
        this.allocated = allocated;
        this.memBank = memBank;
        setMemInc(memInc);
        this.address = address;
    }

    public DMemInfo(DMemInfo other) {
        this(other.allocated, other.memBank, other.memInc, other.address);
    }

    public boolean isAllocated() {
        return allocated;
    }

    public void setAllocated(boolean allocated) {
        this.allocated = allocated;
    }

    public MemBankNames getMemBank() {
        return memBank;
    }

    public void setMemBank(MemBankNames memBank) {
        this.memBank = memBank;
    }

    /**
     * Returns the stored list, not a copy, so edits to it change this descriptor.
     */
    public List<Integer> getMemInc() {
        return memInc;
    }

    public void setMemInc(List<Integer> memInc) {
        this.memInc = new ArrayList<>(memInc);
    }

    public int getAddress() {
        return address;
    }

    public void setAddress(int address) {
        this.address = address;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DMemInfo)) {
            return false;
        }
        DMemInfo other = (DMemInfo) o;
        // Two infos with the same bank, increments and address still differ when only one of them
        // is marked allocated.
        return allocated == other.allocated && memBank == other.memBank && memInc.equals(other.memInc)
                && address == other.address;
    }

    @Override
    public int hashCode() {
        return Objects.hash(allocated, memBank, memInc, address);
    }

    @Override
    public String toString() {
        return "{memBank=" + memBank + ",address=" + address + ",memInc=" + memInc + ",allocated=" + allocated + "}";
    }
}
