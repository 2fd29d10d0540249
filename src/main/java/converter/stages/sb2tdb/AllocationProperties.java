/*
 * Holds four allocation flags, all false by default, with a copy constructor and value equality.
 */
package converter.stages.sb2tdb;

import java.util.Objects;

public class AllocationProperties{
    public boolean doubleBuffer = false;  
    public boolean inPlace = false;
    public boolean neverRelease = false;
    public boolean tripleBuffer = false;
    public AllocationProperties(){

    }
    public AllocationProperties(AllocationProperties allocationProperties) {
        this.doubleBuffer = allocationProperties.doubleBuffer;
        this.inPlace = allocationProperties.inPlace;
        this.neverRelease = allocationProperties.neverRelease;
        this.tripleBuffer = allocationProperties.tripleBuffer;
    }
    /**
     * Equality and hashCode both use exactly the four flags, so instances with the same flags act
     * as one key in hash maps or sets; a new flag must be added to both and to the copy
     * constructor.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AllocationProperties that = (AllocationProperties) o;
        return doubleBuffer == that.doubleBuffer && inPlace == that.inPlace && neverRelease == that.neverRelease && tripleBuffer == that.tripleBuffer;
    }

    @Override
    public int hashCode() {
        return Objects.hash(doubleBuffer, inPlace, neverRelease, tripleBuffer);
    }
}
