/*
 * Search screen. The user types a keyword and taps search; sou sends the keyword to the comic API
 * under main's shared Apiurl and shows the results in a 3-column grid. It reads main's static
 * Apiurl and Appcolor, and it is opened from main's search button after main.onCreate has set the
 * colour. The loading dialog opened for a search is closed on every outcome of that request, and
 * only a network failure also shows a warning.
 */
package com.obletia.activity;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obletia.R;
import com.obletia.adapter.comicadapter;
import com.obletia.list.list_comic;
import com.obletia.util.KeyboardUtils;
import com.obletia.util.ReadProgressManager;
import com.obletia.util.load;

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

public class search extends AppCompatActivity {

    private OkHttpClient client;
    private Handler handler;
    private EditText edittext;
    private RecyclerView searchlist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS); //沉浸式状态
        setContentView(R.layout.search);
        // Each search screen has its own handler and client, separate from main's shared statics.
        handler = new Handler(Looper.getMainLooper());
        client = new OkHttpClient();
        setviewlisten(this);
    }

    private void setviewlisten(Context context) {
        edittext = findViewById(R.id.edittext);
        searchlist = findViewById(R.id.searchlist);
        findViewById(R.id.end).setOnClickListener(v -> finish());
        // The keyword is taken from the text box at the moment of the tap.
        findViewById(R.id.startsearch).setOnClickListener(v -> sou(context, edittext.getText().toString()));
        LinearLayout searchbj = findViewById(R.id.searchbj);
        // Uses the theme colour that main assigned in its onCreate.
        searchbj.setBackgroundColor(Color.parseColor(main.Appcolor));
    }

    private void sou(Context context, String soutext) {

        // An empty keyword is refused with a warning before the keyboard is hidden or any dialog
        // is shown.
        if (soutext.isEmpty() || soutext == null) {
            Toasty.warning(context, "搜索关键词不可为空！", Toast.LENGTH_SHORT).show();
            return;
        }
        KeyboardUtils.hideSoftKeyboard(this);
        load.show(context, "正在搜索中...", true);
        // Posting defers sending the request to a later pass of the main loop.
        handler.post(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder()
                        .get()
                        .url(main.Apiurl + "?action=getSearchComics&query=" + Uri.encode(soutext))
                        .build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(@NonNull Call call, @NonNull IOException e) {
                        // A network failure closes the dialog and shows a warning. HTTP and parse
                        // errors below only close the dialog.
                        runOnUiThread(() -> {
                            load.closeload();
                            Toasty.warning(context, "网络出错，请重新搜索！", Toast.LENGTH_SHORT).show();
                        });
                    }

                    @Override
                    public void onResponse(@NonNull Call call, @NonNull Response response) throws IOException {

                        if (response.isSuccessful() && response.body() != null) {
                            String text = response.body().string();
                            try {
                                JSONObject object = new JSONObject(text);
                                JSONArray jsonArray = object.optJSONArray("data");
                                List<list_comic> ls = new ArrayList<>();
                                for (int i = 0; jsonArray != null && i < jsonArray.length(); i++) {
                                    JSONObject data = jsonArray.optJSONObject(i);
                                    String comicID = data.optString("id");
                                    // Each result carries whether ReadProgressManager marks that
                                    // comic as completed.
                                    boolean isCompleted = ReadProgressManager.isCompleted(search.this, comicID);
                                    ls.add(new list_comic(data.optString("cover"), data.optString("title"), comicID, isCompleted));
                                }
                                // Each search replaces the previous result adapter. A missing or
                                // empty data array gives an empty grid.
                                comicadapter cadapter = new comicadapter(context, ls);
                                runOnUiThread(() -> {
                                    searchlist.setAdapter(cadapter);
                                    searchlist.setLayoutManager(new GridLayoutManager(context, 3));
                                    load.closeload();
                                });
                            } catch (JSONException e) {
                                runOnUiThread(() -> load.closeload());
                            }

                        } else {
                            response.close();
                            runOnUiThread(() -> load.closeload());
                        }
                    }
                });
            }
        });
    }
}
