/*
 * Describes the resize of one tile as a graph box. The constructor stores the output size, start,
 * rate and mode as params, binds the input, and computes the output descriptor. calcOutDesc pins
 * the output to L2 unless a placement was made already, then builds the shape and logic info with
 * two package-level static helpers that ResizeBilinear1ChBox also uses. The start and rate getters
 * read back the params under the same literal keys the constructor wrote.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.common.enums.MemBankNames;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DSimdAxis;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Bilinear (or nearest) resize of one tile, starting at (startX, startY) and stepping by (rateX,
 * rateY), to nItemsOutX x nItemsOutY. It writes to L2, where its consumer (the concat of the
 * tiles) places it unless placed otherwise.
 */
public class ResizeBilinearTileBox extends DBox1In1Out {
    public static String inPort = "inPort";
    public static String outPort = "outPort";
    public static String nItemsOutY = "nItemsOutY";
    public static String nItemsOutX = "nItemsOutX";
    public static String modeNearest = "modeNearest";

    public ResizeBilinearTileBox(String tag, DTensorDesc in, int nItemsOutX, int nItemsOutY, int startX, int startY,
                                 int rateX, int rateY, boolean modeNearest) {
        super(tag, inPort, outPort);
        setParamData(ResizeBilinearTileBox.nItemsOutX, new Param(nItemsOutX));
        setParamData(ResizeBilinearTileBox.nItemsOutY, new Param(nItemsOutY));
        // These keys are string literals rather than constants, so the getters below must use
        // exactly the same spelling.
        setParamData("startX", new Param(startX));
        setParamData("startY", new Param(startY));
        setParamData("rateX", new Param(rateX));
        setParamData("rateY", new Param(rateY));
        setParamData(ResizeBilinearTileBox.modeNearest, new Param(modeNearest));
        setInPort(inPort, in);
        calcOutDesc();
    }

    public ResizeBilinearTileBox(ResizeBilinearTileBox source) {
        super(source);
    }

    @Override
    public ResizeBilinearTileBox copy() {
        return new ResizeBilinearTileBox(this);
    }

    public int getStartX() {
        return getParamData("startX").getInt();
    }

    public int getStartY() {
        return getParamData("startY").getInt();
    }

    public int getRateX() {
        return getParamData("rateX").getInt();
    }

    public int getRateY() {
        return getParamData("rateY").getInt();
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc in = getInPort();
        if (isUnset(in)) {
            return;
        }
        // L2 is set only when the output has no mem info yet, so a placement chosen elsewhere
        // survives a later recomputation; the null check covers an output port that has no
        // descriptor yet.
        if (getOutPort() != null && !isMemInfoSet(outPort)) {
            setHardCoddedMemInfo(outPort, MemBankNames.L2);
        }
        List<Integer> outShape = resizedShape(getParamData(nItemsOutX).getInt(), getParamData(nItemsOutY).getInt());
        setOutDesc(outPort, outShape, resizedLogicInfo(in, outShape), null);
    }

    /**
     * A one-channel resize output: [nItemsOutX, nItemsOutY, 1].
     */
    static List<Integer> resizedShape(int nItemsOutX, int nItemsOutY) {
        // The result is a resizable list, unlike the fixed-size view that Arrays.asList returns.
        return new ArrayList<>(Arrays.asList(nItemsOutX, nItemsOutY, 1));
    }

    /**
     * The input's SIMD axes over the output shape, with full last vectors.
     */
    static DLogicInfo resizedLogicInfo(DTensorDesc in, List<Integer> outShape) {
        // Each input SIMD axis index is looked up in the three-dim output shape, so it must be
        // below 3. For input axis 0 with simdSize 32 and output shape [64, 32, 1], the new axis is
        // DSimdAxis(0, 32, 32, 64).
        List<DSimdAxis> simdAxes = new ArrayList<>();
        for (DSimdAxis simdAxis : in.getLogicInfo().getSimdAxis()) {
            // The last vector is marked as full (lastVecNofElements equals simdSize), because the
            // resize writes whole vectors.
            simdAxes.add(new DSimdAxis(simdAxis.axis, simdAxis.simdSize, simdAxis.simdSize, outShape.get(simdAxis.axis)));
        }
        // The resized tensor has no logical padding; the three zero entries match the three output
        // dims.
        return new DLogicInfo(simdAxes, Arrays.asList(0, 0, 0), Arrays.asList(0, 0, 0));
    }
}
