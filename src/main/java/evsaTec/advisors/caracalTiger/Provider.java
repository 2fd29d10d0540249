/*
 * Supplies the advisor objects for each supported operation on this target, through one provider
 * interface. Most advisors are built once when the provider is constructed, and the same instance
 * is always returned. The conv/QReluQ advisor is the exception: it is swapped according to the
 * operation type passed to setCurrentFlnType. Call setCurrentFlnType before getConvQReluQAdvisor
 * so that the matching variant is returned. Until it is called, flnType is null and the default
 * caracalTiger conv/QReluQ advisor is handed out.
 */
package evsaTec.advisors.caracalTiger;

import evsaTec.advisors.caracalTiger.flns.matrixMul.Advisor;
import evsaTec.advisors.common.ProviderInterface;
import evsaTec.advisors.common.ServicesAdvisorInterface;
import evsaTec.advisors.common.flns.convQReluQ.AdvisorInterface;

import dsp.common.enums.FlnType;

public class Provider implements ProviderInterface {
  private Advisor matrixMulAdvisor = new Advisor();
  private evsaTec.advisors.caracalTiger.flns.boxDecode.Advisor boxDecodeAdvisor = new evsaTec.advisors.caracalTiger.flns.boxDecode.Advisor();
  /**
   * Typed as the shared interface so that setCurrentFlnType can replace it with the group-conv or
   * lynx group-opt variant.
   */
  private AdvisorInterface convQReluQAdvisor = new evsaTec.advisors.caracalTiger.flns.convQReluQ.Advisor();
  private evsaTec.advisors.caracalTiger.flns.resize.Advisor resizeAdvisor = new evsaTec.advisors.caracalTiger.flns.resize.Advisor();
  private evsaTec.advisors.caracalTiger.flns.convOptQReluQ.Advisor convOptQReluQAdvisor = new evsaTec.advisors.caracalTiger.flns.convOptQReluQ.Advisor();
  /**
   * This instance is separate from convQReluQAdvisor and is never replaced by setCurrentFlnType,
   * even when that field also holds a convGrQrQ advisor.
   */
  private evsaTec.advisors.common.flns.convGrQrQ.Advisor convGrQReluQAdvisor = new evsaTec.advisors.common.flns.convGrQrQ.Advisor();
  private evsaTec.advisors.caracalTiger.flns.reduce.Advisor reduceAdvisor = new evsaTec.advisors.caracalTiger.flns.reduce.Advisor();
  private ServicesAdvisor servicesAdvisor = new ServicesAdvisor();
  private evsaTec.advisors.caracalTiger.flns.exp.Advisor expAdvisor = new evsaTec.advisors.caracalTiger.flns.exp.Advisor();
  /**
   * Null until setCurrentFlnType is first called, so getFlnType returns null before then.
   */
  private FlnType flnType;

  @Override
  public void setCurrentFlnType(FlnType flnType) {
    this.flnType = flnType;
    // Each call builds a new advisor, so any state held by the previous one is dropped even when
    // the type is unchanged.
    if (flnType == FlnType.ConvGrQReluQ) {
      convQReluQAdvisor = new evsaTec.advisors.common.flns.convGrQrQ.Advisor();
    } else if (flnType == FlnType.ConvGrOptQReluQ) {
      convQReluQAdvisor = new evsaTec.advisors.lynx.flns.convGrOptQrQ.Advisor();
    } else {
      // Every other type, and a null argument (== on an enum tolerates null), falls back to the
      // default caracalTiger advisor.
      convQReluQAdvisor = new evsaTec.advisors.caracalTiger.flns.convQReluQ.Advisor();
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
    // For ConvGrQReluQ a fresh convGrQrQ advisor is created on every call, so two calls return
    // different objects; for other types the instance chosen in setCurrentFlnType is returned.
    if (flnType == FlnType.ConvGrQReluQ) {
      convQReluQAdvisor = new evsaTec.advisors.common.flns.convGrQrQ.Advisor();
    }
    return convQReluQAdvisor;
  }

  @Override
  public evsaTec.advisors.common.flns.resize.AdvisorInterface getResizeAdvisor() {
    return resizeAdvisor;
  }

  @Override
  public evsaTec.advisors.common.flns.convOptQReluQ.AdvisorInterface getConvOptQReluQAdvisor() {
    return convOptQReluQAdvisor;
  }

  @Override
  public evsaTec.advisors.common.flns.convGrQrQ.AdvisorInterface getConvGrQReluQAdvisor() {
    return convGrQReluQAdvisor;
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
