/*
 * Works out, once in the constructor, how many phases a kernel is split into along each axis, how
 * much padding each kernel dimension gets and the resulting per-phase kernel size. The getters
 * only read these stored results.
 */
package services.conv;

import network.parser.general.Services;

public class OptConvParams {
	private int nofPhasesH;
	private int nofPhasesW;
	private int kHPolyPhase;
	private int kWPolyPhase;
	private int padKw;
	private int padKh;
	 
	public OptConvParams(int origKh, int origKw, int origSh, int origSw, int nofBits) {
		
		// Two phases only when the stride is exactly 2 and nofBits is exactly 8; any other
		// combination gives 1, so stride 2 with 4 bits gives 1.
		nofPhasesH = origSh == 2 && nofBits == 8 ? origSh : 1;
		nofPhasesW = origSw == 2 && nofBits == 8? origSw : 1;
		// Kernels larger than 3 are padded against 2 even with one phase, and then the per-phase
		// size below equals the whole padded kernel.
		int kHDivisor = origKh > 3 ? 2 : nofPhasesH;
		int kwDivisor = origKw > 3 ? 2 : nofPhasesW;
		padKh = Services.getPadRequired(origKh, kHDivisor);
		padKw = Services.getPadRequired(origKw, kwDivisor);
		int kHOrigZp = origKh + padKh;
		int kWOrigZp = origKw + padKw;
		
		// Integer division truncates, so the result is exact only when the padded kernel is a
		// multiple of the phase count.
		kHPolyPhase = kHOrigZp / nofPhasesH;
		kWPolyPhase = kWOrigZp / nofPhasesW;
	}

	public int getNofPhasesH() {
		return nofPhasesH;
	}

	public int getNofPhasesW() {
		return nofPhasesW;
	}

	public int getkHPolyPhase() {
		return kHPolyPhase;
	}

	public int getkWPolyPhase() {
		return kWPolyPhase;
	}

	public int getPadKw() {
		return padKw;
	}

	public int getPadKh() {
		return padKh;
	}
	 

}
