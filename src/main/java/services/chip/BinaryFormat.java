/*
 * Enumerates two binary number encodings, two's complement and offset binary, for callers to
 * choose between.
 */
package services.chip;

public enum BinaryFormat {
    TwosComplement,
    OffsetBinary
}
