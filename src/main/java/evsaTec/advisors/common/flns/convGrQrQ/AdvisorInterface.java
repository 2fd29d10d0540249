/*
 * Declares the grouped convolution advisor contract: everything the convQReluQ advisor offers plus
 * coefficient preparation, the decomposition choice, FLN type, and recovery of original kernel
 * sizes and strides.
 */
package evsaTec.advisors.common.flns.convGrQrQ;

import dsp.common.Etensor;
import dsp.common.SbData;
import dsp.common.Tuple2;
import dsp.common.enums.FlnType;

import network.parser.logicToPhysical.flnL2P.common.ConvGrQrQL2P;

public interface AdvisorInterface extends evsaTec.advisors.common.flns.convQReluQ.AdvisorInterface {

  /**
   * Returns the prepared coefficient tensor together with the channel padding that was added.
   */
  Tuple2<Etensor, Integer> coeffPrepGeneralGroup(Etensor coeff, ConvGrQrQL2P.DecompositionType decompType, int coeffOchGranularity);

  ConvGrQrQL2P.DecompositionType getDecompositionType(int coeffNbits, int ifmapNbits, int strideH, int strideW, int kernelH, int kernelW, int groupSize, int dilatedH, int dilatedW);

  FlnType getFlnType(int kh, int kw, int gr, int weightsNbits, int ifmapNbits);

  int getOrigKernelH(SbData coeff);

  int getOrigKernelW(SbData coeff);

  boolean isConvGrNewSolution();

  Tuple2<Integer, Integer> getStridesFromOrigStrides(int origStrideH, int OrigStrideW);
}
