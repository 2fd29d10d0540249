/*
 * Describes where a tensor sits in memory: a bank, mantissa and exponent base addresses, a tensor
 * type, a list of memory increments and a simd index. Bases are Integer, so null means not set,
 * and StaticInfo.getDesc passes them on as they are.
 */
package network.parser.general;

import dsp.common.enums.EtensorType;
import dsp.common.enums.MemBankNames;

import java.util.List;

public class MemInfo {

    private Integer mantBase;
    private Integer expBase;
    private MemBankNames memBank;
    public EtensorType type;

    private List<Integer> meminc;
    private int simdIdx;

    public MemInfo()
    {
        mantBase = null;
    }
    /**
     * Leaves expBase null and simdIdx 0.
     */
    public MemInfo(int base, MemBankNames memBank, EtensorType type, List<Integer> meminc)
    {
        this.mantBase = base;
        this.memBank = memBank;
        this.type = type;
        this.meminc = meminc;
    }
    /**
     * Leaves both bases null until setMantBase or setExpBase is called; the list reference is
     * stored as given.
     */
    public MemInfo(MemBankNames memBank, EtensorType type, List<Integer> memincMant, int simdIdx)
    {
        this.memBank = memBank;
        this.type=type;
        this.meminc = memincMant;
        this.simdIdx = simdIdx;
    }

    public void setMantBase(int base)
    {
        this.mantBase = base;
    }
    public void setExpBase(int base) { this.expBase = base;}
    public Integer getMantBase() {return this.mantBase;}
    public Integer getExpBase() {return this.expBase;}
    public MemBankNames getMemBank() {
        return memBank;
    }
    public List<Integer> getMantMemInc() {
        return meminc;
    }
    public int getSimdIdx(){
        return simdIdx;
    }
}
