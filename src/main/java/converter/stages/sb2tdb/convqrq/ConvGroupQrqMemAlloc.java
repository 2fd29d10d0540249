/*
 * Supplies the ordered list of per-process head names for a ConvQrqMemAlloc subclass, which adds
 * the literal names "deltaQInfo" and "lut" between the bias and result heads.
 */
package converter.stages.sb2tdb.convqrq;

import java.util.Arrays;
import java.util.List;

import belberen.MemoriesManager;

import network.parser.logicToPhysical.flnL2P.common.ConvQrQBase;

public class ConvGroupQrqMemAlloc extends ConvQrqMemAlloc {

    public ConvGroupQrqMemAlloc(MemoriesManager memoriesManager) {
        super(memoriesManager);
    }

    @Override
    public List<String> getPerProcessOrderedHeadsNames() {
        return Arrays.asList(
                ConvQrQBase.ifmapName,
                ConvQrQBase.coeffName,
                ConvQrQBase.biasName,
                "deltaQInfo",
                "lut",
                ConvQrQBase.resName
        );
    }
}
