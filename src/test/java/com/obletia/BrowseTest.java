/*
 * Checks the category tab: its category and tag lists, the comic grid, paging through
 * SmartRefreshLayout, and a failed first page. sorted() opens home, switches the bottom navigation
 * to the sort tab, and waits until the grid holds 6 comics and the tag list 4 tags. Those are page
 * 1 of the first category and tag from catalogue.json. The tests then read main.page and
 * server.requests to see which page and query the app asked for.
 */
package com.obletia;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.obletia.activity.main;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import stubserver.ComicServer;

public class BrowseTest extends AppTest {

    private main sorted() throws Exception {
        main home = home();
        ((BottomNavigationView) home.findViewById(R.id.boview)).setSelectedItemId(R.id.sort);
        RecyclerView grid = home.findViewById(R.id.comiclist), tags = home.findViewById(R.id.taglist);
        idleUntil(() -> grid.getChildCount() == 6 && tags.getChildCount() == 4);
        return home;
    }

    @Test
    public void theFirstCategoryAndTagFillTheGridAndATappedTagReloadsPageOne() throws Exception {
        // Marks comic 102 completed before the grid loads, so its row, the second, shows the
        // completed badge while the first does not.
        readToTheEnd("102");
        main home = sorted();
        RecyclerView grid = home.findViewById(R.id.comiclist), sorts = home.findViewById(R.id.sortlist), tags = home.findViewById(R.id.taglist);
        assertEquals(Arrays.asList("热血", "恋爱", "悬疑"), texts(sorts, R.id.name));
        assertEquals(Arrays.asList("校园", "冒险", "搞笑", "奇幻"), texts(tags, R.id.name));
        assertEquals(Arrays.asList("星海少年", "烈焰学园", "剑之彼方", "钢铁之心", "拳王传说", "少年漫游记"), texts(grid, R.id.title));
        assertEquals(View.GONE, row(grid, 0).findViewById(R.id.completed).getVisibility());
        assertEquals(View.VISIBLE, row(grid, 1).findViewById(R.id.completed).getVisibility());
        // The selected category and tag take the theme colour main.Appcolor from the settings;
        // unselected ones use another colour.
        int theme = Color.parseColor(main.Appcolor);
        assertEquals(theme, ((TextView) row(sorts, 0)).getCurrentTextColor());
        assertNotEquals(theme, ((TextView) row(sorts, 1)).getCurrentTextColor());

        // Tapping the second tag reloads the grid from page 1 with that tag's five comics and
        // moves the highlight to it.
        row(tags, 1).performClick();
        idleUntil(() -> texts(grid, R.id.title).equals(Arrays.asList("星海少年", "剑之彼方", "少年漫游记", "荒野猎人", "铁拳少女")));
        assertEquals(1, main.page);
        assertEquals(theme, ((TextView) row(tags, 1)).getCurrentTextColor());
        assertNotEquals(theme, ((TextView) row(tags, 0)).getCurrentTextColor());
    }

    @Test
    public void pullingUpAppendsTheNextPageAndPullingDownReloadsPageOne() throws Exception {
        main home = sorted();
        RecyclerView grid = home.findViewById(R.id.comiclist);
        SmartRefreshLayout smart = home.findViewById(R.id.smartlayout);
        // Pulling up asks for page 2 with the same category 1 and tag 11 and appends the result.
        // The adapter grows from 6 to 8 items and main.page becomes 2, so position 7 holds page
        // 2's second comic.
        smart.autoLoadMore();
        idleUntil(() -> grid.getAdapter().getItemCount() == 8);
        assertEquals(2, main.page);
        assertTrue(server.requests.toString().contains("category=1&tag=11&page=2"));
        assertEquals("决战天台", ((TextView) grid.findViewHolderForAdapterPosition(7).itemView.findViewById(R.id.title)).getText());
        idle(1000);
        // Pulling down, once the clock has moved a second, replaces the grid with page 1's 6 items
        // and sets main.page back to 1.
        smart.autoRefresh();
        idleUntil(() -> grid.getAdapter().getItemCount() == 6);
        assertEquals(1, main.page);
    }

    @Test
    public void pullingUpAfterTheFirstPageFailedStopsTheSpinner() throws Exception {
        Path catalogue = Files.createTempFile("catalogue", ".json"); // 104, on page 1, lacks its title
        Files.writeString(catalogue, Files.readString(ComicServer.DIR.resolve("catalogue.json")).replace("\"title\": \"钢铁之心\"", "\"name\": \"钢铁之心\""));
        // The server restarts on the edited file, and the activity is built directly. The test
        // then waits for the page 1 request and idles so the error answer is handled.
        server.stop();
        serve(catalogue, ComicServer.DIR.resolve("app.json"));
        main home = Robolectric.buildActivity(main.class).setup().get();
        idleUntil(() -> server.requests.toString().contains("page=1"));
        for (int i = 0; i < 10; i++) { // its error answer arrives
            idle(10);
            Thread.sleep(50);
        }
        SmartRefreshLayout smart = home.findViewById(R.id.smartlayout);
        // Loading more after the failed first page still sends page 2 and returns the layout to
        // RefreshState.None, while the grid never gets an adapter.
        smart.autoLoadMore();
        idleUntil(() -> server.requests.toString().contains("page=2") && smart.getState() == RefreshState.None);
        assertNull(((RecyclerView) home.findViewById(R.id.comiclist)).getAdapter());
    }
}
