/*
 * Describes an element-wise activation block with one input and one output. It keeps its function
 * name, threshold and shift amounts as named parameters and passes them on when it is turned into
 * a ReluTdb. The output takes the input's mantissa shape, exponent shape and type, so the shape
 * does not change through the block. The full constructor stores every parameter, fixes the memory
 * constraint index at 0 and computes the output right away, so toTdBox can follow directly.
 */
package converter.stages.sb.blocks;

import dsp.common.EtensorDescriptor;
import dsp.common.Param;
import dsp.common.SbData;
import dsp.common.Shape;
import dsp.etdmodel.boxes.ReluTdb;

import java.util.Arrays;

public class ReluSb extends SizeConstrainShapeBox {
	
	public static String funcName = "funcName";
	public static String alpha = "alpha";
	public static String alphaShift = "alphaShift";
	public static String inputShift = "inputShift";
	public static String reluThHigh = "reluThHigh";
	public static String isOutput8U = "isOutput8U";
	public static String shiftMlOut = "mlOut";
	
	public ReluSb(String tag) {
		super(tag, (int)1, (int)1, MultiInputsType.GENERIC, (boolean)false);
	}

	/**
	 * isOutputUnsigned is stored under the isOutput8U key and mlOfmap under the mlOut key.
	 */
	public ReluSb(String tag, SbData in,
			int reluThHighVal, int alphaVal, int alphaShiftVal,int inputShiftVal, String funcNameVal,
			Boolean isOutputUnsigned, int mlOfmap) {
		super(tag, (int)1, (int)1, Arrays.asList(in), MultiInputsType.GENERIC, (boolean)false);
		setParamData(funcName, new Param(funcNameVal));
		setParamData(reluThHigh, new Param(reluThHighVal));
		setParamData(alpha, new Param(alphaVal));
		setParamData(alphaShift, new Param(alphaShiftVal));
		setParamData(inputShift, new Param(inputShiftVal));
		setParamData(isOutput8U, new Param(isOutputUnsigned));
		setParamData(shiftMlOut, new Param(mlOfmap));
		this.setMemConstraintsIdx((int)0);
		calcOutputShape();
	}
	
	public ReluSb(ReluSb other) {
		super(other);
	}
	
	public Integer getReluThHigh() {
		return (Integer)getParamData(reluThHigh).getInt();
	}
	
	public Integer getAlpha() {
		return (Integer)getParamData(alpha).getInt();
	} 
	
	public Integer getAlphaShift() {
		return (Integer)getParamData(alphaShift).getInt();
	}
	
	public Integer getInputShift() {
		return (Integer)getParamData(inputShift).getInt();
	}

	public String getFuncName() {
		return getParamData(funcName).toString();
	}
	
	public Boolean getIs8U() {
		return (Boolean)getParamData(isOutput8U).getBoolean();
	}
	public Integer getShiftMlOut() {
		return (Integer)getParamData(shiftMlOut).getInt();
	}
	
	public ReluSb copy() {
		return new ReluSb(this);		
	}
	
	public void calcOutputShape() {
		SbData inSbData = (SbData)getPortData(getInPortName(0));
		Shape mantInShape = inSbData.getMant();
		Shape expInShape = inSbData.getExp();
		// New Shape objects are built from the input's shapes, so the output port holds its own
		// instances.
		Shape mantOutShape = new Shape(mantInShape);
		Shape expOutShape = new Shape(expInShape);
		SbData outSbData = new SbData(mantOutShape, expOutShape, inSbData.getType());
		this.setOutPort(getOutPortName(0), outSbData);
	}
	
	@Override
	public ReluTdb toTdBox() {
		// Each boxed getter is unboxed in the order the ReluTdb constructor takes them. The port
		// descriptors come from the current port data, so calcOutputShape must have run first.
		ReluTdb tdbox = new ReluTdb(getTag(), new EtensorDescriptor ((SbData)getPortData(getInPortName(0))), 
				new EtensorDescriptor ((SbData)getPortData(getOutPortName(0))),
				(int)getReluThHigh(), 
				(int)getAlpha(),
				(int)getAlphaShift(),
				(int)getInputShift(),
				(String)getFuncName(),
				(boolean)getIs8U(),
				(int)getShiftMlOut(),
				(int)getMemConstraintsIdx());
		return tdbox;
	}	
	
}
