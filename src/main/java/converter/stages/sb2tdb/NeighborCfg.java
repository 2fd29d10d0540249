package converter.stages.sb2tdb;

import dsp.common.TensorDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import belberen.AllocId;
import belberen.MemUnit;

/**
 * Describes a group of allocations that share one memory region and one total descriptor. Each
 * member gets half, selected by tensorIdx 0 or 1.
 */
public class NeighborCfg {
    private List<AllocId> allocIds;
    private List<MemUnit> memUnits;
    private List<TensorDescriptor> tensorDescriptors;
    private TensorDescriptor totalDesc;
    private int dimIdx;


    public NeighborCfg(List<AllocId> allocIds, TensorDescriptor totalDesc, List<MemUnit> memUnits, int dimIdx) {
        this.allocIds = allocIds;
        this.memUnits = memUnits;
        this.totalDesc = totalDesc;
        this.dimIdx = dimIdx;
    }

    public List<MemUnit> getMemUnit(int tensorIdx) {
        // Example: with 4 units, tensorIdx 0 gets units 0 and 1, and tensorIdx 1 gets units 2 and
        // 3. With an odd count the last unit goes to neither half.
        if (memUnits.size() > 1) { //several units: give each tensor half of them
            int totalDimSize = memUnits.size();
            int partSize = totalDimSize / 2;
            int partOffset = 0;
            if (tensorIdx == 1) {
                partOffset = partSize;
            }

            // The sublist is copied so the result is not a view backed by memUnits.
            List<MemUnit> partMemUnits = new ArrayList<>(memUnits.subList(partOffset, partOffset + partSize));
            return partMemUnits;
        }

        // single unit: split it in half and calc new start addr
        MemUnit totalMemUnit = memUnits.get(0);
        // Example: a unit at start 1000 with size 100 gives {1000, 50} for tensorIdx 0 and {1050,
        // 50} for tensorIdx 1. An odd size drops one, so 101 gives 50 each.
        int size = totalMemUnit.getSize()/2;
        int addr = totalMemUnit.getStart() + (tensorIdx * size);
        MemUnit partUnit = new MemUnit(addr, size);
        return Arrays.asList(partUnit);

    }

    public TensorDescriptor getTensorDesc(int tensorIdx) {
        // Splits along dimIdx the same way. Example: a dimension of size 8 gives offset 0, size 4
        // for tensorIdx 0 and offset 4, size 4 for tensorIdx 1.
        int totalDimSize = totalDesc.getShape().getDimSizes(dimIdx);
        int partSize = totalDimSize / 2;
        int partOffset = 0;
        if (tensorIdx == 1) {
            partOffset = partSize;
        }

        TensorDescriptor partDesc = totalDesc.getSlice(dimIdx, partOffset, 1, partSize);
        return partDesc;
    }


    public List<AllocId> getAllocIds() {
        return allocIds;
    }

    public void setAllocIds(List<AllocId> allocIds) {
        this.allocIds = allocIds;
    }

    public List<MemUnit> getMemUnits() {
        return memUnits;
    }

    public void setMemUnits(List<MemUnit> memUnits) {
        this.memUnits = memUnits;
    }

    public List<TensorDescriptor> getTensorDescriptors() {
        return tensorDescriptors;
    }

    public void setTensorDescriptors(List<TensorDescriptor> tensorDescriptors) {
        this.tensorDescriptors = tensorDescriptors;
    }

    public TensorDescriptor getTotalDesc() {
        return totalDesc;
    }

    public void setTotalDesc(TensorDescriptor totalDesc) {
        this.totalDesc = totalDesc;
    }

    public int getDimIdx() {
        return dimIdx;
    }

    public void setDimIdx(int dimIdx) {
        this.dimIdx = dimIdx;
    }
}
