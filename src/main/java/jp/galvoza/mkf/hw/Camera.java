/*
 * Static front for the camera that native code calls into: initialize creates one CameraImpl bound
 * to an activity, and every other method forwards to it, doing nothing or returning false,
 * FLASH_OFF or a restricted status while none exists. Results that arrive later, permission
 * answers, detected barcodes and captured photos, are passed back through the three native methods
 * at the end. The activity has to forward its pause, resume and permission-result callbacks here
 * so the camera stops and restarts with it.
 */
package jp.galvoza.mkf.hw;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.support.annotation.NonNull;

import jp.galvoza.mkf.os.SystemPermission;

public class Camera
{
	public static final int LENS_BACK = 0;
	public static final int LENS_FRONT = 1;

	public static final int MODE_DEFAULT = 0;
	public static final int MODE_QR_CODE = 1;

	public static final int FLASH_OFF = 0;
	public static final int FLASH_ON = 1;
	public static final int FLASH_AUTO = 2;

	private static CameraImpl mCamera = null;

	public static void initialize(@NonNull Activity activity)
	{
		mCamera = new CameraImpl(activity);
	}

	public static void terminate()
	{
		// Closing first releases any open camera before the instance is dropped.
		close();
		mCamera = null;
	}

	public static boolean isAuthorized()
	{
		return (mCamera!=null && mCamera.isAuthorized());
	}

	public static int getAuthorizationStatus()
	{
		// Without initialize there is no camera to ask, so the status is reported as restricted.
		return (mCamera==null)? SystemPermission.AUTHORIZATION_STATUS_RESTRICTED: mCamera.getAuthorizationStatus();
	}

	public static void requestAccess()
	{
		if(mCamera!=null)
		{
			// The authorization status goes to native code, with whether the system will ask again.
			mCamera.requestAccess(new SystemPermission.OnRequestAccessResultListener()
			{
				@Override
				public void onRequestAccessResult(int authorizationStatus,boolean noRequest)
				{
					nativeRequestAccessResult(authorizationStatus,noRequest);
				}
			});
		}
	}

	public static boolean isReady()
	{
		return (mCamera!=null && mCamera.isReady());
	}

	public static boolean open(int frameWidth,int frameHeight,int lensFacing,int mode)
	{
		// Each open installs a fresh listener that hands detected barcodes to native code; the
		// result is also false when initialize was never called.
		return (mCamera!=null && mCamera.open(frameWidth,frameHeight,lensFacing,mode,new CameraImpl.OnDetectBarcodeListener()
		{
			@Override
			public void onDetectBarcode(DetectBarcodeItem[] items)
			{
				nativeDetectBarcodeItem(items);
			}
		}));
	}

	public static void close()
	{
		if(mCamera!=null)
		{
			mCamera.close();
		}
	}

	public static void start()
	{
		if(mCamera!=null)
		{
			mCamera.start();
		}
	}

	public static void stop()
	{
		if(mCamera!=null)
		{
			mCamera.stop();
		}
	}

	public static boolean isRunning()
	{
		return (mCamera!=null && mCamera.isRunning());
	}

	public static void setTorchActive(boolean isActive)
	{
		if(mCamera!=null)
		{
			mCamera.setTorchActive(isActive);
		}
	}

	public static boolean isTorchActive()
	{
		return (mCamera!=null && mCamera.isTorchActive());
	}

	public static boolean hasTorch()
	{
		return (mCamera!=null && mCamera.hasTorch());
	}

	public static void setFlashMode(int flashMode)
	{
		if(mCamera!=null)
		{
			mCamera.setFlashMode(flashMode);
		}
	}

	public static int getFlashMode()
	{
		return (mCamera==null)? FLASH_OFF: mCamera.getFlashMode();
	}

	public static void getDimensions(int[] outSize)
	{
		if(mCamera!=null)
		{
			mCamera.getDimensions(outSize);
		}
	}

	public static void prepareToDraw(int unit,float[] transformMatrix)
	{
		if(mCamera!=null)
		{
			mCamera.prepareToDraw(unit,transformMatrix);
		}
	}

	public static void capturePhoto()
	{
		if(mCamera!=null)
		{
			// The photo arrives later through the listener and is passed on to native code as
			// width, height and pixels.
			mCamera.capturePhoto(new CameraImpl.OnCapturePhotoListener()
			{
				@Override
				public void onCapturePhoto(int width,int height,int[] pixels)
				{
					nativeCapturePhoto(width,height,pixels);
				}
			});
		}
	}

	public static void changeMode(int mode)
	{
		if(mCamera!=null)
		{
			mCamera.changeMode(mode);
		}
	}

	//--------------------------------------------------
	public static void onPause()
	{
		if(mCamera!=null)
		{
			mCamera.onPause();
		}
	}

	public static void onResume()
	{
		if(mCamera!=null)
		{
			mCamera.onResume();
		}
	}

	public static boolean onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults)
	{
		// Returns false without an instance; otherwise the answer comes from the permission
		// handling in CameraImpl's base class.
		return (mCamera!=null && mCamera.onRequestPermissionsResult(requestCode,permissions,grantResults));
	}
	
	/**
	 * Plain holder for one detected barcode: a key, its bounding rectangle, decoded value and
	 * corner points; the fields are package-private and only two have getters.
	 */
	static class DetectBarcodeItem
	{
		int key;
		Rect rect;
		String value;
		Point[] cornerPoints;

		DetectBarcodeItem(int key,Rect rect,String value,Point[] cornerPoints)
		{
			this.key = key;
			this.rect = rect;
			this.value = value;
			// Cloning copies only the array, so the Point objects stay shared with the caller.
			this.cornerPoints = cornerPoints.clone();
		}

		public String getValue()
		{
			return value;
		}
		public Point[] getCornerPoints()
		{
			return cornerPoints;
		}
	}
	private static native void nativeRequestAccessResult(int status,boolean noRequest);
	private static native void nativeDetectBarcodeItem(DetectBarcodeItem[] items);
	private static native void nativeCapturePhoto(int width,int height,int[] pixels);
}
