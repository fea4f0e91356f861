/*
 * Copies bundled chart and skin archives from the app's assets into the beatmap and skin folders
 * under a base directory. Each copy happens once, and a flag in the private "malody" preferences
 * file records it so later calls skip it. The destination paths are built from baseDir, so
 * setBaseDir is expected before checkDefaultRes. Any exception ends the remaining copies without a
 * log entry.
 */
package me.torveza.malody;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import me.torveza.malody.util.IOUtil;

public class ResManager{

    /**
     * Each key is a preference flag that reads as false while absent, so a key text that has never
     * been stored makes its asset copy again on the next check.
     */
    private static final String CFG_HAS_CHART2 = "init_chart5.1";
    private static final String CFG_HAS_CHART3 = "init_chart2.3";
    private static final String CFG_HAS_CHART4 = "init_chart3.5";
    private static final String CFG_HAS_CHART5 = "init_chart6.1";
    private static final String CFG_HAS_SKIN2  = "init_skin6";

    private Context ctx;
    private String baseDir;

    ResManager(Context ctx){
        this.ctx = ctx;
    }

    void setBaseDir(String folder){
        baseDir = folder;
    }

    void checkDefaultRes(){

        try{
            SharedPreferences sp = ctx.getSharedPreferences("malody", Context.MODE_PRIVATE);
            // The flag is written only after copyAssets returns. If the copy throws, the flag
            // stays false, the catch skips every later asset, and the next call retries from this
            // one.
            if(!sp.getBoolean(CFG_HAS_CHART2, false)){
                IOUtil.copyAssets(ctx,"_song_978.mcz",baseDir + "/beatmap/");
                sp.edit().putBoolean(CFG_HAS_CHART2,true).apply();
                Log.i("Start", "default chart updated!");
            }
            if(!sp.getBoolean(CFG_HAS_CHART3, false)){
                IOUtil.copyAssets(ctx,"_song_4448.mcz",baseDir + "/beatmap/");
                sp.edit().putBoolean(CFG_HAS_CHART3,true).apply();
                Log.i("Start", "default chart updated!");
            }
            if(!sp.getBoolean(CFG_HAS_CHART4, false)){
                IOUtil.copyAssets(ctx,"_song_4900.mcz",baseDir + "/beatmap/");
                sp.edit().putBoolean(CFG_HAS_CHART4,true).apply();
                Log.i("Start", "default chart updated!");
            }
            if(!sp.getBoolean(CFG_HAS_CHART5, false)){
                IOUtil.copyAssets(ctx,"_song_9106.mcz",baseDir + "/beatmap/");
                sp.edit().putBoolean(CFG_HAS_CHART5,true).apply();
                Log.i("Start", "default chart updated!");
            }
            if(!sp.getBoolean(CFG_HAS_SKIN2, false)){
                IOUtil.copyAssets(ctx,"LoveLive.msz",baseDir + "/skin/");
                sp.edit().putBoolean(CFG_HAS_SKIN2,true).apply();
            }
        }catch (Exception e){

        }
    }

}
