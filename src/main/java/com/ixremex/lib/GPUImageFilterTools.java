package com.ixremex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Handler;

import com.bravivex.lib.BravivexApplication;

import java.io.File;
import java.io.FileOutputStream;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageEmbossFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageExposureFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGaussianBlurFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHazeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageHueFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageMonochromeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePixelationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImagePosterizeFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSaturationFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSepiaToneFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSketchFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageSwirlFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageToonFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageVignetteFilter;
import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

// The photo filters of ActivityGallery and CreateSpeakerActivity: a dialog to choose one,
// and an adjuster that maps a seek bar (0..100) onto the chosen filter's main parameter
public class GPUImageFilterTools {

	public interface OnGpuImageFilterChosenListener {
		void onGpuImageFilterChosenListener(GPUImageFilter filter);
	}

	private enum FilterType {
		NONE, CONTRAST, BRIGHTNESS, GAMMA, SATURATION, EXPOSURE, HUE, SHARPEN, SEPIA, GRAYSCALE,
		INVERT, POSTERIZE, EMBOSS, PIXELATION, VIGNETTE, HAZE, MONOCHROME, SWIRL, WHITE_BALANCE,
		GAUSSIAN_BLUR, SKETCH, TOON
	}

	private static final String[] names = { "None", "Contrast", "Brightness", "Gamma", "Saturation",
		"Exposure", "Hue", "Sharpness", "Sepia", "Grayscale", "Invert", "Posterize", "Emboss",
		"Pixelation", "Vignette", "Haze", "Monochrome", "Swirl", "White Balance", "Gaussian Blur",
		"Sketch", "Toon" };

	// saves the filtered picture in the app's folder; its path goes to the upload service's intent
	// ("filename") and the File to the handler (5000, or 5001 when it could not be saved)
	public static void saveToPictures(final GPUImageView view, final String fileName, final Intent upload, final Handler handler) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Bitmap bitmap = view.capture();
					File file = new File(BravivexApplication.get_external_path(), fileName);
					FileOutputStream out = new FileOutputStream(file);
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
					if (upload != null) {
						upload.putExtra("filename", file.getAbsolutePath());
						view.getContext().startService(upload);
					}
					if (handler != null)
						handler.sendMessage(handler.obtainMessage(5000, file));
				} catch (Exception e) {
					if (handler != null)
						handler.sendEmptyMessage(5001);
				}
			}
		}).start();
	}

	public static void showDialog(final Context context, final OnGpuImageFilterChosenListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Choose a filter");
		builder.setItems(names, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int item) {
				listener.onGpuImageFilterChosenListener(createFilterForType(FilterType.values()[item]));
			}
		});
		builder.create().show();
	}

	private static GPUImageFilter createFilterForType(final FilterType type) {
		switch (type) {
			case CONTRAST:
				return new GPUImageContrastFilter(2.0f);
			case BRIGHTNESS:
				return new GPUImageBrightnessFilter(0.0f);
			case GAMMA:
				return new GPUImageGammaFilter(2.0f);
			case SATURATION:
				return new GPUImageSaturationFilter(1.0f);
			case EXPOSURE:
				return new GPUImageExposureFilter(0.0f);
			case HUE:
				return new GPUImageHueFilter(90.0f);
			case SHARPEN:
				return new GPUImageSharpenFilter(0.0f);
			case SEPIA:
				return new GPUImageSepiaToneFilter(1.0f);
			case GRAYSCALE:
				return new GPUImageGrayscaleFilter();
			case INVERT:
				return new GPUImageColorInvertFilter();
			case POSTERIZE:
				return new GPUImagePosterizeFilter(10);
			case EMBOSS:
				return new GPUImageEmbossFilter(1.0f);
			case PIXELATION:
				return new GPUImagePixelationFilter();
			case VIGNETTE:
				return new GPUImageVignetteFilter(new PointF(0.5f, 0.5f), new float[] {0.0f, 0.0f, 0.0f}, 0.3f, 0.75f);
			case HAZE:
				return new GPUImageHazeFilter(0.2f, 0.0f);
			case MONOCHROME:
				return new GPUImageMonochromeFilter(1.0f, new float[] {0.6f, 0.45f, 0.3f, 1.0f});
			case SWIRL:
				return new GPUImageSwirlFilter(0.5f, 1.0f, new PointF(0.5f, 0.5f));
			case WHITE_BALANCE:
				return new GPUImageWhiteBalanceFilter(5000.0f, 0.0f);
			case GAUSSIAN_BLUR:
				return new GPUImageGaussianBlurFilter(1.0f);
			case SKETCH:
				return new GPUImageSketchFilter();
			case TOON:
				return new GPUImageToonFilter(0.2f, 10.0f);
			default:
				return new GPUImageFilter();
		}
	}

	public static class FilterAdjuster {
		private final Adjuster<? extends GPUImageFilter> adjuster;

		public FilterAdjuster(final GPUImageFilter filter) {
			if (filter instanceof GPUImageSharpenFilter)
				adjuster = new SharpnessAdjuster().filter(filter);
			else if (filter instanceof GPUImageSepiaToneFilter)
				adjuster = new SepiaAdjuster().filter(filter);
			else if (filter instanceof GPUImageContrastFilter)
				adjuster = new ContrastAdjuster().filter(filter);
			else if (filter instanceof GPUImageGammaFilter)
				adjuster = new GammaAdjuster().filter(filter);
			else if (filter instanceof GPUImageBrightnessFilter)
				adjuster = new BrightnessAdjuster().filter(filter);
			else if (filter instanceof GPUImageSaturationFilter)
				adjuster = new SaturationAdjuster().filter(filter);
			else if (filter instanceof GPUImageExposureFilter)
				adjuster = new ExposureAdjuster().filter(filter);
			else if (filter instanceof GPUImageHueFilter)
				adjuster = new HueAdjuster().filter(filter);
			else if (filter instanceof GPUImagePosterizeFilter)
				adjuster = new PosterizeAdjuster().filter(filter);
			else if (filter instanceof GPUImageEmbossFilter)
				adjuster = new EmbossAdjuster().filter(filter);
			else if (filter instanceof GPUImagePixelationFilter)
				adjuster = new PixelationAdjuster().filter(filter);
			else if (filter instanceof GPUImageVignetteFilter)
				adjuster = new VignetteAdjuster().filter(filter);
			else if (filter instanceof GPUImageHazeFilter)
				adjuster = new HazeAdjuster().filter(filter);
			else if (filter instanceof GPUImageMonochromeFilter)
				adjuster = new MonochromeAdjuster().filter(filter);
			else if (filter instanceof GPUImageSwirlFilter)
				adjuster = new SwirlAdjuster().filter(filter);
			else if (filter instanceof GPUImageWhiteBalanceFilter)
				adjuster = new WhiteBalanceAdjuster().filter(filter);
			else if (filter instanceof GPUImageGaussianBlurFilter)
				adjuster = new GaussianBlurAdjuster().filter(filter);
			else
				adjuster = null;
		}

		public void adjust(final int percentage) {
			if (adjuster != null)
				adjuster.adjust(percentage);
		}

		private abstract class Adjuster<T extends GPUImageFilter> {
			private T filter;

			@SuppressWarnings("unchecked")
			public Adjuster<T> filter(final GPUImageFilter filter) {
				this.filter = (T) filter;
				return this;
			}

			public T getFilter() {
				return filter;
			}

			public abstract void adjust(int percentage);

			protected float range(final int percentage, final float start, final float end) {
				return (end - start) * percentage / 100.0f + start;
			}

			protected int range(final int percentage, final int start, final int end) {
				return (end - start) * percentage / 100 + start;
			}
		}

		private class SharpnessAdjuster extends Adjuster<GPUImageSharpenFilter> {
			@Override
			public void adjust(final int percentage) {
				getFilter().setSharpness(range(percentage, -4.0f, 4.0f));
			}
		}

		private class SepiaAdjuster extends Adjuster<GPUImageSepiaToneFilter> {
			@Override
			public void adjust(final int percentage) {
				getFilter().setIntensity(range(percentage, 0.0f, 2.0f));
			}
		}

		private class ContrastAdjuster extends Adjuster<GPUImageContrastFilter> {
			@Override
			public void adjust(final int percentage) {
				getFilter().setContrast(range(percentage, 0.0f, 2.0f));
			}
		}

		private class GammaAdjuster extends Adjuster<GPUImageGammaFilter> {
			@Override
			public void adjust(final int percentage) {
				getFilter().setGamma(range(percentage, 0.0f, 3.0f));
			}
		}

		private class BrightnessAdjuster extends Adjuster<GPUImageBrightnessFilter> {
			@Override
			public void adjust(final int percentage) {
				getFilter().setBrightness(range(percentage, -1.0f, 1.0f));
			}
		}

		private class SaturationAdjuster extends Adjuster<GPUImageSaturationFilter> {
			@Override
			public void adjust(final int percentage) {
				getFilter().setSaturation(range(percentage, 0.0f, 2.0f));
			}
		}

		private class ExposureAdjuster extends Adjuster<GPUImageExposureFilter> {
			@Override
			public void adjust(final int percentage) {
				getFilter().setExposure(range(percentage, -10.0f, 10.0f));
			}
		}

		private class HueAdjuster extends Adjuster<GPUImageHueFilter> {
			@Override
			public void adjust(final int percentage) {
				getFilter().setHue(range(percentage, 0.0f, 360.0f));
			}
		}

		private class PosterizeAdjuster extends Adjuster<GPUImagePosterizeFilter> {
			@Override
			public void adjust(final int percentage) {
				getFilter().setColorLevels(range(percentage, 1, 50));
			}
		}

		private class EmbossAdjuster extends Adjuster<GPUImageEmbossFilter> {
			@Override
			public void adjust(final int percentage) {
				getFilter().setIntensity(range(percentage, 0.0f, 4.0f));
			}
		}

		private class PixelationAdjuster extends Adjuster<GPUImagePixelationFilter> {
			@Override
			public void adjust(final int percentage) {
				getFilter().setPixel(range(percentage, 1.0f, 100.0f));
			}
		}

		private class VignetteAdjuster extends Adjuster<GPUImageVignetteFilter> {
			@Override
			public void adjust(final int percentage) {
				getFilter().setVignetteStart(range(percentage, 0.0f, 1.0f));
			}
		}

		private class HazeAdjuster extends Adjuster<GPUImageHazeFilter> {
			@Override
			public void adjust(final int percentage) {
				getFilter().setDistance(range(percentage, -0.3f, 0.3f));
			}
		}

		private class MonochromeAdjuster extends Adjuster<GPUImageMonochromeFilter> {
			@Override
			public void adjust(final int percentage) {
				getFilter().setIntensity(range(percentage, 0.0f, 1.0f));
			}
		}

		private class SwirlAdjuster extends Adjuster<GPUImageSwirlFilter> {
			@Override
			public void adjust(final int percentage) {
				getFilter().setAngle(range(percentage, 0.0f, 2.0f));
			}
		}

		private class WhiteBalanceAdjuster extends Adjuster<GPUImageWhiteBalanceFilter> {
			@Override
			public void adjust(final int percentage) {
				getFilter().setTemperature(range(percentage, 2000.0f, 8000.0f));
			}
		}

		private class GaussianBlurAdjuster extends Adjuster<GPUImageGaussianBlurFilter> {
			@Override
			public void adjust(final int percentage) {
				getFilter().setBlurSize(range(percentage, 0.0f, 1.0f));
			}
		}
	}
}
