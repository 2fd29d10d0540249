package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;

/**
 * A copy from L2 that rearranges an RGB image (W x H x C) into its stride phases in L1_SDSPC, so
 * that a strided first layer reads it as a dense input.
 */
public class CpRgbPolyphaseTdb extends CopyTdb {
    public static String ifmapPort = "input";
    public static String ofmapPort = "output";

    private int stridePPH;
    private int stridePPW;

    public CpRgbPolyphaseTdb(String tag) {
        super(tag);
    }

    public CpRgbPolyphaseTdb(String tag, int stridePPH, int stridePPW, EtensorDescriptor ifmap,
                             EtensorDescriptor ofmap) {
        super(tag);
        this.stridePPH = stridePPH;
        this.stridePPW = stridePPW;
        setInPort(ifmapPort, ifmap);
        setOutPort(ofmapPort, ofmap);
        setMemBank(ifmapPort, MemBankNames.L2);
        setMemBank(ofmapPort, MemBankNames.L1_SDSPC);
    }

    public int getStridePPH() {
        return stridePPH;
    }

    public int getStridePPW() {
        return stridePPW;
    }
}
