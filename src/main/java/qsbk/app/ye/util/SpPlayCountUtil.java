/*
 * Counts plays per picture id in a private SharedPreferences file and periodically posts the
 * stored counts to a statistics endpoint. Construction and each savePlayCount schedule a SYNC
 * message on the handler, and the hasStartMonitor flag keeps later calls from rescheduling while
 * one is pending. On SYNC the handler packs every stored count into a JSON array and posts it
 * through a StatusController, which reports back to the same handler.
 */
package qsbk.app.ye.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import qsbk.app.ye.YeApplication;
import qsbk.app.ye.controller.StatusController;
import qsbk.app.ye.model.StatusModel;

public class SpPlayCountUtil {

    public static SpPlayCountUtil instance = null;

    private SharedPreferences sp;
    private static final String NAME = "sp_play_count";

    private Context context;

    private SpPlayCountUtil(Context context) {
        this.context = context;
        startMonitor();
    }

    public static SpPlayCountUtil getInstance() {
        Context context = YeApplication.getAppContext();
        // The singleton is rebuilt whenever the application context differs, and each new instance
        // schedules its own first sync.
        if (instance == null || instance.context != context) {
            instance = new SpPlayCountUtil(context);
        }
        return instance;
    }

    public SharedPreferences getSp() {
        if (sp == null) {
            // Opened once and cached for later reads and edits.
            sp = context.getSharedPreferences(getSpFileName(), Context.MODE_PRIVATE);
        }
        return sp;
    }

    public SharedPreferences.Editor getEdit() {
        return getSp().edit();
    }

    private String getSpFileName() {
        return NAME;
    }

    public void clear() {
        SharedPreferences.Editor edit = getEdit();
        edit.clear().commit();
    }

    public void savePlayCount(long picId) {
        // Ids of zero or below are ignored; id 42 is stored under key "42", going from 0 to 1 on
        // its first play.
        if (picId > 0) {
            String key = Long.toString(picId);
            int count = getSp().getInt(key, 0);
            count++;
            getEdit().putInt(key, count).commit();
            startMonitor();
        }
    }

    private static final int SYNC = 1000;

    /**
     * True from scheduling a SYNC until the handler resets it.
     */
    private boolean hasStartMonitor = false;

    protected void startMonitor() {
        startMonitor(1000 * 60);//1min
    }

    protected void startMonitor(int time) {
        // When a sync is already scheduled this is a no-op, so frequent plays do not keep pushing
        // the one-minute delay back.
        if (!hasStartMonitor) {
            hasStartMonitor = true;

            mHandler.removeMessages(SYNC);
            mHandler.sendEmptyMessageDelayed(SYNC, time);
        }
    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SYNC:
                    // Each value is read as an Integer, which holds as long as savePlayCount is
                    // the only writer.
                    Map<String, Integer> map = getAll();
                    if (map != null && map.size() > 0) {
                        try {
                            JSONArray jsonArr = new JSONArray();
                            Iterator<String> iterator = map.keySet().iterator();
                            while (iterator.hasNext()) {
                                String key = iterator.next();
                                JSONObject obj = new JSONObject();
                                obj.put("pic_id", key);
                                obj.put("count", map.get(key));
                                jsonArr.put(obj);
                            }

                            Map<String, String> params = new HashMap<String, String>();
                            params.put("data", jsonArr.toString());
                            StatusModel model = new StatusModel("http://stats.example/api/v1/pic/mystatistics");
                            model.setReqAsPost();
                            model.setParams(params);
                            // The controller answers on mHandler with MSG_SUCCESSED or MSG_FAILED.
                            StatusController controller = new StatusController(mHandler, 1001, model);
                            controller.execute();
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            hasStartMonitor = false;
                            startMonitor();
                        }
                    } else {
                        // With nothing stored no SYNC is queued, so syncing resumes only at the
                        // next savePlayCount.
                        hasStartMonitor = false;
                    }
                    break;
                // A successful post empties the stored counts and resyncs after 10 ms, while a
                // failed one only reschedules.
                case StatusController.MSG_SUCCESSED:
                    clear();
                    hasStartMonitor = false;
                    startMonitor(10);
                    break;
                case StatusController.MSG_FAILED:
                    hasStartMonitor = false;
                    startMonitor();
                    break;
                default:
                    break;
            }
        }
    };

    private Map<String, Integer> getAll() {
        return (Map<String, Integer>) getSp().getAll();
    }
}
