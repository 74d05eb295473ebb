/*
 * Shows a comic as a vertical list of images: it fetches the chapter list for the comic ID from
 * the intent, restores or starts a reading position through ReadProgressManager, and loads each
 * chapter's image URLs into allImagesList, which imgadapter shows in chapterimagelist. Scrolling
 * down near the end of that list appends the next chapter, while the previous and next buttons
 * replace the list with a single chapter. Replies arrive on OkHttp threads, and image list and
 * view changes are posted to the main-looper handler or run on the UI thread. The chapter lists,
 * current chapter index, loading flag and key views sit in static fields shared with the static
 * loader, and onDestroy resets several of them. onCreate binds views and creates the handler,
 * client and progress manager before initComic runs, then may start a reward-ad prompt that chains
 * ad loads until enough are rewarded.
 */
package com.obletia.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obletia.R;
import com.obletia.adapter.chapteradapter;
import com.obletia.adapter.imgadapter;
import com.obletia.list.list_chapter;
import com.obletia.list.list_img;
import com.obletia.util.FastScroller;
import com.obletia.util.FileStorageUtils;
import com.obletia.util.NavigationBarUtil;
import com.obletia.util.ReadProgressManager;
import com.obletia.util.ShowUtw;
import com.obletia.util.load;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.yinli.sspad.sdk.YLAdSdk;
import com.yinli.sspad.sdk.bean.AdInfo;
import com.yinli.sspad.sdk.listener.YLRewardAdAdapter;

import es.dmoral.toasty.Toasty;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class vwcomic extends AppCompatActivity {
    /**
     * Static so the static setchapterlistposition can scroll it; it holds the chapteradapter built
     * in initComic.
     */
    public static RecyclerView chapterlist;
    private FastScroller fastScroller;
    private LinearLayout showml;
    private BottomSheetBehavior<LinearLayout> sheet_chapter;
    private LinearLayout sheet_chapter_layout;
    /**
     * Static because the static loadcomicimages swaps its adapter and scrolls it.
     */
    public static RecyclerView chapterimagelist;
    private LinearLayout syz;
    private LinearLayout xyz;
    private TextView title;
    public static String comicID;
    /**
     * Filled in step with chapterNames in initComic, so the same index gives a chapter's ID and
     * its name.
     */
    public static List<String> chapterIDs;
    public static String comicTitle;
    public static List<String> chapterNames;
    public static String comicCover;
    /**
     * Main-looper handler; loadcomicimages posts its request and all list changes here, so it must
     * be set before any load starts.
     */
    public static Handler handler;
    public static OkHttpClient client;
    private List<list_chapter> chapterDataList;
    /**
     * Index into chapterIDs of the chapter most recently loaded, appended chapters included; each
     * change is followed by notifyDataSetChanged on chapterlist.
     */
    public static int chaptercheck;
    public static boolean zhyz;
    /**
     * Backs imgadapter; it is only changed inside handler posts, so the adapter never sees it
     * change off the main thread.
     */
    public static List<list_img> allImagesList;
    private ImageView end;
    public static LinearLayout headlayout;
    public static LinearLayout footerlayout;
    public static boolean controlShow=true;
    /**
     * Null until the first chapter load starts and "ok" after; initComic loads chapter 0 only
     * while it is still null.
     */
    public static String loadonecomic;
    /**
     * -1 means no pending jump; a saved image index above 0 is stored here and used once by the
     * next non-append image load.
     */
    public static int pendingScrollPosition = -1;
    /** Index in allImagesList where the chapter being read begins; saved positions count from it. */
    private static int chapterStart;
    /**
     * Replaced on every non-append load; append loads only notify it of the inserted range.
     */
    public static imgadapter currentImgAdapter;
    private SeekBar jdt;
    private TextView yktext,alltext;
    /**
     * True while the user drags the seek bar, so scroll callbacks do not push the bar back during
     * the drag.
     */
    private boolean isSeekBarDragging=false;
    private chapteradapter chapterAdapter;
    private ReadProgressManager progressManager;

    /**
     * Reset to false at the start of each ad load and set true once enough ads are rewarded; while
     * false, closing an ad brings back the remaining-ads dialog.
     */
    private boolean adcode;
    /**
     * errads counts ad load errors and thisads rewarded views; both restart at 0 when the unlock
     * prompt is accepted.
     */
    private int errads,thisads=0;
    /**
     * Set by loadNextChapter before its request and cleared when that load ends, so scroll events
     * cannot start a second append meanwhile.
     */
    public static boolean isLoadingNextChapter = false;

    /**
     * Saves the chapter at index as the reading position with image 0; an index at or past
     * chapterNames.size() is ignored. It only records progress and loads no images.
     */
    public void updateProgressFromAdapter(int index, String id, String name) {
        if (progressManager != null && index < chapterNames.size()) {
            progressManager.updatePosition(index, id, name, 0);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        setContentView(R.layout.vwcomic);
        // Must run before setSheets and setviewclicklisten, which use the views it assigns.
        findsetviewID();
        setSheets(this);
        // Fresh lists per activity instance, since these static fields would otherwise still hold
        // the previous comic's chapters.
        chapterIDs = new ArrayList<>();
        chapterNames = new ArrayList<>();
        comicTitle=getIntent().getStringExtra("title");
        comicID=getIntent().getStringExtra("comicID");
        comicCover = getIntent().getStringExtra("cover");
        // The handler and client must exist before initComic, which posts to the handler and
        // enqueues on the client.
        handler=new Handler(Looper.getMainLooper());
        client=new OkHttpClient();
        // 初始化阅读进度管理
        progressManager = new ReadProgressManager(this);
        // Started before initComic, whose response reads the saved chapter ID and image position
        // from this manager.
        progressManager.start(comicID, comicTitle, comicCover);
        allImagesList = new ArrayList<>();
        initComic(this);
        title.setText(comicTitle);
        // Closed by the image load or by initComic's failure paths.
        load.show(this,"正在初始化漫画信息...",true);
        end.setOnClickListener(view->finish());
        setviewclicklisten(this);
        setProgressListener();
        // Runs last, after the content is already loading, so the ad prompt sits over a working
        // reader.
        Showad(this,this);
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back first closes an expanded chapter sheet and only leaves the activity when the
            // sheet is not expanded.
            if (sheet_chapter.getState() == BottomSheetBehavior.STATE_EXPANDED) {
                sheet_chapter.setState(BottomSheetBehavior.STATE_HIDDEN);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
    /**
     * True only when the active network reports internet capability; a missing manager or missing
     * capabilities give false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
    /**
     * Runs r on the UI thread but drops it if the activity is finishing or destroyed by then, so
     * late ad callbacks open no dialog on a closed screen.
     */
    private void runOnUiThreadSafe(Runnable r) {
        runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed()) {
                r.run();
            }
        });
    }
    /**
     * Prompts only when main.AD_STATUS contains "ok", main.YMD_FILE does not exist yet and
     * main.AD_BC is false. Accepting while offline shows an error and calls Showad again to
     * re-prompt; online it resets both counters and starts the first ad.
     */
    private void Showad(Activity activity, Context context){
        if (isFinishing() || isDestroyed()) return;
        if(main.AD_STATUS!=null && main.AD_STATUS.contains("ok")){
            FileStorageUtils fileStorageUtils = new FileStorageUtils(activity);
            if(!fileStorageUtils.isFileExists(main.YMD_FILE)){
                if(!main.AD_BC){
                    ShowUtw.show(context,"温馨提示：",main.AD_TEXT, main.AD_BTN, new ShowUtw.UtwOnclickA(){
                        @Override
                        public void click() {
                            if(!isNetworkAvailable()){
                                Toasty.error(activity,"网络未连接，请检查网络设置",Toast.LENGTH_SHORT).show();
                                Showad(activity,context);
                                return;
                            }
                            thisads=0;
                            errads=0;
                            loadJL(activity);
                        }
                    });
                }
            }
        }
    }
    /**
     * Loads one reward ad per call; its callbacks chain further calls. With main.AD_COUNT 3,
     * rewarded views raise thisads to 1, 2 and 3, and the third writes the unlock file that makes
     * Showad stop prompting.
     */
    private void loadJL(Activity activity){
        if (isFinishing() || isDestroyed()) return;
        // thisads counts finished views, so thisads + 1 is the ordinal of the ad now loading: 0
        // done shows 1.
        Toasty.warning(activity,"正在观看第"+(thisads+1)+"个广告...",Toast.LENGTH_SHORT).show();
        adcode=false;
        YLAdSdk.loadRewardAd(activity, "1224", new YLRewardAdAdapter() {
            @Override
            public void onError(int code, String message) {
                super.onError(code, message);
                // Errors add up over the whole unlock run because only Showad's accept resets
                // errads.
                errads++;
                // On the fifth error it sets main.AD_BC, which Showad checks, and loads no further
                // ad, so no dialog follows.
                if (errads >= 5) {
                    main.AD_BC = true;
                    runOnUiThreadSafe(() -> Toasty.success(activity, "广告屡次加载失败，已自动解锁本次使用！", Toast.LENGTH_SHORT).show());
                } else {
                    // The remaining count is main.AD_COUNT - thisads, e.g. 3 - 1 = 2; choosing
                    // cancel finishes the activity.
                    runOnUiThreadSafe(() -> ShowUtw.show(activity, "温馨提示", "还差" + (main.AD_COUNT - thisads) + "个广告即可解锁！", "继续观看", "取消", new ShowUtw.UtwOnclickB() {
                        @Override
                        public void clickA() {
                            if (!isNetworkAvailable()) {
                                Toasty.error(activity, "网络未连接，请检查网络设置", Toast.LENGTH_SHORT).show();
                                Showad(activity, activity);
                            } else loadJL(activity);
                        }

                        @Override
                        public void clickB() {
                            finish();
                        }
                    }));
                }
            }
            @Override
            public void onAdClose(AdInfo adInfo) {
                super.onAdClose(adInfo);
                // Skipped after the final reward set adcode, so a completed unlock ends without
                // another prompt.
                if(!adcode){
                    runOnUiThreadSafe(() -> ShowUtw.show(activity,"温馨提示","还差"+(main.AD_COUNT-thisads)+"个广告即可解锁！","继续观看", "取消", new ShowUtw.UtwOnclickB() {
                        @Override
                        public void clickA() {
                            if(!isNetworkAvailable()){
                                Toasty.error(activity,"网络未连接，请检查网络设置",Toast.LENGTH_SHORT).show();
                                Showad(activity,activity);
                                return;
                            }
                            loadJL(activity);
                        }
                        @Override
                        public void clickB() {
                            finish();
                        }
                    }));
                }
            }
            @Override
            public void onReward(AdInfo adInfo, boolean rewarded) {
                super.onReward(adInfo, rewarded);
                // Only a rewarded view counts toward main.AD_COUNT.
                if(rewarded){
                    thisads++;
                    // The unlock file is written from the UI thread through runOnUiThreadSafe, so
                    // it is skipped if the activity is already closing.
                    if(thisads>=main.AD_COUNT){
                        adcode=true;
                        runOnUiThreadSafe(() -> {
                            FileStorageUtils fileStorageUtils = new FileStorageUtils(activity);
                            fileStorageUtils.writeFile(main.YMD_FILE, "ok");
                            Toasty.success(activity,"解锁成功！",Toast.LENGTH_SHORT).show();
                        });
                    }
                }else{
                    // rewarded is false, so this view did not count and thisads is unchanged.
                    runOnUiThreadSafe(() -> ShowUtw.show(activity,"温馨提示","还差"+(main.AD_COUNT-thisads)+"个广告即可解锁！","继续观看", "取消",new ShowUtw.UtwOnclickB() {
                        @Override
                        public void clickA() {
                            if(!isNetworkAvailable()){
                                Toasty.error(activity,"网络未连接，请检查网络设置",Toast.LENGTH_SHORT).show();
                                Showad(activity,activity);
                            }else loadJL(activity);
                        }
                        @Override
                        public void clickB() {
                            finish();
                        }
                    }));
                }
            }
        });
    }
    /**
     * Peek height 0 with hiding allowed makes the sheet either fully hidden or expanded; showml
     * toggles between the two.
     */
    private void setSheets(Context context){
        sheet_chapter=BottomSheetBehavior.from(sheet_chapter_layout);
        sheet_chapter.setHideable(true);
        sheet_chapter.setPeekHeight(0);
        showml.setOnClickListener(view->{
            if(sheet_chapter.getState()==BottomSheetBehavior.STATE_EXPANDED){
                sheet_chapter.setState(BottomSheetBehavior.STATE_HIDDEN);
            }else sheet_chapter.setState(BottomSheetBehavior.STATE_EXPANDED);
        });
    }
    /**
     * 查找并设置视图组件ID
     */
    private void findsetviewID(){
        // chapterlist is static and its assignment comes before the fast scroller is attached to
        // it.
        chapterlist = findViewById(R.id.chapterlist);
        fastScroller = findViewById(R.id.fastscroller);
        // Attached before any adapter exists; initComic attaches it again once the chapter adapter
        // is set.
        fastScroller.setRecyclerView(chapterlist);
        showml = findViewById(R.id.showml);
        chapterimagelist = findViewById(R.id.chapterimagelist);
        sheet_chapter_layout = findViewById(R.id.sheet_chapter_layout);
        syz=findViewById(R.id.syz);
        xyz=findViewById(R.id.xyz);
        end=findViewById(R.id.end);
        title=findViewById(R.id.title);
        headlayout=findViewById(R.id.headlayout);
        footerlayout=findViewById(R.id.footerlayout);
        yktext=findViewById(R.id.yktext);
        alltext=findViewById(R.id.alltext);
        jdt=findViewById(R.id.jdt);
        // 应用背景颜色设置
        headlayout.setBackgroundColor(Color.parseColor(main.Appcolor));
        footerlayout.setBackgroundColor(Color.parseColor(main.Appcolor));
    }
    /**
     * 设置视图点击事件监听
     * @param context 上下文
     */
    private void setviewclicklisten(Context context){
        // Previous chapter: replaces the image list with that chapter alone and saves it at image
        // 0.
        syz.setOnClickListener(v->{
            // Index 0 is the first chapter, so there is nothing before it.
            if(chaptercheck==0){
                Toasty.warning(context,"没有上一章节了！",Toast.LENGTH_SHORT).show();
            }else{
                chaptercheck--;
                // Redraws the chapter list for the changed index.
                chapterlist.getAdapter().notifyDataSetChanged();
                // append false clears allImagesList, so any chapters appended by scrolling are
                // dropped.
                loadcomicimages(context,chapterIDs.get(chaptercheck),false);
                setchapterlistposition(chaptercheck);
                // 更新进度到上一章节
                if (progressManager != null && chaptercheck < chapterNames.size()) {
                    progressManager.updatePosition(chaptercheck, chapterIDs.get(chaptercheck), chapterNames.get(chaptercheck), 0);
                }
            }
        });
        // Next chapter: same steps as the previous button, moving forward one index.
        xyz.setOnClickListener(v->{
            // The last chapter index is size - 1, so from there on (or with no chapters loaded)
            // there is no next one.
            if((chaptercheck+1)>=chapterIDs.size()){
                Toasty.warning(context,"没有下一章节了！",Toast.LENGTH_SHORT).show();
            }else{
                chaptercheck++;
                chapterlist.getAdapter().notifyDataSetChanged();
                loadcomicimages(context,chapterIDs.get(chaptercheck),false);
                setchapterlistposition(chaptercheck);
                // 更新进度到下一章节
                if (progressManager != null && chaptercheck < chapterNames.size()) {
                    progressManager.updatePosition(chaptercheck, chapterIDs.get(chaptercheck), chapterNames.get(chaptercheck), 0);
                }
            }
        });
    }
    /**
     * Last index passed to setchapterlistposition; comparing against it tells the scroll
     * direction.
     */
    private static int chapterposition;
    /**
     * 设置章节列表位置
     * @param position 位置索引
     */
    public static void setchapterlistposition(int position){
            if(position>chapterposition){
                chapterlist.scrollToPosition(position+2);
                chapterposition=position;
            }else{
                chapterlist.scrollToPosition(position-2);
                chapterposition=position;
            }
    }
    /**
     * 初始化漫画信息
     * 通过API接口获取漫画章节列表，并加载已保存章节或第一章的图片
     *
     * @param context 上下文
     */
    private void initComic(Context context){
        
        handler.post(new Runnable() {
            @Override
            public void run() {
                Request r = new Request.Builder()
                        .get()
                        .url(main.Apiurl + "?action=getComicChapters&id="+comicID)
                        .build();
                client.newCall(r).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        handler.postDelayed(()->{
                            if(!isDestroyed()) initComic(context);
                        },2000);
                    }
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The response is closed before returning because its body is never read
                        // on this path.
                        if(!response.isSuccessful() || response.body()==null){
                            response.close();
                            runOnUiThread(()->{
                                load.closeload();
                            });
                            return;
                        }

                        // Read on the OkHttp callback thread; parsing happens there too, and only
                        // adapter setup moves to the UI thread.
                        String json=response.body().string().trim();

                        try {
                            JSONObject root = new JSONObject(json);
                            JSONArray data = root.optJSONArray("data");
                            if(data == null || data.length() == 0){
                                runOnUiThread(()->{
                                    load.closeload();
                                });
                                return;
                            }

                            // Built off the UI thread and handed to chapteradapter below; the
                            // retry path adds nothing, so each successful reply fills the lists
                            // once.
                            chapterDataList = new ArrayList<>();
                            for(int i = 0; i < data.length(); i++){
                                JSONObject item = data.optJSONObject(i);
                                String name = item.optString("chapterName");
                                String id = item.optString("id");
                                chapterDataList.add(new list_chapter(name, id));
                                chapterIDs.add(id);
                                chapterNames.add(name);
                            }

                            boolean hasSavedChapter = false;
                            String savedChapterId = progressManager.getChapterID();
                            // A saved chapter is used only if it still appears in the fetched
                            // list; indexOf gives its first occurrence.
                            if(savedChapterId != null && !savedChapterId.isEmpty() && chapterIDs.contains(savedChapterId)){
                                hasSavedChapter = true;
                                chaptercheck = chapterIDs.indexOf(savedChapterId);
                                int savedImgPos = progressManager.getImagePosition();
                                // Image 0 needs no jump, so only a positive index becomes
                                // pendingScrollPosition.
                                if(savedImgPos > 0){
                                    pendingScrollPosition = savedImgPos;
                                }
                                // A non-append load sets chapterStart to 0, so the saved
                                // chapter-relative index lines up with the list index it jumps to.
                                loadcomicimages(context, savedChapterId, false);
                                loadonecomic = "ok";
                                if(progressManager != null){
                                    // Writes back the restored chapter with its image position, or
                                    // 0 when none was saved.
                                    progressManager.updatePosition(chaptercheck, savedChapterId, chapterNames.get(chaptercheck), savedImgPos > 0 ? savedImgPos : 0);
                                }
                            }
                            else if(loadonecomic == null && !chapterIDs.isEmpty()){
                                chaptercheck = 0;
                                loadcomicimages(context, chapterIDs.get(0), false);
                                loadonecomic = "ok";
                                if(progressManager != null && chapterNames.size() > 0){
                                    progressManager.updatePosition(chaptercheck, chapterIDs.get(0), chapterNames.get(0), 0);
                                }
                            }

                            // Copied into an effectively final local so the lambda can capture it.
                            boolean finalHasSavedChapter = hasSavedChapter;
                            chapterAdapter = new chapteradapter(context, chapterDataList);
                            runOnUiThread(()->{
                                chapterlist.setAdapter(chapterAdapter);
                                chapterlist.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                                fastScroller.setRecyclerView(chapterlist);
                                if (finalHasSavedChapter) {
                                    // Only the restored chapter needs scrolling to; chapter 0 is
                                    // already at the top.
                                    setchapterlistposition(chaptercheck);
                                }
                            });
                        } catch(JSONException e){
                            runOnUiThread(()->{
                                load.closeload();
                            });
                        }
                    }
                });
            }
        });
    }
    /**
     * 加载漫画图片
     * 通过API接口根据章节ID获取章节内所有图片
     *
     * @param context   上下文
     * @param chapterID 章节ID
     * @param append    是否追加到当前图片列表末尾
     */
    public static void loadcomicimages(Context context, String chapterID, boolean append) {
        handler.post(() -> load.show(context, "正在加载图片中...", true));

        handler.post(new Runnable() {
            @Override
            public void run() {
                Request r = new Request.Builder()
                        .get()
                        .url(main.Apiurl + "?action=getChapterImages&id=" + chapterID)
                        .build();

                client.newCall(r).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Transport failures retry after 1500 ms with the same chapter and append
                        // mode; the dialog closes first and the retry opens it again, and
                        // isLoadingNextChapter stays set throughout.
                        handler.postDelayed(() -> {
                            load.closeload();
                            if (!((Activity) context).isDestroyed()) loadcomicimages(context, chapterID, append);
                        }, 1500);
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // An unsuccessful reply gets no retry; it closes the dialog and releases
                        // the next-chapter flag with the image list unchanged.
                        if (!response.isSuccessful() || response.body() == null) {
                            response.close();
                            handler.post(() -> {
                                load.closeload();
                                isLoadingNextChapter = false;
                            });
                            return;
                        }

                        String json = response.body().string().trim();
                        try {
                            JSONObject root = new JSONObject(json);
                            // data 是转义字符串，需要用 optString 取出后再解析
                            String dataStr = root.optString("data");
                            JSONObject dataObj = new JSONObject(dataStr);
                            // A data value that is not a JSON object string, or one without an
                            // images array, throws JSONException and goes to the catch below.
                            JSONArray images = dataObj.getJSONArray("images");

                            List<list_img> newImages = new ArrayList<>();
                            for (int i = 0; i < images.length(); i++) {
                                JSONObject item = images.optJSONObject(i);
                                String url = item.optString("url");
                                newImages.add(new list_img(url));
                            }

                            // Both branches change allImagesList on the main thread, where the
                            // adapter reads it.
                            handler.post(() -> {
                                if (append) {
                                    // Appending 18 images to a 25-item list puts them at indices
                                    // 25 to 42, sets chapterStart to 25 and notifies only that
                                    // range.
                                    int startPosition = allImagesList.size();
                                    allImagesList.addAll(newImages);
                                    chapterStart = startPosition;
                                    if (currentImgAdapter != null) {
                                        currentImgAdapter.notifyItemRangeInserted(startPosition, newImages.size());
                                    }
                                } else {
                                    // A replace resets chapterStart to 0 and attaches a new
                                    // adapter and layout manager.
                                    allImagesList.clear();
                                    allImagesList.addAll(newImages);
                                    chapterStart = 0;
                                    currentImgAdapter = new imgadapter(context, vwcomic.allImagesList);
                                    chapterimagelist.setAdapter(currentImgAdapter);
                                    chapterimagelist.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

                                    // Posting to the view delays the jump until the new adapter
                                    // has laid out; resetting to -1 stops later loads from jumping
                                    // again.
                                    if (pendingScrollPosition > 0) {
                                        int target = pendingScrollPosition;
                                        chapterimagelist.post(() -> {
                                            chapterimagelist.scrollToPosition(target);
                                        });
                                        pendingScrollPosition = -1;
                                    }
                                }
                            });

                        } catch (JSONException e) {
                            // Handled as a failed request: asked again, the next chapter still held.
                            onFailure(call, new IOException(e));
                            return;
                        }

                        // Posted after the list update on the same handler, this runs after that
                        // update and releases isLoadingNextChapter for the next chapter.
                        handler.post(() -> {
                            load.closeload();
                            isLoadingNextChapter = false;
                        });
                    }
                });
            }
        });
    }
    /**
     * 设置进度条和RecyclerView滚动监听器，同步进度条与图片浏览位置
     */
    private void setProgressListener() {
        // The bar and the image list drive each other: dragging scrolls the list, scrolling moves
        // the bar.
        jdt.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                // Only user drags act here; updateProgress's setProgress reports fromUser false,
                // so the two listeners do not loop.
                if (fromUser) {
                    yktext.setText(String.valueOf(progress));
                    
                    // 拖动进度条时跳转到相应位置 (1-based转为0-based)
                    int targetPosition = progress > 0 ? progress - 1 : 0;
                    // Progress 5 scrolls to index 4; progress 0 is clamped to index 0.
                    chapterimagelist.scrollToPosition(targetPosition);
                    
                    // 使用ReadProgressManager更新进度
                    if (progressManager != null) {
                        // Saved relative to the chapter being read: with chapterStart 25, index 30
                        // saves 5; indices before the chapter save 0.
                        progressManager.updateImagePosition(Math.max(0, targetPosition - chapterStart));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                isSeekBarDragging = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                isSeekBarDragging = false;
            }
        });

        // 监听RecyclerView滚动，实时更新进度条
        chapterimagelist.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // 只在非拖动进度条时更新
                if (isSeekBarDragging) {
                    return;
                }
                updateProgress();
                
                // Only downward scrolls can start an append; the idle check below also catches a
                // fling that ends near the end.
                if (dy > 0) {
                    checkAndLoadNextChapter();
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Idle gives the final resting position, which may differ from the last onScrolled
                // call.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    updateProgress();
                    checkAndLoadNextChapter();
                }
            }
        });
    }

    /**
     * 检查并加载下一章节
     * 当滚动到底部且距离底部不足2个图片时触发
     */
    private void checkAndLoadNextChapter() {
        // Skips while an append is running, so fast scrolling starts no duplicate load.
        if (isLoadingNextChapter) {
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) chapterimagelist.getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        int totalItemCount = layoutManager.getItemCount();
        if (totalItemCount == 0) {
            return;
        }

        // With no fully visible item, as when one image is taller than the screen, the last partly
        // visible item is used instead.
        int lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
        if (lastVisiblePosition == RecyclerView.NO_POSITION) {
            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        }

        // 当最后可见位置距离底部不足2个图片时，加载下一章节
        if (lastVisiblePosition >= totalItemCount - 2) {
            loadNextChapter();
        }
    }

    /**
     * 检查并标记最后一章已看完
     * 当在最后一章且滚动到底部时调用
     */
    private void checkAndMarkCompleted() {
        if (progressManager == null || chapterIDs == null || chapterIDs.isEmpty()) {
            return;
        }

        // 只有在最后一章的时候才需要检查
        if (chaptercheck != chapterIDs.size() - 1) {
            return;
        }

        LinearLayoutManager layoutManager = (LinearLayoutManager) chapterimagelist.getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        int totalItemCount = layoutManager.getItemCount();
        if (totalItemCount == 0) {
            return;
        }

        int lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
        if (lastVisiblePosition == RecyclerView.NO_POSITION) {
            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        }

        // 滚动到底部时标记为已看完
        if (lastVisiblePosition >= totalItemCount - 1) {
            progressManager.markCompleted();
        }
    }

    /**
     * 加载下一章节
     */
    private void loadNextChapter() {
        if (isLoadingNextChapter) {
            return;
        }

        if (chapterIDs == null || chapterIDs.isEmpty()) {
            return;
        }

        int nextChapter = chaptercheck + 1;
        if (nextChapter >= chapterIDs.size()) {
            return;
        }

        isLoadingNextChapter = true;
        // Advanced at once, so the chapter list and saved progress point to the new chapter while
        // its images are still loading.
        chaptercheck = nextChapter;

        // Keeps the chapter list redraw on the UI thread whatever thread calls this.
        runOnUiThread(() -> {
            chapterlist.getAdapter().notifyDataSetChanged();
        });

        // 加载下一章节的图片（追加模式）
        loadcomicimages(this, chapterIDs.get(chaptercheck), true);

        // 同步章节列表位置
        setchapterlistposition(chaptercheck);

        // 更新进度到新章节
        if (progressManager != null && chaptercheck < chapterNames.size()) {
            // Saves the new chapter at image 0.
            progressManager.updatePosition(chaptercheck, chapterIDs.get(chaptercheck), chapterNames.get(chaptercheck), 0);
        }
    }

    /**
     * The bar counts over all of allImagesList, including appended chapters. The current page is
     * the last fully visible index. The bar is 1-based: index 4 of 25 items shows 5 of 25.
     */
    private void updateProgress() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) chapterimagelist.getLayoutManager();
        if (layoutManager == null) {
            return;
        }

        int totalItemCount = layoutManager.getItemCount();
        if (totalItemCount == 0) {
            return;
        }

        // Same fallback as above for items taller than the screen.
        int lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition();
        if (lastVisiblePosition == RecyclerView.NO_POSITION) {
            lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        }

        // 图片1对应索引0，图片2对应索引1，以此类推
        int currentImage = lastVisiblePosition + 1;

        // 更新进度条
        jdt.setMax(totalItemCount);
        jdt.setProgress(currentImage);

        // 更新文本显示
        yktext.setText(String.valueOf(currentImage));
        alltext.setText(String.valueOf(totalItemCount));

        // 使用ReadProgressManager更新进度
        if (progressManager != null) {
            // The saved position is the 0-based index within the chapter being read, matching
            // what pendingScrollPosition restores; pages before that chapter count as its first.
            progressManager.updateImagePosition(Math.max(0, lastVisiblePosition - chapterStart));
        }
        
        // 检查是否是最后一章且滚动到底部，标记为已看完
        checkAndMarkCompleted();
    }
    /**
     * Gives 0 when the device has a permanent menu key, treating it as having no on-screen
     * navigation bar; otherwise NavigationBarUtil supplies the height.
     */
    private int getRealNavigationBarHeight(Context context) {
        ViewConfiguration vc = ViewConfiguration.get(context);
        // 有实体菜单键时视为无虚拟导航栏，无需补偿
        if (vc.hasPermanentMenuKey()) {
            return 0;
        }
        return NavigationBarUtil.getNavigationBarHeightPx(context);
    }
    // 全屏无黑边
    private void fullScreenNoBlackBar() {
        // Makes the window draw under transparent system bars and hides them with sticky immersive
        // flags, so a swipe shows them briefly.
        Window window = getWindow();
        // 由窗口绘制系统栏背景
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);

        // 刘海屏适配
        WindowManager.LayoutParams lp = window.getAttributes();
        // layoutInDisplayCutoutMode exists only from API 28, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // The changed attributes take effect only once they are set back on the window.
        window.setAttributes(lp);

        // 隐藏所有系统栏
        window.getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        );

        // 默认隐藏软键盘
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
    
    /**
     * Static fields outlive this activity. The next comic opened would otherwise inherit the saved
     * scroll target, the first-load flag, the chapter index and a next-chapter load whose retries
     * stopped here.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stopped before being cleared; with the field null, any later callback passes its null
        // check and saves nothing.
        if (progressManager != null) {
            progressManager.stop();
            progressManager = null;
        }
        pendingScrollPosition = -1;
        loadonecomic = null;
        chaptercheck = 0;
        controlShow = true;
        isLoadingNextChapter = false;
    }
}
