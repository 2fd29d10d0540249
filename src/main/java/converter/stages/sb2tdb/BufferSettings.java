/*
 * Pairs the size of one buffer instance with the number of instances to allocate.
 */
package converter.stages.sb2tdb;

public class BufferSettings {
    public int instanceSize;
    public int nofInstances;

    public BufferSettings(int instanceSize, int nofInstances) {
        this.instanceSize = instanceSize;
        this.nofInstances = nofInstances;
    }
}
