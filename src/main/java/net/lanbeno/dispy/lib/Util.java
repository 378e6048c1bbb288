package net.lanbeno.dispy.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Util {

	/**
	 * The hardware address of the first interface that is up and not loopback, as "00-1A-2B-3C-4D-5E";
	 * null when there is none.
	 */
	public static String getMacAddress() {
		try {
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] mac = nif.getHardwareAddress();
				if (!nif.isUp() || nif.isLoopback() || mac == null || mac.length == 0) continue;
				StringBuilder sb = new StringBuilder();
				for (byte b : mac) {
					sb.append(sb.length() > 0 ? "-" : "").append(String.format("%02X", b));
				}
				return sb.toString();
			}
		} catch (Exception e) {
			Log.out(e);
		}
		return null;
	}

	/**
	 * Unpacks every entry, folders and dot files too, under dir. An entry that would land outside
	 * dir fails the whole unpack.
	 */
	public static boolean unzip(File zip, File dir) {
		try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
			String base = dir.getCanonicalPath() + File.separator;
			ZipEntry entry;
			while ((entry = in.getNextEntry()) != null) {
				File f = new File(dir, entry.getName());
				if (!f.getCanonicalPath().startsWith(base)) throw new Exception("invalid entry: " + entry.getName());
				if (entry.isDirectory()) {
					f.mkdirs();
					continue;
				}
				f.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(f)) {
					copy(in, out, -1, null);
				}
			}
			return true;
		} catch (Exception e) {
			Log.out(e);
			return false;
		}
	}

	/**
	 * Moves src to dst, replacing what stands there.
	 */
	public static boolean mv(File src, File dst) {
		rmdir(dst);
		return src.renameTo(dst);
	}

	public static void cp(File src, File dst, Progress progress) throws Exception {
		try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dst)) {
			copy(in, out, src.length(), progress);
		}
	}

	private static void copy(InputStream in, OutputStream out, long total, Progress progress) throws Exception {
		byte[] buf = new byte[100 * 1024];
		long done = 0;
		int len;
		while ((len = in.read(buf)) > 0) {
			out.write(buf, 0, len);
			done += len;
			if (progress != null) progress.update(100.0d * done / total);
		}
	}

	/**
	 * Deletes a file, or a folder with all it holds.
	 */
	public static void rmdir(File file) {
		File[] files = file.listFiles();
		if (files != null) {
			for (File f : files) {
				rmdir(f);
			}
		}
		file.delete();
	}

	/**
	 * The last part of a path, split at / or \.
	 */
	public static String getFileName(String path) {
		return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
	}
}
