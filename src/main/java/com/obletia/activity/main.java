/*
 * Drives the app's home screen. In onCreate it finds the views and styles the bottom navigation,
 * then queues three network loads on the main-thread handler: the home data (banner plus weekly
 * and monthly grids), the category and tag lists, and the app-info check. The tag load starts the
 * paged comic grid and hooks pull-to-refresh to loadcomic, which reads the static sort, tag and
 * page. OkHttp callbacks run off the UI thread, so every view change is posted back through
 * runOnUiThread or the handler. Reading history is rebuilt from ReadProgressManager on each
 * onStart, on the history tab and after clearing.
 */
package com.obletia.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.obletia.R;
import com.obletia.adapter.banneradapter;
import com.obletia.adapter.comicadapter;
import com.obletia.adapter.historyadapter;
import com.obletia.adapter.sortadapter;
import com.obletia.adapter.tagadapter;
import com.obletia.list.list_banner;
import com.obletia.list.list_comic;
import com.obletia.list.list_history;
import com.obletia.list.list_sort;
import com.obletia.util.BrowserUtil;
import com.obletia.util.ReadProgressManager;
import com.obletia.util.ShowUtw;
import com.obletia.util.load;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationBarView;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;
import com.youth.banner.transformer.ScaleInTransformer;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class main extends AppCompatActivity {

    private TextView clear_history_btn;
    /**
     * Shared by loadcomic and the three startup loads. It is created in onCreate, so none of them
     * may run before that.
     */
    private static OkHttpClient client;
    /**
     * Handler on the main looper. Anything posted here runs on the UI thread, which is how network
     * callbacks reach views. It must exist before setbanner, setsort or updateappver is called.
     */
    public static Handler handler;
    /**
     * Static so that the static loadcomic can reach it. Assigned in SetFindviewID.
     */
    public static SmartRefreshLayout smartlayout;
    /**
     * Static for the same reason as smartlayout; comiclist is the grid that loadcomic fills and
     * appends to.
     */
    public static RecyclerView comiclist, taglist, sortlist;
    private RecyclerView wklist, molist, historylist;
    private ImageView btnCacheProgress;
    private LinearLayout history_emptyview, historylayout;
    /**
     * Category and tag ids sent with each comic page request. Both stay null until setsort fills
     * them from the first entry of each list.
     */
    public static String sort, tag;
    private BottomNavigationView boview;
    private Banner banner;
    /**
     * page is the last comic page requested. Appver is compared with the server's ver value in
     * updateappver.
     */
    public static int page = 1, Appver = 101, tagcheck, sortcheck;
    /**
     * Appcolor is the theme colour parsed by SetFindviewID, setboview, setbanner and the search
     * screen. Appbs is the folder of both update-host requests. AD_STATUS and AD_TEXT are filled
     * from app.json.
     */
    public static String Appcolor, Appbs = "comicdg", AD_STATUS, AD_TEXT, YMD_FILE;
    /**
     * The comic API's and the update host's base addresses; every request is built on them.
     */
    public static String Apiurl = "https://api.comic-source.example/wmcomic/", Updateurl = "https://app.update-host.example/";
    /**
     * AD_COUNT and AD_BTN come from the adcs and adbtn keys of app.json.
     */
    public static int AD_COUNT;
    public static boolean AD_BC;
    public static String AD_BTN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window may draw beyond the screen edges, under the system bars.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS); //沉浸式状态
        setContentView(R.layout.main);

        // Set before SetFindviewID and setboview, which both parse it as a colour.
        Appcolor = "#fc6979";
        // The dialog opened here is closed by setbanner, either when the home data arrives or when
        // a fetch of it fails.
        load.show(this, "正在加载中...", true);
        // Must run before setboview, which styles the boview found here.
        SetFindviewID(this);
        setboview();
        // The handler and client must exist before the three loads below, because each of them
        // posts to the handler and sends through the client.
        handler = new Handler(Looper.getMainLooper());
        client = new OkHttpClient();
        // These three posts run after onCreate returns, in this order. Their responses can arrive
        // in any order.
        setbanner(this);
        setsort(this);
        updateappver(this);
        // A relative path built from a folder, today's date as eight digits (year, month, day) and
        // .txt.
        YMD_FILE = "dayad/" + new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()) + ".txt";
    }

    /**
     * Runs two independent requests. The first response is closed unread. The second loads the ad
     * settings and may show an update or announcement dialog.
     */
    private void updateappver(Context context) {

        handler.post(new Runnable() {
            @Override
            public void run() {
                // The body of this request is discarded and its failure ignored; it is never
                // retried on its own.
                Request request = new Request.Builder().get().url(Updateurl + Appbs + "/qd.php").build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {

                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        response.close();
                    }
                });
            }
        });

        //异步get
        handler.post(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder()
                        .get()
                        .url(Updateurl + Appbs + "/app.json")
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        // Retries the whole method after 2 s, so the first request above is sent
                        // again as well. This repeats for as long as the fetch fails.
                        handler.postDelayed(() -> updateappver(context), 2000);
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        if (response.isSuccessful() && response.body() != null) {
                            String text = response.body().string().trim();
                            // A body that is not JSON leaves the ad fields as they were, and no
                            // retry follows.
                            try {
                                JSONObject obj = new JSONObject(text);
                                AD_BTN = obj.optString("adbtn");
                                AD_STATUS = obj.optString("ad");
                                AD_COUNT = obj.optInt("adcs");
                                AD_TEXT = obj.optString("adtext");
                                // The update dialog takes priority over the announcement. For
                                // example, ver 102 against Appver 101 shows only the update
                                // dialog, and hd is not checked at all.
                                if (obj.optInt("ver") > Appver) {
                                    // ShowUtw.show touches the UI, so it is posted to the UI
                                    // thread. obj is captured and read again when the button is
                                    // clicked.
                                    runOnUiThread(() -> ShowUtw.show(context, "更新了 ！=>" + obj.optString("ver"), obj.optString("text"), "更新", new ShowUtw.UtwOnclickA() {
                                        @Override
                                        public void click() {

                                            BrowserUtil.openUrlBySystemBrowser(context, obj.optString("link"));
                                            // After the browser is asked to open the link, this
                                            // activity closes.
                                            main.this.finish();

                                        }
                                    }));
                                } else if (obj.optString("hd").equals("ok")) {
                                    runOnUiThread(() -> ShowUtw.show(context, obj.optString("hd_title"), obj.optString("hd_text"), obj.optString("hd_btn"), new ShowUtw.UtwOnclickA() {
                                        @Override
                                        public void click() {
                                            BrowserUtil.openUrlBySystemBrowser(context, obj.optString("hd_link"));
                                        }
                                    }));

                                }
                            } catch (JSONException ignored) {

                            }
                        } else {
                            // A non-2xx reply is closed and, unlike a network failure, not
                            // retried.
                            response.close();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time this screen comes back into view, so progress saved in other screens
        // appears in the history list.
        loadHistory();
    }

    private void SetFindviewID(Context context) {
        smartlayout = findViewById(R.id.smartlayout);
        comiclist = findViewById(R.id.comiclist);
        taglist = findViewById(R.id.taglist);
        sortlist = findViewById(R.id.sortlist);
        boview = findViewById(R.id.boview);
        wklist = findViewById(R.id.wklist);
        banner = findViewById(R.id.banner);
        molist = findViewById(R.id.molist);
        historylist = findViewById(R.id.historylist);//历史记录
        historylayout = findViewById(R.id.historylayout);
        history_emptyview = findViewById(R.id.history_emptyview);
        clear_history_btn = findViewById(R.id.clear_history_btn);
        // Clearing the store alone would leave the list stale. loadHistory redraws it, which
        // switches to the empty view.
        clear_history_btn.setOnClickListener(v -> {
            // 清空所有历史记录
            ReadProgressManager.clearAllHistory(this);
            loadHistory();
        });

        findViewById(R.id.gosearch).setOnClickListener(v -> startActivity(new Intent(context, search.class)));
        LinearLayout mainbj = findViewById(R.id.mainbj);
        // Appcolor must already be set here; Color.parseColor throws on a string it cannot read.
        mainbj.setBackgroundColor(Color.parseColor(Appcolor));


    }

    /**
     * Called only after setsort has requested the first page, so pull gestures before then have no
     * listener. A refresh restarts at page 1, and a load-more asks for the next page.
     */
    private void setsmart(Context context) {
        smartlayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(@NonNull RefreshLayout refreshLayout) {
                loadcomic(context, true);
            }
        });
        smartlayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(@NonNull RefreshLayout refreshLayout) {
                loadcomic(context, false);
            }
        });
    }

    private void setsort(Context context) {
        //异步get
        handler.post(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder()
                        .get()
                        .url(Apiurl + "?action=getCategoriesTags")
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        // Retries the whole load after 2 s. This repeats on every failure,
                        // including the JSON and HTTP errors routed here below.
                        handler.postDelayed(() -> setsort(context), 2000);
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        if (response.isSuccessful() && response.body() != null) {
                            String text = response.body().string().trim();
                            try {
                                JSONObject obj = new JSONObject(text);
                                // data is read as a string and parsed again, so it is accepted
                                // either as a nested object or as a JSON-encoded string.
                                JSONObject data = new JSONObject(obj.optString("data"));
                                //分类
                                List<list_sort> listsorts = new ArrayList<>();
                                JSONArray cats = data.optJSONArray("categories");
                                for (int i = 0; i < cats.length(); i++) {
                                    JSONObject cat = cats.optJSONObject(i);
                                    // The first category becomes the default only when none is
                                    // chosen yet, so a rerun keeps an earlier choice.
                                    if (sort == null) {
                                        sort = cat.optString("id");
                                    }
                                    listsorts.add(new list_sort(cat.optString("name"), cat.optString("id")));
                                }
                                sortadapter sortadapter = new sortadapter(context, listsorts);
                                runOnUiThread(() -> {
                                    sortlist.setAdapter(sortadapter);
                                    sortlist.setLayoutManager(new LinearLayoutManager(context, RecyclerView.HORIZONTAL, false));
                                });
                                //标签
                                List<list_sort> listtags = new ArrayList<>();
                                JSONArray tags = data.optJSONArray("tags");
                                for (int i = 0; i < tags.length(); i++) {
                                    JSONObject tag = tags.optJSONObject(i);
                                    // main.tag is qualified because the loop variable tag hides
                                    // the static field.
                                    if (main.tag == null) {
                                        main.tag = tag.optString("id");
                                    }
                                    listtags.add(new list_sort(tag.optString("name"), tag.optString("id")));
                                }
                                tagadapter tagadapter = new tagadapter(context, listtags);
                                runOnUiThread(() -> {
                                    taglist.setAdapter(tagadapter);
                                    // Two rows that scroll sideways.
                                    taglist.setLayoutManager(new StaggeredGridLayoutManager(2, RecyclerView.HORIZONTAL));
                                    // 加载第一页漫画
                                    loadcomic(context, false);
                                    // The first page is requested before the listeners exist. Both
                                    // calls run on the UI thread only after sort and tag are set,
                                    // which loadcomic's URL needs.
                                    setsmart(context);
                                });
                            } catch (JSONException e) {
                                // A parse error is passed to onFailure so that it gets the same 2
                                // s retry as a network error.
                                onFailure(call, new IOException(e));
                            }
                        } else {
                            response.close();
                            // The reply is closed before the retry is queued, since its body is
                            // never read.
                            onFailure(call, new IOException("HTTP " + response.code()));
                        }
                    }
                });
            }
        });
    }

    /**
     * When loadMore is true, this loads the next page and appends it. When false, it reloads page 1
     * and replaces the adapter. The page number changes before the request is sent; for example,
     * after a refresh and two load-mores, page is 3. A load-more that fails takes its page back.
     */
    public static void loadcomic(Context context, boolean loadMore) {
        if (loadMore) {
            page++;
        } else {
            page = 1;
        }
        // The request is built when this post runs, so it reads page, sort and tag as they are at
        // that moment, not as they were at the call.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder()
                        .get()
                        .url(Apiurl + "?action=getCategoryComics&category=" + sort + "&tag=" + main.tag + "&page=" + page)
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        handler.post(() -> {
                            // The page > 1 guard keeps page from dropping below 1. For example, at
                            // page 2 a load-more raises it to 3, and its failure sets it back to
                            // 2. A failed refresh leaves page at 1.
                            if (loadMore && page > 1) page--;
                            // Stops whichever of the two indicators is running.
                            smartlayout.finishRefresh().finishLoadMore();
                        });
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                        if (response.isSuccessful() && response.body() != null) {
                            String text = response.body().string().trim();
                            try {
                                JSONObject obj = new JSONObject(text);
                                JSONArray array = obj.optJSONArray("data");
                                List<list_comic> list = new ArrayList<>();
                                for (int i = 0; array != null && i < array.length(); i++) {
                                    JSONObject o = array.optJSONObject(i);
                                    String comicID = o.optString("id");
                                    // Each item carries whether ReadProgressManager marks that
                                    // comic as completed.
                                    boolean isCompleted = ReadProgressManager.isCompleted(context, comicID);
                                    list.add(new list_comic(o.optString("cover"), o.optString("title"), comicID, isCompleted));
                                }
                                // Appending needs the comicadapter set by an earlier refresh; with
                                // none (the first page failed) the page is not shown.
                                if (loadMore) {
                                    handler.post(() -> {
                                        log("加载更多");
                                        RecyclerView.Adapter adapter = comiclist.getAdapter();
                                        if (adapter != null) {
                                            ((comicadapter) adapter).getComicList().addAll(list);
                                            adapter.notifyDataSetChanged();
                                        }
                                        smartlayout.finishRefresh().finishLoadMore();
                                    });
                                } else {
                                    comicadapter cadapter = new comicadapter(context, list);
                                    handler.post(() -> {
                                        log("刷新");
                                        comiclist.setAdapter(cadapter);
                                        // Each refresh replaces both the adapter and the layout
                                        // manager with a new 3-column grid.
                                        comiclist.setLayoutManager(new GridLayoutManager(context, 3));
                                        smartlayout.finishRefresh().finishLoadMore();
                                    });
                                }
                            } catch (JSONException e) {
                                // A parse error only stops the indicators. Unlike a network
                                // failure, it does not take back a load-more's page.
                                handler.post(() -> smartlayout.finishRefresh().finishLoadMore());
                            }

                        } else {
                            response.close();
                            // Non-2xx replies go through onFailure, so the page rollback applies
                            // to them too.
                            onFailure(call, new IOException("HTTP " + response.code()));
                        }
                    }
                });
            }
        });
    }

    private void setboview() {
        // ColorStateList uses the first state set that matches. The empty set matches any state,
        // so it must stay last; otherwise the checked item would also turn grey.
        ColorStateList csl = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        Color.parseColor(Appcolor),
                        Color.parseColor("#9e9e9e")
                }
        );
        boview.setItemIconTintList(csl);
        boview.setItemTextColor(csl);
        // Makes the indicator behind the selected item invisible, so only the tint marks it.
        boview.setItemActiveIndicatorColor(ColorStateList.valueOf(Color.TRANSPARENT));
        // The size is in pixels.
        boview.setItemIconSize(55);
        boview.setOnItemSelectedListener(new NavigationBarView.OnItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                LinearLayout slayout = findViewById(R.id.sortlayout);
                LinearLayout homelayout = findViewById(R.id.homelayout);
                // All three panes are hidden first and then the chosen one is shown, so one pane
                // is visible after a tap. An id that matches none of the three leaves all of them
                // hidden.
                homelayout.setVisibility(View.GONE);
                slayout.setVisibility(View.GONE);
                historylayout.setVisibility(View.GONE);
                if (item.getItemId() == R.id.home) {
                    homelayout.setVisibility(View.VISIBLE);
                } else if (item.getItemId() == R.id.sort) {
                    slayout.setVisibility(View.VISIBLE);
                } else if (item.getItemId() == R.id.history) {
                    historylayout.setVisibility(View.VISIBLE);
                    // Reloaded on every visit to the tab, so deletions made elsewhere show up.
                    loadHistory();
                }
                // Returning true marks the tapped item as selected.
                return true;
            }
        });
    }

    private void loadHistory() {
        // Each call rebuilds the whole list and a new adapter; a null result and an empty one are
        // treated alike.
        List<JSONObject> allHistory = ReadProgressManager.getAllHistory(this);

        if (allHistory == null || allHistory.isEmpty()) {
            // 显示空状态
            history_emptyview.setVisibility(View.VISIBLE);
            historylist.setVisibility(View.GONE);
            clear_history_btn.setVisibility(View.GONE); // 隐藏清空按钮
        } else {
            // 显示历史列表
            history_emptyview.setVisibility(View.GONE);
            historylist.setVisibility(View.VISIBLE);
            clear_history_btn.setVisibility(View.VISIBLE); // 显示清空按钮

            // 转换为list_history對象列表
            List<list_history> historyList = new ArrayList<>();
            for (JSONObject jsonObject : allHistory) {
                // Missing numeric fields fall back to 0, and a missing time string falls back to
                // empty.
                list_history history = new list_history(
                        jsonObject.optString("comicID"),
                        jsonObject.optString("comicTitle"),
                        jsonObject.optString("comicCover"),
                        jsonObject.optInt("chapterIndex", 0),
                        jsonObject.optString("chapterID"),
                        jsonObject.optString("chapterName"),
                        jsonObject.optInt("imagePosition", 0),
                        jsonObject.optLong("lastReadTime", 0),
                        jsonObject.optString("lastReadTimeStr", "")
                );
                historyList.add(history);
            }

            // 创建适配器并设置
            historyadapter adapter = new historyadapter(this, historyList);

            // 设置删除监听器
            adapter.setOnItemDeleteListener(position -> {
                // 从ReadProgressManager中删除
                String comicID = historyList.get(position).getComicID();
                // The comic ID is read before the row is removed from historyList.
                ReadProgressManager.deleteHistory(this, comicID);

                // 从列表中移除
                historyList.remove(position);
                adapter.notifyItemRemoved(position);
                // Rebinds the rows after the removed one so that their positions shift. For
                // example, with 4 items, deleting position 1 leaves 3 and marks 3 items from
                // position 1 as changed.
                adapter.notifyItemRangeChanged(position, historyList.size());

                // 如果列表为空，显示空状态
                if (historyList.isEmpty()) {
                    // Deleting the last row switches to the same empty state that loadHistory
                    // shows.
                    history_emptyview.setVisibility(View.VISIBLE);
                    historylist.setVisibility(View.GONE);
                    clear_history_btn.setVisibility(View.GONE);
                }
            });

            historylist.setAdapter(adapter);
            historylist.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        }
    }

    private void setbanner(Context context) {

        //异步get
        handler.post(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder()
                        .get()
                        .url(Apiurl + "?action=getHomeData")
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        // After 2 s it closes the loading dialog and fetches again; the dialog is
                        // not reopened for the retry.
                        handler.postDelayed(() -> {
                            load.closeload();
                            setbanner(context);
                        }, 2000);
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {
                        // Stays null on an HTTP error, so the parsing below is skipped once
                        // onFailure has queued the retry.
                        String text = null;
                        if (response.isSuccessful() && response.body() != null) {
                            text = response.body().string();

                        } else {
                            response.close();
                            onFailure(call, new IOException("HTTP " + response.code()));
                        }

                        if (text != null && !text.isEmpty()) {
                            // 在主线程执行UI操作
                            // Any non-empty body closes the dialog, even if it then fails to
                            // parse.
                            runOnUiThread(() -> load.closeload());

                            try {
                                JSONObject root = new JSONObject(text.trim());
                                // As in setsort, data is accepted either as an object or as a
                                // JSON-encoded string.
                                JSONObject data = new JSONObject(root.optString("data"));

                                // 设置轮播图 - 从 "new"
                                JSONArray bannerarray = data.optJSONArray("new");
                                // A missing or empty new array leaves the banner without an
                                // adapter.
                                if (bannerarray != null && bannerarray.length() > 0) {
                                    List<list_banner> listbanner = new ArrayList<>();
                                    for (int i = 0; i < bannerarray.length(); i++) {
                                        JSONObject bannerobj = bannerarray.optJSONObject(i);
                                        if (bannerobj != null) {
                                            listbanner.add(new list_banner(
                                                    bannerobj.optString("title"),
                                                    bannerobj.optString("cover"),
                                                    bannerobj.optString("id")
                                            ));
                                        }
                                    }

                                    banneradapter adapter = new banneradapter(listbanner, context);
                                    runOnUiThread(() -> {
                                        // Attached on the UI thread. The banner follows this
                                        // activity's lifecycle, and its selected indicator takes
                                        // the theme colour.
                                        banner.setAdapter(adapter)
                                                .addBannerLifecycleObserver(main.this)
                                                .setIndicator(new CircleIndicator(main.this))
                                                .setPageTransformer(new ScaleInTransformer())
                                                .setBannerGalleryEffect(10, 3, 0.7f);
                                        banner.setIndicatorSelectedColor(Color.parseColor(Appcolor));
                                        banner.addBannerLifecycleObserver(main.this);
                                        banner.start();
                                    });
                                }
                                //本周最热
                                JSONArray weeklyList = new JSONArray(data.optString("weekly"));
                                if (weeklyList.length() > 0) {
                                    List<list_comic> comicItems = new ArrayList<>();
                                    for (int i = 0; i < weeklyList.length(); i++) {
                                        JSONObject comicObj = weeklyList.optJSONObject(i);
                                        // Uses the three-argument list_comic, so no read-progress
                                        // lookup is made for these items, unlike in the paged
                                        // grid.
                                        comicItems.add(new list_comic(
                                                comicObj.optString("cover"),
                                                comicObj.optString("title"),
                                                comicObj.optString("id")
                                        ));
                                    }
                                    comicadapter ad = new comicadapter(context, comicItems);
                                    runOnUiThread(() -> {
                                        wklist.setAdapter(ad);
                                        wklist.setLayoutManager(new GridLayoutManager(context, 3));
                                    });
                                }
                                //本月最热
                                JSONArray monthlyList = new JSONArray(data.optString("monthly"));
                                if (monthlyList.length() > 0) {
                                    List<list_comic> comicItems = new ArrayList<>();
                                    for (int i = 0; i < monthlyList.length(); i++) {
                                        JSONObject comicObj = monthlyList.optJSONObject(i);
                                        comicItems.add(new list_comic(
                                                comicObj.optString("cover"),
                                                comicObj.optString("title"),
                                                comicObj.optString("id")
                                        ));
                                    }
                                    comicadapter ad = new comicadapter(context, comicItems);
                                    runOnUiThread(() -> {
                                        molist.setAdapter(ad);
                                        molist.setLayoutManager(new GridLayoutManager(context, 3));
                                    });
                                }
                            } catch (JSONException e) {
                                // Parse errors are only printed and not retried; sections already
                                // posted to the UI stay as they are.
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        });

    }

    /**
     * Writes debug lines under the tag comicdg, each prefixed with "log: ".
     */
    public static void log(String s) {
        Log.d("comicdg", "log: " + s);
    }
}
