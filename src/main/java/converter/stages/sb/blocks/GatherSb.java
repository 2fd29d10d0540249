package converter.stages.sb.blocks;

import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  Calculate output Shape for Gather operation.
 */
public class GatherSb extends SizeConstrainShapeBox 
{
	/**
	 * Constructor
	 * @param tag - block tag
	 */
	public GatherSb (String tag)
	{
		// inputs: data and indices
		super(tag, 2, 1, MultiInputsType.BROADCAST, false);
	}
	/**
	 * Constructor
	 * @param tag - block tag
	 * @param inSbData - input data
	 * @param indixesSbData indix data
	 * @param params - Gather params
	 */
	public GatherSb(String tag, SbData inSbData, SbData indixesSbData, Map<String, Param> params)
	{
		this(tag);
		// Params go in first because calcOutputShape reads "numOfElems" from them.
		setParamData(params);
		setInPort(this.getInPortName(0), inSbData);
		setInPort(this.getInPortName(1), indixesSbData);
		calcOutputShape();
	}
	
	/**
	 *  Copy constructor
	 * @param orig - original block
	 */
	public GatherSb(GatherSb orig) {
		super(orig);
	}
	/**
	 * Deep copy.
	 */
	public GatherSb copy() {
		return new GatherSb(this);
	}

	public void calcOutputShape()
	{
		// Input mantissa is (simd, gather dim, x, y).
		SbData in = super.getInPortData(0);
		// input : mant (simd, gatherdimen, x, y)
		List<Integer> outShape = new ArrayList<>(in.getMant().getDimSizes());
		// Only dim 1 is replaced; every other dim keeps its input size.
		int gatherAxis = 1; // only support axis=1
		// get simd size
		int simdSize = outShape.get(0);
		// get number of elements for gather
		double numOfElements = getParamData("numOfElems").getInt();
		// calc number of vectors
		int numOfVectors = (int) Math.ceil(numOfElements/simdSize);
		// set new output shape
		outShape.set(gatherAxis, numOfVectors);
		// Starts from a copy of the input, so the exponent shape and type carry over and only the
		// mantissa is swapped.
		SbData outSbData = new SbData(in);
		outSbData.setMant(new Shape(outShape));
		setOutPort(getOutPortName(), outSbData);
	}
}
