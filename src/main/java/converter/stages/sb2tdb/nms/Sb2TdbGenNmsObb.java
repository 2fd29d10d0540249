/*
 * Builds the generic Sb2TdbGenAlg stage around an NmsObbMemAlloc allocator for the given memory
 * manager, passing true.
 */
package converter.stages.sb2tdb.nms;

import converter.stages.sb2tdb.general.Sb2TdbGenAlg;

import belberen.MemoriesManager;

public class Sb2TdbGenNmsObb extends Sb2TdbGenAlg {


    public Sb2TdbGenNmsObb(MemoriesManager memoriesManager) {
        super(new NmsObbMemAlloc(memoriesManager), true);
    }


}
