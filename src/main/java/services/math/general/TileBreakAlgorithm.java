package services.math.general;

import evsaTec.advisors.common.Provider;

import converter.stages.fln.convqrq.DilatedConvConvert;

import dsp.common.TestOptions;
import dsp.common.chip.ChipSettings;
import dsp.common.enums.FlnType;

import java.util.ArrayList;

import services.conv.ConvRoutineParams;

public class TileBreakAlgorithm
{
	/* ***MAX_LAST_TILE_LENGTH representing the difference between the last tile size and the expected equal tile size.
	 * The initialization of each tile will start from kW/kH (we know it works. This number is added to kW/kH to find the
	 * maximum tile size range to search. */
	private static final int MAX_H_LAST_TILE_LENGTH     = 10;
	private static final int MAX_W_LAST_TILE_LENGTH     = 10;
	/* ***MAX_M representing the maximum value for the coefficient of sH/sW which is added to find cross section length, by
	 * default m will initialize at max(kW-sW,0)/sW (m is lower boundary which we know it works). */
	private static final int MAX_M                       = 0;

	/* *** toggle whether the result tile break will be printed at the end ***  */
	private static final boolean printResult             = true;

	/* ***search boundaries based on the constraint ***  */
	private static int maxLastTileLengthH;
	private static int maxLastTileLengthW;


	/**
	 * Checks the input tile area, the output point count and per-type side limits.
	 */
	private static boolean checkHWMemoryConstraints(int tH, int tW, int kH, int kW, int dilation, int maxInTileSize, int maxOutTileSize, int sHout, int sWout, FlnType flnType)
	{
		boolean constraint1 = (tH * tW <= maxInTileSize);
		int tH_out = 1 + (tH - kH) / sHout;
		int tW_out = 1 + (tW - kW) / sWout;
		boolean isPoolingFln = flnType.equals(FlnType.AvgPool) || flnType.equals(FlnType.MaxPooling);
		// A dilation-optimized case widens each output row by the returned count.
		if (!isPoolingFln && DilatedConvConvert.dilationOptimizationCase(kH, kW, dilation).first)
		{
			/* In dilation optimisation case the actual output of LlpCode2 (which includes zeros) is 1+kH_orig/d. */
			tW_out += DilatedConvConvert.dilationOptimizationCase(kH, kW, dilation).second;
		}
		boolean constraint2 = (tH_out * tW_out <= maxOutTileSize);
		boolean constraint3;
		if(flnType == FlnType.ConvQReluQ || flnType == FlnType.ConvOptQReluQ || flnType == FlnType.ConvGrQReluQ || flnType == FlnType.ConvDynQReluQ)
		{
			/* HW constraint - Not sure its supported in all cases -currently works for all cases so we can use it */
			constraint3 = (tH <= (64-1));
		}
		else if (flnType == FlnType.MaxPooling || flnType == FlnType.AvgPool)
		{
			 /* Pooling only works when transposed (copies with IFMAP as 2^12 instance size) */
			final int MAX_COPY_SIDE = (int)Math.pow(2,12);
			// Both sides must be strictly below 4096.
			constraint3 = (tH < MAX_COPY_SIDE && tW < MAX_COPY_SIDE);
		}
		else
		{
			constraint3 = true;
		}
		return (constraint1 && constraint2 && constraint3);
	}

	private static boolean checkTileConstraints(int tH, int tW, int nH, int nW, int tLastH, int tLastW, int csH, int csW, int sH, int sW, int h, int w)
	{
		// Each equal tile either spans the whole axis or advances a whole number of strides past
		// the overlap, so the next tile starts on the stride grid.
		boolean constraint1 = ((tH == h || Math.floorMod(tH - csH, sH) == 0) && (tW == w || Math.floorMod(tW - csW, sW) == 0));
		// The tile length at 149/150 comes from integer division, so the break is exact only when
		// this remainder is zero. For example, h=20, csH=2, tLastH=0 and nH=3 give 20+6-2=24,
		// which makes three tiles of 8 starting at 0, 6 and 12 that end exactly at 20.
		boolean constraint2 = ((Math.floorMod(h + nH * csH - Math.max(tLastH, csH), nH)) == 0) && ((Math.floorMod(w + nW * csW - Math.max(tLastW, csW), nW)) == 0);
		// The equal tile must be strictly longer than the last tile. A last tile of 0 means there
		// is no last tile, so any positive tile length passes.
		boolean constraint3 = (tH > tLastH && tW > tLastW);
		return (constraint1 && constraint2 && constraint3);
	}

	/**
	 * Keeps the tuples with the lowest weighted relative cost against a running best seeded by the
	 * first tuple. The input must be non-empty, and its first element is removed from it. Ties are
	 * kept in encounter order.
	 */
	private static ArrayList<TileBreakResultTuple> MinimumCriteria(ArrayList<TileBreakResultTuple> combinationsList, float alpha, float beta)
	{
		ArrayList<TileBreakResultTuple> newCombinationsList = new ArrayList<>();
		/* *** keeps best result so far, to use as criterion ***  */
		TileBreakResultTuple bestResult = combinationsList.get(0);
		combinationsList.remove(0);
		newCombinationsList.add(bestResult);
		/* *** update best scores ***  */
		float bestNumTiles = (float)((bestResult.getNumEqualTilesH() + Math.signum(bestResult.getLastTileH()))
				* (bestResult.getNumEqualTilesW() + Math.signum(bestResult.getLastTileW())));
		float bestNumConfigurations = bestNumTiles;
		// Overlap area. signum(tLastH-1) is -1 with no last tile, so nH equal tiles have nH-1
		// seams, and nH seams once a last tile of 2 or more is added. Each seam spans the other
		// axis in full: csH=2, nH=3, tLastH=0, tW=10, nW=2, tLastW=0, csW=0 give 2*20*2=80.
		float bestCS =  (float)((bestResult.getCrossSectionH() * (bestResult.getEqualTilesLengthW() * bestResult.getNumEqualTilesW() + bestResult.getLastTileW()) * (bestResult.getNumEqualTilesH() + Math.signum(bestResult.getLastTileH()-1)))
				+ (bestResult.getCrossSectionW() * (bestResult.getEqualTilesLengthH() * bestResult.getNumEqualTilesH() + bestResult.getLastTileH()) * (bestResult.getNumEqualTilesW() + Math.signum(bestResult.getLastTileW()-1))));
		/* *** for each tuple compare its cross section and number of tiles against the best so far ***  */
		for (TileBreakResultTuple tuple : combinationsList)
		{
			// A last tile adds one tile only when its length is nonzero: nH=3, tLastH=5, nW=2,
			// tLastW=0 give 4*2=8. This is at least 1, since nH and nW are at least 1.
			float numTiles                       = (float)((tuple.getNumEqualTilesH() + Math.signum(tuple.getLastTileH()))
					* (tuple.getNumEqualTilesW() + Math.signum(tuple.getLastTileW())));
			// This equals numTiles, so beta only adds weight to the tile count.
			float numConfigurations              = numTiles;
			// Same overlap area as bestCS.
			float CS                             = (float)((tuple.getCrossSectionH() * (tuple.getEqualTilesLengthW() * tuple.getNumEqualTilesW() + tuple.getLastTileW()) * (tuple.getNumEqualTilesH() + Math.signum(tuple.getLastTileH()-1)))
					+ (tuple.getCrossSectionW() * (tuple.getEqualTilesLengthH() * tuple.getNumEqualTilesH() + tuple.getLastTileH()) * (tuple.getNumEqualTilesW() +  Math.signum(tuple.getLastTileW()-1))));
			/* *** definiton of delta in mults ***  */
			float deltaNumTiles                  = (numTiles - bestNumTiles) / bestNumTiles;
			float deltaNumConfigurations         = (numConfigurations - bestNumConfigurations) / bestNumConfigurations;
			// When the best has zero overlap, overlap is ignored and only the tile counts decide.
			float deltaCS                        = (bestCS == 0) ? 0 : (CS - bestCS) / bestCS;
			/* *** weighted average delta in mults, with weights alpha, beta and gamma  ***  */
			float weightedAverage                = alpha * deltaNumTiles + beta * deltaNumConfigurations + (1 - alpha - beta) * deltaCS;
			// A strictly better tuple replaces all kept tuples and becomes the benchmark.
			if (weightedAverage < 0)
			{
				newCombinationsList.clear();
				newCombinationsList.add(tuple);
				/* *** if current best, set to be the new benchmark  ***  */
				bestNumTiles = numTiles;
				bestNumConfigurations = numConfigurations;
				bestCS = CS;
			}
			else if (weightedAverage == 0)
			{
				newCombinationsList.add(tuple);
			}
		}
		return newCombinationsList;
	}

	private static ArrayList<TileBreakResultTuple> findAllCombinations(int h, int w, int kH, int kW, int sH, int sW, int dilation, int maxInTileSize, int maxOutTileSize, int sHout, int sWout, FlnType flnType)
	{
		/* *** main list to apply constraints on later ***  */
		ArrayList<TileBreakResultTuple> combinationsList = new ArrayList<>();
		/* *** set search bounders for last tile size ***  */
		int tLastH_max = Math.min(maxLastTileLengthH, h-1);
		int tLastW_max = Math.min(maxLastTileLengthW, w-1);
		for (int mH = 0; mH <= MAX_M; mH++) {
			for (int mW = 0; mW <= MAX_M; mW++) {
				/* *** set search bounders for cross section size ***  */
				int csH = Math.max(0, kH - sH) + mH * sH;
				int csW = Math.max(0, kW - sW) + mW * sW;
				/* *** search bounders on equal tile size,
				 * tH_min is a value that we know works so we can start search from there ***  */
				int tH_min = Math.max(kH, csH + 1);
				int tW_min = Math.max(kW, csW + 1);
				int tH_max = Math.max(h, tH_min);
				int tW_max = Math.max(w, tW_min);
				// The last tile length is either 0 (no last tile) or starts at csH+1, so a last
				// tile, when present, is always longer than the overlap.
				for (int tLastH = 0; tLastH <= tLastH_max; tLastH = (tLastH == 0 ? csH + 1 : tLastH + 1))
				{
					for (int tLastW = 0; tLastW <= tLastW_max; tLastW = (tLastW == 0 ? csW + 1 : tLastW + 1))
					{
						// The fewest tiles come from the longest tile, and the most from the
						// shortest tile plus one. For example, h=20, csH=2, tLastH=0 and tH_min=3
						// let nH run from 1 to 19.
						int nH_min = Math.max(1, (h - Math.max(tLastH, csH)) / (tH_max - csH + 1));
						int nH_max = Math.max(nH_min, (h - Math.max(tLastH, csH)) / (tH_min - csH) + 1);
						for (int nH = nH_min; nH <= nH_max; nH++)
						{
							int nW_min = Math.max(1, (w - Math.max(tLastW, csW)) / (tW_max - csW + 1));
							int nW_max = Math.max(nW_min, (w - Math.max(tLastW, csW)) / (tW_min - csW) + 1);
							for (int nW = nW_min; nW <= nW_max; nW++)
							{
								/* *** compute tile size, using given dimensions, number of tiles, last tile size and cross section length ***  */
								int tH = (h + nH * csH - Math.max(tLastH, csH)) / nH;
								int tW = (w + nW * csW - Math.max(tLastW, csW)) / nW;
								/* *** add to list if it passes basic validation tests of tile size ***  */
								if(checkTileConstraints(tH, tW, nH, nW, tLastH, tLastW, csH, csW, sH, sW, h, w))
									if(checkHWMemoryConstraints(tH, tW, kH, kW, dilation, maxInTileSize, maxOutTileSize, sHout, sWout, flnType))
										combinationsList.add(new TileBreakResultTuple(tH, tW, nH, nW, csH, csW, tLastH, tLastW));
							}
						}
					}
				}
			}
		}
		return combinationsList;
	}

	/**
	 * Only the equal tile length is tested, not the last tile. NoConstraint returns the input list
	 * itself.
	 */
	private static ArrayList<TileBreakResultTuple> filterMode(ArrayList<TileBreakResultTuple> combinationsList, TileBreakConstraintEnum constraint, int h, int w, int kH, int kW, int sH, int sW)
	{
		if (constraint == TileBreakConstraintEnum.NoConstraint)
		{
			return combinationsList;
		}
		int Hout                                 = ((h-kH)/sH) + 1;
		int Wout                                 = ((w-kW)/sW) + 1;
		ArrayList<TileBreakResultTuple> newCombinationsList = new ArrayList<>();
		for (TileBreakResultTuple tuple : combinationsList)
		{
			int tH = tuple.getEqualTilesLengthH();
			int tW = tuple.getEqualTilesLengthW();
			/* Number of output lines */
			int tHout = ((tH-kH)/sH) + 1;
			/* Number of output points */
			int tWout = ((tW-kW)/sW) + 1;

			boolean condition1 = (constraint == TileBreakConstraintEnum.NoBreakH && tH == h);
			boolean condition2 = (constraint == TileBreakConstraintEnum.NoBreakW && tW == w);
			// The output rows must be a multiple of 32: kH=3,sH=1,tH=34 gives 32. When the whole
			// output has fewer than 32 rows, only an unbroken H passes.
			boolean condition3 = (constraint == TileBreakConstraintEnum.OutHtileModulo32) && ((tHout % 32 == 0) || ((Hout < 32) && (tH == h)));
			boolean condition4 = (constraint == TileBreakConstraintEnum.OutWtileModulo32) && ((tWout % 32 == 0) || ((Wout < 32) && (tW == w)));

			/* *** if passes the requested constraint then add to the new list ***  */
			if (condition1 || condition2 || condition3 || condition4)
			{
				newCombinationsList.add(tuple);
			}
		}
		/* *** return the new list ***  */
		return newCombinationsList;
	}

	public static TileBreakResultTuple getTileBreak(
			int h, int w, int kH, int kW, int sH, int sW, int dilation, int maxInTileSize, int maxOutTileSize, int sHout, int sWout,
			FlnType flnType, TileBreakConstraintEnum constraint, float alpha, float beta, boolean returnExceptionIfNoTileFound)
	{
		// These assertions run only with -ea enabled.
		assert (constraint.getValue() <= TileBreakConstraintEnum.values().length && alpha <= 1 && beta <= 1);

		/* *** in addition to kW, hKerPadding and kW and sW input constraints ***  */
		/* *** In this case input should be padded such that Win- is multiple of sW */
		if(constraint == TileBreakConstraintEnum.NoBreakH)
		{
			assert (w >= kW): "Error: w should be no less than kH";
			assert (w - kW) % sW == 0 : "Error: expected w to be padded to the correct size!";
		}
		else if (constraint == TileBreakConstraintEnum.NoBreakW)
		{
			assert (h >= kH): "Error: h should be no less than kH";
			assert (h - kH) % sH == 0 : "Error: expected h to be padded to the correct size!";
		}
		else
		{
			assert ((h >= kH) && (w >= kW)):"Error: h,w should be no less than kH,kW respectively";
			assert (h - kH) % sH == 0 : "Error: expected h to be padded to the correct size!";
			assert (w - kW) % sW == 0 : "Error: expected w to be padded to the correct size!";
		}
		/* *** update last tile length boundaries ***  */
		maxLastTileLengthH = (constraint == TileBreakConstraintEnum.OutHtileModulo32) ? 31 * sH + kH - 1 : Math.min(kH+MAX_H_LAST_TILE_LENGTH, h/2);
		maxLastTileLengthW = (constraint == TileBreakConstraintEnum.OutWtileModulo32) ? 31 * sW + kW - 1 : Math.min(kW+MAX_W_LAST_TILE_LENGTH, w/2);

		/* *** list of all possible tile break possibilities ***  */
		ArrayList<TileBreakResultTuple> combinationsList = findAllCombinations(h, w, kH, kW, sH, sW, dilation, maxInTileSize, maxOutTileSize, sHout, sWout, flnType);
		/* *** list of all possible tile break possibilities (filtered for mode  )***  */
		ArrayList<TileBreakResultTuple> resultList = filterMode(combinationsList, constraint, h, w, kH, kW, sH, sW);

		// With no candidate, this throws or returns null, as the caller chooses.
		if (resultList.size() == 0)
		{
			if (returnExceptionIfNoTileFound)
			{
				throw new IllegalStateException("Can't find a valid tile break for input: H=" + h + " ,W="+w +" ,kH="+kH+" ,kW="+kW+" ,sH="+sH+" ,sW="+sW+" ,constraint="+constraint.getValue());
			}
			else
			{
				return null;
			}
		}

		/* *** compute minimal criteria of weighted average ***  */
		resultList = MinimumCriteria(resultList, alpha, beta);
		/* *** return first option in result list and print it ***  */
		TileBreakResultTuple tileBreakResult = resultList.get(0);

		if (printResult) {
			TestOptions.getInstance().logger.debug("Tile Break input: H="+h+" ,W="+w+" ,kH="+kH+" ,kW="+kW+" ,sH="+sH+" ,sW="+sW+" ,constraint="+constraint.getValue());
			TestOptions.getInstance().logger.debug("Tile Break output: tH=" + (tileBreakResult.getEqualTilesLengthH()) + " ,tW=" + (tileBreakResult.getEqualTilesLengthW()) + " ,nH=" + (tileBreakResult.getNumEqualTilesH()) + " ,nW=" + (tileBreakResult.getNumEqualTilesW()) + " ,csH=" + (tileBreakResult.getCrossSectionH()) + " ,csW=" + (tileBreakResult.getCrossSectionW()) + " ,tLastH=" + (tileBreakResult.getLastTileH()) + ", tLastW=" + (tileBreakResult.getLastTileW()));
			float numTiles                       = (float)((tileBreakResult.getNumEqualTilesH() + Math.signum(tileBreakResult.getLastTileH()))
					* (tileBreakResult.getNumEqualTilesW() + Math.signum(tileBreakResult.getLastTileW())));
			// Counts distinct tile shapes: the equal tile, plus one each for an H last tile, a W
			// last tile and their corner. Both last tiles present give 4.
			float numConfigurations              = (float)((1 + Math.signum(tileBreakResult.getLastTileH())
					+ Math.signum(tileBreakResult.getLastTileW())) + Math.signum(tileBreakResult.getLastTileW() * tileBreakResult.getLastTileH()));
			float cs                             = (float)((tileBreakResult.getCrossSectionH() * (tileBreakResult.getEqualTilesLengthW() * tileBreakResult.getNumEqualTilesW() + tileBreakResult.getLastTileW()) * (tileBreakResult.getNumEqualTilesH() + Math.signum(tileBreakResult.getLastTileH()-1)))
					+ (tileBreakResult.getCrossSectionW() * (tileBreakResult.getEqualTilesLengthH() * tileBreakResult.getNumEqualTilesH() + tileBreakResult.getLastTileH()) * (tileBreakResult.getNumEqualTilesW() +  Math.signum(tileBreakResult.getLastTileW()-1))));
			TestOptions.getInstance().logger.debug("Tile Break quality: Num tiles = "+(int)numTiles+" ,Num types of tiles = "+(int)numConfigurations+" ,cross section = "+(int)cs);
		}

		return tileBreakResult;

	}

	/**
	 * Derives the input and output tile budgets per FLN type, then searches. Convolutions count
	 * output with stride 1; pooling uses sH/sW.
	 */
	public static TileBreakResultTuple getL1TileBreak(int h, int w, int kH, int kW, int sH, int sW, int dilation, int Cgrp, int Ochs,
	                                                  FlnType flnType, TileBreakConstraintEnum constraint, float alpha, float beta, int ppFactor, boolean isLut, boolean matrixMulWithPsum,
	                                                  int numOfl1DspcAllocCh, int coeffSimd, boolean returnExceptionIfNoTileFound, ConvRoutineParams convRoutineParams,
													  int coeffNbits)
	{
		final int inSIMD = 32;
		final int outSIMD = 8;
		int sHout = 1;
		int sWout = 1;
		int l1_dspa_lut_vec_size = isLut ? 16 : 0;
		// Rounds up: Ochs=20 gives 3 vectors of 8. Co is capped at 32.
		int ochVecs = (int)Math.ceil((double)Ochs / outSIMD);
		int Co = Math.min(inSIMD, Ochs);

		int maxInTileSize, maxOutTileSize;
		switch (flnType)
		{
			case ConvQReluQ:
			{
				// Rounds the allocated channels up to a whole number of DSPC IFMAP instances, then
				// scales by the 32-lane input SIMD.
				int Ci = ChipSettings.L1_DSPC_IFMAP_NOF_INSTANCES * (int) Math.ceil((float)numOfl1DspcAllocCh / ChipSettings.L1_DSPC_IFMAP_NOF_INSTANCES) * inSIMD;
				int convOutputInstanceSize = getMaxTileSizeConsideringPsum(flnType, kH, kW, Cgrp, ochVecs, matrixMulWithPsum, convRoutineParams, coeffNbits);
				int maxInTensorSize = ChipSettings.L1_DSPC_SIZE * inSIMD;
				int maxOutTensorSize = ChipSettings.L1_DSPA_IFMAP_NOF_INSTANCES / 2 * convOutputInstanceSize * outSIMD; // consider convOutputInstanceSize into tile break search as instance sizes is determined in advance
				maxInTileSize = Math.min(maxInTensorSize / Ci, ChipSettings.L1_DSPC_IFMAP_INSTANCE_VEC_SIZE);
				// The maximum output is limited by the instance size / Output size. The instance size is also subtracted by the LUT size
				maxOutTileSize = Math.min(maxOutTensorSize / Co, convOutputInstanceSize - l1_dspa_lut_vec_size);
				break;
			}
			case ConvGrQReluQ:
			{
				int Ci = inSIMD;
				int convOutputInstanceSize = getMaxTileSizeConsideringPsum(flnType, kH, kW, Cgrp, ochVecs, false, convRoutineParams, coeffNbits);
				int maxInTensorSize = ChipSettings.L1_DSPC_IFMAP_INSTANCE_VEC_SIZE * inSIMD;
				int maxOutTensorSize = ChipSettings.L1_DSPA_IFMAP_NOF_INSTANCES / 2 * convOutputInstanceSize * outSIMD; // consider convOutputInstanceSize into tile break search as instance sizes is determined in advance
				// In case of depthwise, the instance size can hold several tiles (ppFactor) if they can fit a distance of at least one tensor width apart.
				// TODO: check in advance that a dw conv can generate such tiles, if not, tile by 2/1 to fit in the L1_DSPC_IFMAP_INSTANCE_VEC_SIZE limitation
				int maxInTilesInInstance = ppFactor;
				// Here maxInTensorSize/Ci equals the instance vector size, so the input budget is
				// one instance times ppFactor.
				maxInTileSize = Math.min(maxInTensorSize / Ci, ChipSettings.L1_DSPC_IFMAP_INSTANCE_VEC_SIZE) *  (maxInTilesInInstance);
				maxOutTileSize = Math.min(maxOutTensorSize / Co, ChipSettings.L1_DSPA_IFMAP_INSTANCE_VEC_SIZE - l1_dspa_lut_vec_size);
				break;
			}
			case ConvOptQReluQ:
			{
				int Ci = inSIMD;
				int convOutputInstanceSize = ChipSettings.L1_DSPA_IFMAP_INSTANCE_VEC_SIZE;
				if (kH > 3 && kW > 3) // The psum buffer size is reduced only when both kernel dimensions are bigger than 3
				{
					convOutputInstanceSize = getMaxTileSizeConsideringPsum(flnType, kH, kW, Ci, ochVecs, false, convRoutineParams, coeffNbits);
				}
				int maxInTensorSize = ChipSettings.L1_DSPC_SIZE * inSIMD;
				int maxOutTensorSize = ChipSettings.L1_DSPA_IFMAP_NOF_INSTANCES / 2 * convOutputInstanceSize * outSIMD; // consider convOutputInstanceSize into tile break search as instance sizes is determined in advance
                boolean copyCoeff = Provider.converterProvider.getConvQReluQAdvisor().copyCoeff();
                if (copyCoeff) {
                    int numOfConvCoeffOchElements = convRoutineParams.getOchs8() * outSIMD;
                    int coeffSize = (numOfConvCoeffOchElements * convRoutineParams.getkH() * convRoutineParams.getkW() * convRoutineParams.getIchs32() * coeffSimd);
                    // allocated twice to enable doubly buffered pipeline
                    int pingPongAllocFactgor = 2;
                    // If both coefficient copies exceed the budget, maxInTileSize drops to zero or
                    // below and no tile passes the input-size check.
                    maxInTensorSize -= pingPongAllocFactgor * coeffSize;
                }
				int simd_factor = 1;
				if (constraint == TileBreakConstraintEnum.NoBreakW)
				{
				    simd_factor = inSIMD;
				}
				// Under NoBreakW the budget is divided by the 32-lane SIMD.
				maxInTileSize =  (maxInTensorSize / Ci) * ppFactor / (simd_factor);
				// The maximum output is limited by the instance size / Output size. The instance size is also subtracted by the LUT size
				maxOutTileSize = Math.min(maxOutTensorSize / Co, ChipSettings.L1_DSPA_IFMAP_INSTANCE_VEC_SIZE - l1_dspa_lut_vec_size);
				break;
			}
			case MaxPooling:
			case AvgPool:
			{
				sHout = sH;
				sWout = sW;
				/*
					* Pooling is different from other layers in 2 ways.
					* 1. It is not constrained by the psum
					* 2. It is limited by the L2 vector size times the input SIMD.
					* 	 So the output size must be taken into consideration.
					 */
				maxInTileSize = ChipSettings.L2_VEC_SIZE * inSIMD;
				/* There is a 16 bit divisor if we use PsumPooling (for pooling with large kernel) */
				maxOutTileSize = (int)(  Math.pow(2,16) - 1  ) / (kH * kW);
				break;
			}
			default: // in case the requested FLN type isn't handled above, the result might not fit it.
			{
				/*
				For generalization and robustness, every other fln type is handled by applying the standard ConvQReluQ search */
				return getL1TileBreak(h, w, kH, kW, sH, sW, dilation, Cgrp, Ochs, FlnType.ConvQReluQ, constraint, alpha, beta, sH*sW, false, matrixMulWithPsum, numOfl1DspcAllocCh, coeffSimd, returnExceptionIfNoTileFound,convRoutineParams, coeffNbits);
			}
		}
		return getTileBreak(h, w, kH, kW, sH, sW, dilation, maxInTileSize, maxOutTileSize, sHout, sWout, flnType, constraint, alpha, beta, returnExceptionIfNoTileFound);
	}

	public static TileBreakResultTuple getL1TileBreak(int h, int w, int kH, int kW, int sH, int sW, int dilation, int Cgrp, int Ochs, FlnType flnType, TileBreakConstraintEnum constraint, float alpha, float beta, boolean isLut, boolean matrixMulWithPsum,
													  int numOfl1DspcAllocCh, int coeffSimd, boolean returnExceptionIfNoTileFound, ConvRoutineParams convRoutineParams,
													  int coeffNbits)
	{
		// ppFactor defaults to sH*sW.
		return getL1TileBreak(h, w, kH, kW, sH, sW, dilation, Cgrp, Ochs, flnType, constraint, alpha, beta, sH * sW, isLut, matrixMulWithPsum, numOfl1DspcAllocCh, coeffSimd, returnExceptionIfNoTileFound, convRoutineParams, coeffNbits);
	}

	public static TileBreakResultTuple getL1TileBreak(int h, int w, int kH, int kW, int sH, int sW, int dilation, int Cgrp, int Ochs,
	                                                  FlnType flnType, TileBreakConstraintEnum constraint, float alpha, float beta, boolean isLut, boolean matrixMulWithPsum, int numOfl1DspcAllocCh,
													  int coeffNbits)
	{
		// Passes a null ConvRoutineParams and coeffSimd 32, so this suits only types whose branch
		// never reads those params, such as ConvGrQReluQ and pooling.
		return getL1TileBreak(h, w, kH, kW, sH, sW, dilation, Cgrp, Ochs, flnType, constraint, alpha, beta, sH * sW, isLut, matrixMulWithPsum, numOfl1DspcAllocCh, 32, true, null, coeffNbits);
	}

	public static TileBreakResultTuple getL1TileBreak(int h, int w, int kH, int kW, int sH, int sW, int dilation, int Cgrp, int Ochs, FlnType flnType, TileBreakConstraintEnum constraint, float alpha, float beta, boolean isLut, boolean matrixMulWithPsum,
													  int numOfl1DspcAllocCh, ConvRoutineParams convRoutineParams, int coeffNbits)
	{
		return getL1TileBreak(h, w, kH, kW, sH, sW, dilation, Cgrp, Ochs, flnType, constraint, alpha, beta, sH * sW, isLut, matrixMulWithPsum, numOfl1DspcAllocCh, 32, true, convRoutineParams,coeffNbits);
	}

	/**
	 * Returns the psum instance size, minus one vector per output-channel vector for biases when
	 * the psum buffer is used.
	 */
	private static int getMaxTileSizeConsideringPsum(FlnType flnType, int kh, int kw, int inChVecs, int outChVecs, boolean matrixMulWithPsum,
													 ConvRoutineParams convRoutineParams, int coeffNbits)
	{
		int maxTileSize = ChipSettings.L1_DSPC_PSUM_INSTANCE_VEC_SIZE;
		boolean usingPsumBuffer = false;
		// When the psum buffer is used, the bias vectors are taken out of the tile size
		int biasVecsSize = outChVecs;
		if (flnType.equals(FlnType.ConvGrQReluQ))
		{
			// Depthwise kernels of 6 or less skip the psum buffer, so nothing is subtracted.
			biasVecsSize = 0;
			// In depthwise convolutions, we use the psum buffer only in case the kernel size
			// is at least 7 in either dimension.
			if (kh > 6 || kw > 6)
			{
				biasVecsSize = outChVecs;
				usingPsumBuffer = true;
			}
		}
		else if (flnType.equals(FlnType.ConvGrOptQReluQ))
		{
			usingPsumBuffer = false;
		}
		else if (flnType.equals(FlnType.ConvOptQReluQ))
		{
			boolean bigKernelUsingPsum = false;
			if (kh > convRoutineParams.getkH() || kw > convRoutineParams.getkW())
			{
				bigKernelUsingPsum = true;
			}
			usingPsumBuffer = bigKernelUsingPsum;
		}
		else
		{
			// Reads convRoutineParams, which must be non-null. The psum buffer is used when the
			// routine holds fewer 32-channel input vectors than needed, the kernel exceeds the
			// routine's, or matrixMulWithPsum is set.
			boolean inputChannelsUsingPsum = !(convRoutineParams.getIchs32() >= inChVecs);// ICHS is divide by 32
			boolean bigKernelUsingPsum = (kh > convRoutineParams.getkH() || kw > convRoutineParams.getkW());
			usingPsumBuffer = (bigKernelUsingPsum || inputChannelsUsingPsum || matrixMulWithPsum);
		}

		if (usingPsumBuffer)
		{
			maxTileSize -= biasVecsSize;
		}
		return maxTileSize;
	}

}
