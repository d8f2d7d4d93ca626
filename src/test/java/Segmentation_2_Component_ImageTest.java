/*
 * Drives the two-image segmentation plug-in end to end on small synthetic images and checks the
 * windows it leaves open. Each test opens images titled a and b and runs the plug-in on a separate
 * thread whose macro options answer its dialogs. Anything that thread throws is rethrown on the
 * test thread. Key presses go straight to the plug-in's key handler in the same way. Result
 * windows are found by title prefix, and closeAll clears them after each test, or mid-test before
 * a second run.
 */
import static org.junit.Assert.*;

import ij.IJ;
import ij.ImagePlus;
import ij.Macro;
import ij.WindowManager;
import ij.gui.PlotWindow;
import ij.gui.Roi;
import ij.process.ByteProcessor;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

/** Runs the plug-in as ImageJ does, its dialogs answered by macro options; needs a display. */
public class Segmentation_2_Component_ImageTest {

	/**
	 * Option tails appended after the bin option: MANUAL leaves classes to be drawn by hand on the
	 * linear scatterplot, FIX runs the automatic path at one fixed sigma.
	 */
	static final String MANUAL = " segmentation=Manual file's=[Scatterplot Linear]";
	static final String FIX = " segmentation=Automatic fix sigma_2=3 threshold_0=60";

	/**
	 * JUnit makes a new test instance per test, so each test starts with a new plug-in; tests that
	 * run twice replace it themselves.
	 */
	Segmentation_2_Component_Image plugin = new Segmentation_2_Component_Image();

	@After
	public void closeAll() {
		// getIDList gives null rather than an empty array when no image is open.
		int[] ids = WindowManager.getIDList();
		if (ids != null)
			for (int id : ids) {
				ImagePlus imp = WindowManager.getImage(id);
				// Clearing changes stops close from asking to save, which would block a
				// headless-looking test run.
				imp.changes = false;
				imp.close();
			}
	}

	static ImagePlus show(String title, int width, int[] values) {
		// Height is values.length / width, so callers pass whole rows; a 4-value array at width 2
		// makes a 2x2 image.
		ByteProcessor ip = new ByteProcessor(width, values.length / width);
		for (int i = 0; i < values.length; i++)
			ip.set(i, values[i]);
		ImagePlus imp = new ImagePlus(title, ip);
		imp.show();
		return imp;
	}

	/** Three vertical bands of distinct values, with a little noise. */
	static ImagePlus bands(String title, int v1, int v2, int v3, long seed) {
		// Fixed seeds make the noise, and so every assertion on it, repeatable.
		Random random = new Random(seed);
		int[] values = new int[60 * 30];
		int[] band = {v1, v2, v3};
		for (int i = 0; i < values.length; i++)
			values[i] = band[(i % 60) / 20] + random.nextInt(7) - 3;
		return show(title, 60, values);
	}

	/** Starts the code on a thread named as ImageJ names a plug-in's, so that dialogs read the options. */
	static Thread start(String options, Runnable code, Throwable[] thrown) {
		// The Throwable goes into the caller's array because a lambda can't assign a local
		// variable.
		Thread thread = new Thread(() -> {
			Macro.setOptions(options);
			IJ.redirectErrorMessages();
			try {
				code.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		}, "Run$_test");
		thread.start();
		return thread;
	}

	static void onPluginThread(String options, Runnable code) throws Throwable {
		Throwable[] thrown = new Throwable[1];
		// join waits for the plug-in to finish, including any dialogs it opens, before the test
		// reads its windows.
		start(options, code, thrown).join();
		if (thrown[0] != null)
			throw thrown[0];
	}

	void run(String options) throws Throwable {
		// The return value is discarded so that a message left by an earlier run isn't read as
		// this run's.
		IJ.getErrorMessage();
		// The name options pick the images titled a and b as the two inputs.
		onPluginThread("name=a name_0=b " + options, () -> plugin.run(""));
	}

	void key(int code, String options) throws Throwable {
		ImagePlus scatter = WindowManager.getImage("Scatterplot Linear");
		// The scatterplot canvas is the event source, so the scatterplot must already be open.
		KeyEvent e = new KeyEvent(scatter.getCanvas(), KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED);
		onPluginThread(options, () -> plugin.keyPressed(e));
	}

	static ImagePlus image(String prefix) {
		// Prefix matching lets titles such as "Watershed" or "Scatterplot" match windows whose
		// full titles carry more.
		for (int id : WindowManager.getIDList())
			if (WindowManager.getImage(id).getTitle().startsWith(prefix))
				return WindowManager.getImage(id);
		return null;
	}

	/** Each band of the images is one label of the Result Image, a label of its own. */
	static void assertOneLabelABand() {
		ImagePlus watershed = image("Watershed");
		ImagePlus result = image("Result Image");
		assertNotNull(watershed);
		assertNotNull(result);
		Set<Integer> labels = new HashSet<>();
		for (int band = 0; band < 3; band++) {
			// Column band * 20 is the first column of each band in the 60x30 images from bands.
			int label = result.getProcessor().get(band * 20, 0);
			assertNotEquals(0, label);
			for (int x = band * 20; x < band * 20 + 20; x++)
				for (int y = 0; y < 30; y++)
					assertEquals(label, result.getProcessor().get(x, y));
			labels.add(label);
		}
		// Three distinct labels means no two bands were merged.
		assertEquals(3, labels.size());
	}

	@Test
	public void scatterplotsCountEachPairInItsBin() throws Throwable {
		show("a", 4, new int[] {10, 11, 20, 30});
		show("b", 4, new int[] {30, 31, 40, 250});
		run("maximum_0=100 *=2" + MANUAL);
		ImagePlus linear = image("Scatterplot Linear");
		ImagePlus log = image("Scatterplot Logarithmic");
		assertEquals(128, linear.getWidth());
		assertEquals(128, linear.getHeight());
		// bin (value1 / 2, 127 - value2 / 2); the pair (30, 250) is outside the second threshold
		byte[] pixels = (byte[])linear.getProcessor().getPixels();
		int[] expected = new int[128 * 128];
		// Pairs (10,30) and (11,31) share bin (5,112) with count 2, shown as 255; (20,40) alone in
		// (10,107) scales to 255 * 1 / 2 = 127.
		expected[5 + 112 * 128] = 255;
		expected[10 + 107 * 128] = 127;
		for (int i = 0; i < expected.length; i++) {
			assertEquals("bin " + i, expected[i], pixels[i] & 0xff);
			// The logarithmic plot is only checked for being nonzero on exactly the same bins.
			assertEquals("bin " + i, expected[i] == 0, log.getProcessor().get(i) == 0);
		}
		closeAll();

		// 255 / 3 = 85 is the last of 86 bins
		show("a", 2, new int[] {255, 0});
		show("b", 2, new int[] {255, 0});
		plugin = new Segmentation_2_Component_Image();
		run("*=3" + MANUAL);
		linear = image("Scatterplot Linear");
		assertEquals(86, linear.getWidth());
		// Pair (255,255) lands at (85, 85 - 85) = (85,0), and pair (0,0) at (0, 85).
		assertEquals(255, linear.getProcessor().get(85, 0));
		assertEquals(255, linear.getProcessor().get(0, 85));
	}

	@Test
	public void manualSegmentationPaintsTheClassOnItsPixels() throws Throwable {
		show("a", 4, new int[] {10, 10, 100, 200});
		show("b", 4, new int[] {30, 30, 100, 200});
		run("*=2" + MANUAL);
		// classes 1 and 2: bins (5, 112) and (50, 77), drawn as rectangles on the linear scatterplot
		image("Scatterplot Linear").setRoi(new Roi(0, 100, 20, 20));
		// The color option answers the dialog Enter opens for the class colour.
		key(KeyEvent.VK_ENTER, "color=200");
		assertNull(image("Result Image"));
		image("Scatterplot Linear").setRoi(new Roi(45, 70, 10, 10));
		key(KeyEvent.VK_ENTER, "color=90");
		ImagePlus result = image("Result Image");
		assertNotNull(result);
		// Pixels 0 and 1 fall in the first rectangle, pixel 2 in the second, and pixel 3's bin
		// (100,27) in neither, so it stays 0.
		assertArrayEquals(new byte[] {(byte)200, (byte)200, 90, 0}, (byte[])result.getProcessor().getPixels());
	}

	@Test
	public void automaticSegmentationGivesOneLabelACluster() throws Throwable {
		bands("a", 40, 120, 200, 1);
		bands("b", 200, 60, 130, 2);
		run("*=1" + FIX);
		assertOneLabelABand();
		closeAll();

		// even pixels spread over 10 to 69, odd ones all at 100: the watershed of the estimated pdf
		// keeps the wide cluster whole, where growing from the modes alone would split it
		int[] values = new int[1200];
		for (int i = 0; i < values.length; i++)
			values[i] = i % 2 == 0 ? 10 + i / 2 % 60 : 100;
		show("a", 60, values);
		show("b", 60, new int[1200]);
		run("*=1" + FIX);
		ImageProcessor result = image("Result Image").getProcessor();
		assertNotEquals(result.get(0), result.get(1));
		for (int i = 0; i < values.length; i++)
			assertEquals("pixel " + i, result.get(i % 2), result.get(i));
	}

	@Test
	public void sigmaSearchPlotsTheModesOfEachSigma() throws Throwable {
		bands("a", 40, 120, 200, 1);
		bands("b", 200, 60, 130, 2);
		Throwable[] thrown = new Throwable[1];
		// (2.3 - 2) / 0.3 is 0.9999999999999995 in double
		Thread thread = start("name=a name_0=b *=1 segmentation=Automatic sigma=2 sigma_0=2.3 sigma_1=0.3 threshold=60",
			() -> plugin.run(""), thrown);
		ImagePlus plot;
		// The thread isn't joined yet: the loop polls until the plot appears or the plug-in ends,
		// whichever is first.
		while ((plot = image("Number of modes")) == null && thread.isAlive())
			Thread.sleep(10);
		// the dialog comes back until Fix sigma is checked
		Macro.setOptions(thread, "name=a name_0=b *=1" + FIX);
		thread.join();
		if (thrown[0] != null)
			throw thrown[0];
		PlotWindow window = (PlotWindow)plot.getWindow();
		// Both sigmas, 2 and 2.3, each found 3 modes.
		assertArrayEquals(new float[] {2, 2.3f}, window.getXValues(), 1e-6f);
		assertArrayEquals(new float[] {3, 3}, window.getYValues(), 0);
	}

	@Test
	public void colourImagesAreSegmentedAsTheirGreyCopies() throws Throwable {
		ImagePlus a = bands("a", 40, 120, 200, 1);
		ImagePlus b = bands("b", 200, 60, 130, 2);
		run("*=1" + MANUAL);
		// The greyscale run's linear scatterplot is kept as the reference for the colour run.
		Object grey = image("Scatterplot Linear").getProcessor().getPixels();
		for (String title : new String[] {"Scatterplot Linear", "Scatterplot Logarithmic", "Segmented Zone"})
			WindowManager.getImage(title).close();
		new ImageConverter(a).convertToRGB();
		new ImageConverter(b).convertToRGB();
		plugin = new Segmentation_2_Component_Image();
		run("*=1" + FIX);
		ImagePlus linear = image("Scatterplot Linear");
		assertEquals(ImagePlus.GRAY8, linear.getType());
		// Bin option 1 gives 256 bins, the same size as the greyscale run.
		assertEquals(256, linear.getWidth());
		assertArrayEquals((byte[])grey, (byte[])linear.getProcessor().getPixels());
		assertOneLabelABand();
	}

	@Test
	public void automaticSegmentationWithReductionAndEstimatedPdf() throws Throwable {
		bands("a", 40, 120, 200, 1);
		bands("b", 200, 60, 130, 2);
		// show keeps the intermediate smoothing image, which is checked for one slice labelled
		// with sigma 2.5.
		run("*=2 show segmentation=Automatic fix sigma_2=2.5 threshold_0=60");
		ImagePlus smoothing = image("Smoothing image");
		assertEquals(1, smoothing.getStackSize());
		assertEquals("With gaussian filter (sigma: 2.5).", smoothing.getStack().getSliceLabel(1));
		assertOneLabelABand();
	}

	@Test
	public void errorPaths() throws Throwable {
		show("a", 4, new int[] {10, 10, 100, 200});
		// Image b is 2x2 and a is 4x1, so the sizes differ.
		show("b", 2, new int[] {30, 30, 100, 200});
		run("*=1" + MANUAL);
		assertTrue(IJ.getErrorMessage().contains("resolution"));
		// The mismatch must stop the run before any scatterplot opens.
		assertNull(image("Scatterplot"));
		closeAll();

		show("a", 4, new int[] {10, 10, 100, 200});
		show("b", 4, new int[] {30, 30, 100, 200});
		run("*=1" + MANUAL);
		// Enter with no area selection keeps the only class to draw
		key(KeyEvent.VK_ENTER, "color=200");
		assertEquals("you haven't ROI", IJ.getErrorMessage());
		assertNull(image("Result Image"));
		// Escape ends the plug-in without a result and must remove its key listener from the
		// scatterplot canvas.
		key(KeyEvent.VK_ESCAPE, "");
		assertEquals("End of plugin.", IJ.getErrorMessage());
		assertFalse(Arrays.asList(image("Scatterplot Linear").getCanvas().getKeyListeners()).contains(plugin));
		assertNull(image("Result Image"));
	}
}
