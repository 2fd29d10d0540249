/*
 * Runs the resize-bilinear conversion for FlnSb blocks as a fixed chain of stages; preprocessing
 * returns the graph unchanged. perProcessConvert passes each stage's output graph to the next
 * through sbConverterStage.execStep. Padding, slicing and splitting come first;
 * ResizeBilinearConvertion then replaces tiles with primitive blocks, and single-input concats and
 * placeholders are removed last.
 */
package converter.stages.fln.resizebilinearfln;

import fenmeRa.converters.generic.FlnConverter2;

import converter.stages.sb.blocks.FlnSb;
import converter.stages.sb.general.MirrorPadConvert;
import converter.stages.sb.general.RemoveOneInputConcat;
import converter.stages.sb.general.RemovePlaceHolder;

import services.graph.basic.NodeGraph;

public class ResizeBilinearFlnConvert extends FlnConverter2 {

    public ResizeBilinearFlnConvert() {
        super("ResizeBilinearFlnConvert");
    }

    @Override
    public NodeGraph preProcessConvert(NodeGraph inGraph) {
        return inGraph;
    }

    @Override
    public void setSbPerProcessType(){
        setSbPerProcessType(FlnSb.class.getSimpleName());
    }

    @Override
    public NodeGraph perProcessConvert(NodeGraph inGraph) {

        //mirror padding of both dims runs before ResizeBlFlnSliceBigDimsConverter
        NodeGraph mirrorPadBothGraph = sbConverterStage.execStep(new MirrorPaddingBoth(), inGraph);

        NodeGraph mirrorPadSliceCGraph = sbConverterStage.execStep(new ResizeBlFlnSliceBigDimsConverter(), mirrorPadBothGraph);
        NodeGraph mirrorPadGraph = sbConverterStage.execStep(new MirrorPadding(), mirrorPadSliceCGraph);
        NodeGraph mirrorPadOpenedGraph = sbConverterStage.execStep(new MirrorPadConvert(), mirrorPadGraph);

        NodeGraph splitChannels = sbConverterStage.execStep(new SplitChannels(), mirrorPadOpenedGraph);
        NodeGraph splitTiles = sbConverterStage.execStep(new SplitTiles(), splitChannels);

        // Each stage only sees what the earlier stages returned. ResizeBilinearConvertion rewrites
        // only the ResizeBilinearTileSb nodes present in the graph at this point.
        NodeGraph afterFlnsbConvert = sbConverterStage.execStep(new ResizeBilinearConvertion(), splitTiles);
        NodeGraph removeConcat = sbConverterStage.execStep(new RemoveOneInputConcat(), afterFlnsbConvert);
        NodeGraph removePh = sbConverterStage.execStep(new RemovePlaceHolder(), removeConcat);

        return removePh;
    }
}
