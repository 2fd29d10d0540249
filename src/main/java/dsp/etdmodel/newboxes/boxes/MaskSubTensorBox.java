/*
 * Describes a box that masks part of a tensor, with one input and one output. The mask value,
 * sub-tensor size and dim index are stored as params, along with a false expCatFlag. calcOutDesc
 * copies the input's descriptor to the output, and calcInDesc shares quantization info back from
 * output to input. toTdbox passes the three mask settings to MaskSubTensorTdb.
 */
package dsp.etdmodel.newboxes.boxes;

import dsp.common.Param;
import dsp.etdmodel.boxes.MaskSubTensorTdb;
import dsp.etdmodel.newboxes.api.DBox1In1Out;
import dsp.etdmodel.newdesc.DTensorDesc;

/**
 * Clears the masked lanes of the last subTensorSize vectors along dim dimIdx; the output has the
 * input's shape.
 */
public class MaskSubTensorBox extends DBox1In1Out {
    public static String inPort = "input";
    public static String outPort = "output";

    public MaskSubTensorBox(String tag, DTensorDesc in, int mask, int subTensorSize, int dimIdx) {
        super(tag, inPort, outPort);
        // These param keys are the same ones MaskSubTensorForBigConvertorBox uses.
        setParamData("maskVal", new Param(mask));
        setParamData("subTensorSize", new Param(subTensorSize));
        setParamData("dimIdx", new Param(dimIdx));
        // This class sets expCatFlag only here, always to false, and toTdbox does not pass it on.
        setParamData("expCatFlag", new Param(false));
        setInPort(inPort, in);
        calcOutDesc();
    }

    public MaskSubTensorBox(MaskSubTensorBox source) {
        super(source);
    }

    @Override
    public MaskSubTensorBox copy() {
        return new MaskSubTensorBox(this);
    }

    public int getMask() {
        return getParamData("maskVal").getInt();
    }

    public int getSubTensorSize() {
        return getParamData("subTensorSize").getInt();
    }

    public int getDimIdx() {
        return getParamData("dimIdx").getInt();
    }

    public boolean getExpCatFlag() {
        return getParamData("expCatFlag").getBoolean();
    }

    @Override
    public void calcOutDesc() {
        calcSameOutDesc(true);
    }

    @Override
    public void calcInDesc() {
        // Quantization info flows backward from the output to the input.
        shareQinfoBack(getInPort(), getOutPort());
    }

    @Override
    public MaskSubTensorTdb toTdbox() {
        return new MaskSubTensorTdb(getTag(), etensorDesc(inPort), getMask(), getSubTensorSize(), getDimIdx(),
                etensorDesc(outPort));
    }
}
