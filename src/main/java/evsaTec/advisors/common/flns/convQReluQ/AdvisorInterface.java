/*
 * Declares the advisor that the conv/QReluQ flow queries for three kinds of help: feature flags,
 * bit-width and channel-factor arithmetic, and builders for graph pieces such as LUT activations,
 * partial-sum conv boxes and bias additions. Provider holds one implementation of it and swaps
 * that implementation according to the current FlnType. For the grouped types, Provider builds a
 * fresh instance on each fetch, so callers can get a different object from one call to the next.
 */
package evsaTec.advisors.common.flns.convQReluQ;

import converter.stages.sb.blocks.ConvCommonSb;
import converter.stages.sb.blocks.PlaceHolderSb;
import converter.stages.sb.blocks.ReluCommonSb;
import converter.stages.sb.blocks.ShapeBox;

import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.Tuple2;
import dsp.etdmodel.boxes.ConvCommonTdb;

import java.util.List;
import java.util.Map;

import services.conv.ConvRoutineParams;
import services.graph.basic.Node;
import services.graph.basic.NodeGraph;

public interface AdvisorInterface {
    boolean splitQReluQ();
    /**
     * resultsSaves is keyed by name and maps to a node and string pair. It is passed in alongside
     * both the previous and next SbData, so the caller and the implementation work on the same
     * map.
     */
    ReluCommonSb createActivationWithLut(ReluCommonSb reluSb, SbData prevSbData, int bias, int lutOutExp, String outputName, SbData nextSbData, int lutSize, Map<String, Tuple2<Node, String>> resultsSaves, int unsignedLutInputIfmapCh, int unsignedLutInputBiasExp);
    ConvRoutineParams getUsedRoutine(int height, int width, int inputCh, int outputCh, int stride, int dilation, boolean isDepthwise);
    /**
     * Ifmap, coefficients, biases and output each come as a separate descriptor, followed by three
     * integers for the output-channel group, the tile and the output-channel tile.
     */
    ConvCommonTdb createConvPsumTdb(String tdbName, EtensorDescriptor eTensorIfmap, EtensorDescriptor eTensorCoeffs, EtensorDescriptor eTensorBiases, EtensorDescriptor eTensorOutput, int ochGroup, int tile, int ochTile);
    void setBiasCopyMemConstraintsIdx(ShapeBox Sb);
    boolean lsbDecoding();
    boolean addUnsignedIfmapBiasCompensation(boolean isIfmapUnsigned);
    boolean copyCoeff();
    void addBiasToConv(int ch, int ochGroup, ShapeBox Sb, PlaceHolderSb bias, NodeGraph mainGraph);
    int calculateOutCh(Map<String, SbData> sbDataMap);
    boolean reluLutInUse();
    int getNumOfCoeffOchGroups(ConvRoutineParams routineParams, double heightKernelSkewningFactor);
    ConvCommonSb createLastConvForConvGroupBigKernel(String singleGroupConv_name, ConvCommonSb conv);
    boolean dilationOptimizationCase(int kernelSize, int dilation);
    List<Integer> ifmapSupportedBitNum();
    double coeffOchFactor(List<Integer> coeffOCHInputMemBank);
    /**
     * Like the two decompression predicates further down, this method and the next take the
     * coefficient format as a byte count together with a bit count.
     */
    int coeffIchFactor(int prevBytes, int prevBits);

    int coeffIchAfterDecompression(int nofBytes, int nofBits);
    Etensor getCoeffEtensorSimd(Etensor coeffEtensor);
    int coeffSimdSize(int inBytes);
    int sdspProcessingNumOfBits(int ifmapBytes, int ifmapBits);
    boolean coeffCopyDecompressionRequired(int nofBytes, int nofBits);
    boolean copyLut();
    boolean coeffDecompressionRequired(int bytes, int bits);
    int getKernelHSize(ShapeBox Sb);
    int getKernelWSize(ShapeBox Sb);
    int getNumOfSums(Shape numOfSums);
    /**
     * Takes the incoming backoff, a crop shape and four further integers, and returns a single
     * int.
     */
    int getBackoffOpt(int backoff, Shape cropShape, int Sh, int Sw, int G, int Qbits1);

    boolean quarterNonLinearSupported();

    int maxGroupChSupportedInActivation(int ich);
}
