package dsp.etdmodel.newdesc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The quantization info of every box of one FLN, by box tag.
 */
public class DFlnQinfo {
    private final Map<String, DBoxQinfo> boxes = new LinkedHashMap<>();

    public void addBox(String tag, DBoxQinfo boxQinfo) {
        boxes.put(tag, boxQinfo);
    }
}
