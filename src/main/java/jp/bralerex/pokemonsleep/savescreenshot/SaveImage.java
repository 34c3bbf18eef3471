package jp.bralerex.pokemonsleep.savescreenshot;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Static entry points called from Unity. Each one reports by sending "End" or "Error" to the
 * method "OnCompletetion" on the Unity object named callbackGameObjectName.
 */
public class SaveImage {

	/**
	 * Decodes the given image bytes and re-encodes them as a JPEG. The result is stored in
	 * MediaStore as fileName + ".jpg".
	 */
	public static void Save(byte[] image, String fileName,
							String callbackGameObjectName) {
		Bitmap bitmap  = BitmapFactory.decodeByteArray(image, 0, image.length);
		// Bytes that are no image are reported before any MediaStore row is created.
		if (bitmap == null) {
			UnityPlayer.UnitySendMessage(callbackGameObjectName, "OnCompletetion", "Error");
			return;
		}
		ContentResolver resolver = UnityPlayer.currentActivity.getApplicationContext().getContentResolver();

		// Contents of the image file
		ContentValues item = new ContentValues();
		item.put(MediaStore.Images.Media.DISPLAY_NAME, fileName + ".jpg");
		item.put(MediaStore.Images.Media.TITLE, fileName + ".jpg");
		item.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

		// Select the MediaStore collection
		Uri collection;
		// RELATIVE_PATH and IS_PENDING exist only from API 29. Older versions insert into the
		// legacy external collection without a subfolder.
		if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
			// API 29 or above
			// Enable to save during exporting
			item.put(MediaStore.Images.Media.IS_PENDING, true);
			item.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + "PokemonSleep/");
			collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		} else {
			// API 28 or below
			collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}

		// The row is created before any bytes are written. On API 29+ the pending flag keeps the
		// half-written file hidden from other apps.
		Uri uri = resolver.insert(collection, item);
		String result;
		try (OutputStream os = UnityPlayer.currentActivity.getContentResolver().openOutputStream(uri)) {
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// The whole image is encoded into memory at quality 100, the highest JPEG setting, and
			// written in one call.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteArrayOutputStream);
			byte[] byteData = byteArrayOutputStream.toByteArray();
			os.write(byteData);
			result = "End";
		} catch (IOException e) {
			result = "Error";
		}

		// Clear the pending flag
		item.clear();
		// A failed write removes its row, so no broken image shows in the gallery.
		if (result.equals("Error")) {
			resolver.delete(uri, null, null);
		} else if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT) {
			item.put(MediaStore.Images.Media.IS_PENDING, false);
			resolver.update(uri, item,null, null);
		}

		// The method name must match the Unity-side handler spelling exactly.
		UnityPlayer.UnitySendMessage(callbackGameObjectName, "OnCompletetion", result);
	}

	/**
	 * localDownloadPathの画像ファイルを端末の画像ストレージに保存する
	 * @param localDownloadPath 画像のダウンロードファイルパス
	 * @param fileName 保存するファイル名
	 * @param callbackGameObjectName 保存完了の結果を返すUnityシーンオブジェクト名
	 */
	public static void SaveWithSourceImagePath(String localDownloadPath, String fileName, String callbackGameObjectName)
	{
		String tag = "SaveWithSourceImagePath";

		String result;
		Log.d(tag, "Start. callbackGameObjectName:" + callbackGameObjectName);
		Bitmap bitmap;

		try
		{
			// FileNotFoundException is an IOException. A missing path therefore reports "Error"
			// and returns before any MediaStore row is created.
			try (FileInputStream stream = new FileInputStream(localDownloadPath)) {
				bitmap = BitmapFactory.decodeStream(stream);
			}
		}
		catch (IOException e)
		{
			Log.d(tag, e.getMessage());
			UnityPlayer.UnitySendMessage(callbackGameObjectName, "OnCompletetion", "Error");
			return;
		}

		// A file that is no image is reported the same way, before any row is created.
		if (bitmap == null)
		{
			UnityPlayer.UnitySendMessage(callbackGameObjectName, "OnCompletetion", "Error");
			return;
		}

		Log.d(tag, "Load Image Finish.");

		ContentResolver resolver = UnityPlayer.currentActivity.getApplicationContext().getContentResolver();

		// Contents of the image file
		ContentValues item = new ContentValues();
		item.put(MediaStore.Images.Media.DISPLAY_NAME, fileName + ".png");
		item.put(MediaStore.Images.Media.TITLE, fileName + ".png");
		item.put(MediaStore.Images.Media.MIME_TYPE, "image/png");

		// Select the MediaStore collection
		Uri collection;
		if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT)
		{
			// API 29 or above
			// Enable to save during exporting
			item.put(MediaStore.Images.Media.IS_PENDING, true);
			item.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + "PokemonSleep/");
			collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
		}
		else
		{
			// API 28 or below
			collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}

		Uri uri = resolver.insert(collection, item);

		Log.d(tag, "Save Start.");

		try (OutputStream os = UnityPlayer.currentActivity.getContentResolver().openOutputStream(uri))
		{
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			// Encoded as PNG, matching the name and type of the row.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
			byte[] byteData = byteArrayOutputStream.toByteArray();
			os.write(byteData);
			result = "End";
		}
		catch (IOException e)
		{
			result = "Error";
		}

		// Clear the pending flag
		item.clear();
		if (result.equals("Error"))
		{
			resolver.delete(uri, null, null);
		}
		else if (Build.VERSION_CODES.Q <= Build.VERSION.SDK_INT)
		{
			item.put(MediaStore.Images.Media.IS_PENDING, false);
			resolver.update(uri, item,null, null);
		}

		Log.d(tag, "Save End." + result);
		UnityPlayer.UnitySendMessage(callbackGameObjectName, "OnCompletetion", result);
	}
}
