/*
 * Pairs a static Etensor with its MemInfo and a name, and turns them into an EtensorDescriptor
 * whose bases and simd index come from the MemInfo.
 */
package network.parser.general;

import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;

/**
 * contains all the info about a static etensor
 */
public class StaticInfo {
    private Etensor etensor;
    private MemInfo memInfo;
    private String name;

    /**
     * Leaves name null and gives a MemInfo whose bases and type are null.
     */
    public StaticInfo() {
        etensor = new Etensor();
        memInfo = new MemInfo();
    }

    public StaticInfo(Etensor etensor, MemInfo memInfo, String name)
    {
        this.etensor = etensor;
        this.memInfo = memInfo;
        this.name = name;
    }

    public Etensor getEtensor() {
        return etensor;
    }

    public MemInfo getMemInfo()
    {
        return memInfo;
    }

    public EtensorDescriptor getDesc()
    {
        Integer mantBase = null;
        Integer expBase = null;
        if (memInfo.getMantBase() != null)
            mantBase = memInfo.getMantBase();
        if (memInfo.getExpBase() != null)
            expBase = memInfo.getExpBase();
        // The descriptor is built with base 0, then both bases are overwritten by the MemInfo's
        // values, null when unset; e.g. a MemInfo with only setMantBase(64) gives mant base 64 and
        // exp base null.
        EtensorDescriptor etensorDesc = Services.createDescriptor(etensor, 0, memInfo.type, memInfo.getSimdIdx());
        etensorDesc.mant.setBase(mantBase);
        etensorDesc.exp.setBase(expBase);
        etensorDesc.mant.setSimdIdx(memInfo.getSimdIdx());
        etensorDesc.exp.setSimdIdx(memInfo.getSimdIdx());
        return etensorDesc;
    }

    public String getName() {
        return name;
    }
}
