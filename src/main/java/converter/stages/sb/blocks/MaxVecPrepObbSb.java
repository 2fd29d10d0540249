/*
 * Declares a box with nine input ports and five output ports. The output shapes are fixed
 * constants with 16 rows rather than values taken from the inputs. Only the element types are
 * inherited: the coordinate output and the SQR output take the coordinate input's type, and the
 * angle output takes the angles input's type. The class-index and IoU temporary outputs are always
 * FLP_VIRTUAL. toTdBox hands all fourteen port descriptors to MaxVecPrepObbTdb in a positional
 * order that differs from the order in which the ports are declared.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.enums.EtensorType;
import dsp.etdmodel.boxes.MaxVecPrepObbTdb;

public class MaxVecPrepObbSb extends ShapeBox {
    public static String inMaxClassIndexPort = "inMaxClassIndex";
    public static String inMaxVectorIndexPort = "inMaxVectorIndex";
    public static String inMaxElementIndexPort = "inMaxElementIndex";
    public static String inSQRPort_a = "inSQR_a";
    public static String inSQRPort_b = "inSQR_b";
    public static String inSQRPort_c = "inSQR_c";
    public static String inSQRPort_scov = "inSQR_scov";

    public static String inCordinatePort = "inCordinate";
    public static String outMaxCordinatePort = "outMaxCordinate";
    public static String outMaxSQRPort = "outMaxSQR";
    public static String outMaxClassIndexPort = "outMaxClassIndex";

    public static String inAnglesPort = "inAngles";
    public static String outMaxAnglePort = "outMaxAngle";
    public static String outIoUTempPort = "outIoUTemp";

    /**
     * Registers every port with an empty SbData so that the ports exist before calcOutputShape
     * reads the coordinate and angles inputs.
     */
    public MaxVecPrepObbSb(String tag) {
        super(tag);
        setInPort(inMaxClassIndexPort, new SbData());
        setInPort(inMaxVectorIndexPort, new SbData());
        setInPort(inMaxElementIndexPort, new SbData());
        setInPort(inSQRPort_a, new SbData());
        setInPort(inSQRPort_b, new SbData());
        setInPort(inSQRPort_c, new SbData());
        setInPort(inSQRPort_scov, new SbData());
        setInPort(inCordinatePort, new SbData());
        setOutPort(outMaxCordinatePort, new SbData());
        setOutPort(outMaxSQRPort, new SbData());
        setOutPort(outMaxClassIndexPort, new SbData());

        setInPort(inAnglesPort, new SbData());
        setOutPort(outMaxAnglePort, new SbData());
        setOutPort(outIoUTempPort, new SbData());


        calcOutputShape();
    }

    /**
     * The argument order here (a, coordinate, angles, b, c, scov) is not the port declaration
     * order, so callers must match it exactly. calcOutputShape runs once inside this(tag) on empty
     * inputs and again after the real inputs are set, so the outputs end up with the real input
     * types.
     */
    public MaxVecPrepObbSb(String tag,
                        SbData inMaxClassIndex,
                        SbData inMaxVectorIndex,
                        SbData inMaxElementIndex,
                        SbData inSqr_a,
                        SbData inCordinate, 
                        SbData angles,
                        SbData inSqr_b,
                        SbData inSqr_c,
                        SbData inSqr_scov) {
        this(tag);
        setInPort(inMaxClassIndexPort, inMaxClassIndex);
        setInPort(inMaxVectorIndexPort, inMaxVectorIndex);
        setInPort(inMaxElementIndexPort, inMaxElementIndex);
        setInPort(inSQRPort_a, inSqr_a);
        setInPort(inSQRPort_b, inSqr_b);
        setInPort(inSQRPort_c, inSqr_c);
        setInPort(inSQRPort_scov, inSqr_scov);
        setInPort(inCordinatePort, inCordinate);
        setInPort(inAnglesPort, angles);

        calcOutputShape();
    }

    /**
     * The class has only static fields, so there is no box-specific state to copy beyond what the
     * superclass constructor takes from other.
     */
    public MaxVecPrepObbSb(MaxVecPrepObbSb other) {
        super(other);
    }

    @Override
    public MaxVecPrepObbSb copy() {
        return new MaxVecPrepObbSb(this);
    }

    @Override
    public void calcOutputShape() {
        // Only this input's type is used; its shape has no effect on any output shape.
        SbData inSbData = (SbData) getPortData(inCordinatePort); //cordinates for max
 
        // The max-coordinate output holds 16 rows of 4 mantissa values with one exponent per row.
        Shape mantOutShapeMaxCordinate  = Shape.of(16, 1, 4);
        Shape expOutShapeMaxCordinate   = Shape.of(16, 1, 1);
        SbData outSbDataMaxCordinate = new SbData(mantOutShapeMaxCordinate, expOutShapeMaxCordinate, inSbData.getType());

        // The SQR output here is 16x1x4, whereas MaxVecPrepSb gives the same port a 16x1x1 shape.
        Shape mantOutShapeIndx  = Shape.of(16, 1, 4);
        Shape expOutShapeIndx   = Shape.of(16, 1, 1);
        SbData outSbDataSingleVector = new SbData(mantOutShapeIndx, expOutShapeIndx, inSbData.getType());

        setOutPort(outMaxCordinatePort, outSbDataMaxCordinate);
        setOutPort(outMaxSQRPort, outSbDataSingleVector);

        Shape outMaxClassIdxMant   = Shape.of(16, 1, 1);
        Shape outMaxClassIdxExp    = Shape.of(16, 1, 1);
        // The class-index output type is fixed to FLP_VIRTUAL, independent of any input type.
        setOutPort(outMaxClassIndexPort, new SbData(outMaxClassIdxMant, outMaxClassIdxExp, EtensorType.FLP_VIRTUAL));
        
        // The angle output is 2-dimensional (16x1 for both mantissa and exponent), unlike the
        // 3-dimensional coordinate outputs, and takes its type from the angles input.
        SbData inAnglesSbData = (SbData) getPortData(inAnglesPort);
        Shape mantOutShapeAngles  = Shape.of(16, 1);
        Shape expOutShapeMaxAngles   = Shape.of(16, 1);
        SbData outSbDataMaxAngles = new SbData(mantOutShapeAngles, expOutShapeMaxAngles, inAnglesSbData.getType());
        setOutPort(outMaxAnglePort, outSbDataMaxAngles);
        

        // The IoU temporary output is 16x4202 in the mantissa with a single exponent per row, and
        // its type is fixed to FLP_VIRTUAL.
        Shape mantOutTemporary = Shape.of(16, 4202);
        Shape expOutTemporary = Shape.of(16, 1);

        SbData outTemporaryVector = new SbData(mantOutTemporary, expOutTemporary, EtensorType.FLP_VIRTUAL);
        setOutPort(outIoUTempPort, outTemporaryVector);

        
    }

    @Override
    public MaxVecPrepObbTdb toTdBox() {
        // Positional order: the three index inputs, SQR a, coordinate, three max outputs, angles
        // input, angle output, IoU temporary, then SQR b, c and scov. This order must line up with
        // the MaxVecPrepTdb constructor parameters.
        MaxVecPrepObbTdb tdbox = new MaxVecPrepObbTdb(getTag(), 
                new EtensorDescriptor((SbData) getPortData(inMaxClassIndexPort)),
                new EtensorDescriptor((SbData) getPortData(inMaxVectorIndexPort)),
                new EtensorDescriptor((SbData) getPortData(inMaxElementIndexPort)),
                new EtensorDescriptor((SbData) getPortData(inSQRPort_a)),
                new EtensorDescriptor((SbData) getPortData(inCordinatePort)),
                new EtensorDescriptor((SbData) getPortData(outMaxCordinatePort)),
                new EtensorDescriptor((SbData) getPortData(outMaxSQRPort)),
                new EtensorDescriptor((SbData) getPortData(outMaxClassIndexPort)),
                new EtensorDescriptor((SbData) getPortData(inAnglesPort)),
                new EtensorDescriptor((SbData) getPortData(outMaxAnglePort)),
                new EtensorDescriptor((SbData) getPortData(outIoUTempPort)),
                new EtensorDescriptor((SbData) getPortData(inSQRPort_b)),
                new EtensorDescriptor((SbData) getPortData(inSQRPort_c)),
                new EtensorDescriptor((SbData) getPortData(inSQRPort_scov))
                );

        return tdbox;
    }

}
