package dsp.common.enums;

/**
 * Task-descriptor box types; each name is the node type (class simple name) of its box.
 */
public enum EtdType {
    StartTdb,
    EndTdb,
    DataHolderTdb,
    AttachTdb,
    AppendTdb,
    ConstTdb,
    ConstGeneratorL1Tdb,
    ConstGeneratorL2Tdb,
    PlaceHolderTdb,
    ReshapeTdb,
    SliceTdb,
    SplitDimTdb,
    UniteDimTdb,
    CopyTdb,
    CopyMaskTdb,
    CopyZpTdb
}
