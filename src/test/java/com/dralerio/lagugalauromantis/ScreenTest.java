/*
 * Runs the same user-level checks on both track-list activities, once per row of screens(), so
 * each run has its own activity class and expected titles. Every test starts from launch, which
 * sets the activity up and then runs host, and each later tap is followed by another host.run
 * before anything is read. The helpers read the live view tree through the activity field, which
 * the restart test replaces after recreate. Assertions compare the widgets with the AudioService
 * state obtained from host.
 */
package com.dralerio.lagugalauromantis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * The jobs both track-list screens share, run on each screen as a user would, with Host doing the
 * system's part.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
	/**
	 * Each entry is one full run of every test: the activity class and the titles its list must
	 * show in this order; the name pattern labels each run by that class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static Collection<Object[]> screens() {
		return Arrays.asList(new Object[][] {
				{ Audio585495.class, Arrays.asList("First Love", "Goodbye Letter", "Rainy Night", "Romance Radio") },
				{ Audio585629.class, Arrays.asList("Broken Heart", "Evening Song", "Heartbreak Radio", "Empty Room") } });
	}

	private final Class<? extends AppCompatActivity> screen;
	private final List<String> titles;
	private Host host;
	private ActivityController<? extends AppCompatActivity> controller;
	private AppCompatActivity activity;

	/**
	 * The runner passes one screens() entry here, so screen and titles stay fixed for the run
	 * while host, controller and activity are rebuilt before every test.
	 */
	public ScreenTest(Class<? extends AppCompatActivity> screen, List<String> titles) {
		this.screen = screen;
		this.titles = titles;
	}

	@Before
	public void launch() {
		// A new Host for every test keeps player state from one test out of the next.
		host = new Host(60000);
		// setup takes the activity through its full start-up; the controller is kept so the
		// restart test can recreate the same activity.
		controller = Robolectric.buildActivity(screen).setup();
		activity = controller.get();
		// Run after setup, so whatever the screen started while being created is handled before
		// the first assertion.
		host.run();
	}

	/**
	 * Fetched through host on every call rather than held in a field.
	 */
	private AudioService service() {
		return host.service(AudioService.class);
	}

	/**
	 * Lays the list out 2000 pixels high first, so every row is bound; findViewByPosition gives
	 * null for a position that is not laid out, and callers would then fail.
	 */
	private View row(int index) {
		return list(2000).getLayoutManager().findViewByPosition(index);
	}

	/** The track list, laid out this many pixels high. */
	private RecyclerView list(int height) {
		// Rows exist only after measure and layout, so both are done by hand at 480 wide and the
		// given height; a small height limits which rows are created.
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, height);
		return list;
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The host.run after the press lets the effects of the click, such as service calls and
	 * toasts, land before the caller asserts.
	 */
	private void click(int id) {
		activity.findViewById(id).performClick();
		host.run();
	}

	/**
	 * Loops up to the adapter's item count rather than the child count, so a row missing from the
	 * layout fails the test instead of giving a shorter list.
	 */
	private List<String> rowTitles() {
		List<String> shown = new ArrayList<>();
		ListAdapter adapter = (ListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
		for (int i = 0; i < adapter.getItemCount(); i++)
			shown.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
		return shown;
	}

	/**
	 * Before any tap the play bar reads "No track"; one tap on row 0 must update the service, the
	 * title, both times, the pause and play buttons and the row's own state label together.
	 */
	@Test
	public void tappingARowPlaysItAndThePlayBarShowsIt() {
		assertEquals(titles, rowTitles());
		assertEquals("No track", text(R.id.track_title));
		row(0).performClick();
		host.run();
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		assertEquals(titles.get(0), text(R.id.track_title));
		assertEquals("1:00", text(R.id.time_total));
		assertEquals("0:00", text(R.id.time_current));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
		assertEquals("Playing", ((TextView) row(0).findViewById(R.id.row_state)).getText().toString());
	}

	@Test
	public void playBarButtonsPauseResumeAndMoveThroughTheList() {
		// Row 0 is started first so that prev can be tried at the very start of the list.
		row(0).performClick();
		host.run();
		click(R.id.pause);
		assertEquals(AudioService.PlayerState.Paused, service().getState());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
		click(R.id.play);
		assertEquals(AudioService.PlayerState.Playing, service().getState());
		click(R.id.prev);
		// Repeat is off, so previous at the first track stays there.
		assertEquals(titles.get(0), service().getNowPlayingText());
		// next and then prev must come back to the first title, checked through the play bar
		// rather than the service.
		click(R.id.next);
		assertEquals(titles.get(1), text(R.id.track_title));
		click(R.id.prev);
		assertEquals(titles.get(0), text(R.id.track_title));
	}

	/**
	 * The listener is called directly with fromUser true, as a drag would; 30000 must reach the
	 * service as the position and show as 0:30 after host.run.
	 */
	@Test
	public void draggingTheSeekBarSeeks() {
		row(0).performClick();
		host.run();
		SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
		host.run();
		assertEquals(30000, service().getCurrentPosition());
		assertEquals("0:30", text(R.id.time_current));
	}

	/**
	 * Shuffle turns on with one press; repeat goes single, all, off, and a fourth press lands on
	 * single again, which is the state the recreated activity must restore along with shuffle on.
	 */
	@Test
	public void shuffleTogglesAndRepeatCyclesAndBothSurviveARestart() {
		ImageView shuffle = (ImageView) activity.findViewById(R.id.indicator_shuffle);
		// The filter before any press stands for the off look and is compared later with equals.
		Object offColor = shuffle.getColorFilter();
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertFalse(offColor.equals(shuffle.getColorFilter()));
		click(R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
		click(R.id.indicator_repeat);
		// recreate returns a new activity, so the field is reassigned and every helper now reads
		// the new screen.
		activity = controller.recreate().get();
		host.run();
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		// With shuffle on and repeat on single, both indicators must carry the same filter after
		// the restart.
		assertEquals(((ImageView) activity.findViewById(R.id.indicator_repeat)).getColorFilter(),
				((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter());
		assertFalse(offColor.equals(((ImageView) activity.findViewById(R.id.indicator_shuffle)).getColorFilter()));
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Runs create and then prepare on a fresh MenuBuilder, as the framework does, so item states
	 * reflect the activity at the moment of the call.
	 */
	private Menu optionsMenu() {
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void optionsMenuSharesGoesToTheCurrentTrackAndStops() {
		// Row 1 is played so that share and go-to have a current track other than the first.
		row(1).performClick();
		host.run();
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
		activity.onOptionsItemSelected(menu.findItem(R.id.share));
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("Listening to " + titles.get(1), share.getStringExtra(Intent.EXTRA_TEXT));
		// The count is noted so the check below can show that going to a current track raises no
		// toast.
		int toasts = ShadowToast.shownToastCount();
		activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
		// A list one pixel high shows the row it was scrolled to.
		assertEquals(1, ((LinearLayoutManager) list(1).getLayoutManager()).findFirstVisibleItemPosition());
		assertEquals(toasts, ShadowToast.shownToastCount());
		// After stop there is no current track, so the same go-to item must now toast instead.
		activity.onOptionsItemSelected(menu.findItem(R.id.stop));
		host.run();
		assertEquals(AudioService.PlayerState.Stopped, service().getState());
		activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
		assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Has the row fill a ContextMenuBuilder as a long press would and returns the item titles in
	 * order, so both content and order can be compared.
	 */
	private List<String> contextMenu(int index) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(index).createContextMenu(menu);
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < menu.size(); i++)
			entries.add(menu.getItem(i).getTitle().toString());
		return entries;
	}

	/**
	 * With the default phone type all seven entries appear in this order; once the phone type is
	 * set to none the ringtone entry must be gone.
	 */
	@Test
	public void longPressOpensTheContextMenuWithRingtoneOnlyOnAPhone() {
		List<String> entries = contextMenu(0);
		assertEquals(Arrays.asList("Track info", "Use as ringtone", "Use as notification sound",
				"Use as alarm sound", "Share", "Play", "Reset position"), entries);
		shadowOf((android.telephony.TelephonyManager) activity.getSystemService(
				android.content.Context.TELEPHONY_SERVICE)).setPhoneType(android.telephony.TelephonyManager.PHONE_TYPE_NONE);
		assertFalse(contextMenu(0).contains("Use as ringtone"));
		// The remote file can be downloaded; the live stream cannot.
		assertTrue(contextMenu(3 - remoteOffset()).contains("Download"));
	}

	/** Audio585495 lists its remote file third, Audio585629 last. */
	private int remoteOffset() {
		// Subtracted from 3, this gives index 2 for Audio585495 and index 3 for Audio585629.
		return screen == Audio585495.class ? 1 : 0;
	}

	/**
	 * Share is found by title so the check does not depend on its place in the menu; selecting it
	 * must start exactly one activity, which the null on the second lookup confirms.
	 */
	@Test
	public void contextMenuShareSendsTheTrack() {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		row(0).createContextMenu(menu);
		MenuItem share = null;
		for (int i = 0; i < menu.size(); i++)
			if ("Share".equals(menu.getItem(i).getTitle().toString()))
				share = menu.getItem(i);
		assertNotNull(share);
		activity.onContextItemSelected(share);
		assertEquals("Listening to " + titles.get(0),
				shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
