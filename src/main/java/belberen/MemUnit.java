/*
 * A MemUnit is a closed address range [start, end] with end = start+size-1, flagged empty when
 * size is not positive. Static range arithmetic (intersection, union, concat, diff) lets the task
 * classes detect overlap and merge space. Empty units take part in no intersection and are ignored
 * by union. setStart moves the start while keeping the end and recomputing size.
 */
package belberen;

import java.util.ArrayList;
import java.util.List;

// Simple MemUnit values storage
public class MemUnit {

	public int start;
	public int size;
	public int end;
	/**
	 * Set by the constructors only; setStart leaves it unchanged.
	 */
	boolean empty = true;


	//	memUnit is empty unless size > 0
	public MemUnit(int start,int size){
		this.start=start;
		this.size=size;
		this.end=start+size-1;
		if(size>0) {
			this.empty = false;
		}
	}
	
	// default empty MemUnit
	public MemUnit() {
		this(0,0);	
	}
	
	/**
	 * Only start and size are compared, ignoring end and the empty flag, matching the two fields
	 * hashCode uses; isEqual is the stricter check.
	 */
	@Override
	public boolean equals(Object other) {
	    if (this == other) return true;
	    if (other == null || getClass() != other.getClass()) return false;
	    
	    MemUnit memunit = (MemUnit) other;
	    
	    return (start==memunit.getStart() && size==memunit.getSize());
	}	
	
	@Override
	public int hashCode() {
		return 31 * start + size;
	}
	
	public int getStart() {
		return start;
	}
	
	/**
	 * Example: with end 13, setStart(12) yields size 2.
	 */
	public void setStart(int startAdd) {
		this.start = startAdd;
		this.size = end - startAdd + 1;
	}
	
	public int getSize() {
		return size;
	}
	
	public int getEnd(){
		return end;
	}
	
	// clone constructor
	public MemUnit(MemUnit memunit) {
		this.start = memunit.getStart();
		this.end = memunit.getEnd();
		this.size = memunit.getSize();
		this.empty = memunit.isEmpty();
	}

	/**
	 * Bounds are inclusive and the empty flags are not consulted.
	 */
	public boolean isSuperSetOf(MemUnit memunit) {
		
		if (this.start <= memunit.getStart() && this.end >= memunit.getEnd()) {
			return true;
		}
		return false;
	}
	
	public boolean isSubSetOf(MemUnit memunit) {
		return memunit.isSuperSetOf(this);
	}
	
	/**
	 * Adjacent means one range ends exactly one address before the other starts: [1..5] and
	 * [6..13] are adjacent, while [1..5] and [7..13] are not. Empty flags and overlap are not
	 * checked.
	 */
	public boolean isAdjacent(MemUnit memunit) {
		if (this.end != memunit.getStart() -1 && memunit.getEnd() != this.start -1 )
			return false;
		return true;
	}
	
	
	/**
	 * Ends are inclusive, so [1..5] and [5..9] share address 5 and are not disjoint; any empty
	 * unit counts as disjoint.
	 */
	public boolean isDisjoint(MemUnit memunit) {
		if (memunit.isEmpty() || this.isEmpty()) {
			return true;
		} else {
			if (this.end < memunit.getStart() || memunit.getEnd() < this.start ) {
				return true;
			} else {
				return false;
			}
		}
	}

	public boolean isEmpty() {
		return empty;
	}
	
	/**
	 * Example: [1..5] and [4..9] give start 4, end 5, size 2; empty or disjoint inputs give a new
	 * empty unit.
	 */
	public static MemUnit intersection(MemUnit memunit1, MemUnit memunit2) {
		if (memunit1.isEmpty() || memunit2.isEmpty()) {
			return new MemUnit();
		}
		if (memunit1.isDisjoint(memunit2)) {
			return new MemUnit();
		} else {
			int start = Math.max(memunit1.getStart(), memunit2.getStart());
			int end = Math.min(memunit1.getEnd(), memunit2.getEnd());
			int size = end - start + 1;
			return new MemUnit(start, size);
		}
	}
	
	
	public static MemUnit concat(MemUnit memunit1, MemUnit memunit2) {
		// method suggested for disjoint or adjacent memUnits
	   /* Concatenate elements of two disjoint or adjacent memunits.
	    * Example (start..end ranges):
	    *   [1..5] and [8..13] -> [1..13]
	    *   [1..5] and [6..13] -> [1..13]
	    * Note:
	    *   similar to union, only difference is that overlapping memunits are disallowed
	    */
		assert intersection(memunit1, memunit2).isEmpty() : "can't concat overlapping parts";
		return union(memunit1, memunit2);
	   }

	
	/**
	 * Folds the list left to right with pairwise concat; the list must hold at least one element,
	 * since get(0) throws on an empty list.
	 */
	public static MemUnit concat(List<MemUnit> list) {
		MemUnit curRes = list.get(0);
		if( list.size()>1) {
			for (int idx=1;idx < list.size();idx++) {
				curRes = concat(curRes,list.get(idx));
			}
		}
		return curRes;
	}
	
	/**
	 * Returns the span covering both ranges, including any gap between them: [1..5] and [8..13]
	 * give [1..13], size 13. When one side is empty, the other argument object itself is returned.
	 */
	public static MemUnit union(MemUnit memunit1, MemUnit memunit2) {
		if (memunit1.isEmpty()) {
			return memunit2;
		} else if (memunit2.isEmpty()) {
			return memunit1;
		} else {
			int start = Math.min(memunit1.getStart(), memunit2.getStart());
			int end = Math.max(memunit1.getEnd(), memunit2.getEnd());
			int size = end - start + 1;
			return new MemUnit(start, size);
		}
	}
	
	/**
	 * Returns the parts of either range lying outside their intersection, and an empty list for
	 * equal ranges. Examples: [1..10] and [4..10] give [1..3]. [1..10] and [1..6] give [7..10].
	 * [1..10] and [4..6] give [1..3] and [7..10].
	 */
	public static List<MemUnit> diff(MemUnit memunit1, MemUnit memunit2){

		       assert ! memunit1.isDisjoint(memunit2) : ("parts are disjoint");
		       List<MemUnit> out = new ArrayList<MemUnit>();
		       MemUnit intersection = intersection(memunit1,memunit2);
		      
		      if(memunit1.equals(memunit2)) {
		    	  return out; 
		      }
		      
		      
		       if (memunit1.getEnd() == memunit2.getEnd()) {
		    	   int start = Math.min(memunit1.getStart(), memunit2.getStart());
		    	   int size = Math.max(memunit1.getSize(), memunit2.getSize()) - intersection.getSize();
		           out.add(new MemUnit(start,size));
		           
		       } else if(memunit1.getStart() == memunit2.getStart()) {
		    	   int start = Math.min(memunit1.getEnd(), memunit2.getEnd())+1;
		    	   int size = Math.max(memunit1.getSize(), memunit2.getSize()) - intersection.getSize();
		           out.add(new MemUnit(start,size));
		           
		       } else {
		            
		            int start1 = Math.min(memunit1.getStart(), memunit2.getStart());
		            int end1 = intersection.getStart()-1;
		            int size1 = end1 - start1+1;
		            out.add(new MemUnit(start1,size1));
		            
		            int start2 = intersection.getEnd()+1;
		            int end2 = Math.max(memunit1.getEnd(), memunit2.getEnd());
		            int size2 = end2 - start2+1;
		           out.add(new MemUnit(start2,size2));
		       }
		       return out;
		   }
	
	/**
	 * Builds listSize empty units; zero or a negative size gives an empty list.
	 */
	public static List<MemUnit> getEmptyList(int listSize){
		List<MemUnit> memUnits = new ArrayList<MemUnit>();
		for (int idx = 0; idx < listSize;idx++) {
			memUnits.add(new MemUnit());
		}
		return memUnits;
	}
	
	@Override
	public String toString() {
		return "start:"+Integer.toString(start)+",end"+Integer.toString(end)+",size"+Integer.toString(size);
	}

	
	/**
	 * Stricter than equals: end and the empty flag must also match.
	 */
	public boolean isEqual(MemUnit memUnit) {
		return this.start == memUnit.start
		&&this.size == memUnit.size
		&&this.end == memUnit.end	
		&&this.empty == memUnit.empty;			
	}
	
}
