/*
 * Declares one hook that turns a coefficient Etensor into its SIMD form.
 */
package evsaTec.advisors.common.flns.convOptQReluQ;

import dsp.common.Etensor;

public interface AdvisorInterface {

    Etensor getCoeffEtensorSimd(Etensor coeffEtensorNote);
}
