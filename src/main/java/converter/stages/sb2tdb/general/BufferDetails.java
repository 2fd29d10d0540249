/*
 * Holds the allocations sharing one buffer with its largest size, buffering flags and memory type.
 */
package converter.stages.sb2tdb.general;

import java.util.ArrayList;
import java.util.List;

public class BufferDetails {
    public List<AllocId> allocIds;
    public int bufferMaxSize = 0;
    public boolean doubleBuffer;
    public String bufferId = "";
    public boolean cyclic = false;
    public MemoryType memoryType;

    public int bufferInstances;

    public BufferDetails() {
        allocIds = new ArrayList<>();
        bufferMaxSize = 0;
        bufferInstances = 1;
        doubleBuffer = false;
        bufferId = "";


    }

    /**
     * Leaves bufferInstances at 0 and doubleBuffer false, whereas the no-argument constructor sets
     * instances to 1.
     */
    public BufferDetails(List<AllocId> managedBufferTdbList, int bufferMaxSize) {
        this.allocIds = managedBufferTdbList;
        this.bufferMaxSize = bufferMaxSize;
    }

}
