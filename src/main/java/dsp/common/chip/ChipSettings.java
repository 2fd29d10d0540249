package dsp.common.chip;

/**
 * The sizes of the chosen chip (ChipManager.SetChipSettings), read by the converter as static
 * fields. Memory sizes are in 32-byte vectors unless the name says bytes; an L1 bank holds
 * NOF_INSTANCES instances of INSTANCE_VEC_SIZE vectors. Until a chip is chosen, CARACAL's sizes
 * hold.
 */
public class ChipSettings {
    private static final ChipSettings instance = new ChipSettings();

    public static int L2_BYTE_SIZE;
    public static int L2_NOF_INSTANCES;
    public static int L2_VEC_SIZE;

    public static int L1_DSPC_IFMAP_NOF_INSTANCES;
    public static int L1_DSPC_IFMAP_INSTANCE_VEC_SIZE;
    public static int L1_DSPC_SIZE;
    public static int L1_DSPC_PSUM_NOF_INSTANCES;
    public static int L1_DSPC_PSUM_INSTANCE_VEC_SIZE;
    public static int L1_DSPC_PSUM_SIZE;
    public static int L1_DSPA_IFMAP_NOF_INSTANCES;
    public static int L1_DSPA_IFMAP_INSTANCE_VEC_SIZE;
    public static int L1_DSPA_SIZE;

    /**
     * Processes that run in parallel; MAX_NUM_OF_PROCESS when the hardware entry config enables
     * the maximum, else one.
     */
    public static int NUM_OF_PROCESS;
    public static int MAX_NUM_OF_PROCESS;
    public static boolean PIPE_EN = false;

    /**
     * Limits of a copy: dims, dim sizes (with and without padding), memory increment and total
     * size in vectors.
     */
    public static final int COPY_MAX_NUM_OF_DIMS_PADDING = 4;
    public static final int COPY_MAX_NUM_OF_DIMS_NO_PADDING = 5;
    public static final int COPY_MAX_DIM_SIZE_PADDING = 4095;
    public static final int COPY_MAX_DIM_SIZE_NO_PADDING = 32767;
    public static final int COPY_MAX_INC_SIZE = 32767;
    public static final int COPY_MAX_TOTAL_SIZE = 65535;

    static {
        setChip(HwDescName.CARACAL);
    }

    public static ChipSettings getInstance() {
        return instance;
    }

    public void setL2ByteSize(int l2ByteSize) {
        L2_BYTE_SIZE = l2ByteSize;
        L2_VEC_SIZE = l2ByteSize / 32;
    }

    static void setChip(HwDescName chipName) {
        int l2ByteSize = chipName == HwDescName.CARACAL ? 4 * 1024 * 1024 : 8 * 1024 * 1024;
        L2_NOF_INSTANCES = 1;
        instance.setL2ByteSize(l2ByteSize);

        L1_DSPC_IFMAP_NOF_INSTANCES = 8;
        L1_DSPC_IFMAP_INSTANCE_VEC_SIZE = 1024;
        L1_DSPC_PSUM_NOF_INSTANCES = 8;
        L1_DSPC_PSUM_INSTANCE_VEC_SIZE = 512;
        L1_DSPA_IFMAP_NOF_INSTANCES = 8;
        L1_DSPA_IFMAP_INSTANCE_VEC_SIZE = 1024;
        L1_DSPC_SIZE = L1_DSPC_IFMAP_NOF_INSTANCES * L1_DSPC_IFMAP_INSTANCE_VEC_SIZE;
        L1_DSPC_PSUM_SIZE = L1_DSPC_PSUM_NOF_INSTANCES * L1_DSPC_PSUM_INSTANCE_VEC_SIZE;
        L1_DSPA_SIZE = L1_DSPA_IFMAP_NOF_INSTANCES * L1_DSPA_IFMAP_INSTANCE_VEC_SIZE;

        MAX_NUM_OF_PROCESS = 4;
        NUM_OF_PROCESS = MAX_NUM_OF_PROCESS;
    }
}
