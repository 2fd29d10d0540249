/*
 * Declares the maximum dimension count, which may depend on SDSP LUT use.
 */
package evsaTec.advisors.common.flns.exp;

public interface AdvisorInterface {

    int maxNofDims(boolean isSdspLutInUse);
}
