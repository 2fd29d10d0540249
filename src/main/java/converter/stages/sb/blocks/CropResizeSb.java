/*
 * Describes a crop-and-resize box with up to four input maps and one output, keeping crop start,
 * rate, input and output item counts, nearest mode and an out-of-bounds value as params. The
 * output shape comes only from the output item counts and input0's channel count, not from the
 * start or rate values. toTdBox picks between two CropResizeTdb forms: nearest mode passes only
 * input0, otherwise all four inputs are passed.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.CropResizeTdb;

import java.util.Arrays;
import java.util.List;

public class CropResizeSb extends ShapeBox {

    /**
     * Port names; input1 to input3 are read by toTdBox only when nearest mode is off.
     */
    public static String input0Port = "input0";
    public static String input1Port = "input1";
    public static String input2Port = "input2";
    public static String input3Port = "input3";
    public static String outputPort = "outPort";

    /**
     * Param keys under which the setters below store the crop, rate, size, mode and out-of-bounds
     * settings.
     */
    public static String startX = "startX";
    public static String startY = "startY";

    public static String rateX = "rateX";
    public static String rateY = "rateY";

    public static String nItemsInX = "nItemsInX";
    public static String nItemsInY = "nItemsInY";

    public static String nItemsOutX = "nItemsOutX";
    public static String nItemsOutY = "nItemsOutY";

    public static String oobValue = "oobValue";

    public static String mode4Buffers = "mode4Buffers";

    public static String modeNearest = "modeNearest";


    /**
     * Registers all four input ports and the output port with empty data, so later port lookups
     * find each of them.
     */
    public CropResizeSb(String tag) {
        super(tag);
        setInPort(input0Port, new SbData());
        setInPort(input1Port, new SbData());
        setInPort(input2Port, new SbData());
        setInPort(input3Port, new SbData());
        setOutPort(outputPort, new SbData());
    }

    /**
     * Fills every port and param before calcOutputShape, which needs input0 and the output item
     * counts.
     */
    public CropResizeSb(String tag, SbData input0, SbData input1,
                        SbData input2, SbData input3, int startX, int startY, int rateX, int rateY,
                        int nItemsInX, int nItemsInY, int nItemsOutX, int nItemsOutY, boolean modeNearest, int oobValue) {
        this(tag);

        setInPort(input0Port, input0);
        setInPort(input1Port, input1);
        setInPort(input2Port, input2);
        setInPort(input3Port, input3);

        setStartX(startX);
        setStartY(startY);
        setRateX(rateX);
        setRateY(rateY);
        setnItemsInX(nItemsInX);
        setnItemsInY(nItemsInY);
        setnItemsOutX(nItemsOutX);
        setnItemsOutY(nItemsOutY);
        setModeNearest(modeNearest);
        setOobValue(oobValue);
        calcOutputShape();
    }

    /**
     * Calls super rather than this(tag), so only input0 is registered and the output port is
     * created by calcOutputShape; toTdBox reads input1 to input3 only when modeNearest is false.
     */
    public CropResizeSb(String tag, SbData input0, int startX, int startY, int rateX, int rateY,
                        int nItemsInX, int nItemsInY, int nItemsOutX, int nItemsOutY, boolean modeNearest, int oobValue) {
        super(tag);
        setInPort(input0Port, input0);
        setStartX(startX);
        setStartY(startY);
        setRateX(rateX);
        setRateY(rateY);
        setnItemsInX(nItemsInX);
        setnItemsInY(nItemsInY);
        setnItemsOutX(nItemsOutX);
        setnItemsOutY(nItemsOutY);
        setModeNearest(modeNearest);
        setOobValue(oobValue);
        calcOutputShape();
    }

    public CropResizeSb(CropResizeSb cropResizeSb) {
        super(cropResizeSb);
    }

    @Override
    public CropResizeSb copy() {
        return new CropResizeSb(this);
    }

    /**
     * Each accessor pair below reads or writes one param under its matching key.
     */
    public int getStartX() {
        return this.getParamData(startX).getInt();
    }

    public void setStartX(int value) {
        this.setParamData(startX, value);
    }

    public int getStartY() {
        return this.getParamData(startY).getInt();
    }

    public void setStartY(int value) {
        this.setParamData(startY, value);
    }

    public int getRateX() {
        return this.getParamData(rateX).getInt();
    }

    public void setRateX(int value) {
        this.setParamData(rateX, value);
    }

    public int getRateY() {
        return this.getParamData(rateY).getInt();
    }

    public void setRateY(int value) {
        this.setParamData(rateY, value);
    }

    public int getnItemsInX() {
        return this.getParamData(nItemsInX).getInt();
    }

    public void setnItemsInX(int value) {
        this.setParamData(nItemsInX, value);
    }

    public int getnItemsInY() {
        return this.getParamData(nItemsInY).getInt();
    }

    public void setnItemsInY(int value) {
        this.setParamData(nItemsInY, value);
    }

    public int getnItemsOutX() {
        return this.getParamData(nItemsOutX).getInt();
    }

    public void setnItemsOutX(int value) {
        this.setParamData(nItemsOutX, value);
    }

    public int getnItemsOutY() {
        return this.getParamData(nItemsOutY).getInt();
    }

    public void setnItemsOutY(int value) {
        this.setParamData(nItemsOutY, value);
    }

    public int getOobValue() {
        return this.getParamData(oobValue).getInt();
    }

    public void setOobValue(int value) {
        this.setParamData(oobValue, value);
    }

    public boolean isModeNearest() {
        return this.getParamData(modeNearest).getBoolean();
    }

    public void setModeNearest(boolean value) {
        this.setParamData(modeNearest, value);
    }


    @SuppressWarnings("CheckResult")
    @Override
    public void calcOutputShape() {

        Shape inputShape = ((SbData)this.getPortData(input0Port)).getMant();
        // Channel count is taken from input0's mant dimension 3.
        int c = (int)inputShape.getDimSizes().get(3);
        // Output mant is [16, nItemsOutX, nItemsOutY, c]: input mant [16, 640, 480, 3] with 224 by
        // 224 output items gives [16, 224, 224, 3].
        List<Integer> output = Arrays.asList(16, this.getnItemsOutX(), this.getnItemsOutY(), c);
        Shape outputShape = new Shape(output);
        // The exponent has 16 entries on the first dimension and size 1 elsewhere; the data type
        // is taken from input0.
        Shape outputShapeExp = Shape.of(new int[]{16, 1, 1, 1});
        SbData outputSbData = new SbData(outputShape, outputShapeExp, ((SbData)this.getPortData(input0Port)).getType());
        super.setOutPort(outputPort, outputSbData);
    }

    @Override
    public CropResizeTdb toTdBox() {
        CropResizeTdb tdbox;
        // Both branches pass the same parameters; only the number of input descriptors differs.
        if (isModeNearest()) {
            tdbox = new CropResizeTdb(this.getTag(), this.getStartX(), this.getStartY(),
                    this.getRateX(), this.getRateY(), this.getnItemsInX(), this.getnItemsInY(),
                    this.getnItemsOutX(), this.getnItemsOutY(),
                    this.isModeNearest(), this.getOobValue(),
                    new EtensorDescriptor((SbData) (this.getPortData(input0Port))),
                    new EtensorDescriptor((SbData) (this.getPortData(outputPort))));
        } else {
            tdbox = new CropResizeTdb(this.getTag(), this.getStartX(), this.getStartY(),
                    this.getRateX(), this.getRateY(), this.getnItemsInX(), this.getnItemsInY(),
                    this.getnItemsOutX(), this.getnItemsOutY(),
                    this.isModeNearest(), this.getOobValue(),
                    new EtensorDescriptor((SbData) (this.getPortData(input0Port))),
                    new EtensorDescriptor((SbData) (this.getPortData(input1Port))),
                    new EtensorDescriptor((SbData) (this.getPortData(input2Port))),
                    new EtensorDescriptor((SbData) (this.getPortData(input3Port))),
                    new EtensorDescriptor((SbData) (this.getPortData(outputPort))));
        }
        return tdbox;
    }
}
