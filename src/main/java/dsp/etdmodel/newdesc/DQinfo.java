/*
 * Holds a tensor's quantization settings. The list setters copy their input, copying each DMinMax
 * too. The copy constructor goes through those setters and also carries the type and compression
 * info, so a copy shares no range or axis with its source. equals and hashCode cover all six
 * fields, while toString leaves out the type and compression info.
 */
package dsp.etdmodel.newdesc;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Quantization info: the min/max ranges (one, or one per element of the quantization axes), the
 * quantization axes, the bit width and the sign. Empty lists, -1 bits and a null sign mean "not
 * set yet".
 */
public class DQinfo {
    private List<DMinMax> minMaxList = new ArrayList<>();
    private List<Integer> axes = new ArrayList<>();
    private int nBits = -1;
    /**
     * Boxed so that null can mark a sign not chosen yet. isUnsigned returns it boxed, so unboxing
     * it while unset throws a NullPointerException.
     */
    private Boolean unsigned = null;
    /**
     * Symmetric unless set otherwise; the four-argument constructor keeps this default.
     */
    private QInfoType type = QInfoType.SYMMETRIC;
    /**
     * Empty by default; the four-argument constructor leaves it so.
     */
    private String compressionInfo = "";

    public DQinfo() {
    }

    /**
     * The primitive boolean sign means this constructor always sets a sign; it cannot produce an
     * unset one.
     */
    public DQinfo(List<DMinMax> minMaxList, List<Integer> axes, int nBits, boolean unsigned) {
        setMinMaxList(minMaxList);
        setAxes(axes);
        this.nBits = nBits;
        this.unsigned = unsigned;
    }

    public DQinfo(DQinfo other) {
        setMinMaxList(other.minMaxList);
        setAxes(other.axes);
        this.nBits = other.nBits;
        this.unsigned = other.unsigned;
        this.type = other.type;
        this.compressionInfo = other.compressionInfo;
    }

    public List<DMinMax> getMinMaxList() {
        // Returns the stored list itself, so edits to it change this info.
        return minMaxList;
    }

    public void setMinMaxList(List<DMinMax> minMaxList) {
        this.minMaxList = new ArrayList<>();
        // A null element throws here, because the DMinMax copy constructor reads its fields.
        for (DMinMax minMax : minMaxList) {
            this.minMaxList.add(new DMinMax(minMax));
        }
    }

    public List<Integer> getAxes() {
        return axes;
    }

    public void setAxes(List<Integer> axes) {
        this.axes = new ArrayList<>(axes);
    }

    public int getnBits() {
        return nBits;
    }

    public void setnBits(int nBits) {
        this.nBits = nBits;
    }

    public Boolean isUnsigned() {
        return unsigned;
    }

    public void setUnsigned(Boolean unsigned) {
        this.unsigned = unsigned;
    }

    public QInfoType getType() {
        return type;
    }

    public void setType(QInfoType type) {
        this.type = type;
    }

    public String getCompressionInfo() {
        return compressionInfo;
    }

    public void setCompressionInfo(String compressionInfo) {
        this.compressionInfo = compressionInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DQinfo)) {
            return false;
        }
        DQinfo other = (DQinfo) o;
        // Objects.equals lets two unset (null) signs compare equal.
        return nBits == other.nBits && minMaxList.equals(other.minMaxList) && axes.equals(other.axes)
                && Objects.equals(unsigned, other.unsigned) && type == other.type
                && Objects.equals(compressionInfo, other.compressionInfo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(minMaxList, axes, nBits, unsigned, type, compressionInfo);
    }

    @Override
    public String toString() {
        return "{minMax=" + minMaxList + ",axes=" + axes + ",nBits=" + nBits + ",unsigned=" + unsigned + "}";
    }
}
