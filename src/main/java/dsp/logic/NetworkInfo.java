package dsp.logic;

/**
 * The description of one network in the logic model.
 */
public class NetworkInfo {
    private String networkName;

    public String getNetworkName() {
        return networkName;
    }

    @Override
    public String toString() {
        return "NetworkInfo{networkName=" + networkName + "}";
    }
}
