package converter.stages.boxes.api;

import dsp.common.Etensor;

import network.parser.general.MemInfo;

/**
 * The type D static info
 */
public class DStaticInfo {
    private Etensor etensor;  //assume it can have one (I haven't to create subclasses of in,out,const tensor)
    private MemInfo memInfo;
    private String name;

    /**
     * constructor - create inactive object
     */
    public DStaticInfo () {
        // Name stays null here; etensor and memInfo start as empty objects.
        etensor = new Etensor();
        memInfo = new MemInfo();
    }

    /**
     * Instantiates a new D static info.
     *
     * @param etensor the etensor
     * @param memInfo the mem info
     * @param name    the name
     */
    public DStaticInfo(Etensor etensor, MemInfo memInfo, String name) {
        // References are stored as given with no null check, so getEtensor returns null if null
        // was passed.
        this.etensor = etensor;     //assume it has one
        this.memInfo = memInfo;
        this.name = name;
    }

    /**
     * Get etensor.
     *
     * @return Etensor - if has - else null
     */
    public Etensor getEtensor() {
        return etensor;
    }

    /**
     * Get mem info.
     *
     * @return MemInfo
     */
    public MemInfo getMemInfo() {
        return memInfo;
    }

    /**
     * Get name string.
     *
     * @return string
     */
    public String getName() {
        return name;
    }
}
