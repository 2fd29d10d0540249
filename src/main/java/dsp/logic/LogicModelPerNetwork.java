package dsp.logic;

import java.util.ArrayList;
import java.util.List;

/**
 * One network of the logic model: its info and its FLNs in execution order.
 */
public class LogicModelPerNetwork {
    private NetworkInfo nwInfo = new NetworkInfo();
    private List<FlnInfoLogic> flns = new ArrayList<>();

    public NetworkInfo getNwInfo() {
        return nwInfo;
    }

    public List<FlnInfoLogic> getFlnInfoLogicList() {
        return flns;
    }
}
