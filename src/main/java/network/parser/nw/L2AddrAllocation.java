/*
 * Gives each FLN's tensors two L2 addresses: a static one, taken from a running offset that moves
 * down from the top of L2, and a dynamic one from a memory-manager pool. FLNs are processed in
 * list order. Each FLN after the first frees the previous FLN's input and scratch blocks, then
 * takes the previous FLN's first output as its own first input.
 */
package network.parser.nw;

import dsp.common.TestOptions;
import dsp.common.chip.ChipSettings;
import dsp.common.tensorflp.TensorDescFlp;
import dsp.common.tensorflp.TensorFlp;
import dsp.logic.FlnInfoLogic;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belberen.MemManager;
import belberen.MemUnit;

import network.parser.general.FlnInfoFxp;

/**
 * This class allocates FLN's in & out buffer addresses in L2: static addresses from the top of L2 downwards,
 * dynamic addresses through a memory manager, where an FLN's input reuses the previous FLN's output.
 */

public class L2AddrAllocation {

    /**
     * Next free static address; it starts at L2_BYTE_SIZE and only decreases, so sizes 100 then 40
     * give addresses L2_BYTE_SIZE-100 and L2_BYTE_SIZE-140.
     */
    private Integer staticOffset;
    private Map<Integer, Integer> dynamicAddrMap;
    private static final int flnReuse = 3;
    private static final int l2DynamicTotalSizeBytes = 2400000;
    private MemManager l2DynamicManager;
    /**
     * Dynamic blocks keyed by FLN id; once linked, an FLN's input entry is the same block as the
     * previous FLN's output.
     */
    private Map<Integer, MemUnit> flnInputDynamic;
    private Map<Integer, MemUnit> flnOutputDynamic;
    private Map<Integer, MemUnit> flnScratchDynamic;

    public L2AddrAllocation() {
        staticOffset = ChipSettings.L2_BYTE_SIZE;
        dynamicAddrMap = new LinkedHashMap<Integer, Integer>();
        l2DynamicManager = new MemManager(1, l2DynamicTotalSizeBytes, l2DynamicTotalSizeBytes);
        flnInputDynamic = new LinkedHashMap<>();
        flnOutputDynamic = new LinkedHashMap<>();
        flnScratchDynamic = new LinkedHashMap<>();
    }

    public void execCascade(List<FlnInfoLogic> flnInfoLogicList, List<FlnInfoFxp> flnInfoFxps) {

        // Both lists are read by the same index, and flnId - 1 is used as a list index, so FLN ids
        // must equal their list positions.
        for (int flnidx = 0; flnidx < flnInfoLogicList.size(); flnidx++) {
            FlnInfoLogic flnInfoLogic = flnInfoLogicList.get(flnidx);
            FlnInfoFxp flnInfoFxp = flnInfoFxps.get(flnidx);
            int flnId = flnInfoLogic.getFlnId();

            setExtraStaticAddr(flnInfoFxp);
            // Scratch is taken before the previous FLN's blocks are freed, so it cannot overlap
            // them.
            setScratchAddr(flnInfoFxp);

            // constants are addressed before input activations
            for (TensorFlp tensorFlp : flnInfoLogic.getConstMap().values()) {
                setStaticAddr(tensorFlp.getDesc());
            }

            for (TensorDescFlp descFlp : flnInfoLogic.getInputMap().values()) {
                setStaticAddr(descFlp);
                if (flnInfoLogic.getFlnId() == 0)
                    setDynamicAddr(flnId, descFlp, true);
                else if (!flnInputDynamic.containsKey(flnId)) {
                    int prevFlnId = flnId - 1;
                    releaseDynamicMem(prevFlnId);
                    setFromPrevFln(flnInfoLogicList.get(prevFlnId), flnInfoLogic);

                }
            }

            //allocate L2 addresses to output files - not const, only activation

            for (TensorDescFlp descFlp : flnInfoLogic.getOutputMap().values()) {
                setStaticAddr(descFlp);
                // Output allocation comes after the release above, so it may reuse the memory just
                // freed.
                setDynamicAddr(flnId, descFlp, false);
            }


        }
    }

    private void setStaticAddr(TensorDescFlp descFlp) {
        int size = descFlp.getStaticSize();
        staticOffset = staticOffset - size;
        descFlp.setStaticAddr(staticOffset);
    }


    private void setExtraStaticAddr(FlnInfoFxp flnInfoFxp) {
        int size = flnInfoFxp.getExtraStaticSize();

        // A size of zero or less leaves both the offset and the address untouched.
        if (size > 0) {
            staticOffset = staticOffset - size;
            flnInfoFxp.setExtraStaticAddr(staticOffset);
        }
    }

    private void setDynamicAddr(int flnId, TensorDescFlp descFlp, Boolean inOrOut) {
        int requiredSize = descFlp.getDynamicSize();
        MemUnit allocUnit = l2DynamicManager.get1dMem(requiredSize);
        // A failed allocation is reported through the test assertion, with the FLN id and the
        // descriptor.
        TestOptions.getInstance().assertion(!allocUnit.isEmpty(), "could not find enough memory for flnId=" + flnId + " ,desc=" + descFlp);
        descFlp.setDynamicAddr(allocUnit.getStart());
        if (inOrOut)
            flnInputDynamic.put(flnId, allocUnit);
        else
            flnOutputDynamic.put(flnId, allocUnit);
    }

    private void releaseDynamicMem(int flnId) {
        // FLN 0's input block is never returned to the pool.
        if (flnId != 0) {
            MemUnit memUnitIn = flnInputDynamic.get(flnId);
            l2DynamicManager.busyToFree(memUnitIn);
        }
        if (flnScratchDynamic.containsKey(flnId)) {
            MemUnit memUnitScratch = flnScratchDynamic.get(flnId);
            l2DynamicManager.busyToFree(memUnitScratch);
        }

    }

    private void setScratchAddr(FlnInfoFxp flnInfo) {
        int size = flnInfo.getScratchSize();
        if (size > 0) {
            MemUnit allocUnit = l2DynamicManager.get1dMem(size);
            // Keyed by the FlnInfoFxp id, which must match the FlnInfoLogic id for
            // releaseDynamicMem to find it.
            flnScratchDynamic.put(flnInfo.getFlnId(), allocUnit);
        }
    }

    private void setFromPrevFln(FlnInfoLogic prevFln, FlnInfoLogic currentFln) {
        Iterator<TensorDescFlp> iterator = prevFln.getOutputMap().values().iterator();
        if (iterator.hasNext()) {
            TensorDescFlp prevOutput = iterator.next();
            int prevFlnOutDynamicAddr = prevOutput.getDynamicAddr();
            Iterator<TensorDescFlp> inputIterator = currentFln.getInputMap().values().iterator();
            if (inputIterator.hasNext()) {
                TensorDescFlp currentInput = inputIterator.next();
                currentInput.setDynamicAddr(prevFlnOutDynamicAddr);
            }
        }
        // The previous output block becomes this FLN's input block, so it is freed when the next
        // FLN releases this one.
        MemUnit curInputMemUnit = flnOutputDynamic.get(prevFln.getFlnId());
        flnInputDynamic.put(currentFln.getFlnId(), curInputMemUnit);

    }
}
