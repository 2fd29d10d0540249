package converter.stages.sb2tdb;

import dsp.common.TensorDescriptor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import belberen.AllocId;
import belberen.MemUnit;

/**
 * Describes a group of allocations that share one memory region and one total descriptor. Each
 * member gets an equal part, selected by its tensorIdx in allocIds.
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
        // Example: with 4 units and two members, tensorIdx 0 gets units 0 and 1, and tensorIdx 1
        // gets units 2 and 3. Units left over by the division go to no member.
        if (memUnits.size() > 1) { //several units: give each tensor an equal part of them
            int totalDimSize = memUnits.size();
            int partSize = totalDimSize / allocIds.size();
            int partOffset = tensorIdx * partSize;

            // The sublist is copied so the result is not a view backed by memUnits.
            List<MemUnit> partMemUnits = new ArrayList<>(memUnits.subList(partOffset, partOffset + partSize));
            return partMemUnits;
        }

        // single unit: split it into equal parts and calc new start addr
        MemUnit totalMemUnit = memUnits.get(0);
        // Example: with two members, a unit at start 1000 with size 100 gives {1000, 50} for
        // tensorIdx 0 and {1050, 50} for tensorIdx 1. A remainder is dropped, so 101 gives 50 each.
        int size = totalMemUnit.getSize()/allocIds.size();
        int addr = totalMemUnit.getStart() + (tensorIdx * size);
        MemUnit partUnit = new MemUnit(addr, size);
        return Arrays.asList(partUnit);

    }

    public TensorDescriptor getTensorDesc(int tensorIdx) {
        // Splits along dimIdx the same way. Example: a dimension of size 8 with two members gives
        // offset 0, size 4 for tensorIdx 0 and offset 4, size 4 for tensorIdx 1.
        int totalDimSize = totalDesc.getShape().getDimSizes(dimIdx);
        int partSize = totalDimSize / allocIds.size();
        int partOffset = tensorIdx * partSize;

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
