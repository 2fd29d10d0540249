/*
 * Value key describing an edge by the node types and ports at both ends, the memory bank, the
 * tensor type and the data-path dimensions.
 */
package converter.stages.sb2tdb;

import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TensorType;

import java.util.List;
import java.util.Objects;

public class EdgeType {
    public String srcNodeType;
    public String srcPort;
    public String dstNodeType;
    public String dstPort;
    public MemBankNames memBank;
    public TensorType tensorType;
    public List<Integer> dataPathDims;

    /**
     * All seven fields take part in equality and hashCode. memBank and tensorType are compared
     * with ==, and dataPathDims with List equality, so element order matters. Fields are public
     * and mutable, so changing one after the object is used as a hash key breaks lookups.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        EdgeType edgeType = (EdgeType) o;
        return Objects.equals(srcNodeType, edgeType.srcNodeType) && Objects.equals(srcPort, edgeType.srcPort) && Objects.equals(dstNodeType, edgeType.dstNodeType) && Objects.equals(dstPort, edgeType.dstPort) && memBank == edgeType.memBank && tensorType == edgeType.tensorType && Objects.equals(dataPathDims, edgeType.dataPathDims);
    }

    @Override
    public int hashCode() {
        return Objects.hash(srcNodeType, srcPort, dstNodeType, dstPort, memBank, tensorType, dataPathDims);
    }

    @Override
    public String toString() {
        return "EdgeType{" +
                "srcNodeType='" + srcNodeType + '\'' +
                ", srcPort='" + srcPort + '\'' +
                ", dstNodeType='" + dstNodeType + '\'' +
                ", dstPort='" + dstPort + '\'' +
                ", memBank=" + memBank +
                ", tensorType=" + tensorType +
                ", dataPathDims=" + dataPathDims +
                '}';
    }
}
