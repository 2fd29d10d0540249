/*
 * Builds the generic Sb2TdbGenAlg stage around a MatrixMulMemAlloc that uses the given memories
 * manager.
 */
package converter.stages.sb2tdb.convqrq;

import converter.stages.sb2tdb.general.Sb2TdbGenAlg;

import belberen.MemoriesManager;

public class Sb2TdbGenMatrixMul extends Sb2TdbGenAlg{
    public Sb2TdbGenMatrixMul(MemoriesManager memoriesManager) {
        super(new MatrixMulMemAlloc(memoriesManager));
    }
}
