/*
 * The app's start, run by the README's start command under Robolectric, its host: the phone's part
 * (Phone) installs the stand-ins, then the launcher opens MainActivity, the library sync and its
 * worker chain run, and each page of the Library tab is printed and saved as a screenshot under
 * target/screenshots.
 */
package phone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.zalbebex.android.musicmate.R;
import com.zalbebex.android.musicmate.activities.MainActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1000dp-xhdpi")
public class Start {
    static final File SCREENSHOTS = new File("target/screenshots");

    @Rule
    public final Phone phone = new Phone();

    @Test
    public void start() throws Exception {
        phone.install();
        MainActivity activity = phone.launch().get();

        ViewPager pager = activity.findViewById(R.id.pager);
        String[] titles = activity.getResources().getStringArray(R.array.titles);
        for (int page = 0; page < titles.length; page++) {
            pager.setCurrentItem(page, false);
            // A swipe down refreshes the page with what the sync's workers stored meanwhile.
            ((SwipeRefreshLayout.OnRefreshListener) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(page)).onRefresh();
            phone.runQueued();
            System.out.println("== Library: " + titles[page]);
            RecyclerView list = (RecyclerView) pager.getChildAt(page).findViewById(R.id.list);
            for (int row = 0; row < list.getChildCount(); row++) {
                View item = list.getChildAt(row);
                System.out.println("  " + text(item, android.R.id.text1) + " | " + text(item, android.R.id.text2));
            }
            System.out.println("   screenshot: " + screenshot(activity.getWindow().getDecorView(),
                    "library-" + titles[page].toLowerCase()));
        }
    }

    static String text(View item, int id) {
        TextView view = item.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    static File screenshot(View root, String name) throws Exception {
        SCREENSHOTS.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(SCREENSHOTS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
