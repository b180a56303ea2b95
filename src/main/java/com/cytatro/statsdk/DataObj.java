/*
 * Holds one batch of events: a JSON header and an event array, with count, start/end timestamps,
 * an optional size (-1 when unset) and a device CUID that is lazily resolved.
 */
package com.cytatro.statsdk;

import android.content.Context;

import com.cytatro.statsdk.common.CommonParam;

import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 用户保存事件Data
 */
public class DataObj {

    int count;                      //事件条数
    long start;                     //记录的时间戳 开始
    long end;                       //记录的时间戳 结束


    JSONObject headJSONData = new JSONObject();

    JSONArray events = new JSONArray();

    //记录此对象内容大小
    private int dataSize = -1; //默认为-1,表示无效

    HeadObj headObj = new HeadObj();

    public void setDataSize(int size) {
        this.dataSize = size;
    }

    public int getDataSize() {
        return dataSize;
    }


    /**
     * Tries the cached value, then the one StoreTool has stored, then builds one with CommonParam,
     * strips its whitespace and stores it so later calls reuse it.
     */
    public String generateAndGetCUID(Context context) {
        if (isEmpty(headObj.getCUID())) {
            headObj.setCUID(StoreTool.getInstance().getDeviceCUID(context));
            if (isEmpty(headObj.getCUID())) {
                String tempCUID = CommonParam.getCUID(context);
                // 去除空白字符
                tempCUID = Pattern.compile("\\s*|\t|\r|\n").matcher(tempCUID).replaceAll("");
                headObj.setCUID(tempCUID);
                StoreTool.getInstance().setDeviceCUID(context, tempCUID);
            }
        }
        return headObj.getCUID();
    }

    /**
     * A whitespace-only string counts as present.
     */
    static boolean isEmpty(String str) {
        return str == null || "".equals(str);
    }


}
