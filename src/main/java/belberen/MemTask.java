/*
 * A MemTask binds one tensor part, either the mantissa or the exponent of the extended tensor
 * descriptor on a named port of a TdBox, to the list of MemUnit address ranges the allocator gave
 * it. Constructors either take the unit list directly or build it from a TensorDescriptor through
 * MemoriesManager.getMemUnits. They supply a fresh AllocationProperties when none is passed. The
 * no-argument constructor makes a placeholder flagged empty, which several MemTaskManager lookups
 * return when nothing matches. The matching methods test the unit list against a descriptor's size
 * needs, against another task, or against another unit list.
 */
package belberen;

import converter.stages.sb2tdb.AllocationProperties;

import dsp.common.Calc;
import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.general.TensorType;

import java.util.List;
import java.util.Objects;

public class MemTask {


	// single memory task for allocator
	private TdBox tdBox;
	private List<MemUnit> memUnitList; //list of MemUnits as result of allocator
	private boolean empty;
	private boolean instanceConstraints;
	private String portName;
	private boolean mantOrExp; // true - mantissa, false - exponent
	private AllocationProperties allocationProperties; // values used to choose the needed memories from all ones while allocating  
	
	
	public boolean isMantOrExp() {
		return mantOrExp;
	}
	
	// empty memTask handler
	public MemTask(){
		// Only the empty flag and default properties are set; tdBox, portName and memUnitList stay
		// null, so callers test isEmpty before reading the units or the descriptor.
		this.empty = true;
		this.allocationProperties = new AllocationProperties();
	}
	
	// full constructor
	public MemTask(TdBox tdBox,String portName, boolean mantOrExp, List<MemUnit> memUnitList, boolean instanceConstraints,AllocationProperties allocPropert) {
		this.tdBox = tdBox;
		this.instanceConstraints = instanceConstraints;
		this.memUnitList = memUnitList;
		this.portName = portName;
		this.mantOrExp = mantOrExp;
		this.allocationProperties =  allocPropert;
	}
	
	public MemTask(TdBox tdBox,String portName, boolean mantOrExp, List<MemUnit> memUnitList,boolean instanceConstraints){
		this(tdBox,portName,mantOrExp,memUnitList,instanceConstraints,new AllocationProperties());
	}
	
	// simple constructor
	public MemTask(TdBox tdBox,String portName, boolean mantOrExp, List<MemUnit> memUnitList) {
		this(tdBox,portName,mantOrExp,memUnitList,false);
	}
		

	public String getPortName() {
		return portName;
	}

	/**
	 * The port data must be an EtensorDescriptor, or the cast throws ClassCastException; the flag
	 * picks the mantissa half when true and the exponent half when false.
	 */
	public TensorDescriptor getTensorDesc() {
		if (mantOrExp) {
			return (((EtensorDescriptor)getTdBox().getPortData(this.portName)) ).getMant();
		} else {
			return (((EtensorDescriptor)getTdBox().getPortData(this.portName)) ).getExp();
		}
	}

	/**
	 * The unit list is derived from the descriptor by MemoriesManager, and instance constraints
	 * are off.
	 */
	public MemTask(TdBox tdBox,String portName, boolean mantOrExp, TensorDescriptor td,AllocationProperties allocPropert){
		this(tdBox, portName, mantOrExp, MemoriesManager.getMemUnits(td),false,allocPropert);
		
	}
	
	public MemTask(TdBox tdBox,String portName, boolean mantOrExp, TensorDescriptor td ){
		this(tdBox, portName, mantOrExp, MemoriesManager.getMemUnits(td),false);
		
	}
	
	public boolean isInstanceConstraints() {
		return instanceConstraints;
	}

	public void setInstanceConstraints(boolean instanceConstraints) {
		this.instanceConstraints = instanceConstraints;
	}

	public boolean isEmpty() {
		return empty;
	}

	public void setEmpty(boolean empty) {
		this.empty = empty;
	}

	public TdBox getTdBox() {
		return tdBox;
	}
	
	
	public AllocationProperties getAllocationProperties() {
		return allocationProperties;
	}

	public void setAllocationProperties(AllocationProperties allocationProperties) {
		this.allocationProperties = allocationProperties;
	}

	
	/**
	 * Non-datapath dims give the size each unit must hold, and datapath dims give how many units
	 * are needed. Example: datapath sizes [4] and non-datapath sizes [8,16] need at least 4 units
	 * of at least 128 each. More or larger units also pass.
	 */
	public boolean checkBiggerSizeMatched(TensorDescriptor td) {
		int partSize = Calc.vecProduct(td.getDimSizes(td.getNonDataPathDims()));
		int nofTensors = Calc.vecProduct(td.getDimSizes(td.getDataPathDims()));
		boolean res = true;
		if (getMemUnitList().size() < nofTensors ) {
			return false;
		}
		for (MemUnit memUnit:getMemUnitList()) {
			if (memUnit.getSize() < partSize) {
				return false;
			}
		}
		return res;
	}
	

	public List<MemUnit> getMemUnitList() {
		return memUnitList;
	}

	// compare with other mem Task
	public boolean isEqual(MemTask memTask) {
		int nofMemUnits = this.memUnitList.size();
		if (nofMemUnits != memTask.memUnitList.size()) {
			return false;
		}
		for (int idx=0;idx < nofMemUnits;idx++) {
			MemUnit curMemUnit = this.memUnitList.get(idx);
			if ( ! curMemUnit.isEqual( memTask.memUnitList.get(idx)) ) {
				return false;
			}
		}
		return ( (this.empty == memTask.empty)
		&& (this.instanceConstraints == memTask.instanceConstraints)
		&& (this.tdBox.equals(memTask.tdBox))
		) ;
	}
	
	
	/**
	 * Returns true at the first pair of units sharing an address; empty units never overlap, since
	 * their intersection is always empty.
	 */
	public boolean isOverlap(List<MemUnit> memUnits) {
		
		for (MemUnit memUnit1:memUnitList) {
			for (MemUnit memUnit2:memUnits) {
				if (! MemUnit.intersection(memUnit1, memUnit2).isEmpty() ) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * The boolean part flag is mapped onto the TensorType enum so the id names the mantissa or
	 * exponent part explicitly.
	 */
	public AllocId getAllocId() {
		return new AllocId(getTdBox(), getPortName(), mantOrExp? TensorType.Mant : TensorType.Exp);
	}	
	
	@Override
	public int hashCode() {
		return Objects.hash(tdBox, memUnitList, empty, instanceConstraints);
	}
	

	
	
}
