package converter.stages.newconverter.memalloc;

import dsp.etdmodel.newboxes.api.DBox;
import dsp.etdmodel.newdesc.DTensorDesc;

/**
 * Class used as key for Map between the boxes ports that need memory to their
 * allocated mem
 *
 * The boxes that require memory allocation are represented only by the ports
 * that have data to write, everything is boxes not data tensors
 *
 */
public class AllocId {

    /**
     * No equals or hashCode is defined, so map lookups by AllocId match the same instance, not
     * merely the same box and port.
     */
    public DBox box;
    public String portName;

    public AllocId(DBox box, String portName)
    {
        this.box = box;
        this.portName = portName;
    }


    /**
     *
     * @return TensorDesc of the current port, should be guaranteed to be
     * of type "DTensorDesc"
     */
    public DTensorDesc getDesc()
    {
        // Throws ClassCastException when the port data is not a DTensorDesc.
        return  DTensorDesc.class.cast(this.box.getPortData(this.portName));
    }
}
