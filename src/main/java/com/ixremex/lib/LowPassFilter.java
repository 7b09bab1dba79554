package com.ixremex.lib;

// Smooths the compass sensors: each reading moves the kept value a fraction ALPHA of the way
public class LowPassFilter {
	private static final float ALPHA = 0.2f;

	public static float[] filter(float[] input, float[] output)
	{
		if (output == null)
			return input;
		for (int i = 0; i < input.length && i < output.length; i++)
			output[i] = output[i] + ALPHA * (input[i] - output[i]);
		return output;
	}
}
