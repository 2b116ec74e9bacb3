package host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The example host, not a test: runs the steps of a calls file (-Dcalls=..., by default
 * example/calls.json) against the plug-in, printing each callback and each request to the system.
 * A step is {"module": ..., "method": ..., "options": {...}, "answer": "cancel"?}.
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    @Test
    public void run() throws Exception {
        HostRuntime host = new HostRuntime(System.out);
        String calls = System.getProperty("calls", "example/calls.json");
        // Steps run in file order, and the file is read as UTF-8.
        JSONArray steps = JSON.parseArray(new String(Files.readAllBytes(Path.of(calls)), "UTF-8"));
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            // Only an answer of exactly "cancel" declines; a missing answer accepts, and missing
            // options reach call as null.
            host.call(step.getString("module"), step.getString("method"), step.getJSONObject("options"),
                    !"cancel".equals(step.getString("answer")));
        }
    }
}
