/*
 * Chooses how to split an H×W plane into overlapping tiles for a Kh×Kw kernel with stride
 * StrideH×StrideW, by exhaustive search. Public wrappers such as OptHWtileMinOverhead return the
 * whole plane as one tile when it already fits the size limits, and otherwise hand off to
 * OptHWtileMinZp. That search scores every candidate tile height, width and extra overlap (nSh,
 * nSw) by the padding the last tiles overhang, and penalizes candidates that break limits. Ties
 * are broken by overlap fraction or, for 1x1 stride-1 kernels, by tile shape. The helpers
 * getNofTiles, getTilesZpad, getLastTilesWithoutCrossSection and getCrossSection share one model:
 * neighbouring tiles overlap by kernel minus stride plus the extra overlap.
 */
package services.math.general;

import dsp.common.Calc;
import dsp.common.Quintuple;
import dsp.common.Sixtuple;
import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.common.chip.ChipSettings;

/**
 * Holds only static methods; its only state is the public static limits below, which are not final
 * and are shared by every caller.
 */
public class TileBreakAdaptiveCrossSection {
    /**
     * Overhead given to any candidate that breaks a limit in constrainsForPanelty; a search result
     * still equal to it means no candidate met the limits.
     */
    public static int BIG_NUMBER = 1000000;
    /**
     * Upper bound on tile heights tried by OptHWtileMinZp; a plane taller than this never takes
     * the whole-plane shortcut.
     */
    public static int MAX_DU = 64;
    public static int MIN_TILE = 1;
    /**
     * Smallest tile area Ht*Wt accepted; smaller candidates are penalized.
     */
    public static int MIN_HW_TILE = 31;
    /**
     * Largest tile area without polyphase; the Cgroup-aware paths derive their limit from it and
     * the channel groups per instance.
     */
    public static int MAX_HW_TILE = 961;
    /**
     * Four times the plain limit, 3844.
     */
    public static int MAX_HW_TILE_POLYPHASE = 4 * MAX_HW_TILE;
    /**
     * Limit on tile area times channel groups; in polyphase mode the area is counted four times.
     */
    public static int MAX_HWC_TILE = 8192;
    /**
     * Values for the ChannelConstrainFlag argument of OptHWtileMinZp; only ChannelConstrain
     * enables the area-times-Cgroup check.
     */
    public static int ChannelConstrain = 1;
    public static int NoChannelConstrain = 0;
    /**
     * Gates only the result logging at the end of OptHWtileMinZp; the whole-plane shortcuts log
     * regardless.
     */
    static boolean printFlag = true;

    /**
     * Returns true when a candidate must be penalized: area below MIN_HW_TILE or above the size
     * limit, channel product too large, or a last tile narrower than the kernel in the checked
     * directions.
     */
    private static boolean constrainsForPanelty(
                            int tileSize,
                            int Cgroup,
                            boolean isPP,
                            int ChannelConstrainFlag,
                            int Kh, int Kw,
                            int StrideH, int StrideW,
                            int H, int W,
                            int Ht, int Wt,
                            int HWorHorW){
        // The last tile is measured with no extra overlap (nSh = nSw = 0), whatever overlap the
        // caller is scoring.
        Tuple2<Integer, Integer> tupleLastTile =  getLastTilesWithoutCrossSection(Kh, Kw, StrideH, StrideW, H, W, Ht, Wt);
        int lastTileH = tupleLastTile.first;
        int lastTileW = tupleLastTile.second;
        // Ceiling division, so any remainder of channel groups counts as one more group per
        // instance.
        int chGrpsPerInstance = (int) Math.ceil((double) Cgroup / ChipSettings.L1_DSPC_IFMAP_NOF_INSTANCES);
        // Polyphase ignores channel groups here; otherwise the limit comes from MAX_HW_TILE and
        // the groups per instance through Calc.trustedDiv.
        int MAX_TILE_SIZE = isPP? MAX_HW_TILE_POLYPHASE : Calc.trustedDiv(MAX_HW_TILE, chGrpsPerInstance);
        boolean tileSizeTooSmall= tileSize < MIN_HW_TILE;
        boolean tileSizeTooBig= tileSize > MAX_TILE_SIZE;
        // Uses >=, so a product exactly equal to MAX_HWC_TILE already counts as a violation.
        boolean condChannel = ChannelConstrainFlag == ChannelConstrain && tileSize * Cgroup >= MAX_HWC_TILE;
        boolean totalTileSizeToBigInPPCase = isPP && 4*tileSize * Cgroup >= MAX_HWC_TILE;
        boolean lastTileSizeSmallerThenKernelSize;
        // HWorHorW 0 checks both directions, 1 checks only width, and any other value checks only
        // height.
        if(HWorHorW == 0){
            lastTileSizeSmallerThenKernelSize = (lastTileH < Kh) || (lastTileW < Kw);
        }else if(HWorHorW == 1){
            lastTileSizeSmallerThenKernelSize = (lastTileW < Kw);
        }else{
            lastTileSizeSmallerThenKernelSize = (lastTileH < Kh);
        }

        return tileSizeTooSmall ||
                tileSizeTooBig ||
                condChannel ||
                totalTileSizeToBigInPPCase ||
                lastTileSizeSmallerThenKernelSize;
    }

    /**
     * Exhaustive search over tile height Ht, width Wt and extra overlaps nSh, nSw; returns
     * (overhead, Ht, Wt, nSh, nSw) of the best candidate, with overhead BIG_NUMBER if every
     * candidate was penalized.
     */
    public static Quintuple<Integer, Integer, Integer, Integer, Integer> OptHWtileMinZp(int H, int W, int Kh, int Kw, int StrideH, int StrideW, int Cgroup, int ChannelConstrainFlag, int HWorHorW, boolean doCs, boolean isPP){
        int Ht=0, Wt=0, HoptTile = 0, WoptTile = 0;
        int minOverHead = BIG_NUMBER;
        // -1 marks that no candidate has been chosen yet.
        int nSwopt=-1, nShopt =-1;

        // Tiles start at the kernel size, so every tried tile holds at least one kernel window.
        int Hstart=Math.max(MIN_TILE, Kh);
        int Wstart=Math.max(MIN_TILE, Kw);

        // True only when both kernel sides are 1.
        boolean isKernel1x1 = Kh == Kw? Kh == 1 : false;
        // Requires square kernel and stride equal to kernel; combined with isKernel1x1 it means a
        // 1x1 kernel with stride 1.
        boolean isNoCrossSection = Kh == Kw && StrideH == StrideW && StrideW == Kw;


        // Heights are capped at MAX_DU unless HWorHorW is 1, which fixes Ht to the full H;
        // HWorHorW 2 fixes Wt to the full W.
        int Hend = Math.min(MAX_DU, H);
        int Wend = W;
        if (HWorHorW == 1){
            Hend = H;
            Hstart = H;
        }else if (HWorHorW == 2){
            Wend = W;
            Wstart = W;
        }else{
            assert HWorHorW <= 2;
        }

        int hJumpEnd;
        int wJumpEnd;

        // Sizes step by the stride; e.g. Kh=3, StrideH=2, H=9 tries Ht = 3, 5, 7, 9.
        for (Ht = Hstart; Ht <= Hend; Ht+=StrideH){
            for(Wt = Wstart; Wt <= Wend; Wt+=StrideW) {
                // This bound keeps the step between tiles, Ht - (Kh - StrideH + nSh), positive;
                // e.g. Ht=8, Kh=3, StrideH=1 allows nSh 0..5, giving steps 6 down to 1.
                hJumpEnd = Ht - (Kh - StrideH);
                // With only height split the width is a single tile, so only nSw = 0 is tried.
                wJumpEnd = (HWorHorW == 2)? 1: Wt - (Kw - StrideW);
                // Without cross section only the base overlap of kernel minus stride is scored.
                if (!doCs){
                    wJumpEnd =1;
                    hJumpEnd =1;
                }

                for (int nSh = 0; nSh < hJumpEnd; nSh+=StrideH) {
                    for (int nSw=0; nSw < wJumpEnd; nSw+=StrideW) {
                        int tileSize = Ht * Wt;
                        Tuple2<Integer, Integer> tupleZp =  getTilesZpad(Kh, Kw, StrideH, StrideW, H, W, Ht, Wt, nSh, nSw);
                        // Overhead is the padding rows plus padding columns the last tiles
                        // overhang.
                        int overHead = tupleZp.first + tupleZp.second;

                        // A penalized candidate can still be kept when nothing scores lower, which
                        // callers detect through BIG_NUMBER.
                        if (constrainsForPanelty(tileSize, Cgroup, isPP, ChannelConstrainFlag, Kh, Kw, StrideH, StrideW, H, W, Ht, Wt, HWorHorW)){
                            overHead = BIG_NUMBER;
                        }
                        // A strictly lower overhead wins outright; on equal overhead the earlier
                        // candidate (smaller Ht, then Wt, nSh, nSw) stays unless the tie rules
                        // below prefer the new one.
                        if (minOverHead > overHead){
                            HoptTile = Ht;
                            WoptTile = Wt;
                            minOverHead = overHead;
                            nShopt  = nSh;
                            nSwopt = nSw;
                        } else if (  minOverHead == overHead) {
                            double currentCrossSection = getCrossSection(Kh,
                                    Kw, StrideH, StrideW, H, W,
                                    Ht, Wt, nSh, nSw);
                            double minCrossSection = getCrossSection(Kh,
                                    Kw, StrideH, StrideW, H, W,
                                    HoptTile, WoptTile, nShopt, nSwopt);
                            Tuple2 <Integer, Integer> tupleNofTiles = getNofTiles( Kh,
                                    Kw, StrideH, StrideW, H, W,
                                    Ht, Wt, nSh, nSw);
                            int numTiles = tupleNofTiles.first * tupleNofTiles.second;
                            Tuple2 <Integer, Integer> minTupleNofTiles = getNofTiles( Kh,
                                    Kw, StrideH, StrideW, H, W,
                                    HoptTile, WoptTile, nShopt, nSwopt);
                            int minNumTiles = minTupleNofTiles.first * minTupleNofTiles.second;

                            // For a 1x1 stride-1 kernel, a candidate needing no more tiles
                            // replaces the best when its area is larger, or equal with sides
                            // closer to square, e.g. 8x4 beats 16x2.
                            if(isKernel1x1 && isNoCrossSection && minNumTiles >= numTiles){
                                if (Ht*Wt > HoptTile*WoptTile ||
                                        ((Ht*Wt == HoptTile*WoptTile) && Math.abs(Ht-Wt) < Math.abs(HoptTile-WoptTile))){
                                    HoptTile = Ht;
                                    WoptTile = Wt;
                                    minOverHead = overHead;
                                    nShopt  = nSh;
                                    nSwopt = nSw;
                                }
                            } else if(!isKernel1x1 &&  minCrossSection > currentCrossSection) {
                                HoptTile = Ht;
                                WoptTile = Wt;
                                minOverHead = overHead;
                                nShopt  = nSh;
                                nSwopt = nSw;
                            }
                        }
                    }
                }
            }
        }
        // The logged waste is the overlap fraction of the chosen tiling.
        if (printFlag) {
            TestOptions.getInstance().logger.info("Optimal tile break based minimum overhead (H="+H + ",W="+W +",Kh="+Kh+",S="+StrideH+"):");
            TestOptions.getInstance().logger.info("             MinOverHead" + minOverHead + ", HoptTile=" + HoptTile + ", WoptTile=" + WoptTile+", nhOpt= "+ nShopt + ", nwOpt= "+ nSwopt);
            TestOptions.getInstance().logger.info("             Waste " + getCrossSection(Kh, Kw, StrideH, StrideW, H, W, HoptTile, WoptTile,  nShopt,  nSwopt));
        }
        return new Quintuple<Integer, Integer, Integer, Integer, Integer>(minOverHead, HoptTile, WoptTile, nShopt, nSwopt);
    }


    /**
     * Counts tiles per direction: the first covers tH, each further one advances by tH minus the
     * overlap kH - sH + nSh. E.g. h=10, tH=4, kH=3, sH=1, nSh=0: overlap 2, step 2, 1 + ceil(6/2)
     * = 4 tiles covering exactly 10. The step must be positive, which the loop bounds in
     * OptHWtileMinZp ensure.
     */
    public static Tuple2<Integer, Integer> getNofTiles(
                                        int kH,
                                        int kW,
                                        int sH,
                                        int sW,
                                        int h,
                                        int w,
                                        int tH,
                                        int tW,
                                        int nSh,
                                        int nSw){
        int oH = kH - sH + nSh;
        int oW = kW - sW + nSw;
        int nofTilesH =  1 + (int)Math.ceil((double) (h - tH)/ (tH - oH));
        int nofTilesW =  1 + (int)Math.ceil((double) (w - tW)/ (tW - oW));
        return new Tuple2(nofTilesH, nofTilesW);
    }

    /**
     * Padding per direction is the span the tiles cover minus the plane size, floored at 0. E.g.
     * h=11 with tH=4, kH=3, sH=1, nSh=0 gives 5 tiles covering 4 + 4*2 = 12, so zpH = 1.
     */
    public static Tuple2<Integer, Integer> getTilesZpad(
                                            int kH,
                                            int kW,
                                            int sH,
                                            int sW,
                                            int h,
                                            int w,
                                            int tH,
                                            int tW,
                                            int nSh,
                                            int nSw){

        Tuple2 <Integer, Integer> tupleNofTiles = getNofTiles(kH, kW, sH, sW, h, w, tH, tW, nSh, nSw);
        int nH = tupleNofTiles.first; int nW = tupleNofTiles.second;

        int oH = kH - sH + nSh;
        int oW = kW - sW + nSw;

        int zpH = tH +(nH - 1) * (tH - oH) - h;
        zpH = zpH < 0? 0 : zpH;

        int zpW = tW +(nW - 1) * (tW - oW) - w;
        zpW = zpW < 0? 0 : zpW;
        return new Tuple2(zpH, zpW);
    }


    /**
     * Size of the last tile per direction with only the base overlap: plane size minus where the
     * last tile starts. E.g. h=11, tH=4, kH=3, sH=1: 5 tiles, the last starts at 4*2 = 8, so
     * lastTileH = 3.
     */
    public static Tuple2<Integer, Integer> getLastTilesWithoutCrossSection(
                                        int kH,
                                        int kW,
                                        int sH,
                                        int sW,
                                        int h,
                                        int w,
                                        int tH,
                                        int tW){


        Tuple2 <Integer, Integer> tupleNofTiles = getNofTiles(kH, kW, sH, sW, h, w, tH, tW, 0, 0);
        int nH = tupleNofTiles.first; int nW = tupleNofTiles.second;
        int lastTileH = h - (nH - 1) * (tH - (kH - sH));
        int lastTileW = w - (nW - 1) * (tW - (kW - sW));
        return new Tuple2(lastTileH, lastTileW);
    }




    /**
     * Fraction of the plane covered more than once: overlap columns across all tile rows plus
     * overlap rows across all tile columns, minus their intersections counted twice, over h*w.
     * E.g. h=w=10, 3x3 kernel, stride 1, 4x4 tiles, no extra overlap: 96 + 96 - 36 = 156, so 1.56;
     * the value can exceed 1.
     */
    public static double getCrossSection(int kH, int kW, int sH, int sW, int h, int w, int tH, int tW, int nSh, int nSw){
            Tuple2 <Integer, Integer> tupleNofTiles = getNofTiles(kH, kW, sH, sW, h, w, tH, tW, nSh, nSw);
            int nH = tupleNofTiles.first; int nW = tupleNofTiles.second;
            int HW = h * w;
            int CrossSectionW = (nW - 1) * (kW - sW + nSw) * nH * tH;
            int CrossSectionH = (nH - 1) * (kH - sH + nSh) * nW * tW;
            int CrossCrossHW = (nW - 1) *(nH - 1) * (kH - sH + nSh) * (kW - sW + nSw);
            double CrossSection = CrossSectionW + CrossSectionH - CrossCrossHW;
            CrossSection /= HW;
            // A negative result returns 65535, which never wins the cross-section tie-break.
            if (  (CrossSection < 0) | (CrossSectionW <0) | (CrossSectionH<0) ){
                return 65535;
            }
            return CrossSection;
    }
    /**
     * First-layer variant: the shortcut limit ignores channel groups, and the search never adds
     * extra overlap and follows the given HWorHorW.
     */
    public static Quintuple<Integer, Integer, Integer, Integer, Integer> OptTileMinOverhead1stLayer(int H,
                                                                                         int W,
                                                                                         int Kh, int Kw,
                                                                                         int StrideH, int StrideW,
                                                                                         int Cgroup,
                                                                                         int HWorHorW,
                                                                                         boolean isPP){
        int MAX_TILE_SIZE = isPP? MAX_HW_TILE_POLYPHASE : MAX_HW_TILE;
        // The whole plane fits, so it is returned as one tile with zero overhead and no extra
        // overlap.
        if (H*W <= MAX_TILE_SIZE &&
                (H*W * Cgroup) <= MAX_HWC_TILE &&
                H <= MAX_DU)
        {
            TestOptions.getInstance().logger.info("                    Optimal tile break based minimum overhead without adaptive cross section (H="+H + ",W="+W +",Kh="+Kh+")");
            TestOptions.getInstance().logger.info("                                 MinOverHead 0, HoptTile=" + H + ", WoptTile=" + W);
            return new Quintuple<Integer, Integer, Integer, Integer, Integer>(0, H, W, 0, 0);
        }
        Quintuple<Integer, Integer, Integer, Integer, Integer> ans =
                OptHWtileMinZp(H, W, Kh, Kw, StrideH, StrideW, Cgroup, ChannelConstrain, HWorHorW, false, isPP);
        return ans;
    }

    /**
     * Same shortcut with the Cgroup-aware area limit; otherwise searches both directions with the
     * channel constraint and the given doCs.
     */
    public static Quintuple<Integer, Integer, Integer, Integer, Integer> OptHWtileMinOverhead(int H, int W,
                                                                           int Kh, int Kw,
                                                                           int StrideH, int StrideW,
                                                                           int Cgroup,
                                                                           boolean doCs,
                                                                           boolean isPP){
    int chGrpsPerInstance = (int) Math.ceil(((double)Cgroup) / ChipSettings.L1_DSPC_IFMAP_NOF_INSTANCES);
    int MAX_TILE_SIZE = isPP? MAX_HW_TILE_POLYPHASE : Calc.trustedDiv(MAX_HW_TILE, chGrpsPerInstance);
    if (H*W <= MAX_TILE_SIZE  &&
                (H*W * Cgroup) <= MAX_HWC_TILE &&
                H <= MAX_DU)
        {
        TestOptions.getInstance().logger.info("                    Optimal tile break based minimum overhead without adaptive cross section (H="+H + ",W="+W +",Kh="+Kh+")");
        TestOptions.getInstance().logger.info("                                 MinOverHead 0, HoptTile=" + H + ", WoptTile=" + W);
        return new Quintuple<Integer, Integer, Integer, Integer, Integer>(0, H, W, 0, 0);
    }
        Quintuple<Integer, Integer, Integer, Integer, Integer> ans =
                OptHWtileMinZp(H, W, Kh, Kw, StrideH, StrideW, Cgroup, ChannelConstrain, 0, doCs, isPP);
        return ans;
    }

    /**
     * Tile break for convolutions: first pass allows extra overlap; if its tile spans neither the
     * full height nor the full width, a second pass without extra overlap replaces the result.
     * Returns (tH, tW, tiles in H, tiles in W, last tile H, last tile W).
     */
    public static Sixtuple<Integer, Integer, Integer, Integer, Integer, Integer> getParamTileBreakConv(
                                                                            int kH,
                                                                            int kW,
                                                                            int sH, int sW,
                                                                            int h, int w,
                                                                            int c, boolean isPP){
         int tH=0, tW=0, nofTilesH=0, nofTilesW=0, lastTileH=0, lastTileW=0;
         boolean doCs = true;
         for (int i = 0; i<2; i++) {
             Quintuple<Integer, Integer, Integer, Integer, Integer> quintuple =
                     OptHWtileMinOverhead(h, w, kH, kW, sH, sW, c, doCs, isPP);
             // Fails when every candidate was penalized, since the search then returns BIG_NUMBER.
             TestOptions.getInstance().assertion(quintuple.first < BIG_NUMBER, "no tile of " + h + "x" + w + " with " + c + " channel groups meets the tile size limits");
             tH = quintuple.getSecond();
             tW = quintuple.getThird();
             int nSh  = quintuple.getForth();
             int nSw = quintuple.getFifth();
             Tuple2<Integer, Integer> tupleNofTiles = getNofTiles(kH, kW, sH, sW, h, w, tH, tW, nSh, nSw);
             nofTilesH = tupleNofTiles.first;
             nofTilesW = tupleNofTiles.second;
             // Last-tile sizes use the chosen nSh/nSw, the same as the tile counts above.
             lastTileH = h - (nofTilesH - 1) * (tH - (kH - sH + nSh));
             lastTileW = w - (nofTilesW - 1) * (tW - (kW - sW + nSw));
             // If there is no cross section, (meaning, tH=h or tW=w) do not call again
             if ((tW == w) || (tH == h)) {
                 break;
             }
             // Only reached after the first pass, so the loop runs at most twice.
             doCs = false;
         }
        return new Sixtuple<Integer, Integer, Integer, Integer, Integer, Integer>(tH, tW,nofTilesH, nofTilesW, lastTileH, lastTileW);
    }

    /**
     * Variant without channel groups: the shortcut checks only area and height, and the search
     * uses Cgroup 1 with no channel constraint.
     */
    public static Quintuple<Integer, Integer, Integer, Integer, Integer> OptHWtileMinOverheadDW(int H, int W,
                                                                                         int Kh, int Kw,
                                                                                         int StrideH, int StrideW,
                                                                                         boolean doCs, boolean isPP){
        int MAX_TILE_SIZE = isPP? MAX_HW_TILE_POLYPHASE : MAX_HW_TILE;
        if (H*W <= MAX_TILE_SIZE &&
                H <= MAX_DU)
            {
            TestOptions.getInstance().logger.info("                    Optimal tile break based minimum overhead without adaptive cross section (H="+H + ",W="+W +",Kh="+Kh+")");
            TestOptions.getInstance().logger.info("                                 MinOverHead 0, HoptTile=" + H + ", WoptTile=" + W);
            return new Quintuple<Integer, Integer, Integer, Integer, Integer>(0, H, W, 0, 0);
        }
        Quintuple<Integer, Integer, Integer, Integer, Integer> ans =
                OptHWtileMinZp(H, W, Kh, Kw, StrideH, StrideW, 1, NoChannelConstrain, 0, doCs, isPP);
        return ans;
    }


    /**
     * Same two-pass scheme as getParamTileBreakConv over OptHWtileMinOverheadDW, but with no
     * assertion, so a fully penalized search result is returned as it is.
     */
    public static Sixtuple<Integer, Integer, Integer, Integer, Integer, Integer> getParamTileBreakGr(int kH,
                                                                                                      int kW,
                                                                                                      int sH,
                                                                                                      int sW,
                                                                                                      int h,
                                                                                                      int w, boolean isPP){
        int tH=0, tW=0, nofTilesH=0, nofTilesW=0, lastTileH=0, lastTileW=0;
        boolean doCs = true;
        for (int i = 0; i<2; i++){
            Quintuple<Integer, Integer, Integer, Integer, Integer> quintuple =
                    OptHWtileMinOverheadDW(h, w, kH, kW, sH, sW, doCs, isPP);
            tH = quintuple.getSecond();
            tW = quintuple.getThird();
            int nSh  = quintuple.getForth();
            int nSw = quintuple.getFifth();
            Tuple2<Integer, Integer> tupleNofTiles  = getNofTiles(kH, kW, sH, sW, h, w, tH, tW, nSh, nSw);
            nofTilesH = tupleNofTiles.first;
            nofTilesW = tupleNofTiles.second;
            lastTileH = h - (nofTilesH - 1) * (tH - (kH - sH + nSh));
            lastTileW = w - (nofTilesW - 1) * (tW - (kW - sW + nSw));
            // If there is no cross section, (meaning, tH = h or tW=w) do not call again
            if ((tW == w) || (tH == h)) {
                break;
            }
            doCs = false;
        }
        return new Sixtuple<Integer, Integer, Integer, Integer, Integer, Integer>(tH, tW, nofTilesH, nofTilesW, lastTileH, lastTileW);
    }


}
