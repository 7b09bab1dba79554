package com.ixremex.lib;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.bravivex.lib.BravivexApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

// Takes one picture with the camera (extra "camera": true for the back camera, false for the front one)
// and returns it as the data Uri of the result (a JPEG file under the external path).
public class ActivityCamera2 extends simpleActivity {
	private static final int REQUEST_CAMERA_PERMISSION = 200;
	private static final String tag = "camera2";
	private TextureView textureView;
	private String cameraId = null;
	private CameraDevice cameraDevice = null;
	private CameraCaptureSession captureSession = null;
	private CaptureRequest.Builder previewBuilder;
	private ImageReader imageReader = null;
	private Size previewSize;
	private Size pictureSize;
	private int sensorOrientation = 0;
	private Handler backgroundHandler = null;
	private HandlerThread backgroundThread = null;
	private boolean taking = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_camera2);
		if (actionBar != null)
			actionBar.setSubtitle("Camera");
		textureView = (TextureView) findViewById(R.id.camera_preview);
		findViewById(R.id.capture_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});

		boolean back = getIntent().getBooleanExtra("camera", true);
		cameraId = findCamera(back ? CameraCharacteristics.LENS_FACING_BACK : CameraCharacteristics.LENS_FACING_FRONT);
		if (cameraId == null) {
			showMsg("No camera found!");
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	// the camera facing that way, else any camera; null when the device has none
	private String findCamera(int facing) {
		CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
		if (manager == null)
			return null;
		try {
			String[] ids = manager.getCameraIdList();
			for (String id : ids) {
				Integer f = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
				if (f != null && f == facing)
					return id;
			}
			if (ids.length > 0)
				return ids[0];
		} catch (CameraAccessException e) {
			Log.d(tag, "camera list: " + e.getMessage());
		}
		return null;
	}

	private final TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			openCamera();
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}
	};

	private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
		@Override
		public void onOpened(CameraDevice camera) {
			cameraDevice = camera;
			startPreview();
		}

		@Override
		public void onDisconnected(CameraDevice camera) {
			camera.close();
			cameraDevice = null;
		}

		@Override
		public void onError(CameraDevice camera, int error) {
			camera.close();
			cameraDevice = null;
			showMsg("Camera error " + error);
			setResult(RESULT_CANCELED);
			finish();
		}
	};

	private void openCamera() {
		if (cameraId == null || cameraDevice != null)
			return;
		if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
			requestPermissions(new String[] { Manifest.permission.CAMERA }, REQUEST_CAMERA_PERMISSION);
			return;
		}
		CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
		try {
			CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
			StreamConfigurationMap map = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
			Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
			sensorOrientation = orientation != null ? orientation : 0;
			previewSize = map.getOutputSizes(SurfaceTexture.class)[0];
			pictureSize = map.getOutputSizes(ImageFormat.JPEG)[0];
			for (Size s : map.getOutputSizes(ImageFormat.JPEG)) {
				if ((long) s.getWidth() * s.getHeight() > (long) pictureSize.getWidth() * pictureSize.getHeight())
					pictureSize = s;
			}
			imageReader = ImageReader.newInstance(pictureSize.getWidth(), pictureSize.getHeight(), ImageFormat.JPEG, 1);
			imageReader.setOnImageAvailableListener(new ImageReader.OnImageAvailableListener() {
				@Override
				public void onImageAvailable(ImageReader reader) {
					savePicture(reader.acquireLatestImage());
				}
			}, backgroundHandler);
			manager.openCamera(cameraId, stateCallback, backgroundHandler);
		} catch (CameraAccessException e) {
			showMsg("Camera not available");
		} catch (SecurityException e) {
			showMsg("Camera permission denied");
		}
	}

	private void startPreview() {
		try {
			SurfaceTexture texture = textureView.getSurfaceTexture();
			texture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
			Surface surface = new Surface(texture);
			previewBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
			previewBuilder.addTarget(surface);
			cameraDevice.createCaptureSession(Arrays.asList(surface, imageReader.getSurface()), new CameraCaptureSession.StateCallback() {
				@Override
				public void onConfigured(CameraCaptureSession session) {
					if (cameraDevice == null)
						return;
					captureSession = session;
					try {
						previewBuilder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
						captureSession.setRepeatingRequest(previewBuilder.build(), null, backgroundHandler);
					} catch (CameraAccessException e) {
						Log.d(tag, "preview: " + e.getMessage());
					}
				}

				@Override
				public void onConfigureFailed(CameraCaptureSession session) {
					showMsg("Camera preview failed");
				}
			}, backgroundHandler);
		} catch (CameraAccessException e) {
			Log.d(tag, "preview: " + e.getMessage());
		}
	}

	private void takePicture() {
		if (cameraDevice == null || captureSession == null || taking)
			return;
		taking = true;
		try {
			CaptureRequest.Builder builder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
			builder.addTarget(imageReader.getSurface());
			builder.set(CaptureRequest.CONTROL_MODE, CaptureRequest.CONTROL_MODE_AUTO);
			builder.set(CaptureRequest.JPEG_ORIENTATION, sensorOrientation);
			captureSession.capture(builder.build(), null, backgroundHandler);
		} catch (CameraAccessException e) {
			taking = false;
			showMsg("Camera not available");
		}
	}

	// writes the JPEG and hands its Uri back to the caller
	private void savePicture(Image image) {
		if (image == null)
			return;
		File file = new File(BravivexApplication.get_external_path(), "camera_" + System.currentTimeMillis() + ".jpg");
		try {
			ByteBuffer buffer = image.getPlanes()[0].getBuffer();
			byte[] bytes = new byte[buffer.remaining()];
			buffer.get(bytes);
			FileOutputStream out = new FileOutputStream(file);
			out.write(bytes);
			out.close();
		} catch (IOException e) {
			file = null;
		} finally {
			image.close();
		}
		final File picture = file;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (picture != null)
					setResult(RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
				else
					setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CAMERA_PERMISSION) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				// when paused by the dialog, onResume opens the camera
				if (backgroundHandler != null)
					openCamera();
			} else {
				showMsg("Camera permission denied");
				setResult(RESULT_CANCELED);
				finish();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (cameraId == null)
			return;
		backgroundThread = new HandlerThread("camera2");
		backgroundThread.start();
		backgroundHandler = new Handler(backgroundThread.getLooper());
		if (textureView.isAvailable())
			openCamera();
		else
			textureView.setSurfaceTextureListener(textureListener);
	}

	@Override
	protected void onPause() {
		if (captureSession != null) {
			captureSession.close();
			captureSession = null;
		}
		if (cameraDevice != null) {
			cameraDevice.close();
			cameraDevice = null;
		}
		if (imageReader != null) {
			imageReader.close();
			imageReader = null;
		}
		if (backgroundThread != null) {
			backgroundThread.quitSafely();
			backgroundThread = null;
			backgroundHandler = null;
		}
		super.onPause();
	}
}
