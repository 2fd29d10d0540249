package services.globals;

/**
 * These options are used to set the optimization level in the Model.
 */
public class OptimizationLevel {
    /**
     * Value 3 sets both bits, so HwEntryConfig enables both flags. Value 1 enables only
     * maxNumOfProcessEn.
     */
    public static final int REALTIME_OPTIMIZED = 3;
    public static final int CONFIGURATION_OPTIMIZED = 1;

    public static int getDefaultOptLevel() {
        return REALTIME_OPTIMIZED;
    }
}
