/*
 * Builds the generic Sb2TdbGenAlg stage around an NmsMemAlloc allocator for the given memory
 * manager, passing true.
 */
package converter.stages.sb2tdb.nms;

import converter.stages.sb2tdb.general.Sb2TdbGenAlg;

import belberen.MemoriesManager;

public class Sb2TdbGenNms extends Sb2TdbGenAlg {


    public Sb2TdbGenNms(MemoriesManager memoriesManager) {
        super(new NmsMemAlloc(memoriesManager), true);
    }


}
