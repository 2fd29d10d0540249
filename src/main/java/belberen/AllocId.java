/*
 * Identifies one tensor allocation by a box, one of its ports and a tensor type, with optional
 * edge info. Equality and hashing use only the box tag, the port and the type, so two ids for the
 * same tagged box, port and type act as one map key even when their edge info or box objects
 * differ. The memory bank is not stored here; it is read on demand from the descriptor the box
 * keeps for the port.
 */
package belberen;

import dsp.common.EtensorDescriptor;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.general.TensorType;

import services.graph.basic.EdgeInfo;

public class AllocId {
    public TdBox tdBox;
    public String port;
    public TensorType tensorType;
    public EdgeInfo edgeInfo;

    public AllocId(TdBox tdBox, String port, TensorType tensorType, EdgeInfo edgeInfo) {
        this.tdBox = tdBox;
        this.port = port;
        this.tensorType = tensorType;
        this.edgeInfo = edgeInfo;
    }

    public AllocId(TdBox tdBox, String port, TensorType tensorType) {
        this.tdBox = tdBox;
        this.port = port;
        this.tensorType = tensorType;
        // Without edge info, a fresh EdgeInfo built from two strings is stored so that toString
        // still has a value to print.
        this.edgeInfo = new EdgeInfo("", "");
    }

    public MemBankNames getMemBank() {
        // Precondition: the box's data for this port must be an EtensorDescriptor, or the cast
        // throws ClassCastException.
        EtensorDescriptor desc = (EtensorDescriptor) tdBox.getPortData(port);
        return desc.getMant().getMemBankName();
    }

    @Override
    public String toString() {
        return "AllocId{" +
                "tdBox=" + tdBox +
                ", type=" + tdBox.getNodeType() +
                ", port='" + port + '\'' +
                ", tensorType=" + tensorType +
                ", edgeInfo=" + edgeInfo +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        super.equals(o);
        AllocId allocId1 = (AllocId) o;

        // Box tags are compared rather than box references, and edgeInfo is left out, matching the
        // fields hashed below.
        if (allocId1.tdBox.getTag().equals(this.tdBox.getTag()) &&
                allocId1.port.equals(this.port) &&
                allocId1.tensorType.equals(this.tensorType)
        ) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // Hashes exactly the three values equals compares, so equal ids land in the same hash
        // bucket.
        return java.util.Objects.hash(tdBox.getTag(), port, tensorType);
    }
}
