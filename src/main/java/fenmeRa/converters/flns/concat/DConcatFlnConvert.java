/*
 * Defines the concat conversion pipeline. preProcessConvert chains four stages, each taking the
 * previous stage's graph: FlnBox to ConcatSizeConstrainsBox, reshape for many dims, slicing of big
 * dims, and slicing for max total size. perProcessConvert then lowers the concat boxes to copy,
 * attach and mask boxes and converts any mask boxes. setSbPerProcessType names
 * ConcatSizeConstrainsBox as the type handled per process.
 */
package fenmeRa.converters.flns.concat;

import converter.stages.boxes.general.DMaskSubTensorConvert;
import converter.stages.newconverter.FlnConverter3;
import converter.stages.sb.blocks.ConcatSizeConstrainsBox;

import dsp.etdmodel.newboxes.boxes.MaskSubTensorBox;

import services.graph.basic.NodeGraph;

public class DConcatFlnConvert extends FlnConverter3 {

    public DConcatFlnConvert() {
        super("ConcatFln", true);
    }


    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        // The dummy stage has to run first, because the later stages act only on the
        // ConcatSizeConstrainsBox nodes it creates.
        NodeGraph afterdummyConvert = sbConverterStage.execStep(new DConcatDummyConvertion(), inGraph);
        NodeGraph afterAddReshapeConvert = sbConverterStage.execStep(new DConcatFlnReshapeBigNumOfDims(), afterdummyConvert);
        NodeGraph afterAddSlicesConvert = sbConverterStage.execStep(new DConcatFlnSliceBigDimsConverter(), afterAddReshapeConvert);
        NodeGraph afterAddSlicesForMaxTotalSize = sbConverterStage.execStep(new DConcatFlnSlicesForTensorMaxTotalSizeConvertion(), afterAddSlicesConvert);
        return afterAddSlicesForMaxTotalSize;
    }

    @Override
    public NodeGraph perProcessConvert(NodeGraph inGraph) {
        NodeGraph afterFlnsbConvert = sbConverterStage.execStep(new DConcatConvertion(), inGraph);
        // Mask conversion runs after DConcatConvertion, because that stage can emit
        // MaskSubTensorBox nodes.
        NodeGraph afterMaskSubTensorConvert = sbConverterStage.execStep(new DMaskSubTensorConvert(MaskSubTensorBox.class.getSimpleName()), afterFlnsbConvert);
        return afterMaskSubTensorConvert;
    }

    @Override
    public void setSbPerProcessType() {
        setSbPerProcessType(ConcatSizeConstrainsBox.class.getSimpleName());
    }
}
