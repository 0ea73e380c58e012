/*
 * Holds a mutable width and height pair, with a containment test and a WIDTHxHEIGHT text form that
 * parse reads back.
 */
package bg.renlalio.android.wallpapermanager.service;

public class ImageSize {
	
	public int width;
	public int height;
	
	public ImageSize(int width, int height) {
		super();
		this.width = width;
		this.height = height;
	}

	/**
	 * True when both sides are at most those of size; a null size gives false.
	 */
	public boolean fitsWithin(ImageSize size) {
		return (size != null) && (width <= size.width) && (height <= size.height);
	}

	@Override
	public String toString() {
		return width + "x" + height;
	}
	
	public static ImageSize parse(String str) {
		ImageSize size = null;
		// Splitting on x or X turns "1080X1920" into 1080 by 1920; text without exactly two
		// integer parts, such as "1080", falls back to 0x0, never null.
		String[] values = str.split("[xX]");
		if ((values != null) && (values.length == 2)) {
			try {
				int w = Integer.parseInt(values[0]);
				int h = Integer.parseInt(values[1]);
				size = new ImageSize(w, h);
			} catch (Exception ex) {
				// ignore
			}
		}
		return (size != null) ? size : new ImageSize(0, 0);
	}
	
}
