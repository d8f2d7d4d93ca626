import ij.IJ;
import ij.ImagePlus;
import ij.ImageStack;
import ij.WindowManager;
import ij.gui.GenericDialog;
import ij.gui.ImageCanvas;
import ij.gui.NewImage;
import ij.gui.PlotWindow;
import ij.plugin.PlugIn;
import ij.process.ImageConverter;
import ij.process.ImageProcessor;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Stack;
import java.util.Vector;

public class Segmentation_2_Component_Image implements PlugIn, MouseListener, KeyListener{
	
public void showAbout(){
    IJ.showMessage("");
  }
/***********************************************/
  /* DICHIARAZIONE DELLE VARIABILI GENERALI */
/***********************************************/
	ImagePlus img1;
	ImagePlus img2;
	ImagePlus scatterLin;
	ImagePlus scatterLog;
	ImagePlus segmentation;
	ImagePlus current;
	ImageCanvas canvas;
	Point[][][] dest;
	
	int tresMin1 = 0;
	int tresMax1 = 255;
	int tresMin2 = 0;
	int tresMax2 = 255;
	double redCoeff = 1;

	int width, height, deep, ndg1 = 0, ndg2 = 0, maxdepth;
	int indexfic = 0;
	int indexseg = 0;
	int nbclass = 0;
	int nbclassRequested;


     /***********************************************/
      /* ESECUZIONE DEL PLUGIN */
     /***********************************************/
	public void run(String arg){	
		img1 = WindowManager.getCurrentImage();
		if (img1 == null) {
				IJ.noImage();
				return;
		}
		// The dialog selects img2, so it must run before img2 is examined.
		if(showDialog1()==false)
			return;
		/*Control on img type*/
		if(img1.getType() > 2){
			// Colour images (type above 2) are replaced by a grey 8-bit copy, so the source
			// window is not modified.
			ImageProcessor ip1  = img1.getProcessor().crop();
			img1 = new ImagePlus("temp", ip1);
			ImageConverter ic = new ImageConverter(img1);
			ic.convertToGray8();
		}
		if(img2.getType() > 2){
			ImageProcessor ip1  = img2.getProcessor().crop();
			img2 = new ImagePlus("temp", ip1);
			ImageConverter ic = new ImageConverter(img2);
			ic.convertToGray8();
		}
		// Every exit below unlocks both images. Manual mode returns right after installing
		// listeners, so classes are drawn after unlocking; back-mapping then uses dest, not the
		// images.
		img1.lock();
		img2.lock();
		if(testFiles()==false){
			img1.unlock();
			img2.unlock();
			return;
		}
		scatterplots();
		if(showDialog2()==false){
			img1.unlock();
			img2.unlock();
			return;
		}
		if(indexseg == 1)
			manualSegmentation();
		else
			showDialogKernel();
		img1.unlock();
		img2.unlock();
		}//end run
		
    /**********************************************/
    /*          CONTROLLI                          */
    /**********************************************/
/* Check the dimention */
boolean testFiles(){
	if(img1.getWidth() != img2.getWidth() || img1.getHeight() != img2.getHeight() || img1.getStackSize() != img2.getStackSize()){
		IJ.error(" Both images must be the same resolution !");
		return false;
	}else{
		width = img1.getWidth();
		height = img1.getHeight();
		deep = img1.getStackSize();

		// Number of histogram bins per axis, one more than the bin of the largest value. For example,
		// an 8-bit image with redCoeff 2 gives 255/2 + 1 = 128 bins, so pixel value 200 falls in bin
		// 100; redCoeff 3 gives 86 bins, the last one holding 255.
		ndg1 = (int)((Math.pow(2,img1.getBitDepth()) - 1)/redCoeff) + 1;
		ndg2 = (int)((Math.pow(2,img2.getBitDepth()) - 1)/redCoeff) + 1;
		/*Maxdepth of image*/
		maxdepth = (int)(Math.pow(2,img1.getBitDepth()));
		// maxdepth is 2 to the larger bit depth. For example, 8-bit and 16-bit images give 65536,
		// which also sets the scatterplot pixel type.
		if(Math.pow(2,img2.getBitDepth()) > maxdepth)
			maxdepth = (int)(Math.pow(2,img2.getBitDepth()));
		return true;
	}

}//fine testFiles

    /**********************************************/
    /*          FINESTRE DI DIALOGO               */
    /**********************************************/

/* DIALOG 1 */
boolean showDialog1(){
	int index1 = 0;
	int index2 = 1;
	
	int[] list = WindowManager.getIDList();
	if (list==null) {
		IJ.noImage();
		return false;
	}
	String[] titles = new String[list.length];
	for (int i=0; i<list.length; i++){
	    ImagePlus imp = WindowManager.getImage( list[i]);
	    if (imp!=null)
	        titles [i] = imp.getTitle();
	    else
	        titles [i] = "";
	}
	// With fewer than two open images, both choices default to the first one.
	if(index1 >= titles.length || index2 >= titles.length){
		index1 = 0;
		index2 = 0;
	}
	GenericDialog gd1 = new GenericDialog("Scatterplot");
	gd1.addMessage("* First File");
	gd1.addChoice("Name:", titles, titles[index1]);
	gd1.addNumericField("Minimum Treshold:", tresMin1, 0);
	gd1.addNumericField("Maximum Treshold:", tresMax1, 0);
	gd1.addMessage("* Second File");
	gd1.addChoice("Name:", titles, titles[index2]);
	gd1.addNumericField("Minimum Treshold:", tresMin2, 0);
	gd1.addNumericField("Maximum Treshold:", tresMax2, 0);
	gd1.addNumericField("* Coefficient of Reduction:", redCoeff, 1);
	gd1.showDialog();
	if (gd1.wasCanceled())
		 return false;
	index1 = gd1.getNextChoiceIndex();
	tresMin1 = (int)gd1.getNextNumber();
	tresMax1 = (int)gd1.getNextNumber();
	index2 = gd1.getNextChoiceIndex();
	tresMin2 = (int)gd1.getNextNumber();
	tresMax2 = (int)gd1.getNextNumber();
	redCoeff = gd1.getNextNumber();
	img1 = WindowManager.getImage(list[index1]);
	img2 = WindowManager.getImage(list[index2]);

	return true;
}//end dialog1

/* Calcolo degli scatterplots */
public void scatterplots(){
	// For every voxel, dest holds its scatterplot bin, or (-1,-1) when either value is outside its
	// thresholds. backMapping relies on this to send labels back to the voxels.
	dest = new Point[deep][height][width];
	double coeffLin, coeffLog;
	
	ImageStack is1 = new ImageStack(width,height);
	ImageStack is2 = new ImageStack(width,height);
	/*creo il long[][] con le dimensioni cercate*/
	long[][] imgcomp = new long[ndg1][ndg2];
	long valueMax = -1;
	/*Inizializzazione della matrice*/
	for(int i = 0; i < ndg1; i++)
		for(int j = 0; j < ndg2; j++)
			imgcomp[i][j] = 0;
	int x; int y; int z;
	// A single slice is wrapped in a new stack so that both cases read slices from 1.
	if(deep == 1){
		is1.addSlice("",img1.getProcessor());
		is2.addSlice("",img2.getProcessor());
	}
	else{
		is1 = img1.getStack();
		is2 = img2.getStack();
	}
	/*ScatterPlot*/
	for(z = 0; z < deep; z++){
		ImageProcessor ip1 = is1.getProcessor(z+1);
		ImageProcessor ip2 = is2.getProcessor(z+1);
	    for(x = 0; x < width; x++){
	      for(y = 0; y < height; y++){
		  	// Both thresholds are inclusive, so values equal to tresMin or tresMax are counted.
		  	if( tresMin1 <= ip1.getPixel(x,y) && tresMax1 >= ip1.getPixel(x,y) && tresMin2 <= ip2.getPixel(x,y) && tresMax2 >= ip2.getPixel(x,y)){
		        int Ix =(int)(ip1.getPixel(x,y)/(redCoeff));
		        // Flips the bin of the second channel so that high intensities sit at the top of the
		        // scatterplot. For example, with ndg2 = 256 and redCoeff = 1, value 0 lands on row
		        // 255 and value 255 on row 0; with redCoeff = 2, values 30 and 31 share row 112.
		        int Iy = ndg2 - 1 - (int)(ip2.getPixel(x,y)/(redCoeff));
		        dest[z][y][x] = new Point(Ix,Iy);
		        imgcomp[Ix][Iy]++;
				}
		    else
		    	dest[z][y][x] = new Point(-1,-1);
		}
	   }
	  }
	/*Calcolo del massimo della composizione*/
	if(maxdepth == 256){
		scatterLin = NewImage.createByteImage("Scatterplot Linear",ndg1,ndg2,1,NewImage.FILL_BLACK);
		scatterLog = NewImage.createByteImage("Scatterplot Logarithmic",ndg1,ndg2,1,NewImage.FILL_BLACK);
	}
	else if(maxdepth == 65536){
		scatterLin = NewImage.createShortImage("Scatterplot Linear",ndg1,ndg2,1,NewImage.FILL_BLACK);
		scatterLog = NewImage.createShortImage("Scatterplot Logarithmic",ndg1,ndg2,1,NewImage.FILL_BLACK);
	}
	else{
		scatterLin = NewImage.createFloatImage("Scatterplot Linear",ndg1,ndg2,1,NewImage.FILL_BLACK);
		scatterLog = NewImage.createFloatImage("Scatterplot Logarithmic",ndg1,ndg2,1,NewImage.FILL_BLACK);
	}
	ImageProcessor ipLin = scatterLin.getProcessor();
	ImageProcessor ipLog = scatterLog.getProcessor();
	valueMax = max(imgcomp,ndg1,ndg2);
	double valueMaxLog = maxLog(imgcomp, ndg1, ndg2);
	/* Calcolo di coeff in modo da portare i valori fra 0 e maxdepth-1*/
	coeffLin = ((maxdepth - 1) / (double) (valueMax));
	coeffLog = ((maxdepth -1) / (double) (valueMaxLog));

	for(x = 0; x < ndg1; x++){
		for(y = 0; y< ndg2; y++){
			ipLin.putPixel(x,y,(int) (imgcomp[x][y] * coeffLin));
		    // Adding 1 maps empty bins to log(1) = 0, which is black.
		    ipLog.putPixel(x,y,(int) ((Math.log(imgcomp[x][y]+1)) * coeffLog));
		}
	}
	scatterLin.show();
	scatterLog.show();
}

/*Valore di imgcomp massimale*/
public long max(long[][] imgcomp, int nmax, int nmin){
	long vmax = imgcomp[0][0];
	for(int x = 0; x < nmax; x++){
		for(int y = 0; y < nmin; y++){
			if(vmax < imgcomp[x][y])
				vmax = imgcomp[x][y];
		}
	}
	return vmax;
}

/*Restituisce il Log in base e dell imgcomp massimale*/
public double maxLog(long [][] imgcomp, int nmax, int nmin){
	// Math.log(0) is negative infinity, so empty bins never become the maximum.
	double vmax = Math.log(imgcomp[0][0]);
	for(int x = 0; x < nmax; x++){
		for(int y = 0; y < nmin; y++){
			if(vmax < Math.log(imgcomp[x][y]))
				vmax = Math.log(imgcomp[x][y]);
		}
	}
	return vmax;
}

boolean showDialog2(){
	String[] ftitle = new String[2];
	// Index 0 is the logarithmic plot and index 1 the linear one, matching indexfic.
	ftitle[0] = scatterLog.getTitle();
	ftitle[1] = scatterLin.getTitle();
	String[] segtitle = new String[2];
	segtitle[0] = "Automatic";
	segtitle[1] = "Manual";
	GenericDialog gd2 = new GenericDialog("Scatterplot");
	gd2.addChoice("Segmentation:", segtitle, segtitle[indexseg]);
	gd2.addChoice("File's name:", ftitle, ftitle[indexfic]);
	gd2.addNumericField("* Number of class:",nbclass,0);
	gd2.showDialog();
	if(gd2.wasCanceled())
		return false;
	indexseg = gd2.getNextChoiceIndex();
	indexfic = gd2.getNextChoiceIndex();
	nbclass = (int)gd2.getNextNumber();
	if(indexfic == 0)
		current = scatterLog;
	else
		current = scatterLin;
	return true;
}

/*ROI for manual segmentation*/
public void manualSegmentation(){
	segmentation = NewImage.createByteImage("Segmented Zone",ndg1,ndg2,1,NewImage.FILL_BLACK);
	/*Show the img depending on the choice*/
	if(indexfic == 0)
		current = scatterLog;
	else
		current = scatterLin;
		segmentation.show();
		segmentation.killRoi();
		current.show();
		current.killRoi();
		current.setActivated();
		canvas = current.getWindow().getCanvas();
		// Class drawing is driven by Enter and Escape on this canvas. nbclassRequested keeps the
		// class count, because nbclass is decremented per class.
		canvas.addMouseListener(this);
		canvas.addKeyListener(this);
		//nbclass e' variabile globale
		nbclassRequested =  nbclass;
}//fine manual segmentation

/*Riempimento*/
public void fill(ImagePlus img1, ImagePlus img2, int value){
		/*Ciclo for per la ROI*/
 		if(img1.getRoi() != null)
 			for(int x = 0; x < img1.getWidth(); x++)
 				for(int y = 0; y < img1.getHeight(); y++)
 					if(img1.getRoi().contains(x,y)){
 						// Both images are ndg1 by ndg2, so ROI coordinates map one to one.
 						img2.getProcessor().putPixel(x, y, value);
 					}
}//fine fill
public void classDrawing(){
	if(current.getRoi() == null || !current.getRoi().isArea()){
		// Compensates for the decrement in keyPressed, so the same class is asked for again.
		nbclass++;
		IJ.error("you haven't ROI");
	}
	else{
		// Default grey spreads the classes evenly. For example, with nbclassRequested = 3, the
		// successive classes get 191, 127 and 63.
		int numericColor = 255*nbclass/(nbclassRequested+1);
		GenericDialog gd = new GenericDialog("Color of Class");
		gd.addMessage("Give a new ROI on click on Scatter Image.("+ (nbclassRequested-nbclass+1) +")");
		gd.addNumericField("Color of Class:", numericColor,0);
		gd.showDialog();		
		if(gd.wasCanceled()){
			// A cancelled colour also leaves the class count unchanged, so the class is redrawn.
			nbclass++;
			current.killRoi();
			current.updateAndDraw();
		}
		else{
			int color = (int)gd.getNextNumber();
			/*ROI to image color*/
			fill(current,segmentation,color);
			current.killRoi();
			current.updateAndDraw();
			segmentation.updateAndDraw();
		}
	}
}

/*Backmapping*/
protected void backMapping(ImagePlus SegmentedImage){
  	ImagePlus binaryImage = NewImage.createByteImage("Result Image" + " (" + nbclass + " modes)",width, height, deep, NewImage.FILL_BLACK);
  	for(int z = 0; z < deep; z++){
		// The slice must be selected first, because getProcessor returns the current slice.
		binaryImage.setSlice(z+1);
  		for(int y = 0; y < height; y++){
    		for(int x = 0; x < width; x++){
    			// Voxels outside the thresholds get 0. All others take the label of their
    			// scatterplot bin.
    			if(dest[z][y][x].getX()!= -1 && dest[z][y][x].getY()!=-1)
    				binaryImage.getProcessor().putPixel(x,y, SegmentedImage.getPixel((int)dest[z][y][x].getX(),(int)dest[z][y][x].getY())[0]);
    			else
    				binaryImage.getProcessor().putPixel(x,y, 0);
    		}
    	}
  	}
  	binaryImage.show();
  }

  
public void mouseClicked(MouseEvent e){}
public void mousePressed(MouseEvent e){}
public void mouseEntered(MouseEvent e){}
public void mouseReleased(MouseEvent e){}
public void mouseExited(MouseEvent e){}

public void keyPressed(KeyEvent e) {
	switch (e.getKeyCode()) {
		case KeyEvent.VK_ENTER:
			// Once every class is defined, further Enter presses are ignored.
			if(nbclass != 0){
				classDrawing();
				nbclass--;
				// After the last class, the listeners are detached and the drawn labels are mapped
				// back to the images.
				if(nbclass == 0){
					IJ.error("End of class definition.");
					canvas.removeMouseListener(this);
					canvas.removeKeyListener(this);
					// The title reports the number of classes requested, not the count left.
					nbclass = nbclassRequested;
					backMapping(segmentation);
				}
			}
		break;
		case KeyEvent.VK_ESCAPE:
			IJ.error("End of plugin.");
			canvas.removeMouseListener(this);
			canvas.removeKeyListener(this);
		// Escape detaches the listeners without back-mapping.
		return;
	}
}
public void keyReleased(KeyEvent e){}
public void keyTyped(KeyEvent e){}

/*****************************************************************************************/

  
  
  /*SECONDA PARTE PER KERNEL+SEGMENTATION*/
 

/** Compute image descriptor with different standard deviation of gaussian filter */
boolean showDialogKernel(){

	boolean OK = true;

	String kernelName[] = new String[] { "Gaussien" };
	int kernelNum = 0;

	double sigmaMin = 1.0;
	double sigmaMax = 2.0;
	double sigmaDelta = 1.0;

	boolean byProcedure = false;
	boolean showPDF = false;
	Vector modes = new Vector();
	int threshold = 0;
	double sigma = 0.0;

	ImagePlus gaussianImage;
	gaussianImage = NewImage.createByteImage("Result smoothing Image", ndg1,ndg2, deep, NewImage.FILL_BLACK);

	// Repeats until "Fix sigma" is checked or the dialog is cancelled. Search mode only plots the
	// number of modes per sigma.
	while((!byProcedure)&&(OK)){

		gaussianImage = NewImage.createByteImage("Result smoothing Image",ndg1,ndg2, deep, NewImage.FILL_BLACK);

		GenericDialog gd = new GenericDialog("Kernel Parameters");
			gd.addChoice("Kernel:", kernelName, kernelName[kernelNum]);
			gd.addCheckbox("Search for an optimum sigma", !byProcedure);
			gd.addNumericField("Sigma minimum:", sigmaMin, 2);
			gd.addNumericField("Sigma maximum:", sigmaMax, 2);
			gd.addNumericField("Sigma step :", sigmaDelta, 2);
			gd.addNumericField("Threshold :", threshold, 0);
			gd.addCheckbox("Fix sigma", byProcedure);
			gd.addNumericField("Sigma :", sigmaMin, 2);
			gd.addNumericField("Threshold :", threshold, 0);
			gd.addCheckbox("Show estimated pdf", showPDF);
		gd.showDialog();

		if (gd.wasCanceled()){
			OK = false;
		}else{

			kernelNum = gd.getNextChoiceIndex();
			// the search mode is decided by the "Fix sigma" checkbox only
			gd.getNextBoolean();
			sigmaMin = gd.getNextNumber();
			sigmaMax = gd.getNextNumber();
			sigmaDelta = gd.getNextNumber();
			threshold = (int)gd.getNextNumber();
			byProcedure = gd.getNextBoolean();

			if(byProcedure == true){
				sigmaMin = gd.getNextNumber();
				threshold = (int)gd.getNextNumber();
				sigmaMax = sigmaMin;
				sigmaDelta = 1.0;
			}
			showPDF = gd.getNextBoolean();

			// Number of sigmas tried. For example, 1 to 2 in steps of 0.5 gives 3. With a fixed
			// sigma the range is that sigma alone, so n = 1. The margin keeps a quotient such as
			// 0.4/0.2 = 1.9999999999999996 from losing the last sigma.
			int n = (int)((sigmaMax-sigmaMin)/sigmaDelta + 1e-9) + 1;
			double[] pSigma = new double[n];
			double[] n_modes = new double[n];
			int iAsigma = 0;
			// scatterLog is read by testSigma for every sigma, so it stays locked for the whole
			// loop.
			scatterLog.lock();
			double maxModes = 0;
			for(sigma=sigmaMin; iAsigma<n ; sigma += sigmaDelta){

				IJ.showStatus("Estimated pdf with sigma = " + sigma +" (Max :" + sigmaMax + ")");

				pSigma[iAsigma] = sigma;
			    // Only the maxima of the last sigma tested are kept in modes, and the watershed
			    // uses those. With Fix sigma the smoothed image is kept even when not shown, as the
			    // watershed floods it.
			    modes = testSigma(sigma, showPDF || byProcedure, gaussianImage, threshold);
				n_modes[iAsigma] = modes.size();
				if(maxModes < n_modes[iAsigma]) maxModes =  n_modes[iAsigma];
				iAsigma++;
			}

			// Slice 1 is the blank slice the image was created with. It is removed so that only
			// the smoothed images are shown.
			if(showPDF == true){
				ImageStack is = gaussianImage.getStack();
				is.deleteSlice(1);
				gaussianImage.setStack("Smoothing image",is);
				gaussianImage.show();
			}

			scatterLog.unlock();

			if(!byProcedure){
				PlotWindow plot_n_Class;
				plot_n_Class = new PlotWindow("Number of modes as a function of the smoothing parameter", "sigma", "nb Classes", pSigma, n_modes);
				plot_n_Class.setColor(Color.red);
				plot_n_Class.setLineWidth(2);
			    plot_n_Class.setLimits(0, sigmaMax, 0, maxModes);
				plot_n_Class.addPoints(pSigma , n_modes, PlotWindow.CROSS);
				plot_n_Class.draw();
			}

		}
	}

	if(OK){
		IJ.showStatus("Watershed algorithm");
		// The last slice is the image smoothed with the fixed sigma.
		gaussianImage.setSlice(gaussianImage.getStackSize());
		ImagePlus WS_image = watershed(gaussianImage,modes);
		WS_image.show();

		IJ.showStatus("Backmapping");
		backMapping(WS_image);

		IJ.showStatus("End of plugin");
	}
	return OK;
}// end dialog

/**estimation of the pdf by gaussian smoothing with sigma; returns the local maxima found.*/
protected Vector testSigma(double sigma, boolean show, ImagePlus gaussianImage, int threshold){

	int kernelSize;

	// The size is about 5.6·sigma, made odd so the kernel has a centre. For example, sigma 1 gives
	// 5 and sigma 2 gives 11.
	kernelSize = (int)(2*sigma*2.8);
	if((kernelSize%2)==0) //if kernelSize is even
		kernelSize++;

	float[] kernel = new float[kernelSize*kernelSize];

	// The kernel is not normalised to sum 1, but convolve rescales its output so the strongest
	// response is 255. Only the kernel's shape matters.
	double a = 1.0/(sigma*Math.sqrt(2*Math.PI));
	double b = 0.0;
	int center= kernelSize/2;

	for(int i=0 ; i<kernelSize ; i++) {
		for(int j=0 ; j<kernelSize ; j++) {
			kernel[(i*kernelSize)+j] = (float)(a*Math.exp(-(((i-center)*(i-center)+(j-center)*(j-center))/(2*Math.pow(sigma,2))))+b);
		}
	}

	ImageProcessor ip1 = scatterLog.getProcessor();
	ImagePlus img = convolve(ip1,kernel,kernelSize);
	if(show){
		ImageStack is = gaussianImage.getStack();
		is.addSlice("With gaussian filter (sigma: " + sigma + ").", img.getProcessor().crop());
		gaussianImage.setStack("Smoothing image",is);
	}
	return searchlocalMaxima(img,3,threshold);
}

/** Implement convolution algorithm.
    @param ip ImageProcessor object wrapping the pixels of the image being convolved.
    @param kernel array containing the convolution kernel
    @param kernelSize size of the kernel (width=height=kernelSize) */

protected ImagePlus convolve(ImageProcessor ip, float[] kernel, int kernelSize){
	ImagePlus img = NewImage.createByteImage("With gaussian filter",ndg1,ndg2,1,NewImage.FILL_BLACK);
    int width = ip.getWidth();
    int height = ip.getHeight();
	int ilow;
	int ihigh;
	int jlow;
	int jhigh;
	int xRadius = kernelSize/2;
	double sum;

	int[] tab = new int[width*height];
	double ms = -100000.0;

	for (int x=0; x<width; x++) {
		for (int y=0; y<height; y++) {
			// Clips the kernel window so that x+j-xRadius and y+i-xRadius stay inside the image.
			// For example, with width 256 and radius 2: x = 0 gives ilow 2, and x = 255 gives
			// ihigh 2.
			if ((x-xRadius)<0) ilow = xRadius-x; else ilow = 0;
			if ((x+xRadius)>=width) ihigh = width-x+xRadius-1; else ihigh = kernelSize-1;
			if ((y-xRadius)<0) jlow = xRadius-y; else jlow = 0;
			if ((y+xRadius)>=height) jhigh = height-y+xRadius-1; else jhigh = kernelSize-1;
			sum = 0.0;
			for (int i=jlow; i<=jhigh; i++)
				for (int j=ilow; j<=ihigh; j++)
					sum += kernel[(i*kernelSize)+j]*ip.getPixel(x+j-xRadius, y+i-xRadius);
			if(sum > ms) ms = sum;
			tab[x+y*width]=(int)sum;
		}
	}


	for (int x=0; x<width; x++) {
		for (int y=0; y<height; y++) {
			// Rescales so the largest sum maps to 255. tab already holds truncated integer sums.
			double arrondi = (tab[x+y*width]* 255)/ms;
			img.getProcessor().putPixel(x,y, (int)arrondi);
		}
	}
	return img;
}

/** Search for local maxima on gaussianFile. List them in local maxima list */
protected Vector searchlocalMaxima(ImagePlus img, int kernelSize, int threshold){

	ImageProcessor ip = img.getProcessor();
	// A true entry marks a pixel not yet reached. It is cleared once the pixel joins a plateau, so
	// each plateau is explored only once.
	boolean[][] visited = new boolean[img.getWidth()][img.getHeight()];
	int ilow, ihigh, jlow, jhigh;
	int xRadius = kernelSize/2;
	boolean isMax;
	int i = 0;
	Vector LM = new Vector(1,1);
	Stack stackToVisite = new Stack();

	for(int x=0 ; x<img.getWidth() ; x++){
		for(int y=0 ; y<img.getHeight() ;y++){
			visited[x][y] = true;
		}
	}

	for(int x=0 ; x<img.getWidth() ; x++){
		for(int y=0 ; y<img.getHeight() ;y++){
			if(visited[x][y]==true){
				isMax = true;
				// Flood-fills the plateau of pixels equal to (x,y). isMax becomes false if any
				// plateau pixel has a brighter pixel in its 3x3 neighbourhood. A plateau therefore
				// yields at most one maximum, reported at its first pixel in scan order.
				stackToVisite.push(new Point(x,y));
				while(!stackToVisite.empty()){
					Point p = (Point) stackToVisite.pop();
					if((p.getX()-xRadius) < 0) ilow = xRadius-(int)p.getX(); else ilow = 0;
					if((p.getX()+xRadius) >= ip.getWidth()) ihigh = ip.getWidth()-(int)p.getX()+xRadius-1; else ihigh = kernelSize-1;
					if((p.getY()-xRadius) < 0) jlow = xRadius-(int)p.getY(); else jlow = 0;
					if((p.getY()+xRadius) >= ip.getHeight()) jhigh = ip.getHeight()-(int)p.getY()+xRadius-1; else jhigh = kernelSize-1;
					for(int j=jlow ; j<=jhigh ; j++){
						for(int h=ilow ; h<=ihigh ; h++){
							int x2 = (int)(p.getX()+h-xRadius);
							int y2 = (int)(p.getY()+j-xRadius);
							if(ip.getPixel((int)p.getX(),(int)p.getY()) < ip.getPixel(x2, y2)) isMax = false;
							if(ip.getPixel((int)p.getX(),(int)p.getY()) == ip.getPixel(x2, y2)){
								if(visited[x2][y2]==true){
									visited[x2][y2] = false;
									stackToVisite.push(new Point(x2, y2));
								}//fin if visite
							}//fin if == intensite
						}
					}//fin boucle sur le masque
				}//fin pile vide
				if(isMax ==true){
					// The threshold is strict: a maximum equal to it is dropped.
					if(ip.getPixel(x,y) > threshold){
						i++;
						LM.add(new Point(x,y));
					}//fin if sur seuil !
				}//fin if sur isMAX
			}//fin if visited
		}//fin boucle y
	}//fin boucle x
	// The count of maxima overwrites nbclass, which then appears in the result image title.
	nbclass = i;
	return LM;
}

/* Marcher d'eau */
public ImagePlus watershed(ImagePlus img, Vector LocalMax){

  	// One bucket per grey level of the smoothed 8-bit image, whatever the coefficient.
  	MyDoubleList2D FIFO = new MyDoubleList2D(256);
  	Point p, p2;
  	ImagePlus zone = NewImage.createByteImage("Watershed",ndg1,ndg2,1,NewImage.FILL_BLACK);
  	ImageProcessor zoneIp = zone.getProcessor();
  	// Labels are spread evenly below ndg1. For example, ndg1 = 256 with 3 maxima gives M = 64 and
  	// labels 64, 128 and 192. Label 0 means unclaimed.
  	int M = ndg1/(LocalMax.size() + 1);
  	int label = M;
  	int nbpix = 3;
  	int divM = nbpix/2; // half size of the neighbourhood (nbpix*nbpix)
  	for(int z = 0; z < LocalMax.size(); z++){
   		p = (Point)LocalMax.elementAt(z);
   		// The seed is labelled first, so the zero test below skips it and only its unlabelled
   		// neighbours are queued.
   		zoneIp.putPixel((int)p.getX(), (int)p.getY(), label);
   		int ilow;
		if((p.getX()-divM) < 0) ilow = divM-(int)p.getX(); else ilow = 0;
		int ihigh;
		if((p.getX()+divM) >= zoneIp.getWidth()) ihigh = zoneIp.getWidth()-(int)p.getX()+divM-1; else ihigh = nbpix-1;
		int jlow;
		if((p.getY()-divM) < 0) jlow = divM-(int)p.getY(); else jlow = 0;
		int jhigh;
		if((p.getY()+divM) >= zoneIp.getHeight()) jhigh = zoneIp.getHeight()-(int)p.getY()+divM-1; else jhigh = nbpix-1;
   		//enqueue the seeds
   		for(int j = jlow; j <= jhigh; j++){
   			for(int i = ilow; i<=ihigh ; i++){
   				p2 = new Point((int)(p.getX()+i-divM),(int)(p.getY()+j-divM));
   				if(zoneIp.getPixel((int)p2.getX(),(int)p2.getY()) == 0){
   					FIFO.add(img.getProcessor().getPixel((int)p2.getX(),(int)p2.getY()),p2);
   					zoneIp.putPixel((int)p2.getX(), (int)p2.getY(), label);
   				}
   			}
   		}
   		label += M;
  	}

  	// A pixel is labelled when it is queued, never later. Because of that it is enqueued at most
  	// once, and it keeps the label of whichever region reaches it first.
  	while(!FIFO.isEmpty()){
   		p = FIFO.remove();
   		int labelC = zoneIp.getPixel((int)p.getX(),(int)p.getY());
   		//enqueue
   		int xlow;
		if((p.getX()-divM) < 0) xlow = divM-(int)p.getX(); else xlow = 0;
		int xhigh;
		if((p.getX()+divM) >= zoneIp.getWidth()) xhigh = zoneIp.getWidth()-(int)p.getX()+divM-1; else xhigh = nbpix-1;
		int ylow;
		if((p.getY()-divM) < 0) ylow = divM-(int)p.getY(); else ylow = 0;
		int yhigh;
		if((p.getY()+divM) >= zoneIp.getHeight()) yhigh = zoneIp.getHeight()-(int)p.getY()+divM-1; else yhigh = nbpix-1;
   		for(int j = ylow; j <= yhigh; j++){
   			for(int i = xlow; i <= xhigh; i++){
   				p2 = new Point((int)(p.getX()+i-divM),(int)(p.getY()+j-divM));
   				if(zoneIp.getPixel((int)p2.getX(),(int)p2.getY()) == 0){
   					zoneIp.putPixel((int)p2.getX(), (int)p2.getY(), labelC);
   					FIFO.add(img.getProcessor().getPixel((int)p2.getX(),(int)p2.getY()),p2);
   				}
   			}
   		}
  	}
  	return zone;
}
}
