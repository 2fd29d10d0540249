/*
 * Collects network debug records and writes the whole model tree to a file as pretty-printed JSON.
 */
package converter.stages.debuginfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dsp.common.TestOptions;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class PhyModelDebugInfo{

    public List<NwDebugInfo> nwList;
    
    public PhyModelDebugInfo(){
        nwList = new ArrayList<>();
    }
    
    public void addNw(NwDebugInfo nw){
        nwList.add(nw);
    }

    /**
     * The PrintWriter constructor creates or truncates the file; its FileNotFoundException is
     * routed to the TestOptions assertion with its message instead of being thrown.
     */
    public void toJson(String filePath) throws RuntimeException {
        String jsonStr = toJsonString(this);
        try (PrintWriter out = new PrintWriter(filePath)) {
            out.println(jsonStr);
            out.flush();
        } catch (IOException e) {
            TestOptions.getInstance().assertion(false, e.getMessage());
        }
    }

    /**
     * Builds a new Gson on each call; nested lists and private fields are included.
     */
    public static String toJsonString(PhyModelDebugInfo etdModel) throws RuntimeException {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setPrettyPrinting();
        Gson gson = gsonBuilder.create();
        String jsonStr = gson.toJson(etdModel);
        return jsonStr;
    }
}
