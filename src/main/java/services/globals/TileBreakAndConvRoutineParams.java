/*
 * Picks a convolution routine and an L1 tile break for one layer, using the ConvQReluQ advisor and
 * TileBreakAlgorithm. It first asks for a routine that matches the real kernel and tries a tile
 * break with it. If getL1TileBreak returns null, it asks for the 1x1 routine and retries with the
 * boolean argument after coeffSimd set to true. The retry keeps the same stride-scaled kernel
 * sizes. The returned tuple may still hold a null tile break if the second attempt also fails.
 */
package services.globals;

import evsaTec.advisors.common.Provider;

import dsp.common.Tuple2;
import dsp.common.enums.FlnType;

import services.conv.ConvRoutineParams;
import services.math.general.TileBreakAlgorithm;
import services.math.general.TileBreakConstraintEnum;
import services.math.general.TileBreakResultTuple;

public class TileBreakAndConvRoutineParams {

    /**
     * Getting the chosen routine and tileBreakResult params according to given params
     *
     * @return {@link Tuple2} with the calculated {@link ConvRoutineParams} and {@link TileBreakResultTuple} respectively
     */
    public static Tuple2<ConvRoutineParams, TileBreakResultTuple> getUsedRoutineAndTileParrams
            (int h,
             int w,
             int kh,
             int kw,
             int sH,
             int sW,
             int dW,
             int inCh,
             int outCh,
             int coeffSimd,
             int ifmapSimd,
             FlnType flnType,
             TileBreakConstraintEnum TileBreakconstraint,
             boolean isLut,
             boolean matrixMulWithPsum,
             int numOfl1DspcAllocCh,
             int stridePPH,
             int stridePPW,
             int nbits) {
        // The stride pre-processing factors are folded into the tile break: with stridePPH 2,
        // stridePPW 2 and a 3x3 kernel, the tile break sees a 6x6 kernel and a ppFactor of 4. The
        // routine lookup still uses the unscaled kh and kw.
        int ppFactor = stridePPH * stridePPW;
        int tileBreakKh = stridePPH * kh;
        int tileBreakKw = stridePPW * kw;

        ConvRoutineParams convRoutineParams;

        boolean coeffCopyDecompRequired = Provider.converterProvider.getConvQReluQAdvisor().coeffCopyDecompressionRequired(ifmapSimd,coeffSimd);
        // When the advisor reports that coefficient copy decompression is needed, the routine is
        // chosen for the ifmap SIMD width instead of the coefficient width. The tile break calls
        // still receive the original coeffSimd.
        int coeffInConvSimd = coeffCopyDecompRequired ? ifmapSimd : coeffSimd;

        // This is integer division, so the remainder is dropped: an outCh of 20 gives 2.
        int ochSimd8 = outCh /8;
        //first trying with the user's kernel size
        convRoutineParams = Provider.converterProvider.getConvQReluQAdvisor().getUsedRoutine(kh, kw, inCh, ochSimd8, coeffInConvSimd, ifmapSimd,
                matrixMulWithPsum);
        TileBreakResultTuple tileBreakResult = TileBreakAlgorithm.getL1TileBreak(
                h,
                w,
                tileBreakKh,
                tileBreakKw,
                sH,
                sW,
                dW,
                inCh,
                outCh,
                flnType,
                TileBreakconstraint,
                1.0F,
                0.0F,
                ppFactor,
                isLut,
                matrixMulWithPsum,
                numOfl1DspcAllocCh,
                coeffSimd,
                false,
                convRoutineParams,
                nbits);
        if (tileBreakResult == null) {
            //no tile break found with the user's kernel size, falling back to the 1x1 routine
            convRoutineParams = Provider.converterProvider.getConvQReluQAdvisor().getUsedRoutine(1, 1, inCh, ochSimd8, coeffInConvSimd, ifmapSimd,
                    matrixMulWithPsum);
            tileBreakResult = TileBreakAlgorithm.getL1TileBreak(
                    h,
                    w,
                    tileBreakKh,
                    tileBreakKw,
                    sH,
                    sW,
                    dW,
                    inCh,
                    outCh,
                    flnType,
                    TileBreakconstraint,
                    1.0F,
                    0.0F,
                    ppFactor,
                    isLut,
                    matrixMulWithPsum,
                    numOfl1DspcAllocCh,
                    coeffSimd,
                    true,
                    convRoutineParams,
                    nbits);
        }
        // The routine comes first and the tile break second, matching the declared return type.
        return new Tuple2(convRoutineParams, tileBreakResult);
    }

}
