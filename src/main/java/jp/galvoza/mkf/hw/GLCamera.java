/*
 * Opens the camera that faces the requested way, picks the listed preview size closest to the
 * wanted frame, and streams preview frames into a SurfaceTexture attached to a GL external
 * texture. onFrameAvailable only raises a flag under mSync; prepareToDraw on the GL thread then
 * latches the pending frame and its transform matrix, and close takes the same lock while it
 * releases everything. In QR mode the raw bytes of each preview frame are scanned with ZXing and
 * the codes go to the detect listener. A captured JPEG is decoded to ARGB pixels for the capture
 * listener. open must come before start, and close releases the camera, the surface texture and
 * the GL texture.
 */
package jp.galvoza.mkf.hw;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera.CameraInfo;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.PreviewCallback;
import android.hardware.Camera.Size;
import android.opengl.GLES30;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.qrcode.QRCodeMultiReader;

import java.util.List;

/**
 * Runs an android.hardware.Camera preview into a SurfaceTexture backed by an external GL texture,
 * takes photos and, in MODE_QR_CODE, searches each preview frame for QR codes.
 */
class GLCamera implements SurfaceTexture.OnFrameAvailableListener,PreviewCallback,PictureCallback
{
	/**
	 * Called from onPreviewFrame with every QR code found in one frame.
	 */
	interface OnDetectBarcodeListener
	{
		void onDetectBarcode(Camera.DetectBarcodeItem[] items);
	}
	/**
	 * Gets the photo as ARGB ints in rows of width, or 0, 0 and null when the JPEG could not be
	 * decoded.
	 */
	interface OnCapturePhotoListener
	{
		void onCapturePhoto(int width,int height,int[] pixels);
	}
	/**
	 * Value of GL_TEXTURE_EXTERNAL_OES from the OES_EGL_image_external extension, which GLES30
	 * does not declare; a SurfaceTexture's texture binds to this target.
	 */
	private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
	/**
	 * Index 0 is off, 1 is on and 2 is auto; setFlashMode and getFlashMode map integers through
	 * this table in both directions.
	 */
	private static final String[] FlashModes = {Parameters.FLASH_MODE_OFF,Parameters.FLASH_MODE_ON,Parameters.FLASH_MODE_AUTO};
	/**
	 * Guards mFrameAvailableReceived, mSurfaceTexture and mTexture between onFrameAvailable,
	 * prepareToDraw and close.
	 */
	private final Object mSync = new Object();
	private android.hardware.Camera mCamera;
	private SurfaceTexture mSurfaceTexture;
	private int mTexture = 0;
	/**
	 * Transform of the last latched frame; prepareToDraw hands it out again when no new frame is
	 * pending, and it stays all zeros until the first frame.
	 */
	private float[] mTransformMatrix = new float[16];
	private boolean mFrameAvailableReceived = false;
	/**
	 * Set by start and cleared by stop and close; onPictureTaken restarts the preview only while
	 * this is true.
	 */
	private boolean mRunning = false;
	private int mMode;
	/**
	 * Preview size that was actually chosen, used for the luminance source and reported by
	 * getDimensions.
	 */
	private int mWidth;
	private int mHeight;
	private OnDetectBarcodeListener mOnDetectBarcodeListener;
	private OnCapturePhotoListener mOnCapturePhotoListener;

	// android.hardware.Camera needs no Context, so the activity is not kept.
	GLCamera(Activity activity)
	{
	}

	/**
	 * Creates a GL texture, so this must run on a thread with a current GL context.
	 */
	boolean open(int frameWidth,int frameHeight,int lensFacing,int mode,OnDetectBarcodeListener l)
	{
		// Any lens value other than LENS_FRONT selects a back-facing camera.
		int facing = (lensFacing==Camera.LENS_FRONT)? CameraInfo.CAMERA_FACING_FRONT: CameraInfo.CAMERA_FACING_BACK;
		CameraInfo info = new CameraInfo();
		try
		{
			// Checking mCamera==null in the condition ends the loop at the first camera with the
			// wanted facing.
			for(int i=0; i<android.hardware.Camera.getNumberOfCameras() && mCamera==null; i++)
			{
				android.hardware.Camera.getCameraInfo(i,info);
				if(info.facing==facing)
				{
					mCamera = android.hardware.Camera.open(i);
				}
			}
			// No camera faces that way: return false before any GL texture is created.
			if(mCamera==null)
			{
				return false;
			}
			// The supported size with the least difference in width plus height.
			Parameters params = mCamera.getParameters();
			Size nearest = null;
			for(Size size: params.getSupportedPreviewSizes())
			{
				// The comparison is strict, so a tie keeps the earlier size. Asked for 300x200,
				// 320x240 scores 20+40=60 and 640x480 scores 340+280=620, so 320x240 is chosen.
				if(nearest==null || Math.abs(size.width-frameWidth)+Math.abs(size.height-frameHeight)<Math.abs(nearest.width-frameWidth)+Math.abs(nearest.height-frameHeight))
				{
					nearest = size;
				}
			}
			params.setPreviewSize(nearest.width,nearest.height);
			mCamera.setParameters(params);
			mWidth = nearest.width;
			mHeight = nearest.height;

			// The texture name comes from the calling thread's current GL context, and the
			// SurfaceTexture attaches to it.
			int[] textures = new int[1];
			GLES30.glGenTextures(1,textures,0);
			mTexture = textures[0];
			// Cleared before the listener is set, so no frame flag from an earlier session is
			// taken.
			mFrameAvailableReceived = false;
			mSurfaceTexture = new SurfaceTexture(mTexture);
			mSurfaceTexture.setOnFrameAvailableListener(this);
			mCamera.setPreviewTexture(mSurfaceTexture);
			// Raw frame bytes go to onPreviewFrame, which acts on them only in QR mode.
			mCamera.setPreviewCallback(this);
			mMode = mode;
			mOnDetectBarcodeListener = l;
			return true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Runs under mSync so that prepareToDraw never uses a SurfaceTexture that is being released.
	 */
	void close()
	{
		synchronized(mSync)
		{
			if(mCamera!=null)
			{
				// Preview and frame callback are stopped before release, so no frame is delivered
				// to a released camera.
				mCamera.stopPreview();
				mCamera.setPreviewCallback(null);
				mCamera.release();
				mCamera = null;
			}
			// Cleared even when no camera was open.
			mRunning = false;
			if(mSurfaceTexture!=null)
			{
				mSurfaceTexture.release();
				mSurfaceTexture = null;
			}
			// 0 means no texture was generated.
			if(mTexture!=0)
			{
				GLES30.glDeleteTextures(1,new int[]{mTexture},0);
				mTexture = 0;
			}
			mFrameAvailableReceived = false;
		}
	}

	void start()
	{
		// Without an open camera nothing happens and isRunning stays false.
		if(mCamera!=null)
		{
			mCamera.startPreview();
			mRunning = true;
		}
	}

	void stop()
	{
		if(mCamera!=null)
		{
			mCamera.stopPreview();
			mRunning = false;
		}
	}

	boolean isRunning()
	{
		return mRunning;
	}

	/**
	 * outSize needs at least two entries; it gets the size from the last successful open, or 0, 0
	 * before one.
	 */
	void getDimensions(int[] outSize)
	{
		outSize[0] = mWidth;
		outSize[1] = mHeight;
	}

	/**
	 * Must run on the GL thread. The texture is updated only when a new frame is pending;
	 * otherwise the previous matrix is reused. transformMatrix needs room for 16 floats.
	 */
	void prepareToDraw(int unit,float[] transformMatrix)
	{
		synchronized(mSync)
		{
			if(mFrameAvailableReceived && mSurfaceTexture!=null)
			{
				mSurfaceTexture.updateTexImage();
				mSurfaceTexture.getTransformMatrix(mTransformMatrix);
				mFrameAvailableReceived = false;
			}
		}
		// Copied outside the lock, so the caller always gets a matrix, even before the first
		// frame.
		System.arraycopy(mTransformMatrix,0,transformMatrix,0,16);
		// The unit is an offset from GL_TEXTURE0; unit 1, for example, binds the camera texture to
		// GL_TEXTURE1.
		GLES30.glActiveTexture(GLES30.GL_TEXTURE0+unit);
		GLES30.glBindTexture(GL_TEXTURE_EXTERNAL_OES,mTexture);
	}

	void setTorchActive(boolean isActive)
	{
		// Turning the torch off sets the flash mode to off, not back to whatever flash mode was
		// set before.
		setCameraFlashMode(isActive? Parameters.FLASH_MODE_TORCH: Parameters.FLASH_MODE_OFF);
	}

	boolean isTorchActive()
	{
		// Reads fresh parameters each time, so a later setFlashMode away from torch makes this
		// false.
		return (mCamera!=null && Parameters.FLASH_MODE_TORCH.equals(mCamera.getParameters().getFlashMode()));
	}

	boolean hasTorch()
	{
		// Both a closed camera and a null supported-mode list give false.
		List<String> modes = (mCamera==null)? null: mCamera.getParameters().getSupportedFlashModes();
		return (modes!=null && modes.contains(Parameters.FLASH_MODE_TORCH));
	}

	void setFlashMode(int flashMode)
	{
		// Values outside 0 to 2 are ignored.
		if(0<=flashMode && flashMode<FlashModes.length)
		{
			setCameraFlashMode(FlashModes[flashMode]);
		}
	}

	int getFlashMode()
	{
		String mode = (mCamera==null)? null: mCamera.getParameters().getFlashMode();
		// A mode that is not in the table falls through to FLASH_OFF: torch, null, or one the
		// camera reports by its own name.
		for(int i=0; i<FlashModes.length; i++)
		{
			if(FlashModes[i].equals(mode))
			{
				return i;
			}
		}
		return Camera.FLASH_OFF;
	}

	/**
	 * The JPEG arrives in onPictureTaken.
	 */
	void capturePhoto(OnCapturePhotoListener l)
	{
		if(mCamera!=null)
		{
			// A second capture before the first one finishes replaces the listener, so only the
			// newest listener is called.
			mOnCapturePhotoListener = l;
			// Only the JPEG callback is passed; the shutter and raw callbacks are null.
			mCamera.takePicture(null,null,this);
		}
	}

	void changeMode(int mode)
	{
		mMode = mode;
	}

	// Only modes that the camera lists are set.
	private void setCameraFlashMode(String mode)
	{
		if(mCamera==null)
		{
			return;
		}
		Parameters params = mCamera.getParameters();
		List<String> modes = params.getSupportedFlashModes();
		// An unlisted mode leaves the parameters unchanged. For example, torch on a camera that
		// lists only off and auto keeps the current mode.
		if(modes!=null && modes.contains(mode))
		{
			params.setFlashMode(mode);
			mCamera.setParameters(params);
		}
	}

	@Override
	public void onFrameAvailable(SurfaceTexture surfaceTexture)
	{
		synchronized(mSync)
		{
			mFrameAvailableReceived = true;
		}
	}

	@Override
	public void onPreviewFrame(byte[] data,android.hardware.Camera camera)
	{
		// Outside QR mode, or with no listener, the frame is dropped.
		if(mMode!=Camera.MODE_QR_CODE || mOnDetectBarcodeListener==null)
		{
			return;
		}
		// The Y plane of the NV21 frame is the luminance.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,mWidth,mHeight,0,0,mWidth,mHeight,false);
		Result[] results;
		try
		{
			// A new reader is made for each frame. When the frame has no QR code, decodeMultiple
			// throws NotFoundException and the listener is not called.
			results = new QRCodeMultiReader().decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)));
		}
		catch(NotFoundException e)
		{
			return;
		}
		Camera.DetectBarcodeItem[] items = new Camera.DetectBarcodeItem[results.length];
		for(int i=0; i<results.length; i++)
		{
			ResultPoint[] resultPoints = results[i].getResultPoints();
			Point[] points = new Point[resultPoints.length];
			Rect rect = null;
			// The rect starts as the first point and grows to the bounding box of all points; a
			// result with no points keeps a null rect.
			for(int j=0; j<resultPoints.length; j++)
			{
				// Float coordinates are cast to int, which truncates them toward zero.
				points[j] = new Point((int)resultPoints[j].getX(),(int)resultPoints[j].getY());
				if(rect==null)
				{
					rect = new Rect(points[j].x,points[j].y,points[j].x,points[j].y);
				}
				rect.union(points[j].x,points[j].y);
			}
			// The item ID is the result's position within this frame only.
			items[i] = new Camera.DetectBarcodeItem(i,rect,results[i].getText(),points);
		}
		mOnDetectBarcodeListener.onDetectBarcode(items);
	}

	@Override
	public void onPictureTaken(byte[] data,android.hardware.Camera camera)
	{
		// Taking a picture stops the preview.
		if(mRunning)
		{
			camera.startPreview();
		}
		// Null data or a failed decode gives a null bitmap, which is reported to the listener as
		// 0, 0 and null.
		Bitmap bitmap = (data==null)? null: BitmapFactory.decodeByteArray(data,0,data.length);
		OnCapturePhotoListener l = mOnCapturePhotoListener;
		// Cleared before the call, so the listener may start another capture from inside its
		// callback without losing the new listener.
		mOnCapturePhotoListener = null;
		if(l==null)
		{
			return;
		}
		if(bitmap==null)
		{
			l.onCapturePhoto(0,0,null);
			return;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// One ARGB int per pixel in rows of width; a 16x8 photo gives 128 ints.
		int[] pixels = new int[width*height];
		bitmap.getPixels(pixels,0,width,0,0,width,height);
		// Recycled before the call, so only the int array outlives this method.
		bitmap.recycle();
		l.onCapturePhoto(width,height,pixels);
	}
}
