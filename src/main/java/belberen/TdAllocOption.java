/*
 * Carries the outcome of one tensor allocation: a success flag, the placed tensor descriptor and
 * the memory ranges it occupies. The no-argument constructor is the failure value, with success
 * false, an empty descriptor and an empty unit list.
 */
package belberen;

import dsp.common.TensorDescriptor;

import java.util.ArrayList;
import java.util.List;

public class TdAllocOption {
    public boolean success;
    public TensorDescriptor td;
    List<MemUnit> memUnits;

    public TdAllocOption(){
        this.success = false;
        td = new TensorDescriptor();
        memUnits = new ArrayList<>();
    }

    public TdAllocOption(boolean success, TensorDescriptor td, List<MemUnit> memUnits) {
        this.success = success;
        this.td = td;
        this.memUnits = memUnits;
    }

    public List<MemUnit> getMemUnits() {
        return memUnits;
    }

    public void setMemUnits(List<MemUnit> memUnits) {
        this.memUnits = memUnits;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public TensorDescriptor getTd() {
        return td;
    }

    public void setTd(TensorDescriptor td) {
        this.td = td;
    }

    @Override
    public String toString() {
        return this.getClass().getName() + " {\n" +
                "\tsuccess: " + success +
                "\n\ttd: " + td +
                "\n\tmemUnits: " + memUnits+
                "\n}";
    }

    /**
     * Appends the separator after every element, the last one included, so an empty list gives ""
     * and [a, b] with ", " gives "a, b, ".
     */
    public static <T> String listToLineStrings(List<T> list, String seperator){
        String str = "";
        for (T element: list){
            str = str + element.toString() + seperator;
        }
        return str;
    }

}
