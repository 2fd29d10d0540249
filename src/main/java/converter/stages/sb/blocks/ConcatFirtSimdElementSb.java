/*
 * Builds an output from one input using the fixed Layouts.mHWM index list. The output mantissa
 * takes the SIMD width 8 and the input's dim-1 length counted in groups of 8. The exponent takes 8
 * and 1. The constructor sets the input port before computing the output. toTdBox passes both port
 * descriptors to a ConcatFirstSimdElementTdb.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.ConcatFirstSimdElementTdb;

import network.parser.general.Services;

import services.math.general.Layouts;

public class ConcatFirtSimdElementSb extends ShapeBox {

	public static String inPort = "input";
	public static String outPort = "output";

	public static final int OCH_SIMD = 8;

	public ConcatFirtSimdElementSb(String tag, SbData input) {
		super(tag);
		setInPort(inPort, input);
		calcOutputShape();
	}

	public ConcatFirtSimdElementSb(ConcatFirtSimdElementSb other) {
		super(other);
	}

	@Override
	public ConcatFirtSimdElementSb copy() {return new ConcatFirtSimdElementSb(this);}

	@Override
	public void calcOutputShape() {
		SbData inputPort = (SbData) getPortData(inPort);
		int kSize = inputPort.getDimSizes(1);
		// The dim-1 length plus the padding from Services.getPadRequired is divided by 8 with
		// integer division, so the count is exact only when the padded length is a multiple of 8.
		int kSizeVec = (kSize + Services.getPadRequired(kSize, OCH_SIMD)) / OCH_SIMD;

		// Both shapes use the same layout index list, so the mantissa and exponent differ only in
		// the second value.
		Shape ofmapMant = Shape.setByIndexList(Layouts.mHWM.asList(), new Integer[]{OCH_SIMD, kSizeVec});
		Shape ofmapExp = Shape.setByIndexList(Layouts.mHWM.asList(), new Integer[]{OCH_SIMD, 1});
		SbData output = new SbData(ofmapMant, ofmapExp);
		setOutPort(outPort, output);
	}

	@Override
	public ConcatFirstSimdElementTdb toTdBox() {
		ConcatFirstSimdElementTdb concatFirstSimdElementTdb = new ConcatFirstSimdElementTdb(
				getTag(),
				new EtensorDescriptor((SbData) getPortData(inPort)),
				new EtensorDescriptor((SbData) getPortData(outPort))
		);
		return concatFirstSimdElementTdb;
	}
}
