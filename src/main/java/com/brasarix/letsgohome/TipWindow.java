/*
 * Shows a small always-available countdown window to the end of a workday, plus a system tray
 * icon. Pressing Start sets the end time to today at the entered hour and minute plus WORKHOUR
 * hours. A background thread wakes every 125 ms and, while refreshing is enabled, queues a task on
 * the Swing event thread. That task recomputes the milliseconds left with updateCounter() and
 * prints them as seconds.milliseconds. One listener handles the Start button and the tray actions,
 * telling them apart by action-command string. main() builds the window, presses Start at once and
 * then runs the update check unless it is told to skip it.
 */
package com.brasarix.letsgohome;

import java.awt.AWTException;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

public class TipWindow extends JFrame {

	/**
	 * Handles the Start button, the tray icon and both menu items. Each command string set in
	 * initAttrtube and initTray must match a branch here.
	 */
	class MyActionListener implements ActionListener {

		@Override
		public void actionPerformed(ActionEvent e) {
			if (e.getActionCommand().equals("trayIcon")) {
				setVisible(true); // 显示窗口
			} else if (e.getActionCommand().equals("exit")) {
				// The tray icon is removed before exiting.
				SystemTray.getSystemTray().remove(trayIcon);
				System.exit(0);
			} else if (e.getActionCommand().equals("show")) {
				setVisible(true); // 显示窗口
			} else if (e.getActionCommand().equals("start")) {
				if (btnStart.isSelected()) {
					txtHour.setEditable(false);
					txtMinute.setEditable(false);
					String hourStr = txtHour.getText();
					// Both fields must hold integers. Calendar is lenient by default, so minute 75
					// rolls over to the next hour plus 15.
					int hour = Integer.parseInt(hourStr);
					String minuteStr = txtMinute.getText();
					int min = Integer.parseInt(minuteStr);

					Date nowDate = new Date();

					// Builds today's date with the entered time and zero seconds. Milliseconds
					// keep their current value.
					baseCal = Calendar.getInstance();
					baseCal.setTime(nowDate);
					baseCal.set(Calendar.HOUR_OF_DAY, hour);
					baseCal.set(Calendar.MINUTE, min);
					baseCal.set(Calendar.SECOND, 0);
					nowDate = baseCal.getTime();

					endCal = Calendar.getInstance();
					endCal.setTime(nowDate);
					// For example, a 9:20 start with WORKHOUR 8 gives 17:20:00. A 20:00 start
					// crosses midnight to 04:00 on the next day.
					endCal.add(Calendar.HOUR_OF_DAY, WORKHOUR);
					endCal.set(Calendar.SECOND, 0);

					// The counter is computed right away, so an end time already past shows the
					// message at once.
					updateCounter();

					if (counter <= 0) {
						JOptionPane.showMessageDialog(null, "时间到");
					}
					isRefresh = true;
				} else {
					txtHour.setEditable(true);
					txtMinute.setEditable(true);
					isRefresh = false;
				}
			}
		}
	}

	public static String APPLICATION_NAME = "下班倒计时";
	public static String[] BYWORD = { "下班不积极,脑子有问题。", "收拾东西，速速闪人。" };

	/**
	 * Set by initAttrtube from the screen size and used for placement only.
	 */
	private static Dimension dim;

	/**
	 * Shown in the title. AutoUpdateThread compares it with the server's version, and equality
	 * means no download.
	 */
	public static final String LAB_COPYRIGHT = "20121023";

	private static final long serialVersionUID = -7459630020591224110L;

	// 引用资源文件
	private static final String TRAY_ICON = "com/brasarix/letsgohome/timer_16.png";
	/**
	 * Read on each Start, so a change affects only later starts.
	 */
	public static int WORKHOUR = 8;

	public static void main(String[] args) {
		SwingUtilities.invokeLater(new Runnable() {

			@Override
			public void run() {
				TipWindow w = new TipWindow();
				w.setVisible(true);
				// initAttrtube has already filled the fields with the current time, so this click
				// counts WORKHOUR hours from now.
				w.btnStart.doClick();
			}
		});
		try {
			// AutoUpdateThread passes "skipUpdate" when it relaunches the downloaded jar.
			if (args == null || args.length == 0 || !args[0].equals("skipUpdate")) {
				AutoUpdateThread at = new AutoUpdateThread();
				// Calling run() directly does the update check on the main thread while the window
				// is built on the event thread.
				at.run();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	Calendar baseCal = null;

	private JToggleButton btnStart;
	/**
	 * Milliseconds remaining. It is -1 once the end time has passed and 0 before the first Start.
	 */
	long counter = 0;

	Calendar endCal = null;
	private MenuItem exitItem;
	/**
	 * Set by the Start toggle and polled by the refresh thread.
	 */
	private boolean isRefresh = false;
	private JLabel labSeconds;
	private JLabel labInfo;

	private JLabel labTime;
	private MyActionListener listener = new MyActionListener();
	private JPanel mainPanel;
	private PopupMenu popup;
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private MenuItem showItem;
	private SystemTray tray;
	private TrayIcon trayIcon;
	private JTextField txtHour;

	private JTextField txtMinute;

	/**
	 * Components must exist and be packed before initAttrtube fills them and reads the window
	 * size. A tray failure is only printed, and the window still works.
	 */
	public TipWindow() {
		initComponents();
		initAttrtube();
		try {
			initTray();
		} catch (AWTException e) {
			e.printStackTrace();
		}

	}

	/**
	 * The window is placed bottom-right. On a 1920x1080 screen with a 300x120 window, x =
	 * 1920-300-3 = 1617 and y = 1080-120-50 = 910.
	 */
	private void initAttrtube() {
		int nowHour, nowMin;
		Calendar nowCal;
		nowCal = Calendar.getInstance();
		nowHour = nowCal.get(Calendar.HOUR_OF_DAY);
		nowMin = nowCal.get(Calendar.MINUTE);
		txtHour.setText(String.valueOf(nowHour));
		txtMinute.setText(String.valueOf(nowMin));
		setTitle(APPLICATION_NAME + " - " + LAB_COPYRIGHT);
		// 添加背景颜色
		mainPanel.setBackground(Color.WHITE);
		// 获得显示器大小对象
		dim = Toolkit.getDefaultToolkit().getScreenSize();
		// 左上角的 x 坐标,把窗体靠屏幕右边放置
		int x = (int) ((dim.getWidth() - this.getWidth()) - 3);
		// 左上角的 y 坐标,把窗体靠屏幕底部放置
		int y = (int) ((dim.getHeight() - this.getHeight()) - 50);
		// 设置组件的位置
		this.setLocation(x, y);

		btnStart.setActionCommand("start");
		btnStart.addActionListener(listener);
		// The loop never ends, and this thread is not a daemon. Closing a JFrame only hides it by
		// default, so the process ends through the tray Exit item.
		Thread th = new Thread() {
			@Override
			public void run() {
				while (true) {
					if (isRefresh) {
						updateDisplay(new Runnable() {
							@Override
							public void run() {
								// Once the end is reached, the text stays fixed and the counter is
								// no longer recomputed.
								if (counter == -1) {
									labInfo.setText("时间到");
									return;
								}
								if (counter >= 0) {
									updateCounter();
									if (counter == -1) {
										labInfo.setText("时间到");
										return;
									}
									// Pads to at least four digits. The last three are
									// milliseconds and the rest are seconds. For example, 42
									// becomes "0042" and shows "0.042", and 5234 shows "5.234".
									String sTime = String.format("%04d", counter);
									String sec = sTime.subSequence(0, sTime.length() - 3).toString();
									String msec = sTime.substring(sTime.length() - 3);
									labInfo.setText(sec + "." + msec);
								}
								repaint();
							}
						});
					}
					try {
						// About eight display updates per second.
						Thread.sleep(125);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		th.start();
	}

	// 初始化组件
	private void initComponents() {
		mainPanel = new JPanel();
		btnStart = new JToggleButton();
		txtHour = new JTextField();
		txtMinute = new JTextField();
		labTime = new JLabel();
		labInfo = new JLabel();
		labSeconds = new JLabel();

		setType(Window.Type.UTILITY);
		// CardLayout holds the single main panel card added below.
		getContentPane().setLayout(new CardLayout());

		mainPanel.setBackground(new Color(229, 229, 229));

		btnStart.setText("Start");

		txtHour.setText("9");

		txtMinute.setText("20");

		labTime.setText("Start:");

		labInfo.setFont(new Font("宋体", Font.PLAIN, 48)); // NOI18N
		labInfo.setForeground(new Color(164, 180, 255));
		labInfo.setHorizontalAlignment(SwingConstants.RIGHT);
		labInfo.setText("0.000");
		labInfo.setVerticalAlignment(SwingConstants.TOP);
		labInfo.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		labInfo.setFocusable(false);
		labInfo.setHorizontalTextPosition(SwingConstants.RIGHT);
		labInfo.setRequestFocusEnabled(false);
		labInfo.setVerticalTextPosition(SwingConstants.TOP);

		labSeconds.setText("Seconds");

		// The top row holds the label, hour, minute and Start. The second row holds the countdown
		// and its "Seconds" label.
		GroupLayout mainPanelLayout = new GroupLayout(mainPanel);
		mainPanel.setLayout(mainPanelLayout);
		mainPanelLayout.setHorizontalGroup(mainPanelLayout.createParallelGroup(Alignment.LEADING).addGroup(mainPanelLayout.createSequentialGroup()
				.addContainerGap()
				.addGroup(mainPanelLayout.createParallelGroup(Alignment.TRAILING)
						.addGroup(mainPanelLayout.createSequentialGroup().addComponent(labInfo).addPreferredGap(ComponentPlacement.UNRELATED)
								.addComponent(labSeconds))
						.addGroup(mainPanelLayout.createSequentialGroup().addComponent(labTime)
								.addPreferredGap(ComponentPlacement.UNRELATED).addComponent(txtHour, GroupLayout.PREFERRED_SIZE, 38, GroupLayout.PREFERRED_SIZE)
								.addGap(29, 29, 29).addComponent(txtMinute, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE).addGap(34, 34, 34)
								.addComponent(btnStart, GroupLayout.PREFERRED_SIZE, 94, GroupLayout.PREFERRED_SIZE)))
				.addContainerGap(18, Short.MAX_VALUE)));
		mainPanelLayout
				.setVerticalGroup(mainPanelLayout.createParallelGroup(Alignment.LEADING)
						.addGroup(mainPanelLayout.createSequentialGroup()
								.addContainerGap()
								.addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
										.addComponent(txtMinute, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
										.addGroup(mainPanelLayout.createParallelGroup(Alignment.BASELINE).addComponent(labTime)
												.addComponent(txtHour, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
										.addComponent(btnStart, GroupLayout.Alignment.TRAILING))
								.addPreferredGap(ComponentPlacement.UNRELATED)
								.addGroup(mainPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING).addComponent(labInfo).addComponent(labSeconds))
								.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)));

		getContentPane().add(mainPanel, "card2");

		// pack() fixes the size that initAttrtube uses to place the window.
		pack();

	}

	// 初始化托盘
	private void initTray() throws AWTException {
		// Without tray support no icon is created, so a hidden window cannot be brought back
		// through the tray.
		if (SystemTray.isSupported()) {
			tray = SystemTray.getSystemTray();// 获得托盘对象
			Image image = Toolkit.getDefaultToolkit().getImage(getClass().getClassLoader().getResource(TRAY_ICON));// 加载图标
			popup = new PopupMenu();
			showItem = new MenuItem("Show");
			showItem.setActionCommand("show");
			showItem.addActionListener(listener);
			exitItem = new MenuItem("Exit");
			exitItem.setActionCommand("exit");
			exitItem.addActionListener(listener);
			popup.add(showItem);
			popup.addSeparator();
			popup.add(exitItem);
			trayIcon = new TrayIcon(image, APPLICATION_NAME, popup);
			tray.add(trayIcon);
			// Activating the icon itself shows the window, as the Show item does.
			trayIcon.setActionCommand("trayIcon");
			trayIcon.addActionListener(listener);
		}
	}

	/**
	 * Does nothing before the first Start, because endCal is still null.
	 */
	private void updateCounter() {
		if (endCal != null) {
			if (System.currentTimeMillis() < endCal.getTimeInMillis()) {
				counter = endCal.getTimeInMillis() - System.currentTimeMillis();
			} else {
				counter = -1;
			}
		}
	}

	/**
	 * Runs inline when already on the event thread. From the refresh thread, the action is always
	 * queued with invokeLater.
	 */
	private void updateDisplay(Runnable action) {
		if (EventQueue.isDispatchThread()) {
			action.run();
		} else {
			SwingUtilities.invokeLater(action);
		}
	}
}
