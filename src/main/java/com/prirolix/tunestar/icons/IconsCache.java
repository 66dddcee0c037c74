/*
 * Serves icon bitmaps from a memory map, then from app-private files, and otherwise asks the
 * transceiver to download them. One eagerly built private instance holds all state, and the public
 * static methods delegate to it. A download is requested under a file name. When it completes, a
 * message reaches IconsCacheEventHandler through getHandler, and the handler calls getImageOk.
 * getImageOk decodes the stored file, rescales and rewrites it for four of the sizes, caches it,
 * and hands it to the view or listener registered under that file name.
 */
package com.prirolix.tunestar.icons;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.webkit.URLUtil;

import com.prirolix.tunestar.TuneStar;
import com.prirolix.tunestar.gui.AlbumCheckBox;
import com.prirolix.tunestar.http.Transceiver;
import com.prirolix.tunestar.http.TuneStarHttpClientListener;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;

public class IconsCache implements TuneStarHttpClientListener {

	/**
	 * Size codes passed as imgSize. ORIGINAL leaves the path untouched, and MEDIUM, LARGE,
	 * EXTRA_LARGE and both THUMB sizes rewrite path segments in getIconPath.
	 */
	public static final int IMG_SIZE_ORIGINAL = 0;

	public static final int IMG_SIZE_MEDIUM = 1;

	public static final int IMG_SIZE_LARGE = 2;

	public static final int IMG_SIZE_EXTRA_LARGE = 3;

	/**
	 * The four pixel sizes are not rewritten by getIconPath. Instead getImageOk scales the
	 * download to that width and height, and sizeSuffix gives each its own file name.
	 */
	public static final int IMG_SIZE_85_64 = 4;

	public static final int IMG_SIZE_200_150 = 5;

	public static final int IMG_SIZE_100_75 = 6;

	public static final int IMG_SIZE_42_32 = 7;

	public static final int IMG_SIZE_THUMB_HIGH = 8;

	public static final int IMG_SIZE_THUMB_LOW = 9;

	/**
	 * Decoded bitmaps keyed by stored file name including any size suffix. Entries are only
	 * removed by clear.
	 */
	private HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	private Transceiver transceiver;

	private IconsCacheEventHandler eventHandler;

	/**
	 * Views or listeners waiting on a pending download, keyed like cache.
	 */
	private HashMap<String, AlbumCheckBox> waitingViews;

	/**
	 * Consulted by getImageOk only when no view waits under the same file name.
	 */
	private HashMap<String, IconLoadedListener> waitingListeners;

	private static IconsCache singleton = new IconsCache();

	private IconsCache() {
		super();

		waitingViews = new HashMap<String, AlbumCheckBox>();
		waitingListeners = new HashMap<String, IconLoadedListener>();
		// The transceiver gets this instance as its listener, so its results arrive through
		// getHandler on the event handler.
		transceiver = new Transceiver(this);
		eventHandler = new IconsCacheEventHandler(this);

		TuneStar.log("IconsCache created!");
	}

	/**
	 * Results of transceiver.getImage come back as messages here, and the handler calls getImageOk
	 * or getImageFailed.
	 */
	@Override
	public Handler getHandler() {
		return eventHandler;
	}

	@Override
	public Context getContext() {
		return TuneStar.getApp();
	}

	public static String getKey(String iconPath, int imgSize) {
		if (imgSize != IMG_SIZE_ORIGINAL)
			iconPath = getIconPath(iconPath, imgSize);

		if (iconPath.startsWith("http://www.musicapp.example"))
			iconPath = iconPath.replaceFirst("http://www.musicapp.example", "");

		return iconPath.replaceAll("\\W", "");
	}

	/**
	 * Returns the bitmap at once if it is in memory or stored, and otherwise null after starting a
	 * download whose result is later passed to imgView.setIcon. fileName is the base stored name,
	 * to which the size suffix is appended.
	 */
	public static Bitmap getBitmap(Context ctx, String iconPath, int imgSize,
			AlbumCheckBox imgView, String fileName) {
		return singleton._getBitmap(ctx, iconPath, imgSize, imgView, fileName,
				null);
	}

	private Bitmap _getBitmap(Context ctx, String iconPath, int imgSize,
			AlbumCheckBox imgView, String file, IconLoadedListener listener) {
		Bitmap icon = null;

		// A null path yields null with only an error log.
		if (iconPath != null) {
			if (imgSize != IMG_SIZE_ORIGINAL)
				iconPath = getIconPath(iconPath, imgSize);

			// The prefix is stripped here and put back before building the download URL.
			if (iconPath.startsWith("http://www.musicapp.example"))
				iconPath = iconPath.replaceFirst("http://www.musicapp.example", "");

			// return img from cache or create new
			file += sizeSuffix(imgSize);

			// With the suffix, rescaled versions of one image stay apart: base "abc" with
			// IMG_SIZE_42_32 is looked up, stored and cached as "abc_42_32".
			if (cache.containsKey(file))
				icon = cache.get(file);
			else {
				// try to load icon from internal storage
				boolean fileNotFound = true;
				try {
					BitmapFactory.Options options = new BitmapFactory.Options();
					// Lets the platform discard the decoded pixels under memory pressure and
					// decode them again when needed.
					options.inPurgeable = true;
					FileInputStream in = ctx.openFileInput(file);
					// An empty file counts as missing: it is deleted and fileNotFound stays true,
					// so the download below rewrites it.
					if (in.available() > 0) {
						icon = BitmapFactory.decodeStream(in, null, options);
						in.close();
						fileNotFound = false;
					} else {
						in.close();
						ctx.deleteFile(file);
					}
				} catch (Exception e) {
					// A file that does not exist lands here, leaving fileNotFound true so a
					// download follows.
					TuneStar.logError(e.toString());
				}

				// if icon wasn't found locally then trigger download
				if (fileNotFound) {
					String url = iconPath;
					// Relative paths get the site prefix back so the URL is absolute.
					if (!url.startsWith("http"))
						url = "http://www.musicapp.example" + iconPath;

					if (URLUtil.isValidUrl(url)) {
						// The download is asynchronous, so this call still returns null. Every
						// call for a file not yet stored sends a new request.
						transceiver.getImage(url, file, imgSize, false);
						if (imgView != null) {
							// Only the first view registered for a file is kept, and a later view
							// for the same file is not updated by getImageOk.
							if (!waitingViews.containsKey(file))
								waitingViews.put(file, imgView);
						} else if (listener != null)
							waitingListeners.put(file, listener);
					}
				}

				// Only a successful decode enters the map, so a null decode is tried again from
				// storage on the next call.
				if (icon != null)
					cache.put(file, icon);
			}

		} else {
			TuneStar.logError("_getBitmap, iconPath: " + iconPath);
		}

		return icon;
	}

	/**
	 * Registers the view under the name getImageOk looks up, for a file named by getKey.
	 */
	public static void put(String iconPath, int imgSize, AlbumCheckBox imgView) {
		// Overwrites any view already waiting under this name, whereas _getBitmap keeps the first
		// one.
		String key = getKey(iconPath, imgSize) + sizeSuffix(imgSize);
		singleton.waitingViews.put(key, imgView);
	}

	/**
	 * The suffix that the four rescaled sizes add to a stored file name.
	 */
	private static String sizeSuffix(int imgSize) {
		if (imgSize == IMG_SIZE_85_64)
			return "_85_64";
		else if (imgSize == IMG_SIZE_42_32)
			return "_42_32";
		else if (imgSize == IMG_SIZE_200_150)
			return "_200_150";
		else if (imgSize == IMG_SIZE_100_75)
			return "_100_75";
		// Other sizes add nothing here, and only through getKey does their rewritten path change
		// the name.
		return "";
	}

	public static void clear() {
		singleton._clear();
	}

	/**
	 * Empties the whole memory map but deletes only stored files whose name contains "facebook";
	 * other icons are reloaded from storage on the next request.
	 */
	private void _clear() {
		Context ctx = getContext();
		cache.clear();
		String files[] = ctx.fileList();

		for (String file : files) {
			if (file.indexOf("facebook") > -1) {
				ctx.deleteFile(file);
				TuneStar.log("file deleted: " + file);
			}
		}
	}

	/**
	 * Swaps size-specific path segments for the requested size, and sizes without a branch come
	 * back unchanged. For example, LARGE turns ".../mini_crop/x.jpg" into ".../normal_crop/x.jpg".
	 */
	private static String getIconPath(String iconPath, int imgSize) {
		String ret = iconPath;

		if (imgSize == IMG_SIZE_LARGE) {
			// Placeholder images are matched first and renamed by their size number, and the
			// else-chain means only one rewrite applies.
			if (iconPath.indexOf("no_pict_red_32") > 0)
				ret = iconPath.replaceAll("no_pict_red_32", "no_pict_red_46");
			else if (iconPath.indexOf("no_pict_blue_32") > 0)
				ret = iconPath.replaceAll("no_pict_blue_32", "no_pict_blue_46");
			else
				ret = iconPath.replaceAll("widget_crop", "normal_crop")
						.replaceAll("mini_crop", "normal_crop");
		} else if (imgSize == IMG_SIZE_MEDIUM) {
			if (iconPath.indexOf("no_pict_red_32") > 0)
				ret = iconPath.replaceAll("no_pict_red_32", "no_pict_red_40");
			else if (iconPath.indexOf("no_pict_red_46") > 0)
				ret = iconPath.replaceAll("no_pict_red_46", "no_pict_red_40");
			else if (iconPath.indexOf("no_pict_blue_32") > 0)
				ret = iconPath.replaceAll("no_pict_blue_32", "no_pict_blue_40");
			else if (iconPath.indexOf("no_pict_blue_46") > 0)
				ret = iconPath.replaceAll("no_pict_blue_46", "no_pict_blue_40");
			else
				ret = iconPath.replaceAll("mini_crop", "widget_crop");

		} else if (imgSize == IMG_SIZE_EXTRA_LARGE) {
			// Every other crop variant, and "original", maps to large_crop.
			ret = iconPath.replaceAll("widget_crop", "large_crop")
					.replaceAll("mini_crop", "large_crop")
					.replaceAll("normal_crop", "large_crop")
					.replaceAll("original", "large_crop");
		} else if (imgSize == IMG_SIZE_THUMB_LOW) {
			ret = iconPath.replaceAll("original", "thumbnail_low_res");
		} else if (imgSize == IMG_SIZE_THUMB_HIGH) {
			ret = iconPath.replaceAll("original", "thumbnail_high_res");
		}

		return ret;
	}

	/**
	 * Runs on the handler after a download has been stored under file. For the four pixel sizes it
	 * overwrites that same file with a PNG of exact dimensions, so later loads from storage need
	 * no scaling.
	 */
	void getImageOk(String file, int imgSize) {
		TuneStar.log("getImageOk: " + file + ", imgSize: " + imgSize);

		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPurgeable = true;
			FileInputStream in = getContext().openFileInput(file);
			Bitmap icon = BitmapFactory.decodeStream(in, null, options);
			in.close();
			FileOutputStream out = null;

			if (imgSize == IMG_SIZE_85_64) {
				TuneStar.log("--- creating scaled bitmap (85x64) ...");
				// The target width and height are fixed, so the source aspect ratio is not kept.
				icon = Bitmap.createScaledBitmap(icon, 85, 64, true);
				// Writing back under the same name replaces the full download, and PNG is
				// lossless, so quality 100 has no effect.
				icon.compress(Bitmap.CompressFormat.PNG, 100, out = getContext()
						.openFileOutput(file, Context.MODE_PRIVATE));
			} else if (imgSize == IMG_SIZE_42_32) {
				TuneStar.log("--- creating scaled bitmap (42x32) ...");
				icon = Bitmap.createScaledBitmap(icon, 42, 32, true);
				icon.compress(Bitmap.CompressFormat.PNG, 100, out = getContext()
						.openFileOutput(file, Context.MODE_PRIVATE));
			} else if (imgSize == IMG_SIZE_200_150) {
				TuneStar.log("--- creating scaled bitmap (200x150) ...");
				icon = Bitmap.createScaledBitmap(icon, 200, 150, true);
				icon.compress(Bitmap.CompressFormat.PNG, 100, out = getContext()
						.openFileOutput(file, Context.MODE_PRIVATE));
			} else if (imgSize == IMG_SIZE_100_75) {
				TuneStar.log("--- creating scaled bitmap (100x75) ...");
				icon = Bitmap.createScaledBitmap(icon, 100, 75, true);
				icon.compress(Bitmap.CompressFormat.PNG, 100, out = getContext()
						.openFileOutput(file, Context.MODE_PRIVATE));
			}
			if (out != null)
				out.close();

			// put icon in cache and update view
			cache.put(file, icon);
			// The view is removed, so it is updated only once, while a listener is read with get
			// and stays registered.
			AlbumCheckBox iv = waitingViews.remove(file);
			if (iv != null)
				iv.setIcon(icon);
			else {
				IconLoadedListener listener = waitingListeners.get(file);
				if (listener != null)
					listener.iconLoaded(file);
				TuneStar.logError("--- no ImageView found for file: " + file);
			}
		} catch (Exception e) {
			// A failure before the cache update is only logged and leaves any waiting view
			// registered.
			TuneStar.logError("getImageOk - " + e.toString());
		}
	}

	/**
	 * The failure message carries only a reason, so waiting views and listeners are left in place.
	 */
	void getImageFailed(String reason) {
		TuneStar.log("getImageFailed: " + reason);
	}
}
