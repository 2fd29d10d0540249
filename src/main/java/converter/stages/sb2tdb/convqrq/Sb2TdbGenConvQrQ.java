/*
 * Builds the generic Sb2TdbGenAlg stage around a ConvQrqMemAlloc that uses the given memories
 * manager.
 */
package converter.stages.sb2tdb.convqrq;

import converter.stages.sb2tdb.general.Sb2TdbGenAlg;

import belberen.MemoriesManager;

public class Sb2TdbGenConvQrQ extends Sb2TdbGenAlg{
    public Sb2TdbGenConvQrQ(MemoriesManager memoriesManager) {
        super(new ConvQrqMemAlloc(memoriesManager));
    }
}
