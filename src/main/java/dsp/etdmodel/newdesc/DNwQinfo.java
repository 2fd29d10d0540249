/*
 * Collects per-FLN quantization info in an insertion-ordered map keyed by FLN id. toJson writes
 * the whole tree as pretty-printed JSON with Gson.
 */
package dsp.etdmodel.newdesc;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import dsp.common.TestOptions;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The quantization info of a network, by FLN id; written to qInfo.json in test mode.
 */
public class DNwQinfo {
    private final Map<Integer, DFlnQinfo> flns = new LinkedHashMap<>();

    public void addFln(int flnId, DFlnQinfo flnQinfo) {
        flns.put(flnId, flnQinfo);
    }

    public void toJson(String filePath) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.setPrettyPrinting();
        // Without this, Gson throws on NaN or infinite min/max values; with it, they are written
        // as NaN and Infinity.
        gsonBuilder.serializeSpecialFloatingPointValues();
        Gson gson = gsonBuilder.create();
        try (PrintWriter out = new PrintWriter(filePath)) {
            out.println(gson.toJson(this));
            out.flush();
        } catch (IOException e) {
            // A write failure is reported through the test assertion with the exception message,
            // not thrown to the caller.
            TestOptions.getInstance().assertion(false, e.getMessage());
        }
    }
}
