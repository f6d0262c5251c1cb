/*
 * Launches the real application through TipWindow.main with "skipUpdate" and finds the visible
 * TipWindow. It then pulls the hour and minute fields, start toggle and info label out of the
 * component tree by type and order. Tests drive the window on the event dispatch thread through
 * invokeAndWait and read back its fields, counter and endCal. After each test the window is
 * disposed and all tray icons are removed, so the next main() starts fresh. dismissDialog is also
 * used by AutoUpdateThreadTest to close modal message dialogs from a test thread.
 */
package com.brasarix.letsgohome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TipWindowTest {

	private TipWindow window;
	private JTextField txtHour;
	private JTextField txtMinute;
	private JToggleButton btnStart;
	private JLabel labInfo;

	@Before
	public void startAsMain() throws Exception {
		TipWindow.main(new String[] { "skipUpdate" });
		// The empty task returns only after events already queued by main have run.
		SwingUtilities.invokeAndWait(() -> {
		});
		// Frame.getFrames also returns frames disposed by earlier tests, so only a visible
		// TipWindow is taken.
		for (Frame frame : Frame.getFrames()) {
			if (frame instanceof TipWindow && frame.isVisible()) {
				window = (TipWindow) frame;
			}
		}
		// find returns matches depth-first in component order: the first text field is taken as
		// hour and the second as minute.
		List<JTextField> fields = find(window, JTextField.class);
		txtHour = fields.get(0);
		txtMinute = fields.get(1);
		btnStart = find(window, JToggleButton.class).get(0);
		labInfo = find(window, JLabel.class).get(0);
	}

	@After
	public void close() throws Exception {
		SwingUtilities.invokeAndWait(window::dispose);
		// Removing icons keeps trayShowBringsWindowBack's count of exactly one icon true from test
		// to test.
		if (SystemTray.isSupported()) {
			for (TrayIcon icon : SystemTray.getSystemTray().getTrayIcons()) {
				SystemTray.getSystemTray().remove(icon);
			}
		}
	}

	@Test
	public void startShowsNowAndCounts() throws Exception {
		assertTrue(btnStart.isSelected());
		assertFalse(txtHour.isEditable());
		Calendar start = (Calendar) window.endCal.clone();
		// The start time is endCal minus WORKHOUR, and the fields show it without padding, for
		// example "9".
		start.add(Calendar.HOUR_OF_DAY, -TipWindow.WORKHOUR);
		assertEquals(String.valueOf(start.get(Calendar.HOUR_OF_DAY)), txtHour.getText());
		assertEquals(String.valueOf(start.get(Calendar.MINUTE)), txtMinute.getText());
		// counter holds milliseconds left. The start is kept only to the minute, so up to about a
		// minute may already be gone, and the check allows 0 to 61000 ms.
		long left = TipWindow.WORKHOUR * 3600000L - window.counter;
		assertTrue("time left " + window.counter, left >= 0 && left < 61000);
		String first = shownOnEdt();
		Thread.sleep(400);
		// The label must change within 400 ms, which shows the timer keeps updating it.
		assertNotEquals(first, shownOnEdt());
	}

	@Test
	public void countdownLocksFieldsAndShowsTimeLeft() throws Exception {
		// The first click stops the counting that main started and unlocks the fields.
		SwingUtilities.invokeAndWait(btnStart::doClick);
		assertTrue(txtHour.isEditable() && txtMinute.isEditable());
		// an hour before now: the end (start plus WORKHOUR) is still ahead at any hour
		Calendar end = Calendar.getInstance();
		end.add(Calendar.HOUR_OF_DAY, -1);
		int hour = end.get(Calendar.HOUR_OF_DAY), minute = end.get(Calendar.MINUTE);
		end = Calendar.getInstance();
		end.set(Calendar.HOUR_OF_DAY, hour);
		end.set(Calendar.MINUTE, minute);
		end.set(Calendar.SECOND, 0);
		end.add(Calendar.HOUR_OF_DAY, TipWindow.WORKHOUR);
		type(hour, minute);
		SwingUtilities.invokeAndWait(btnStart::doClick);
		assertFalse(txtHour.isEditable() || txtMinute.isEditable());
		// counter should equal end minus now within one second, which also covers the milliseconds
		// left in end.
		assertEquals(end.getTimeInMillis() - System.currentTimeMillis(), window.counter, 1000);
		Thread.sleep(300);
		SwingUtilities.invokeAndWait(() -> {
			long counter = window.counter;
			// The label shows counter as seconds and milliseconds: 3723456 ms shows as "3723.456".
			assertEquals(String.format("%d.%03d", counter / 1000, counter % 1000), labInfo.getText());
		});
		SwingUtilities.invokeAndWait(btnStart::doClick);
		assertTrue(txtHour.isEditable() && txtMinute.isEditable());
	}

	@Test
	public void endAlreadyPastShowsTimeUp() throws Exception {
		SwingUtilities.invokeAndWait(btnStart::doClick);
		// WORKHOUR plus one hour before now, on the day before where it falls there
		Calendar now = Calendar.getInstance();
		// The hour is not wrapped and can be negative, for example -4 at 05:20 with a WORKHOUR of
		// 8.
		type(now.get(Calendar.HOUR_OF_DAY) - TipWindow.WORKHOUR - 1, now.get(Calendar.MINUTE));
		// invokeLater is used because the click opens a modal dialog that would block an
		// invokeAndWait until it closes; dismissDialog closes it from this thread.
		SwingUtilities.invokeLater(btnStart::doClick);
		assertEquals("时间到", dismissDialog().getMessage());
		Thread.sleep(300);
		// The label must still show the time-up text after the dialog is gone.
		assertEquals("时间到", shownOnEdt());
	}

	@Test
	public void trayShowBringsWindowBack() throws Exception {
		SwingUtilities.invokeAndWait(() -> window.setVisible(false));
		TrayIcon[] icons = SystemTray.getSystemTray().getTrayIcons();
		assertEquals(1, icons.length);
		// The first popup item is expected to be Show.
		MenuItem show = icons[0].getPopupMenu().getItem(0);
		assertEquals("Show", show.getLabel());
		SwingUtilities.invokeAndWait(
				() -> show.dispatchEvent(new ActionEvent(show, ActionEvent.ACTION_PERFORMED, show.getActionCommand())));
		assertTrue(window.isVisible());
	}

	private void type(int hour, int minute) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			txtHour.setText(String.valueOf(hour));
			txtMinute.setText(String.valueOf(minute));
		});
	}

	private String shownOnEdt() throws Exception {
		// The one-element array lets the lambda hand the label text back from the EDT.
		String[] text = new String[1];
		SwingUtilities.invokeAndWait(() -> text[0] = labInfo.getText());
		return text[0];
	}

	/** Waits for the modal message dialog, closes it and returns its pane. */
	static JOptionPane dismissDialog() throws Exception {
		// Polls every 50 ms for up to 200 tries, about 10 seconds, before failing.
		for (int i = 0; i < 200; i++) {
			Thread.sleep(50);
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isVisible()) {
					// before dispose: the pane's windowClosed empties the dialog
					JOptionPane pane = find(w, JOptionPane.class).get(0);
					SwingUtilities.invokeAndWait(w::dispose);
					return pane;
				}
			}
		}
		throw new AssertionError("no dialog shown");
	}

	/**
	 * Recursive search that also looks inside matched containers and returns matches depth-first
	 * in component order.
	 */
	private static <T extends Component> List<T> find(Container container, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : container.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}
}
