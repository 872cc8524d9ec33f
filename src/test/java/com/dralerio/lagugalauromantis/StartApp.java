/*
 * Launches each activity, runs host, taps the first child of the track list and runs host again,
 * then prints the action-bar title, each row's title with its state label and the play bar before
 * saving a picture of the window. One Host serves both launches, so the second screen starts from
 * whatever state the first one left.
 */
package com.dralerio.lagugalauromantis;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The README's start command: launches each launcher screen as Android would, with Host doing the
 * system's part, taps the first row, prints what the screen shows and writes
 * target/&lt;screen&gt;.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
	@Test
	public void start() throws Exception {
		Host host = new Host(60000);
		show(host, Robolectric.buildActivity(Audio585495.class).setup().get());
		show(host, Robolectric.buildActivity(Audio585629.class).setup().get());
	}

	private static void show(Host host, AppCompatActivity activity) throws Exception {
		host.run();
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Taps the first child that is laid out, which is the first row only while the list has
		// not been scrolled.
		list.getChildAt(0).performClick();
		host.run();
		StringBuilder text = new StringBuilder("== " + activity.getSupportActionBar().getTitle() + "\n");
		ListAdapter adapter = (ListAdapter) list.getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++) {
			// A row that is not laid out gives null and is printed without a state, so every title
			// from the adapter is still listed.
			View row = list.getLayoutManager().findViewByPosition(i);
			String state = row != null ? ((TextView) row.findViewById(R.id.row_state)).getText().toString() : "";
			text.append(i + 1).append(". ").append(((AudioItem) adapter.getItem(i)).title)
					.append(state.length() > 0 ? "  [" + state + "]" : "").append('\n');
		}
		text.append("play bar: ").append(label(activity, R.id.track_title)).append("  ")
				.append(label(activity, R.id.time_current)).append(" / ").append(label(activity, R.id.time_total))
				.append("  [").append(activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "PAUSE" : "PLAY")
				.append("]\n");
		System.out.print(text);
		View root = activity.getWindow().getDecorView();
		// The bitmap takes the decor view's size, so the window must already be laid out; NATIVE
		// graphics mode makes draw produce real pixels.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// FileOutputStream does not create folders, so target must already exist.
		String file = "target/" + activity.getClass().getSimpleName() + ".png";
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: " + file);
	}

	private static String label(AppCompatActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
