/*
 * Describes one crop-resize step as a graph box. The geometry and mode settings are stored as
 * named params, and then one input or four phase inputs are wired as input0 to input3. calcOutDesc
 * builds the output from the requested X and Y item counts plus input0's channel count, taking the
 * logic layout from ResizeBilinearTileBox. toTdbox then emits the one-input or four-input
 * CropResizeTdb. Each public constructor sets every param and port before it calls calcOutDesc,
 * because that method reads them.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.boxes.CropResizeTdb;
import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DLogicInfo;
import dsp.etdmodel.newdesc.DTensorDesc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Crop and resize of one or four phase inputs to nItemsOutX x nItemsOutY, out in the lanes of
 * input0 (16-bit after a promote, else the ifmap's): the output is [nItemsOutX, nItemsOutY,
 * channels of input0].
 */
public class CropResizeBox extends DBox {
    /**
     * Not final, so every instance shares whatever name this field holds when ports are set or
     * read.
     */
    public static String outputPort = "outPort";

    /**
     * Shared by both public constructors. It stores the twelve settings under the exact keys that
     * calcOutDesc and toTdbox read back with getInt and getParamData.
     */
    private CropResizeBox(String tag, int startX, int startY, int rateX, int rateY, int nItemsInX, int nItemsInY,
                          int nItemsOutX, int nItemsOutY, boolean modeNearest, int oobValue, boolean outputUnsigned, int outputExp) {
        super(tag);
        setParamData("startX", new Param(startX));
        setParamData("startY", new Param(startY));
        setParamData("rateX", new Param(rateX));
        setParamData("rateY", new Param(rateY));
        setParamData("nItemsInX", new Param(nItemsInX));
        setParamData("nItemsInY", new Param(nItemsInY));
        setParamData("nItemsOutX", new Param(nItemsOutX));
        setParamData("nItemsOutY", new Param(nItemsOutY));
        setParamData("modeNearest", new Param(modeNearest));
        setParamData("oobValue", new Param(oobValue));
        setParamData("outputUnsigned", new Param(outputUnsigned));
        setParamData("outputExp", new Param(outputExp));
        // The out port starts as an empty descriptor, so it exists before any input is set;
        // calcOutDesc fills it through setOutDesc.
        setOutPort(outputPort, new DTensorDesc());
    }

    public CropResizeBox(String tag, DTensorDesc input0, int startX, int startY, int rateX, int rateY, int nItemsInX,
                         int nItemsInY, int nItemsOutX, int nItemsOutY, boolean modeNearest, int oobValue,
                         boolean outputUnsigned, int outputExp) {
        this(tag, startX, startY, rateX, rateY, nItemsInX, nItemsInY, nItemsOutX, nItemsOutY, modeNearest, oobValue,
                outputUnsigned, outputExp);
        setInPort(getInPortName(0), input0);
        // Runs only after input0 is set, since calcOutDesc returns early while input0 is unset.
        calcOutDesc();
    }

    public CropResizeBox(String tag, DTensorDesc input0, DTensorDesc input1, DTensorDesc input2, DTensorDesc input3,
                         int startX, int startY, int rateX, int rateY, int nItemsInX, int nItemsInY, int nItemsOutX,
                         int nItemsOutY, boolean modeNearest, int oobValue, boolean outputUnsigned, int outputExp) {
        this(tag, startX, startY, rateX, rateY, nItemsInX, nItemsInY, nItemsOutX, nItemsOutY, modeNearest, oobValue,
                outputUnsigned, outputExp);
        // Arrays.asList keeps the given order, so the ports are input0 to input3 in parameter
        // order.
        List<DTensorDesc> inputs = Arrays.asList(input0, input1, input2, input3);
        for (int idx = 0; idx < inputs.size(); idx++) {
            setInPort(getInPortName(idx), inputs.get(idx));
        }
        calcOutDesc();
    }

    public CropResizeBox(CropResizeBox source) {
        super(source);
    }

    @Override
    public CropResizeBox copy() {
        return new CropResizeBox(this);
    }

    public String getInPortName(int index) {
        return "input" + index;
    }

    public String getOutPortName() {
        return outputPort;
    }

    @Override
    public void calcOutDesc() {
        DTensorDesc in = getPortData(getInPortName(0));
        // With input0 unset the out port keeps its empty descriptor.
        if (isUnset(in)) {
            return;
        }
        // Only dim 2 of input0 is used. For example, nItemsOutX 64, nItemsOutY 32 and an input0
        // shape of [40, 20, 16] give [64, 32, 16].
        List<Integer> outShape = new ArrayList<>(Arrays.asList(getInt("nItemsOutX"), getInt("nItemsOutY"), in.getShape().get(2)));
        DLogicInfo logicInfo = ResizeBilinearTileBox.resizedLogicInfo(in, outShape);
        // The output's signedness comes from the outputUnsigned param, applied to the descriptor
        // that setOutDesc returns.
        setUnsignedIfUnset(setOutDesc(outputPort, outShape, logicInfo, null), getParamData("outputUnsigned").getBoolean());
    }

    @Override
    public CropResizeTdb toTdbox() {
        boolean modeNearest = getParamData("modeNearest").getBoolean();
        // Nearest mode always takes the single-input form, even when four inputs are wired. A box
        // built with only input0 has no input1 port, which is the case the null check looks for.
        if (modeNearest || getPortData(getInPortName(1)) == null) {
            return new CropResizeTdb(getTag(), getInt("startX"), getInt("startY"), getInt("rateX"), getInt("rateY"),
                    getInt("nItemsInX"), getInt("nItemsInY"), getInt("nItemsOutX"), getInt("nItemsOutY"), modeNearest,
                    getInt("oobValue"), etensorDesc(getInPortName(0)), etensorDesc(outputPort));
        }
        // Reached only for non-nearest boxes that have input1. It passes all four phase inputs in
        // port order.
        return new CropResizeTdb(getTag(), getInt("startX"), getInt("startY"), getInt("rateX"), getInt("rateY"),
                getInt("nItemsInX"), getInt("nItemsInY"), getInt("nItemsOutX"), getInt("nItemsOutY"), modeNearest,
                getInt("oobValue"), etensorDesc(getInPortName(0)), etensorDesc(getInPortName(1)),
                etensorDesc(getInPortName(2)), etensorDesc(getInPortName(3)), etensorDesc(outputPort));
    }
}
