package dsp.common.chip;

/**
 * The chip that the logic model names, and the settings that follow from it and from the
 * hardware entry config.
 */
public class ChipManager {
    public static HwDescName chipName = HwDescName.UNDEFINED;

    public static void SetChipSettings(HwDescName hwDescName) {
        chipName = hwDescName;
        ChipSettings.setChip(hwDescName);
    }

    public static void SetPipeEn(boolean pipeEn) {
        ChipSettings.PIPE_EN = pipeEn;
    }

    public static void EnableMaxOfProcess(boolean enable) {
        ChipSettings.NUM_OF_PROCESS = enable ? ChipSettings.MAX_NUM_OF_PROCESS : 1;
    }
}
