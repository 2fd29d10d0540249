/*
 * Tracks allocation state per memory bank and places tensor descriptors in it: each bank name maps
 * to a MemManager that hands out address ranges, and to a MemTaskManager. get2dTdAlloc and
 * getTdAlloc ask the bank's manager for space. They return a copy of the descriptor with base and
 * strides filled in, or a failed TdAllocOption. getMemUnits rebuilds the ranges from a placed
 * descriptor so busyTofree can release them. resetL1AndL0 and setAllL2ToBusy put new managers in
 * place, so a MemManager reference taken earlier from memMapper no longer reflects those banks.
 */
package belberen;

import dsp.common.Calc;
import dsp.common.TensorDescriptor;
import dsp.common.chip.ChipSettings;
import dsp.common.enums.MemBankNames;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MemoriesManager {
    public Map<MemBankNames, MemManager> memMapper;
    /**
     * Covers six banks; PIPE has no entry, so taskMapper.get(PIPE) returns null.
     */
    public Map<MemBankNames, MemTaskManager> taskMapper;

    public MemoriesManager(){
        memMapper = new LinkedHashMap<>();
        memMapper.put(MemBankNames.L1_SDSPC, new MemManager(ChipSettings.L1_DSPC_IFMAP_NOF_INSTANCES, ChipSettings.L1_DSPC_IFMAP_INSTANCE_VEC_SIZE, ChipSettings.L1_DSPC_SIZE));
        memMapper.put(MemBankNames.L1_SDSPC_PSUM, new MemManager(ChipSettings.L1_DSPC_PSUM_NOF_INSTANCES, ChipSettings.L1_DSPC_PSUM_INSTANCE_VEC_SIZE, ChipSettings.L1_DSPC_PSUM_SIZE));
        memMapper.put(MemBankNames.L1_SDSPA, new MemManager(ChipSettings.L1_DSPA_IFMAP_NOF_INSTANCES, ChipSettings.L1_DSPA_IFMAP_INSTANCE_VEC_SIZE, ChipSettings.L1_DSPA_SIZE));
        memMapper.put(MemBankNames.L2, new MemManager(ChipSettings.L2_NOF_INSTANCES, 1, ChipSettings.L2_VEC_SIZE));
        // VIRTUAL, PIPE and L0 are sized by fixed literals rather than ChipSettings values.
        memMapper.put(MemBankNames.VIRTUAL, new MemManager(1, 10000000, 10000000));
        memMapper.put(MemBankNames.PIPE, new MemManager(1, 10000000, 10000000));
        memMapper.put(MemBankNames.L0, new MemManager(1, 100000, 10000000));

        taskMapper = new LinkedHashMap<>();
        taskMapper.put(MemBankNames.L1_SDSPC, new MemTaskManager());
        taskMapper.put(MemBankNames.L1_SDSPC_PSUM, new MemTaskManager());
        taskMapper.put(MemBankNames.L1_SDSPA, new MemTaskManager());
        taskMapper.put(MemBankNames.L2, new MemTaskManager());
        taskMapper.put(MemBankNames.VIRTUAL, new MemTaskManager());
        taskMapper.put(MemBankNames.L0, new MemTaskManager());
    }

    /**
     * Only the three L1 banks get new managers, which drops their allocations; L0, L2, VIRTUAL and
     * PIPE keep their state.
     */
    public void resetL1AndL0() {
        memMapper.put(MemBankNames.L1_SDSPC, new MemManager(ChipSettings.L1_DSPC_IFMAP_NOF_INSTANCES, ChipSettings.L1_DSPC_IFMAP_INSTANCE_VEC_SIZE, ChipSettings.L1_DSPC_SIZE));
        memMapper.put(MemBankNames.L1_SDSPC_PSUM, new MemManager(ChipSettings.L1_DSPC_PSUM_NOF_INSTANCES, ChipSettings.L1_DSPC_PSUM_INSTANCE_VEC_SIZE, ChipSettings.L1_DSPC_PSUM_SIZE));
        memMapper.put(MemBankNames.L1_SDSPA, new MemManager(ChipSettings.L1_DSPA_IFMAP_NOF_INSTANCES, ChipSettings.L1_DSPA_IFMAP_INSTANCE_VEC_SIZE, ChipSettings.L1_DSPA_SIZE));

        taskMapper.put(MemBankNames.L1_SDSPC, new MemTaskManager());
        taskMapper.put(MemBankNames.L1_SDSPC_PSUM, new MemTaskManager());
        taskMapper.put(MemBankNames.L1_SDSPA, new MemTaskManager());
    }

    /**
     * Splits the tensor into one part per combination of data-path indices, each part holding its
     * non-data-path elements contiguously. The bank's instance size goes to get2dMem along with
     * the counts, and forbiddenMem is passed through unchanged. A bank absent from memMapper
     * leaves memManager null, and the call throws.
     */
    public TdAllocOption get2dTdAlloc(TensorDescriptor td, List<MemUnit> forbiddenMem){

        TdAllocOption outTdAllocation = new TdAllocOption();
        outTdAllocation.setSuccess(true);
        MemBankNames memBankName = td.getMemBankName();

        MemManager memManager = memMapper.get(memBankName);
        int mantMinInc = memManager.getInstanceSize();
        // Example: sizes [4, 8, 3] with dim 1 as the only data-path dim give parts of 4*3 = 12
        // elements and 8 parts.
        int mantPartSize = Calc.vecProduct(td.getDimSizes(td.getNonDataPathDims()));
        int mantNofTensors = Calc.vecProduct(td.getDimSizes(td.getDataPathDims()));
        Mem2dSet mem2dSet = memManager.get2dMem(mantNofTensors, mantPartSize, mantMinInc, forbiddenMem);
        if (mem2dSet.isEmpty()){
            // The fresh default has success false; outTdAllocation, already marked successful, is
            // discarded here.
            return new TdAllocOption(); //fail to allocate
        }

        List<Integer> memInc = mem2dSetToMemInc(mem2dSet, td);
        int base = mem2dSet.getStart();
        TensorDescriptor outTd = new TensorDescriptor(td.getShape(),
                memInc,
                td.getBits(),
                td.getSimd(),
                td.getSimdIdx(),
                td.getMemBankName(),
                td.getDataPathDims(),
                base);
        outTdAllocation.setTd(outTd);
        outTdAllocation.setMemUnits(mem2dSet.getUnitList());

        return outTdAllocation;
    }
    /**
     * The forbidden list is taken from a default-constructed Mem2dSet.
     */
    public TdAllocOption get2dTdAlloc(TensorDescriptor td){
        return get2dTdAlloc(td, new Mem2dSet().getUnitList());
    }
    /**
     * Places the whole tensor in one contiguous range and keeps the shape's dimension distances as
     * strides, whatever the data-path dims are.
     */
    public TdAllocOption getTdAlloc(TensorDescriptor td){
        TdAllocOption outTdAllocation = new TdAllocOption();
        outTdAllocation.setSuccess(true);
        MemBankNames memBankName = td.getMemBankName();

        MemManager memManager = memMapper.get(memBankName);

        //assume it's one tensor
        int simdFactor = td.getSimd()/(256/td.getBits()); // simd vec size is 256 bit
        MemUnit memUnit = memManager.get1dMem( td.getShape().getTotalSize() * simdFactor);
        if (memUnit.isEmpty()){
            return new TdAllocOption(); //fail to allocate
        }
        int base = memUnit.getStart();

        List<Integer> memInc = new ArrayList<Integer>(td.getShape().getDimDistances());

        TensorDescriptor outTd = new TensorDescriptor(td.getShape(),
                memInc,
                td.getBits(),
                td.getSimd(),
                td.getSimdIdx(),
                td.getMemBankName(),
                td.getDataPathDims(),
                base);
        outTdAllocation.setTd(outTd);
        List<MemUnit> memUnits = new ArrayList<>();
        memUnits.add(memUnit);
        outTdAllocation.setMemUnits(memUnits);

        return outTdAllocation;
    }

    /**
     * Non-data-path dims get packed strides in index order, starting at 1, while data-path dims
     * get strides that start at the part increment and grow by each one's size. With sizes [4, 8,
     * 3], dim 1 as data-path and part increment P, the result is [1, P, 4].
     */
    private List<Integer> mem2dSetToMemInc(Mem2dSet mem2dSet, TensorDescriptor td){
        int nofDim = td.getNofDim();
        List<Integer> memInc = new ArrayList<>();

        int curInc = 1;
        int incDataPaths = mem2dSet.getPartInc();
        for (int dimIdx = 0; dimIdx < nofDim; dimIdx++){
            if (td.getNonDataPathDims().contains(dimIdx)){
                memInc.add(curInc);
                curInc *= td.getDimSize(dimIdx);
            }
            else {
                memInc.add(incDataPaths);
                incDataPaths *= td.getDimSize(dimIdx);
            }
        }
        return memInc;
    }

    public Map<MemBankNames, MemTaskManager> getTaskMapper() {
        return taskMapper;
    }

    public void setAllL2ToBusy() {
        memMapper.put(MemBankNames.L2, new MemManager(ChipSettings.L2_NOF_INSTANCES, 1, ChipSettings.L2_VEC_SIZE));
        taskMapper.put(MemBankNames.L2, new MemTaskManager());
        memMapper.get(MemBankNames.L2).setAllToBusy();
    }

    /**
     * Unlike setAllL2ToBusy, this keeps the existing L1 managers and marks them busy; only the
     * task managers are replaced.
     */
    public void setAllL1ToBusy(){
        taskMapper.put(MemBankNames.L1_SDSPA, new MemTaskManager());
        memMapper.get(MemBankNames.L1_SDSPA).setAllToBusy();
        taskMapper.put(MemBankNames.L1_SDSPC, new MemTaskManager());
        memMapper.get(MemBankNames.L1_SDSPC).setAllToBusy();
        taskMapper.put(MemBankNames.L1_SDSPC_PSUM, new MemTaskManager());
        memMapper.get(MemBankNames.L1_SDSPC_PSUM).setAllToBusy();
    }

    public void busyTofree(MemBankNames memBankName, List<MemUnit> memUnits){
        MemManager manager = memMapper.get(memBankName);
        manager.busyToFree(memUnits);

    }
    /**
     * Frees the ranges getMemUnits derives from the descriptor, in the descriptor's own bank.
     */
    public void busyTofree (TensorDescriptor td){
        List<MemUnit> memUnits = getMemUnits(td);
        MemManager manager = memMapper.get(td.getMemBankName());
        manager.busyToFree(memUnits);

    }

    /**
     * Without data-path dims the tensor is a single range of all its elements from the base;
     * otherwise it is nofParts ranges of partSize elements each, spaced partInc apart.
     */
    public static List<MemUnit> getMemUnits(TensorDescriptor td) {
        List<MemUnit> outList = new ArrayList<>();
        if (td.getDataPathDims().isEmpty())
        {
            outList.add(new MemUnit(td.getBase(), Calc.vecProduct(td.getShape().getDimSizes())));
            return outList;
        }
        int start = td.getBase();
        int partSize = Calc.vecProduct(td.getDimSizes(td.getNonDataPathDims()));
        int nofParts = Calc.vecProduct(td.getDimSizes(td.getDataPathDims()));
        // mem2dSetToMemInc gives the lowest-indexed data-path dim exactly the part increment, so
        // this recovers get2dTdAlloc's spacing when that dim is listed first.
        int partInc = td.getMeminc().get(td.getDataPathDims().get(0));
        Mem2dSet mem2d = new Mem2dSet(start, partInc, nofParts, partSize);
        return mem2d.getUnitList();
    }
}
