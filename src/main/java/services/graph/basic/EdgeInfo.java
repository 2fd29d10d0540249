package services.graph.basic;

/**
 * A directed edge between the out port srcPort of its source node and the in port dstPort of its
 * destination node. Edges are identified by identity: several edges may join the same ports.
 */
public class EdgeInfo {
    private final String srcPort;
    private final String dstPort;

    public EdgeInfo(String srcPort, String dstPort) {
        this.srcPort = srcPort;
        this.dstPort = dstPort;
    }

    public EdgeInfo(EdgeInfo other) {
        this(other.srcPort, other.dstPort);
    }

    public String getSrcPort() {
        return srcPort;
    }

    public String getDstPort() {
        return dstPort;
    }

    @Override
    public String toString() {
        return srcPort + "->" + dstPort;
    }
}
