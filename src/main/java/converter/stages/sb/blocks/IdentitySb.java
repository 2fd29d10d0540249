/*
 * Pass-through block with one input and one output. The same SbData reference is placed on both
 * ports. toTdBox wraps the two ports and the dynamic flag into an IdentityTdb.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.etdmodel.boxes.IdentityTdb;

/**
 * Pass through Static Box without any calculation.
 */
public class IdentitySb extends StaticSb {
	public static String IdentityName = "Identity";

	public IdentitySb (String tag, SbData input)
	{
		super(tag,1,1, MultiInputsType.GENERIC, false);

		setInPort(this.getInPortName(), input);
		setOutPort(this.getOutPortName(), input);
	}

	public IdentitySb(IdentitySb orig) {
		super(orig);
	}

	@Override
	public int getsimdIdx() {
		// The simd index is read from the "simdInIdx" parameter, which this class never writes
		// itself.
		return (int)getParamData("simdInIdx").getInt();
	}

    /**
     * Deep copy.
     */
    public IdentitySb copy() {
        return new IdentitySb(this);
    }

	public IdentityTdb toTdBox()
	{
		IdentityTdb tdbox = new IdentityTdb(
				this.getTag(),
				new EtensorDescriptor(this.getInPortData(0)),
				new EtensorDescriptor(this.getOutPortData()),
				this.getDynamicSbFlag());
		return tdbox;
	}
}
