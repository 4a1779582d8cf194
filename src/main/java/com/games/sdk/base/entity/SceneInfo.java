/*
 * Tracks named scenes in the local "scenes" table and reports how long each scene lasted. The work
 * happens when the object is built: the constructor stamps the current time and calls dealScene.
 * dealScene reads the newest row for that scene name. On a start it either refreshes an open row
 * or inserts a new one through saveScene. On an end it closes the open row and sends the duration
 * through trackScene. An end with no open row does nothing, and the no-argument constructor does
 * no database work.
 */
package com.games.sdk.base.entity;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;

import com.games.sdk.SdkPlatformConstant;
import com.games.sdk.base.utils.DbHelper;
import com.games.sdk.base.utils.SdkUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 场景类,用于将场景信息存储并进行上报
 */

public class SceneInfo extends ReportInfo {

    public static final int ISSTART = 1;
    public static final int ISEND = 0;

    private static final String TABLENAME = "scenes";

    private static final String COLUMNS_SCENE_ID = "sceneid";
    private static final String COLUMNS_SCENE_DURATION = "duration";
    private static final String COLUMNS_SCENE_REPORT_TYPE = "reporttype";
    private static final String COLUMNS_SCENE_NAME = "scenename";
    private static final String COLUMNS_SCENE_START_TIME = "createtime";
    private static final String COLUMNS_SCENE_START_FLAG = "startflag";
    private static final String COLUMNS_SCENE_REPORT_FLAG = "reportflag";

    static final String COLUMNS_EXT1 = "ext1";
    static final String COLUMNS_EXT2 = "ext2";

    private Activity activity;

    /**
     * Runs a query, then an insert or update, on the calling thread before it returns.
     */
    public SceneInfo(Activity activity, String scene, int isStart) {
        this.activity = activity;
        // Must be set before dealScene, which uses it as the new start time or as the end time.
        this.createTime = System.currentTimeMillis();
        dealScene(scene, isStart);
        SdkUtils.log("SceneInfo",scene + createTime);
    }

    public SceneInfo(){

    }

    /**
     * 场景处理
     *
     * @param scene
     * @param isStart=1：开始，0：结束
     */
    private void dealScene(String scene, int isStart) {
        Cursor cursor = null;
        ContentValues contentValues=new ContentValues();
        try {
            cursor = DbHelper.getInstance().query(
                    TABLENAME,
                    new String[]{COLUMNS_SCENE_ID, COLUMNS_SCENE_START_FLAG, COLUMNS_SCENE_START_TIME,COLUMNS_SCENE_REPORT_TYPE},
                    COLUMNS_SCENE_NAME + "=?",
                    new String[]{scene},
                    null,
                    null,
                    COLUMNS_SCENE_START_TIME + " desc ",
                    null
            );


            // Any value other than ISSTART is handled as an end.
            if (isStart == ISSTART) {//场景开始
                SdkUtils.log("SceneInfo","isStart"+scene+createTime);
                //查找最近一条同名场景记录，若仍处于开始状态则更新开始时间，否则保存新的场景信息
                if (cursor != null && cursor.moveToFirst()) {
                    int startFlag = cursor.getInt(cursor.getColumnIndex(COLUMNS_SCENE_START_FLAG));
                    String sceneId = cursor.getInt(cursor.getColumnIndex(COLUMNS_SCENE_ID))+"";
                    // A repeated start on an open scene only moves its start time, so the duration
                    // is counted from the latest start.
                    if (startFlag == ISSTART) {
                        contentValues.put(COLUMNS_SCENE_START_TIME, createTime);
                        DbHelper.getInstance().update(TABLENAME,contentValues,COLUMNS_SCENE_NAME+" = ?"+" and "+COLUMNS_SCENE_ID+" = ?",new String[]{scene,sceneId});
                    } else {
                        SdkUtils.log("SceneInfo","save1"+scene+createTime);
                        saveScene(scene, isStart);
                    }
                } else {
                    SdkUtils.log("SceneInfo","save2"+scene+createTime);
                    saveScene(scene, isStart);
                }

            } else {//场景结束
                SdkUtils.log("SceneInfo","isEnd"+scene+createTime);
                if (cursor!=null&&cursor.moveToFirst()) {
                    int startFlag = cursor.getInt(cursor.getColumnIndex(COLUMNS_SCENE_START_FLAG));
                    long startTime = cursor.getLong(cursor.getColumnIndex(COLUMNS_SCENE_START_TIME));
                    SdkUtils.log("SceneInfo","isEnd2"+(startFlag==ISSTART?"开始":"结束")+"  "+scene+createTime);
                    // An end whose newest row is already closed is ignored, so nothing is reported
                    // twice.
                    if(startFlag==ISSTART){
                        String sceneId = cursor.getInt(cursor.getColumnIndex(COLUMNS_SCENE_ID))+"";
                        int reportType=cursor.getInt(cursor.getColumnIndex(COLUMNS_SCENE_REPORT_TYPE));
                        // Converts milliseconds to whole seconds, truncating: a start at 10000 and
                        // an end at 75500 give 65500 / 1000 = 65.
                        long duration=(createTime-startTime)/1000;
                        // The event is sent before the row is closed; if the send throws, the row
                        // stays open.
                        trackScene(scene,reportType,duration);
                        contentValues.put(COLUMNS_SCENE_DURATION,duration);
                        contentValues.put(COLUMNS_SCENE_START_FLAG, ISEND);
                        // Reportflag 1 marks the row as reported; saveScene writes 0.
                        contentValues.put(COLUMNS_SCENE_REPORT_FLAG,1);
                        // Matching on both name and id limits the update to the newest row read
                        // above.
                        DbHelper.getInstance().update(TABLENAME,contentValues,COLUMNS_SCENE_NAME+" = ?"+" and "+COLUMNS_SCENE_ID+" = ?",new String[]{scene,sceneId});
                    }


                }
            }

        } catch (Exception e) {
            // Failures are logged and swallowed, so the constructor still completes normally.
            e.printStackTrace();
            SdkUtils.log("SceneInfo","exception"+scene+createTime);
        } finally {
            // Closed in finally so the cursor is released on every path, including exceptions.
            if (cursor != null) {
                cursor.close();
            }
        }

    }

    private void saveScene(String scene, int isStart) {
        ContentValues values = new ContentValues();
        values.put(COLUMNS_SCENE_NAME, scene);
        // -1 marks a duration not yet known; an end overwrites it.
        values.put(COLUMNS_SCENE_DURATION, -1);
        // New rows get the default report type; the end path reads this column back to choose how
        // the event is sent.
        values.put(COLUMNS_SCENE_REPORT_TYPE, SdkPlatformConstant.REPORT_TYPE_DEFAULT);
        values.put(COLUMNS_SCENE_START_TIME, createTime);
        values.put(COLUMNS_SCENE_START_FLAG, isStart);
        values.put(COLUMNS_SCENE_REPORT_FLAG,0);

        DbHelper.getInstance().insert(TABLENAME, values);
        SdkUtils.log("SceneInfo","saveScene"+scene+createTime);
    }

    /**
     * Duration arrives in seconds and the report type is passed through to logEvent unchanged.
     */
    private void trackScene(String scene,int reprotType,long duration){
        SdkUtils.log("SceneInfo","trackScene"+reprotType+"  "+scene+createTime);
        Map<String, Object> param=new HashMap<>();
        param.put("scene_id",scene);
        param.put("duration",duration);
        SdkUtils.logEvent("sdk_scene",param,null,reprotType);
    }


}
