/*
 * Walks a copy of the graph and gives L2 memory to the tensors on the output port of ConstTdb,
 * StartTdb and CpRgbPolyphaseTdb boxes and on the input port of EndTdb boxes. It only does this
 * when the tensor's mantissa is placed in bank L2, and it writes the allocated descriptors back
 * onto those ports. exec picks the boxes and ports, and setAllocation places the mantissa and,
 * when needed, the exponent of one port. l2TdAllocation asks the shared MemoriesManager for memory
 * and records each grant as a MemTask in the bank's task manager. When a bank is full, earlier
 * tasks are freed one at a time and the request retried, so the order in which exec visits boxes
 * affects which earlier grants are given up.
 */
package converter.stages.sb2tdb;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.common.TestOptions;
import dsp.common.enums.EtdType;
import dsp.common.enums.EtensorType;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.boxes.ConstTdb;
import dsp.etdmodel.boxes.CpRgbPolyphaseTdb;
import dsp.etdmodel.boxes.EndTdb;
import dsp.etdmodel.boxes.StartTdb;
import dsp.etdmodel.general.TdBox;

import java.util.List;

import belberen.MemTask;
import belberen.MemTaskManager;
import belberen.MemUnit;
import belberen.MemoriesManager;
import belberen.TdAllocOption;

import services.graph.basic.Node;
import services.graph.basic.NodeGraph;
import services.graph.basic.NodeGraphReplica;

public class BelbeRenL2 {

    /**
     * Held by reference as passed to the constructor; every allocation made here changes its bank
     * state and task managers.
     */
    public MemoriesManager memoriesManager;

    public BelbeRenL2 (MemoriesManager memoriesManager) {
        this.memoriesManager = memoriesManager;
    }

    public NodeGraph exec (NodeGraph inGraph) throws RuntimeException {
        TestOptions.getInstance().logger.info("Starting BelbeRenL2");
        // All lookups and port updates go through the replica, which is what exec returns.
        NodeGraphReplica outGraph = new NodeGraphReplica(inGraph);

        // Nodes are visited in the order getNodesDfsLogicSorted gives, which is also the order in
        // which memory is granted and, when a bank fills up, taken back.
        List<Node> nodes = outGraph.getNodesDfsLogicSorted();
        for (Node<?> node : nodes) {
            TdBox tdBox = (TdBox) node;
            // The type is matched against the node type of a throwaway ConstTdb built with an
            // empty tag, and each branch below does the same; node types matched by no branch are
            // left untouched.
            if (tdBox.getNodeType().equals(new ConstTdb("").getNodeType())) {
                ConstTdb constTdb = (ConstTdb) tdBox;
                EtensorDescriptor descriptor = (EtensorDescriptor) constTdb.getPortData(ConstTdb.outPort);
                TensorDescriptor mant = descriptor.getMant();
                // Only tensors whose mantissa lives in L2 are allocated; the exponent is handled
                // inside setAllocation.
                if (mant.getMemBankName() == MemBankNames.L2) {
                    boolean successFlag = setAllocation (tdBox, ConstTdb.outPort);
                    if (!successFlag){
                        // The assert fires only when Java assertions are enabled, while the
                        // assertLog call runs either way.
                        assert (false) : "no mem allocation for mant of " + tdBox;
                        TestOptions.getInstance().logger.assertLog(false, "no mem allocation for mant of " + tdBox);
                    }
                }
            } else if (tdBox.getNodeType().equals(new StartTdb("").getNodeType())) {
                StartTdb startTdb = (StartTdb) tdBox;
                EtensorDescriptor descriptor = (EtensorDescriptor) startTdb.getPortData(StartTdb.outPort);
                TensorDescriptor mant = descriptor.getMant();
                if (mant.getMemBankName() == MemBankNames.L2) {
                    boolean successFlag = setAllocation (tdBox, StartTdb.outPort);
                    if (!successFlag){
                        assert (false) : "no mem allocation for mant of " + tdBox;
                        TestOptions.getInstance().logger.assertLog(false, "no mem allocation for mant of " + tdBox);
                    }
                }
            } else if (tdBox.getNodeType().equals(new EndTdb("").getNodeType())) {
                EndTdb endTdb = (EndTdb) tdBox;
                // End boxes hold their tensor on the input port rather than an output port.
                EtensorDescriptor descriptor = (EtensorDescriptor) endTdb.getPortData(EndTdb.inPort);
                TensorDescriptor mant = descriptor.getMant();
                // Only the first ancestor is checked. If it is a StartTdb, break leaves the whole
                // loop, so no node later in the sorted order is allocated, not just this one.
                if (((Node) outGraph.getAncestors(endTdb).get(0)).getNodeType().equals(EtdType.StartTdb.toString())) {
                    //an end fed directly by a start stops the allocation pass
                    break;
                }
                if (mant.getMemBankName() == MemBankNames.L2) {
                    boolean successFlag = setAllocation (tdBox, EndTdb.inPort);
                    if (!successFlag){
                        assert (false) : "no mem allocation for exp of " + tdBox;
                        TestOptions.getInstance().logger.assertLog(false, "no mem allocation for exp of " + tdBox);
                    }
                }

            } else if (tdBox.getNodeType().equals(new CpRgbPolyphaseTdb("").getNodeType())) {
                CpRgbPolyphaseTdb imageManipTdb = (CpRgbPolyphaseTdb) tdBox;
                // For CpRgbPolyphaseTdb the allocated tensor is the one on ofmapPort.
                EtensorDescriptor descriptor = (EtensorDescriptor) imageManipTdb.getPortData(CpRgbPolyphaseTdb.ofmapPort);
                TensorDescriptor mant = descriptor.getMant();
                if (mant.getMemBankName() == MemBankNames.L2) {
                    boolean successFlag = setAllocation (tdBox, CpRgbPolyphaseTdb.ofmapPort);
                    if (!successFlag){
                        assert (false) : "no mem allocation for mant of " + tdBox;
                        TestOptions.getInstance().logger.assertLog(false, "ASSERT! no mem allocation for mant of " + tdBox);
                    }
                }
            }
        }
        return outGraph;
    }

    /**
     * Allocate a memory for the data held in tdBox.getPortData(portName)
     * update the TdBox back with the allocated data.
     * @param tdBox
     * @param portName
     */
    public boolean setAllocation (TdBox tdBox, String portName) {
        EtensorDescriptor descriptor = (EtensorDescriptor) tdBox.getPortData(portName);
        EtensorType type = descriptor.getType();
        TensorDescriptor mant = descriptor.getMant();
        TensorDescriptor newExp = descriptor.getExp();
        EtensorDescriptor newDescriptor = new EtensorDescriptor();
        // success stays true when nothing needs placing, for example when the mantissa already has
        // a base and the exponent needs no allocation.
        boolean success = true;

        // A non-null base marks a mantissa that is already placed, and it is kept as is. If the
        // allocation fails, the old unplaced mantissa still goes into the new descriptor.
        if (descriptor.getMant().getBase() == null) {
            TdAllocOption tdMantAlloc = l2TdAllocation(tdBox, portName, true);
            if (tdMantAlloc.success) {
                mant = tdMantAlloc.getTd();
            }
            success = tdMantAlloc.success;
        }

        // FXP keeps only the mantissa. An exponent in bank NONE, or one that already has a base,
        // is carried over unchanged. Otherwise the exponent is allocated as well.
        if (descriptor.getType().equals(EtensorType.FXP)) {
            newDescriptor = new EtensorDescriptor(mant);
        } else if (descriptor.getExp().getMemBankName().equals(MemBankNames.NONE)) {
            newDescriptor = new EtensorDescriptor(mant, descriptor.getExp());
        } else if (descriptor.getExp().getBase() != null) {
            newDescriptor = new EtensorDescriptor(mant, newExp);
        } else {
            // The port is not written until the end of this method, so l2TdAllocation reads the
            // original exponent from it.
            TdAllocOption tdExpAlloc = l2TdAllocation(tdBox, portName, false);
            TensorDescriptor exp = new TensorDescriptor();
            // On failure the exponent becomes a new empty TensorDescriptor, and success turns
            // false even if the mantissa was placed.
            if (tdExpAlloc.success) {
                exp = tdExpAlloc.getTd();
            }
            success &= tdExpAlloc.success;

            newDescriptor = new EtensorDescriptor(mant, exp, type);
        }

        // The result is written back on the side the port belongs to; any direction other than
        // "in" is treated as an output.
        String portDirection = tdBox.getPortDirection(portName);
        if (portDirection.equals("in")) {
            tdBox.setInPort(portName, newDescriptor);
        } else {
            tdBox.setOutPort(portName, newDescriptor);
        }
        return success;
    }

    /**
     * Allocate a memory for the mantissa or exponent of the data on the given port of tdBox.
     * When the memory bank is full, the first matching task is freed and the allocation retried.
     * @param tdBox
     * @param portName
     * @param mantOrExp true for the mantissa, false for the exponent
     * @return
     */
    public TdAllocOption l2TdAllocation(TdBox tdBox, String portName, boolean mantOrExp) {
        EtensorDescriptor descriptor = (EtensorDescriptor) tdBox.getPortData(portName);
        TensorDescriptor td;
        if (mantOrExp) {
            td = descriptor.getMant();
        } else {
            td = descriptor.getExp();
        }

        //atempt to allocate the data of this tensor descriptor data
        MemTaskManager taskManager = (MemTaskManager) memoriesManager.getTaskMapper().get(td.getMemBankName());
        TdAllocOption tdAlloc = memoriesManager.getTdAlloc(td);
        if (tdAlloc.isSuccess()) {
            // Each grant is recorded with its box, port and mantissa/exponent flag, so it can
            // later be found and freed to make room for another tensor.
            taskManager.addTask(new MemTask(tdBox, portName, mantOrExp, tdAlloc.getMemUnits()));
        } else {
            //try to get a memory that can be freed
            MemTask memTask = taskManager.getFirstMatchedTask(td );
            if (!memTask.isEmpty()) {
                List<MemUnit> memToFree = memTask.getMemUnitList();
                // The units go back to the bank and the task is dropped before retrying, so each
                // retry runs with one task fewer. The recursion ends on success or when no task
                // matches.
                memoriesManager.busyTofree(td.getMemBankName() , memToFree);
                taskManager.removeTask(memTask);
                return l2TdAllocation(tdBox, portName, mantOrExp);
            } else {
                // With assertions disabled, this falls through and returns the failed tdAlloc,
                // which setAllocation passes on through its success flag.
                assert(false) : "could not find desired memory for " + tdBox.getNodeType() + " tag=" + tdBox.getTag()
                    + " portname=" + portName;
            }
        }
        return tdAlloc;
    }

}
