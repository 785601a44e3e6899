// Stand-in for Hiledou's servers: generated images and download files.
package stubserver;

import static stubserver.Store.l;
import static stubserver.Store.o;
import static stubserver.Store.s;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.simple.JSONObject;

/**
 * The files the replies point at: solid-colour PNGs made on request (img/WxH/RRGGBB.png), each game's
 * download (an .apk, or an .lpk zip with the "manifest" entry DownloadService reads), the app's own
 * update package, and uploaded avatars. Downloads honour "Range: bytes=N-" so a stopped download resumes.
 */
final class Media {

	private static final Pattern IMG = Pattern.compile("img/(\\d{1,4})x(\\d{1,4})/([0-9a-fA-F]{6})\\.png");
	private static final Map<String, byte[]> CACHE = new HashMap<>();

	private final Store store;

	Media(Store store) {
		this.store = store;
	}

	Object handle(Req r) {
		String[] seg = r.seg;
		Matcher img = IMG.matcher(r.path);
		if (img.matches() && Integer.parseInt(img.group(1)) <= 2048 && Integer.parseInt(img.group(2)) <= 2048) {
			return new Reply(200, "image/png", png(Integer.parseInt(img.group(1)), Integer.parseInt(img.group(2)),
					Integer.parseInt(img.group(3), 16)));
		} else if (seg[0].equals("upload") && store.uploads.containsKey(r.path)) {
			byte[] data = store.uploads.get(r.path);
			return new Reply(200, data.length > 1 && data[0] == (byte) 0x89 ? "image/png" : "image/jpeg", data);
		} else if (seg[0].equals("files") && seg.length == 3) {
			if (seg[1].equals("app")) {
				JSONObject rel = store.obj("release");
				if (seg[2].equals("hiledou-" + s(rel, "version_name") + ".apk")) {
					return file(r, "application/vnd.android.package-archive", apk(o("name", "乐逗游戏", "bundle_id",
							"com.talvetro.hiledou", "version", s(rel, "version_name"), "version_code", rel.get("version"),
							"kb", 256L)));
				}
			} else {
				JSONObject g = store.find("games", seg[1]);
				if (g != null && store.fileUrl(g).endsWith("/" + seg[2])) {
					Reply reply = file(r, Store.b(g, "lpk") ? "application/lpk" : "application/vnd.android.package-archive",
							game(store, g));
					reply.rate = l(g, "rate") * 1024; // a slow mirror, in KB/s, that keeps no connection open
					if (reply.rate > 0) {
						reply.headers.put("Connection", "close");
					}
					return reply;
				}
			}
		}
		return null;
	}

	private static Reply file(Req r, String type, byte[] data) {
		Matcher range = Pattern.compile("bytes=(\\d+)-").matcher(r.header("Range"));
		int from = range.find() ? (int) Math.min(Long.parseLong(range.group(1)), data.length) : 0;
		Reply reply = new Reply(from > 0 ? 206 : 200, type, Arrays.copyOfRange(data, from, data.length));
		if (from > 0) {
			reply.headers.put("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		}
		return reply;
	}

	/** A game's download file, made once per version. */
	static byte[] game(Store store, JSONObject g) {
		String key = s(g, "id") + "/" + s(g, "version_code") + (Store.b(g, "lpk") ? ".lpk" : ".apk");
		synchronized (CACHE) {
			byte[] data = CACHE.get(key);
			if (data == null) {
				CACHE.put(key, data = Store.b(g, "lpk") ? lpk(g) : apk(g));
			}
			return data;
		}
	}

	/**
	 * An APK-shaped zip: a plain-text AndroidManifest.xml naming the package and version, and a payload
	 * of the game's size. It is no signed, compiled package, so an installer on a device refuses it.
	 */
	private static byte[] apk(JSONObject g) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			put(zip, "AndroidManifest.xml", ("<manifest package=\"" + s(g, "bundle_id") + "\" android:versionCode=\""
					+ s(g, "version_code") + "\" android:versionName=\"" + s(g, "version") + "\" label=\"" + s(g, "name")
					+ "\"/>\n").getBytes(StandardCharsets.UTF_8));
			put(zip, "assets/data.bin", noise(g, l(g, "kb") * 1024));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/** An LPK: "manifest" {apk_name, data, directory}, the APK, and the data folder unpacked to /sdcard/directory. */
	@SuppressWarnings("unchecked")
	private static byte[] lpk(JSONObject g) {
		String pkg = s(g, "bundle_id");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			put(zip, "manifest", o("apk_name", pkg + ".apk", "data", pkg, "directory", "Android/obb").toJSONString()
					.getBytes(StandardCharsets.UTF_8));
			JSONObject small = new JSONObject(g);
			small.put("kb", 32L);
			put(zip, pkg + ".apk", apk(small));
			put(zip, pkg + "/main." + s(g, "version_code") + "." + pkg + ".obb", noise(g, l(g, "kb") * 1024));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
		zip.putNextEntry(new ZipEntry(name));
		zip.write(data);
		zip.closeEntry();
	}

	private static byte[] noise(JSONObject g, long size) {
		byte[] data = new byte[(int) size];
		new Random(s(g, "bundle_id").hashCode()).nextBytes(data);
		return data;
	}

	/** A solid-colour RGB PNG. */
	static byte[] png(int w, int h, int rgb) {
		String key = w + "x" + h + "/" + rgb;
		synchronized (CACHE) {
			if (CACHE.containsKey(key)) {
				return CACHE.get(key);
			}
		}
		try {
			byte[] row = new byte[1 + w * 3];
			for (int x = 0; x < w; x++) {
				row[1 + x * 3] = (byte) (rgb >> 16);
				row[2 + x * 3] = (byte) (rgb >> 8);
				row[3 + x * 3] = (byte) rgb;
			}
			ByteArrayOutputStream pixels = new ByteArrayOutputStream();
			try (DeflaterOutputStream z = new DeflaterOutputStream(pixels, new Deflater(9))) {
				for (int y = 0; y < h; y++) {
					z.write(row);
				}
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			ByteArrayOutputStream header = new ByteArrayOutputStream();
			DataOutputStream d = new DataOutputStream(header);
			d.writeInt(w);
			d.writeInt(h);
			d.write(new byte[] { 8, 2, 0, 0, 0 });
			chunk(out, "IHDR", header.toByteArray());
			chunk(out, "IDAT", pixels.toByteArray());
			chunk(out, "IEND", new byte[0]);
			synchronized (CACHE) {
				CACHE.put(key, out.toByteArray());
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream d = new DataOutputStream(out);
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		d.writeInt(data.length);
		d.write(name);
		d.write(data);
		d.writeInt((int) crc.getValue());
	}
}
