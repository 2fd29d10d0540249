/*
 * Two-valued enum separating continuous from non-continuous memory.
 */
package converter.stages.sb2tdb.general;

public enum MemoryType {
    continuous,
    non_continuous
}
