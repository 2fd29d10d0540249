/*
 * Identifies one tensor to allocate by its node, port name and tensor type, and getDesc resolves
 * it to the mantissa or exponent descriptor of that port's data.
 */
package converter.stages.sb2tdb.general;

import dsp.common.EtensorDescriptor;
import dsp.common.TensorDescriptor;
import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.general.TensorType;

public class AllocId {
    public TdBox tdBox;
    public String portName;
    public TensorType tensorType;

    public AllocId(TdBox tdBox, String portName, TensorType tensorType) {
        this.tdBox = tdBox;
        this.portName = portName;
        this.tensorType = tensorType;
    }

    /**
     * Any tensor type other than Mant selects the exponent part, and the cast requires the port
     * data to be an EtensorDescriptor.
     */
    public TensorDescriptor getDesc() {
        if (tensorType.equals(TensorType.Mant))
            return ((EtensorDescriptor) tdBox.getPortData(portName)).getMant();
        else
            return ((EtensorDescriptor) tdBox.getPortData(portName)).getExp();
    }
}
