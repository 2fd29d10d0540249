/*
 * The allocator's live MemTask list is kept alongside an append-only history, with lookups over
 * both. addTask appends to both lists, while removeTask and replaceTask touch only the live list,
 * so memory-dependency searches over history still find earlier users of an address range after
 * they were freed. Tasks are found by TdBox, port and part flag, by node type, by allocation
 * properties, or by whether their units can hold a tensor descriptor. Size matching treats the
 * product of datapath dims as the number of separate units needed and the product of the other
 * dims as each unit's size.
 */
package belberen;

import converter.stages.sb2tdb.AllocationProperties;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.general.TdBox;

import java.util.ArrayList;
import java.util.List;

public class MemTaskManager {

	/**
	 * Tasks currently holding memory, in insertion order, which the first/last lookups and
	 * replaceTask rely on.
	 */
	public List<MemTask> tasks;
	/**
	 * Every task ever passed to addTask, including removed ones and repeated adds.
	 */
	public List<MemTask> tasksHistory;

	public MemTaskManager() {
		tasks = new ArrayList<MemTask>();
		tasksHistory = new ArrayList<MemTask>(); // tasks list with "history" - removed items will not be removed from
													// this list
	}

	/**
	 * First live task with an equal TdBox, the same port name and the same part; returns null when
	 * none matches.
	 */
	public MemTask getMemTask(TdBox tdBox, String portName, boolean mantOrExp) {
		for (MemTask memTask : tasks) {
			if (memTask.getTdBox().equals(tdBox) && (memTask.getPortName().equals(portName))
					&& (memTask.isMantOrExp() == mantOrExp)) {
				return memTask;
			}
		}
		return null;
	}

	/**
	 * History may hold several matching entries, so the earliest-added one is returned; returns
	 * null when none matches.
	 */
	public MemTask getMemTaskFromHistory(TdBox tdBox, String portName, boolean mantOrExp) {
		for (MemTask memTask : tasksHistory) {
			if (memTask.getTdBox().equals(tdBox) && (memTask.getPortName().equals(portName))
					&& (memTask.isMantOrExp() == mantOrExp)) {
				return memTask;
			}
		}
		return null;
	}

	public void addTask(MemTask task) {
		tasks.add(task);
		tasksHistory.add(task);
	}

	public MemTask getLastTaskFromHistoryMemoryDependadnt(MemTask task) {

		return getLastTaskFromHistoryMemoryDependadnt(task, 0);

	}

	/**
	 * Walks history from newest to oldest, skipping the offsetFromEnd newest entries, and returns
	 * the first task with any unit intersecting any unit of task. Example: 5 entries and offset 2
	 * start the scan at index 2. An offset of at least the history size scans nothing and returns
	 * null. If task is itself the newest entry and has a non-empty unit, offset 0 returns it.
	 */
	public MemTask getLastTaskFromHistoryMemoryDependadnt(MemTask task, int offsetFromEnd) {

		int length = tasksHistory.size();
		for (int idx = length - 1 - offsetFromEnd; idx >= 0; idx--) {
			MemTask prevMemTask = tasksHistory.get(idx);

			for (int newUnitIdx = 0; newUnitIdx < task.getMemUnitList().size(); newUnitIdx++) {
				MemUnit newMemUnit = task.getMemUnitList().get(newUnitIdx);
				for (int prevUnitIdx = 0; prevUnitIdx < prevMemTask.getMemUnitList().size(); prevUnitIdx++) {
					MemUnit prevMemUnit = prevMemTask.getMemUnitList().get(prevUnitIdx);
					MemUnit intersection = MemUnit.intersection(prevMemUnit, newMemUnit);
					if (!intersection.isEmpty()) {
						return prevMemTask;
					}
				}
			}
		}
		return null; // no memory-dependent task exists in history
	}

	/**
	 * Scans oldest to newest; a previous task is added once per intersecting unit pair, so it can
	 * appear several times, and the task itself is included if it is in history.
	 */
	public List<MemTask> getAllTasksFromHistoryMemoryDependant(MemTask task) {
		List<MemTask> tasksWithMemIntersection = new ArrayList<MemTask>();

		int length = tasksHistory.size();
		for (int idx = 0; idx < length; idx++) {
			MemTask prevMemTask = tasksHistory.get(idx);

			for (int newUnitIdx = 0; newUnitIdx < task.getMemUnitList().size(); newUnitIdx++) {
				MemUnit newMemUnit = task.getMemUnitList().get(newUnitIdx);
				for (int prevUnitIdx = 0; prevUnitIdx < prevMemTask.getMemUnitList().size(); prevUnitIdx++) {
					MemUnit prevMemUnit = prevMemTask.getMemUnitList().get(prevUnitIdx);
					MemUnit intersection = MemUnit.intersection(prevMemUnit, newMemUnit);
					if (!intersection.isEmpty()) {
						tasksWithMemIntersection.add(prevMemTask);
					}
				}
			}
		}

		return tasksWithMemIntersection;
	}

	/**
	 * Searches the live list from its end; when no task has instance constraints, an empty
	 * placeholder is returned instead of null.
	 */
	public MemTask getLastMemWithInstanceConstraints() {
		for (int idx = tasks.size() - 1; idx >= 0; idx--) {
			MemTask curTask = tasks.get(idx);
			if (curTask.isInstanceConstraints()) {
				return curTask;
			}
		}
		return new MemTask();
	}

	// find allocations of graph nodes (tasks) of the same type that can hold the new descriptor
	public List<MemTask> getSameNodeTypeAlloc(TdBox newTdbox, String portName, boolean mantOrExp) {
		// The mantissa is read first and replaced by the exponent when the exponent part is
		// requested.
		TensorDescriptor newTd = (((EtensorDescriptor) newTdbox.getPortData(portName))).getMant();
		if (!mantOrExp) { // exponent part requested
			newTd = (((EtensorDescriptor) newTdbox.getPortData(portName))).getExp();
		}

		List<MemTask> similarTasks = new ArrayList<>();
		for (int idx = 0; idx < tasks.size(); idx++) {
			MemTask curTask = tasks.get(idx);
			// Candidates must share node type, port and part before the descriptor checks below
			// run.
			if ((curTask.getTdBox().getNodeType().equals(newTdbox.getNodeType()))
					&& (curTask.getPortName().equals(portName)) && (curTask.isMantOrExp() == mantOrExp)) {

				TensorDescriptor memTaskTd = curTask.getTensorDesc();
				if ( (memTaskTd.getMemBankName().equals(newTd.getMemBankName())) //check type of allocation
						&&  memTaskTd.getShape().isGreaterOrEqualThan(newTd.getShape()) //check if existing memUnit is big enough
						&& memTaskTd.getDataPathDims().equals( newTd.getDataPathDims() )//check case the  buffer is divided into tensors,
								//that can not be divided (the allocation such data will have new pointer and no offset will be applied to such case)
						) {						
					similarTasks.add(curTask);
				}
			}
		}
		return similarTasks;
	}

	public List<MemTask> getSameAllocProcMemTasks(AllocationProperties allocProp) {
		// find all tasks with equal allocation properties
		List<MemTask> similarTasks = new ArrayList<>();
		for (int idx = 0; idx < tasks.size(); idx++) {
			MemTask curTask = tasks.get(idx);
			// Relies on AllocationProperties.equals; all live matches are returned in insertion
			// order.
			if (curTask.getAllocationProperties().equals(allocProp) ) {
					similarTasks.add(curTask);
				}
			}
		return similarTasks;
	}

	public int getNofTasks() {
		return tasks.size();
	}

	public MemTask getFirstMemWithInstanceConstraints() {
		for (int idx = 0; idx < tasks.size(); idx++) {
			MemTask curTask = tasks.get(idx);
			if (curTask.isInstanceConstraints()) {
				return curTask;
			}
		}
		// As in the last-constraint lookup, an empty placeholder stands for no match.
		return new MemTask();
	}
	
	/**
	 * Removes from the live list only; the history keeps the task.
	 */
	public void removeTask(TdBox tdBox,String portName, boolean mantOrExp) {
		tasks.remove(getMemTask(tdBox, portName,mantOrExp)); // remove MemTask from allocation
	}

	public void removeTask(MemTask task) {
		tasks.remove(task); // remove MemTask from allocation
	}

	/**
	 * The first live task that isEqual to oldTask is removed. The break matters, because removing
	 * inside the for-each and then advancing would throw ConcurrentModificationException. newTask
	 * is appended to both lists even when nothing was removed, so it takes the last position
	 * rather than the old task's place.
	 */
	public void replaceTask(MemTask oldTask, MemTask newTask) {
		for (MemTask curTask : tasks) {
			if (curTask.isEqual(oldTask)) {
				removeTask(curTask);
				break;
			}
		}
		addTask(newTask);
	}

	public MemTask getFirstMatchedTask(TensorDescriptor td) {
		for (MemTask task : tasks) {
			if (checkBiggerSizeMatched(task, td)) {
				return task;
			}
		}
		return new MemTask();
	}

	/**
	 * A candidate replaces the best only when both its unit count and its first unit's size are
	 * strictly smaller. Example: with a best of 4 units of 128, a candidate of 2 units of 256 is
	 * not taken. The first unit's size stands for the whole list, and an empty placeholder returns
	 * when nothing fits.
	 */
	public MemTask getSmallesttMatchedTask(TensorDescriptor td) {
		int minNofTensors = Integer.MAX_VALUE;
		int minPartSize = Integer.MAX_VALUE;
		MemTask minSizeTask = new MemTask();
		for (MemTask task : tasks) {
			if (checkBiggerSizeMatched(task, td)) {
				int curNofTensors = task.getMemUnitList().size();
				int curPartSize = task.getMemUnitList().get(0).getSize();
				if ((minNofTensors > curNofTensors) && (minPartSize > curPartSize)) {
					minSizeTask = task;
					minNofTensors = curNofTensors;
					minPartSize = curPartSize;
				}
			}
		}
		return minSizeTask;

	}

	public MemTask getExactMatchedTask(TensorDescriptor td, String srcTag) {
		for (MemTask task : tasks) {
			if (checkExactSizeMatched(task, td)) {
				// Tasks whose TdBox tag equals srcTag are skipped, so a node is not matched with
				// its own allocation.
				if (!task.getTdBox().getTag().equals(srcTag)) {// protection for cycled memtasks for the same graphNode
					return task;
				}
			}
		}
		return new MemTask();
	}

	public List<MemTask> getExactMatchedTasks(TensorDescriptor td, String srcTag) {
		List<MemTask> memTasks = new ArrayList<>();
		for (MemTask task : tasks) {
			if (checkExactSizeMatched(task, td)) {
				if (!task.getTdBox().getTag().equals(srcTag)) {	// protection for cycled memtasks for the same graphNode
					memTasks.add(task);
				}
			}
		}
		return memTasks;
	}

	
	/**
	 * Besides exact matches, a single-unit task qualifies when its unit is adjacent to some free
	 * unit and the two together cover the descriptor's total size. Example: a 96-word unit next to
	 * a 32-word free unit covers a total of 128. The break adds each task at most once.
	 */
	public List<MemTask> getExactMatchedTasks(TensorDescriptor td, String srcTag,List <MemUnit> freeUnits) {
		List<MemTask> memTasks = new ArrayList<>();
		for (MemTask task : tasks) {
			if (checkExactSizeMatched(task, td) && !task.getTdBox().getTag().equals(srcTag)) {	// protection for cycled memtasks for the same graphNode
				memTasks.add(task);
				continue;
			}
			if (task.getTdBox().getTag().equals(srcTag)) {	// protection for cycled memtasks for the same graphNode
				continue;
			}
			// also check all units on free -> adjacency -> buffer size equals to needed size
			for (MemUnit freeUnit:freeUnits) {
				MemUnit curMemUnit = task.getMemUnitList().get(0);
				if ( (task.getMemUnitList().size() == 1) && curMemUnit.isAdjacent(freeUnit) ) {
					
					int totalPotentialSize = curMemUnit.getSize() + freeUnit.getSize();
					if ( totalPotentialSize >= td.getShape().getTotalSize() ) {
						memTasks.add(task);					
						break;
					}
				}
			}
		}
		return memTasks;
	}
	
	
	/**
	 * Accepts any task at least as large as needed, again skipping tasks of the srcTag node.
	 */
	public List<MemTask> getBiggerMatchedTasks(TensorDescriptor td, String srcTag) {
		List<MemTask> memTasks = new ArrayList<>();
		for (MemTask task : tasks) {
			if (checkBiggerSizeMatched(task, td)) {
				if (!task.getTdBox().getTag().equals(srcTag)) {// protection for cycled memtasks for the same graphNode
					memTasks.add(task);
				}
			}
		}
		return memTasks;
	}
	
	
	/**
	 * Same rule as MemTask.checkBiggerSizeMatched: at least as many units as the datapath product,
	 * each no smaller than the non-datapath product.
	 */
	private boolean checkBiggerSizeMatched(MemTask task, TensorDescriptor td) {
		int partSize = Calc.vecProduct(td.getDimSizes(td.getNonDataPathDims()));
		int nofTensors = Calc.vecProduct(td.getDimSizes(td.getDataPathDims()));
		boolean res = true;
		if (task.getMemUnitList().size() < nofTensors) {
			return false;
		}
		for (MemUnit memUnit : task.getMemUnitList()) {
			if (memUnit.getSize() < partSize) {
				return false;
			}
		}
		return res;
	}

	/**
	 * Both counts must match exactly. Example: datapath sizes [4] and non-datapath sizes [8,16]
	 * need exactly 4 units of exactly 128.
	 */
	private boolean checkExactSizeMatched(MemTask task, TensorDescriptor td) {
		int partSize = Calc.vecProduct(td.getDimSizes(td.getNonDataPathDims()));
		int nofTensors = Calc.vecProduct(td.getDimSizes(td.getDataPathDims()));
		boolean res = true;
		if (task.getMemUnitList().size() != nofTensors) {
			return false;
		}
		for (MemUnit memUnit : task.getMemUnitList()) {
			if (memUnit.getSize() != partSize) {
				return false;
			}
		}
		return res;
	}

}
