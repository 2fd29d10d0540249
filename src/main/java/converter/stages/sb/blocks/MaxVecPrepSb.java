/*
 * Declares a box with five input ports (class, vector and element indices, SQR and coordinates)
 * and four output ports of fixed shape. The shapes do not depend on the inputs. The coordinate and
 * SQR outputs take the coordinate input's type, and the class-index and scores-indices outputs are
 * always FLP_VIRTUAL. toTdBox passes the five input descriptors followed by the four output
 * descriptors to MaxVecPrepTdb.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.enums.EtensorType;
import dsp.etdmodel.boxes.MaxVecPrepTdb;

public class MaxVecPrepSb extends ShapeBox {
    public static String inMaxClassIndexPort = "inMaxClassIndex";
    public static String inMaxVectorIndexPort = "inMaxVectorIndex";
    public static String inMaxElementIndexPort = "inMaxElementIndex";
    public static String inSQRPort = "inSQR";
    public static String inCordinatePort = "inCordinate";
    public static String outMaxCordinatePort = "outMaxCordinate";
    public static String outMaxSQRPort = "outMaxSQR";
    public static String outMaxClassIndexPort = "outMaxClassIndex";

    public static String outScoresIndicesPort = "outScoresIndices";

    /**
     * Empty SbData placeholders let calcOutputShape run before any real input is attached.
     */
    public MaxVecPrepSb(String tag) {
        super(tag);
        setInPort(inMaxClassIndexPort, new SbData());
        setInPort(inMaxVectorIndexPort, new SbData());
        setInPort(inMaxElementIndexPort, new SbData());
        setInPort(inSQRPort, new SbData());
        setInPort(inCordinatePort, new SbData());
        setOutPort(outMaxCordinatePort, new SbData());
        setOutPort(outMaxSQRPort, new SbData());
        setOutPort(outMaxClassIndexPort, new SbData());
        setOutPort(outScoresIndicesPort, new SbData());

        calcOutputShape();
    }

    /**
     * calcOutputShape runs once in this(tag) on empty inputs and again here after the real inputs
     * are set, so the output types follow the real coordinate input.
     */
    public MaxVecPrepSb(String tag,
                        SbData inMaxClassIndex,
                        SbData inMaxVectorIndex,
                        SbData inMaxElementIndex,
                        SbData inSqr,
                        SbData inCordinate) {
        this(tag);
        setInPort(inMaxClassIndexPort, inMaxClassIndex);
        setInPort(inMaxVectorIndexPort, inMaxVectorIndex);
        setInPort(inMaxElementIndexPort, inMaxElementIndex);
        setInPort(inSQRPort, inSqr);
        setInPort(inCordinatePort, inCordinate);
        calcOutputShape();
    }

    public MaxVecPrepSb(MaxVecPrepSb other) {
        super(other);
    }

    @Override
    public MaxVecPrepSb copy() {
        return new MaxVecPrepSb(this);
    }

    @Override
    public void calcOutputShape() {
        // Only the type of the coordinate input matters here; its dimensions are never read.
        SbData inSbData = (SbData) getPortData(inCordinatePort); //cordinates for max
 
        Shape mantOutShapeMaxCordinate  = Shape.of(16, 1, 4);
        Shape expOutShapeMaxCordinate   = Shape.of(16, 1, 1);
        SbData outSbDataMaxCordinate = new SbData(mantOutShapeMaxCordinate, expOutShapeMaxCordinate, inSbData.getType());

        // The SQR output carries one mantissa value per row (16x1x1), in contrast to the 4 values
        // per row of the coordinate output.
        Shape mantOutShapeIndx  = Shape.of(16, 1, 1);
        Shape expOutShapeIndx   = Shape.of(16, 1, 1);
        SbData outSbDataSingleVector = new SbData(mantOutShapeIndx, expOutShapeIndx, inSbData.getType());

        setOutPort(outMaxCordinatePort, outSbDataMaxCordinate);
        setOutPort(outMaxSQRPort, outSbDataSingleVector);

        Shape outMaxClassIdxMant   = Shape.of(16, 1, 1);
        Shape outMaxClassIdxExp    = Shape.of(16, 1, 1);
        setOutPort(outMaxClassIndexPort, new SbData(outMaxClassIdxMant, outMaxClassIdxExp, EtensorType.FLP_VIRTUAL));
        // The scores-indices output has 8 rows instead of 16 and is always FLP_VIRTUAL.
        setOutPort(outScoresIndicesPort, new SbData(Shape.of(8, 1, 1), Shape.of(8, 1, 1), EtensorType.FLP_VIRTUAL));
    }

    @Override
    public MaxVecPrepTdb toTdBox() {
        // Order is the five inputs in declaration order followed by the four outputs, and it must
        // match MaxVecPrepTdb's parameters positionally.
        MaxVecPrepTdb tdbox = new MaxVecPrepTdb(getTag(), 
                new EtensorDescriptor((SbData) getPortData(inMaxClassIndexPort)),
                new EtensorDescriptor((SbData) getPortData(inMaxVectorIndexPort)),
                new EtensorDescriptor((SbData) getPortData(inMaxElementIndexPort)),
                new EtensorDescriptor((SbData) getPortData(inSQRPort)),
                new EtensorDescriptor((SbData) getPortData(inCordinatePort)),
                new EtensorDescriptor((SbData) getPortData(outMaxCordinatePort)),
                new EtensorDescriptor((SbData) getPortData(outMaxSQRPort)),
                new EtensorDescriptor((SbData) getPortData(outMaxClassIndexPort)),
                new EtensorDescriptor((SbData) getPortData(outScoresIndicesPort)));

        return tdbox;
    }

}
