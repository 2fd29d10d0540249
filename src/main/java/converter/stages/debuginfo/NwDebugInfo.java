/*
 * Groups the fln debug records of one network under netId, in the order addFln is called.
 */
package converter.stages.debuginfo;

import java.util.ArrayList;
import java.util.List;

public class NwDebugInfo {
    public int netId;
    public List<FlnPhyDebugInfo> flnList;

    public NwDebugInfo(){
        flnList  = new ArrayList<FlnPhyDebugInfo>();
    }
    
    public void addFln(FlnPhyDebugInfo fln){
        flnList.add(fln);
    }
}
