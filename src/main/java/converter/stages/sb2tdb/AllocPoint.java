/*
 * Plain holder pairing a TdBox and one of its output port names with a tensor type.
 */
package converter.stages.sb2tdb;

import dsp.etdmodel.general.TdBox;
import dsp.etdmodel.general.TensorType;

public class AllocPoint {
    public TdBox tdBox;
    public String outPortName;
    public TensorType tensorType;
}
