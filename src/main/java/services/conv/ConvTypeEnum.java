/*
 * Lists seven convolution variants and maps each one to a FlnType value through a static switch.
 */
package services.conv;

import dsp.common.enums.FlnType;

public enum ConvTypeEnum {
	CONV2D, 
	GRCONV2D, 
	FIRSTCONV,
	CONVTRANSPOSE, 
	MATRIXMUL,
	CONVDYN,
	GRCONVOPT;
	
	
	public static FlnType convTypeToFlnType(ConvTypeEnum convTypeEnum) {
		// Every constant has a case, so the trailing ConvQReluQ return runs only for a constant
		// without one; a null argument throws NullPointerException in the switch.
		switch (convTypeEnum) {
		case CONV2D:
			return FlnType.ConvQReluQ;
		case GRCONV2D:
			return FlnType.ConvGrQReluQ;
		case FIRSTCONV:
			return FlnType.ConvOptQReluQ;
		case CONVTRANSPOSE:
			return FlnType.ConvTranspose;
		case MATRIXMUL:
			return FlnType.MatrixMul;
		case CONVDYN:
			return FlnType.ConvDynQReluQ; 
		case GRCONVOPT:
			return FlnType.ConvGrOptQReluQ;	
		}
		
		//default
		return FlnType.ConvQReluQ; 
	}
}
