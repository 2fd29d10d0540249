/*
 * Tracks groups of allocations that share one memory region along a common dimension. addNeighbor
 * builds the groups, keyed by their first member. getAllNeighborTotalTensorDesc joins the members'
 * descriptors into one, and setNeighborsCfg stores that total, with the memory it got, as a
 * NeighborCfg. The per-member lookups then find a member's NeighborCfg and cut out its slice and
 * memory part by the member's position in the group. Both the join and the stored group put the
 * key first and the neighbors after it in insertion order, so positions line up with slices.
 */
package converter.stages.sb2tdb;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.general.TensorType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belberen.AllocId;
import belberen.MemUnit;

public class NeighborsManager {

    /**
     * Maps the first member of a group to the members added with it; LinkedHashMap keeps their
     * insertion order, which sets each member's slice position.
     */
    private Map<AllocId, List<AllocId>> neighborAllocMap;
    private List<NeighborCfg> neighborCfgList;
    /**
     * Keyed by box tag rather than by AllocId, so all ports of one box share a dimension index,
     * and a later addNeighbor overwrites it.
     */
    private Map<String, Integer> dimIdxMap;
    /**
     * Holds the AllocIds that opened a group; the value is always 0 and only the keys are read.
     */
    private Map<AllocId, Integer> startMap;


    public NeighborsManager() {
        neighborAllocMap = new LinkedHashMap<>();
        neighborCfgList = new ArrayList<>();
        dimIdxMap = new LinkedHashMap<>();
        startMap = new LinkedHashMap<>();
    }


    /**
     * A pair that is already present changes nothing in neighborAllocMap or dimIdxMap.
     */
    public void addNeighbor(AllocId allocId0, AllocId allocId1, int dimIndex) {
        if (neighborAllocMap.containsKey(allocId0)) {
            List<AllocId> neighborList = neighborAllocMap.get(allocId0);
            if (!neighborList.contains(allocId1)) {
                neighborList.add(allocId1);
                neighborAllocMap.put(allocId0, neighborList);
                dimIdxMap.put(allocId0.tdBox.getTag(), dimIndex);
                dimIdxMap.put(allocId1.tdBox.getTag(), dimIndex);
            }

        } else {
            List<AllocId> neighborList = new ArrayList<>(Arrays.asList(allocId1));
            neighborAllocMap.put(allocId0, neighborList);
            dimIdxMap.put(allocId0.tdBox.getTag(), dimIndex);
            dimIdxMap.put(allocId1.tdBox.getTag(), dimIndex);
        }
        // allocId0 is marked as a group start unless some start entry already matches either id by
        // tag, port and tensor type. Example: addNeighbor(A, B) marks A, and addNeighbor(A, C)
        // then finds A and marks nothing.
        boolean firstAllocFlag = false;
        if (startMap.isEmpty()) {
            firstAllocFlag = true;
        }
        for (AllocId allocId : startMap.keySet()) {
            if (allocId.tdBox.getTag().equals(allocId0.tdBox.getTag()) &&
                    allocId.port.equals(allocId0.port) &&
                    allocId.tensorType.equals(allocId0.tensorType)
            ) {
                firstAllocFlag = false;
                break;
            } else if (allocId.tdBox.getTag().equals(allocId1.tdBox.getTag()) &&
                    allocId.port.equals(allocId1.port) &&
                    allocId.tensorType.equals(allocId1.tensorType)
            ) {
                firstAllocFlag = false;
                break;
            } else {
                firstAllocFlag = true;
            }
        }

        if (firstAllocFlag) {
            startMap.put(allocId0, 0);
        }

    }

    /**
     * Only group keys count, so a member that appears only in another id's list gives false.
     */
    public boolean hasNeighbor(AllocId allocId) {
        for (Map.Entry<AllocId, List<AllocId>> entry : neighborAllocMap.entrySet()) {
            if (entry.getKey().equals(allocId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the stored key equal to allocId, or null when allocId is not a key.
     */
    private AllocId getKey(AllocId allocId) {
        for (Map.Entry<AllocId, List<AllocId>> entry : neighborAllocMap.entrySet()) {
            if (entry.getKey().equals(allocId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    public TensorDescriptor getAllNeighborTotalTensorDesc(AllocId allocId) {
        // allocId must be a group key; otherwise this list is null.
        List<AllocId> allocIds = neighborAllocMap.get(getKey(allocId));
        EtensorDescriptor etd = (EtensorDescriptor) allocId.tdBox.getPortData(allocId.port);
        // The join starts from allocId's own mantissa or exponent and appends each neighbor's
        // along the dimension stored for allocId's tag.
        TensorDescriptor totalTd = allocId.tensorType.equals(TensorType.Mant) ? etd.getMant() : etd.getExp();
        int appendDimIdx = dimIdxMap.get(allocId.tdBox.getTag());
        for (AllocId curAllocId : allocIds) {
            EtensorDescriptor curEtd = (EtensorDescriptor) curAllocId.tdBox.getPortData(curAllocId.port);
            TensorDescriptor curTd = curAllocId.tensorType.equals(TensorType.Mant) ? curEtd.getMant() : curEtd.getExp();
            totalTd = totalTd.append(curTd, appendDimIdx);
        }
        return totalTd;
    }

    public void setNeighborsCfg(AllocId allocId, TensorDescriptor totalDesc, List<MemUnit> memUnits) {
        List<AllocId> allocIds = new ArrayList<>();
        // The stored order is the key followed by its neighbors, the same order used in
        // getAllNeighborTotalTensorDesc, so a member's index picks its own slice of totalDesc.
        allocIds.add(getKey(allocId));
        allocIds.addAll(neighborAllocMap.get(getKey(allocId)));
        int dimIdx = dimIdxMap.get(allocId.tdBox.getTag());

        NeighborCfg neighborCfg = new NeighborCfg(allocIds, totalDesc, memUnits, dimIdx);
        // Groups are only ever appended. The lookups below return the first NeighborCfg that
        // contains the id, or null when none does.
        neighborCfgList.add(neighborCfg);
    }

    public boolean isAlreadyAllocated(AllocId allocId) {
        for (NeighborCfg neighborCfg : neighborCfgList) {
            if (neighborCfg.getAllocIds().contains(allocId)) {
                return true;
            }
        }
        return false;
    }

    public TensorDescriptor getAllocIdTd(AllocId allocId) {
        for (NeighborCfg neighborCfg : neighborCfgList) {
            if (neighborCfg.getAllocIds().contains(allocId)) {
                int tensorIdx = neighborCfg.getAllocIds().indexOf(allocId);
                return neighborCfg.getTensorDesc(tensorIdx);
            }
        }
        return null;
    }

    public List<MemUnit> getAllocIdMemUnits(AllocId allocId) {
        for (NeighborCfg neighborCfg : neighborCfgList) {
            if (neighborCfg.getAllocIds().contains(allocId)) {
                int tensorIdx = neighborCfg.getAllocIds().indexOf(allocId);
                return neighborCfg.getMemUnit(tensorIdx);
            }
        }
        return null;
    }

    public NeighborCfg getNeighborsCfg(AllocId allocId) {
        for (NeighborCfg neighborCfg : neighborCfgList) {
            if (neighborCfg.getAllocIds().contains(allocId)) {
                return neighborCfg;
            }
        }
        return null;
    }

    //returns 0 for the first of a neighbor group, 1 otherwise
    public Integer getNeighborOrder(AllocId allocId) {
        // A member that is not a group key gets null here, which startMap does not contain, so its
        // order is 1.
        AllocId allocIdRealKey = getKey(allocId);
        if (startMap.containsKey(allocIdRealKey)) {
            return 0;
        }
        return 1;
    }
}
