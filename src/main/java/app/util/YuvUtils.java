/*
 * Estimates the brightness of a camera frame laid out as a width*height luma plane followed by
 * interleaved V/U pairs, one row of pairs per two image rows, by converting each pixel to RGB and
 * averaging its red channel.
 */
package app.util;

public abstract class YuvUtils {

	/**
	 * 计算平均亮度
	 */
	public static int getAverageBrightness(byte[] data, int width, int height) {
		if (data == null) {
			return 0;
		}

		int brightness = sumBrightness(data, width, height);
		int size = width * height;
		// Integer division by width*height, so a width or height of 0 throws ArithmeticException.
		return brightness / size;
	}

	/**
	 * 计算总亮度
	 */
	private static int sumBrightness(byte[] data, int width, int height) {
		int sum = 0;
		if (data == null) {
			return sum;
		}

		final int frameSize = width * height;

		for (int j = 0, yp = 0; j < height; j++) {
			int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
			for (int i = 0; i < width; i++, yp++) {

				int y = (0xff & ((int) data[yp])) - 16;
				if (y < 0)
					y = 0;
				if ((i & 1) == 0) {
					v = (0xff & data[uvp++]) - 128;
					u = (0xff & data[uvp++]) - 128;
				}
				int y1192 = 1192 * y;
				int r = (y1192 + 1634 * v);
				int g = (y1192 - 833 * v - 400 * u);
				int b = (y1192 + 2066 * u);

				// Clamping to 0..262143 keeps 18 bits, so r << 6 followed by the mask takes the
				// top 8 of them as red.
				if (r < 0) {
					r = 0;
				} else if (r > 262143) {
					r = 262143;
				}
				if (g < 0) {
					g = 0;
				} else if (g > 262143) {
					g = 262143;
				}
				if (b < 0) {
					b = 0;
				} else if (b > 262143) {
					b = 262143;
				}

				// 可优化
				int pixel = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);

				// Only the red byte of each pixel is summed.
				sum += (pixel >> 16) & 0xFF;
			}

		}
		return sum;
	}

}
