/*
 * Holds a network's physical model: its NetworkInfo, the output path, and one
 * FlnInfoFxp/DFlnInfoFxp pair per FLN in the order they were added. It can write itself out as
 * pretty-printed JSON. When a caller adds only one half of a pair, a fresh empty object fills the
 * other half, so the single-object adds never leave a side null.
 */
package network.parser.logicToPhysical;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import converter.stages.boxes.api.DFlnInfoFxp;

import dsp.common.TestOptions;
import dsp.common.Tuple2;
import dsp.logic.NetworkInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import network.parser.general.FlnInfoFxp;

public class PhyModel {

    private NetworkInfo nwInfo;
    private List<Tuple2<FlnInfoFxp,DFlnInfoFxp>> flns;
    private String dstPath;

    public PhyModel(NetworkInfo nwInfo, String dstPath) {
        this.nwInfo = nwInfo;
        this.dstPath = dstPath;
        flns = new ArrayList<>();
    }

    public String getDstPath() {
        return dstPath;
    }

    public void addFlnPhys(FlnInfoFxp flnInfoFxp){
        flns.add(new Tuple2(flnInfoFxp,new DFlnInfoFxp()));
    }

    public void addFlnPhys(DFlnInfoFxp flnInfoFxp){
        flns.add(new Tuple2(new FlnInfoFxp(),flnInfoFxp));
    }

    public void addFlnPhys(Tuple2<FlnInfoFxp,DFlnInfoFxp> tuple2){
        flns.add(tuple2);
    }

    public List<Tuple2<FlnInfoFxp,DFlnInfoFxp>> getFlns() {
        return flns;
    }

    public NetworkInfo getNwInfo() {
        return nwInfo;
    }

    /**
     * Builds the whole JSON string before opening the file. An IOException, such as a path that
     * can't be opened, is passed to the TestOptions assertion as a failure. The writer is closed
     * in finally whether or not the write succeeded.
     */
    public void toJson(String filePath) throws RuntimeException {
        final String jsonStr = toJsonString(this);
        PrintWriter out = null;
        try {
            out = new PrintWriter(filePath);

            //write physical model to JSON file
            out.println(jsonStr);

            out.flush();
        } catch (IOException e) {
            TestOptions.getInstance().assertion(false, e.getMessage());
        } finally {
            if (out != null)
                out.close();
        }
    }

    /**
     * Gson serialises through reflection over the object's fields, so nwInfo, dstPath and the
     * whole flns list all appear in the output.
     */
    public static String toJsonString(PhyModel etdModel) throws RuntimeException {

        //GsonBuilder to create gson. create gson with pretty print
        final GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setPrettyPrinting();
        final Gson gson = gsonBuilder.create();
        final String jsonStr = gson.toJson(etdModel);
        return jsonStr;
    }
}
