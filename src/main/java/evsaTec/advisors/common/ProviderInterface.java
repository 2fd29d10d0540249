/*
 * Declares what a chip provider supplies: one advisor per function kind plus a services advisor.
 * It also holds a current function type that callers set and read back.
 */
package evsaTec.advisors.common;

import evsaTec.advisors.common.flns.matrixMul.AdvisorInterface;

import dsp.common.enums.FlnType;

public interface ProviderInterface {

    /**
     * The unqualified AdvisorInterface here is the imported matrix-multiply one, while the other
     * getters spell out their packages in full.
     */
    public AdvisorInterface getMatrixMulAdvisor();
    public evsaTec.advisors.common.flns.boxDecode.AdvisorInterface getBoxDecodeAdvisor();
    public evsaTec.advisors.common.flns.convQReluQ.AdvisorInterface getConvQReluQAdvisor();
    public evsaTec.advisors.common.flns.convGrQrQ.AdvisorInterface getConvGrQReluQAdvisor();
    public evsaTec.advisors.common.flns.resize.AdvisorInterface getResizeAdvisor();
    public evsaTec.advisors.common.flns.convOptQReluQ.AdvisorInterface getConvOptQReluQAdvisor();
    public evsaTec.advisors.common.flns.reduce.AdvisorInterface getReduceAdvisor();
    public ServicesAdvisorInterface getServicesAdvisor();
    public evsaTec.advisors.common.flns.exp.AdvisorInterface getExpAdvisor();
    public void setCurrentFlnType(FlnType flnType);
    public FlnType getFlnType();
}
