/*
 * Describes a stage that reorders the dimensions of its input's mantissa and exponent shapes by an
 * index map, keeping the element type. The map is held both in a field, which calcOutputShape
 * reads, and in the outDimMap param. The copy constructor passes the original's list to the
 * setter, so the copy's field refers to the same list.
 */
package converter.stages.sb.blocks;

import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;

import java.util.ArrayList;
import java.util.List;

public class PermuteSb extends ShapeBox
{

	public static String inPort = "in";
	public static String outPort = "out";

    private List<Integer> outDimMap;

	public PermuteSb(String tag, List<Integer> outDimMap)
	{
        super(tag);
        setOutDimMap(outDimMap);
        setInPort(inPort, new SbData());
        setOutPort(outPort, new SbData());
	}

    public PermuteSb(String tag, List<Integer> outDimMap, SbData in)
    {
        this(tag, outDimMap);
        setInPort(inPort, in);
        calcOutputShape();
    }

    public PermuteSb(PermuteSb other)
    {
        super(other);

        setOutDimMap(other.getOutDimMap());
    }

    public List<Integer> getOutDimMap() {
        return outDimMap;
    }

    public void setOutDimMap(List<Integer> outDimMap) {
        setParamData("outDimMap", new Param(outDimMap));
        this.outDimMap = outDimMap;
    }

	@Override
	public PermuteSb copy()
	{
		return new PermuteSb(this);
	}

	@Override
	public void calcOutputShape()
	{
		SbData inSbData = (SbData) getPortData(inPort);
        Shape mantInShape = inSbData.getMant();
        Shape expInShape = inSbData.getExp();

        List<Integer> mantOutDims = new ArrayList<>(mantInShape.getDimSizes());
        List<Integer> expOutDims = new ArrayList<>(expInShape.getDimSizes());

        List<Integer> permute = getOutDimMap();

        // Output dimension i takes input dimension map[i], so input [2, 3, 4] with map [2, 0, 1]
        // gives [4, 2, 3]. The loop runs over the mantissa's dimension count and applies the same
        // map to the exponent, so both the map and the exponent shape must cover those indices or
        // get throws. Duplicate entries are not rejected: [0, 0, 1] gives [2, 2, 3].
        for (int i = 0; i < mantInShape.getNumOfDim(); i++)
        {
            int newDimSize = mantInShape.getDimSizes().get(permute.get(i));
            mantOutDims.set(i,newDimSize);

            newDimSize = expInShape.getDimSizes().get(permute.get(i));
            expOutDims.set(i, newDimSize);
        }

        Shape mantOutShape = new Shape(mantOutDims);
        Shape expOutShape = new Shape(expOutDims);

        // Create outBox SbData with above shapes and input type
        SbData outSbData = new SbData(mantOutShape, expOutShape, inSbData.getType());

        setOutPort(outPort, outSbData);
	}

}
