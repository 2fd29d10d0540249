/*
 * Pairs a tensor descriptor with the constant data it describes, and checks that the two agree.
 * The mantissa shape and bit width must always match. For any type other than FXP, the exponent
 * shape and bit width must also match. The two-argument constructor runs this check at once, but
 * the setters do not run it again.
 */
package network.parser.general;

import dsp.common.Etensor;
import dsp.common.EtensorDescriptor;
import dsp.common.enums.EtensorType;

public class ConstInfo {
	public EtensorDescriptor descriptor;
	public Etensor etensor;
	
	public ConstInfo() {}
	
	public ConstInfo(EtensorDescriptor descriptor, Etensor etensor) {
		this.descriptor = descriptor;
		this.etensor = etensor;
		// The boolean result is not kept here. A mismatch stops construction only when assertions
		// are enabled, because the assert then throws AssertionError.
		checkValidity();
	}
	
	public EtensorDescriptor getDescriptor() {
		return descriptor;
	}
	public void setDescriptor(EtensorDescriptor descriptor) {
		this.descriptor = descriptor;
	}
	public Etensor getEtensor() {
		return etensor;
	}
	public void setEtensor(Etensor etensor) {
		this.etensor = etensor;
	}

	@Override
	public String toString() {
		// Reads etensor directly, so an instance built with the no-argument constructor throws
		// NullPointerException here until setEtensor has been called.
		return "ConstInfo [descriptor=" + descriptor + ", etensor: mantShape=" + etensor.getMant().getShape() + "+]";
	}
	
	/**
	 * Returns false at the first mismatch, checking the mantissa shape, then the mantissa bits,
	 * then the exponent shape and bits. The exponent checks are skipped for FXP. With assertions
	 * on, the assert throws first, and its message carries both values.
	 */
	public boolean checkValidity() {
		// Check mant shape
		if(!descriptor.getMant().getScalarShape().isEqual(etensor.getMant().getShape())) {
			assert false : "etensor mantShape=" + etensor.getMant().getShape().toString() + " descriptor mantShape=" + descriptor.getMant().getScalarShape().toString();
			return false;
		}

		// Check mant num of bits
		if(descriptor.getMant().getBits() != etensor.getMant().getNofBits()) {
			assert false : "etensor mant bits=" + etensor.getMant().getNofBits() + " descriptor mant bits=" + descriptor.getMant().getBits();
			return false;
		}

		if(!descriptor.getType().equals(EtensorType.FXP)) {
			// Check exp shape
			if(!descriptor.getExp().getScalarShape().isEqual(etensor.getExp().getShape())) {
				assert false : "etensor expShape=" + etensor.getExp().getShape().toString() + " descriptor expShape=" + descriptor.getExp().getScalarShape().toString();
				return false;
			}

			// Check exp num of bits
			if(descriptor.getExp().getBits() != etensor.getExp().getNofBits()) {
				assert false : "etensor exp bits=" + etensor.getExp().getNofBits() + " descriptor exp bits=" + descriptor.getExp().getBits();
				return false;
			}
		}

		return true;
	}
}
