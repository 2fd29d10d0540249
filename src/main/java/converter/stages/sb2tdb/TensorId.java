package converter.stages.sb2tdb;

import dsp.common.Shape;

/**
 * The class TensorId represents the id of a tensor: source tag (srcTag),
 * destination tag (dstTag), shape and edge type
 */

public class TensorId {

    /**
     * Plain holder with public mutable fields. edgeType starts as a fresh EdgeType, and the other
     * fields start null.
     */
    public String srcTag;
    public String dstTag;
    public Shape shape;
    public EdgeType edgeType = new EdgeType();

    @Override
    public String toString() {
        return "TensorId{" +
                "srcTag='" + srcTag + '\'' +
                ", dstTag='" + dstTag + '\'' +
                ", shape=" + shape +
                ", edgeType=" + edgeType +
                '}';
    }
}
