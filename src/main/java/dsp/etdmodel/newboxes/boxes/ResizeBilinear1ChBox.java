/*
 * Describes a one-channel bilinear or nearest resize as a graph box. The constructor stores the
 * output size, the half-pixel flag, the original height and width and the mode as params, binds
 * the input, and computes the output descriptor at once. The output shape and logic info come from
 * the static helpers of ResizeBilinearTileBox, so this box and the tile box produce the same
 * [nItemsOutX, nItemsOutY, 1] layout. Unlike the tile box, this box does not pin its output to a
 * memory bank.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.List;

/**
 * Bilinear (or nearest) resize of one channel to nItemsOutX x nItemsOutY; it is later cut into
 * tiles.
 */
public class ResizeBilinear1ChBox extends DBox1In1Out {
    public static String inPort = "inPort";
    public static String outPort = "outPort";
    public static String nItemsOutY = "nItemsOutY";
    public static String nItemsOutX = "nItemsOutX";
    public static String halfPixelCenter = "halfPixelCenter";
    public static final String originalH = "originalH";
    public static final String originalW = "originalW";
    public static String modeNearest = "modeNearest";

    public ResizeBilinear1ChBox(String tag, DTensorDesc in, int nItemsOutX, int nItemsOutY, boolean halfPixelCenter,
                                int originalH, int originalW, boolean modeNearest) {
        super(tag, inPort, outPort);
        // The constructor arguments shadow the static key fields, so the keys are reached through
        // the class name; the bare names would refer to the int and boolean arguments.
        setParamData(ResizeBilinear1ChBox.nItemsOutX, new Param(nItemsOutX));
        setParamData(ResizeBilinear1ChBox.nItemsOutY, new Param(nItemsOutY));
        setParamData(ResizeBilinear1ChBox.halfPixelCenter, new Param(halfPixelCenter));
        setParamData(ResizeBilinear1ChBox.originalH, new Param(originalH));
        setParamData(ResizeBilinear1ChBox.originalW, new Param(originalW));
        setParamData(ResizeBilinear1ChBox.modeNearest, new Param(modeNearest));
        setInPort(inPort, in);
        // Computed eagerly so the box has an output descriptor right after construction;
        // calcOutDesc returns early while the input is unset.
        calcOutDesc();
    }

    public ResizeBilinear1ChBox(ResizeBilinear1ChBox source) {
        // The class holds no instance fields, so the superclass copy of ports and params is the
        // whole copy.
        super(source);
    }

    @Override
    public ResizeBilinear1ChBox copy() {
        return new ResizeBilinear1ChBox(this);
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc in = getInPort();
        if (isUnset(in)) {
            return;
        }
        // For nItemsOutX 64 and nItemsOutY 32 the shape is [64, 32, 1]; the half-pixel, original
        // size and mode params play no part in the descriptor.
        List<Integer> outShape = ResizeBilinearTileBox.resizedShape(getParamData(nItemsOutX).getInt(), getParamData(nItemsOutY).getInt());
        setOutDesc(outPort, outShape, ResizeBilinearTileBox.resizedLogicInfo(in, outShape), null);
    }
}
