/*
 * Describes a unit block at the shape stage as a set of named ports and params; no values are
 * processed here. The tag-only constructor opens the score, box, index, condition, const0 and
 * square inputs and their matching outputs with empty data. The full constructor fills those plus
 * the angle, constant, LUT and IoU temp inputs, stores the threshold, unit type and mlBoxes
 * params, and then calls calcOutputShape. That method gives the result outputs fixed shapes typed
 * like inScores and sets the other outputs from their matching inputs.
 */
package converter.stages.sb.blocks;

import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.common.enums.EtensorType;

public class NmsObbUnitSb extends ShapeBox{

	// input port names
	public static String inScoresPort = "inScores";
	public static String inBoxesPort = "inBoxes";
	public static String inClassesIndexPort = "inClassesIndex";
    public static String inMaxScoresVecPort = "inMaxScoresVec";
	public static String inMaxVecIdxPort = "inMaxVecIdx";
	/**
	 * inMaxElI gets no port from the tag-only constructor; only the full constructor sets it.
	 */
	public static String inMaxElIPort = "inMaxElI";
	public static String inIOUConditionVecPort = "inIOUConditionVec";
	public static String inConst0Port = "inConst0";
	public static String inSqrPort_a = "inSqrPort_a";
	public static String inSqrPort_b = "inSqrPort_b";
	public static String inSqrPort_c = "inSqrPort_c";
	public static String inSqrPort_scov = "inSqrPort_scov";

	// output ports names
	public static String outBoxPort = "outBox";
	public static String outScorePort = "outScore";
	public static String outClassIndexPort = "outClassIndex";
	public static String outFilteredScoresPort = "outFilteredScores";
	public static String outMaxScoresVecPort = "outMaxScoresVec";
	public static String outIOUConditionVecPort = "outIOUConditionVec";
	public static String outBoxesPort = "outBoxes";
	public static String outConst0Port = "outConst0";
	public static String outMaxVecIdxPort = "outMaxVecIdx";
	public static String outMaxElIPort = "outMaxElI";
	/**
	 * outScoresIndices has no port until calcOutputShape creates it.
	 */
	public static String outScoresIndicesPort = "outScoresIndices";

	// angle ports names
	public static String inAnglesPort =  "inAngles";
	/**
	 * outAngles and outMaxAngle, like outScoresIndices and outIoUTemp, exist only after
	 * calcOutputShape. inAngles and the constant and LUT inputs below are opened only by the full
	 * constructor.
	 */
	public static String outAnglesPort = "outAngles";
	public static String outMaxAnglePort = "outMaxAngle";

	// const port names
	public static String inConst1Port = "const1_16Bit";
	public static String inConst016Port = "const0_16Bit";
	public static String inConst1e7Port = "const1e7_16Bit";
	public static String inConstminus2Port = "constminus2_16Bit";
	public static String inConst4Port = "const4_16Bit";
	public static String inConstminus23Port = "constminus23_16Bit";
	public static String inConstswh8Port = "constswh8_16Bit";
	public static String inConstswh4Port = "constswh4_16Bit";
	public static String inConstswh4_1Port = "constswh4_1_16Bit";
	public static String inConst7Port = "const7_16Bit";
	public static String inConst0x4000Port = "const0x4000_16Bit";
	public static String inConstlog2Port = "constlog2_16Bit";
	public static String inConst2Port = "const2_16Bit";
	public static String inConstsxy4Port = "constsxy4_16Bit";

	// LUT and IoU temp ports names
	public static String inLutSqrt1Port = "lutSqrt1";
	public static String inLutExpMsbPort = "lutExpMsb";
	public static String inLutExpLsbPort = "lutExpLsb";
	public static String inLutDiv1Port = "lutDiv1";
	public static String inLutLogPort =  "lutLog";
	/**
	 * iouTemp is an input filled by the full constructor, while outIoUTemp is produced by
	 * calcOutputShape.
	 */
	public static String iouTempPort = "iouTemp";
	public static String outIoUTempPort = "outIoUTemp";

	// params
	public static String inThrIOUParam = "inThrIOU";
	public static String unitTypeParam = "unitType";
	/**
	 * mlBoxes is stored by the full constructor from its double argument; mlAngles is not set by
	 * the code here.
	 */
	public static String mlBoxesName = "mlBoxes";
	public static String mlAnglesName = "mlAngles";

	// values
	public static final String UnitTypeInit = "init";
	/**
	 * The full constructor stores whatever unit type string it is given and does not check it
	 * against these two values.
	 */
	public static final String UnitTypeSS = "steadyS";

	//-----------------------------------
	// constructors
	//-----------------------------------
	public NmsObbUnitSb(String tag) {
		// Opens eleven inputs and ten outputs with empty SbData, so later setInPort calls
		// overwrite ports that already exist.
		super(tag);
		setInPort(inScoresPort, new SbData());
		setInPort(inBoxesPort, new SbData());
		setInPort(inClassesIndexPort, new SbData());
		setInPort(inMaxScoresVecPort, new SbData());
		setInPort(inMaxVecIdxPort, new SbData());
		setInPort(inIOUConditionVecPort, new SbData());
		setInPort(inConst0Port, new SbData());
		setInPort(inSqrPort_a, new SbData());
		setInPort(inSqrPort_b, new SbData());
		setInPort(inSqrPort_c, new SbData());
		setInPort(inSqrPort_scov, new SbData());

		setOutPort(outBoxPort, new SbData());
		setOutPort(outScorePort, new SbData());
		setOutPort(outClassIndexPort, new SbData());
		setOutPort(outFilteredScoresPort, new SbData());
		setOutPort(outMaxScoresVecPort, new SbData());
		setOutPort(outIOUConditionVecPort, new SbData());
		setOutPort(outBoxesPort, new SbData());
		setOutPort(outConst0Port, new SbData());
		setOutPort(outMaxVecIdxPort, new SbData());
		setOutPort(outMaxElIPort, new SbData());
	}

	/**
	 * Arguments are taken by position and do not follow the port list. inMaxVecIdx and inMaxElI
	 * come before inClasses. The threshold and unit type sit between inSqr_a and inAngles.
	 * inSqr_b, inSqr_c and mlBoxes come after inIouTemp. A caller must match this order exactly,
	 * since most arguments share the SbData type and a swap would not be rejected by the compiler.
	 */
	public NmsObbUnitSb(String tag,
					 SbData inScores,
					 SbData inBoxes,
					 SbData inMaxVecIdx,
					 SbData inMaxElI,
					 SbData inClasses,
					 SbData inMaxScoresVec,
					 SbData inIOUConditionVec,
					 SbData inConst0Vec,
					 SbData inSqr_a,
					 int inThrIOU,
					 String unitTypeVal,
					 SbData inAngles,
					 SbData inConst1,
					 SbData inConst016b,
					 SbData inConst1e7,
					 SbData inLutSqrt1,
					 SbData inLutExpMsb,
					 SbData inLutExpLsb,
					 SbData inLutDiv1,
					 SbData inLutLog,
					 SbData inIouTemp,
					 SbData inSqr_b,
					 SbData inSqr_c,
					 double mlBoxes,
					 SbData inConstminus2,
					 SbData inConst4,
					 SbData inConstminus23,
					 SbData inConstswh8,
					 SbData inConstswh4,
					 SbData inConst7,
					 SbData inConst0x4000,
					 SbData inConstlog2,
					 SbData inConst2,
					 SbData inSqr_scov,
					 SbData inConstsxy4,
					 SbData inConstswh4_1) {
		// Runs the tag constructor first so the base ports exist before they are overwritten here.
		this(tag);
		setInPort(inScoresPort, inScores);
		setInPort(inBoxesPort, inBoxes);
		setInPort(inClassesIndexPort, inClasses);
		setInPort(inMaxScoresVecPort, inMaxScoresVec);
		setInPort(inMaxVecIdxPort, inMaxVecIdx);
		setInPort(inMaxElIPort, inMaxElI);
		setInPort(inIOUConditionVecPort, inIOUConditionVec);
		setInPort(inConst0Port, inConst0Vec);
		setInPort(inSqrPort_a, inSqr_a);
		setInPort(inSqrPort_b, inSqr_b);
		setInPort(inSqrPort_c, inSqr_c);
		setInPort(inSqrPort_scov, inSqr_scov);

		// The threshold is passed to setParamData as a plain int, while the unit type is wrapped
		// in a Param.
		setParamData(inThrIOUParam, inThrIOU);
        this.setParamData(unitTypeParam, new Param(unitTypeVal));

        setInPort(inAnglesPort, inAngles);
		setInPort(inConst1Port, inConst1);
		setInPort(inConst016Port, inConst016b);
		setInPort(inConst1e7Port, inConst1e7);

		setInPort(inLutSqrt1Port, inLutSqrt1);
		setInPort(inLutExpMsbPort, inLutExpMsb);
		setInPort(inLutExpLsbPort, inLutExpLsb);
		setInPort(inLutDiv1Port, inLutDiv1);
		setInPort(inLutLogPort, inLutLog);
		setInPort(iouTempPort, inIouTemp);

		setParamData(mlBoxesName, mlBoxes);

		setInPort(inConstminus2Port, inConstminus2);
		setInPort(inConst4Port, inConst4);
		setInPort(inConstminus23Port, inConstminus23);
		setInPort(inConstswh8Port, inConstswh8);
		setInPort(inConstswh4Port, inConstswh4);
		setInPort(inConstswh4_1Port, inConstswh4_1);
		setInPort(inConst7Port, inConst7);
		setInPort(inConst0x4000Port, inConst0x4000);
		setInPort(inConstlog2Port, inConstlog2);
		setInPort(inConst2Port, inConst2);
		setInPort(inConstsxy4Port, inConstsxy4);


		// Runs last because it reads inScores, the inputs it sets outputs from and inAngles, all
		// of which must already be set.
		calcOutputShape();
	}

	/**
	 * Only base-class state is taken from other; this class declares no instance fields.
	 */
	public NmsObbUnitSb(NmsObbUnitSb other) {
		super(other);
	}

	//--------------------------------------------------
	// SbBox interface
	//--------------------------------------------------
	@Override
	public NmsObbUnitSb copy() { return new NmsObbUnitSb(this); }

	@Override
	public void calcOutputShape() {

		// Every output built here takes its element type from inScores, so that port must hold
		// data before this runs.
		SbData inScoresSbData = (SbData)getPortData(inScoresPort);
		SbData inMaxScoreSbData = (SbData)getPortData(inMaxScoresVecPort);
		SbData inIOUSbData = (SbData)getPortData(inIOUConditionVecPort);

		// calculate output shape
		Shape mantOutShape = Shape.of(32,1,1);
		Shape expOutShape = Shape.of(32, 1, 1);
		Shape boxesMantOutShape = Shape.of(32,1,4);
		Shape boxesExpOutShape = Shape.of(32,1,1);

		SbData outSbDataSingleVector = new SbData(mantOutShape, expOutShape, inScoresSbData.getType());
		SbData boxesOutSbData = new SbData(boxesMantOutShape, boxesExpOutShape, inScoresSbData.getType());
		new SbData(boxesMantOutShape, boxesExpOutShape, inScoresSbData.getType());
		SbData scoresIndicesOut = new SbData(Shape.of(8,1,1), Shape.of(8,1,1), inScoresSbData.getType());

		// set output port
		setOutPort(outBoxPort, boxesOutSbData);
		setOutPort(outScorePort, outSbDataSingleVector);

		// outScore and outClassIndex are given the same SbData object.
		setOutPort(outClassIndexPort, outSbDataSingleVector);
		// These outputs are set from the data of the matching input ports, so their shapes follow
		// whatever was passed in.
		setOutPort(outFilteredScoresPort, inScoresSbData);
		setOutPort(outMaxScoresVecPort, inMaxScoreSbData);
		setOutPort(outIOUConditionVecPort, inIOUSbData);
		setOutPort(outBoxesPort, (SbData)getPortData(inBoxesPort));
		setOutPort(outConst0Port, (SbData)getPortData(inConst0Port));
		setOutPort(outMaxVecIdxPort, (SbData)getPortData(inMaxVecIdxPort));
		setOutPort(outMaxElIPort, (SbData)getPortData(inMaxElIPort));
		setOutPort(outScoresIndicesPort, scoresIndicesOut);
		// The max angle output gets its own 32x1x1 data object instead of the one used for the
		// score vector.
		SbData angleOutSbData = new SbData(mantOutShape, expOutShape, inScoresSbData.getType());
		setOutPort(outMaxAnglePort, angleOutSbData);
		setOutPort(outAnglesPort, (SbData)getPortData(inAnglesPort));

		Shape outTempMant = Shape.of(16,1,1);
		Shape outTempExp = Shape.of(16,1,1);
		// The IoU temp output is 16x1x1 and typed FLP_VIRTUAL whatever the score type is.
		setOutPort(outIoUTempPort, new SbData(outTempMant, outTempExp, EtensorType.FLP_VIRTUAL));
	}
}
