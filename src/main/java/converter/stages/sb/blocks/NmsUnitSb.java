/*
 * Describes a unit block at the shape stage through named ports and two params, without handling
 * values. The tag-only constructor opens its core inputs and outputs with empty data. The full
 * constructor fills the inputs, stores the threshold and unit type, and then calls
 * calcOutputShape. That method gives the result outputs fixed shapes typed like inScores and sets
 * the remaining outputs from the matching inputs.
 */
package converter.stages.sb.blocks;

import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;

public class NmsUnitSb extends ShapeBox {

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
	public static String inSqrPort = "inSqrPort";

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
	 * outScoresIndices is created only by calcOutputShape.
	 */
	public static String outScoresIndicesPort = "outScoresIndices";

	// params
	public static String inThrIOUParam = "inThrIOU";
	public static String unitTypeParam = "unitType";

	// values
	public static final String UnitTypeInit = "init";
	public static final String UnitTypeSS = "steadyS";

	//-----------------------------------
	// constructors
	//-----------------------------------
	public NmsUnitSb(String tag) {
		// Opens eight inputs and ten outputs with empty SbData, which the full constructor then
		// overwrites.
		super(tag);
		setInPort(inScoresPort, new SbData());
		setInPort(inBoxesPort, new SbData());
		setInPort(inClassesIndexPort, new SbData());
		setInPort(inMaxScoresVecPort, new SbData());
		setInPort(inMaxVecIdxPort, new SbData());
		setInPort(inIOUConditionVecPort, new SbData());
		setInPort(inConst0Port, new SbData());
		setInPort(inSqrPort, new SbData());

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
	 * Argument order differs from the port list: inMaxVecIdx and inMaxElI come before inClasses,
	 * so the sixth argument is the class index data. calcOutputShape runs last because it reads
	 * the filled ports.
	 */
	public NmsUnitSb(String tag, SbData inScores, SbData inBoxes, SbData inMaxVecIdx,
					 SbData inMaxElI, SbData inClasses,
					 SbData inMaxScoresVec, SbData inIOUConditionVec, SbData inConst0Vec,
					 SbData inSqr, int inThrIOU, String unitTypeVal) {
		this(tag);
		setInPort(inScoresPort, inScores);
		setInPort(inBoxesPort, inBoxes);
		setInPort(inClassesIndexPort, inClasses);
		setInPort(inMaxScoresVecPort, inMaxScoresVec);
		setInPort(inMaxVecIdxPort, inMaxVecIdx);
		setInPort(inMaxElIPort, inMaxElI);
		setInPort(inIOUConditionVecPort, inIOUConditionVec);
		setInPort(inConst0Port, inConst0Vec);
		setInPort(inSqrPort, inSqr);

		// The threshold is stored as a plain int, while the unit type is wrapped in a Param.
		setParamData(inThrIOUParam, inThrIOU);
        this.setParamData(unitTypeParam, new Param(unitTypeVal));

        calcOutputShape();
	}

	/**
	 * Only base-class state is taken from other; this class declares no instance fields.
	 */
	public NmsUnitSb(NmsUnitSb other) {
		super(other);
	}

	//--------------------------------------------------
	// SbBox interface
	//--------------------------------------------------
	@Override
	public NmsUnitSb copy() { return new NmsUnitSb(this); }

	@Override
	public void calcOutputShape() {

		// The types of the new outputs come from inScores, so that port must hold data before this
		// runs.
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

		SbData scoresIndicesOut = new SbData(Shape.of(8,1,1), Shape.of(8,1,1), inScoresSbData.getType());

		// set output port
		setOutPort(outBoxPort, boxesOutSbData);
		setOutPort(outScorePort, outSbDataSingleVector);

		// outScore and outClassIndex are given the same SbData object.
		setOutPort(outClassIndexPort, outSbDataSingleVector);
		// These outputs are set from the matching input port data, so their shapes follow the
		// inputs.
		setOutPort(outFilteredScoresPort, inScoresSbData);
		setOutPort(outMaxScoresVecPort, inMaxScoreSbData);
		setOutPort(outIOUConditionVecPort, inIOUSbData);
		setOutPort(outBoxesPort, (SbData)getPortData(inBoxesPort));
		setOutPort(outConst0Port, (SbData)getPortData(inConst0Port));
		setOutPort(outMaxVecIdxPort, (SbData)getPortData(inMaxVecIdxPort));
		setOutPort(outMaxElIPort, (SbData)getPortData(inMaxElIPort));
		setOutPort(outScoresIndicesPort, scoresIndicesOut);


	}
}
