/*
 * Declares one box-decode decision: turning a full-process slice count into the count to use.
 */
package evsaTec.advisors.common.flns.boxDecode;

public interface AdvisorInterface {

    int getNumOfSliceForFullProcessUtil(int nofSlicesForFullProcess);

}
