package dsp.common.enums;

/**
 * A network's share of the conversion progress: its id and its number of FLNs.
 */
public class NwProgressSettings {
    public final Integer netId;
    public final int numOfFlns;

    public NwProgressSettings(Integer netId, int numOfFlns) {
        this.netId = netId;
        this.numOfFlns = numOfFlns;
    }
}
