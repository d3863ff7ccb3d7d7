/*
 * Holds at most one GLCamera and adds camera-permission handling by extending SystemPermission
 * with the CAMERA permission and request code 40000. open replaces any previous GLCamera, and
 * other calls are ignored or answer false or FLASH_OFF until open has created one. Detection and
 * capture results go through listeners kept in fields, which wrappers made here read when GLCamera
 * calls back. onPause and onResume stop and start the camera without closing it.
 */
package jp.galvoza.mkf.hw;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresPermission;

import jp.galvoza.mkf.os.SystemPermission;

class CameraImpl extends SystemPermission
{
	interface OnCapturePhotoListener
	{
		void onCapturePhoto(int width,int height,int[] pixels);
	}
	interface OnDetectBarcodeListener
	{
		void onDetectBarcode(Camera.DetectBarcodeItem[] items);
	}
	private static final String TAG = "Camera";
	private static final int REQUEST_CAMERA_PERMISSION = 40000;
	private static final String[] RequiredPermissions = {Manifest.permission.CAMERA};
	private OnCapturePhotoListener mOnCapturePhotoListener;
	private OnDetectBarcodeListener mOnDetectBarcodeListener;
	private GLCamera mCamera;

	CameraImpl(@NonNull Activity activity)
	{
		super(activity,RequiredPermissions,REQUEST_CAMERA_PERMISSION);
	}

	@Override
	protected boolean checkHardwareRestricted()
	{
		Activity activity = getActivity();
		// Returns true only when the activity still exists and the device reports a camera
		// feature.
		return (activity!=null && activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA));
	}

	public boolean isReady()
	{
		return (mCamera==null);
	}

	@RequiresPermission(Manifest.permission.CAMERA)
	public boolean open(int frameWidth,int frameHeight,int lensFacing,int mode,OnDetectBarcodeListener l)
	{
		// Closing first means a second open never leaves the previous GLCamera running.
		close();
		Activity activity = getActivity();
		if(activity==null)
		{
			return false;
		}
		mOnDetectBarcodeListener = l;
		// The GLCamera is kept even when its open returns false, so close must still be called for
		// it.
		mCamera = new GLCamera(activity);
		return mCamera.open(frameWidth,frameHeight,lensFacing,mode,new GLCamera.OnDetectBarcodeListener()
		{
			@Override
			public void onDetectBarcode(Camera.DetectBarcodeItem[] items)
			{
				// The wrapper reads the field at callback time, so the listener from the latest
				// open is used.
				if(mOnDetectBarcodeListener !=null)
				{
					mOnDetectBarcodeListener.onDetectBarcode(items);
				}
			}
		});
	}

	void close()
	{
		if(mCamera!=null)
		{
			mCamera.close();
			mCamera = null;
		}
	}

	public void start()
	{
		if(mCamera!=null)
		{
			mCamera.start();
		}
	}

	public void stop()
	{
		if(mCamera!=null)
		{
			mCamera.stop();
		}
	}

	public boolean isRunning()
	{
		return (mCamera!=null && mCamera.isRunning());
	}

	public void getDimensions(int[] outSize)
	{
		if(mCamera!=null)
		{
			mCamera.getDimensions(outSize);
		}
	}

	public void prepareToDraw(int unit,float[] transformMatrix)
	{
		if(mCamera!=null)
		{
			mCamera.prepareToDraw(unit,transformMatrix);
		}
	}

	public void setFlashMode(int flashMode)
	{
		if(mCamera!=null)
		{
			mCamera.setFlashMode(flashMode);
		}
	}

	public int getFlashMode()
	{
		return (mCamera==null)? Camera.FLASH_OFF: mCamera.getFlashMode();
	}

	public void changeMode(int mode)
	{
		if(mCamera!=null)
		{
			mCamera.changeMode(mode);
		}
	}

	public void capturePhoto(OnCapturePhotoListener l)
	{
		if(mCamera!=null)
		{
			mOnCapturePhotoListener = l;
			mCamera.capturePhoto(new GLCamera.OnCapturePhotoListener()
			{
				@Override
				public void onCapturePhoto(int width,int height,int[] pixels)
				{
					// The field is read at callback time and cleared after one delivery, so a
					// second capturePhoto made before the first result replaces the listener, that
					// listener gets one result, and later results are dropped until capturePhoto
					// is called again.
					if(mOnCapturePhotoListener !=null)
					{
						mOnCapturePhotoListener.onCapturePhoto(width,height,pixels);
						mOnCapturePhotoListener = null;
					}
				}
			});
		}
	}

	public void setTorchActive(boolean isActive)
	{
		if(mCamera!=null)
		{
			mCamera.setTorchActive(isActive);
		}
	}

	public boolean isTorchActive()
	{
		return (mCamera!=null && mCamera.isTorchActive());
	}

	public boolean hasTorch()
	{
		return (mCamera!=null && mCamera.hasTorch());
	}

	//--------------------------------------------------
	@Override
	public void onPause()
	{
		// Pausing only stops the camera, so onResume can start the same one again.
		if(mCamera!=null)
		{
			mCamera.stop();
		}
	}

	@Override
	public void onResume()
	{
		if(mCamera!=null)
		{
			mCamera.start();
		}
	}
}
