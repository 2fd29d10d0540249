/*
 * Precomputes, at construction, the H-by-W grid of convolution tiles for a group convolution and
 * the matching grid of residual tiles. setTileParams asks the L1 tile-break algorithm for tile
 * sizes and overlaps based on the original kernel and stride. It then walks the grid column by
 * column, recording for each (h, w) index a tag, a tile window and a residual window in three
 * maps. The getters only read these maps, so an index outside the grid returns null.
 */
package converter.stages.fln.convgrqrq;

import evsaTec.advisors.common.Provider;

import dsp.common.Tuple2;
import dsp.common.enums.FlnType;

import java.util.HashMap;
import java.util.Map;

import services.conv.ConvRoutineParams;
import services.conv.ConvTypeEnum;
import services.conv.TileParams;
import services.math.general.TileBreakAlgorithm;
import services.math.general.TileBreakConstraintEnum;
import services.math.general.TileBreakResultTuple;

public class TileParamsCreator {
    /**
     * The three maps share the same (h, w) keys, where h is the row index and w the column index
     * of a tile.
     */
    private Map<Tuple2<Integer, Integer>, TileParams> tilesParamsPerHW;
    private Map<Tuple2<Integer, Integer>, String> tilesTagPerHW;
    private Map<Tuple2<Integer, Integer>, TileParams> resTilePerHW;
    private int nofTilesW;
    private int nofTilesH;
    private boolean isResidual;
    private boolean isResBCInH;
    private boolean isResBCInW;

    public TileParamsCreator(boolean isPP, Tuple2<Integer, Integer> ifmapPadded, Tuple2<Integer, Integer> origStride, Tuple2<Integer, Integer> newStride,
                             Tuple2<Integer, Integer> strideAfterPPOrBK, Tuple2<Integer, Integer> origKernel, Tuple2<Integer, Integer> kernelAfterPPOrBK, int dW,
                             boolean isLut, boolean isResidual, boolean isBcInH, boolean isBcInW, int coeffNbits) {
        tilesTagPerHW = new HashMap<>();
        tilesParamsPerHW = new HashMap<>();
        resTilePerHW = new HashMap<>();
        this.isResidual = isResidual;
        this.isResBCInH = isBcInH;
        this.isResBCInW = isBcInW;
        setTileParams(isPP, ifmapPadded, origStride, newStride, strideAfterPPOrBK, origKernel, kernelAfterPPOrBK, dW, isLut, coeffNbits);
    }

    public TileParams getTileParam(int h, int w){
        return tilesParamsPerHW.get(new Tuple2<>(h, w));
    }

    public TileParams getResParam(int h, int w){
        return resTilePerHW.get(new Tuple2<>(h, w));
    }

    public String getTileTag(int h, int w){
        return tilesTagPerHW.get(new Tuple2<>(h, w));
    }

    public int getNofTilesH (){
        return nofTilesH;
    }

    public int getNofTilesW (){
        return nofTilesW;
    }

    private void setTileParams(boolean isPP, Tuple2<Integer, Integer> ifmapPadded, Tuple2<Integer, Integer> origStride, Tuple2<Integer, Integer> newStride,
                               Tuple2<Integer, Integer> strideAfterPPOrBK, Tuple2<Integer, Integer> origKernel, Tuple2<Integer, Integer> kernelAfterPPOrBK, int dW, boolean isLut, int coeffNbits){
        ConvRoutineParams convRoutineParams = Provider.converterProvider.getConvQReluQAdvisor().getUsedRoutine(origKernel.first, origKernel.second, 1, 1, 32, 32, false);
        // The tile break is calculated based on the original kernel and stride dimensions
        TileBreakResultTuple tileBreak = TileBreakAlgorithm.getL1TileBreak(ifmapPadded.first, ifmapPadded.second,
                origKernel.first, origKernel.second,
                origStride.first, origStride.second,
                dW, 1, 1, FlnType.ConvGrQReluQ, TileBreakConstraintEnum.NoConstraint,
                1.0F, 0.0F, newStride.first * newStride.second, isLut, false, 1, 32, true, convRoutineParams, coeffNbits);

        int tileHOverlap = tileBreak.getCrossSectionH();
        int tileWOverlap = tileBreak.getCrossSectionW();
        int tileHeight = tileBreak.getEqualTilesLengthH();
        int tileWidth = tileBreak.getEqualTilesLengthW();
        // A non-zero last-tile length adds one tile beyond the equal ones, so 3 equal tiles and a
        // last tile of 5 give 4 tiles. A last tile of 0 leaves 3 tiles, and the last one keeps the
        // regular size.
        nofTilesH = tileBreak.getLastTileH() > 0 ? tileBreak.getNumEqualTilesH() + 1 : tileBreak.getNumEqualTilesH();
        nofTilesW = tileBreak.getLastTileW() > 0 ? tileBreak.getNumEqualTilesW() + 1 : tileBreak.getNumEqualTilesW();
        int lastTileH = tileBreak.getLastTileH() > 0 ? tileBreak.getLastTileH() : tileHeight;
        int lastTileW = tileBreak.getLastTileW() > 0 ? tileBreak.getLastTileW() : tileWidth;

        // This is the stride still applied inside the tile; for example, an original stride of 4
        // with a new stride of 2 leaves 2.
        int strideAfterTheConvH = origStride.first / newStride.first;
        int strideAfterTheConvW = origStride.second / newStride.second;

        int curWOffset = 0;
        int resWOffset = 0;
        int tileTypeW = 0; // 0 for regular tiles, 1 once the last tile differs in size

        for (int wIdx = 0; wIdx < nofTilesW; wIdx++) {
            int tW = tileWidth;
            // The last column takes the last-tile width only when the kernel after PP or BK is at
            // least its stride; otherwise it keeps the regular width and tile type 0.
            if (wIdx == nofTilesW - 1 && kernelAfterPPOrBK.second >= strideAfterPPOrBK.second) {
                if (lastTileW != tW) tileTypeW = 1; // only if it differs from the regular tiles
                tW = lastTileW;
            }
            // With PP the folded width is half the tile, otherwise the kernel is subtracted. The
            // residual width then follows the conv output formula: tW 20, kernel 3 and stride 1
            // give 17 and (17 - 3) / 1 + 1 = 15, or 1 when the residual broadcasts in W.
            int tWAfterFold = isPP ? tW / 2 : tW - kernelAfterPPOrBK.second;
            int resTileW = isResBCInW ? 1 : (tWAfterFold - kernelAfterPPOrBK.second) / strideAfterTheConvW + 1;

            int curHOffset = 0;
            int resHOffset = 0;
            int tileTypeH = 0; // 0 for regular tiles, 1 once the last tile differs in size
            for (int hIdx = 0; hIdx < nofTilesH; hIdx++) {
                int tH = tileHeight;
                if (hIdx == nofTilesH - 1 && kernelAfterPPOrBK.first >= strideAfterPPOrBK.first) {
                    if (lastTileH != tH) tileTypeH = 1; // only if it differs from the regular tiles
                    tH = lastTileH;
                }
                int tHAfterFold = isPP ? tH / 2 : tH - kernelAfterPPOrBK.first;
                int resTileH = isResBCInH ? 1 : (tHAfterFold - kernelAfterPPOrBK.first) / strideAfterTheConvH + 1;

                // align the tile start offsets to the stride
                int sHOffset = Math.floorMod( -curHOffset, strideAfterPPOrBK.first);
                curHOffset = curHOffset + sHOffset;

                int sWOffset = Math.floorMod( -curWOffset, strideAfterPPOrBK.second);
                curWOffset = curWOffset + sWOffset;

                // Tags combine the size type and the grid index, so tiles of the same type share a
                // prefix; for example, tileTypeH1W0.tileH2W0 is a differing last row tile in the
                // first column.
                String tileTypeStr = "tileTypeH"+tileTypeH+"W"+tileTypeW;
                String tileIdxStr = "tileH"+hIdx+"W"+wIdx;
                String tileTag = tileTypeStr + "." + tileIdxStr;

                tilesTagPerHW.put(new Tuple2<>(hIdx, wIdx), tileTag);
                tilesParamsPerHW.put(new Tuple2<>(hIdx, wIdx), new TileParams(curHOffset, curWOffset, 1, 1, tHAfterFold, tWAfterFold, ConvTypeEnum.GRCONV2D));
                resTilePerHW.put(new Tuple2<>(hIdx, wIdx), new TileParams(resHOffset, resWOffset, 1, 1, resTileH, resTileW));

                // The next tile starts the overlap back from this tile's end, so height 20 and
                // overlap 2 put it at 18 before alignment. Residual offsets advance by whole
                // residual tiles, or stay 0 when broadcast.
                curHOffset = curHOffset + (tH - tileHOverlap); // we put an overlap for the next tile (the halo)
                resHOffset = isResBCInH ? 0 : resHOffset + resTileH;
            }
            curWOffset = curWOffset + (tW - tileWOverlap);// we put an overlap for the next tile (the halo)
            resWOffset = isResBCInW ? 0 : resWOffset + resTileW;
        }
    }
}
