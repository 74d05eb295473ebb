package com.obletia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.obletia.activity.main;
import com.obletia.list.list_banner;
import com.youth.banner.Banner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import stubserver.ComicServer;

/**
 * The start (README: mvn test -Dtest=Start). Robolectric is the app's host here; this does the
 * host's part and no more: it starts the stand-in server, points the app's server setting at it,
 * starts the launcher activity, waits for the home lists, prints what the home screen shows and
 * writes a picture of the window to target/home.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        ComicServer server = new ComicServer().start();
        main.Apiurl = server.url() + "wmcomic/";
        main.Updateurl = server.url();
        main home = Robolectric.buildActivity(main.class).setup().get();
        Banner<?, ?> banner = home.findViewById(R.id.banner);
        RecyclerView weekly = home.findViewById(R.id.wklist), monthly = home.findViewById(R.id.molist);
        for (int i = 0; i < 400 && (banner.getAdapter() == null || weekly.getAdapter() == null || monthly.getAdapter() == null); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        for (int i = 0; i < 20; i++) { // lets the layout pass and the cover images land
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        StringBuilder shown = new StringBuilder("banner:");
        for (int i = 0; banner.getAdapter() != null && i < banner.getRealCount(); i++)
            shown.append(' ').append(((list_banner) banner.getAdapter().getData(i)).getTitle());
        System.out.println(shown.append("\nweekly:").append(titles(weekly)).append("\nmonthly:").append(titles(monthly)));

        View window = home.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File png = new File("target/home.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window picture: " + png.getAbsolutePath());
        server.stop();
    }

    private static String titles(RecyclerView grid) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < grid.getChildCount(); i++)
            s.append(' ').append(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText());
        return s.toString();
    }
}
