/*
 * Models a nonlinear activation stage that passes its input's mantissa and exponent shapes and
 * element type straight to its output. It stores the exponents, the nonlinearity type, the
 * external pad settings and an unsigned-output flag as named params. One constructor family wires
 * a LUT input alongside the main input and the other wires only the main input. Each parameterized
 * constructor ends by calling calcOutputShape once the ports are set. toTdBox then builds a
 * NonLinActFuncTdb, choosing the LUT or plain variant by whether the LUT port holds data.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.NonLinActFuncTdb;

import java.util.ArrayList;
import java.util.List;

public class NonLinActFuncSb extends SizeConstrainShapeBox
{
    /**
     * Port and param key strings; the setters, getters and toTdBox all look values up by these
     * same keys, so changing a key changes what every side reads and writes.
     */
    public static String lutPort = "lut";
    public static String inputExp = "inputExp";
    public static String inLutExp = "inLutExp";
    public static String outLutExp = "outLutExp";
    public static String outputExp = "outputExp";
    public static String nonLinType = "nonLinType";
    public static String isExtShapePad = "isExtShapePad";
    public static String extShapePad = "extShapePad";

    public static String isOfmapUnsigned = "isOfmapUnsigned";

    public NonLinActFuncSb(String tag)
    {
        super(tag, 1, 1, MultiInputsType.LUT, false);
    }

    // constructor with a LUT input
    public NonLinActFuncSb(String tag, int inputExpVal, int inLutExpVal, int outLutExpVal, int outputExpVal, SbData in, SbData lut, String nonLinTypeVal, Boolean isOfmapUnsigned)
    {
        // Turns external padding off with an empty pad list, then forwards to the full LUT
        // constructor.
        this(tag, inputExpVal, inLutExpVal, outLutExpVal, outputExpVal, in, lut, nonLinTypeVal, false, new ArrayList<>(0),isOfmapUnsigned);
    }

    // constructor without a LUT input
    public NonLinActFuncSb(String tag, int inputExpVal, int outputExpVal, SbData in, String nonLinTypeVal, boolean isOfmapUnsigned)
    {
        // Forwards with padding off and an empty list; the target constructor takes the unsigned
        // flag before the type name, so the arguments are reordered here.
        this(tag, inputExpVal, outputExpVal, in, isOfmapUnsigned, nonLinTypeVal, false, new ArrayList<>(0));
    }

    /**
     * Calls the tag-only constructor first to set up the base box, then stores every param and
     * both ports; calcOutputShape must come last because it reads the input port.
     */
    public NonLinActFuncSb(String tag, int inputExpVal, int inLutExpVal, int outLutExpVal, int outputExpVal, SbData in, SbData lut, String nonLinTypeVal, Boolean isExternalPadShape, List<Integer> extPadShape, Boolean ofmapUnsigned)
    {
        this(tag);
        setParamData(inputExp, new Param(inputExpVal));
        setParamData(inLutExp, new Param(inLutExpVal));
        setParamData(outLutExp, new Param(outLutExpVal));
        setParamData(outputExp, new Param(outputExpVal));
        setParamData(nonLinType, new Param(nonLinTypeVal));
        setParamData(isExtShapePad, new Param(isExternalPadShape));
        setParamData(extShapePad, new Param(extPadShape));
        setParamData(isOfmapUnsigned, new Param(ofmapUnsigned));
        setInPort(getInPortName(), in);
        setInPort(lutPort, lut);
        calcOutputShape();
    }

    /**
     * Same steps as the LUT constructor but never sets inLutExp, outLutExp or the LUT port;
     * toTdBox's plain branch reads none of them.
     */
    public NonLinActFuncSb(String tag, int inputExpVal, int outputExpVal, SbData in, boolean OfmapUnsigned , String nonLinTypeVal, Boolean isExternalPadShape, List<Integer> extPadShape )
    {
        this(tag);
        setParamData(inputExp, new Param(inputExpVal));
        setParamData(outputExp, new Param(outputExpVal));
        setParamData(nonLinType, new Param(nonLinTypeVal));
        setParamData(isExtShapePad, new Param(isExternalPadShape));
        setParamData(extShapePad, new Param(extPadShape));
        setParamData(isOfmapUnsigned, new Param(OfmapUnsigned));
        setInPort(getInPortName(), in);
        calcOutputShape();
    }

    public void setNonLinType(String nonLinTypeVal)
    {
        setParamData(nonLinType, new Param(nonLinTypeVal));
    }
    public NonLinActFuncSb(NonLinActFuncSb other)
    {
        super(other);
    }

    public Boolean getIsExtShapePad(){return getParamData(isExtShapePad).getBoolean();}

    public Boolean getIsOfmapUnsigned(){return getParamData(isOfmapUnsigned).getBoolean();}
    public List<Integer> getExtShapePad(){return getParamData(extShapePad).getIntList();}

    public Integer getInExp()
    {
        return getParamData(inputExp).getInt();
    }

    public Integer getInLutExp()
    {
        return getParamData(inLutExp).getInt();
    }

    public Integer getOutLutExp()
    {
        return getParamData(outLutExp).getInt();
    }

    public Integer getOutExp()
    {
        return getParamData(outputExp).getInt();
    }

    public String getNonLinType()
    {
        return getParamData(nonLinType).toString();
    }

    @Override
    public NonLinActFuncSb copy()
    {
        return new NonLinActFuncSb(this);
    }

    @Override
    public void calcOutputShape()
    {
        // Reads the first input port by index, which the constructors fill under getInPortName();
        // the output gets new Shape objects built from the input's, so an input mantissa of [16,
        // 4, 8] yields an output mantissa of [16, 4, 8] with the same type.
        SbData inSbData = getInPortData(0);
        Shape mantInShape = inSbData.getMant();
        Shape expInShape = inSbData.getExp();

        Shape mantOutShape = new Shape(mantInShape);
        Shape expOutShape = new Shape(expInShape);

        // Create outBox SbData with above shapes and input type
        SbData outSbData = new SbData(mantOutShape, expOutShape, inSbData.getType());

        setOutPort(getOutPortName(), outSbData);
    }

    @Override
    public NonLinActFuncTdb toTdBox()
    {
        NonLinActFuncTdb tdbox;
        // A non-null LUT port selects the LUT variant, which also passes both LUT exponents and a
        // LUT descriptor; otherwise only the input and output exponents and descriptors go out,
        // and both variants carry the memory-constraints index, type name, padding settings and
        // unsigned flag.
        if (getPortData(lutPort) != null)
        {
            tdbox = new NonLinActFuncTdb(getTag(),
                getInExp(),
                getInLutExp(),
                getOutLutExp(),
                getOutExp(),
                new EtensorDescriptor(getInPortData(0)),
                new EtensorDescriptor((SbData) getPortData(lutPort)),
                new EtensorDescriptor(getOutPortData()),
                getMemConstraintsIdx(),
                    getNonLinType(),
                    getIsExtShapePad(), getExtShapePad(),getIsOfmapUnsigned());
        }
        else
        {
            tdbox = new NonLinActFuncTdb(getTag(),
                getInExp(),
                getOutExp(),
                new EtensorDescriptor(getInPortData(0)),
                new EtensorDescriptor(getOutPortData()),
                getMemConstraintsIdx(),
                    getNonLinType(),
                    getIsExtShapePad(), getExtShapePad(), getIsOfmapUnsigned());
        }

        return tdbox;
    }

}
