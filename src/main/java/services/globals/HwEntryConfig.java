/*
 * Holds two hardware enable flags and converts them to and from an integer level, where bit 0 is
 * maxNumOfProcessEn and bit 1 is pipeMemEnable.
 */
package services.globals;

/**
 * This class holds the hardware entry configuration.
 */
public class HwEntryConfig {
    public boolean maxNumOfProcessEn;
    public boolean pipeMemEnable;

    private final int maxNumOfProcessEnBitOffset = 0; // field 1 bit
    private final int pipeEnBitOffset = 1;            // field 1 bit

    public HwEntryConfig(boolean maxNumOfProcessEn, boolean pipeMemEnable) {
        this.maxNumOfProcessEn = maxNumOfProcessEn;
        this.pipeMemEnable = pipeMemEnable;
    }
    public HwEntryConfig(int optLevel) {
        convertOptLevelArgToHwConfig(optLevel);
    }

    /**
     * These defaults correspond to level 1.
     */
    public HwEntryConfig() {
        maxNumOfProcessEn = true;
        pipeMemEnable = false;
    }

    private void convertOptLevelArgToHwConfig(int optimizationLevel) {
        // Only bits 0 and 1 are read, so higher bits are dropped: 6 sets only pipeMemEnable, and
        // getOptLevel then returns 2.
        maxNumOfProcessEn = ((optimizationLevel & 1) != 0);
        pipeMemEnable = ((optimizationLevel & 2) != 0);
   }

    public int getOptLevel() {

        int maxNumOfProcessEnBit = maxNumOfProcessEn ? 1 : 0;
        int pipeMemEnableBit = pipeMemEnable ? 1 : 0;

        // Packs the flags at the same bit positions that convertOptLevelArgToHwConfig reads, so
        // level 3 round-trips to both flags true.
        int optLevel = (maxNumOfProcessEnBit << maxNumOfProcessEnBitOffset) | (pipeMemEnableBit << pipeEnBitOffset);

        return optLevel;
    }
}
