/*
 * Supplies the lynx target's per-flow advisors behind ProviderInterface. Most advisors are created
 * once with the Provider, and every call returns that same instance. The conv/QReluQ slot is the
 * exception. setCurrentFlnType records the flow type and installs a grouped, grouped-optimized or
 * plain conv advisor. While the type is ConvGrQReluQ or ConvGrOptQReluQ, both conv getters build a
 * new grouped advisor on each call, so the flow type should be set before a conv advisor is
 * fetched.
 */
package evsaTec.advisors.lynx;

import evsaTec.advisors.common.ProviderInterface;
import evsaTec.advisors.common.ServicesAdvisorInterface;
import evsaTec.advisors.common.flns.convQReluQ.AdvisorInterface;
import evsaTec.advisors.lynx.flns.matrixMul.Advisor;

import dsp.common.enums.FlnType;

public class Provider implements ProviderInterface {
    private Advisor matrixMulAdvisor=new Advisor();
    private evsaTec.advisors.lynx.flns.boxDecode.Advisor boxDecodeAdvisor = new evsaTec.advisors.lynx.flns.boxDecode.Advisor();
    private AdvisorInterface convQReluQAdvisor = new evsaTec.advisors.lynx.flns.convQReluQ.Advisor();
    private evsaTec.advisors.lynx.flns.resize.Advisor resizeAdvisor = new evsaTec.advisors.lynx.flns.resize.Advisor();
    private evsaTec.advisors.lynx.flns.convOptQReluQ.Advisor convOptQReluQAdvisor = new evsaTec.advisors.lynx.flns.convOptQReluQ.Advisor();
    private evsaTec.advisors.lynx.flns.reduce.Advisor reduceAdvisor = new evsaTec.advisors.lynx.flns.reduce.Advisor();
    private ServicesAdvisor servicesAdvisor = new ServicesAdvisor();
    private evsaTec.advisors.lynx.flns.exp.Advisor expAdvisor = new evsaTec.advisors.lynx.flns.exp.Advisor();
    /**
     * This is null until setCurrentFlnType runs. While it is null, getConvQReluQAdvisor returns
     * the plain advisor from the field initializer.
     */
    private FlnType flnType;

    @Override
    public void setCurrentFlnType(FlnType flnType) {
        this.flnType=flnType;
        // Any type other than the two grouped ones resets the slot to a new plain advisor, so a
        // grouped advisor does not outlive a switch back.
        if(flnType == FlnType.ConvGrQReluQ){
            convQReluQAdvisor =new evsaTec.advisors.lynx.flns.convGrQrQ.Advisor();
        }else if(flnType == FlnType.ConvGrOptQReluQ){
            convQReluQAdvisor =new evsaTec.advisors.lynx.flns.convGrOptQrQ.Advisor();
        }else {
            convQReluQAdvisor = new evsaTec.advisors.lynx.flns.convQReluQ.Advisor();
        }
    }


    @Override
    public evsaTec.advisors.common.flns.matrixMul.AdvisorInterface getMatrixMulAdvisor() {
        return matrixMulAdvisor;
    }

    @Override
    public evsaTec.advisors.common.flns.boxDecode.AdvisorInterface getBoxDecodeAdvisor() {
        return boxDecodeAdvisor;
    }

    @Override
    public AdvisorInterface getConvQReluQAdvisor() {
        // Only the two grouped types rebuild here. Any other type gets back the advisor that
        // setCurrentFlnType or the initializer installed.
        if(flnType == FlnType.ConvGrOptQReluQ){
            convQReluQAdvisor = new evsaTec.advisors.lynx.flns.convGrOptQrQ.Advisor();
        }else if(flnType == FlnType.ConvGrQReluQ){
            convQReluQAdvisor =new evsaTec.advisors.lynx.flns.convGrQrQ.Advisor();
        }
        return convQReluQAdvisor;
    }

    @Override
    public evsaTec.advisors.common.flns.resize.AdvisorInterface getResizeAdvisor() {
        return resizeAdvisor;
    }

    @Override
    public evsaTec.advisors.lynx.flns.convOptQReluQ.Advisor getConvOptQReluQAdvisor() {
        return convOptQReluQAdvisor;
    }

    @Override
    public evsaTec.advisors.common.flns.convGrQrQ.AdvisorInterface getConvGrQReluQAdvisor() {
        // Rebuilds the grouped advisor on each call in the same way as getConvQReluQAdvisor, only
        // with the branches tested in the opposite order.
        if(flnType == FlnType.ConvGrQReluQ){
            convQReluQAdvisor =new evsaTec.advisors.lynx.flns.convGrQrQ.Advisor();
        }else if(flnType == FlnType.ConvGrOptQReluQ){
            convQReluQAdvisor =new evsaTec.advisors.lynx.flns.convGrOptQrQ.Advisor();
        }
        // The cast succeeds only if the held advisor also implements the grouped interface.
        return (evsaTec.advisors.common.flns.convGrQrQ.AdvisorInterface) convQReluQAdvisor;
    }

    @Override
    public evsaTec.advisors.common.flns.reduce.AdvisorInterface getReduceAdvisor() {
        return reduceAdvisor;
    }

    @Override
    public evsaTec.advisors.common.flns.exp.AdvisorInterface getExpAdvisor() {
        return expAdvisor;
    }

    @Override
    public ServicesAdvisorInterface getServicesAdvisor() {
        return servicesAdvisor;
    }

    @Override
    public FlnType getFlnType() {
        return flnType;
    }
}
