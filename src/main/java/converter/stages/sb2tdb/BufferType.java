/*
 * Enumerates nine buffer kinds, seven of them named in an X-to-Y form.
 */
package converter.stages.sb2tdb;

public enum BufferType {
    L2toA,        
    L2toPsum,        
    L2toC,
    CtoPsum,
    CtoA,
    AtoA,
    Virtual,
    L2toL2,
    Default,
}
