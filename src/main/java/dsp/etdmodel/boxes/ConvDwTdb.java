/*
 * Depthwise convolution box: it passes zero shifts, zero back-off and width dilation 1 to the
 * common constructor, keeps both strides, and adds the bias port only through setInPortIfReal.
 */
package dsp.etdmodel.boxes;

import dsp.common.EtensorDescriptor;

/**
 * A depthwise convolution with bias and strides.
 */
public class ConvDwTdb extends ConvCommonTdb {
    private int strideH;
    private int strideW;

    public ConvDwTdb(String tag, EtensorDescriptor coeff, EtensorDescriptor bias, EtensorDescriptor ifmap,
                     EtensorDescriptor ofmap, int strideH, int strideW) {
        super(tag, coeff, ifmap, ofmap, 0, 0, 1);
        this.strideH = strideH;
        this.strideW = strideW;
        setInPortIfReal(biasPort, bias);
    }
}
