/*
 * Checks a server for a newer build of the countdown tool, downloads it into the working directory
 * and offers to launch it. run() shows a wait frame and calls isUpdater() to fetch and parse a
 * comma-separated descriptor. It passes the result to getXiheJarFormServer(), which returns null
 * when no download is needed. Otherwise autoUpdate() writes the bytes under the descriptor's save
 * name. If the user confirms the final dialog, reStartXihetool() starts a new JVM with
 * "skipUpdate", so the new process does not check again.
 */
package com.brasarix.letsgohome;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Paths;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

public class AutoUpdateThread extends Thread {

	/**
	 * Filled by isUpdater() in descriptor order: name, version, filename, savename, mainclass.
	 */
	class info {
		String name;
		String version;
		String filename;
		String savename;
		String mainclass;
	}

	/**
	 * pack() runs after setSize, so the label's preferred size sets the final frame size.
	 */
	class UpdateJFrame extends JFrame {
		private static final long serialVersionUID = 6894160014818924922L;

		UpdateJFrame() {
			setSize(200, 100);
			setTitle("检测更新");
			JLabel jlabel = new JLabel("检查更新，请稍等。。。");
			getContentPane().add(jlabel);
			pack();
		}
	}

	/**
	 * Read once at class load, so the property must be set at launch. The value must end in "/"
	 * because the two URLs below are appended to it directly.
	 */
	private static String updateURL = System.getProperty("letsgohome.update", "http://www.update.example/");
	private static String resourcesURL = updateURL + "resources/";
	private static String xiheportalURL = updateURL + "countdownupdate.html";

	/**
	 * new File("") resolves to the JVM's working directory, so the jar lands where the process was
	 * started. FileOutputStream truncates any existing file of that name.
	 */
	public void autoUpdate(byte[] buffer, String saveFilename) throws Exception {
		File dir = new File("");
		String basepath = dir.getAbsolutePath();
		String newfilepath = basepath + "/" + saveFilename;
		System.out.println("newfilepath:" + newfilepath);
		File newfile = new File(newfilepath);
		OutputStream ops = new BufferedOutputStream(new FileOutputStream(newfile));
		ops.write(buffer);
		ops.close();

	}

	public byte[] getXiheJarFormServer(info ins) throws Exception {
		byte[] buffer = null;
		// A version equal to the running build's LAB_COPYRIGHT means the build is current, so
		// nothing is fetched.
		if (ins == null || ins.version.equals(TipWindow.LAB_COPYRIGHT)) {
			return buffer;
		}
		URL target = new URL(resourcesURL + ins.filename);
		HttpURLConnection conn = (HttpURLConnection) target.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Content-Type", "application/java-archive");
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		conn.connect();

		boolean success = (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300);
		if (success) {
			InputStream in = conn.getInputStream();
			int size = conn.getContentLength();
			System.out.println("size:" + size);
			// The buffer is sized from the Content-Length header. read() returns -1 at end of
			// stream, which ends the loop early.
			buffer = new byte[size];
			int bytesRead = 0;
			int offset = 0;
			while (offset < size) {
				bytesRead = in.read(buffer, offset, size - offset);
				if (bytesRead <= 0)
					break;
				offset += bytesRead;
			}
			in.close();
			// A short body is thrown as an exception, which run() reports as a failed update.
			if (offset < size) {
				throw new Exception("下载不完整：" + offset + "/" + size);
			}
		} else {
			// A non-2xx status yields null, which run() treats as "no update" and shows no dialog.
			return buffer;
		}
		return buffer;
	}

	public info isUpdater() throws Exception {
		URL target = new URL(xiheportalURL);
		HttpURLConnection conn = (HttpURLConnection) target.openConnection();
		conn.setDoOutput(true);
		conn.setDoInput(true);
		conn.setRequestMethod("GET");
		conn.setRequestProperty("Content-Type", "text/html");
		conn.setRequestProperty("Accept", "text/html");
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(5000);
		conn.connect();
		boolean success = (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300);
		byte[] buffer = null;
		String content = null;
		info updateInfo = null;
		if (success) {
			InputStream in = conn.getInputStream();
			int size = conn.getContentLength();
			buffer = new byte[size];
			int bytesRead = 0;
			int offset = 0;
			while (offset < size) {
				bytesRead = in.read(buffer, offset, size - offset);
				if (bytesRead <= 0)
					break;
				offset += bytesRead;
			}
			in.close();
			if (offset < size) {
				throw new Exception("下载不完整：" + offset + "/" + size);
			}

			// 响应内容为逗号分隔的 key:value 列表
			content = new String(buffer);
			updateInfo = new info();
			String[] infos = content.split(",");
			updateInfo.name = infos[0].split(":")[1];
			updateInfo.version = infos[1].split(":")[1];
			updateInfo.filename = infos[2].split(":")[1];
			updateInfo.savename = infos[3].split(":")[1];
			String basepath = new File("").getAbsolutePath();
			// The save name is joined to the working directory and normalized, and the result must
			// stay inside that directory. For example, "../c.jar" normalizes to the parent
			// directory and is rejected.
			if (!Paths.get(basepath + "/" + updateInfo.savename).normalize().startsWith(basepath)) {
				throw new Exception("保存路径不在当前目录：" + updateInfo.savename);
			}
			updateInfo.mainclass = infos[4].split(":")[1];
			return updateInfo;
		} else {
			return updateInfo;
		}
	}

	/**
	 * The new process takes the downloaded jar as its classpath. Launch errors are only printed,
	 * and this process keeps running.
	 */
	public void reStartXihetool(String savefileName, String mainClass) {
		try {
			File dir = new File("");
			String basepath = dir.getAbsolutePath();
			Runtime rt = Runtime.getRuntime();
			rt.exec(new String[] { "java", "-cp", basepath + "/" + savefileName, mainClass, "skipUpdate" });

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void run() {
		UpdateJFrame uj = null;
		String message = null;
		String title = null;
		info ins = null;
		try {
			uj = new UpdateJFrame();
			uj.setLocationRelativeTo(null);
			uj.setResizable(false);
			uj.setVisible(true);
			ins = isUpdater();
			byte[] buffer = getXiheJarFormServer(ins);
			// With a null buffer the message stays null, so the finally block shows no dialog.
			if (buffer == null) {
				message = null;
				title = "Error";
			} else {
				autoUpdate(buffer, ins.savename);
				message = "更新成功！ ";
				title = "Message";
			}
		} catch (Exception e) {
			message = "更新失败！原因：" + e.getMessage();
			title = "Error";
			e.printStackTrace();
		} finally {
			if (uj != null) {
				uj.dispose();
			}
			if (message != null) {
				// DEFAULT_OPTION gives a single OK button, which returns 0, the same value as
				// YES_OPTION. So confirming relaunches whenever a descriptor was parsed.
				int infoOption = JOptionPane.showConfirmDialog(null, message, title, JOptionPane.DEFAULT_OPTION,
						JOptionPane.INFORMATION_MESSAGE, null);
				if (infoOption == JOptionPane.YES_OPTION && ins != null) {
					reStartXihetool(ins.savename, ins.mainclass);

				}
			}

		}

	}
}
