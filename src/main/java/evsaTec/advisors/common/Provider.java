/*
 * Holds one global provider chosen by chip name. providerInit must run after ChipManager.chipName
 * is set and before converterProvider is read.
 */
package evsaTec.advisors.common;

import dsp.common.chip.ChipManager;

public class Provider {

    public static ProviderInterface converterProvider;
    public static void providerInit() {
        switch (ChipManager.chipName) {
            case LYNX:
                converterProvider = new evsaTec.advisors.lynx.Provider();
                break;
            // Every chip other than LYNX gets the caracalTiger provider.
            default:
                converterProvider = new evsaTec.advisors.caracalTiger.Provider();
                break;
        }
    }

}
