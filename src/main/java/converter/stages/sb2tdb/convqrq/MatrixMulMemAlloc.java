/*
 * Assigns base addresses and memory increments to the allocations of one memory bank. Non-const
 * allocations alternate between a ping side and a pong side, while every const-generator
 * allocation gets address 0. For each allocation it computes wait dependencies against earlier
 * allocations in its group and writes the address into both the bank graph's node and the big
 * graph's node with the same tag. It then recomputes the inputs of both nodes and logs a row to
 * the allocation CSV. Dependencies gathered per wait tag are written to a graph file once the loop
 * finishes.
 */
package converter.stages.sb2tdb.convqrq;

import converter.stages.sb2tdb.general.AllocId;
import converter.stages.sb2tdb.general.BufferDetails;

import dsp.common.Shape;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.ConstGeneratorL1Tdb;
import dsp.etdmodel.general.NodeDependencies;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import belberen.MemoriesManager;

import services.graph.basic.NodeGraph;

public class MatrixMulMemAlloc extends ConvQrqMemAlloc{

    public MatrixMulMemAlloc(MemoriesManager memoriesManager) {
        super(memoriesManager);
    }

    @Override
    public void doubleBufferCyclicAlloc(MemBankNames memBankName, NodeGraph memBankGraph, NodeGraph bigGraph) {
        // Allocations are handled in the order findAllocIds returns them, and that order fixes the
        // ping/pong alternation and the cycling of instances.
        List<AllocId> allocsList = findAllocIds(memBankName);
        BufferDetails bufferDetails = getBufferDetailsList(allocsList);
        int instanceIdx = 0; //any alloc that constructed from more than 1 buffer(memInstance) will continue from instance 0

        // A global address is instanceIdx * vecsPerInstance plus the offset inside the instance.
        int totalNofInstances = memoriesManager.memMapper.get(memBankName).getNofInstances();
        int vecsPerInstance = memoriesManager.memMapper.get(memBankName).getInstanceSize();
        boolean nonContinous = true;
        // This single instance count comes from the buffer details of all allocations together and
        // is the step used for every non-const allocation.
        int nofInstanceRequired = bufferDetails.bufferInstances;

        //build map dependencies graph of memBank graph that will be saved into a csv file
        Map<String, NodeDependencies> memBankDependenciesMap = new LinkedHashMap<>();

        //fixed allocation for const-generator
        int constGenAddr = 0;
        // The first four vectors from address 0 are kept for const-generator data, so ping offsets
        // begin at 4 while pong offsets begin at 0.
        int constGenSize = 4;
        int copyPingStartOffset = constGenAddr + constGenSize;
        int copyPongStartOffset = 0;
        // These are the next free offsets inside an instance, kept apart for the ping and pong
        // sides.
        int internalInstanceOffsetPing = copyPingStartOffset;
        int internalInstanceOffsetPong = copyPongStartOffset;

        // This holds the last const-generator allocation seen, and each new one waits on it.
        AllocId prevConstAllocId = null;
        // These hold the earlier non-const allocations of each side; a new allocation is checked
        // against all of those already on its side.
        List<AllocId> allocIdsPing = new ArrayList<>();
        List<AllocId> allocIdsPong = new ArrayList<>();

        // The first non-const allocation goes to ping, the next to pong, and so on.
        boolean ping = true;
        for (AllocId curAllocId : allocsList) {

            TestOptions.getInstance().logger.debug("Trying Allocation for : " +
                            "MemBank=" + memBankName +
                            ",Type=" + curAllocId.tdBox.getNodeType() +
                            ",Tag=" + curAllocId.tdBox.getTag() +
                            ",DataType=" + curAllocId.tensorType +
                            ",Shape=" + curAllocId.getDesc(),
                    "ConvQrqMemAlloc.doubleBufferCyclicAlloc");

            String nodeType = curAllocId.tdBox.getNodeType();
            // Const-generator nodes are recognized by a node type equal to that class's simple
            // name.
            boolean constAllocFlag = nodeType.equals(ConstGeneratorL1Tdb.class.getSimpleName());
            String curAllocTag = curAllocId.tdBox.getTag();
            String portName = curAllocId.portName;

            TensorDescriptor desc = curAllocId.getDesc();//tensor descriptor (mant or exp)
            Shape allocShape = desc.getShape();
            // This is the size in vectors held in one instance, taken from the sub-shape up to the
            // last dimension index; the last dimension is spread across instances through memInc
            // below.
            int allocSizePerInstance = allocShape.getSubShape(0, allocShape.getNumOfDim() - 1).getTotalSize();//all in vectors

            //for each new instance, addr continues from 0. For this reason, for non continuous writeback, need to change mem_inc
            List<Integer> memInc = new ArrayList<>(allocShape.getDimDistances());
            // Each allocation restarts at the same offset in a new instance, so the last
            // dimension's stride becomes a whole instance of vectors; nonContinous is set true
            // above, so this replacement is made for every allocation.
            if (nonContinous)
                memInc.set(memInc.size() - 1, vecsPerInstance);

            // This stays empty when there is nothing to depend on, such as the first const
            // allocation or an empty side list; otherwise it keeps the result of the last call,
            // which is what the allocation CSV row records.
            Tuple2<List<String>, List<String>> relevantDependencies = new Tuple2<>(new ArrayList<>(), new ArrayList<>());
            if (constAllocFlag) {
                if (prevConstAllocId != null) {
                    // For each tag in second, a NodeDependencies built from first is attached,
                    // stored in the map (a later put for the same tag replaces the earlier one)
                    // and written to the dependency CSV.
                    relevantDependencies = getRelevantDependencies(memBankGraph, curAllocTag, prevConstAllocId.tdBox.getTag());
                    for (String waitTag : relevantDependencies.second) {
                        NodeDependencies nodeDeps = new NodeDependencies(relevantDependencies.first);
                        addDependencies(waitTag, nodeDeps);
                        memBankDependenciesMap.put(waitTag, nodeDeps);
                        writeToDepCsv(outGraph.getNodeByTag(waitTag).getNodeType(), waitTag, nodeDeps);
                    }
                }
            } else {
                // Non-const allocations are checked against every earlier allocation on the same
                // side, since addresses on one side repeat once offsets restart and instance
                // indexes wrap.
                List<AllocId> sameInstanceAllocIds = ping ? allocIdsPing : allocIdsPong;
                for (AllocId sameInstanceAllocId : sameInstanceAllocIds) {
                    if (sameInstanceAllocId != null) {
                        relevantDependencies = getRelevantDependencies(memBankGraph, curAllocTag, sameInstanceAllocId.tdBox.getTag());
                        for (String waitTag : relevantDependencies.second) {
                            NodeDependencies nodeDeps = new NodeDependencies(relevantDependencies.first);
                            addDependencies(waitTag, nodeDeps);
                            memBankDependenciesMap.put(waitTag, nodeDeps);
                            writeToDepCsv(outGraph.getNodeByTag(waitTag).getNodeType(), waitTag, nodeDeps);
                        }
                    }
                }
            }

            // addr is assigned on both branches below, and the offset starts from the current
            // side's running value.
            int addr, internalInstanceOffset = ping ? internalInstanceOffsetPing : internalInstanceOffsetPong;
            if (!constAllocFlag) {
                int internalInstanceEndAddr = internalInstanceOffset + allocSizePerInstance - 1;
                // Example: with 64 vectors per instance, an offset of 60 and a size of 8 give an
                // end of 67, which crosses the instance end, so the offset goes back to 4 on ping
                // or 0 on pong.
                if (internalInstanceEndAddr >= vecsPerInstance) {
                    if (ping)
                        internalInstanceOffset = copyPingStartOffset; //restart offset, otherwise this alloc would cross the instance end
                    else
                        internalInstanceOffset = copyPongStartOffset; //restart offset, otherwise this alloc would cross the instance end
                }
                // Example: instanceIdx 2, 64 vectors per instance and offset 4 give address 132.
                addr = instanceIdx * vecsPerInstance + internalInstanceOffset;
            } else {
                addr = constGenAddr;
            }

            // Base and increments are written into the bank-graph node's descriptor before
            // calcInputs recomputes that node's inputs.
            desc.setBase(addr);
            desc.setMeminc(memInc);

            //set for debug
            TestOptions.getInstance().logger.debug("Alloc Result: " +
                            "MemBank=" + memBankName +
                            ",Type=" + curAllocId.tdBox.getNodeType() +
                            ",Tag=" + curAllocId.tdBox.getTag() +
                            ",DataType=" + curAllocId.tensorType +
                            ",Shape=" + curAllocId.getDesc().getShape().toString() +
                            ",Addr=" + addr +
                            ",memInc=" + memInc,
                    "ConvQrqMemAlloc.doubleBufferCyclicAlloc");

            //****************************** Out-Graph Update *****************************************
            curAllocId.tdBox.calcInputs();

            //****************************** Big-Graph Update *****************************************
            TdBox bigGraphNode = (TdBox) bigGraph.getNodeByTag(curAllocTag);
            // The same values go to the big graph's node with this tag so both graphs agree.
            TensorDescriptor bigTensorDesc = getDescOfAllocId(bigGraph, curAllocId);
            bigTensorDesc.setBase(addr);
            bigTensorDesc.setMeminc(memInc);
            bigGraphNode.calcInputs();

            // Only non-const allocations advance the instance index, join a side list and toggle
            // ping and pong; const ones only become the new previous const allocation.
            if (!constAllocFlag) {
                // Wraps modulo the bank's instance count, and goes back to 0 where a start would run
                // past the last instance. For example, 4 instances and 2 per alloc give 0, 2, 0, 2.
                instanceIdx = Math.floorMod(instanceIdx + nofInstanceRequired, totalNofInstances);
                if (instanceIdx + nofInstanceRequired > totalNofInstances) {
                    instanceIdx = 0;
                }
                if (ping) {
                    allocIdsPing.add(curAllocId);
                    // The side's next offset follows right after this allocation, counted from the
                    // offset that may have been restarted above.
                    internalInstanceOffsetPing = internalInstanceOffset + allocSizePerInstance;
                } else {
                    allocIdsPong.add(curAllocId);
                    internalInstanceOffsetPong = internalInstanceOffset + allocSizePerInstance;
                }
                //switch between ping and pong in each iteration
                ping = !ping;
            } else {
                prevConstAllocId = curAllocId;
            }

            //write an entry to mem-alloc-csv
            writeToMemAllocCsv(memBankName, curAllocId.tdBox.getNodeType(), curAllocTag, portName,
                    curAllocId.tensorType, curAllocId.getDesc().getShape(), addr, memInc,
                    relevantDependencies.first.toString(), relevantDependencies.second.toString());
        }
        // This is written once after all allocations, holding the last dependencies stored for
        // each wait tag.
        writeMemBankGraphWithDependencies(memBankName, memBankGraph, memBankDependenciesMap);
    }
    /**
     * Splits allocations into const-generator ones (first) and all others (second), keeping the
     * input order within each list.
     */
    public Tuple2<List<AllocId>, List<AllocId>> getAllocListFiltered(List<AllocId> inList) {
        List<AllocId> outListConsts = new ArrayList<>();
        List<AllocId> outListNoConsts = new ArrayList<>();
        for (AllocId allocId : inList) {
            if (allocId.tdBox.getNodeType().equals(ConstGeneratorL1Tdb.class.getSimpleName()))
                outListConsts.add(allocId);
            else
                outListNoConsts.add(allocId);
        }
        return new Tuple2<>(outListConsts, outListNoConsts);
    }

}
