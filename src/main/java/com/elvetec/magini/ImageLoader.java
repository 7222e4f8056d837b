/*
 * Two-level bitmap cache for photos: results are kept as JPEG files under the app cache directory,
 * and misses are loaded on one background thread. DisplayImage and GetImage read the file chosen
 * by the instance's ImageType; a miss becomes a PhotoToLoad pushed on a shared stack. PhotosLoader
 * pops requests, builds each bitmap with BitmapUtils.checkPhoto, saves it through saveBitmap and,
 * if the view still wants that URL, posts a BitmapDisplayer to the UI thread. The loader thread
 * starts on the first queued request and ends through stopThread.
 */
package com.elvetec.magini;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Stack;

public class ImageLoader
{
	/**
	 * Subfolders of the app cache, one per ImageType; set once by makeDirs in the constructor.
	 */
	private File cacheDir, smallDir, mediumDir, albumDir;
	private PhotosQueue photosQueue = new PhotosQueue();
	/**
	 * Started lazily by queuePhoto; a slightly lowered priority keeps loading behind UI work.
	 */
	private PhotosLoader photoLoaderThread = new PhotosLoader();
	private ImageType imageType;
	private Context appContext;

	public enum ImageType
	{
		SMALL, MEDIUM, ALBUM
	}

	public ImageLoader(Context context, ImageType imageType)
	{
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		this.imageType = imageType;
		appContext = context;

		makeDirs();

	}

	/**
	 * Removes the cached file for this URL and rotation from all three size folders, whatever this
	 * instance's type.
	 */
	public void DeleteImage(String url, int rotation)
	{

		if (!TextUtils.isEmpty(url))
		{
			// Cache key is the URL hash followed by the rotation as text, e.g. hash 123 and
			// rotation 90 give the file name "12390".
			String name = String.valueOf(url.hashCode()) + String.valueOf(rotation);

			File mediumFile = new File(mediumDir, name);
			if (mediumFile != null && mediumFile.exists())
				mediumFile.delete();

			File smallFile = new File(smallDir, name);
			if (smallFile != null && smallFile.exists())
				smallFile.delete();
			
			
			File albumFile = new File(albumDir, name);
			if (albumFile != null && albumFile.exists())
				albumFile.delete();

		}

	}

	/**
	 * Returns the cached bitmap or null; on a miss the load is only queued with no view, so the
	 * bitmap is available on a later call once saved.
	 */
	public Bitmap GetImage(String url, int rotation, Rect ratioRect)
	{

		Bitmap b = null;
		if (!TextUtils.isEmpty(url))
		{
			String name = String.valueOf(url.hashCode()) + String.valueOf(rotation);

			File f = null;

			if (this.imageType == ImageType.MEDIUM)
			{
				f = new File(mediumDir, name);
			}
			else if (this.imageType == ImageType.SMALL)
			{
				f = new File(smallDir, name);
			}
			else if (this.imageType == ImageType.ALBUM)
			{
				f = new File(albumDir, name);
			}
			if (f.exists())
			{

				FileInputStream fis = null;

				try
				{
					fis = new FileInputStream(f);
				}
				catch (FileNotFoundException e)
				{
					e.printStackTrace();
				}

				b = BitmapFactory.decodeStream(fis, null, null);
				closeQuietly(fis);

			}
			else
				queuePhoto(url, null, rotation, ratioRect);
		}

		return b;
	}

	/**
	 * Shows the cached bitmap at once, or queues a load that fills the view later.
	 */
	public void DisplayImage(String url, ImageView imageView, int rotation, Rect ratioRect)
	{

		if (!TextUtils.isEmpty(url))
		{
			// The tag marks which URL this view wants now; the loader compares it before drawing,
			// so a view reused for another URL is not given a stale image.
			imageView.setTag(url);

			String name = String.valueOf(url.hashCode()) + String.valueOf(rotation);

			File f = null;

			if (this.imageType == ImageType.MEDIUM)
			{
				f = new File(mediumDir, name);
			}
			else if (this.imageType == ImageType.SMALL)
			{
				f = new File(smallDir, name);
			}
			else if (this.imageType == ImageType.ALBUM)
			{
				f = new File(albumDir, name);
			}
			boolean set = false;
			if (f.exists())
			{

				FileInputStream fis = null;

				try
				{
					fis = new FileInputStream(f);
				}
				catch (FileNotFoundException e)
				{

					e.printStackTrace();
				}

				Bitmap b = BitmapFactory.decodeStream(fis, null, null);
				closeQuietly(fis);

				if (b != null)
				{
					// Layout params are read before and set again after the bitmap, so the view
					// keeps its size.
					ViewGroup.LayoutParams lp = imageView.getLayoutParams();

					imageView.setImageBitmap(b);
					imageView.setLayoutParams(lp);
					imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					set = true;
				}
			}
			if (set == false)
				queuePhoto(url, imageView, rotation, ratioRect);

		}

	}

	private static void closeQuietly(FileInputStream fis)
	{
		try
		{
			if (fis != null)
				fis.close();
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Drops pending requests for the same view, then pushes the new one; the stack serves the
	 * newest request first.
	 */
	private void queuePhoto(String url, ImageView imageView, int rotation, Rect ratioRect)
	{

		photosQueue.Clean(imageView);

		PhotoToLoad p = new PhotoToLoad(url, imageView, rotation, ratioRect);

		synchronized (photosQueue.photosToLoad)
		{

			photosQueue.photosToLoad.push(p);
			// Wakes the loader if it waits on the empty stack.
			photosQueue.photosToLoad.notifyAll();

		}

		// Only a thread that has never run can be started; later calls skip this.
		if (photoLoaderThread.getState() == Thread.State.NEW)
			try
			{

				photoLoaderThread.start();

			}
			catch (IllegalThreadStateException t)
			{

			}
	}

	/**
	 * Decodes a file subsampled by a power of two chosen from the larger image side. E.g.
	 * 2000x1500 into 500x400: the width check gives log(0.25)/log(0.5) = 2, scale 4; the height
	 * check gives log(0.2)/log(0.5) ≈ 2.32, rounded to 2, scale 4. The height check runs last, so
	 * its result wins when both apply. Returns null on an IO error.
	 */
	public static Bitmap decodeFile(Rect ratio, File f)
	{
		Bitmap b = null;
		try
		{

			BitmapFactory.Options o = new BitmapFactory.Options();
			// First pass reads only the size, without allocating pixels.
			o.inJustDecodeBounds = true;

			FileInputStream fis = new FileInputStream(f);
			BitmapFactory.decodeStream(fis, null, o);
			fis.close();

			int scale = 1;

			if (o.outWidth > ratio.width())
			{
				scale = (int) Math.pow(2, (int) Math.round(Math.log(ratio.width() / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}
			if (o.outHeight > ratio.height())
			{
				scale = (int) Math.pow(2, (int) Math.round(Math.log(ratio.height() / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
			}

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = scale;
			fis = new FileInputStream(f);
			b = BitmapFactory.decodeStream(fis, null, options);
			fis.close();

		}
		catch (IOException e)
		{
		}
		return b;
	}

	/**
	 * Interrupts the loader and blocks until its loop has ended.
	 */
	public void stopThread()
	{
		photoLoaderThread.interrupt();

		try
		{
			photoLoaderThread.join();
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
		photoLoaderThread = null;

	}

	private void saveBitmap(Bitmap bm, String name, int rotation)
	{

		// The URL is hashed with the rotation exactly as the readers do, so they find this file.
		name = String.valueOf(name.hashCode()) + String.valueOf(rotation);

		File f = null;

		if (this.imageType == ImageType.SMALL)
		{
			f = new File(smallDir, name);
		}
		else if (this.imageType == ImageType.MEDIUM)
		{
			f = new File(mediumDir, name);
		}
		else if (this.imageType == ImageType.ALBUM)
		{
			f = new File(albumDir, name);
		}

		// No bitmap leaves no file, so the next request loads the photo again.
		if (bm == null)
			return;

		try
		{
			OutputStream fOut = new FileOutputStream(f);

			// Quality 100 keeps the saved JPEG as close to the loaded bitmap as the format allows;
			// write errors are dropped, leaving a miss.
			bm.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
			fOut.flush();
			fOut.close();
		}
		catch (Exception e)
		{
		}
		catch (Throwable e)
		{
		}

	}

	class PhotosQueue
	{
		private Stack<PhotoToLoad> photosToLoad = new Stack<PhotoToLoad>();

		/**
		 * Removes every pending request for this view; the index moves on only when nothing was
		 * removed at it.
		 */
		public void Clean(ImageView image)
		{
			for (int j = 0; j < photosToLoad.size();)
			{
				try
				{
					PhotoToLoad p = photosToLoad.get(j);

					if (p != null)
					{
						if (p.imageView == image)
							photosToLoad.remove(j);
						else
							++j;
					}

				}
				catch (Exception e)
				{

				}
			}
		}
	}

	class PhotosLoader extends Thread
	{
		/**
		 * Loops until interrupted: waits while the stack is empty, handles one request, then
		 * sleeps 100 ms; an interrupt during wait or sleep ends the thread through the catch.
		 */
		public void run()
		{
			try
			{
				while (true)
				{

					if (photosQueue.photosToLoad.size() == 0)
					{

						synchronized (photosQueue.photosToLoad)
						{

							// Checked again under the lock, so a request pushed just before is
							// not waited past.
							if (photosQueue.photosToLoad.size() == 0)
								photosQueue.photosToLoad.wait();

						}
					}

					if (photosQueue.photosToLoad.size() != 0)
					{

						PhotoToLoad p;

						synchronized (photosQueue.photosToLoad)
						{

							p = photosQueue.photosToLoad.pop();

						}

						// The bitmap is saved before display, so a later lookup hits the cache.
						Bitmap bmp = BitmapUtils.checkPhoto(appContext, p.url, p.rotation, p.ratioRect, Constants.ratioRect);

						saveBitmap(bmp, p.url, p.rotation);

						if (p.imageView != null)
						{
							Object tag = p.imageView.getTag();
							if (tag != null)
							{
								String url = (String) tag;

								if (url.equals(p.url))
								{

									BitmapDisplayer bd = new BitmapDisplayer(bmp, p.imageView, p.ratioRect.width());

									// The view's context must be an Activity to post the drawing
									// to the UI thread.
									Activity a = (Activity) p.imageView.getContext();
									a.runOnUiThread(bd);
								}
							}
						}

					}

					if (Thread.interrupted())
						break;

					Thread.sleep(100);

				}
			}
			catch (InterruptedException e)
			{

			}
		}
	}

	class BitmapDisplayer implements Runnable
	{
		Bitmap bitmap;
		ImageView imageView;
		int width;

		public BitmapDisplayer(Bitmap b, ImageView i, int w)
		{
			bitmap = b;
			imageView = i;
			width = w;
		}

		/**
		 * Width -1 keeps the bitmap as it is; otherwise it is scaled evenly to that width, e.g.
		 * 800x600 into 400 gives factor 0.5 and 400x300. A null bitmap clears the view.
		 */
		public void run()
		{
			if (bitmap != null)
			{
				ViewGroup.LayoutParams lp = imageView.getLayoutParams();

				if (width != -1)
				{
					int height = bitmap.getHeight();
					int wid = bitmap.getWidth();

					float scaleWidth = ((float) width) / wid;
					float scaleHeight = scaleWidth;
					// CREATE A MATRIX FOR THE MANIPULATION
					Matrix matrix = new Matrix();
					// RESIZE THE BIT MAP
					matrix.postScale(scaleWidth, scaleHeight);

					bitmap = Bitmap.createBitmap(bitmap, 0, 0, wid, height, matrix, true);
				}

				imageView.setImageBitmap(bitmap);
				imageView.setLayoutParams(lp);
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			else
				imageView.setImageResource(-1);
		}
	}

	private class PhotoToLoad
	{
		public String url;
		public ImageView imageView;
		public int rotation;
		public Rect ratioRect;

		public PhotoToLoad(String u, ImageView i, int r, Rect k)
		{
			url = u;
			imageView = i;
			rotation = r;
			ratioRect = k;
		}
	}

	/**
	 * Creates the app cache folder and its three subfolders if missing.
	 */
	private void makeDirs()
	{
		cacheDir = appContext.getCacheDir();

		if (!cacheDir.exists())
			cacheDir.mkdirs();

		smallDir = new File(cacheDir, "small");
		mediumDir = new File(cacheDir, "medium");
		albumDir = new File(cacheDir, "album");

		if (!smallDir.exists())
			smallDir.mkdirs();
		if (!mediumDir.exists())
			mediumDir.mkdirs();
		if (!albumDir.exists())
			albumDir.mkdirs();

	}

	/**
	 * Empties all three size folders, whatever this instance's type.
	 */
	public void clearCache()
	{

		// Clear small, medium and album images

		File listFile[] = smallDir.listFiles();
		for (File f : listFile)
			f.delete();

		listFile = mediumDir.listFiles();
		for (File f : listFile)
			f.delete();

		listFile = albumDir.listFiles();
		for (File f : listFile)
			f.delete();

	}

}
