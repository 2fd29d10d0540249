/*
 * Chip names; setChip gives CARACAL a 4 MiB L2 and every other name 8 MiB.
 */
package dsp.common.chip;

public enum HwDescName {
    CARACAL,
    TIGER,
    LYNX,
    UNDEFINED
}
