/*
 * Builds the generic Sb2TdbGenAlg stage around a ConvGroupQrqMemAlloc that uses the given memories
 * manager.
 */
package converter.stages.sb2tdb.convqrq;

import converter.stages.sb2tdb.general.Sb2TdbGenAlg;

import belberen.MemoriesManager;

public class Sb2TdbGenConvGroupQrQ extends Sb2TdbGenAlg {
    public Sb2TdbGenConvGroupQrQ(MemoriesManager memoriesManager) {
        super(new ConvGroupQrqMemAlloc(memoriesManager));
    }
}
