/*
 * Builds POST bodies in memory, either form-encoded or multipart, sends them through one helper
 * and parses each reply as a JSONObject. It also downloads images into a per-URL cache file. Both
 * post methods end in send, which gets its connection from open, while getImageURI uses cacheFile
 * and open. copy is the streaming loop they all share. No state is kept between calls apart from
 * constants and the system property that open reads each time.
 */
package com.milevel.utils;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 网络请求：表单/文件上传 POST，返回 JSON；图片下载到缓存目录。
 * 设置了系统属性 skill.server（如 http://127.0.0.1:8080）时，所有请求发往该地址，路径与参数不变。
 */
public class HttpUtils {

	private static final String CHARSET = "UTF-8";
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 30000;

	/**
	 * 表单 POST（application/x-www-form-urlencoded，UTF-8）；值为 null 的参数发送空值
	 */
	public static JSONObject post(String url, Map<String, String> params) throws Exception {
		StringBuilder body = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				// A null value still sends the key, for example "nick=" with an empty value.
				String value = entry.getValue() == null ? "" : entry.getValue();
				body.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=').append(URLEncoder.encode(value, CHARSET));
			}
		}
		// Empty or null params give a zero-length body, which still goes out as a POST.
		return send(url, "application/x-www-form-urlencoded; charset=" + CHARSET, body.toString().getBytes(CHARSET));
	}

	/**
	 * 文件上传 POST（multipart/form-data）。文本参数同上；files 的键为表单字段名，
	 * 值为上传的文件（文件名取 File.getName()）
	 */
	public static JSONObject post(String url, Map<String, String> params, Map<String, File> files) throws Exception {
		// A random UUID without dashes keeps the boundary unlikely to appear inside file bytes or
		// values.
		String boundary = "----milevel" + UUID.randomUUID().toString().replace("-", "");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				String value = entry.getValue() == null ? "" : entry.getValue();
				out.write(("--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"\r\n"
						+ "Content-Type: text/plain; charset=" + CHARSET + "\r\n\r\n"
						+ value + "\r\n").getBytes(CHARSET));
			}
		}
		if (files != null) {
			for (Map.Entry<String, File> entry : files.entrySet()) {
				File file = entry.getValue();
				// The MIME type is guessed from the file extension only, and unknown extensions
				// fall back to application/octet-stream.
				String type = URLConnection.guessContentTypeFromName(file.getName());
				if (type == null) {
					type = "application/octet-stream";
				}
				out.write(("--" + boundary + "\r\n"
						+ "Content-Disposition: form-data; name=\"" + entry.getKey() + "\"; filename=\"" + file.getName() + "\"\r\n"
						+ "Content-Type: " + type + "\r\n\r\n").getBytes(CHARSET));
				// Each file is read fully into the in-memory body before anything is sent, so
				// large files enlarge the byte array by their whole size.
				InputStream in = new FileInputStream(file);
				try {
					copy(in, out);
				} finally {
					in.close();
				}
				out.write("\r\n".getBytes(CHARSET));
			}
		}
		// The closing boundary with its trailing "--" ends the multipart body and is written even
		// when both maps are null.
		out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
		return send(url, "multipart/form-data; boundary=" + boundary, out.toByteArray());
	}

	/**
	 * 图片的缓存文件：cacheDir 下名为 MD5(url)+扩展名（url 最后一个"."起）
	 */
	public static File cacheFile(String url, File cacheDir) {
		int dot = url.lastIndexOf(".");
		// For ".../u/a.png" the name becomes the 32-character MD5 of the whole URL plus ".png". A
		// URL with no dot gets no extension.
		return new File(cacheDir, Utils.getMD5(url) + (dot < 0 ? "" : url.substring(dot)));
	}

	/**
	 * 图片缓存：cacheFile 不存在时下载
	 */
	public static Uri getImageURI(String url, File cacheDir) throws Exception {
		File file = cacheFile(url, cacheDir);
		// A zero-length file counts as missing, so an empty leftover is downloaded again.
		if (file.exists() && file.length() > 0) {
			return Uri.fromFile(file);
		}
		File dir = file.getParentFile();
		// exists is checked again after mkdirs fails because another thread may have created the
		// directory in between.
		if (!dir.exists() && !dir.mkdirs() && !dir.exists()) {
			throw new IOException("cannot create " + dir);
		}
		HttpURLConnection conn = open(url);
		try {
			int code = conn.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + code + " " + url);
			}
			//先写临时文件，完成后改名，避免留下不完整的缓存
			File temp = new File(dir, file.getName() + "." + Thread.currentThread().getId() + ".tmp");
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(temp);
			try {
				copy(in, out);
			} finally {
				out.close();
				in.close();
			}
			// If the rename fails, the temp is dropped. It is an error only when no cache file
			// exists, since another download may already have produced it.
			if (!temp.renameTo(file)) {
				temp.delete();
				if (!file.exists()) {
					throw new IOException("cannot write " + file);
				}
			}
		} finally {
			conn.disconnect();
		}
		return Uri.fromFile(file);
	}

	/**
	 * 打开连接；设置了 skill.server 时换成该地址（保留 url 的路径与参数）
	 */
	private static HttpURLConnection open(String url) throws IOException {
		URL target = new URL(url);
		String server = System.getProperty("skill.server");
		if (server != null && server.trim().length() > 0) {
			server = server.trim();
			// Trailing slashes are stripped so joining with a path that starts with "/" never
			// gives a double slash.
			while (server.endsWith("/")) {
				server = server.substring(0, server.length() - 1);
			}
			String file = target.getFile();
			// getFile keeps path and query, so a configured server with a trailing "/" and
			// ".../index.php?a=1" becomes server + "/index.php?a=1". The original host and port
			// are dropped.
			target = new URL(server + (file.startsWith("/") ? file : "/" + file));
		}
		HttpURLConnection conn = (HttpURLConnection) target.openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		conn.setUseCaches(false);
		conn.setRequestProperty("Accept-Charset", CHARSET);
		return conn;
	}

	/**
	 * 发送请求体并把回复解析为 JSON
	 */
	private static JSONObject send(String url, String contentType, byte[] data) throws Exception {
		HttpURLConnection conn = open(url);
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			// The body length is known in advance, so fixed-length streaming sends it without
			// buffering or chunking.
			conn.setFixedLengthStreamingMode(data.length);
			OutputStream os = conn.getOutputStream();
			try {
				os.write(data);
			} finally {
				os.close();
			}
			int code = conn.getResponseCode();
			// For status 400 and above the error stream is read, so a JSON error body from the
			// server is still parsed. A missing stream becomes an IOException.
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			if (in == null) {
				throw new IOException("HTTP " + code + " " + url);
			}
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			try {
				copy(in, bos);
			} finally {
				in.close();
			}
			String text = new String(bos.toByteArray(), CHARSET).trim();
			// A leading byte-order mark is removed after trimming, because JSONObject rejects text
			// that starts with one.
			if (text.startsWith("\uFEFF")) {
				text = text.substring(1);
			}
			// Logs at most the first 300 characters of the reply, plus an ellipsis.
			LogUtils.d("HttpUtils", url + " -> " + code + " " + (text.length() > 300 ? text.substring(0, 300) + "…" : text));
			// A reply that is not a JSON object makes this throw, and the caller receives the
			// exception.
			return new JSONObject(text);
		} finally {
			conn.disconnect();
		}
	}

	/**
	 * Copies in 8 KB chunks until end of stream and leaves both streams open, so every caller
	 * closes them itself.
	 */
	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
	}
}
